/*
 * Holds the mod's settings as public static fields and fills them from a JSON file by reflection.
 * When the file is missing, load writes every setting's current value to a new file and keeps the
 * defaults. Otherwise it reads the file through ConfigStore and overwrites each field whose name
 * appears as a key; keys with no matching field are ignored. settings() supplies the field list
 * for both directions, so adding a public static field adds a config key.
 */
package com.privelio;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * 模组配置，存于 config/privelio/config.json。
 * 每个 public static 字段对应一个同名键；文件中缺少的键保持默认值。
 */
public class Config {
    private static final Path CONFIG_FILE = Path.of("config", "privelio", "config.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    // ==================== 机器人 ====================
    public static String botMode = "napcatqq";
    public static String napcatqqWsUrl = "ws://127.0.0.1:3001";
    public static String napcatqqHttpUrl = "http://127.0.0.1:3000";
    public static String napcatqqToken = "";
    public static String napcatqqHttpToken = "";
    /**
     * load replaces the whole list. A JSON number such as 10001 is read as the string "10001"
     * because the generic type List<String> drives the conversion.
     */
    public static List<String> qqBotGroupIds = new ArrayList<>();
    public static List<String> qqAdmins = new ArrayList<>();
    public static String commandPrefix = "/";

    // ==================== 消息转发 ====================
    public static String qqToMCFormat = "§b[QQ] §f{sender}§7: §f{message}";
    public static String mcToQQFormat = "[{player}] {message}";
    public static boolean notifyJoin = true;
    public static boolean notifyLeave = true;
    public static boolean notifyDeath = true;

    // ==================== AI ====================
    public static boolean aiEnabled = false;
    public static String aiPrefix = "#";
    public static String aiResponseName = "AI";
    /** AiProvidersStore 中使用的服务商 */
    public static String aiProvider = "siliconflow";

    // ==================== 签到 ====================
    public static boolean signInEnabled = true;
    public static int signInCycleDays = 7;
    public static int signInMinCoins = 10;
    public static int signInMaxCoins = 30;
    public static int signInBonusMinCoins = 50;
    public static int signInBonusMaxCoins = 100;

    // ==================== 群功能 ====================
    public static boolean likeEnabled = true;
    public static boolean kickEnabled = true;
    public static boolean motdQueryEnabled = true;
    public static String motdDefaultAddress = "";
    public static String motdCardTitle = "";
    public static String publicDomain = "";
    public static String serverName = "Minecraft Server";
    public static int webPort = 8080;
    /** 未绑定QQ的玩家不能聊天 (BindEnforcer) */
    public static boolean bindRequired = false;
    /**
     * Each entry is an object such as {"cmd":"rules","text":"规则"}; fields missing from the object
     * stay null.
     */
    public static List<CustomCommand> customCommands = new ArrayList<>();

    /**
     * Plain holder that Gson fills by field name. It is not itself a setting, since settings()
     * collects only fields.
     */
    public static class CustomCommand {
        public String cmd;
        public String text;
        public String image;
        public String desc;
    }

    /**
     * Reads the config file; writes one with the defaults when there is none.
     */
    public static void load() {
        try {
            if (!Files.exists(CONFIG_FILE)) {
                JsonObject defaults = new JsonObject();
                // Serialises with the generic type so lists keep their element type. The method
                // then returns, leaving the in-memory values unchanged.
                for (Field f : settings()) defaults.add(f.getName(), GSON.toJsonTree(f.get(null), f.getGenericType()));
                Files.createDirectories(CONFIG_FILE.getParent());
                Files.writeString(CONFIG_FILE, GSON.toJson(defaults), StandardCharsets.UTF_8);
                PriveLio.LOGGER.info("Wrote default config to {}", CONFIG_FILE);
                return;
            }
            String content = ConfigStore.readFileAuto(CONFIG_FILE);
            // readFileAuto has already logged the failure; the settings keep their values.
            if (content == null) return;
            JsonObject json = JsonParser.parseString(content).getAsJsonObject();
            for (Field f : settings()) {
                // Fields are set one at a time. If a later key fails to convert, earlier fields
                // stay updated and the rest keep their old values.
                if (json.has(f.getName())) f.set(null, GSON.fromJson(json.get(f.getName()), f.getGenericType()));
            }
            PriveLio.LOGGER.info("Loaded config from {}", CONFIG_FILE);
        } catch (Exception e) {
            // Any failure, malformed JSON included, is logged and swallowed; the settings keep
            // whatever values they have.
            PriveLio.LOGGER.error("Failed to load config: {}", e.getMessage());
        }
    }

    private static List<Field> settings() {
        List<Field> fields = new ArrayList<>();
        // getFields returns only public fields, so CONFIG_FILE and GSON are never written or read.
        // The static check leaves out any public instance field.
        for (Field f : Config.class.getFields()) {
            if (Modifier.isStatic(f.getModifiers())) fields.add(f);
        }
        return fields;
    }
}
