// Stand-in for Minecraft: who runs a command (a player, or the console when player is null).
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import java.util.function.Supplier;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    public String getTextName() {
        return player == null ? "Server" : player.getName().getString();
    }

    /**
     * broadcastToAdmins is ignored here, unlike Minecraft, which can also relay the message to
     * operators when it is set.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        server.print(getTextName(), message.get().getString());
    }

    public void sendFailure(Component message) {
        server.print(getTextName(), "§c" + message.getString());
    }
}
