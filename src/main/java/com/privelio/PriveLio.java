/*
 * Holds the mod's shared services in static fields and starts them. startServices builds the
 * managers and creates and connects the NapCat client only when botMode is "napcatqq". It then
 * registers the chat bridge, commands and BindEnforcer on the NeoForge event bus; stopServices
 * stops the bot client.
 */
package com.privelio;

import com.mojang.logging.LogUtils;
import com.privelio.bot.MemberCache;
import com.privelio.bot.NapCatClient;
import com.privelio.bot.QQBotClient;
import com.privelio.bridge.BindEnforcer;
import com.privelio.bridge.BindManager;
import com.privelio.bridge.ChatBridge;
import com.privelio.bridge.SignInManager;
import com.privelio.command.ModCommands;
import com.privelio.web.MessageBuffer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

/**
 * 模组共享服务
 */
public class PriveLio {
    public static final Logger LOGGER = LogUtils.getLogger();
    /** 群聊与服务器消息缓冲 (AI 上下文) */
    public static final MessageBuffer messageBuffer = new MessageBuffer();
    /** "like_<QQ>" -> 最后点赞日期 */
    public static final Map<String, String> napCatLiked = new ConcurrentHashMap<>();

    /**
     * Null until startServices runs. botClient and napCatClient stay null for any botMode other
     * than "napcatqq".
     */
    public static BindManager bindManager;
    public static SignInManager signInManager;
    public static QQBotClient botClient;
    public static NapCatClient napCatClient;
    public static AiManager aiManager;

    public static void startServices() {
        MemberCache.load();
        bindManager = new BindManager();
        signInManager = new SignInManager();
        NeoForge.EVENT_BUS.register(signInManager);
        // The comparison is exact, so a differently cased value leaves no bot client.
        if ("napcatqq".equals(Config.botMode)) {
            napCatClient = new NapCatClient();
            botClient = napCatClient;
            napCatClient.connect();
        }
        // Created regardless of aiEnabled.
        aiManager = new AiManager();
        // ChatBridge 需在机器人客户端创建之后构造
        NeoForge.EVENT_BUS.register(new ChatBridge());
        NeoForge.EVENT_BUS.register(ModCommands.class);
        NeoForge.EVENT_BUS.register(BindEnforcer.class);
        LOGGER.info("PriveLio services started (botMode={})", Config.botMode);
    }

    /**
     * Only the bot client is stopped; the AI pool threads are daemons.
     */
    public static void stopServices() {
        if (botClient != null) botClient.stop();
    }
}
