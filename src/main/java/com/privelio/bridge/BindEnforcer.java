/*
 * Keeps unbound players from chatting while bindRequired is on. Lowercased player names go into a
 * held set at login, or when an online player unbinds; onBound removes them, and the chat handler
 * cancels messages from held names. Config.bindRequired is checked again at chat time, so
 * switching it off frees held players without clearing the set.
 */
package com.privelio.bridge;

import com.privelio.Config;
import com.privelio.PriveLio;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * 开启 bindRequired 时，未绑定QQ的玩家被限制：不能聊天，直到完成绑定。
 */
public class BindEnforcer {
    /** 被限制的玩家 (小写名) */
    private static final Set<String> held = ConcurrentHashMap.newKeySet();

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Names are lowercased here and in every other method, so matching ignores case.
        String name = event.getEntity().getName().getString();
        if (Config.bindRequired && !PriveLio.bindManager.isPlayerBound(name)) {
            held.add(name.toLowerCase());
            event.getEntity().sendSystemMessage(Component.literal(reminder()));
        }
    }

    /** Runs before ChatBridge, so a held player's chat never reaches QQ or the AI. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onServerChat(ServerChatEvent event) {
        if (!Config.bindRequired || !held.contains(event.getPlayer().getName().getString().toLowerCase())) return;
        event.setCanceled(true);
        event.getPlayer().sendSystemMessage(Component.literal(reminder()));
    }

    public static void onBound(String playerName) {
        // Removes the name whatever bindRequired is, so a player who binds is never left held.
        held.remove(playerName.toLowerCase());
    }

    public static void onUnbound(String playerName) {
        if (!Config.bindRequired) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer player = server == null ? null : server.getPlayerList().getPlayerByName(playerName);
        // An offline player is not added here; onPlayerLogin holds them at their next login
        // instead.
        if (player == null) return;
        held.add(playerName.toLowerCase());
        player.sendSystemMessage(Component.literal(reminder()));
    }

    /**
     * Built on each call, so a changed commandPrefix shows at once.
     */
    private static String reminder() {
        return "§e你尚未绑定QQ，绑定后才能聊天\n§7在QQ群发送 §6" + Config.commandPrefix + "bind <游戏ID> §7发起绑定";
    }
}
