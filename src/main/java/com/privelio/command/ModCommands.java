/*
 * Registers the /xingyue player command tree and handles its four subcommands: starting a bind to
 * a QQ member, confirming it with a code, unbinding, and showing the current binding. Each handler
 * resolves the calling player's name, hands the binding state to the shared PriveLio.bindManager,
 * and reports the outcome to the player. Confirm and unbind also notify BindEnforcer. A bind
 * request also posts the code to every configured QQ group through the bot client and records it
 * in PriveLio.messageBuffer. Handlers act only for player sources; any other caller gets a failure
 * message.
 */
package com.privelio.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.privelio.Config;
import com.privelio.PriveLio;
import com.privelio.bridge.BindEnforcer;
import com.privelio.bridge.BindManager;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.bus.api.SubscribeEvent;

public class ModCommands {

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // StringArgumentType.word() stops at the first space, so memberId and code are always
        // single tokens; /xingyue by itself has no executes and is rejected as incomplete.
        dispatcher.register(
            LiteralArgumentBuilder.<CommandSourceStack>literal("xingyue")
                // /xingyue bind <qq> — MC端发起绑定
                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("bind")
                    .then(RequiredArgumentBuilder.<CommandSourceStack, String>argument("memberId", StringArgumentType.word())
                        .executes(ctx -> handleBind(
                            ctx.getSource(),
                            StringArgumentType.getString(ctx, "memberId")
                        ))))
                // /xingyue confirm <code> — MC端确认绑定
                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("confirm")
                    .then(RequiredArgumentBuilder.<CommandSourceStack, String>argument("code", StringArgumentType.word())
                        .executes(ctx -> handleConfirm(
                            ctx.getSource(),
                            StringArgumentType.getString(ctx, "code")
                        ))))
                // /xingyue unbind — 解绑
                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("unbind")
                    .executes(ctx -> handleUnbind(ctx.getSource())))
                // /xingyue info — 查看绑定信息
                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("info")
                    .executes(ctx -> handleInfo(ctx.getSource())))
        );
    }

    /**
     * Starts a bind from the game side: it validates memberId, refuses players who are already
     * bound, asks BindManager for a code, shows the code to the player and posts it to the QQ
     * groups.
     */
    private static int handleBind(CommandSourceStack source, String memberId) {
        try {
            String playerName = source.getPlayerOrException().getName().getString();

            // In napcatqq mode "12345" passes while "abc" or "12a" fail; other modes accept any
            // single word.
            if ("napcatqq".equals(Config.botMode)) {
                // 自部署模式：memberId 即 QQ 号，只允许纯数字
                if (!memberId.matches("\\d+")) {
                    source.sendFailure(Component.literal("自部署Bot模式下请输入纯数字 QQ 号"));
                    return 0;
                }
            }

            BindManager bm = PriveLio.bindManager;
            if (bm.isPlayerBound(playerName)) {
                source.sendFailure(Component.literal("你的游戏ID已绑定，不能重复绑定"));
                return 0;
            }

            // startMCBind returns either a six-digit code or an error text; null is reported as a
            // generic failure.
            String code = bm.startMCBind(memberId, playerName);
            if (code == null) {
                source.sendFailure(Component.literal("绑定失败"));
                return 0;
            }

            // 不是6位数字验证码时，返回值即错误消息
            if (code.length() != 6 || !code.matches("\\d{6}")) {
                source.sendFailure(Component.literal(code));
                return 0;
            }

            source.sendSuccess(() -> Component.literal("§a已发起绑定请求！验证码: §6" + code), false);

            // 发送QQ消息
            String bindMsg;
            // Both formats mention the target member so they see the code; the napcatqq text also
            // tells them to reply with commandPrefix, 确认 and the code.
            if ("napcatqq".equals(Config.botMode)) {
                // 自部署模式：用CQ码 @ 对方
                bindMsg = "[CQ:at,qq=" + memberId + "] [" + playerName + "] 向你发起绑定，验证码: " + code
                        + "，同意则输入 " + Config.commandPrefix + "确认 " + code;
            } else {
                // 官方API模式
                bindMsg = "<@!" + memberId + "> 验证码: " + code + " (由 " + playerName + " 发起绑定)";
            }
            sendToQQ(bindMsg);

        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal("该指令只能由玩家执行"));
        }
        return 1;
    }

    /**
     * Completes a bind from the game side: confirmFromMC returns null on success or an error text;
     * BindEnforcer hears about the binding only on success.
     */
    private static int handleConfirm(CommandSourceStack source, String code) {
        try {
            String playerName = source.getPlayerOrException().getName().getString();
            BindManager bm = PriveLio.bindManager;

            String err = bm.confirmFromMC(code, playerName);

            if (err != null) {
                source.sendFailure(Component.literal(err));
                return 0;
            }

            source.sendSuccess(() -> Component.literal("§a✅ 绑定成功！QQ已关联游戏ID §e" + playerName), false);
            BindEnforcer.onBound(playerName);

        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal("该指令只能由玩家执行"));
        }
        return 1;
    }

    /**
     * Whatever text unbindByPlayer returns is shown as a success message, and
     * BindEnforcer.onUnbound runs regardless of that text.
     */
    private static int handleUnbind(CommandSourceStack source) {
        try {
            String playerName = source.getPlayerOrException().getName().getString();
            BindManager bm = PriveLio.bindManager;

            String result = bm.unbindByPlayer(playerName);
            source.sendSuccess(() -> Component.literal(result), false);
            BindEnforcer.onUnbound(playerName);

        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal("该指令只能由玩家执行"));
        }
        return 1;
    }

    private static int handleInfo(CommandSourceStack source) {
        try {
            String playerName = source.getPlayerOrException().getName().getString();
            BindManager bm = PriveLio.bindManager;

            // A null QQ number means no binding, which switches the reply to a hint about starting
            // a bind from the QQ group with commandPrefix plus bind.
            String qq = bm.getQQByPlayer(playerName);

            if (qq != null) {
                source.sendSuccess(() -> Component.literal(
                        "§a游戏ID: §e" + playerName + "\n§a绑定QQ: §e" + qq), false);
            } else {
                source.sendSuccess(() -> Component.literal(
                        "§e游戏ID: §7" + playerName + " §e尚未绑定QQ\n§7在QQ群发送 §6" + Config.commandPrefix + "bind <游戏ID> §7发起绑定"), false);
            }

        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal("该指令只能由玩家执行"));
        }
        return 1;
    }

    /**
     * Does nothing, not even buffering, unless the bot client exists and is connected.
     */
    private static void sendToQQ(String message) {
        if (PriveLio.botClient == null || !PriveLio.botClient.isConnected()) return;
        // Colour and format codes are stripped only for the buffered copy, e.g. "§aHi§r" becomes
        // "Hi"; the groups receive the original text.
        String clean = message.replaceAll("§[0-9a-fklmnor]", "").trim();
        if (!clean.isEmpty()) {
            PriveLio.messageBuffer.add("server", "服务器", clean);
        }
        // The same message goes to every configured group id; an empty list sends nothing to QQ.
        for (String groupId : Config.qqBotGroupIds) {
            PriveLio.botClient.sendGroupMessage(groupId, message);
        }
    }
}
