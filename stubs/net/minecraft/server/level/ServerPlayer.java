// Stand-in for Minecraft: an online player; what it receives is printed by the stand-in server.
package net.minecraft.server.level;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final MinecraftServer server;

    public ServerPlayer(MinecraftServer server, String name) {
        super(name);
        this.server = server;
    }

    @Override
    public void sendSystemMessage(Component message) {
        server.print(getName().getString(), message.getString());
    }
}
