/*
 * Starts a host through Launcher.start with a config that points at napCat using a token, then
 * checks that the client connected and can call the HTTP API. Running stop must write the member
 * cache and disconnect the bot, and calling connect afterwards must not bring it back.
 */
package com.privelio;

import com.privelio.bot.MemberCache;
import com.privelio.bot.NapCatClient;
import org.junit.jupiter.api.Test;
import standin.Launcher;
import standin.NapCat;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class StartStopTest {

    @Test
    void startConnectsTheBotWithItsTokensAndStopSavesTheCacheAndStopsIt() throws Exception {
        // Both ports are 0, and the ports napCat actually got are written into the config.
        NapCat napCat = new NapCat(0, 0, "s3cret");
        TestHost.deleteTree(Path.of("config"));
        Files.createDirectories(Path.of("config", "privelio"));
        Files.writeString(Path.of("config", "privelio", "config.json"), "{\"napcatqqWsUrl\":\"ws://127.0.0.1:" + napCat.wsPort
                + "\",\"napcatqqHttpUrl\":\"http://127.0.0.1:" + napCat.httpPort + "\",\"napcatqqToken\":\"s3cret\",\"napcatqqHttpToken\":\"s3cret\"}");
        // Standard error is swapped only while the host starts and is restored in finally, so the
        // setup message can be read from the captured bytes.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, "UTF-8"));
        Launcher host;
        try {
            host = Launcher.start(0, true);
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString("UTF-8").contains("PriveLio client setup complete"));
        assertInstanceOf(NapCatClient.class, PriveLio.botClient);
        TestHost.await(() -> PriveLio.botClient.isConnected(), "the bot client to connect");
        // The login info comes from napCat over HTTP with the token, and napCat reports user id
        // 10000.
        assertEquals(10000, PriveLio.napCatClient.getLoginInfo().get("user_id").getAsLong());

        MemberCache.update("20001", "Alice", "20001");
        TestHost.run(host, "stop");
        assertTrue(Files.readString(Path.of("config", "privelio", "member_cache.json")).contains("Alice"));
        assertFalse(PriveLio.botClient.isConnected());
        // connect after stop is given 300 ms to reconnect, and the client must still be
        // disconnected.
        PriveLio.botClient.connect();
        Thread.sleep(300);
        assertFalse(PriveLio.botClient.isConnected());
    }
}
