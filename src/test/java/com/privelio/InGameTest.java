/*
 * Exercises the in-game side against one host started once for the class. It covers the /xingyue
 * info, bind, confirm and unbind commands, and coins paid to a player who signed in while offline.
 * It also covers BindEnforcer's hold on chat, and the server-list ping together with the MOTD card
 * built from its result. The tests share the host and its bindings, and each one uses its own
 * player names and QQ numbers.
 */
package com.privelio;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.privelio.bridge.MotdCardRenderer;
import com.privelio.web.WebServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Launcher;

import java.io.ByteArrayInputStream;
import java.awt.image.BufferedImage;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import static com.privelio.TestHost.run;
import static org.junit.jupiter.api.Assertions.*;

/** The in-game jobs: /xingyue, offline sign-in coins, BindEnforcer, the server-list ping. */
class InGameTest {
    static Launcher host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(null);
    }

    @Test
    void xingyueInfoTellsAnUnboundPlayerHowToBind() throws Exception {
        run(host, "join Steve");
        assertTrue(run(host, "run Steve /xingyue info").contains("[Steve] §e游戏ID: §7Steve §e尚未绑定QQ"));
        // From the console there is no player, so the command is refused.
        assertTrue(run(host, "/xingyue info").contains("[Server] §c该指令只能由玩家执行"));
    }

    @Test
    void bindFromTheGameIsConfirmedByThatQQAndUnbound() throws Exception {
        run(host, "join Ann");
        // A non-numeric QQ number is refused before any code is issued.
        assertTrue(run(host, "run Ann /xingyue bind abc").contains("[Ann] §c自部署Bot模式下请输入纯数字 QQ 号"));
        String code = code(run(host, "run Ann /xingyue bind 20001"));
        // confirmFromQQ returns an error text for a QQ other than the one named in the bind, and
        // null on success.
        assertEquals("验证码无效或已过期", PriveLio.bindManager.confirmFromQQ("20009", code));
        assertNull(PriveLio.bindManager.confirmFromQQ("20001", code));
        assertTrue(run(host, "run Ann /xingyue info").contains("§a绑定QQ: §e20001"));
        // Once the game ID is bound, a second bind from it is refused.
        assertTrue(run(host, "run Ann /xingyue bind 20002").contains("[Ann] §c你的游戏ID已绑定，不能重复绑定"));
        assertTrue(run(host, "run Ann /xingyue unbind").contains("[Ann] 已解绑"));
        // A second unbind finds nothing to remove.
        assertTrue(run(host, "run Ann /xingyue unbind").contains("[Ann] 该游戏ID未绑定QQ号"));
    }

    @Test
    void confirmTakesTheCodeStartedFromQQ() throws Exception {
        run(host, "join Ben");
        // Here the bind starts from the QQ side, and the player confirms in game with the returned
        // code.
        String code = PriveLio.bindManager.startQQBind("20003", "20003", "Benny", "Ben");
        // Picks a code that differs from the real one even when the real one is 000000.
        String wrong = code.equals("000000") ? "000001" : "000000";
        assertTrue(run(host, "run Ben /xingyue confirm " + wrong).contains("[Ben] §c验证码无效或已过期"));
        assertTrue(run(host, "run Ben /xingyue confirm " + code).contains("[Ben] §a✅ 绑定成功！QQ已关联游戏ID §eBen"));
        assertEquals("20003", PriveLio.bindManager.getQQByPlayer("Ben"));
    }

    @Test
    void signInCoinsOfAnOfflinePlayerArePaidAtLogin() throws Exception {
        // Cal is not online, so the coins stay pending. The amount reported must equal what the
        // next login pays, and a later login pays nothing more.
        String result = PriveLio.signInManager.doSignIn("20004", "Cal");
        Matcher m = Pattern.compile("剩余未上线领取：§6(\\d+)").matcher(result);
        assertTrue(m.find(), result);
        assertTrue(run(host, "join Cal").contains("[Cal] §a已发放离线签到奖励 §6" + m.group(1) + " 金币"));
        run(host, "leave Cal");
        assertFalse(run(host, "join Cal").contains("离线签到奖励"));
    }

    @Test
    void bindRequiredHoldsTheChatOfUnboundPlayersUntilTheyBind() throws Exception {
        // Set inside try/finally because Config is static and shared with the other tests on this
        // host.
        Config.bindRequired = true;
        try {
            assertTrue(run(host, "join Dan").contains("[Dan] §e你尚未绑定QQ，绑定后才能聊天"));
            // Dan's chat is cancelled and answered with the reminder.
            String held = run(host, "chat Dan hello");
            assertFalse(held.contains("<Dan> hello"));
            assertTrue(held.contains("[Dan] §e你尚未绑定QQ"));

            String code = PriveLio.bindManager.startQQBind("20005", "20005", "Danny", "Dan");
            run(host, "run Dan /xingyue confirm " + code);
            // After the bind is confirmed, the same chat goes through.
            assertTrue(run(host, "chat Dan hello").contains("[Server] <Dan> hello"));

            // Unbinding while online holds Dan again at once.
            assertTrue(run(host, "run Dan /xingyue unbind").contains("[Dan] §e你尚未绑定QQ"));
            assertFalse(run(host, "chat Dan again").contains("<Dan> again"));
        } finally {
            Config.bindRequired = false;
        }
        // With bindRequired off, a new unbound player neither gets the reminder nor is blocked.
        assertFalse(run(host, "join Eve").contains("尚未绑定QQ"));
        assertTrue(run(host, "chat Eve free").contains("<Eve> free"));
    }

    @Test
    void pingReadsTheServerStatusAndTheCardRendersIt() throws Exception {
        run(host, "join Finn");
        // Pings the host's own game server, where Finn is online, so Finn appears in the player
        // sample.
        JsonObject status = JsonParser.parseString(WebServer.pingMotdServer("127.0.0.1:" + host.port)).getAsJsonObject();
        assertTrue(status.get("online").getAsBoolean());
        assertEquals("1.21.1", status.get("version").getAsString());
        assertEquals(20, status.getAsJsonObject("players").get("max").getAsInt());
        assertTrue(status.getAsJsonObject("players").getAsJsonArray("list").toString().contains("{\"name\":\"Finn\"}"));
        assertEquals("A Minecraft Server", status.getAsJsonObject("motd").getAsJsonArray("clean").get(0).getAsString());

        // The card is decoded back into an image to check it has the renderer's fixed size.
        BufferedImage card = ImageIO.read(new ByteArrayInputStream(MotdCardRenderer.render(status, "127.0.0.1:" + host.port)));
        assertEquals(MotdCardRenderer.WIDTH, card.getWidth());
        assertEquals(MotdCardRenderer.HEIGHT, card.getHeight());
    }

    @Test
    void pingOfAClosedPortReportsOffline() throws Exception {
        // A closed port must come back as an offline result with an error, not an exception.
        JsonObject status = JsonParser.parseString(WebServer.pingMotdServer("127.0.0.1:" + TestHost.closedPort())).getAsJsonObject();
        assertFalse(status.get("online").getAsBoolean());
        assertTrue(status.has("error"));
    }

    static String code(String output) {
        // Takes the six-digit code that follows "验证码: §6" in the command output.
        Matcher m = Pattern.compile("验证码: §6(\\d{6})").matcher(output);
        assertTrue(m.find(), output);
        return m.group(1);
    }
}
