/*
 * Relays chat between QQ groups, QQ private chats and the Minecraft server, and answers bot
 * commands from groups. A group message goes one of three ways: text with the command prefix goes
 * to handleCommand, text with the AI prefix goes to an async AI reply, and anything else is
 * buffered and broadcast to players. Game chat, joins, leaves and player deaths are sent to every
 * configured group through sendToQQ; game chat with the AI prefix is answered privately in game
 * instead. Both directions add text with § codes removed to PriveLio.messageBuffer, so the AI sees
 * recent context. State lives in static Config fields and PriveLio singletons.
 */
package com.privelio.bridge;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.privelio.Config;
import com.privelio.PriveLio;
import com.privelio.bot.BotEvent;
import com.privelio.web.ImageHostStore;
import com.privelio.web.WebServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.time.LocalDate;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class ChatBridge {

    /**
     * Callbacks are attached only if PriveLio.botClient already exists when the bridge is built.
     * If the client is created later, no QQ group or private messages reach this class.
     */
    public ChatBridge() {
        if (PriveLio.botClient != null) {
            PriveLio.botClient.setOnGroupMessage(this::onQQGroupMessage);
            PriveLio.botClient.setOnC2CMessage(this::onQQC2CMessage);
        }
    }

    // ==================== QQ Message Handler ====================

    public void onQQGroupMessage(BotEvent.GroupMessageEvent event) {
        // 检查是否是允许的群
        if (!"napcatqq".equals(Config.botMode) && !Config.qqBotGroupIds.contains(event.groupOpenId)) return;

        // 命令前缀和可选的全角等效（半角前缀对应的全角前缀，如 / -> ／，! -> ！）
        String prefix = Config.commandPrefix;
        // Derives the full-width form of the prefix by adding 0xFEE0 to its first character, the
        // fixed offset between ASCII and full-width forms. For example, '/' (0x2F) becomes 0xFF0F
        // '／' and '!' (0x21) becomes 0xFF01 '！'. Only the first character is converted, so a
        // prefix like "!!" gets the single full-width '！'.
        String fullWidthPrefix = prefix.isEmpty() ? null : String.valueOf((char) (prefix.charAt(0) + 0xFEE0));
        // Keeps the full-width prefix only when the shifted character falls in the full-width
        // ASCII block FF00–FF5E. A prefix that is not a printable ASCII character shifts outside
        // that block (the char cast wraps past 0xFFFF), so only the prefix exactly as configured
        // is accepted.
        if (fullWidthPrefix != null && (fullWidthPrefix.charAt(0) < 0xFF00 || fullWidthPrefix.charAt(0) > 0xFF5E)) {
            fullWidthPrefix = null;
        }
        // The trimmed content is used for command matching, the AI prefix check, the buffer and
        // the broadcast to the game.
        String content = event.content.trim();
        // 群聊 @ 机器人时，content 会带上 "<@botid> " 前缀，需剥离后再检查命令
        String stripped = content.replaceAll("<@[A-Za-z0-9]+>", "").replaceAll("@\\S+", "").trim();
        // With an empty prefix, startsWith("") is always true, so every group message is treated
        // as a command and nothing is forwarded to the game.
        boolean cmdMatch = content.startsWith(prefix) || (fullWidthPrefix != null && content.startsWith(fullWidthPrefix));
        boolean strippedCmdMatch = stripped.startsWith(prefix) || (fullWidthPrefix != null && stripped.startsWith(fullWidthPrefix));
        if (cmdMatch || strippedCmdMatch) {
            // Raw content wins when it already starts with the prefix. That way a command typed
            // without a leading mention keeps its own @ arguments, such as "/givecoins @Steve 10".
            String cmdText = cmdMatch ? content : stripped;
            // If the text does not start with the configured prefix, it must have matched the
            // full-width one, whose length is 1. For example, "／bind Steve" passes "bind Steve"
            // on.
            String usedPrefix = cmdText.startsWith(prefix) ? prefix : fullWidthPrefix;
            handleCommand(cmdText.substring(usedPrefix.length()).trim(), event.nickname, event.memberOpenId, event.groupOpenId);
            return;
        }

        // AI chat in QQ group
        if (Config.aiEnabled && PriveLio.aiManager != null) {
            // Stays null when no AI prefix is configured, so group messages never trigger the AI
            // in that case and fall through to normal forwarding.
            String aiContent = null;
            if (Config.aiPrefix != null && !Config.aiPrefix.isEmpty()) {
                // 全角和半角都支持：消息以 # 或 ＃ 开头都触发 AI；与指令一样，@ 机器人在前时看去掉提及的文本
                String aiText = content.startsWith(Config.aiPrefix) || content.startsWith("＃") ? content : stripped;
                boolean prefixMatch = aiText.startsWith(Config.aiPrefix);
                // The full-width '＃' is accepted only when the configured prefix is exactly "#".
                // Other prefixes get no full-width form here.
                boolean fwMatch = "#".equals(Config.aiPrefix) && aiText.startsWith("＃");
                if (prefixMatch || fwMatch) {
                    // 取实际匹配的前缀长度（全角 vs 半角）
                    String usedPrefix = prefixMatch ? Config.aiPrefix : "＃";
                    aiContent = aiText.substring(usedPrefix.length()).trim();
                }
            }
            if (aiContent != null && !aiContent.isEmpty()) {
                PriveLio.LOGGER.debug("AI triggering chatAsync with: '{}'", aiContent);
                // 把引用消息与附件拼进上下文
                if (event.attachments != null && !event.attachments.isEmpty()) {
                    // Attachments are added first and the quoted message is added in front of
                    // them. The text sent to the AI is therefore ordered quote, attachments, then
                    // the user's text.
                    aiContent = "附件: " + String.join(" ", event.attachments) + "\n" + aiContent;
                }
                // replyMsgId is dereferenced without a null check, so the event must supply an
                // empty string when there is no quoted message. The quote is fetched only when
                // fetchMessageContent returns non-empty text.
                if (!event.replyMsgId.isEmpty() && PriveLio.botClient != null) {
                    String ref = PriveLio.botClient.fetchMessageContent(event.groupOpenId, event.replyMsgId);
                    if (!ref.isEmpty()) aiContent = "引用: " + ref + "\n" + aiContent;
                }
                // The asker's nickname is added after the AI text, so the answer names who asked.
                String mention = " @" + event.nickname;
                // The "thinking" notice goes out without msgId or eventId. The final answer passes
                // the original event's ids, so only the answer is linked to the user's message.
                reply(event.groupOpenId, "§7正在思考...");
                // The conversation key is the group id, so everyone in one group shares a single
                // AI context. The callbacks only send QQ messages and touch no game state, so they
                // can run on whatever thread chatAsync uses.
                PriveLio.aiManager.chatAsync(aiContent, event.groupOpenId,
                    resp -> reply(event.groupOpenId, "§b[" + Config.aiResponseName + "]§7: " + resp + mention, event.msgId, event.eventId),
                    err  -> reply(event.groupOpenId, "§c" + err + mention, event.msgId, event.eventId)
                );
                // Returning here keeps AI requests out of messageBuffer's regular chat entries and
                // out of the game broadcast.
                return;
            } else {
                PriveLio.LOGGER.debug("AI not triggered: aiContent={}", aiContent);
            }
        } else {
            PriveLio.LOGGER.debug("AI skipped: aiEnabled={}, aiManager={}", Config.aiEnabled, PriveLio.aiManager);
        }

        // Buffer regular QQ message for AI context
        PriveLio.messageBuffer.add("qq", event.nickname, content.replaceAll("§[0-9a-fklmnor]", ""));

        // Forward to MC
        String formatted = Config.qqToMCFormat.replace("{sender}", event.nickname).replace("{message}", content);
        // When no server is running, for example during startup or shutdown, the message has
        // already been buffered but is not shown in game.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            server.getPlayerList().broadcastSystemMessage(
                Component.literal(formatted), false
            );
        }
    }

    /**
     * Receives the text after the prefix and dispatches it. Configured custom commands are tried
     * first and work even without a running server; built-in commands need the server and answer
     * through reply into the same group.
     */
    private void handleCommand(String cmd, String senderName, String memberOpenId, String groupOpenId) {
        // For example, "givecoins Steve 10" gives command "givecoins" and args "Steve 10". A bare
        // prefix gives command "", which no custom command matches, so it ends in the
        // unknown-command branch.
        String[] parts = cmd.split("\\s+", 2);
        String command = parts[0].toLowerCase();
        String args = parts.length > 1 ? parts[1] : "";
        // Admin status is an exact match of the sender's member id against Config.qqAdmins.
        boolean isAdmin = Config.qqAdmins.contains(memberOpenId);

        // customCommands：后台配置的自定义指令，所有人可触发，优先于内置指令匹配
        if (Config.customCommands != null) {
            // The first matching entry handles the message and returns. A custom command with the
            // same name as a built-in, such as "help", therefore replaces the built-in.
            for (Config.CustomCommand cc : Config.customCommands) {
                if (cc != null && cc.cmd != null && !cc.cmd.isBlank()
                        && command.equals(cc.cmd.trim().toLowerCase())) {
                    boolean imgSent = false;
                    // A native image is tried only in napcatqq mode, and only when the bytes load
                    // and the bot is connected. The configured text is used as the caption.
                    if (cc.image != null && !cc.image.isBlank() && "napcatqq".equals(Config.botMode)) {
                        byte[] img = loadCmdImage(cc.image);
                        if (img != null && img.length > 0 && PriveLio.botClient != null && PriveLio.botClient.isConnected()) {
                            // This send does not go through reply, so it skips the allowed-group
                            // check and adds nothing to messageBuffer.
                            PriveLio.botClient.sendGroupImage(groupOpenId, img, cc.text == null ? "" : cc.text);
                            imgSent = true;
                        }
                    }
                    if (!imgSent) {
                        // 退回：文本 + 链接
                        String text = cc.text == null ? "" : cc.text;
                        if (cc.image != null && !cc.image.isBlank()) {
                            String imgUrl = cc.image;
                            if (imgUrl.startsWith("/")) {
                                String domain = Config.publicDomain;
                                if (domain != null && !domain.isBlank()) {
                                    if (!domain.startsWith("http")) domain = "https://" + domain;
                                    imgUrl = domain.replaceAll("/+$", "") + imgUrl;
                                }
                            }
                            text = text.isBlank() ? imgUrl : (text + "\n" + imgUrl);
                        }
                        // When both text and image are blank, nothing is sent, but the command is
                        // still consumed by the return below.
                        if (!text.isBlank()) reply(groupOpenId, text);
                    }
                    return;
                }
            }
        }

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Built-in commands produce no reply at all when no server is running.
        if (server == null) return;
        BindManager bm = PriveLio.bindManager;

        switch (command) {
            // ==================== 绑定 ====================
            case "bind":
            case "绑定": {
                if (args.isEmpty()) {
                    reply(groupOpenId, "§c用法: " + Config.commandPrefix + "bind <游戏ID>");
                    return;
                }
                // NapCat 模式下 QQ号 = openId，官方 Bot 模式下 QQ号可能无法直接获取
                String qqNumber = "napcatqq".equals(Config.botMode) ? memberOpenId : null;
                // 检查此 QQ 是否已有绑定（防止重复绑定）
                if (bm.isQQBound(memberOpenId)) {
                    String boundPlayer = bm.getPlayerByQQ(memberOpenId);
                    if (boundPlayer == null) boundPlayer = bm.getPlayerByOpenId(memberOpenId);
                    reply(groupOpenId, "§c你的QQ已绑定游戏ID: " + (boundPlayer != null ? boundPlayer : ""));
                    return;
                }

                // startQQBind returns one string whose shape picks the branch below: six digits is
                // a new verification code, text starting with "已有" is a pending request, and
                // anything else is an error shown as is. A null result means failure.
                String code = bm.startQQBind(memberOpenId, qqNumber, senderName, args);
                if (code == null) {
                    reply(groupOpenId, "§c绑定失败，请重试");
                    return;
                }
                // 生成的是验证码
                if (code.length() == 6 && code.matches("\\d{6}")) {
                    // The bind request already exists by the time the player's online status is
                    // checked. When the player is offline, the group is told, and the code is not
                    // delivered anywhere.
                    ServerPlayer serverPlayer = server.getPlayerList().getPlayerByName(args);
                    if (serverPlayer != null) {
                        serverPlayer.sendSystemMessage(Component.literal(
                            "§e=== 绑定请求 ===\n§7你的QQ号正在发起绑定\n§7验证码: §6" + code +
                            "\n§7请输入 §6/xingyue confirm " + code + " §7完成绑定"
                        ));
                    } else {
                        reply(groupOpenId, "§c玩家 §e" + args + " §c不在线，请让该玩家上线后重试");
                        return;
                    }
                    reply(groupOpenId, "§a已发起绑定请求！验证码已私信发送给 §e" + args);
                } else if (code.startsWith("已有")) {
                    // 已有待验证请求，取出其中的验证码并重新发送
                    String existingCode = "";
                    // The pending code is taken from after the last ": ". For example, "已有待验证请求:
                    // 482913" gives "482913". Without ": " (idx of -1, or 0 at the very start),
                    // the code stays empty.
                    int idx = code.lastIndexOf(": ");
                    if (idx > 0) existingCode = code.substring(idx + 2);

                    // Unlike a new request, an offline player is not reported here; the group gets
                    // the same notice either way.
                    ServerPlayer serverPlayer = server.getPlayerList().getPlayerByName(args);
                    if (serverPlayer != null) {
                        serverPlayer.sendSystemMessage(Component.literal(
                            "§e绑定请求\n§7验证码: §6" + existingCode + "\n§7输入 §6/xingyue confirm " + existingCode + " §7完成绑定"
                        ));
                    }
                    reply(groupOpenId, "§e已有待验证的绑定请求，已私信告知");
                } else {
                    reply(groupOpenId, "§c" + code);
                }
                break;
            }
            case "confirm":
            case "确认": {
                if (args.isEmpty()) {
                    reply(groupOpenId, "§c用法: " + Config.commandPrefix + "confirm <验证码>");
                    return;
                }
                // confirmFromQQ returns null on success and error text otherwise.
                String err = bm.confirmFromQQ(memberOpenId, args);
                if (err != null) {
                    reply(groupOpenId, "§c" + err);
                    return;
                }
                // After confirming, the player is looked up by primary id. BindEnforcer is
                // notified only when a player name is found; otherwise a generic success message
                // is sent.
                String player = bm.getPlayerByPrimary(memberOpenId);
                if (player != null) BindEnforcer.onBound(player);
                if (player != null) {
                    reply(groupOpenId, "§a绑定成功！QQ §e" + memberOpenId + " §a↔ §e" + player);
                } else {
                    reply(groupOpenId, "§a✅ 绑定成功！");
                }
                break;
            }
            case "unbind":
            case "解绑": {
                // The text from unbindByPrimary is relayed unchanged, including any § codes it
                // contains.
                String result = bm.unbindByPrimary(memberOpenId);
                reply(groupOpenId, result);
                break;
            }
            case "赞我": {
                if (!Config.likeEnabled || !"napcatqq".equals(Config.botMode)) { reply(groupOpenId, "§c点赞功能未开启"); return; }
                try {
                    // The member id must parse as a long, which holds for numeric QQ ids in
                    // napcatqq mode. A non-numeric id lands in the NumberFormatException reply.
                    long qq = Long.parseLong(memberOpenId);
                    // Limits likes to one per user per day. napCatLiked stores the ISO date
                    // (yyyy-MM-dd) under "like_<qq>", and LocalDate.now() uses the system zone, so
                    // the limit resets at local midnight. The date is recorded only when a napCat
                    // client exists and sendLike was called.
                    String today = LocalDate.now().toString();
                    String likeKey = "like_" + qq;
                    String lastLikeDay = PriveLio.napCatLiked.get(likeKey);
                    if (today.equals(lastLikeDay)) {
                        reply(groupOpenId, "§e今天已经给你点赞过了！明天再来吧 🎉");
                    } else {
                        if (PriveLio.napCatClient != null) {
                            PriveLio.napCatClient.sendLike(qq, 10);
                            PriveLio.napCatLiked.put(likeKey, today);
                            reply(groupOpenId, "§a已为你点赞10次 ❤️");
                        } else {
                            reply(groupOpenId, "§c机器人未连接");
                        }
                    }
                } catch (NumberFormatException e) {
                    reply(groupOpenId, "§c获取你的QQ号失败");
                }
                break;
            }
            case "whois":
            case "查询": {
                if (args.isEmpty()) {
                    reply(groupOpenId, "§c用法: " + Config.commandPrefix + "whois <游戏ID>");
                    return;
                }
                // The stored binding id is shown as the numeric QQ number when fetchQQNumber finds
                // one, else as the nickname, else as the raw id. The extra QQ number line appears
                // only in the first case.
                String qq = bm.getQQByPlayer(args);
                if (qq != null) {
                    String displayQq = qq;
                    String qqNumDisplay = "";
                    if (PriveLio.botClient != null) {
                        // 优先显示 QQ 号，取不到时显示昵称
                        String qqNum = PriveLio.botClient.fetchQQNumber(groupOpenId, qq);
                        if (!qqNum.isEmpty()) {
                            displayQq = qqNum;
                            qqNumDisplay = qqNum;
                        } else {
                            String nick = PriveLio.botClient.fetchNickname(groupOpenId, qq);
                            if (!nick.isEmpty()) displayQq = nick;
                        }
                    }
                    String whoisReply = "§a游戏ID：§e" + args + "\n§a绑定QQ：§e" + displayQq;
                    if (!qqNumDisplay.isEmpty()) {
                        whoisReply += "\n§a绑定QQ号码：§e" + qqNumDisplay;
                    }
                    reply(groupOpenId, whoisReply);
                } else {
                    reply(groupOpenId, "§e" + args + " §c未绑定QQ");
                }
                break;
            }
            case "motd":
            case "查服": {
                if (!Config.motdQueryEnabled) {
                    reply(groupOpenId, "§c查服功能已关闭");
                    return;
                }

                // Uses the argument if given, else the configured default address, else a built-in
                // fallback address.
                String motdAddress = args.isEmpty() ? (Config.motdDefaultAddress.isEmpty() ? "mc-server.example:33982" : Config.motdDefaultAddress) : args;

                String motdResult = WebServer.pingMotdServer(motdAddress);

                try {
                    // pingMotdServer's JSON is read for online, version,
                    // players{online,max,list[{name}]} and motd.clean[]. A missing "online" field
                    // or malformed JSON throws, and the outer catch reports it as a failed query.
                    JsonObject json = JsonParser.parseString(motdResult).getAsJsonObject();

                    if (json.get("online").getAsBoolean()) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("§a状态: §e正常§r\n");

                        if (json.has("version")) {
                            sb.append("§6版本: §f").append(json.get("version").getAsString()).append("§r\n");
                        }

                        if (json.has("players")) {
                            JsonObject p = json.getAsJsonObject("players");
                            sb.append("§6在线: §a").append(p.get("online").getAsInt()).append("§7/§a").append(p.get("max").getAsInt()).append("§r\n");

                            // 玩家列表（最多显示10个）
                            if (p.has("list") && p.getAsJsonArray("list").size() > 0) {
                                sb.append("§6在线玩家:§r\n");
                                JsonArray list = p.getAsJsonArray("list");
                                // At most ten names are listed. With 13 players, entries 1 to 10
                                // are printed followed by "...".
                                int showCount = Math.min(list.size(), 10);
                                for (int i = 0; i < showCount; i++) {
                                    sb.append("§7").append(i + 1).append(".§f").append(list.get(i).getAsJsonObject().get("name").getAsString()).append("§r\n");
                                }
                                if (list.size() > 10) sb.append("§7...");
                            }
                        }

                        if (json.has("motd")) {
                            JsonObject m = json.getAsJsonObject("motd");
                            if (m.has("clean")) {
                                JsonArray clean = m.getAsJsonArray("clean");
                                sb.append("§6MOTD:§r\n");
                                for (int i = 0; i < clean.size(); i++) {
                                    // Each cleaned MOTD entry can hold several lines. Each line is
                                    // ended with §r so its formatting does not carry into the next
                                    // line.
                                    String[] lines = clean.get(i).getAsString().split("\\n");
                                    for (String line : lines) {
                                        sb.append(line).append("§r\n");
                                    }
                                }
                            }
                        }

                        sb.append("§aIP: §f").append(motdAddress).append("§r");

                        // 先尝试发送卡片图片；失败才回退文本。
                        try {
                            // The rendered card is stored on WebServer before sending, so it is
                            // kept even if the group send fails. The break skips the text reply
                            // only when sendGroupImage returns true. Any render or send exception
                            // falls back to text.
                            byte[] card = MotdCardRenderer.render(json, motdAddress);
                            WebServer.setMotdCard(card);
                            if (PriveLio.botClient != null && PriveLio.botClient.isConnected()
                                    && PriveLio.botClient.sendGroupImage(groupOpenId, card, "", "", "")) {
                                break;
                            }
                        } catch (Exception imageError) {
                            PriveLio.LOGGER.warn("渲染 MOTD 卡片失败，回退文本: {}", imageError.getMessage());
                        }
                        reply(groupOpenId, sb.toString());
                    } else {
                        String err = json.has("error") ? json.get("error").getAsString() : "未知错误";
                        reply(groupOpenId, "§c服务器离线或无法连接: " + err);
                    }
                } catch (Exception e) {
                    reply(groupOpenId, "§c查询失败: " + e.getMessage());
                }

                break;
            }
            case "me":
            case "我的":
            case "我的信息": {
                // Uses getPlayerByPrimary, the same lookup used by confirm and sign.
                String player = bm.getPlayerByPrimary(memberOpenId);
                if (player != null) {
                    reply(groupOpenId, "§a你的QQ已绑定游戏ID: §e" + player);
                } else {
                    reply(groupOpenId, "§e你尚未绑定游戏ID\n§7使用 " + Config.commandPrefix + "bind <游戏ID> §7发起绑定");
                }
                break;
            }
            case "官网":
            case "web":
            case "网站": {
                String domain = Config.publicDomain;
                if (domain == null || domain.isBlank()) {
                    reply(groupOpenId, "§c未设置公网地址，请在后台「主页布局设置」中配置");
                } else {
                    reply(groupOpenId, "§a官方网站: §e" + (domain.startsWith("http") ? "" : "http://") + domain);
                }
                break;
            }
            // The admin section is built only when the sender is an admin, and napcatqq-only
            // entries appear only in that mode. Custom commands are listed after, each as its
            // description or, without one, as prefix plus command name.
            case "help": {
                String p = Config.commandPrefix;
                String help =
                    "§a=== Xingyue Bot 指令 ===\n" +
                    p + "help              - 显示此帮助\n" +
                    p + "list              - 在线玩家\n" +
                    p + "status          - 服务器状态\n" +
                    p + "sign              - 每日签到\n" +
                    p + "signinfo        - 签到状态\n" +
                    p + "motd [ip]     - 查询服务器\n" +
                    p + "whois [id]     - 查询绑定\n" +
                    p + "me                 - 我的绑定信息\n" +
                    p + "web              - 查看官方网站\n" +
                    ("napcatqq".equals(Config.botMode) ? p + "赞我              - 机器人点赞（自部署Bot）\n" : "") +
                    p + "bind [id]       - 绑定游戏ID\n" +
                    p + "unbind          - 解绑QQ\n" +
                    p + "confirm [验证码]\n                         - 确认绑定\n" +
                    (isAdmin ? "§e§l🔒 QQ 管理员§r\n" +
                        p + "say [消息]     - 发送公告\n" +
                        p + "cmd [指令]   - 执行指令\n" +
                        ("napcatqq".equals(Config.botMode) ? p + "kick [QQ号] - 踢出群成员\n" : "") +
                        p + "givecoins [id] [数量]\n                         - 给予金币\n" +
                        p + "takecoins [id] [数量]\n                         - 扣除金币\n" : "") +
                    "§7消息前加" + p + "即可使用指令" +
                    (Config.aiEnabled && Config.aiPrefix != null && !Config.aiPrefix.isEmpty() ? "\n§7消息前加 " + Config.aiPrefix + " 可触发 AI 对话" : "");
                // 追加自定义指令列表到帮助末尾
                if (Config.customCommands != null && !Config.customCommands.isEmpty()) {
                    // Blank or null custom command entries are skipped. They also can never match
                    // in the dispatch loop above.
                    help += "\n§a=== 自定义指令 ===\n";
                    for (Config.CustomCommand cc : Config.customCommands) {
                        if (cc == null || cc.cmd == null || cc.cmd.isBlank()) continue;
                        String line = (cc.desc != null && !cc.desc.isBlank()) ? cc.desc : (p + cc.cmd);
                        help += "§7" + line + "\n";
                    }
                }
                reply(groupOpenId, help);
                break;
            }

            case "帮助": {
                String p = Config.commandPrefix;
                String help =
                    "§a=== Xingyue Bot 指令 ===\n" +
                    p + "帮助            - 显示此帮助\n" +
                    p + "在线            - 在线玩家\n" +
                    p + "状态            - 服务器状态\n" +
                    p + "查询 [id]      - 查询绑定\n" +
                    p + "签到             - 每日签到\n" +
                    p + "签到信息      - 签到状态\n" +
                    p + "查服 [ip]      - 查询服务器\n" +
                    p + "我的信息      - 我的绑定信息\n" +
                    p + "官网              - 查看官方网站\n" +
                    ("napcatqq".equals(Config.botMode) ? p + "赞我              - 机器人点赞（自部署Bot）\n" : "") +
                    p + "绑定 [id]      - 绑定游戏id\n" +
                    p + "解绑             - 解绑QQ\n" +
                    p + "确认 [验证码]\n                    - 确认绑定\n" +
                    (isAdmin ? "§e§l🔒 QQ 管理员§r\n" +
                        p + "说 [消息]      - 发送公告\n" +
                        p + "指令 [指令]   - 执行指令\n" +
                        ("napcatqq".equals(Config.botMode) ? p + "踢 [QQ号]   - 踢出群成员\n" : "") +
                        p + "给钱 [id] [数量]\n                   - 给予金币\n" +
                        p + "扣钱 [id] [数量]\n                   - 扣除金币\n" : "") +
                    "消息前加" + p + "即可使用指令" +
                    (Config.aiEnabled && Config.aiPrefix != null && !Config.aiPrefix.isEmpty() ? "\n§7消息前加 " + Config.aiPrefix + " 可触发 AI 对话" : "");
                reply(groupOpenId, help);
                break;
            }
            case "list":
            case "在线": {
                // Each online name goes on its own line, and the final trim drops the trailing
                // newline.
                List<ServerPlayer> players = server.getPlayerList().getPlayers();
                if (players.isEmpty()) {
                    reply(groupOpenId, "§e当前没有玩家在线");
                } else {
                    StringBuilder sb = new StringBuilder("§a在线玩家 (§e" + players.size() + "§a):\n");
                    for (ServerPlayer p : players) {
                        sb.append("§7- §f").append(p.getName().getString()).append("\n");
                    }
                    reply(groupOpenId, sb.toString().trim());
                }
                break;
            }
            case "status":
            case "状态": {
                int maxPlayers = server.getMaxPlayers();
                int online = server.getPlayerCount();
                // Memory figures are whole MiB from integer division. "Used" is the current heap
                // total minus free, not measured against the JVM's maximum heap.
                long freeMem = Runtime.getRuntime().freeMemory() / 1024 / 1024;
                long totalMem = Runtime.getRuntime().totalMemory() / 1024 / 1024;
                reply(groupOpenId, String.format(
                    "§a=== 服务器状态 ===\n§7名称: §f%s\n§7在线: §e%d§7/§e%d\n§7内存: §e%d§7/§e%d MB\n§7TPS: §e%.1f",
                    Config.serverName, online, maxPlayers,
                    totalMem - freeMem, totalMem,
                    getTPS(server)
                ));
                break;
            }
            case "say":
            case "说": {
                if (!isAdmin) { reply(groupOpenId, "§c你没有权限执行此指令"); return; }
                if (args.isEmpty()) { reply(groupOpenId, "§c用法: " + Config.commandPrefix + "say <消息>"); return; }
                server.getPlayerList().broadcastSystemMessage(
                    Component.literal("§6[QQ公告] §f" + senderName + "§7: " + args), false
                );
                reply(groupOpenId, "§a公告已发送");
                break;
            }
            case "cmd":
            case "指令": {
                if (!isAdmin) { reply(groupOpenId, "§c你没有权限执行此指令"); return; }
                if (args.isEmpty()) { reply(groupOpenId, "§c用法: " + Config.commandPrefix + "cmd <指令>"); return; }
                // Runs the command on the server thread through server.execute, because command
                // execution changes game state. A missing slash is added, so "time set day" runs
                // as "/time set day". The confirmation is sent afterwards, whatever the command's
                // own outcome.
                server.execute(() -> {
                    String withSlash = args.startsWith("/") ? args : "/" + args;
                    server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), withSlash);
                    reply(groupOpenId, "§a指令已执行: " + withSlash);
                });
                break;
            }
            case "givecoins":
            case "给钱": {
                if (!isAdmin) { reply(groupOpenId, "§c你没有权限执行此指令"); return; }
                // Expects "<player> <amount>". An amount with extra words such as "10 coins", or
                // one beyond int range, fails parseInt and gets the integer error. Zero and
                // negatives are rejected next.
                String[] gp = args.split("\\s+", 2);
                if (gp.length < 2) { reply(groupOpenId, "§c用法: " + Config.commandPrefix + "givecoins <玩家> <数量>"); return; }
                int amount;
                try { amount = Integer.parseInt(gp[1]); } catch (NumberFormatException e) { reply(groupOpenId, "§c数量必须为整数"); return; }
                if (amount <= 0) { reply(groupOpenId, "§c数量必须大于0"); return; }
                // Strips leading half-width or full-width @ signs, so "@@Steve" becomes "Steve".
                String gTarget = gp[0].replaceAll("^[@＠]+", "");
                int gAmount = amount;
                // The coin change runs on the server thread, and addCoins returns the text relayed
                // to the group.
                server.execute(() -> {
                    String result = PriveLio.signInManager.addCoins(gTarget, gAmount);
                    reply(groupOpenId, result);
                });
                break;
            }
            case "takecoins":
            case "扣钱": {
                if (!isAdmin) { reply(groupOpenId, "§c你没有权限执行此指令"); return; }
                String[] tp = args.split("\\s+", 2);
                if (tp.length < 2) { reply(groupOpenId, "§c用法: " + Config.commandPrefix + "takecoins <玩家> <数量>"); return; }
                int amount;
                try { amount = Integer.parseInt(tp[1]); } catch (NumberFormatException e) { reply(groupOpenId, "§c数量必须为整数"); return; }
                if (amount <= 0) { reply(groupOpenId, "§c数量必须大于0"); return; }
                // Same parsing as givecoins, with leading @ or ＠ removed from the target.
                String tTarget = tp[0].replaceAll("^[@＠]+", "");
                int tAmount = amount;
                server.execute(() -> {
                    String result = PriveLio.signInManager.deductCoins(tTarget, tAmount);
                    reply(groupOpenId, result);
                });
                break;
            }
            case "kick":
            case "踢": {
                if (!Config.kickEnabled) { reply(groupOpenId, "§c踢人功能已关闭"); return; }
                if (!isAdmin) { reply(groupOpenId, "§c你没有权限执行此指令"); return; }
                if (args.isEmpty()) { reply(groupOpenId, "§c用法: " + Config.commandPrefix + "kick <QQ号> 或 " + Config.commandPrefix + "踢 <QQ号>"); return; }
                if (!"napcatqq".equals(Config.botMode)) {
                    reply(groupOpenId, "§c踢人功能仅支持自部署Bot模式");
                    return;
                }
                // 提取 QQ 号（支持 @qq 或纯数字）
                String kickQQ = args.trim();
                // Turns CQ at-codes into their digits, drops @ signs, then takes the first run of
                // digits. For example, "[CQ:at,qq=12345]" and "@12345" both give "12345". Text
                // with no digits is left unchanged and fails the check below.
                Matcher atQQ = Pattern.compile("(\\d+)").matcher(
                    kickQQ.replaceAll("\\[CQ:at,qq=(\\d+)\\]", "$1").replaceAll("@", ""));
                if (atQQ.find()) kickQQ = atQQ.group(1);
                if (!kickQQ.matches("\\d+")) {
                    reply(groupOpenId, "§c请输入有效的QQ号");
                    return;
                }
                if (PriveLio.napCatClient != null) {
                    // The reply says an attempt was made because kickMember's outcome is not
                    // checked here.
                    PriveLio.napCatClient.kickMember(groupOpenId, kickQQ);
                    reply(groupOpenId, "§a已尝试踢出QQ: " + kickQQ);
                } else {
                    reply(groupOpenId, "§c机器人未连接");
                }
                break;
            }
            case "sign":
            case "签到": {
                String player = bm.getPlayerByPrimary(memberOpenId);
                if (player == null) {
                    reply(groupOpenId, "§c你还没有绑定游戏ID\n§7使用 " + Config.commandPrefix + "bind <游戏ID> §7绑定后再签到");
                    return;
                }
                // doSignIn returns the text shown to the group. When that text contains "金币", the
                // amount after "获得：§6" is extracted and also sent to the player if online. For
                // example, "获得：§615" yields "15". Player names are matched ignoring case.
                String result = PriveLio.signInManager.doSignIn(memberOpenId, player);
                reply(groupOpenId, result);
                // 签到成功且获得金币时，同步通知游戏内
                if (result.contains("金币") && server != null) {
                    // 正则提取金币数量
                    Matcher m = Pattern.compile("获得：§6(\\d+)").matcher(result);
                    if (m.find()) {
                        String coinMsg = "§e[签到] §a签到获得 §6" + m.group(1) + " §a金币！";
                        server.getPlayerList().getPlayers().stream()
                            .filter(p -> p.getName().getString().equalsIgnoreCase(player))
                            .findFirst()
                            .ifPresent(p -> p.sendSystemMessage(Component.literal(coinMsg)));
                    }
                }
                break;
            }
            case "signinfo":
            case "签到信息": {
                // Looks up the player with getPlayerByQQ, whereas sign uses getPlayerByPrimary.
                String player = bm.getPlayerByQQ(memberOpenId);
                if (player == null) {
                    reply(groupOpenId, "§c你还没有绑定游戏ID\n§7使用 " + Config.commandPrefix + "bind <游戏ID> §7绑定后再查看");
                    return;
                }
                String info = PriveLio.signInManager.getSignInInfo(memberOpenId, player);
                reply(groupOpenId, info);
                break;
            }
            default:
                // The echoed command is the lowercased first word, not the original text.
                reply(groupOpenId, "§c未知指令: " + Config.commandPrefix + command + "\n§7输入 " + Config.commandPrefix + "help 查看可用指令");
                break;
        }
    }

    /**
     * Converts the smoothed tick time in milliseconds to ticks per second, capped at 20 and
     * rounded to two decimals. For example, 40 ms gives 25, capped to 20.0, and 62.5 ms gives
     * 16.0. A non-positive time or any exception reports 20.0.
     */
    private double getTPS(MinecraftServer server) {
        try {
            float avgMs = server.getCurrentSmoothedTickTime();
            if (avgMs <= 0) return 20.0;
            double tps = 1000.0 / avgMs;
            return Math.min(20.0, Math.round(tps * 100.0) / 100.0);
        } catch (Exception e) {
            return 20.0;
        }
    }

    // ==================== MC Event Handlers ====================

    @SubscribeEvent
    public void onServerChat(ServerChatEvent event) {
        // Game chat starting with the AI prefix is cancelled and answered only to the sender. All
        // other chat is forwarded to QQ through sendToQQ.
        ServerPlayer player = event.getPlayer();
        String message = event.getMessage().getString();
        String playerName = player.getName().getString();

        // 游戏内 AI 对话（以 #/＃ 开头的消息由机器人处理，不转发到QQ）
        // 必须在 sendToQQ 之前检查，避免 AI 消息被重复转发后再走 AI
        boolean inGamePrefixMatch = Config.aiPrefix != null && message.startsWith(Config.aiPrefix);
        // As in groups, the full-width '＃' counts only when the configured prefix is exactly "#".
        boolean inGameFwMatch = "#".equals(Config.aiPrefix) && message.startsWith("＃");
        if (Config.aiEnabled && PriveLio.aiManager != null && Config.aiPrefix != null && !Config.aiPrefix.isEmpty()
                && (inGamePrefixMatch || inGameFwMatch)) {
            String usedPrefix = inGamePrefixMatch ? Config.aiPrefix : "＃";
            // A bare prefix leaves aiContent empty, so the event is not cancelled and the message
            // is forwarded to QQ as normal chat.
            String aiContent = message.substring(usedPrefix.length()).trim();
            if (!aiContent.isEmpty()) {
                // 取消原始聊天事件（不给其他玩家显示）
                event.setCanceled(true);
                player.sendSystemMessage(Component.literal("§7正在思考..."));
                MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
                // The "mc:" key gives each player a separate AI conversation, distinct from the
                // group-id keys used by QQ chats.
                PriveLio.aiManager.chatAsync(aiContent, "mc:" + playerName,
                    resp -> {
                        // The callbacks may run off the server thread, so delivery is passed to
                        // server.execute. The player is looked up again by name there, so someone
                        // who has logged out gets nothing. With no server, a response is dropped
                        // and an error goes straight to the captured player.
                        if (server == null) return;
                        server.execute(() -> {
                            ServerPlayer to = server.getPlayerList().getPlayerByName(playerName);
                            if (to != null) to.sendSystemMessage(Component.literal("§b[" + Config.aiResponseName + "]§7: " + resp));
                        });
                    },
                    err -> {
                        if (server == null) { player.sendSystemMessage(Component.literal("§c" + err)); return; }
                        server.execute(() -> {
                            ServerPlayer to = server.getPlayerList().getPlayerByName(playerName);
                            if (to != null) to.sendSystemMessage(Component.literal("§c" + err));
                        });
                    }
                );
                return;
            }
        }

        // 非 AI 对话转发到 QQ
        sendToQQ(Config.mcToQQFormat
            .replace("{player}", playerName)
            .replace("{message}", message)
        );
    }

    @SubscribeEvent
    public void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!Config.notifyJoin) return;
        String name = event.getEntity().getName().getString();
        sendToQQ("§e" + name + " 加入了游戏");
    }

    @SubscribeEvent
    public void onPlayerLeave(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!Config.notifyLeave) return;
        String name = event.getEntity().getName().getString();
        sendToQQ("§e" + name + " 离开了游戏");
    }

    @SubscribeEvent
    public void onPlayerDeath(LivingDeathEvent event) {
        if (!Config.notifyDeath) return;
        // Only player deaths are relayed; other entities are ignored. The text is the combat
        // tracker's death message as a plain string.
        if (!(event.getEntity() instanceof Player)) return;
        Component deathMsg = event.getEntity().getCombatTracker().getDeathMessage();
        sendToQQ("§c" + deathMsg.getString());
    }

    // ==================== Helpers ====================

    private void sendToQQ(String message) {
        // When the bot is missing or disconnected, nothing is sent and nothing is buffered.
        if (PriveLio.botClient == null || !PriveLio.botClient.isConnected()) return;
        // MC→QQ 方向：去除 §格式码后缓冲给 AI 看
        String clean = message.replaceAll("§[0-9a-fklmnor]", "").trim();
        if (!clean.isEmpty()) {
            PriveLio.messageBuffer.add("server", "服务器", clean);
        }
        // Sends to every configured group id in all bot modes, so napcatqq mode also needs
        // Config.qqBotGroupIds filled for game events to reach QQ.
        for (String groupId : Config.qqBotGroupIds) {
            PriveLio.botClient.sendGroupMessage(groupId, message);
        }
    }

    /**
     * Short form for bot-initiated replies that are not linked to a specific message.
     */
    private void reply(String groupOpenId, String message) {
        reply(groupOpenId, message, "", "");
    }

    /**
     * Outside napcatqq mode, only configured groups get replies. When the bot is disconnected the
     * reply is dropped and not buffered. msgId and eventId are passed through to sendGroupMessage
     * unchanged.
     */
    private void reply(String groupOpenId, String message, String msgId, String eventId) {
        // 非 NapCat 模式下只向配置的群发送消息
        if (!"napcatqq".equals(Config.botMode) && !Config.qqBotGroupIds.contains(groupOpenId)) return;
        if (PriveLio.botClient == null || !PriveLio.botClient.isConnected()) return;
        // 机器人回复缓冲给 AI 看，帮助其了解已做过什么
        String clean = message.replaceAll("§[0-9a-fklmnor]", "").trim();
        if (!clean.isEmpty()) {
            PriveLio.messageBuffer.add("qq", "机器人", clean);
        }
        PriveLio.botClient.sendGroupMessage(groupOpenId, message, msgId, eventId);
    }

    // ==================== QQ C2C Message Handler (AI only) ====================

    public void onQQC2CMessage(BotEvent.C2CMessageEvent event) {
        // Private chats are AI-only and need no prefix. Every non-empty message is sent to the AI.
        if (!Config.aiEnabled || PriveLio.aiManager == null) return;
        // C2C 纯 AI 对话，不做任何绑定验证（AI 不需要玩家身份）
        String aiContent = event.content;
        // event.content is dereferenced without a null check, so the event must supply at least an
        // empty string.
        if (aiContent.isEmpty()) return;
        // 附件一并拼进上下文
        if (event.attachments != null && !event.attachments.isEmpty()) {
            aiContent = "附件: " + String.join(" ", event.attachments) + "\n" + aiContent;
        }
        PriveLio.LOGGER.info("AI C2C chat with '{}': '{}'", event.nickname, aiContent);
        replyToUser(event.userOpenId, "§7正在思考...");
        // Answers go back as private messages through replyToUser, not through reply, so they are
        // not added to messageBuffer.
        PriveLio.aiManager.chatAsync(aiContent, event.userOpenId, // AI 上下文用 userOpenId 保持私聊对话连续
            resp -> replyToUser(event.userOpenId, "§b[" + Config.aiResponseName + "]§7: " + resp),
            err  -> replyToUser(event.userOpenId, "§c" + err)
        );
    }

    /**
     * Unlike reply, this checks only that the client exists, not that it is connected.
     */
    private void replyToUser(String userOpenId, String message) {
        if (PriveLio.botClient == null) return;
        PriveLio.botClient.sendC2CMessage(userOpenId, message);
    }

    private String stripBotMention(String content) {
        // 清除开头的 @mention，保留纯文本内容
        return content
            .replaceAll("^@[A-Fa-f0-9]+\\s*", "")      // @ + 十六进制 ID 格式
            .replaceAll("^<@!?[A-Za-z0-9]+>\\s*", "")  // <@openId> 或 <@!openId> 格式
            .replaceAll("^@[\\u4e00-\\u9fa5\\w]+\\s*", "") // 平台内显示名格式
            .trim();
    }

    /** 读取自定义指令的图片（仅 NapCat 模式可发送） */
    private byte[] loadCmdImage(String image) {
        // Resolves an image in three steps and returns the first that yields bytes: an image-host
        // id lookup, a full http(s) URL, then a site-relative path fetched from the local web
        // server. Any other form, or any exception (which is logged), returns null.
        try {
            if (image == null) return null;
            String url = image.trim();
            if (url.isEmpty()) return null;

            // 0. /image-host/file/<id> URL → 查找图床（本地文件 或 TG file_id 远程拉取）
            Matcher m = Pattern
                .compile("/image-host/file/([A-Za-z0-9_-]+)").matcher(url);
            // The image-host pattern is found anywhere in the string, so full public URLs to this
            // host match too. If the entry is unknown, or has neither local content nor a TG copy,
            // the code falls through to the URL steps below.
            if (m.find()) {
                ImageHostStore.ImageEntry entry = ImageHostStore.getById(m.group(1));
                if (entry != null) {
                    // 优先读本地
                    byte[] local = ImageHostStore.readContent(entry);
                    if (local != null && local.length > 0) return local;
                    // 本地没有 → 尝试 TG
                    if (entry.tgId != null) {
                        String tg = ImageHostStore.getTgFileUrl(entry.tgId);
                        // For a stored TG id, a fetch URL is requested from ImageHostStore, and
                        // its bytes are returned even when null.
                        if (tg != null) return httpGetBytes(tg);
                    }
                }
            }

            // 1. 完整 HTTP(S) 链接 → 直接拉取
            if (url.startsWith("http://") || url.startsWith("https://")) {
                return httpGetBytes(url);
            }

            // 2. 相对 URL（/image-host/...）→ 走本机 Web 服务端口
            if (url.startsWith("/")) {
                int port = Config.webPort > 0 ? Config.webPort : 8080;
                return httpGetBytes("http://127.0.0.1:" + port + url);
            }

            return null;
        } catch (Exception e) {
            PriveLio.LOGGER.warn("loadCmdImage failed: {}", e.getMessage());
            return null;
        }
    }
    /**
     * Fetches with a 5 s connect and 10 s read timeout, and accepts only HTTP 200. The whole body
     * is read into memory. A non-200 status or any exception, including a malformed URL, returns
     * null without logging.
     */
    private byte[] httpGetBytes(String url) {
        try {
            HttpURLConnection conn =
                (HttpURLConnection) URI.create(url).toURL().openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("User-Agent", "PriveLio/1.4");
            if (conn.getResponseCode() != 200) return null;
            try (InputStream in = conn.getInputStream()) {
                return in.readAllBytes();
            }
        } catch (Exception e) { return null; }
    }

}
