/*
 * Keeps the skin-site state in static in-memory lists: players, textures, per-owner closets, auth
 * tokens and join sessions. The static initializer loads these lists once from mcskin/data.json,
 * and every change rewrites the whole file. The methods that touch the lists are synchronized on
 * the class, so they share one lock; the thumbnail and texture file helpers and the profile
 * builders are not synchronized. Texture bytes are stored by hash under mcskin/textures, or are
 * referenced by tgId instead. An RSA key pair kept in keypair.json signs the base64 textures
 * property that buildYggProfile produces. Thumbnails are cached under thumbs/<ver>/, and a text
 * file holds a generation counter for that cache.
 */
package com.privelio.web;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.privelio.Config;
import com.privelio.PriveLio;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/**
 * Yggdrasil 皮肤站数据层 (玩家/材质/衣柜/令牌/会话), 另提供 CustomSkinLoader 格式的资料。
 */
public class McSkinStore {

    /**
     * This is a relative path, so all store files land under the process working directory; every
     * other path here is resolved from it.
     */
    public static final Path SKIN_DIR = Path.of("mcskin");
    private static final Path DATA_FILE = SKIN_DIR.resolve("data.json");
    private static final Path KEYPAIR_FILE = SKIN_DIR.resolve("keypair.json");
    private static final Path TEXTURES_DIR = SKIN_DIR.resolve("textures");
    private static final Path THUMBS_DIR = SKIN_DIR.resolve("thumbs");

    /** 缩略图缓存代际文件 —— 存一个整数, 每次 bump 加一 */
    private static final Path THUMB_GEN_FILE = SKIN_DIR.resolve("thumb-gen.txt");
    /**
     * Pretty printing keeps data.json and keypair.json readable; the same instance also maps JSON
     * to the model classes in load and save.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Source of randomness for RSA key generation.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    // ===== 缩略图磁盘缓存 (thumbs/<ver>/<hash>.png) =====
    public static byte[] readThumb(String ver, String hash) {
        // Returns the cached bytes, or null when the file is absent or unreadable, or when ver or
        // hash would resolve outside thumbs/.
        try {
            Path dir = THUMBS_DIR.resolve(ver);
            Path f = dir.resolve(hash + ".png");
            // Both checks are needed: a ver such as "../x" escapes THUMBS_DIR, and a hash
            // containing separators could escape the version directory even when ver is fine.
            if (!isWithin(THUMBS_DIR, dir) || !isWithin(dir, f)) return null;
            return Files.isRegularFile(f) ? Files.readAllBytes(f) : null;
        } catch (Exception e) { return null; }
    }

    public static boolean saveThumb(String ver, String hash, byte[] data) {
        // Returns false for out-of-tree names or any I/O error; the version directory is created
        // on demand and an existing file is overwritten.
        try {
            Path dir = THUMBS_DIR.resolve(ver);
            Path f = dir.resolve(hash + ".png");
            if (!isWithin(THUMBS_DIR, dir) || !isWithin(dir, f)) return false;
            Files.createDirectories(dir);
            Files.write(f, data);
            return true;
        } catch (Exception e) { return false; }
    }

    /** p 规范化后是否位于 base 目录之下 */
    private static boolean isWithin(Path base, Path p) {
        // Normalizing first collapses "..". Path.startsWith compares whole name elements, so
        // thumbs2/x does not count as inside thumbs.
        return p.toAbsolutePath().normalize().startsWith(base.toAbsolutePath().normalize());
    }

    /** 当前缩略图缓存代际 —— 没文件或解析失败回 0 */
    public static int getThumbGen() {
        try {
            if (!Files.isRegularFile(THUMB_GEN_FILE)) return 0;
            // trim lets a trailing newline still parse; text that is not an integer falls into the
            // catch and yields 0.
            String t = new String(Files.readAllBytes(THUMB_GEN_FILE), StandardCharsets.UTF_8).trim();
            return Integer.parseInt(t);
        } catch (Exception e) { return 0; }
    }

    /** 代际 +1 并写回文件, 返回新值 */
    public static int bumpThumbGen() {
        // Example: if the file holds 4, this writes "5" and returns 5. The new value is returned
        // even if the write fails, in which case the next getThumbGen still reads 4.
        int g = getThumbGen() + 1;
        try { Files.createDirectories(SKIN_DIR); Files.write(THUMB_GEN_FILE, String.valueOf(g).getBytes(StandardCharsets.UTF_8)); } catch (Exception ignored) {}
        return g;
    }

    /** 直接设置 gen (负数按 0 处理) */
    public static int setThumbGen(int gen) {
        // Example: setThumbGen(-3) stores and returns 0; setThumbGen(7) stores 7.
        int g = Math.max(0, gen);
        try { Files.createDirectories(SKIN_DIR); Files.write(THUMB_GEN_FILE, String.valueOf(g).getBytes(StandardCharsets.UTF_8)); } catch (Exception ignored) {}
        return g;
    }

    /** 缩略图缓存统计: [总文件数, 总字节数] (含所有 ver 子目录) */
    public static long[] thumbStats() {
        long count = 0, bytes = 0;
        try {
            if (Files.isDirectory(THUMBS_DIR)) {
                List<Path> files = new ArrayList<>();
                // Files.walk also yields THUMBS_DIR and the ver subdirectories; the regular-file
                // filter counts only the cached images.
                Files.walk(THUMBS_DIR).filter(Files::isRegularFile).forEach(files::add);
                for (Path f : files) {
                    count++;
                    // A file that vanishes or cannot be sized still adds to the count but adds no
                    // bytes.
                    try { bytes += Files.size(f); } catch (Exception ignored) {}
                }
            }
        } catch (Exception ignored) {}
        return new long[]{count, bytes};
    }

    /** 清空皮肤缩略图缓存 (删除整个 thumbs/ 目录树 + bump gen) —— 返回清除前的 [文件数, 字节数] */
    public static long[] clearThumbs() {
        // Stats are taken first because the return value reports what existed before deletion.
        long[] before = thumbStats();
        try {
            if (Files.isDirectory(THUMBS_DIR)) {
                List<Path> all = new ArrayList<>();
                // Reverse order puts deeper paths before their parents, so each directory is
                // already empty when deleteIfExists reaches it; THUMBS_DIR itself goes last.
                Files.walk(THUMBS_DIR).sorted(Comparator.reverseOrder()).forEach(all::add);
                for (Path f : all) { try { Files.deleteIfExists(f); } catch (Exception ignored) {} }
            }
        } catch (Exception ignored) {}
        // The generation is bumped even when nothing was deleted or some deletions failed.
        bumpThumbGen();   // 清缓存后代际 +1
        return before;
    }

    // ===== Data models =====

    public static class Player {
        /**
         * Letters, digits and underscore, 3 to 16 characters, unique ignoring case, as addPlayer
         * enforces.
         */
        public String name;
        /**
         * 32 lowercase hex digits without dashes, as offlineUuid produces; formatUuid adds the
         * dashes.
         */
        public String uuid;
        /**
         * Login name of the owning account; ownership checks compare it with equals.
         */
        public String owner;
        /**
         * Hash of the applied texture, or null for none; removeTexture clears it when that hash is
         * removed.
         */
        public String skinHash;
        public String capeHash;
        /**
         * When true, CSL profiles put the skin under "slim" and Yggdrasil profiles add slim model
         * metadata.
         */
        public boolean slim;
        /**
         * Creation time in milliseconds; it also becomes the timestamp inside the signed textures
         * property.
         */
        public long created;
    }

    /**
     * One entry per upload. The same hash can appear in several entries, with a different uploader
     * or type, so file deletion first checks for other entries.
     */
    public static class Texture {
        /**
         * Lowercase hex SHA-256 of the PNG, 64 characters; also the file name stem under
         * textures/.
         */
        public String hash;
        public String name;
        public String type; // "skin" or "cape"
        public String uploader;
        /**
         * New entries start public; only public entries appear in skinLibrary and
         * skinLibraryCount.
         */
        public boolean isPublic;
        /**
         * Byte length of the PNG, at most 4 MiB.
         */
        public long size;
        /**
         * Milliseconds; skinLibrary sorts newest first by this field.
         */
        public long uploadTime;
        /** Telegram file_id —— 非空表示文件存在 TG, 删除走 ImageHostStore;
         * 空表示存在本地 textures/&lt;hash&gt;.png */
        public String tgId;
    }

    public static class YggToken {
        /**
         * 32 hex characters from a random UUID; refresh, validate and invalidate look tokens up by
         * this value.
         */
        public String accessToken;
        /**
         * Set by the client, or a random dashed UUID when the client sends none; refresh carries
         * it over unchanged.
         */
        public String clientToken;
        /**
         * The account (owner) name rather than a player name; yggSignout removes tokens by it.
         */
        public String userId;
        /**
         * Name of the selected player, or null when the account has none selected.
         */
        public String playerName;
        public String playerUuid;
        public long created;
        /** 过期时间戳(ms), 0=永不过期 */
        public long expires;
    }

    /**
     * Join record that sessionHasJoined consumes; sessionJoin prunes records older than 5 minutes.
     */
    public static class Session {
        public String playerName;
        public String playerUuid;
        public String serverId;
        public String ip;
        public long created;
    }

    // ===== State =====
    private static final List<Player> players = new ArrayList<>();
    /**
     * Order matters: hash lookups return the first matching entry.
     */
    private static final List<Texture> textures = new ArrayList<>();
    /**
     * Expired tokens remain until a lookup hits them or a new login prunes them.
     */
    private static final List<YggToken> yggTokens = new ArrayList<>();
    /**
     * Holds at most one record per exact player string, because sessionJoin replaces any earlier
     * one.
     */
    private static final List<Session> sessions = new ArrayList<>();
    /** owner -> 收藏的材质 hash 列表 */
    private static final Map<String, List<String>> closet = new HashMap<>();
    /**
     * Both keys are set by loadOrGenerateKeyPair during class initialization; they stay null if
     * loading and generation both fail.
     */
    private static PrivateKey privateKey;
    private static PublicKey publicKey;
    private static final long YGG_TOKEN_EXPIRY = 2592000000L;

    /** 读 Config.mcskinTokenDays, 返 token 过期毫秒; 0=永不过期 */
    private static long yggExpiryMs() {
        int days = Config.mcskinTokenDays;
        if (days <= 0) return 0;
        // The cast comes before the multiplication. For 30 days the result is 30*86,400,000 =
        // 2,592,000,000 ms, which is above int's maximum of 2,147,483,647, so int arithmetic would
        // wrap.
        return (long) days * 24 * 3600 * 1000;
    }

    static {
        // Data loads before the key pair. Class initialization completes before any synchronized
        // method can run, so callers always see the loaded lists.
        load();
        loadOrGenerateKeyPair();
    }

    // ===== Persistence =====

    private static synchronized void load() {
        // Any exception stops loading at that point and is only logged. The store then starts with
        // whatever was read so far, possibly nothing, and nothing is rethrown.
        try {
            Files.createDirectories(SKIN_DIR);
            // textures/ is created here so uploadTexture can write without creating it.
            Files.createDirectories(TEXTURES_DIR);
            if (Files.isRegularFile(DATA_FILE)) {
                // The file must hold a JSON object; sections that are absent are skipped.
                JsonObject root = JsonParser.parseString(Files.readString(DATA_FILE)).getAsJsonObject();
                if (root.has("players")) {
                    for (JsonElement e : root.getAsJsonArray("players")) {
                        Player p = GSON.fromJson(e, Player.class);
                        // Gson returns null for a JSON null element, and such elements are
                        // dropped.
                        if (p != null) players.add(p);
                    }
                }
                if (root.has("textures")) {
                    for (JsonElement e : root.getAsJsonArray("textures")) {
                        Texture t = GSON.fromJson(e, Texture.class);
                        if (t != null) textures.add(t);
                    }
                }
                if (root.has("yggTokens")) {
                    for (JsonElement e : root.getAsJsonArray("yggTokens")) {
                        YggToken y = GSON.fromJson(e, YggToken.class);
                        if (y != null) yggTokens.add(y);
                    }
                }
                if (root.has("sessions")) {
                    for (JsonElement e : root.getAsJsonArray("sessions")) {
                        Session s = GSON.fromJson(e, Session.class);
                        if (s != null) sessions.add(s);
                    }
                }
                if (root.has("closet")) {
                    JsonObject cl = root.getAsJsonObject("closet");
                    for (String key : cl.keySet()) {
                        List<String> hashes = new ArrayList<>();
                        // Each closet value must be an array of strings; any other shape throws
                        // and ends the load.
                        cl.getAsJsonArray(key).forEach(h -> hashes.add(h.getAsString()));
                        closet.put(key, hashes);
                    }
                }
            }
            PriveLio.LOGGER.info("McSkinStore loaded: {} players, {} textures", players.size(), textures.size());
        } catch (Exception e) {
            PriveLio.LOGGER.error("Failed to load McSkinStore", e);
        }
    }

    /**
     * Serializes the full state on every call and replaces data.json. Only IOException is caught,
     * and it is just logged, so the in-memory change stands while the file keeps its old content.
     */
    private static synchronized void save() {
        try {
            Files.createDirectories(SKIN_DIR);
            JsonObject root = new JsonObject();
            root.add("players", GSON.toJsonTree(players));
            root.add("textures", GSON.toJsonTree(textures));
            root.add("yggTokens", GSON.toJsonTree(yggTokens));
            root.add("sessions", GSON.toJsonTree(sessions));
            JsonObject cl = new JsonObject();
            for (Map.Entry<String, List<String>> e : closet.entrySet()) {
                cl.add(e.getKey(), GSON.toJsonTree(e.getValue()));
            }
            root.add("closet", cl);
            Files.writeString(DATA_FILE, GSON.toJson(root));
        } catch (IOException e) {
            PriveLio.LOGGER.warn("Failed to save McSkinStore: {}", e.getMessage());
        }
    }

    // ===== Utils =====

    public static String sha256(byte[] data) {
        // Returns a lowercase hex digest of 64 characters; registerTgTexture's [0-9a-f]{64} check
        // expects exactly this form.
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(data);
            StringBuilder sb = new StringBuilder();
            // %02x keeps leading zeros, so byte 0x0a becomes "0a" rather than "a".
            for (byte b : hash) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return UUID.randomUUID().toString().replace("-", "");
        }
    }

    /**
     * The input is case-sensitive: "Steve" and "steve" yield different UUIDs.
     */
    public static String offlineUuid(String name) {
        // Minecraft offline-mode UUID: MD5("OfflinePlayer:" + name)
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] hash = md.digest(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            // Forces the version nibble to 3 (name-based MD5); for example, byte 0xa7 becomes
            // 0x37.
            hash[6] = (byte) ((hash[6] & 0x0f) | 0x30);
            // Sets the variant bits to binary 10; for example, byte 0xff becomes 0xbf.
            hash[8] = (byte) ((hash[8] & 0x3f) | 0x80);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 16; i++) sb.append(String.format("%02x", hash[i]));
            return sb.toString();
        } catch (Exception e) {
            return UUID.randomUUID().toString().replace("-", "");
        }
    }

    /**
     * Example: "0123456789abcdef0123456789abcdef" becomes "01234567-89ab-cdef-0123-456789abcdef".
     * Dashed input is stripped first, and any length other than 32 is returned undashed.
     */
    public static String formatUuid(String hex) {
        if (hex == null) return null;
        hex = hex.replace("-", "");
        if (hex.length() != 32) return hex;
        return hex.substring(0,8) + "-" + hex.substring(8,12) + "-" + hex.substring(12,16) + "-" + hex.substring(16,20) + "-" + hex.substring(20);
    }

    /** 校验 PNG 材质的真实尺寸 —— 皮肤宽为 64 的倍数且高为 32 的倍数；披风宽为偶数且高=宽/2 */
    private static boolean validateTextureDimensions(byte[] data, String type) {
        try {
            // ImageIO.read returns null for bytes no installed reader understands, so non-images
            // fail at the next check.
            BufferedImage img = ImageIO.read(
                    new ByteArrayInputStream(data));
            if (img == null) return false;
            int w = img.getWidth(), h = img.getHeight();
            if ("cape".equals(type)) {
                // Example: 64x32 and 22x11 pass; 64x64 fails because the height must be exactly
                // half the width.
                return w > 0 && h > 0 && w % 2 == 0 && h == w / 2;
            }
            // Examples: 64x32, 64x64 and 128x128 pass; 64x48 fails because 48 % 32 is 16.
            return w > 0 && h > 0 && (w % 64 == 0) && (h % 32 == 0);
        } catch (Exception e) {
            return false;
        }
    }

    // ===== RSA Keypair =====

    private static void loadOrGenerateKeyPair() {
        // 读取失败, 或已存的公钥不是至少 2048 位的 RSA 密钥时, 重新生成并写回 keypair.json
        boolean needGenerate = true;
        // When the file is missing, needGenerate stays true and a fresh pair is created below.
        try {
            Files.createDirectories(SKIN_DIR);
            if (Files.isRegularFile(KEYPAIR_FILE)) {
                JsonObject kp = JsonParser.parseString(Files.readString(KEYPAIR_FILE)).getAsJsonObject();
                privateKey = KeyFactory.getInstance("RSA").generatePrivate(
                        new PKCS8EncodedKeySpec(Base64.getDecoder().decode(kp.get("private").getAsString())));
                publicKey = KeyFactory.getInstance("RSA").generatePublic(
                        new X509EncodedKeySpec(Base64.getDecoder().decode(kp.get("public").getAsString())));
                // The pattern binds rsa only when the public key is RSA; a modulus under 2048 bits
                // forces regeneration.
                needGenerate = !(publicKey instanceof RSAPublicKey rsa) || rsa.getModulus().bitLength() < 2048;
                // 不合格的旧密钥文件先删掉, 下面重新生成
                if (needGenerate) Files.deleteIfExists(KEYPAIR_FILE);
            }
        } catch (Exception ignored) {
            // 文件读不出/损坏 → 走生成分支
        }
        // Returns early to keep the stored pair. After a read failure, any partly loaded fields
        // are overwritten below.
        if (!needGenerate) return;

        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            // 2048 bits matches the minimum accepted when the file is read back.
            gen.initialize(2048, RANDOM);
            KeyPair kp = gen.generateKeyPair();
            privateKey = kp.getPrivate();
            publicKey = kp.getPublic();
            JsonObject obj = new JsonObject();
            obj.addProperty("private", Base64.getEncoder().encodeToString(privateKey.getEncoded()));
            obj.addProperty("public", Base64.getEncoder().encodeToString(publicKey.getEncoded()));
            // The private key is stored as PKCS#8 and the public key as X.509, the same specs used
            // when loading.
            Files.writeString(KEYPAIR_FILE, GSON.toJson(obj));
        } catch (Exception e) {
            // If generation fails, the keys may stay null, and signProfile then returns null.
            PriveLio.LOGGER.error("Failed to generate RSA keypair", e);
        }
    }

    public static PublicKey getPublicKey() { return publicKey; }
    public static PrivateKey getPrivateKey() { return privateKey; }

    // ===== Player operations =====

    public static synchronized Player addPlayer(String owner, String name) {
        // Returns null for a name outside the pattern, such as "ab", which is too short.
        if (name == null || !name.matches("[a-zA-Z0-9_]{3,16}")) return null;
        // The duplicate check ignores case, so "steve" is refused once "Steve" exists.
        for (Player p : players) if (p.name.equalsIgnoreCase(name)) return null;
        // Counts only this owner's players, so the sixth add is refused.
        if (players.stream().filter(p -> p.owner.equals(owner)).count() >= 5) return null;
        Player p = new Player();
        p.name = name;
        // The UUID is derived from the name exactly as typed.
        p.uuid = offlineUuid(name);
        p.owner = owner;
        p.skinHash = null;
        p.capeHash = null;
        p.slim = false;
        p.created = System.currentTimeMillis();
        players.add(p);
        save();
        return p;
    }

    public static synchronized boolean removePlayer(String name, String owner, boolean isAdmin) {
        // Matches ignoring case; non-admins may remove only players they own.
        Player target = players.stream().filter(p -> p.name.equalsIgnoreCase(name)).findFirst().orElse(null);
        if (target == null) return false;
        if (!isAdmin && !target.owner.equals(owner)) return false;
        players.remove(target);
        save();
        return true;
    }

    public static synchronized List<Player> listPlayers(String owner, boolean isAdmin) {
        // An admin with a null owner gets a copy of all players. An admin with an owner also gets
        // everyone, because the filter passes isAdmin. A non-admin with a null owner gets an empty
        // list.
        if (isAdmin && owner == null) return new ArrayList<>(players);
        return players.stream().filter(p -> isAdmin || p.owner.equals(owner)).collect(Collectors.toList());
    }

    public static synchronized List<Player> listPlayersByOwner(String owner) {
        // The list is new, but its elements are the live Player objects.
        return players.stream().filter(p -> p.owner.equals(owner)).collect(Collectors.toList());
    }

    public static synchronized Player getPlayerByName(String name) {
        // Case-insensitive; names are unique ignoring case, so at most one matches.
        return players.stream().filter(p -> p.name.equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public static synchronized Player getPlayerByUuid(String uuid) {
        if (uuid == null) return null;
        // Accepts the dashed or plain form; the match is case-sensitive against the stored
        // lowercase hex.
        String hex = uuid.replace("-", "");
        return players.stream().filter(p -> p.uuid.equals(hex)).findFirst().orElse(null);
    }

    // ===== Texture operations =====

    public static synchronized Texture uploadTexture(String owner, String type, byte[] data, String customName) {
        // The limit is 4*1024*1024 = 4,194,304 bytes; null or empty data returns null.
        if (data == null || data.length == 0 || data.length > 4 * 1024 * 1024) return null;
        if (!"skin".equals(type) && !"cape".equals(type)) return null;
        // PNG magic bytes check
        if (data.length < 8 || data[0] != (byte)0x89 || data[1] != 0x50) return null;
        // 尺寸合规校验
        if (!validateTextureDimensions(data, type)) return null;
        // The hash is computed only after the size, type, signature and dimension checks pass.
        String hash = sha256(data);
        // Identical content, type and uploader returns the existing entry without rewriting;
        // another uploader gets a separate entry for the same file.
        for (Texture t : textures) if (t.hash.equals(hash) && t.type.equals(type) && t.uploader.equals(owner)) return t;
        String filename = hash + ".png";
        try {
            // The file name is derived from the content, so rewriting identical bytes leaves the
            // same data.
            Files.write(TEXTURES_DIR.resolve(filename), data);
        } catch (IOException e) {
            PriveLio.LOGGER.warn("McSkinStore: write failed: {}", e.getMessage());
            return null;
        }
        Texture t = new Texture();
        t.hash = hash;
        // Default name is the type plus the first 8 hex digits, e.g. "skin_3fa9c0d1".
        t.name = customName != null && !customName.isEmpty() ? customName : type + "_" + hash.substring(0, 8);
        t.type = type;
        t.uploader = owner;
        t.isPublic = true;
        t.size = data.length;
        t.uploadTime = System.currentTimeMillis();
        textures.add(t);
        save();
        return t;
    }

    public static synchronized boolean removeTexture(String hash, String owner, boolean isAdmin) {
        // Lookup is by hash alone, so ownership is checked against the first entry with that hash,
        // whatever its type.
        Texture target = textures.stream().filter(t -> t.hash.equals(hash)).findFirst().orElse(null);
        if (target == null) return false;
        if (!isAdmin && !target.uploader.equals(owner)) return false;
        // 列表里还有同 hash 的其它条目时不删底层文件
        boolean hasOther = textures.stream().anyMatch(t -> t.hash.equals(hash) && t != target);
        // The file is removed only with the last entry using this hash; entries with a tgId are
        // deleted through ImageHostStore.deleteTgFile rather than locally.
        if (!hasOther) {
            if (target.tgId != null && !target.tgId.isEmpty()) {
                // 存在 TG 的交给 ImageHostStore 删除
                ImageHostStore.deleteTgFile(target.tgId);
            } else {
                try { Files.deleteIfExists(TEXTURES_DIR.resolve(hash + ".png")); }
                catch (IOException ignored) {}
            }
        }
        textures.remove(target);
        // Players using the hash as skin or cape lose it, and every closet drops it.
        for (Player p : players) {
            if (hash.equals(p.skinHash)) p.skinHash = null;
            if (hash.equals(p.capeHash)) p.capeHash = null;
        }
        closet.values().forEach(list -> list.remove(hash));
        save();
        return true;
    }

    /** 按 hash+type 找材质 */
    public static synchronized Texture findTextureByHash(String hash, String type) {
        // Both hash and type must match; returns the first such entry, or null.
        return textures.stream().filter(t -> t.hash.equals(hash) && t.type.equals(type)).findFirst().orElse(null);
    }

    /** 登记已存到 TG 的材质 (不写本地文件) */
    public static synchronized Texture registerTgTexture(String owner, String type, String hash,
                                                          String customName, long size, String tgId) {
        if (!"skin".equals(type) && !"cape".equals(type)) return null;
        // The hash must already be a lowercase 64-hex SHA-256, as sha256 produces.
        if (hash == null || !hash.matches("[0-9a-f]{64}")) return null;
        if (size <= 0 || size > 4L * 1024 * 1024) return null;
        if (tgId == null || tgId.isEmpty()) return null;
        Texture exist = findTextureByHash(hash, type);
        // Reuse ignores the uploader, so the returned entry may belong to another account.
        if (exist != null) return exist;   // 已有同内容 —— 直接复用
        Texture t = new Texture();
        t.hash = hash;
        t.name = customName != null && !customName.isEmpty() ? customName : type + "_" + hash.substring(0, 8);
        t.type = type;
        t.uploader = owner;
        t.isPublic = true;
        t.size = size;
        t.uploadTime = System.currentTimeMillis();
        t.tgId = tgId;
        textures.add(t);
        save();
        return t;
    }

    /**
     * Checks run in order: the player exists, the caller owns it or is admin, the texture is
     * accessible, then the type. An unknown type returns false without saving.
     */
    public static synchronized boolean setTexture(String playerName, String owner, String type, String hash, boolean isAdmin) {
        Player p = getPlayerByName(playerName);
        if (p == null) return false;
        if (!isAdmin && !p.owner.equals(owner)) return false;
        // 指定了具体皮肤时校验所有权: 非管理员只能用自己上传的皮肤;
        // hash 为空=清除皮肤不碰所有权
        if (hash != null && !hash.isEmpty()) {
            // Non-admins match only their own uploads; the texture's type is not compared with the
            // slot being set.
            Texture tex = textures.stream().filter(t -> t.hash.equals(hash) && (isAdmin || t.uploader.equals(owner))).findFirst().orElse(null);
            if (tex == null) return false;
            if (!isAdmin && !tex.uploader.equals(owner)) return false;
        }
        // Both null and "" clear the slot; for example, hash "" gives val null.
        String val = (hash != null && hash.isEmpty()) ? null : hash;
        if ("skin".equals(type)) p.skinHash = val;
        else if ("cape".equals(type)) p.capeHash = val;
        else return false;
        save();
        return true;
    }

    public static synchronized boolean setSlim(String playerName, String owner, boolean slim, boolean isAdmin) {
        Player p = getPlayerByName(playerName);
        // Fails when the player is unknown or, for non-admins, owned by someone else.
        if (p == null || (!isAdmin && !p.owner.equals(owner))) return false;
        p.slim = slim;
        save();
        return true;
    }

    public static synchronized boolean renameTexture(String hash, String owner, String newName, boolean isAdmin) {
        // Takes the first entry with this hash that the caller may edit; when several exist, only
        // that one is renamed.
        Texture t = textures.stream().filter(tx -> tx.hash.equals(hash) && (isAdmin || tx.uploader.equals(owner))).findFirst().orElse(null);
        if (t == null) return false;
        if (!isAdmin && !t.uploader.equals(owner)) return false;
        t.name = newName;
        save();
        return true;
    }

    public static synchronized boolean togglePublic(String hash, String owner, boolean isAdmin) {
        Texture t = textures.stream().filter(tx -> tx.hash.equals(hash) && (isAdmin || tx.uploader.equals(owner))).findFirst().orElse(null);
        if (t == null) return false;
        if (!isAdmin && !t.uploader.equals(owner)) return false;
        // Flips visibility, so two calls restore the original state.
        t.isPublic = !t.isPublic;
        save();
        return true;
    }

    public static synchronized List<Texture> listTextures(String owner, boolean isAdmin) {
        // Admins get every entry; others get only their own uploads.
        return textures.stream().filter(t -> isAdmin || t.uploader.equals(owner)).collect(Collectors.toList());
    }

    /**
     * page is 1-based: page 3 with pageSize 20 skips 40 entries and returns up to 20. Page 0 gives
     * a negative skip, which Stream.skip rejects with IllegalArgumentException.
     */
    public static synchronized List<Texture> skinLibrary(String search, String type, int page, int pageSize) {
        return textures.stream()
            .filter(t -> t.isPublic)
            .filter(t -> search == null || search.isEmpty() || t.name.toLowerCase().contains(search.toLowerCase()))
            // type: null/空=全部, 否则精确匹配 (skin/cape)
            .filter(t -> type == null || type.isEmpty() || t.type.equals(type))
            .sorted(Comparator.comparingLong((Texture t) -> t.uploadTime).reversed())
            .skip((long)(page - 1) * pageSize)
            .limit(pageSize)
            .collect(Collectors.toList());
    }

    /**
     * Applies the same public, name-substring and type filters without paging; for example, 45
     * matches at 20 per page means 3 pages.
     */
    public static synchronized int skinLibraryCount(String search, String type) {
        return (int) textures.stream()
            .filter(t -> t.isPublic)
            .filter(t -> search == null || search.isEmpty() || t.name.toLowerCase().contains(search.toLowerCase()))
            .filter(t -> type == null || type.isEmpty() || t.type.equals(type))
            .count();
    }

    /** 读本地材质文件 textures/&lt;hash&gt;.png;
     * 返回 null = 文件不存在或读取失败 */
    public static byte[] readTexture(String hash) {
        // Not synchronized and reads only the file. registerTgTexture writes no local file, so its
        // hashes return null here unless uploadTexture also stored those bytes.
        if (hash == null) return null;
        try {
            Path f = TEXTURES_DIR.resolve(hash + ".png");
            // A hash containing ".." or separators that escapes textures/ returns null.
            if (!isWithin(TEXTURES_DIR, f)) return null;
            return Files.readAllBytes(f);
        }
        catch (IOException e) { return null; }
    }

    // ===== Closet operations =====

    public static synchronized List<Texture> listCloset(String owner) {
        // Each hash maps to the first entry with that hash. Hashes whose entries are gone are
        // dropped, and closet order is kept.
        List<String> hashes = closet.getOrDefault(owner, Collections.emptyList());
        return hashes.stream()
            .map(h -> textures.stream().filter(t -> t.hash.equals(h)).findFirst().orElse(null))
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    }

    public static synchronized boolean addToCloset(String owner, String hash) {
        // The hash must exist in textures with any type or visibility; adding it again returns
        // false.
        if (textures.stream().noneMatch(t -> t.hash.equals(hash))) return false;
        List<String> list = closet.computeIfAbsent(owner, k -> new ArrayList<>());
        if (list.contains(hash)) return false;
        list.add(hash);
        save();
        return true;
    }

    public static synchronized boolean removeFromCloset(String owner, String hash) {
        List<String> list = closet.get(owner);
        if (list == null) return false;
        // List.remove(Object) removes the matching string; the store saves only when something was
        // removed.
        boolean removed = list.remove(hash);
        if (removed) save();
        return removed;
    }

    public static synchronized boolean isInCloset(String owner, String hash) {
        List<String> list = closet.get(owner);
        return list != null && list.contains(hash);
    }

    // ===== Yggdrasil authentication =====

    /** 登录: 先把 username 当 bot 登录名校验密码; 不通过时再把它当角色名,
     * 用该角色所属账号的密码校验 */
    public static synchronized YggToken yggAuthenticate(String username, String password, String clientToken) {
        // Returns null when neither path verifies. Example: if "alice" fails as a login name but
        // is a player name, the password is checked against that player's owner.
        String owner = null;
        String selectedName = null;
        if (PriveLio.authManager.verifyPassword(username, password)) {
            owner = username;
            // 登录名恰好也是自己名下的角色名时, 默认选中该角色
            Player byName = getPlayerByName(username);
            // When the login name is not also one of the account's own players, the token starts
            // with no selected player.
            if (byName != null && byName.owner.equals(username)) selectedName = byName.name;
        } else {
            // 兜底: 把 username 当角色名, 校验其所属账号的密码
            Player byName = getPlayerByName(username);
            // The fallback both identifies the account and preselects the named player.
            if (byName != null && PriveLio.authManager.verifyPassword(byName.owner, password)) {
                owner = byName.owner;
                selectedName = byName.name;
            }
        }
        if (owner == null) return null;
        // Looked up again so the token takes the stored spelling and UUID rather than the typed
        // username.
        Player selected = selectedName != null ? getPlayerByName(selectedName) : null;
        String accessToken = UUID.randomUUID().toString().replace("-", "");
        YggToken token = new YggToken();
        token.accessToken = accessToken;
        token.clientToken = clientToken != null ? clientToken : UUID.randomUUID().toString();
        token.userId = owner;
        token.playerName = selected != null ? selected.name : null;
        token.playerUuid = selected != null ? selected.uuid : null;
        token.created = System.currentTimeMillis();
        // 过期时间在发放时定下; 0=永不过期
        long expMs = yggExpiryMs();
        token.expires = expMs == 0 ? 0 : token.created + expMs;
        yggTokens.add(token);
        // Pruning runs at every login, after the add; the new token survives unless its expiry has
        // already passed.
        yggTokens.removeIf(t -> t.expires != 0 && System.currentTimeMillis() > t.expires); // cleanup expired
        save();
        return token;
    }

    public static synchronized YggToken yggRefresh(String accessToken, String clientToken, String selectedUuid) {
        // Returns null when the token is unknown, expired (also removed), has a different
        // clientToken, or names a player outside the account. A null clientToken skips the match
        // check.
        YggToken old = yggTokens.stream().filter(t -> t.accessToken.equals(accessToken)).findFirst().orElse(null);
        if (old == null) return null;
        if (old.expires != 0 && System.currentTimeMillis() > old.expires) { yggTokens.remove(old); save(); return null; }
        if (clientToken != null && !clientToken.equals(old.clientToken)) return null;
        // 角色切换(刷新时带 selectedProfile): 必须 uuid 存在且是自己名下角色, 否则整个刷新拒绝
        // 不带 selectedProfile: 维持 token 原有角色, 找不到则取名下第一个角色
        Player selected = null;
        if (selectedUuid != null) {
            Player p = getPlayerByUuid(selectedUuid);
            if (p == null || !p.owner.equals(old.userId)) return null;
            selected = p;
        } else {
            if (old.playerName != null) selected = getPlayerByName(old.playerName);
            // Falls back to the owner's first player in list order, or null when the account has
            // none.
            if (selected == null) selected = players.stream().filter(p -> p.owner.equals(old.userId)).findFirst().orElse(null);
        }
        YggToken token = new YggToken();
        token.accessToken = UUID.randomUUID().toString().replace("-", "");
        token.clientToken = old.clientToken;
        token.userId = old.userId;
        token.playerName = selected != null ? selected.name : null;
        token.playerUuid = selected != null ? selected.uuid : null;
        token.created = System.currentTimeMillis();
        // 新 token 按同样规则重新计算过期时间
        long expMs = yggExpiryMs();
        token.expires = expMs == 0 ? 0 : token.created + expMs;
        // The old token is removed so it cannot be refreshed or validated again; the new one gets
        // a fresh expiry.
        yggTokens.remove(old);
        yggTokens.add(token);
        save();
        return token;
    }

    public static synchronized boolean yggValidate(String accessToken, String clientToken) {
        // Expired tokens are removed on sight; a null clientToken counts as a match.
        YggToken t = yggTokens.stream().filter(x -> x.accessToken.equals(accessToken)).findFirst().orElse(null);
        if (t == null) return false;
        if (t.expires != 0 && System.currentTimeMillis() > t.expires) { yggTokens.remove(t); save(); return false; }
        return clientToken == null || clientToken.equals(t.clientToken);
    }

    public static synchronized void yggInvalidate(String accessToken) {
        // Saves even when no token matched.
        yggTokens.removeIf(t -> t.accessToken.equals(accessToken));
        save();
    }

    public static synchronized void yggSignout(String username, String password) {
        // Verify password via bot auth (username field = login name)
        if (PriveLio.authManager.verifyPassword(username, password)) {
            // Removes every token of the account, whichever client or player it belonged to.
            yggTokens.removeIf(t -> t.userId.equals(username));
            save();
        }
    }

    // ===== Session (join/hasJoined) =====

    public static synchronized boolean sessionJoin(String playerName, String serverId, String ip) {
        // Player lookup ignores case, but the stored playerName is the caller's string, and
        // sessionHasJoined matches it exactly.
        Player p = getPlayerByName(playerName);
        if (p == null) return false;
        // Remove existing session for this player
        sessions.removeIf(s -> s.playerName.equals(playerName));
        Session s = new Session();
        s.playerName = playerName;
        s.playerUuid = p.uuid;
        s.serverId = serverId;
        s.ip = ip;
        s.created = System.currentTimeMillis();
        sessions.add(s);
        // Clean up expired sessions (>5min)
        sessions.removeIf(ss -> System.currentTimeMillis() - ss.created > 300000);
        save();
        return true;
    }

    public static synchronized Session sessionHasJoined(String playerName, String serverId, String ip) {
        // A matching session is consumed, so a second call with the same values returns null.
        for (Session s : sessions) {
            if (s.playerName.equals(playerName) && s.serverId.equals(serverId)) {
                // Verify IP if provided
                if (ip != null && s.ip != null && !s.ip.equals(ip)) return null;
                Session result = s;
                // Removing and then returning at once means the for-each never advances over the
                // changed list, which would throw ConcurrentModificationException.
                sessions.remove(s);
                return result;
            }
        }
        return null;
    }

    // ===== CSL API =====

    public static JsonObject buildCslProfile(String playerName) {
        // Only the lookup holds the lock; the Player fields are read outside it. Example output:
        // {"username":"Steve","skins":{"slim":"<hash>"}}; skins and cape are omitted when unset.
        Player p = getPlayerByName(playerName);
        if (p == null) return null;
        JsonObject profile = new JsonObject();
        profile.addProperty("username", p.name);
        if (p.skinHash != null) {
            JsonObject skins = new JsonObject();
            skins.addProperty(p.slim ? "slim" : "default", p.skinHash);
            profile.add("skins", skins);
        }
        if (p.capeHash != null) {
            profile.addProperty("cape", p.capeHash);
        }
        return profile;
    }

    // ===== Yggdrasil Profile =====

    public static JsonObject buildYggProfile(String playerName, String baseUrl) {
        // Returns null for an unknown player; otherwise builds id, name and a single base64
        // "textures" property.
        Player p = getPlayerByName(playerName);
        if (p == null) return null;
        JsonObject profile = new JsonObject();
        profile.addProperty("id", p.uuid);
        profile.addProperty("name", p.name);
        // Build textures
        JsonObject texturesObj = new JsonObject();
        // timestamp is the player's creation time, not the current time.
        texturesObj.addProperty("timestamp", p.created);
        texturesObj.addProperty("profileId", p.uuid);
        texturesObj.addProperty("profileName", p.name);
        JsonObject tex = new JsonObject();
        if (p.skinHash != null) {
            JsonObject skin = new JsonObject();
            // The URL is baseUrl + "/mcskin/textures/" + hash, so a trailing slash in baseUrl
            // yields a double slash.
            skin.addProperty("url", baseUrl + "/mcskin/textures/" + p.skinHash);
            if (p.slim) {
                JsonObject meta = new JsonObject();
                meta.addProperty("model", "slim");
                skin.add("metadata", meta);
            }
            tex.add("SKIN", skin);
        }
        if (p.capeHash != null) {
            JsonObject cape = new JsonObject();
            cape.addProperty("url", baseUrl + "/mcskin/textures/" + p.capeHash);
            tex.add("CAPE", cape);
        }
        texturesObj.add("textures", tex);
        // The textures object is serialized compactly and base64-encoded; signProfile signs
        // exactly this text.
        String b64 = Base64.getEncoder().encodeToString(texturesObj.toString().getBytes(StandardCharsets.UTF_8));
        JsonArray props = new JsonArray();
        JsonObject prop = new JsonObject();
        prop.addProperty("name", "textures");
        prop.addProperty("value", b64);
        // Exactly one property is added, at index 0, which is where signProfile reads it.
        props.add(prop);
        profile.add("properties", props);
        return profile;
    }

    public static String signProfile(JsonObject profile) {
        // Returns the base64 signature of properties[0].value, or null when there is no key or the
        // profile lacks that structure.
        if (privateKey == null) return null;
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initSign(privateKey);
            // 签名的是 textures 属性的值 (base64 文本)，客户端按它校验
            String value = profile.getAsJsonArray("properties").get(0).getAsJsonObject().get("value").getAsString();
            sig.update(value.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(sig.sign());
        } catch (Exception e) {
            return null;
        }
    }

    // ===== Stats =====

    public static synchronized Map<String, Object> stats() {
        // Map.of returns an immutable map. closetItems sums list sizes across owners, so a hash
        // counts once per owner who saved it.
        long publicCount = textures.stream().filter(t -> t.isPublic).count();
        long privateCount = textures.size() - publicCount;
        return Map.of(
            "players", players.size(),
            "textures", textures.size(),
            "publicTextures", publicCount,
            "privateTextures", privateCount,
            "closetItems", closet.values().stream().mapToInt(List::size).sum()
        );
    }
}
