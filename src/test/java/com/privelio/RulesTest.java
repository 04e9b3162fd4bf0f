/*
 * Tests SignInManager and BindManager directly, without a host, against files under
 * config/privelio in the working directory. Each new manager reads its file, so creating a second
 * instance checks that earlier calls were saved. The sign-in test writes signins.json by hand with
 * dates relative to today, which fixes where each record sits in the 7-day cycle.
 */
package com.privelio;

import com.privelio.bridge.BindManager;
import com.privelio.bridge.SignInManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/** The sign-in cycle and pending coins, and the binding rules, with no server running. */
class RulesTest {

    @BeforeAll
    static void clean() throws Exception {
        TestHost.deleteTree(Path.of("config"));
        Files.createDirectories(Path.of("config", "privelio"));
    }

    @Test
    void signInCycleAdvancesOnConsecutiveDaysPaysTheBonusAndKeepsCoinsPending() throws Exception {
        String yesterday = LocalDate.now().minusDays(1).toString();
        String longAgo = LocalDate.now().minusDays(3).toString();
        // P1 signed yesterday on day 6, so today is day 7. P2 signed yesterday on day 7, so it
        // wraps to day 1. P3 last signed three days ago, so the streak breaks and it restarts at
        // day 1.
        Files.writeString(Path.of("config", "privelio", "signins.json"), "{\"records\":["
                + "{\"qqId\":\"1\",\"playerName\":\"P1\",\"lastSignInDate\":\"" + yesterday + "\",\"cycleDay\":6,\"totalEarned\":100},"
                + "{\"qqId\":\"2\",\"playerName\":\"P2\",\"lastSignInDate\":\"" + yesterday + "\",\"cycleDay\":7,\"totalEarned\":0},"
                + "{\"qqId\":\"3\",\"playerName\":\"P3\",\"lastSignInDate\":\"" + longAgo + "\",\"cycleDay\":3,\"totalEarned\":0}],"
                + "\"pendingRewards\":[{\"playerName\":\"P1\",\"amount\":5}]}");
        SignInManager signIn = new SignInManager();

        String bonus = signIn.doSignIn("1", "P1");
        Matcher m = Pattern.compile("签到成功获得：§6(\\d+) 金币 §e\\[第7天 Bonus!]").matcher(bonus);
        assertTrue(m.find(), bonus);
        int reward = Integer.parseInt(m.group(1));
        // The day-7 bonus is drawn between 50 and 100 inclusive.
        assertTrue(reward >= 50 && reward <= 100, bonus);
        // With no server running the reward is not paid, so it joins P1's existing 5 pending
        // coins; the total earned grows from 100.
        assertTrue(bonus.contains("剩余未上线领取：§6" + (5 + reward) + " 金币"), bonus);
        assertTrue(bonus.contains("总签到获得：§6" + (100 + reward) + " 金币"), bonus);
        assertTrue(signIn.doSignIn("2", "P2").contains("(第1/7天)"));
        assertTrue(signIn.doSignIn("3", "P3").contains("(第1/7天)"));
        assertEquals("你今天已经签到过了！明天再来吧", signIn.doSignIn("1", "P1"));

        // The claim fails without a server and the coins stay pending, which the fresh manager
        // below confirms.
        assertEquals("§c发放金币失败（玩家不在线或经济系统异常），上线后自动领取", signIn.claimPending("P1"));
        String info = new SignInManager().getSignInInfo("1", "P1");
        assertTrue(info.startsWith("今日已签到 (第7/7天 §e[Bonus!]"), info);
        assertTrue(info.contains("未上线领取：§6" + (5 + reward) + " 金币"), info);

        // P4 has no record, so this shows the switch is checked before anything else.
        Config.signInEnabled = false;
        try {
            assertEquals("签到功能已关闭", signIn.doSignIn("4", "P4"));
        } finally {
            Config.signInEnabled = true;
        }
    }

    @Test
    void bindCodesAreConfirmedOnlyFromTheOtherSideAndBindingsAreReadBack() {
        BindManager bm = new BindManager();
        // A code from startMCBind can only be confirmed from QQ, and one from startQQBind only
        // from the game.
        String mcCode = bm.startMCBind("30001", "Gina");
        assertEquals("该验证码不适用于此方式", bm.confirmFromMC(mcCode, "Gina"));
        String qqCode = bm.startQQBind("30002", "30002", "Hal", "Hank");
        assertEquals("该验证码不适用于此方式", bm.confirmFromQQ("30002", qqCode));
        assertEquals("验证码与游戏ID不匹配", bm.confirmFromMC(qqCode, "Gina"));
        assertEquals("已有待验证的绑定请求，验证码: " + qqCode, bm.startQQBind("30002", "30002", "Hal", "Hank"));
        // The game ID matches without regard to case: "HANK" confirms the request for "Hank",
        // which is stored as "Hank".
        assertNull(bm.confirmFromMC(qqCode, "HANK"));
        assertEquals("该游戏ID已被绑定", bm.startQQBind("30003", "30003", "Ivy", "hank"));
        assertEquals("该QQ号已绑定游戏ID: Hank", bm.startQQBind("30002", "30002", "Hal", "Other"));
        assertEquals("你的游戏ID已被绑定", bm.startMCBind("30004", "Hank"));
        // The first argument is the key later read by getPlayerByOpenId, and the second may be
        // empty.
        assertNull(bm.confirmFromMC(bm.startQQBind("oid-5", "", "Ola", "Olaf"), "Olaf"));

        BindManager reloaded = new BindManager();
        // A fresh manager reads the file, and the lower-case lookup still finds the binding.
        assertEquals("30002", reloaded.getQQByPlayer("hank"));
        assertEquals("Hank", reloaded.getPlayerByPrimary("30002"));
        assertEquals("已解绑", reloaded.unbindByPrimary("30002"));
        // The unbind was saved, because yet another fresh manager no longer sees Hank as bound.
        assertFalse(new BindManager().isPlayerBound("Hank"));
        assertEquals("Olaf", new BindManager().getPlayerByOpenId("oid-5"));
    }
}
