/*
 * Drives AI replies end to end through a NapCat connection and the game host. A local AiServer
 * answers each request, and the expected strings show that its reply repeats the question and
 * gives a message count. That count lets the tests see how much history a session carried. Setup
 * enables AI with the "stand" provider, points that provider at the server with key k1, and sends
 * one group message so there is recent chat to include.
 */
package com.privelio;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.AiServer;
import standin.NapCat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.privelio.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

/** AI chat in a group, in game and in private, against the chat-completions stand-in. */
class AiChatTest {
    static NapCat napCat;
    static AiServer ai;

    @BeforeAll
    static void start() throws Exception {
        napCat = startWithNapCat("", "\"aiEnabled\":true,\"aiProvider\":\"stand\",");
        ai = new AiServer(0, "k1");
        Files.writeString(Path.of("config", "privelio", "ai_providers.json"), "{\"stand\":{\"endpoint\":\"http://127.0.0.1:"
                + ai.port + "/v1/chat/completions\",\"model\":\"m\",\"apiKey\":\"k1\",\"systemPrompt\":\"你是助手\",\"temperature\":0.5,\"maxTokens\":64}}");
        // Waiting for the group line on the server before any test runs means the recent-chat
        // system message is present in every request.
        int mark = host.server.printed.size();
        napCat.event("group 10001 20001 Alice 早");
        awaitLine(host.server.printed, mark, "早");
    }

    @AfterAll
    static void stop() {
        ai.stop();
    }

    @Test
    void groupChatKeepsAHistoryPerGroup() {
        int mark = napCat.printed.size();
        String first = ask(napCat, "group 10001 20002 Bob #你好", "[group 10001] [AI]: 你说：你好");
        awaitLine(napCat.printed, mark, "[group 10001] 正在思考...");
        assertTrue(first.endsWith(" @Bob"), first);
        String second = ask(napCat, "group 10001 20001 Alice ＃再见", "[group 10001] [AI]: 你说：再见");
        // Same group, different sender: the count rises by exactly the stored question and answer,
        // so history is kept per group, not per member. This line also shows the full-width ＃
        // prefix works.
        assertEquals(count(first) + 2, count(second));
        // A mention of the bot placed before the prefix still triggers the AI.
        ask(napCat, "group 10001 20002 Bob [CQ:at,qq=" + napCat.selfId + "] #在吗", "[group 10001] [AI]: 你说：在吗");
    }

    @Test
    void gameChatIsAnsweredToThatPlayerOnlyAndNotForwarded() throws Exception {
        run(host, "join Steve");
        run(host, "join Ann");
        int mark = host.server.printed.size();
        int qqMark = napCat.printed.size();
        String out = run(host, "chat Steve #你好");
        assertTrue(out.contains("[Steve] §7正在思考..."), out);
        assertFalse(out.contains("<Steve>"), out);
        String reply = awaitLine(host.server.printed, mark, "[Steve] §b[AI]§7: 你说：你好");
        // Three is the most an empty history allows in AiManager: system prompt, recent chat and
        // question. The next turn adds the stored pair, giving five.
        assertEquals(3, count(reply));
        run(host, "chat Steve ＃还在吗");
        assertEquals(5, count(awaitLine(host.server.printed, mark, "[Steve] §b[AI]§7: 你说：还在吗")));
        assertFalse(String.join("\n", since(host.server.printed, mark)).contains("[Ann] §b[AI]"));
        // Nothing from the in-game AI exchange reaches QQ.
        assertFalse(String.join("\n", since(napCat.printed, qqMark)).contains("你好"));
    }

    @Test
    void privateChatIsAnsweredToThatUser() {
        int mark = napCat.printed.size();
        String reply = ask(napCat, "private 20005 Eve 你好", "[private 20005] [AI]: 你说：你好");
        awaitLine(napCat.printed, mark, "[private 20005] 正在思考...");
        // This still holds if the failure test has already run for this user, because a failed
        // request stores nothing.
        assertEquals(3, count(reply));
    }

    @Test
    void aMissingOrRefusingProviderGivesAnErrorReply() throws Exception {
        // Restored in finally because Config is static and shared with the other tests.
        Config.aiProvider = "nope";
        try {
            ask(napCat, "group 10001 20002 Bob #在吗", "[group 10001] AI 服务商未配置: nope @Bob");
        } finally {
            Config.aiProvider = "stand";
        }
        // A second server that wants k2, while the provider still sends k1, must answer 401.
        // Moving the provider's port to it exercises the non-200 path, and the file is put back
        // afterwards.
        AiServer other = new AiServer(0, "k2");
        Path file = Path.of("config", "privelio", "ai_providers.json");
        String providers = Files.readString(file);
        Files.writeString(file, providers.replace(":" + ai.port + "/", ":" + other.port + "/"));
        try {
            ask(napCat, "private 20005 Eve 在吗", "[private 20005] AI 请求失败 (HTTP 401)");
        } finally {
            Files.writeString(file, providers);
            other.stop();
        }
    }

    /**
     * Reads N from "（共 N 条消息）" and fails the test when the reply has no such text.
     */
    static int count(String reply) {
        Matcher m = Pattern.compile("（共 (\\d+) 条消息）").matcher(reply);
        assertTrue(m.find(), reply);
        return Integer.parseInt(m.group(1));
    }
}
