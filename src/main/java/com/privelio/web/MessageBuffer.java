/*
 * Keeps a bounded, synchronized log of recent messages for incremental polling: add appends an
 * entry stamped with the next id and the local time, and getSince returns entries newer than an id
 * the caller already holds.
 */
package com.privelio.web;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

public class MessageBuffer {
    /**
     * Past 500 entries the oldest is dropped, so a reader whose lastId predates the first kept
     * entry never sees the evicted ones.
     */
    private static final int MAX = 500;
    private final List<MessageEntry> messages = new ArrayList<>();
    /**
     * Ids start at 1 and only grow, so getSince(0) returns everything still held.
     */
    private long nextId = 1;

    public static class MessageEntry {
        public final long id;
        public final String time;
        public final String direction;
        public final String nickname;
        public final String content;

        public MessageEntry(long id, String time, String direction, String nickname, String content) {
            this.id = id;
            this.time = time;
            this.direction = direction;
            this.nickname = nickname;
            this.content = content;
        }
    }

    public synchronized void add(String direction, String nickname, String content) {
        // Only hour, minute and second are stored; entries from different days differ by id alone.
        String time = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
        messages.add(new MessageEntry(nextId++, time, direction, nickname, content));
        if (messages.size() > MAX) messages.remove(0);
    }

    /**
     * Result is in id order, e.g. with ids 5 to 9 held, getSince(7) yields 8 and 9.
     */
    public synchronized List<MessageEntry> getSince(long lastId) {
        List<MessageEntry> result = new ArrayList<>();
        for (MessageEntry m : messages) {
            if (m.id > lastId) result.add(m);
        }
        return result;
    }
}
