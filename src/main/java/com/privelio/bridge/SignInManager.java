/*
 * Tracks daily sign-ins per QQ id and pays random coin rewards through an economy class found by
 * reflection, falling back to a per-name pending balance when payment fails. doSignIn works out
 * the streak day and reward, saves, then calls giveMoney; an unpaid reward is merged into
 * pendingRewards, which onPlayerLogin later passes to claimPending. Both maps live in memory, and
 * save rewrites them together as one pretty-printed JSON file. The constructor looks up the
 * economy before load reads that file. addCoins and deductCoins reuse the same reflective handles
 * for direct coin commands without any pending fallback.
 */
package com.privelio.bridge;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.privelio.Config;
import com.privelio.PriveLio;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Keeps each QQ id's sign-in streak and each player name's unpaid coins, and stores both in
 * config/privelio/signins.json. Pending rewards are keyed by player name, not QQ id, so a login
 * can claim them.
 */
public class SignInManager {
    /**
     * Keyed by QQ id; each value is an immutable record, so an update replaces the whole entry
     * with put.
     */
    private final Map<String, SignInRecord> records = new ConcurrentHashMap<>();
    /**
     * Unpaid coins by player name; save writes only amounts above zero, and load keeps only
     * positive amounts.
     */
    private final Map<String, Integer> pendingRewards = new ConcurrentHashMap<>();

    /**
     * Handles to static economy methods taking (ServerPlayer, int); they are usable only while
     * sellBoxReady is true.
     */
    private Method addBalanceMethod;
    private Method deductBalanceMethod;
    /**
     * Stays false until a lookup succeeds, and the money methods retry the lookup on every call
     * while it is false.
     */
    private boolean sellBoxReady = false;

    private static final Path DATA_DIR = Path.of("config", "privelio");
    private static final Path DATA_FILE = DATA_DIR.resolve("signins.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    /**
     * One shared generator, used only inside the synchronized doSignIn.
     */
    private static final Random RANDOM = new Random();

    /**
     * The economy lookup runs before load, and any failure in either is logged rather than thrown,
     * so construction always completes.
     */
    public SignInManager() {
        trySellBox();
        load();
        PriveLio.LOGGER.info("SignInManager initialized");
    }

    /**
     * Both methods must resolve for the economy to count as ready; any exception, such as a
     * missing class or method, leaves it not ready.
     */
    private void trySellBox() {
        try {
            Class<?> economyClass = Class.forName("com.sellbox.mod.shop.SellBoxEconomy");
            addBalanceMethod = economyClass.getMethod("addBalance", ServerPlayer.class, int.class);
            deductBalanceMethod = economyClass.getMethod("deductBalance", ServerPlayer.class, int.class);

            sellBoxReady = true;
            PriveLio.LOGGER.info("SellBox economy API found, will use SellBox coins for sign-in and economy commands");
        } catch (Exception e) {
            sellBoxReady = false;
            PriveLio.LOGGER.info("SellBox economy not found ({}), sign-in will not grant coins", e.getClass().getSimpleName());
        }
    }

    /**
     * Synchronized so that two requests for the same QQ id cannot both pass the already-signed-in
     * check on the same day.
     */
    public synchronized String doSignIn(String qqId, String playerName) {
        if (!Config.signInEnabled) return "签到功能已关闭";

        String today = LocalDate.now().format(DATE_FMT);
        SignInRecord rec = records.get(qqId);

        // Dates are compared as yyyy-MM-dd strings from the system clock's local date.
        if (rec != null && rec.lastSignInDate.equals(today)) {
            return "你今天已经签到过了！明天再来吧";
        }

        int cycleDay;
        // The streak continues only if the last sign-in was exactly yesterday. With a 7-day cycle,
        // day 3 becomes 4, and day 7 wraps to 7 % 7 + 1 = 1. A gap of any length restarts at day
        // 1.
        if (rec != null && rec.lastSignInDate.equals(yesterday())) {
            cycleDay = (rec.cycleDay % Config.signInCycleDays) + 1;
        } else {
            cycleDay = 1;
        }

        // Only the last day of each cycle pays from the bonus range.
        boolean isBonus = (cycleDay == Config.signInCycleDays);
        int reward;
        if (isBonus) {
            // The range is inclusive: min 10 and max 20 give nextInt(11), so rewards fall between
            // 10 and 20. Max must not be below min, or nextInt throws.
            reward = Config.signInBonusMinCoins + RANDOM.nextInt(Config.signInBonusMaxCoins - Config.signInBonusMinCoins + 1);
        } else {
            reward = Config.signInMinCoins + RANDOM.nextInt(Config.signInMaxCoins - Config.signInMinCoins + 1);
        }

        // The total includes this reward even if it ends up pending instead of paid.
        int totalEarned = (rec != null ? rec.totalEarned : 0) + reward;
        // The record is stored and saved before payment, so a failed payment still counts as
        // today's sign-in and cannot be claimed twice.
        records.put(qqId, new SignInRecord(qqId, playerName, today, cycleDay, totalEarned));
        save();

        if (giveMoney(playerName, reward)) {
            String suffix = isBonus ? " §e[第" + cycleDay + "天 Bonus!]" : " §7(第" + cycleDay + "/" + Config.signInCycleDays + "天)";
            // On success this shows only what is left over from earlier failed payments.
            int pending = pendingRewards.getOrDefault(playerName, 0);
            return "§a签到成功获得：§6" + reward + " 金币" + suffix
                    + "\n§7剩余未上线领取：§6" + pending + " 金币"
                    + "\n§7总签到获得：§6" + totalEarned + " 金币";
        }

        // Player offline or economy unavailable: keep the reward until next login
        pendingRewards.merge(playerName, reward, Integer::sum);
        // A second save is needed because the first one ran before the pending amount was added.
        save();
        String suffix = isBonus ? " §e[第" + cycleDay + "天 Bonus!]" : " §7(第" + cycleDay + "/" + Config.signInCycleDays + "天)";
        int pending = pendingRewards.getOrDefault(playerName, 0);
        return "§a签到成功获得：§6" + reward + " 金币" + suffix
                + "\n§7剩余未上线领取：§6" + pending + " 金币"
                + "\n§7总签到获得：§6" + totalEarned + " 金币";
    }

    /**
     * Read-only view with three outcomes: never signed in, signed in today, or signed in on an
     * earlier day. Once a record exists, it shows the stored player name rather than the argument.
     */
    public synchronized String getSignInInfo(String qqId, String playerName) {
        if (!Config.signInEnabled) return "签到功能已关闭";

        SignInRecord rec = records.get(qqId);
        if (rec == null) {
            return "你还没有签到过，发送 /sign 开始签到吧！\n绑定玩家: " + playerName;
        }

        String today = LocalDate.now().format(DATE_FMT);
        if (rec.lastSignInDate.equals(today)) {
            StringBuilder sb = new StringBuilder("今日已签到 (第" + rec.cycleDay + "/" + Config.signInCycleDays + "天");
            if (rec.cycleDay == Config.signInCycleDays) sb.append(" §e[Bonus!]");
            sb.append("§7)\n绑定玩家: ").append(rec.playerName);
            int pending = pendingRewards.getOrDefault(rec.playerName, 0);
            if (pending > 0) {
                sb.append("\n§7未上线领取：§6").append(pending).append(" 金币");
            }
            sb.append("\n§7总签到获得：§6").append(rec.totalEarned).append(" 金币");
            return sb.toString();
        }
        return "今天还没有签到，发送 /sign 签到吧！\n上次签到: " + rec.lastSignInDate + " (第" + rec.cycleDay + "天)\n绑定玩家: " + rec.playerName
                + "\n§7总签到获得：§6" + rec.totalEarned + " 金币";
    }

    /**
     * The entry is removed before paying, so a second call cannot pay it again. A failed payment
     * puts the amount back without saving, and the file still holds it from the last save. Returns
     * null when nothing is owed.
     */
    public synchronized String claimPending(String playerName) {
        Integer pending = pendingRewards.remove(playerName);
        if (pending != null && pending > 0) {
            if (giveMoney(playerName, pending)) {
                save();
                return "§a已发放离线签到奖励 §6" + pending + " 金币";
            } else {
                pendingRewards.put(playerName, pending);
                return "§c发放金币失败（玩家不在线或经济系统异常），上线后自动领取";
            }
        }
        return null;
    }

    /**
     * Returns false when the server isn't running, no online player has this exact name, the
     * economy isn't ready, or the reflective call throws. Callers treat false as "keep the reward
     * pending".
     */
    private boolean giveMoney(String playerName, int amount) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return false;
        ServerPlayer player = server.getPlayerList().getPlayerByName(playerName);
        if (player == null) return false;

        if (!sellBoxReady) trySellBox();
        if (sellBoxReady && addBalanceMethod != null) {
            try {
                addBalanceMethod.invoke(null, player, amount);
                return true;
            } catch (Exception e) {
                PriveLio.LOGGER.warn("Failed to add sign-in money: {}", e.getMessage());
            }
        }

        return false;
    }

    /**
     * Unlike giveMoney, this reports each failure reason as text and keeps nothing pending. It is
     * unsynchronized and touches neither map.
     */
    public String addCoins(String playerName, int amount) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return "§c服务器未就绪";
        ServerPlayer player = server.getPlayerList().getPlayerByName(playerName);
        if (player == null) return "§c玩家不在线: " + playerName;

        if (!sellBoxReady) trySellBox();
        if (sellBoxReady && addBalanceMethod != null) {
            try {
                addBalanceMethod.invoke(null, player, amount);
                return "§a已给 §6" + playerName + " §a" + amount + " 金币";
            } catch (Exception e) {
                PriveLio.LOGGER.warn("Failed to add coins: {}", e.getMessage());
                return "§c操作失败: " + e.getMessage();
            }
        }
        return "§c经济系统未加载";
    }

    public String deductCoins(String playerName, int amount) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return "§c服务器未就绪";
        ServerPlayer player = server.getPlayerList().getPlayerByName(playerName);
        if (player == null) return "§c玩家不在线: " + playerName;

        if (!sellBoxReady) trySellBox();
        if (sellBoxReady && deductBalanceMethod != null) {
            try {
                // The economy's deduct method is cast to Boolean: false means the balance was too
                // low, and a null result would throw and be reported as a failure.
                boolean ok = (Boolean) deductBalanceMethod.invoke(null, player, amount);
                if (ok) {
                    return "§a已扣 §6" + playerName + " §a" + amount + " 金币";
                } else {
                    return "§c余额不足";
                }
            } catch (Exception e) {
                PriveLio.LOGGER.warn("Failed to deduct coins: {}", e.getMessage());
                return "§c操作失败: " + e.getMessage();
            }
        }
        return "§c经济系统未加载";
    }

    /**
     * Runs only once this instance is registered on an event bus. It sends a message only when
     * claimPending had something to pay or failed to pay it.
     */
    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        String name = event.getEntity().getName().getString();
        String msg = claimPending(name);
        if (msg != null) {
            event.getEntity().sendSystemMessage(Component.literal(msg));
        }
    }

    /**
     * Uses the same local date source and format as today's date, so the equality checks in
     * doSignIn line up.
     */
    private String yesterday() {
        return LocalDate.now().minusDays(1).format(DATE_FMT);
    }

    /**
     * Expects an object with "records" and "pendingRewards" arrays of flat maps. Gson reads
     * numbers into Object fields as Double, so they are checked as Number and converted with
     * intValue. A missing cycleDay becomes 1, missing totals or amounts become 0, and missing
     * names or dates become empty strings. Records without qqId are dropped. On any exception,
     * entries read so far stay loaded.
     */
    private void load() {
        try {
            if (!Files.exists(DATA_FILE)) return;
            try (Reader reader = Files.newBufferedReader(DATA_FILE)) {
                Type type = new TypeToken<Map<String, List<Map<String, Object>>>>(){}.getType();
                Map<String, List<Map<String, Object>>> data = GSON.fromJson(reader, type);
                if (data == null) return;

                List<Map<String, Object>> recList = data.get("records");
                if (recList != null) {
                    for (Map<String, Object> m : recList) {
                        String qq = (String) m.get("qqId");
                        String name = (String) m.get("playerName");
                        String date = (String) m.get("lastSignInDate");
                        int day = m.get("cycleDay") instanceof Number n ? n.intValue() : 1;
                        int total = m.get("totalEarned") instanceof Number n ? n.intValue() : 0;
                        if (qq != null) records.put(qq, new SignInRecord(qq, name != null ? name : "", date != null ? date : "", day, total));
                    }
                }

                List<Map<String, Object>> pendList = data.get("pendingRewards");
                if (pendList != null) {
                    for (Map<String, Object> m : pendList) {
                        String name = (String) m.get("playerName");
                        int amt = m.get("amount") instanceof Number n ? n.intValue() : 0;
                        if (name != null && amt > 0) pendingRewards.put(name, amt);
                    }
                }
            }
        } catch (Exception e) {
            PriveLio.LOGGER.error("Failed to load sign-in data", e);
        }
    }

    /**
     * Rewrites the whole file from both maps on every call. Only IOException is caught. Records
     * are written in map iteration order, and each field is written in a fixed order.
     */
    private synchronized void save() {
        try {
            if (!Files.exists(DATA_DIR)) Files.createDirectories(DATA_DIR);
            List<Map<String, Object>> recList = new ArrayList<>();
            for (SignInRecord r : records.values()) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("qqId", r.qqId);
                m.put("playerName", r.playerName);
                m.put("lastSignInDate", r.lastSignInDate);
                m.put("cycleDay", r.cycleDay);
                m.put("totalEarned", r.totalEarned);
                recList.add(m);
            }
            List<Map<String, Object>> pendList = new ArrayList<>();
            for (var e : pendingRewards.entrySet()) {
                if (e.getValue() > 0) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("playerName", e.getKey());
                    m.put("amount", e.getValue());
                    pendList.add(m);
                }
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("records", recList);
            data.put("pendingRewards", pendList);
            try (Writer w = Files.newBufferedWriter(DATA_FILE)) {
                GSON.toJson(data, w);
            }
        } catch (IOException e) {
            PriveLio.LOGGER.error("Failed to save sign-in data", e);
        }
    }

    /**
     * cycleDay runs from 1 to the configured cycle length, and totalEarned accumulates every
     * reward granted to this QQ id.
     */
    private record SignInRecord(String qqId, String playerName, String lastSignInDate, int cycleDay, int totalEarned) {}
}
