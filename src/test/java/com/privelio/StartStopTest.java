package com.privelio;

import com.privelio.bot.MemberCache;
import com.privelio.bot.NapCatClient;
import org.junit.jupiter.api.Test;
import standin.Launcher;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class StartStopTest {

    @Test
    void startLoadsTheModAndStopSavesTheCacheAndStopsTheBot() throws Exception {
        TestHost.deleteTree(Path.of("config"));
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
        assertTrue(Files.exists(Path.of("config", "privelio", "config.json")));
        assertInstanceOf(NapCatClient.class, PriveLio.botClient);
        assertNotNull(PriveLio.bindManager);

        MemberCache.update("20001", "Alice", "20001");
        TestHost.run(host, "stop");
        assertTrue(Files.readString(Path.of("config", "privelio", "member_cache.json")).contains("Alice"));
        assertFalse(PriveLio.botClient.isConnected());
    }
}
