/*
 * Defines a chat bot connection: connect/disconnect/stop lifecycle, sending group and direct
 * messages, and registering callbacks that receive incoming events and connection state. The
 * default methods return an empty string or empty set, or do nothing, so implementations override
 * only what they support.
 */
package com.privelio.bot;

import java.util.Set;
import java.util.function.Consumer;

public interface BotClient {

    boolean isConnected();

    void connect();

    void disconnect();

    void stop();

    void sendGroupMessage(String groupOpenId, String content);

    /**
     * Overload that ties the outgoing message to an earlier message id plus a sequence or event
     * id.
     */
    void sendGroupMessage(String groupOpenId, String msgId, String content, String msgSeqOrEventId);

    void sendC2CMessage(String userOpenId, String content);

    void setOnGroupMessage(Consumer<BotEvent.GroupMessageEvent> handler);

    void setOnC2CMessage(Consumer<BotEvent.C2CMessageEvent> handler);

    void setOnConnectionChange(Consumer<Boolean> callback);

    default String fetchMessageContent(String groupOpenId, String msgId) {
        return "";
    }

    default String fetchNickname(String groupOpenId, String memberOpenId) {
        return "";
    }

    default String fetchQQNumber(String groupOpenId, String memberOpenId) {
        return "";
    }

    default void kickMember(String groupOpenId, String memberOpenId) {
    }

    default Set<String> getKnownGroupIds() {
        return Set.of();
    }

    default Set<String> getKnownMemberIds() {
        return Set.of();
    }

    default String getBotMemberOpenId() {
        return "";
    }
}
