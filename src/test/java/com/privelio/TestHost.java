package com.privelio;

import standin.Launcher;
import standin.NapCat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.fail;

/** Starts the stand-in host with the mod, in the scratch working directory, and reads what it printed. */
public final class TestHost {
    private TestHost() {
    }

    /** Clears config/ and writes config/privelio/config.json (none when null), then starts the host. */
    public static Launcher start(String configJson) throws Exception {
        deleteTree(Path.of("config"));
        Files.createDirectories(Path.of("config", "privelio"));
        if (configJson != null) {
            Files.writeString(Path.of("config", "privelio", "config.json"), configJson, StandardCharsets.UTF_8);
        }
        return Launcher.start(0, false);
    }

    /**
     * Starts the NapCat stand-in (token may be empty), points the config at it with group 10001
     * and admin 20001 (more keys in extraConfig, e.g. "\"aiEnabled\":true,"), starts the host and
     * waits until the bot client is connected.
     */
    public static NapCat startWithNapCat(String token, String extraConfig) throws Exception {
        NapCat napCat = new NapCat(0, 0, token);
        host = start("{" + extraConfig + "\"napcatqqWsUrl\":\"ws://127.0.0.1:" + napCat.wsPort + "\","
                + "\"napcatqqHttpUrl\":\"http://127.0.0.1:" + napCat.httpPort + "\","
                + "\"napcatqqToken\":\"" + token + "\",\"napcatqqHttpToken\":\"" + token + "\","
                + "\"qqBotGroupIds\":[\"10001\"],\"qqAdmins\":[\"20001\"]}");
        await(() -> PriveLio.botClient.isConnected(), "the bot client to connect");
        return napCat;
    }

    /** The host started last by startWithNapCat. */
    public static Launcher host;

    /** Sends a NapCat console event and waits for a line the bot sends that contains expect. */
    public static String ask(NapCat napCat, String event, String expect) {
        int mark = napCat.printed.size();
        napCat.event(event);
        return awaitLine(napCat.printed, mark, expect);
    }

    /** Runs a console line and returns what was printed while it ran. */
    public static String run(Launcher host, String line) throws Exception {
        int mark = host.server.printed.size();
        host.handle(line);
        return String.join("\n", since(host.server.printed, mark));
    }

    public static List<String> since(List<String> printed, int mark) {
        synchronized (printed) {
            return new ArrayList<>(printed.subList(mark, printed.size()));
        }
    }

    /** Waits up to 10 s for a line printed after mark that contains text. */
    public static String awaitLine(List<String> printed, int mark, String text) {
        String[] found = new String[1];
        await(() -> {
            for (String line : since(printed, mark)) {
                if (line.contains(text)) {
                    found[0] = line;
                    return true;
                }
            }
            return false;
        }, "a line with '" + text + "'");
        return found[0];
    }

    public static void await(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** A loopback port that nothing listens on. */
    public static int closedPort() throws IOException {
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    public static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) return;
        try (Stream<Path> files = Files.walk(root)) {
            for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }
}
