/*
 * Base for bot clients that keeps the message and connection handlers and the sets of group and
 * member ids seen so far. Subclasses do the actual sending and receiving and call the handlers.
 * The handler fields are volatile, so a handler set on one thread is visible to the thread that
 * delivers events.
 */
package com.privelio.bot;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * 机器人客户端基类：保存消息回调与活跃的群/成员 ID，具体收发由子类实现。
 */
public abstract class QQBotClient implements BotClient {
    /**
     * Null until the matching setter is called, so a subclass calling a handler has to allow for
     * null.
     */
    protected volatile Consumer<BotEvent.GroupMessageEvent> onGroupMessage;
    protected volatile Consumer<BotEvent.C2CMessageEvent> onC2CMessage;
    protected volatile Consumer<Boolean> onConnectionChange;
    /**
     * Thread-safe sets that the getters return live, so ids a subclass adds are visible to every
     * holder of the reference.
     */
    private final Set<String> knownGroupIds = ConcurrentHashMap.newKeySet();
    private final Set<String> knownMemberIds = ConcurrentHashMap.newKeySet();

    @Override
    public void setOnGroupMessage(Consumer<BotEvent.GroupMessageEvent> handler) {
        this.onGroupMessage = handler;
    }

    @Override
    public void setOnC2CMessage(Consumer<BotEvent.C2CMessageEvent> handler) {
        this.onC2CMessage = handler;
    }

    @Override
    public void setOnConnectionChange(Consumer<Boolean> callback) {
        this.onConnectionChange = callback;
    }

    /** Mutable: implementations add the ids they see. */
    @Override
    public Set<String> getKnownGroupIds() {
        return knownGroupIds;
    }

    @Override
    public Set<String> getKnownMemberIds() {
        return knownMemberIds;
    }

    /** Returns false when the image was not sent. */
    public abstract boolean sendGroupImage(String groupOpenId, byte[] imageBytes, String caption, String msgId, String eventId);

    /**
     * Convenience overload that passes "" for msgId and eventId.
     */
    public boolean sendGroupImage(String groupOpenId, byte[] imageBytes, String caption) {
        return sendGroupImage(groupOpenId, imageBytes, caption, "", "");
    }
}
