/*
 * Tests both branches of Config.load: writing defaults when no file exists, and reading a file
 * back. It also tests ConfigStore's encoding handling with a UTF-8 file that starts with a
 * byte-order mark and a GB18030 file.
 */
package com.privelio;

import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ConfigTest {
    static final Path FILE = Path.of("config", "privelio", "config.json");

    @Test
    void loadWritesTheDefaultsThenReadsTheFileBack() throws Exception {
        // Removing the directory forces the default-writing branch.
        TestHost.deleteTree(Path.of("config"));
        Config.load();
        var json = JsonParser.parseString(Files.readString(FILE)).getAsJsonObject();
        assertEquals("/", json.get("commandPrefix").getAsString());
        assertEquals("ws://127.0.0.1:3001", json.get("napcatqqWsUrl").getAsString());
        assertEquals(7, json.get("signInCycleDays").getAsInt());
        assertTrue(json.getAsJsonArray("customCommands").isEmpty());

        // read back: UTF-8 with a BOM; a missing key keeps its value
        String serverName = Config.serverName;
        // The file sets only three keys. serverName is absent, so it must keep the value it had
        // before this load. qqBotGroupIds is given as the number 10001 and must come back as the
        // string "10001".
        String text = "{\"commandPrefix\":\"!\",\"qqBotGroupIds\":[10001],"
                + "\"customCommands\":[{\"cmd\":\"rules\",\"text\":\"规则\"}]}";
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        // Prepends the bytes EF BB BF, which readFileAuto must skip before parsing.
        byte[] withBom = new byte[body.length + 3];
        withBom[0] = (byte) 0xEF;
        withBom[1] = (byte) 0xBB;
        withBom[2] = (byte) 0xBF;
        System.arraycopy(body, 0, withBom, 3, body.length);
        Files.write(FILE, withBom);
        Config.load();
        assertEquals("!", Config.commandPrefix);
        assertEquals(List.of("10001"), Config.qqBotGroupIds);
        assertEquals("规则", Config.customCommands.get(0).text);
        assertEquals(serverName, Config.serverName);
    }

    @Test
    void aFileThatIsNotUtf8IsReadAsGb18030() throws Exception {
        // Creates the directory itself, since this test may run before the one that writes
        // defaults.
        Files.createDirectories(FILE.getParent());
        // These GB18030 bytes are not valid UTF-8, so the strict decoder fails and the fallback
        // decodes them.
        Files.write(FILE, "{\"serverName\":\"星玥服务器\"}".getBytes(Charset.forName("GB18030")));
        Config.load();
        assertEquals("星玥服务器", Config.serverName);
        // A missing file gives null, not an exception.
        assertNull(ConfigStore.readFileAuto(Path.of("config", "no-such-file.json")));
    }
}
