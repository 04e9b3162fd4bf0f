/*
 * Keeps a process-wide map from member open id to nickname, number and last-seen time, backed by
 * config/privelio/member_cache.json. load merges the file into the map, update records changes and
 * marks the map dirty, and flushIfDirty writes it at most about once a minute. shutdown forces a
 * final write. Every member is static, so the whole process shares one cache.
 */
package com.privelio.bot;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.privelio.PriveLio;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MemberCache {

    private static final Path DATA_DIR = Path.of("config", "privelio");
    private static final Path DATA_FILE = DATA_DIR.resolve("member_cache.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final ConcurrentHashMap<String, MemberInfo> cache = new ConcurrentHashMap<>();
    /**
     * Set only when update changes a nickname or number, so a lastSeen refresh alone never
     * triggers a write.
     */
    private static boolean dirty = false;
    /**
     * Starts at zero, so the first flushIfDirty after a change saves at once.
     */
    private static long lastSave = 0;

    /**
     * Entries from the file replace any same-key entries already in memory. A missing file is
     * skipped. Any read or parse error is logged and leaves the map as it was, because putAll runs
     * only after the whole file parses.
     */
    public static void load() {
        try {
            if (DATA_FILE.toFile().exists()) {
                try (Reader reader = Files.newBufferedReader(DATA_FILE)) {
                    Type type = new TypeToken<Map<String, MemberInfo>>() {}.getType();
                    Map<String, MemberInfo> loaded = GSON.fromJson(reader, type);
                    if (loaded != null) {
                        cache.putAll(loaded);
                        PriveLio.LOGGER.info("Loaded {} member records from cache", cache.size());
                    }
                }
            }
        } catch (Exception e) {
            PriveLio.LOGGER.warn("Failed to load member cache: {}", e.getMessage());
        }
    }

    /**
     * Synchronized so two saves never write the file at once; the whole map is written each time.
     */
    public static synchronized void save() {
        if (!dirty) return;
        // Cleared before the write, so a change made during it stays pending; a failed save sets
        // it again and is retried on the next flush.
        dirty = false;
        try {
            Files.createDirectories(DATA_DIR);
            try (Writer writer = Files.newBufferedWriter(DATA_FILE)) {
                GSON.toJson(cache, writer);
            }
            lastSave = System.currentTimeMillis();
        } catch (IOException e) {
            dirty = true;
            PriveLio.LOGGER.warn("Failed to save member cache: {}", e.getMessage());
        }
    }

    /**
     * Example: with lastSave at 100000 ms, a call at 150000 waits because 50000 is not over 60000;
     * a call at 160001 saves.
     */
    public static void flushIfDirty() {
        if (dirty && System.currentTimeMillis() - lastSave > 60000) {
            save();
        }
    }

    /**
     * A null or empty id is ignored, and a new id gets an empty entry before the fields are
     * compared.
     */
    public static void update(String memberOpenid, String nickname, String qqNumber) {
        if (memberOpenid == null || memberOpenid.isEmpty()) return;

        MemberInfo info = cache.get(memberOpenid);
        if (info == null) {
            info = new MemberInfo();
            cache.put(memberOpenid, info);
        }

        // An empty, null or 未知 nickname never overwrites a stored one, and an identical value does
        // not mark the cache dirty.
        if (nickname != null && !nickname.isEmpty() && !nickname.equals("未知") && !nickname.equals(info.nickname)) {
            info.nickname = nickname;
            dirty = true;
        }
        if (qqNumber != null && !qqNumber.isEmpty() && !qqNumber.equals(info.qq)) {
            info.qq = qqNumber;
            dirty = true;
        }
        info.lastSeen = System.currentTimeMillis();
    }

    public static void updateNickname(String memberOpenid, String nickname) {
        update(memberOpenid, nickname, null);
    }

    /**
     * Returns an empty string for an unknown member or a missing nickname, never null.
     */
    public static String getNickname(String memberOpenid) {
        MemberInfo info = cache.get(memberOpenid);
        return (info != null && info.nickname != null) ? info.nickname : "";
    }

    public static String getQQNumber(String memberOpenid) {
        MemberInfo info = cache.get(memberOpenid);
        return (info != null && info.qq != null) ? info.qq : "";
    }

    /**
     * Writes only if something changed, yet always logs the current count.
     */
    public static void shutdown() {
        save();
        PriveLio.LOGGER.info("Saved {} member records before shutdown", cache.size());
    }

    /**
     * Gson builds this through its no-arg constructor, so fields missing from the JSON keep their
     * defaults.
     */
    private static class MemberInfo {
        String nickname = "";
        String qq = "";
        long lastSeen = 0;
    }
}
