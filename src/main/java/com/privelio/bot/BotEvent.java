/*
 * Holds the data of incoming messages that a client hands to handlers set through BotClient. Both
 * event types expose public final fields set once in the constructor. The attachments list is
 * stored as the reference passed in. The group event adds the group id, whether the bot was
 * mentioned, a replied-to message id and an event id. The direct-message event carries only
 * sender, text, message id and attachments.
 */
package com.privelio.bot;

import java.util.List;

public class BotEvent {

    /**
     * A message posted in a group, keyed by group and member open ids.
     */
    public static class GroupMessageEvent {
        public final String groupOpenId;
        public final String memberOpenId;
        public final String nickname;
        public final String content;
        public final String msgId;
        public final boolean isAtMessage;
        public final List<String> attachments;
        public final String replyMsgId;
        public final String eventId;

        public GroupMessageEvent(String groupOpenId, String memberOpenId, String nickname,
                                 String content, String msgId, boolean isAtMessage,
                                 List<String> attachments, String replyMsgId, String eventId) {
            this.groupOpenId = groupOpenId;
            this.memberOpenId = memberOpenId;
            this.nickname = nickname;
            this.content = content;
            this.msgId = msgId;
            this.isAtMessage = isAtMessage;
            this.attachments = attachments;
            this.replyMsgId = replyMsgId;
            this.eventId = eventId;
        }
    }

    /**
     * A direct message to the bot from a single user.
     */
    public static class C2CMessageEvent {
        public final String userOpenId;
        public final String nickname;
        public final String content;
        public final String msgId;
        public final List<String> attachments;

        public C2CMessageEvent(String userOpenId, String nickname, String content,
                               String msgId, List<String> attachments) {
            this.userOpenId = userOpenId;
            this.nickname = nickname;
            this.content = content;
            this.msgId = msgId;
            this.attachments = attachments;
        }
    }
}
