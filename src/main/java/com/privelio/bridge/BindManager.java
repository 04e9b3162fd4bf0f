/*
 * Keeps a saved mapping between chat identities (an openId and, when present, a QQ number) and
 * game player names, plus a two-step code check that creates new bindings. One side starts a bind
 * with startQQBind or startMCBind, which issues a six-digit code held in the pending maps for five
 * minutes. The other side confirms with confirmFromMC or confirmFromQQ, and finalizeBind moves the
 * request into the binding indexes. One BindEntry object is shared by up to three indexes, so
 * unbinding must clear each of them. The constructor loads config/privelio/bindings.json, and
 * every bind or unbind rewrites that file through save.
 */
package com.privelio.bridge;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.privelio.Config;
import com.privelio.PriveLio;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BindManager {
    private static final Path DATA_DIR = Path.of("config", "privelio");
    private static final Path DATA_FILE = DATA_DIR.resolve("bindings.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Five minutes: 5 * 60 * 1000 = 300000 ms, which fits in int arithmetic before widening to
     * long.
     */
    private static final long CODE_TIMEOUT_MS = 5 * 60 * 1000;
    private static final Random RANDOM = new SecureRandom();

    /**
     * The three indexes point to the same BindEntry instances; qqToPlayer holds only entries with
     * a non-empty QQ number.
     */
    private final Map<String, BindEntry> openIdToPlayer = new ConcurrentHashMap<>();
    private final Map<String, BindEntry> qqToPlayer = new ConcurrentHashMap<>();
    /**
     * Keyed by the lowercased player name, so every lookup through it lowercases first.
     */
    private final Map<String, BindEntry> playerToEntry = new ConcurrentHashMap<>();

    private final Map<String, PendingBind> pendingByCode = new ConcurrentHashMap<>();
    /**
     * Keyed by the requester's openId, not by QQ number; a later request from the same openId
     * replaces the earlier value here.
     */
    private final Map<String, PendingBind> pendingByQQ = new ConcurrentHashMap<>();

    /**
     * Reads the file from disk during construction, or creates it when absent.
     */
    public BindManager() {
        load();
    }

    /**
     * An openId match wins over a QQ match when the same string is a key in both indexes.
     */
    public synchronized String getPlayerByPrimary(String primaryId) {
        BindEntry e = openIdToPlayer.get(primaryId);
        if (e == null) e = qqToPlayer.get(primaryId);
        return e != null ? e.displayName : null;
    }

    public synchronized String getPlayerByOpenId(String openId) {
        BindEntry e = openIdToPlayer.get(openId);
        return e != null ? e.displayName : null;
    }

    public synchronized String getPlayerByQQ(String qq) {
        BindEntry e = qqToPlayer.get(qq);
        return e != null ? e.displayName : null;
    }

    public synchronized BindEntry getEntryByOpenId(String openId) {
        return openIdToPlayer.get(openId);
    }

    public synchronized BindEntry getEntryByQQ(String qq) {
        return qqToPlayer.get(qq);
    }

    /**
     * Lookup is case-insensitive; a null name throws NullPointerException from toLowerCase.
     */
    public synchronized BindEntry getEntryByPlayer(String playerName) {
        return playerToEntry.get(playerName.toLowerCase());
    }

    /**
     * In napcatqq mode an entry with a QQ number answers with that number, otherwise with its
     * openId; for example qqNumber "123" and openId "abc" yield "123" in napcatqq mode and "abc"
     * in any other mode.
     */
    public synchronized String getPrimaryByPlayer(String playerName) {
        BindEntry e = playerToEntry.get(playerName.toLowerCase());
        if (e == null) return null;
        if ("napcatqq".equals(Config.botMode) && e.qqNumber != null && !e.qqNumber.isEmpty()) {
            return e.qqNumber;
        }
        return e.openId;
    }

    /**
     * With no QQ number, the openId is returned only in napcatqq mode; other modes return null.
     */
    public synchronized String getQQByPlayer(String playerName) {
        BindEntry e = playerToEntry.get(playerName.toLowerCase());
        if (e == null) return null;
        if (e.qqNumber != null && !e.qqNumber.isEmpty()) return e.qqNumber;
        if ("napcatqq".equals(Config.botMode)) return e.openId;
        return null;
    }

    public synchronized String getOpenIdByPlayer(String playerName) {
        BindEntry e = playerToEntry.get(playerName.toLowerCase());
        return e != null ? e.openId : null;
    }

    public synchronized boolean isQQBound(String qqId) {
        return qqToPlayer.containsKey(qqId);
    }

    public synchronized boolean isPlayerBound(String playerName) {
        return playerToEntry.containsKey(playerName.toLowerCase());
    }

    /**
     * Returns the new code on success, or an error message when the name or QQ number is already
     * bound or this openId already has an unexpired request (that message carries the existing
     * code).
     */
    public synchronized String startQQBind(String openId, String qqNumber, String nickname, String playerName) {
        String lowerName = playerName.toLowerCase();
        if (playerToEntry.containsKey(lowerName)) return "该游戏ID已被绑定";
        if (qqNumber != null && !qqNumber.isEmpty() && qqToPlayer.containsKey(qqNumber)) {
            return "该QQ号已绑定游戏ID: " + qqToPlayer.get(qqNumber).displayName;
        }
        // Runs before the pending lookup so that a stale request does not block a new one.
        cleanExpired();
        PendingBind existing = pendingByQQ.get(openId);
        if (existing != null && !isExpired(existing)) {
            return "已有待验证的绑定请求，验证码: " + existing.code;
        }
        // Pads to six digits, e.g. 42 becomes "000042"; drawn again while the code is pending.
        String code;
        do {
            code = String.format("%06d", RANDOM.nextInt(1_000_000));
        } while (pendingByCode.containsKey(code));
        // Marked "qq", so only confirmFromMC accepts this code; the name is stored twice,
        // lowercased as the key and in its original case for display.
        PendingBind pb = new PendingBind(openId, qqNumber, nickname, lowerName, playerName, code,
                System.currentTimeMillis() + CODE_TIMEOUT_MS, "qq");
        pendingByCode.put(code, pb);
        pendingByQQ.put(openId, pb);
        return code;
    }

    /**
     * Starts a bind from the game side; unlike startQQBind it does not check for an earlier
     * pending request from the same openId.
     */
    public synchronized String startMCBind(String openId, String playerName) {
        String lowerName = playerName.toLowerCase();
        if (playerToEntry.containsKey(lowerName)) return "你的游戏ID已被绑定";
        cleanExpired();
        String code;
        do {
            code = String.format("%06d", RANDOM.nextInt(1_000_000));
        } while (pendingByCode.containsKey(code));
        // The openId is also passed as the QQ number, so finalizeBind indexes the entry in
        // qqToPlayer under the openId, and save writes it with an empty "openid" field.
        PendingBind pb = new PendingBind(openId, openId, "", lowerName, playerName, code,
                System.currentTimeMillis() + CODE_TIMEOUT_MS, "mc");
        pendingByCode.put(code, pb);
        pendingByQQ.put(openId, pb);
        return code;
    }

    /**
     * Returns null on success; the code must have been started from the game and belong to the
     * same openId.
     */
    public synchronized String confirmFromQQ(String openId, String code) {
        cleanExpired();
        PendingBind pb = pendingByCode.get(code);
        if (pb == null || !pb.openId.equals(openId)) return "验证码无效或已过期";
        if (!"mc".equals(pb.initiatedBy)) return "该验证码不适用于此方式";
        return finalizeBind(pb);
    }

    /**
     * Returns null on success; the code must have been started by startQQBind, and the player name
     * is compared ignoring case.
     */
    public synchronized String confirmFromMC(String code, String playerName) {
        cleanExpired();
        PendingBind pb = pendingByCode.get(code);
        if (pb == null) return "验证码无效或已过期";
        if (!"qq".equals(pb.initiatedBy)) return "该验证码不适用于此方式";
        if (!pb.playerName.equalsIgnoreCase(playerName)) return "验证码与游戏ID不匹配";
        return finalizeBind(pb);
    }

    /**
     * In napcatqq mode the QQ index is tried first, then the openId index, then the QQ index
     * again, so any identity the entry is keyed under finds it.
     */
    public synchronized String unbindByPrimary(String primaryId) {
        BindEntry e = "napcatqq".equals(Config.botMode) ? qqToPlayer.remove(primaryId) : null;
        if (e == null) e = openIdToPlayer.remove(primaryId);
        if (e == null) e = qqToPlayer.remove(primaryId);
        if (e != null) {
            // The entry's playerName is already lowercased, matching the key used in
            // playerToEntry.
            playerToEntry.remove(e.playerName);
            openIdToPlayer.remove(e.openId);
            if (e.qqNumber != null && !e.qqNumber.isEmpty()) qqToPlayer.remove(e.qqNumber);
            save();
            return "已解绑";
        }
        return "该QQ号未绑定任何游戏ID";
    }

    /**
     * Uses the player index to find the entry, then clears the other two indexes from its fields.
     */
    public synchronized String unbindByPlayer(String playerName) {
        String lower = playerName.toLowerCase();
        BindEntry e = playerToEntry.remove(lower);
        if (e != null) {
            openIdToPlayer.remove(e.openId);
            if (e.qqNumber != null && !e.qqNumber.isEmpty()) qqToPlayer.remove(e.qqNumber);
            save();
            return "已解绑";
        }
        return "该游戏ID未绑定QQ号";
    }

    /**
     * An entry may be in both maps, so it is de-duplicated by identity, with QQ-indexed entries
     * first.
     */
    public synchronized List<BindEntry> getAllBindings() {
        HashSet<BindEntry> dedup = new HashSet<>();
        ArrayList<BindEntry> all = new ArrayList<>();
        for (BindEntry e : qqToPlayer.values()) {
            if (dedup.add(e)) all.add(e);
        }
        for (BindEntry e : openIdToPlayer.values()) {
            if (dedup.add(e)) all.add(e);
        }
        // The list is a read-only snapshot, but its elements are the live shared entries.
        return Collections.unmodifiableList(all);
    }

    /**
     * Returns null on success or a conflict message; both pending records go first, so a code is
     * single-use even when the bind then fails.
     */
    private String finalizeBind(PendingBind pb) {
        pendingByCode.remove(pb.code);
        pendingByQQ.remove(pb.openId);
        String lower = pb.playerName;
        // Another request for the same name may have completed after this one was issued, so the
        // check is repeated here.
        if (playerToEntry.containsKey(lower)) return "绑定冲突，请重试";
        BindEntry entry = new BindEntry(pb.openId, pb.qqNumber, pb.nickname, pb.displayName);
        openIdToPlayer.put(pb.openId, entry);
        playerToEntry.put(lower, entry);
        if (pb.qqNumber != null && !pb.qqNumber.isEmpty()) {
            qqToPlayer.put(pb.qqNumber, entry);
        }
        save();
        return null;
    }

    private void cleanExpired() {
        long now = System.currentTimeMillis();
        // Both maps hold the same PendingBind objects with the same expiry, so one pass over each
        // drops them together.
        pendingByCode.values().removeIf(pb -> pb.expiresAt <= now);
        pendingByQQ.values().removeIf(pb -> pb.expiresAt <= now);
    }

    private boolean isExpired(PendingBind pb) {
        // An expiry equal to the current time counts as expired, matching cleanExpired.
        return pb.expiresAt <= System.currentTimeMillis();
    }

    @SuppressWarnings("unchecked")
    private void load() {
        try {
            if (!Files.exists(DATA_FILE)) {
                if (!Files.exists(DATA_DIR)) Files.createDirectories(DATA_DIR);
                save();
                return;
            }
            try (Reader reader = Files.newBufferedReader(DATA_FILE)) {
                Map<String, Object> data = GSON.fromJson(reader, Map.class);
                if (data == null) return;
                Object binds = data.get("bindings");
                if (binds instanceof List<?> list) {
                    for (Object o : list) {
                        if (!(o instanceof Map<?, ?> e)) continue;
                        String openId = str(e.get("openid"));
                        String qq = str(e.get("qq"));
                        String mc = str(e.get("mc"));
                        String nick = str(e.get("nickname"));
                        // Rows with neither identity are skipped; a row with an empty "mc" is
                        // still indexed by its identities but cannot be found by player name.
                        if (openId.isEmpty() && qq.isEmpty()) continue;
                        // A missing openid falls back to the qq; a row without qq stays openId-only,
                        // as save wrote it
                        BindEntry be = new BindEntry(openId.isEmpty() ? qq : openId, qq, nick, mc);
                        if (!openId.isEmpty()) openIdToPlayer.put(openId, be);
                        if (!qq.isEmpty()) qqToPlayer.put(qq, be);
                        if (!mc.isEmpty()) playerToEntry.put(mc.toLowerCase(), be);
                    }
                }
            }
            // The count is the openId index size, so rows that have only a QQ number are not
            // counted.
            PriveLio.LOGGER.info("Loaded {} QQ-MC bindings", openIdToPlayer.size());
        } catch (Exception e) {
            PriveLio.LOGGER.error("Failed to load bindings", e);
        }
    }

    /**
     * Rewrites the whole file on each call; write errors are logged rather than thrown, so callers
     * report success even when saving failed.
     */
    private synchronized void save() {
        try {
            if (!Files.exists(DATA_DIR)) Files.createDirectories(DATA_DIR);
            Set<BindEntry> dedup = new HashSet<>();
            List<Map<String, String>> list = new ArrayList<>();
            for (BindEntry e : qqToPlayer.values()) {
                if (!dedup.add(e)) continue;
                Map<String, String> item = new LinkedHashMap<>();
                item.put("qq", e.qqNumber);
                // An openId equal to the QQ number is written as empty; for example openId "555"
                // with qq "555" becomes "openid": "", which load turns back into openId "555".
                item.put("openid", e.openId.equals(e.qqNumber) ? "" : e.openId);
                if (e.nickname != null && !e.nickname.isEmpty()) item.put("nickname", e.nickname);
                item.put("mc", e.displayName);
                list.add(item);
            }
            for (BindEntry e : openIdToPlayer.values()) {
                if (!dedup.add(e)) continue;
                // Entries with a QQ number were written by the first loop, so only QQ-less entries
                // are written here.
                if (e.qqNumber == null || e.qqNumber.isEmpty()) {
                    Map<String, String> item = new LinkedHashMap<>();
                    item.put("openid", e.openId);
                    if (e.nickname != null && !e.nickname.isEmpty()) item.put("nickname", e.nickname);
                    item.put("mc", e.displayName);
                    list.add(item);
                }
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("bindings", list);
            try (Writer writer = Files.newBufferedWriter(DATA_FILE)) {
                GSON.toJson(data, writer);
            }
        } catch (IOException e) {
            PriveLio.LOGGER.error("Failed to save bindings", e);
        }
    }

    private static String str(Object o) {
        // Turns a missing value into an empty string so that the isEmpty checks in load cover
        // absent keys.
        return o == null ? "" : o.toString();
    }

    /**
     * Immutable record of one binding; qqNumber and nickname are never null, and playerName is the
     * lowercased display name used as the player-index key. It does not override equals, so sets
     * compare entries by identity.
     */
    public static class BindEntry {
        public final String openId;
        public final String qqNumber;
        public final String nickname;
        public final String displayName;
        public final String playerName;

        BindEntry(String openId, String qqNumber, String nickname, String displayName) {
            this.openId = openId;
            this.qqNumber = qqNumber != null ? qqNumber : "";
            this.nickname = nickname != null ? nickname : "";
            this.displayName = displayName;
            this.playerName = displayName != null ? displayName.toLowerCase() : "";
        }
    }

    /**
     * initiatedBy is "qq" or "mc" and names the side that started the request; the confirming
     * method for the opposite side checks it.
     */
    private static class PendingBind {
        final String openId;
        final String qqNumber;
        final String nickname;
        final String playerName;
        final String displayName;
        final String code;
        final long expiresAt;
        final String initiatedBy;

        PendingBind(String openId, String qqNumber, String nickname, String playerName, String displayName, String code, long expiresAt, String initiatedBy) {
            this.openId = openId;
            this.qqNumber = qqNumber;
            this.nickname = nickname;
            this.playerName = playerName;
            this.displayName = displayName;
            this.code = code;
            this.expiresAt = expiresAt;
            this.initiatedBy = initiatedBy;
        }
    }
}
