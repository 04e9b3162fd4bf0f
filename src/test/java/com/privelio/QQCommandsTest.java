/*
 * Exercises the QQ group commands by injecting group messages through napCat and waiting for the
 * bot's reply in napCat.printed. Effects on the game side are read from the host's console output.
 * bob and alice wrap ask with group 10001 and a fixed sender, and 20001 is the admin written into
 * the startup config. Bindings, sign-ins and likes persist across tests in this class, so each
 * test uses its own player names and QQ numbers. A local HTTP server serves a small PNG for the
 * custom image commands, and it is stopped after all tests.
 */
package com.privelio;

import com.privelio.web.ImageHostStore;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.NapCat;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import static com.privelio.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

/** Every QQ group command, sent as NapCat events; admin 20001 (Alice), members 20002.. . */
class QQCommandsTest {
    static NapCat napCat;
    static HttpServer web;
    /**
     * Encoded 4×4 PNG bytes. Their length is also what the image replies are expected to report.
     */
    static byte[] png;

    @BeforeAll
    static void start() throws Exception {
        napCat = startWithNapCat("tk", "");
        int mark = host.server.printed.size();
        // Awaiting a first group message means the connection has carried one event end to end
        // before any test runs.
        napCat.event("group 10001 20001 Alice 早");
        awaitLine(host.server.printed, mark, "早");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", out);
        png = out.toByteArray();
        // Port 0 lets the OS choose a free port, which is read back later through getAddress.
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/files/logo.png", ex -> {
            // The declared content length equals the byte count, so the client reads exactly the
            // PNG.
            ex.sendResponseHeaders(200, png.length);
            ex.getResponseBody().write(png);
            ex.close();
        });
        web.start();
    }

    @AfterAll
    static void stop() {
        web.stop(0);
    }

    /**
     * Returns the reply line containing expect, so callers can assert on the rest of it.
     */
    static String bob(String text, String expect) {
        return ask(napCat, "group 10001 20002 Bob " + text, expect);
    }

    static String alice(String text, String expect) {
        return ask(napCat, "group 10001 20001 Alice " + text, expect);
    }

    @Test
    void bindFromQQIsConfirmedInGameThenUnbound() throws Exception {
        run(host, "join Steve");
        bob("/bind", "用法: /bind <游戏ID>");
        // Zed is a sender who never joined, so the request is refused for an offline player.
        ask(napCat, "group 10001 20009 Zed /bind Nobody", "玩家 Nobody 不在线");
        int mark = host.server.printed.size();
        bob("/bind Steve", "已发起绑定请求！验证码已私信发送给 Steve");
        // The six-digit code goes to Steve in game, and it is captured from the same line as the
        // bind-request header.
        Matcher m = Pattern.compile("验证码: §6(\\d{6})").matcher(awaitLine(host.server.printed, mark, "[Steve] §e=== 绑定请求 ==="));
        assertTrue(m.find());
        // A second request while one is pending reuses the pending request and does not issue a
        // new code; the Chinese alias is used here.
        bob("/绑定 Steve", "已有待验证的绑定请求，已私信告知");
        // Confirming in game with the captured code completes the binding that was started from
        // QQ.
        assertTrue(run(host, "run Steve /xingyue confirm " + m.group(1)).contains("绑定成功"));

        bob("/bind Steve", "你的QQ已绑定游戏ID: Steve");
        // The reverse check: once Steve is bound, another QQ cannot claim the same ID.
        ask(napCat, "group 10001 20009 Zed /bind Steve", "该游戏ID已被绑定");
        bob("/me", "你的QQ已绑定游戏ID: Steve");
        // For a bound player, whois reports the bound QQ twice, once under each label.
        assertTrue(bob("/whois Steve", "游戏ID：Steve").contains("绑定QQ：20002\n绑定QQ号码：20002"));
        bob("/whois", "用法: /whois <游戏ID>");
        bob("/解绑", "已解绑");
        // After unbinding, the English, Chinese and query forms all report that no binding exists.
        bob("/unbind", "该QQ号未绑定任何游戏ID");
        bob("/我的信息", "你尚未绑定游戏ID");
        bob("/查询 Steve", "Steve 未绑定QQ");
    }

    @Test
    void bindFromGamePostsTheCodeAndIsConfirmedInQQ() throws Exception {
        run(host, "join Tom");
        int mark = napCat.printed.size();
        // A bind started in game posts the code to the group with an at-mention of the target QQ,
        // and only that QQ can confirm it.
        run(host, "run Tom /xingyue bind 20003");
        Matcher m = Pattern.compile("\\[CQ:at,qq=20003\\] \\[Tom\\] 向你发起绑定，验证码: (\\d{6})，同意则输入 /确认 \\d{6}")
                .matcher(awaitLine(napCat.printed, mark, "[group 10001] [CQ:at,qq=20003]"));
        assertTrue(m.find());
        ask(napCat, "group 10001 20003 Tess /confirm", "用法: /confirm <验证码>");
        // The right code from the wrong QQ (20009) is refused as invalid or expired.
        ask(napCat, "group 10001 20009 Zed /confirm " + m.group(1), "验证码无效或已过期");
        ask(napCat, "group 10001 20003 Tess /确认 " + m.group(1), "绑定成功！QQ 20003 ↔ Tom");
        assertEquals("Tom", PriveLio.bindManager.getPlayerByQQ("20003"));
    }

    @Test
    void signInPaysAnOnlinePlayerOnceADay() throws Exception {
        ask(napCat, "group 10001 20004 Uma /sign", "你还没有绑定游戏ID");
        ask(napCat, "group 10001 20004 Uma /signinfo", "你还没有绑定游戏ID");
        run(host, "join Uma");
        // Binds Uma directly through BindManager: the code from startMCBind is confirmed from QQ,
        // and null means success.
        assertNull(PriveLio.bindManager.confirmFromQQ("20004", PriveLio.bindManager.startMCBind("20004", "Uma")));
        int mark = host.server.printed.size();
        String signed = ask(napCat, "group 10001 20004 Uma /签到", "签到成功获得：");
        // A first sign-in is day 1 of the 7-day cycle, and the amount is captured to match the
        // in-game notice.
        Matcher m = Pattern.compile("签到成功获得：(\\d+) 金币 \\(第1/7天\\)").matcher(signed);
        assertTrue(m.find(), signed);
        // Because Uma is online, the coins are paid in game right away and announced to her.
        awaitLine(host.server.printed, mark, "[Uma] §e[签到] §a签到获得 §6" + m.group(1) + " §a金币！");
        ask(napCat, "group 10001 20004 Uma /sign", "你今天已经签到过了！明天再来吧");
        ask(napCat, "group 10001 20004 Uma /签到信息", "今日已签到 (第1/7天)\n绑定玩家: Uma");
    }

    @Test
    void likeIsGivenOnceADayAndCanBeSwitchedOff() {
        bob("/赞我", "已为你点赞10次");
        assertEquals(10, napCat.likes.get(20002L));
        bob("/赞我", "今天已经给你点赞过了");
        assertEquals(10, napCat.likes.get(20002L));
        Config.likeEnabled = false;
        try {
            // Fay (20006) has not been liked yet, so this refusal comes from the switch and not
            // from the daily limit.
            ask(napCat, "group 10001 20006 Fay /赞我", "点赞功能未开启");
        } finally {
            Config.likeEnabled = true;
        }
    }

    @Test
    void motdSendsTheCardOrTellsWhyNot() throws Exception {
        // Pointing the default address at the host itself gives /motd a live server to answer with
        // an image card.
        Config.motdDefaultAddress = "127.0.0.1:" + host.port;
        bob("/motd", "[group 10001] [image ");
        // A port that nothing listens on produces the offline reply.
        bob("/查服 127.0.0.1:" + closedPort(), "服务器离线或无法连接: ");
        Config.motdQueryEnabled = false;
        try {
            bob("/motd", "查服功能已关闭");
        } finally {
            Config.motdQueryEnabled = true;
        }
    }

    @Test
    void informationCommandsAnswerEveryone() throws Exception {
        run(host, "join Vic");
        assertTrue(bob("/list", "在线玩家 (").contains("- Vic"));
        // A full-width slash is accepted like an ASCII slash.
        bob("／在线", "在线玩家 (");
        String status = bob("/状态", "=== 服务器状态 ===");
        // The status block reports the server name and the online count against 20 slots, and the
        // TPS is asserted separately.
        assertTrue(status.contains("名称: Minecraft Server\n在线: " + host.server.getPlayerCount() + "/20"), status);
        assertTrue(status.contains("TPS: 20.0"), status);
        bob("/web", "未设置公网地址");
        Config.publicDomain = "mc.example";
        try {
            bob("/官网", "官方网站: http://mc.example");
        } finally {
            Config.publicDomain = "";
        }
        // Only the admin's help includes the QQ admin section.
        assertFalse(bob("/help", "=== Xingyue Bot 指令 ===").contains("QQ 管理员"));
        assertTrue(alice("/help", "=== Xingyue Bot 指令 ===").contains("QQ 管理员"));
        assertTrue(bob("/帮助", "=== Xingyue Bot 指令 ===").contains("/签到信息"));
        bob("/foo", "未知指令: /foo\n输入 /help 查看可用指令");
    }

    @Test
    void adminCommandsAreRefusedToOthersAndCheckTheirArguments() throws Exception {
        // Each admin command and its Chinese alias is refused to a non-admin before its arguments
        // are looked at.
        for (String cmd : List.of("/say hi", "/说 hi", "/cmd list", "/指令 list", "/givecoins Vic 5", "/给钱 Vic 5",
                "/takecoins Vic 5", "/扣钱 Vic 5", "/kick 20002", "/踢 20002")) {
            bob(cmd, "你没有权限执行此指令");
        }
        // Wes is online so that the broadcast and the command output show up as lines printed to
        // him.
        run(host, "join Wes");
        alice("/say", "用法: /say <消息>");
        int mark = host.server.printed.size();
        alice("/say 大家好", "公告已发送");
        awaitLine(host.server.printed, mark, "[Wes] §6[QQ公告] §fAlice§7: 大家好");
        alice("/cmd", "用法: /cmd <指令>");
        alice("/cmd say 服务器维护", "指令已执行: /say 服务器维护");
        awaitLine(host.server.printed, mark, "[Wes] [Server] 服务器维护");

        // The argument checks run in order: count, integer, greater than zero, then whether the
        // player is online.
        alice("/givecoins Wes", "用法: /givecoins <玩家> <数量>");
        alice("/givecoins Wes x", "数量必须为整数");
        alice("/givecoins Wes 0", "数量必须大于0");
        alice("/givecoins Nobody 5", "玩家不在线: Nobody");
        // A leading @ or full-width ＠ is stripped from the player name.
        alice("/给钱 @Wes 50", "已给 Wes 50 金币");
        // With 50 just given, taking 80 is refused as insufficient balance, and taking 30 then
        // succeeds.
        alice("/takecoins Wes 80", "余额不足");
        alice("/扣钱 ＠Wes 30", "已扣 Wes 30 金币");
    }

    @Test
    void kickTakesAQQNumberInAnyForm() {
        int mark = host.server.printed.size();
        // Kay's message makes 20008 a member of group 10001 on napCat, so the removal can be
        // checked afterwards.
        napCat.event("group 10001 20008 Kay 我来了");
        awaitLine(host.server.printed, mark, "我来了");
        alice("/kick", "用法: /kick <QQ号> 或 /踢 <QQ号>");
        alice("/kick abc", "请输入有效的QQ号");
        // An @ prefix is stripped from the QQ number, and the member is then gone from napCat's
        // group.
        alice("/踢 @20008", "已尝试踢出QQ: 20008");
        assertFalse(napCat.groups.get(10001L).members.containsKey(20008L));
        Config.kickEnabled = false;
        try {
            alice("/kick 20002", "踢人功能已关闭");
        } finally {
            Config.kickEnabled = true;
        }
    }

    @Test
    void customCommandsSendTextImagesOrALink() throws Exception {
        // Uploaded into the image host store, and its id forms the /image-host/file path used by
        // /logo.
        ImageHostStore.ImageEntry logo = ImageHostStore.upload("admin", "logo.png", png, "image/png", "public", true);
        // Relative image paths are resolved against this port, so /rel fetches the PNG from the
        // local server.
        Config.webPort = web.getAddress().getPort();
        Config.customCommands = List.of(
                custom("rules", "服务器规则：友善", null, "/rules - 服务器规则"),
                custom("logo", "我们的标志", "/image-host/file/" + logo.id, null),
                custom("pic", null, "http://127.0.0.1:" + web.getAddress().getPort() + "/files/logo.png", null),
                custom("rel", "相对路径", "/files/logo.png", null),
                custom("gone", "图片见链接", "/files/missing.png", null));
        // Upper-case /RULES still matches the command "rules", so matching ignores case.
        bob("/RULES", "[group 10001] 服务器规则：友善");
        bob("/logo", "[group 10001] [image " + png.length + " bytes] 我们的标志");
        bob("/pic", "[group 10001] [image " + png.length + " bytes]");
        bob("/rel", "[group 10001] [image " + png.length + " bytes] 相对路径");
        // When the image cannot be fetched, the text is sent with the path on a new line; with a
        // public domain set, the path becomes an https link on that domain.
        bob("/gone", "[group 10001] 图片见链接\n/files/missing.png");
        Config.publicDomain = "mc.example";
        try {
            bob("/gone", "[group 10001] 图片见链接\nhttps://mc.example/files/missing.png");
        } finally {
            Config.publicDomain = "";
        }
        // Help lists "rules" with its description, and "logo", which has no description, follows
        // as its bare command.
        assertTrue(bob("/help", "=== 自定义指令 ===").contains("/rules - 服务器规则\n/logo"));
    }

    /**
     * Builds one custom command, where null leaves the text, the image or the help description
     * unset.
     */
    static Config.CustomCommand custom(String cmd, String text, String image, String desc) {
        Config.CustomCommand cc = new Config.CustomCommand();
        cc.cmd = cmd;
        cc.text = text;
        cc.image = image;
        cc.desc = desc;
        return cc;
    }
}
