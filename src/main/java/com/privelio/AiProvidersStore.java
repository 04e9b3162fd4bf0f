/*
 * Keeps AI provider settings as one JSON object on disk, each top-level key naming a provider
 * whose object holds endpoint, model, apiKey, systemPrompt, temperature and maxTokens. load() is
 * the single read path: it builds and writes defaults on first use, and otherwise returns the file
 * text or "{}" on any failure. save() normalises caller JSON before writing, and getProvider()
 * re-reads the whole file through load() on every call, so edits saved to disk are seen at once.
 */
package com.privelio;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Standalone AI provider configuration stored in {@code config/privelio/ai_providers.json}.
 * <p>
 * Keeps provider definitions (model, endpoint, API key, system prompt, temperature)
 * separate from other module settings.
 */
public class AiProvidersStore {
    private static final Path DATA_DIR = Path.of("config", "privelio");
    private static final Path DATA_FILE = DATA_DIR.resolve("ai_providers.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Load the providers JSON as a string.
     * If the file does not exist, create it with default provider entries.
     */
    public static String load() {
        try {
            // The directory must exist before defaults are written.
            Files.createDirectories(DATA_DIR);
            if (!DATA_FILE.toFile().exists()) {
                String defaults = createDefaults();
                // Defaults are persisted before being returned, so later loads read the file
                // rather than rebuilding defaults.
                save(defaults);
                return defaults;
            }
            String content = ConfigStore.readFileAuto(DATA_FILE);
            // A null read is mapped to "{}" so callers can always parse the result as an object.
            return content != null ? content : "{}";
        } catch (Exception e) {
            PriveLio.LOGGER.error("Failed to load ai_providers.json: {}", e.getMessage());
            return "{}";
        }
    }

    /**
     * Builds four provider entries with the same prompt, temperature and token limit, differing
     * only in endpoint and model; the key passed to all.add is the name getProvider looks up.
     */
    private static String createDefaults() {
        JsonObject all = new JsonObject();

        JsonObject siliconflow = new JsonObject();
        siliconflow.addProperty("endpoint", "https://api.siliconflow.cn/v1/chat/completions");
        siliconflow.addProperty("model", "Pro/deepseek-ai/DeepSeek-V3.2-Exp");
        siliconflow.addProperty("apiKey", "");
        siliconflow.addProperty("systemPrompt", "你是一个友好、乐于助人的 Minecraft 服务器助手。");
        siliconflow.addProperty("temperature", 0.7);
        siliconflow.addProperty("maxTokens", 1024);
        all.add("siliconflow", siliconflow);

        JsonObject deepseek = new JsonObject();
        deepseek.addProperty("endpoint", "https://api.deepseek.com/chat/completions");
        deepseek.addProperty("model", "deepseek-v4-flash");
        deepseek.addProperty("apiKey", "");
        deepseek.addProperty("systemPrompt", "你是一个友好、乐于助人的 Minecraft 服务器助手。");
        deepseek.addProperty("temperature", 0.7);
        deepseek.addProperty("maxTokens", 1024);
        all.add("deepseek", deepseek);

        JsonObject openai = new JsonObject();
        openai.addProperty("endpoint", "https://api.openai.com/v1/chat/completions");
        openai.addProperty("model", "gpt-4o-mini");
        openai.addProperty("apiKey", "");
        openai.addProperty("systemPrompt", "你是一个友好、乐于助人的 Minecraft 服务器助手。");
        openai.addProperty("temperature", 0.7);
        openai.addProperty("maxTokens", 1024);
        all.add("openai", openai);

        JsonObject hcnsec = new JsonObject();
        hcnsec.addProperty("endpoint", "https://api.hcnsec.cn/v1/chat/completions");
        hcnsec.addProperty("model", "deepseek-v4-flash");
        hcnsec.addProperty("apiKey", "");
        hcnsec.addProperty("systemPrompt", "你是一个友好、乐于助人的 Minecraft 服务器助手。");
        hcnsec.addProperty("temperature", 0.7);
        hcnsec.addProperty("maxTokens", 1024);
        all.add("hcnsec", hcnsec);

        return GSON.toJson(all);
    }

    /**
     * Save the providers JSON string to file.
     */
    public static void save(String json) {
        try {
            DATA_DIR.toFile().mkdirs();
            // Parsing then re-serialising pretty-prints the input; malformed JSON throws before
            // Files.writeString is reached, so the existing file is left unchanged and only an
            // error is logged.
            Files.writeString(DATA_FILE, GSON.toJson(JsonParser.parseString(json)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            PriveLio.LOGGER.error("Failed to save ai_providers.json: {}", e.getMessage());
        }
    }

    /**
     * Get a single provider config by name.
     *
     * @param name provider name (e.g. "siliconflow", "deepseek")
     * @return the provider JsonObject, or null if not found
     */
    public static JsonObject getProvider(String name) {
        try {
            // If the file's top level is not a JSON object, getAsJsonObject throws and the catch
            // returns null.
            JsonObject all = JsonParser.parseString(load()).getAsJsonObject();
            if (name == null || !all.has(name)) return null;
            // An entry that exists but is not an object also throws here, so the caller gets null
            // just as for a missing name.
            return all.getAsJsonObject(name);
        } catch (Exception e) {
            PriveLio.LOGGER.error("Failed to get provider '{}': {}", name, e.getMessage());
            return null;
        }
    }
}
