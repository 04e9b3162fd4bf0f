/*
 * Sends a user's text to an OpenAI-style chat-completions endpoint on a background thread and
 * keeps a short history per session. chatAsync builds the request in this order: the provider's
 * system prompt, the last lines of the shared message buffer, the session's stored turns, then the
 * new question. It posts the request and passes the trimmed answer to onReply, or a short error
 * text to onError. A session's list is read and written only inside synchronized blocks on that
 * list, and it grows only after a 200 response has been parsed.
 */
package com.privelio;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.privelio.web.MessageBuffer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * AI 对话：向 AiProvidersStore 中的服务商发送 OpenAI 风格的 chat-completions 请求，
 * 每个会话 (群号 / mc:玩家 / QQ号) 保留最近几轮对话。
 */
public class AiManager {
    /** 每个会话保留的历史消息条数 (一问一答为两条) */
    private static final int MAX_HISTORY = 20;
    /** 附带的最近聊天记录条数 */
    private static final int CONTEXT_LINES = 20;

    /**
     * Keyed by the caller's session key. The lists are plain ArrayLists, so every access to one
     * goes through synchronized on that list.
     */
    private final Map<String, List<JsonObject>> histories = new ConcurrentHashMap<>();
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    /**
     * Daemon threads, so pending AI requests do not keep the JVM alive. The cached pool adds a
     * thread for each request that runs at the same time as others.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "PriveLio-AI");
        t.setDaemon(true);
        return t;
    });

    /**
     * Returns at once. Both callbacks run on a pool thread, not the caller's, so work that needs a
     * particular thread has to be handed back from inside them.
     */
    public void chatAsync(String content, String sessionKey, Consumer<String> onReply, Consumer<String> onError) {
        executor.execute(() -> {
            try {
                // The provider and Config.aiProvider are looked up on every call, so a changed
                // setting applies from the next request.
                JsonObject provider = AiProvidersStore.getProvider(Config.aiProvider);
                if (provider == null) {
                    onError.accept("AI 服务商未配置: " + Config.aiProvider);
                    return;
                }
                // The list is created on first use even if the request then fails, so an empty
                // entry can stay for that key.
                List<JsonObject> history = histories.computeIfAbsent(sessionKey, k -> new ArrayList<>());
                JsonArray messages = new JsonArray();
                messages.add(message("system", str(provider, "systemPrompt")));
                // Only the last CONTEXT_LINES entries of getSince(0) are sent; with 35 entries
                // that is subList(15, 35).
                List<MessageBuffer.MessageEntry> recent = PriveLio.messageBuffer.getSince(0);
                if (!recent.isEmpty()) {
                    StringBuilder sb = new StringBuilder("最近的聊天记录:");
                    for (MessageBuffer.MessageEntry m : recent.subList(Math.max(0, recent.size() - CONTEXT_LINES), recent.size())) {
                        sb.append("\n[").append(m.time).append("] ").append(m.nickname).append(": ").append(m.content);
                    }
                    messages.add(message("system", sb.toString()));
                }
                // Copies the stored turns in order under the lock. The question is not stored yet,
                // so a request that fails leaves the history as it was.
                synchronized (history) {
                    history.forEach(messages::add);
                }
                JsonObject question = message("user", content);
                messages.add(question);

                JsonObject body = new JsonObject();
                body.addProperty("model", str(provider, "model"));
                body.add("messages", messages);
                // A provider without temperature or maxTokens falls back to 0.7 and 1024.
                body.addProperty("temperature", provider.has("temperature") ? provider.get("temperature").getAsDouble() : 0.7);
                body.addProperty("max_tokens", provider.has("maxTokens") ? provider.get("maxTokens").getAsInt() : 1024);
                HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(str(provider, "endpoint")))
                        .timeout(Duration.ofSeconds(60))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(body.toString()));
                String apiKey = str(provider, "apiKey");
                // The Authorization header is added only when apiKey is non-empty.
                if (!apiKey.isEmpty()) req.header("Authorization", "Bearer " + apiKey);
                HttpResponse<String> resp = http.send(req.build(), HttpResponse.BodyHandlers.ofString());
                // Any status other than 200, including other 2xx codes, counts as an error. The
                // response body goes only to the log.
                if (resp.statusCode() != 200) {
                    PriveLio.LOGGER.warn("AI request failed: {} {}", resp.statusCode(), resp.body());
                    onError.accept("AI 请求失败 (HTTP " + resp.statusCode() + ")");
                    return;
                }
                // Reads choices[0].message.content. A missing field or an empty choices array
                // throws and ends in the catch below.
                String answer = JsonParser.parseString(resp.body()).getAsJsonObject()
                        .getAsJsonArray("choices").get(0).getAsJsonObject()
                        .getAsJsonObject("message").get("content").getAsString().trim();
                // Adds the question and answer as a pair, then drops the oldest until MAX_HISTORY
                // remain. With 20, the 11th turn leaves 22 entries; two are removed, keeping the
                // last ten turns. Two requests in flight on one session both read the older
                // history, and each appends its own pair.
                synchronized (history) {
                    history.add(question);
                    history.add(message("assistant", answer));
                    while (history.size() > MAX_HISTORY) history.remove(0);
                }
                onReply.accept(answer);
            } catch (Exception e) {
                PriveLio.LOGGER.warn("AI request error: {}", e.toString());
                // Only the exception's class name reaches the user; the full text goes to the log.
                onError.accept("AI 请求出错: " + e.getClass().getSimpleName());
            }
        });
    }

    private static JsonObject message(String role, String content) {
        JsonObject m = new JsonObject();
        m.addProperty("role", role);
        m.addProperty("content", content);
        return m;
    }

    /**
     * Missing keys and JSON nulls become "". A provider without systemPrompt sends an empty system
     * message, and one without apiKey skips the header.
     */
    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }
}
