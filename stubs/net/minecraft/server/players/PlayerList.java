// Stand-in for Minecraft: the online players.
package net.minecraft.server.players;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getName().getString().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    /** The console gets the message too, as the game logs it. */
    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.print("Server", message.getString());
        // Overlay is ignored: players get a chat line, where Minecraft shows overlay messages
        // above the hotbar.
        for (ServerPlayer player : players) player.sendSystemMessage(message);
    }
}
