/*
 * Runs the chat bridge end to end against one host whose bot client is connected to napCat.
 * Console lines such as join, chat, die and leave drive the game side, and napCat.event injects
 * group messages as if they came from QQ. Each test records the size of a printed list before it
 * acts and waits only for lines after that mark, so tests can share the host, the bound groups and
 * the message buffer. Config fields are static and changed in place, so a test that turns a switch
 * off turns it back on in a finally block.
 */
package com.privelio;

import com.google.gson.JsonObject;
import com.privelio.bot.NapCatClient;
import com.privelio.web.MessageBuffer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.NapCat;

import static com.privelio.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

/** Chat both ways, the notices, the buffer, and the NapCat operations, through the NapCat stand-in. */
class QQBridgeTest {
    /**
     * Set once in start and shared by every test in the class.
     */
    static NapCat napCat;

    @BeforeAll
    static void start() throws Exception {
        napCat = startWithNapCat("tk", "");
        // Reassigned after the host is up, so during the tests the bridge sees both groups instead
        // of the single group written into the startup config.
        Config.qqBotGroupIds = java.util.List.of("10001", "10002");
        // Taking the mark before the events makes awaitLine ignore anything printed during
        // startup.
        int mark = host.server.printed.size();
        // This message from 20001 is what later lets a mention of 20001 render as @Alice.
        napCat.event("group 10001 20001 Alice 我在");
        napCat.event("group 10002 20005 Eve 大家好");
        awaitLine(host.server.printed, mark, "大家好");
    }

    /**
     * A joined player's chat goes to each configured group as "[group id] [name] text", and it is
     * buffered with direction "server".
     */
    @Test
    void gameChatGoesToEveryGroupAndIsBuffered() throws Exception {
        run(host, "join Steve");
        int mark = napCat.printed.size();
        run(host, "chat Steve hello there");
        awaitLine(napCat.printed, mark, "[group 10001] [Steve] hello there");
        awaitLine(napCat.printed, mark, "[group 10002] [Steve] hello there");
        assertTrue(buffered("server", "服务器", "[Steve] hello there"));
    }

    @Test
    void groupMessageIsBroadcastInGameWithMentionsAsNicknames() throws Exception {
        int mark = host.server.printed.size();
        // The CQ at-codes are rewritten: 20001 has been seen and becomes @Alice, while 29999 has
        // never been seen and stays as its number.
        napCat.event("group 10001 20002 Bob 你好 [CQ:at,qq=20001] 和 [CQ:at,qq=29999]");
        awaitLine(host.server.printed, mark, "[Server] §b[QQ] §fBob§7: §f你好 @Alice 和 @29999");
        assertTrue(buffered("qq", "Bob", "你好 @Alice 和 @29999"));
    }

    @Test
    void joinLeaveAndDeathNoticesGoToTheGroupsAndCanBeSwitchedOff() throws Exception {
        int mark = napCat.printed.size();
        run(host, "join Kim");
        run(host, "die Kim");
        run(host, "leave Kim");
        awaitLine(napCat.printed, mark, "[group 10001] Kim 加入了游戏");
        awaitLine(napCat.printed, mark, "[group 10001] Kim died");
        awaitLine(napCat.printed, mark, "[group 10001] Kim 离开了游戏");

        Config.notifyJoin = false;
        Config.notifyDeath = false;
        Config.notifyLeave = false;
        try {
            mark = napCat.printed.size();
            run(host, "join Lou");
            run(host, "die Lou");
            run(host, "leave Lou");
            // Lou rejoins after leaving so that the marker chat below still comes from an online
            // player.
            run(host, "join Lou");
            // A missing line cannot be awaited, so the marker chat is awaited first, and then
            // every line printed since mark is searched for the three notices.
            run(host, "chat Lou marker");
            awaitLine(napCat.printed, mark, "[group 10001] [Lou] marker");
            assertFalse(String.join("\n", since(napCat.printed, mark)).contains("Lou 加入了游戏"));
            assertFalse(String.join("\n", since(napCat.printed, mark)).contains("Lou died"));
            assertFalse(String.join("\n", since(napCat.printed, mark)).contains("Lou 离开了游戏"));
        } finally {
            // The chained assignment works because each assignment yields true, which restores all
            // three switches even if an assertion above failed.
            Config.notifyJoin = Config.notifyDeath = Config.notifyLeave = true;
        }
    }

    @Test
    void botRepliesAreBufferedAndTheLogPanelShowsTraffic() {
        ask(napCat, "group 10001 20002 Bob /list", "在线玩家");
        // The bot's own reply is buffered under its own nickname, and startsWith is used because
        // the list of players follows the heading.
        assertTrue(PriveLio.messageBuffer.getSince(0).stream().anyMatch(m -> m.nickname.equals("机器人") && m.content.startsWith("在线玩家")));
        String logs = String.join("\n", NapCatClient.getLogs());
        assertTrue(logs.contains("已连接 ✅"));
        assertTrue(logs.contains("[收到] 群10001 | Bob: /list"));
        // The log keeps the colour code exactly as it was sent to the group.
        assertTrue(logs.contains("[发送] 群10001: §a在线玩家"));
    }

    @Test
    void operationsChangeAndReadTheGroupState() {
        NapCatClient bot = PriveLio.napCatClient;
        int mark = host.server.printed.size();
        // Awaiting this message in game output makes sure napCat has group 10003 and member 20007
        // before the operations below query them.
        napCat.event("group 10003 20007 Gus 新人报到");
        awaitLine(host.server.printed, mark, "新人报到");
        // Counted here so that leaving 10003 at the end can be checked as a drop of exactly one.
        int groups = bot.getGroupList().size();
        mark = napCat.printed.size();
        bot.sendGroupMsg(10003, "群公告");
        bot.sendPrivateMsg(20007, "私聊");
        awaitLine(napCat.printed, mark, "[group 10003] 群公告");
        awaitLine(napCat.printed, mark, "[private 20007] 私聊");
        bot.sendLike(20007, 3);
        // napCat keys likes by Long, so the key must be 20007L.
        assertEquals(3, napCat.likes.get(20007L));

        bot.setGroupCard(10003, 20007, "萌新Gus");
        bot.setGroupAdmin(10003, 20007, true);
        bot.setGroupBan(10003, 20007, 600);
        JsonObject info = bot.getGroupMemberInfo(10003, 20007);
        assertEquals("萌新Gus", info.get("card").getAsString());
        assertEquals("admin", info.get("role").getAsString());
        // The shut-up timestamp is in epoch seconds, so it is compared with the current time
        // divided by 1000. A 600 s ban puts it about ten minutes ahead.
        assertTrue(info.get("shut_up_timestamp").getAsLong() > System.currentTimeMillis() / 1000);
        // Once a group card is set, fetchNickname returns the card.
        assertEquals("萌新Gus", bot.fetchNickname("10003", "20007"));

        bot.setGroupWholeBan(10003, true);
        assertTrue(napCat.groups.get(10003L).wholeBan);
        bot.setGroupName(10003, "星玥服务器");
        assertEquals("星玥服务器", bot.getGroupInfo(10003).get("group_name").getAsString());
        assertEquals("星玥Bot", bot.getLoginInfo().get("nickname").getAsString());

        bot.kickMember("10003", "20007");
        // After a kick, getGroupMemberInfo returns null instead of a member object.
        assertNull(bot.getGroupMemberInfo(10003, 20007));
        bot.setGroupLeave(10003, false);
        assertNull(bot.getGroupInfo(10003));
        assertEquals(groups - 1, bot.getGroupList().size());
    }

    /**
     * Scans the whole shared buffer from id 0 for an entry that matches all three fields exactly.
     * Entries left by earlier tests also count.
     */
    static boolean buffered(String direction, String nickname, String content) {
        for (MessageBuffer.MessageEntry m : PriveLio.messageBuffer.getSince(0)) {
            if (m.direction.equals(direction) && m.nickname.equals(nickname) && m.content.equals(content)) return true;
        }
        return false;
    }
}
