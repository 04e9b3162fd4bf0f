/*
 * Tests the static MemberCache and a MessageBuffer instance. MemberCache writes
 * config/privelio/member_cache.json, and the test checks when that file is written: flushIfDirty
 * and shutdown write after a real change, while save after an update that changed nothing writes
 * no file. load merges the file into the entries already held.
 */
package com.privelio;

import com.privelio.bot.MemberCache;
import com.privelio.web.MessageBuffer;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class SmallStoresTest {

    @Test
    void memberCacheKeepsKnownNicknamesAndSavesOnlyChanges() throws Exception {
        Path file = Path.of("config", "privelio", "member_cache.json");
        TestHost.deleteTree(Path.of("config"));
        MemberCache.update("20001", "Alice", "20001");
        // Neither the placeholder nickname nor an empty one replaces a known nickname, and a null
        // QQ leaves the stored number unchanged.
        MemberCache.update("20001", "未知", null);
        MemberCache.updateNickname("20001", "");
        assertEquals("Alice", MemberCache.getNickname("20001"));
        assertEquals("20001", MemberCache.getQQNumber("20001"));
        assertEquals("", MemberCache.getNickname("nobody"));

        MemberCache.flushIfDirty();
        assertTrue(Files.readString(file).contains("Alice"));
        Files.delete(file);
        MemberCache.update("20001", "Alice", "20001");
        // The same values as before leave the cache unchanged, so save writes nothing and the
        // deleted file stays gone.
        MemberCache.save();
        assertFalse(Files.exists(file));
        MemberCache.updateNickname("20001", "Alicia");
        MemberCache.shutdown();
        assertTrue(Files.readString(file).contains("Alicia"));

        Files.writeString(file, "{\"20002\":{\"nickname\":\"Bob\",\"qq\":\"20002\",\"lastSeen\":0}}");
        MemberCache.load();
        assertEquals("Bob", MemberCache.getNickname("20002"));
        // Alicia is not in the loaded file but is still returned, so load adds entries and does
        // not clear the cache.
        assertEquals("Alicia", MemberCache.getNickname("20001"));
    }

    @Test
    void messageBufferKeepsTheLast500AndReturnsWhatCameAfterAnId() {
        MessageBuffer buffer = new MessageBuffer();
        // 501 adds against a 500-entry limit drop the first entry, so ids start at 1 and the
        // oldest kept entry has id 2.
        for (int i = 1; i <= 501; i++) buffer.add("qq", "n" + i, "m" + i);
        assertEquals(500, buffer.getSince(0).size());
        assertEquals(2, buffer.getSince(0).get(0).id);
        // getSince(499) returns entries 500 and 501, the ids strictly after the given one.
        assertEquals(2, buffer.getSince(499).size());
        assertEquals("m501", buffer.getSince(500).get(0).content);
        assertTrue(buffer.getSince(501).isEmpty());
    }
}
