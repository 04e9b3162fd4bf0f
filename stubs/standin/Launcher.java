// Stand-in for the NeoForge loader and a Minecraft dedicated server, driven from the console.
// It loads the mods on the class path (the roots holding META-INF/neoforge.mods.toml) as the loader
// does, starts the stand-in server with its commands and a server-list ping answer on its port, then
// reads lines: join NAME, leave NAME, chat NAME TEXT, die NAME, run NAME /COMMAND, /COMMAND, stop.
// Usage: java standin.Launcher [port] [client]   (port 25565 by default, 0 for a free one)
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

public class Launcher {
    public final MinecraftServer server = new MinecraftServer();
    private final ServerSocket pingSocket;
    /** The port the server-list ping is answered on. */
    public final int port;

    private Launcher(int port) throws IOException {
        pingSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.port = pingSocket.getLocalPort();
    }

    public static void main(String[] args) throws Exception {
        int port = 25565;
        boolean client = false;
        for (String arg : args) {
            if ("client".equals(arg)) client = true;
            else port = Integer.parseInt(arg);
        }
        Launcher launcher = start(port, client);
        System.out.println("Stand-in server ready on port " + launcher.port);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            launcher.handle(line);
            if ("stop".equals(line.trim())) break;
        }
        System.exit(0);
    }

    /** Loads the mods, runs their setup and starts the server. */
    public static Launcher start(int port, boolean client) throws Exception {
        Dist dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        IEventBus modBus = BusBuilder.builder().build();
        List<Class<?>> classes = modClasses();
        for (Class<?> c : classes) {
            // Only a constructor taking just an IEventBus is used, and a mod class without one
            // makes start throw; NeoForge also accepts constructors that take a ModContainer or
            // Dist as well.
            if (c.isAnnotationPresent(Mod.class)) c.getConstructor(IEventBus.class).newInstance(modBus);
        }
        for (Class<?> c : classes) {
            EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
            if (sub != null && Arrays.asList(sub.value()).contains(dist)) {
                (sub.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(c);
            }
        }
        modBus.post(new FMLCommonSetupEvent()).work.forEach(Runnable::run);
        if (client) modBus.post(new FMLClientSetupEvent());

        Launcher launcher = new Launcher(port);
        MinecraftServer server = launcher.server;
        ServerLifecycleHooks.currentServer = server;
        CommandDispatcher<CommandSourceStack> dispatcher = server.getCommands().getDispatcher();
        // No permission is asked for here, whereas Minecraft's /say needs permission level 2, and
        // the text goes out as a system message rather than as a chat message.
        dispatcher.register(LiteralArgumentBuilder.<CommandSourceStack>literal("say")
            .then(RequiredArgumentBuilder.<CommandSourceStack, String>argument("message", StringArgumentType.greedyString())
                .executes(ctx -> {
                    String text = "[" + ctx.getSource().getTextName() + "] " + StringArgumentType.getString(ctx, "message");
                    server.getPlayerList().broadcastSystemMessage(Component.literal(text), false);
                    return 1;
                })));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        server.start();
        Thread ping = new Thread(launcher::answerPings, "Server list ping");
        ping.setDaemon(true);
        ping.start();
        return launcher;
    }

    /** The classes of every class path root that holds a mod descriptor. */
    private static List<Class<?>> modClasses() throws Exception {
        ClassLoader loader = Launcher.class.getClassLoader();
        List<Class<?>> classes = new ArrayList<>();
        Enumeration<URL> descriptors = loader.getResources("META-INF/neoforge.mods.toml");
        while (descriptors.hasMoreElements()) {
            URI uri = descriptors.nextElement().toURI();
            if ("jar".equals(uri.getScheme())) FileSystems.newFileSystem(uri, Map.of());
            Path root = Path.of(uri).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                    String name = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".");
                    try {
                        classes.add(Class.forName(name.substring(0, name.length() - 6), false, loader));
                    } catch (Throwable ignored) {
                        // not loadable here
                    }
                }
            }
        }
        return classes;
    }

    /** Runs one console line on the server thread and waits for it. */
    public void handle(String line) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        server.execute(() -> {
            try {
                run(line.trim());
            } finally {
                done.complete(null);
            }
        });
        done.get(30, TimeUnit.SECONDS);
    }

    private void run(String line) {
        String[] p = line.split(" ", 3);
        if (line.startsWith("/")) {
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
            return;
        }
        if ("stop".equals(line)) {
            NeoForge.EVENT_BUS.post(new ServerStoppingEvent());
            server.halt();
            try {
                pingSocket.close();
            } catch (IOException ignored) {
                // already closed
            }
            return;
        }
        boolean needsText = "chat".equals(p[0]) || "run".equals(p[0]);
        if (p.length < (needsText ? 3 : 2)) {
            server.print("Server", "§cUsage: join NAME | leave NAME | chat NAME TEXT | die NAME | run NAME /COMMAND | /COMMAND | stop");
            return;
        }
        ServerPlayer player = server.getPlayerList().getPlayerByName(p[1]);
        if ("join".equals(p[0])) {
            if (player != null) {
                server.print("Server", "§c" + p[1] + " is already online");
                return;
            }
            player = new ServerPlayer(server, p[1]);
            server.getPlayerList().getPlayers().add(player);
            server.getPlayerList().broadcastSystemMessage(Component.literal("§e" + p[1] + " joined the game"), false);
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
            return;
        }
        if (player == null) {
            server.print("Server", "§cNo player was found: " + p[1]);
            return;
        }
        switch (p[0]) {
            case "leave" -> {
                NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
                server.getPlayerList().getPlayers().remove(player);
                server.getPlayerList().broadcastSystemMessage(Component.literal("§e" + p[1] + " left the game"), false);
            }
            case "chat" -> {
                if (!NeoForge.EVENT_BUS.post(new ServerChatEvent(player, Component.literal(p[2]))).isCanceled()) {
                    server.getPlayerList().broadcastSystemMessage(Component.literal("<" + p[1] + "> " + p[2]), false);
                }
            }
            case "die" -> {
                // The death message goes out whatever the listeners did; in NeoForge, cancelling
                // LivingDeathEvent keeps the entity alive, and Minecraft announces deaths only
                // while the showDeathMessages rule is on.
                NeoForge.EVENT_BUS.post(new LivingDeathEvent(player));
                server.getPlayerList().broadcastSystemMessage(player.getCombatTracker().getDeathMessage(), false);
            }
            case "run" -> server.getCommands().performPrefixedCommand(new CommandSourceStack(server, player), p[2]);
            default -> server.print("Server", "§cUnknown line: " + line);
        }
    }

    /** Server-list ping: handshake, status request (answered with the real player list), ping. */
    private void answerPings() {
        while (!pingSocket.isClosed()) {
            // Connections are served one at a time, each waiting at most 3 s for data, while a
            // real server serves many at once; a failed read just drops that connection.
            try (Socket socket = pingSocket.accept()) {
                socket.setSoTimeout(3000);
                DataInputStream in = new DataInputStream(socket.getInputStream());
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                readVarInt(in);                      // handshake: length, id
                if (readVarInt(in) != 0) continue;
                readVarInt(in);                      // protocol version, address, port
                in.readNBytes(readVarInt(in));
                in.readUnsignedShort();
                if (readVarInt(in) != 1) continue;   // next state: status
                readVarInt(in);                      // status request: length, id
                readVarInt(in);
                writePacket(out, 0, status().toString().getBytes(StandardCharsets.UTF_8), true);
                readVarInt(in);
                if (readVarInt(in) == 1) writePacket(out, 1, in.readNBytes(8), false);
            } catch (IOException ignored) {
                // a closed or broken connection
            }
        }
    }

    private JsonObject status() {
        JsonObject version = new JsonObject();
        version.addProperty("name", "1.21.1");
        version.addProperty("protocol", 767);
        JsonArray sample = new JsonArray();
        // Lists every online player, while Minecraft puts at most 12, picked at random, in the
        // sample.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("name", player.getName().getString());
            entry.addProperty("id", java.util.UUID.nameUUIDFromBytes(("OfflinePlayer:" + player.getName().getString()).getBytes(StandardCharsets.UTF_8)).toString());
            sample.add(entry);
        }
        JsonObject players = new JsonObject();
        players.addProperty("max", server.getMaxPlayers());
        players.addProperty("online", server.getPlayerCount());
        players.add("sample", sample);
        JsonObject description = new JsonObject();
        description.addProperty("text", "A Minecraft Server");
        JsonObject status = new JsonObject();
        status.add("version", version);
        status.add("players", players);
        status.add("description", description);
        return status;
    }

    private static int readVarInt(DataInputStream in) throws IOException {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int b = in.readUnsignedByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IOException("VarInt too long");
    }

    private static void writeVarInt(DataOutputStream out, int value) throws IOException {
        while ((value & ~0x7F) != 0) {
            out.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.writeByte(value);
    }

    /** A packet: length, id, then the payload (as a length-prefixed string when asked). */
    private static void writePacket(DataOutputStream out, int id, byte[] payload, boolean asString) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(body);
        writeVarInt(data, id);
        if (asString) writeVarInt(data, payload.length);
        data.write(payload);
        writeVarInt(out, body.size());
        body.writeTo(out);
        out.flush();
    }
}
