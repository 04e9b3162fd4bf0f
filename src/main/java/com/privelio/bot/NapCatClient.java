/*
 * Connects to a OneBot v11 server over a forward WebSocket to receive events, and calls its HTTP
 * API to send messages and run group actions. connect() opens the socket on a two-thread
 * scheduler. OneBotListener reassembles text frames, parses the JSON and hands message events to
 * handleMessage, which builds GroupMessageEvent or C2CMessageEvent objects for the callbacks
 * inherited from QQBotClient. A failed handshake, a socket error and a close all go through
 * scheduleReconnect, which retries after five seconds until stop() sets napStopped. The volatile
 * napConnected flag gates the queued send methods, and the static logBuffer keeps a bounded,
 * timestamped history that getLogs copies for display.
 */
package com.privelio.bot;

import com.privelio.Config;
import com.privelio.PriveLio;
import com.privelio.bot.BotEvent.C2CMessageEvent;
import com.privelio.bot.BotEvent.GroupMessageEvent;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * NapCatQQ - OneBot v11 客户端
 *
 * 接收事件：通过正向 WebSocket 连接（Config.napcatqqWsUrl，默认 ws://127.0.0.1:3001）
 * 发送消息与群操作：通过 HTTP API（Config.napcatqqHttpUrl，默认 http://127.0.0.1:3000）
 */
public class NapCatClient extends QQBotClient {

    // ==================== 日志面板 ====================
    private static final int MAX_LOG_LINES = 200;
    /**
     * Static, so every instance writes into one panel. synchronizedList serialises each single
     * add, remove and copy, because log runs on scheduler threads and on the WebSocket listener
     * thread while getLogs may read from elsewhere.
     */
    private static final List<String> logBuffer = java.util.Collections.synchronizedList(new ArrayList<>());

    private void log(String msg) {
        // Only the time of day is kept, so lines from different days cannot be told apart.
        String time = java.time.LocalTime.now().format(java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss"));
        logBuffer.add("[" + time + "] " + msg);
        // Trims from the front once the list passes MAX_LOG_LINES. For example, the 201st add
        // brings the size to 201 and remove(0) drops the oldest line, leaving 200.
        if (logBuffer.size() > MAX_LOG_LINES) logBuffer.remove(0);
    }

    /**
     * Returns a copy, so lines logged later do not change what the caller holds or iterates.
     */
    public static List<String> getLogs() {
        return new ArrayList<>(logBuffer);
    }

    // ==================== 字段 ====================

    private final ScheduledExecutorService napScheduler = Executors.newScheduledThreadPool(2);
    /**
     * Set true only after a handshake completes, and set false on a failed connect, socket error,
     * close or disconnect. The queued send methods return early while it is false.
     */
    private volatile boolean napConnected = false;
    /**
     * Once stop() sets this it is never cleared, so connect and scheduleReconnect do nothing from
     * then on.
     */
    private volatile boolean napStopped = false;

    // ==================== QQBotClient 接口实现 ====================

    @Override
    public void connect() {
        // Also covers a reconnect task that was already queued and calls connect() after stop().
        if (napStopped) return;
        String wsUrl = Config.napcatqqWsUrl;
        // A null or empty configured URL falls back to the local default port 3001.
        if (wsUrl == null || wsUrl.isEmpty()) {
            wsUrl = "ws://127.0.0.1:3001";
        }
        // 追加 token（如果有）
        String token = Config.napcatqqToken;
        String targetUrl = wsUrl;
        if (token != null && !token.isEmpty()) {
            targetUrl = wsUrl + (wsUrl.contains("?") ? "&" : "?") + "access_token=" + token;
        }
        // Copied into an effectively final local so the lambda below can capture it.
        String finalUrl = targetUrl;
        // 日志中使用不含 token 的地址
        String displayUrl = wsUrl;

        // The handshake runs on the scheduler so connect() returns at once instead of blocking its
        // caller for up to ten seconds.
        napScheduler.execute(() -> {
            try {
                PriveLio.LOGGER.info("NapCat connecting to {}...", displayUrl);
                log("正在连接 " + displayUrl + " ...");
                HttpClient client = HttpClient.newHttpClient();
                CompletableFuture<WebSocket> future = client.newWebSocketBuilder()
                        .connectTimeout(Duration.ofSeconds(10))
                        .buildAsync(java.net.URI.create(finalUrl), new OneBotListener());
                // ws is assigned only when the handshake finishes within 10 seconds. On timeout or
                // failure it keeps its previous value, and a timed-out handshake is cancelled so no
                // socket opens late beside the reconnect.
                ws = future.orTimeout(10, TimeUnit.SECONDS).get();
                napConnected = true;
                PriveLio.LOGGER.info("NapCat connected to {}", displayUrl);
                log("已连接 ✅");
            } catch (Exception e) {
                PriveLio.LOGGER.warn("NapCat connection failed: {}", e.getMessage());
                log("连接失败 ❌ " + e.getMessage());
                napConnected = false;
                // Every failure, the timeout included, queues another attempt, so attempts repeat
                // every five seconds until one succeeds or stop() is called.
                scheduleReconnect();
            }
        });
    }

    @Override
    public void disconnect() {
        // Sends a normal close frame and drops the reference. The server's reply can still reach
        // onClose, which schedules a reconnect unless napStopped is already set.
        if (ws != null) {
            ws.sendClose(WebSocket.NORMAL_CLOSURE, "user disconnect");
            ws = null;
        }
        napConnected = false;
    }

    @Override
    public void stop() {
        // Set before disconnect(), so the onClose that the close frame triggers finds the client
        // stopped and does not reconnect.
        napStopped = true;
        disconnect();
        // shutdownNow drops queued reconnect and send tasks and interrupts running ones. Later
        // execute calls throw RejectedExecutionException, which the send methods catch.
        napScheduler.shutdownNow();
    }

    @Override
    public boolean isConnected() {
        return napConnected;
    }

    @Override
    public void sendGroupMessage(String groupOpenId, String message) {
        // Delegates with empty message and event ids.
        sendGroupMessage(groupOpenId, message, "", "");
    }

    @Override
    public void sendGroupMessage(String groupOpenId, String message, String msgId, String eventId) {
        // Returns silently while disconnected or when no group id is given; nothing is queued.
        if (!napConnected || groupOpenId == null || groupOpenId.isEmpty()) return;
        // Logs at most the first 40 characters, taken before the § codes are stripped.
        log("[发送] 群" + groupOpenId + ": " + message.substring(0, Math.min(40, message.length())));
        try {
            // Sending happens on the scheduler, so the caller never waits on HTTP. The outcome is
            // only logged and is never reported back.
            napScheduler.execute(() -> {
                try {
                    // Strips formatting codes: a § followed by 0-9, a-f, k-o or r. For example,
                    // "§aHi§r" becomes "Hi".
                    String clean = message.replaceAll("§[0-9a-fklmnor]", "");
                    String httpUrl = Config.napcatqqHttpUrl;
                    if (httpUrl == null || httpUrl.isEmpty()) httpUrl = "http://127.0.0.1:3000";
                    java.net.URI uri = java.net.URI.create(httpUrl + "/send_group_msg");
                    // group_id is written unquoted, so the body is valid JSON only for a numeric
                    // id. The message goes in as a single escaped string.
                    String body = "{\"group_id\":" + groupOpenId + ",\"message\":\"" + escapeJson(clean) + "\"}";
                    HttpRequest.Builder reqBuilder = HttpRequest.newBuilder()
                            .uri(uri)
                            .header("Content-Type", "application/json");
                    String httpToken = Config.napcatqqHttpToken;
                    if (httpToken != null && !httpToken.isEmpty()) {
                        // The HTTP API uses its own bearer token, separate from the WebSocket
                        // access_token.
                        reqBuilder.header("Authorization", "Bearer " + httpToken);
                    }
                    HttpRequest request = reqBuilder
                            .timeout(Duration.ofSeconds(5))
                            .POST(HttpRequest.BodyPublishers.ofString(body))
                            .build();
                    HttpClient client = HttpClient.newHttpClient();
                    HttpResponse<String> resp = client.send(request, HttpResponse.BodyHandlers.ofString());
                    // Any status other than 200 is logged with its body and not retried.
                    if (resp.statusCode() != 200) {
                        PriveLio.LOGGER.warn("NapCat send group msg failed: {} {}", resp.statusCode(), resp.body());
                    }
                } catch (Exception e) {
                    // Transport and timeout errors surface only at debug level.
                    PriveLio.LOGGER.debug("NapCat send error: {}", e.getMessage());
                }
            });
        } catch (RejectedExecutionException e) {
            // shutdown in progress
        }
    }

    @Override
    public boolean sendGroupImage(String groupOpenId, byte[] imageBytes, String caption, String msgId, String eventId) {
        // Rejects up front, with false, a disconnected client, a missing group id, and null or
        // empty image bytes.
        if (!napConnected || groupOpenId == null || groupOpenId.isEmpty() || imageBytes == null || imageBytes.length == 0) {
            return false;
        }

        try {
            napScheduler.execute(() -> {
                try {
                    String httpUrl = Config.napcatqqHttpUrl;
                    if (httpUrl == null || httpUrl.isEmpty()) httpUrl = "http://127.0.0.1:3000";
                    java.net.URI uri = java.net.URI.create(httpUrl + "/send_group_msg");

                    String base64 = java.util.Base64.getEncoder().encodeToString(imageBytes);
                    String text = caption == null ? "" : caption.replaceAll("§[0-9a-fklmnor]", "");
                    // Builds a OneBot segment array: the image segment, then a text segment only
                    // if the stripped caption is not blank. For example, caption "§ahi" yields
                    // [image, text "hi"], while null or "  " yields just [image].
                    String message = "[{\"type\":\"image\",\"data\":{\"file\":\"base64://" + base64 + "\"}}";
                    if (!text.isBlank()) {
                        message += ", {\"type\":\"text\",\"data\":{\"text\":\"" + escapeJson(text) + "\"}}";
                    }
                    message += "]";
                    // Here message is a raw JSON array, not a quoted string as in the text
                    // senders.
                    String body = "{\"group_id\":" + groupOpenId + ",\"message\":" + message + "}";

                    HttpRequest.Builder reqBuilder = HttpRequest.newBuilder()
                            .uri(uri)
                            .header("Content-Type", "application/json");
                    String httpToken = Config.napcatqqHttpToken;
                    if (httpToken != null && !httpToken.isEmpty()) {
                        reqBuilder.header("Authorization", "Bearer " + httpToken);
                    }

                    // Uses a 15-second timeout, against 5 seconds for text, to allow for the
                    // larger upload.
                    HttpRequest request = reqBuilder
                            .timeout(Duration.ofSeconds(15))
                            .POST(HttpRequest.BodyPublishers.ofString(body))
                            .build();
                    HttpResponse<String> resp = HttpClient.newHttpClient()
                            .send(request, HttpResponse.BodyHandlers.ofString());
                    // 204 also counts as success here, unlike the text senders.
                    if (resp.statusCode() != 200 && resp.statusCode() != 204) {
                        PriveLio.LOGGER.warn("NapCat send group image failed: {} {}", resp.statusCode(), resp.body());
                    }
                } catch (Exception e) {
                    PriveLio.LOGGER.error("Failed to send NapCat group image: {}", e.getMessage());
                }
            });
            // true only means the task was queued. The HTTP result arrives later and is only
            // logged.
            return true;
        } catch (RejectedExecutionException ignored) {
            // Returns false when the scheduler has already been shut down by stop().
            return false;
        }
    }

    @Override
    public void sendC2CMessage(String userOpenId, String message) {
        // NapCat 支持通过 HTTP API 发送私聊
        if (!napConnected || userOpenId == null) return;
        try {
            napScheduler.execute(() -> {
                try {
                    String clean = message.replaceAll("§[0-9a-fklmnor]", "");
                    String httpUrl = Config.napcatqqHttpUrl;
                    if (httpUrl == null || httpUrl.isEmpty()) httpUrl = "http://127.0.0.1:3000";
                    java.net.URI uri = java.net.URI.create(httpUrl + "/send_private_msg");
                    // Mirrors sendGroupMessage, but posts to /send_private_msg with an unquoted
                    // numeric user_id and logs failures only at debug level.
                    String body = "{\"user_id\":" + userOpenId + ",\"message\":\"" + escapeJson(clean) + "\"}";
                    HttpRequest.Builder reqBuilder = HttpRequest.newBuilder()
                            .uri(uri)
                            .header("Content-Type", "application/json");
                    String httpToken = Config.napcatqqHttpToken;
                    if (httpToken != null && !httpToken.isEmpty()) {
                        reqBuilder.header("Authorization", "Bearer " + httpToken);
                    }
                    HttpRequest request = reqBuilder
                            .timeout(Duration.ofSeconds(5))
                            .POST(HttpRequest.BodyPublishers.ofString(body))
                            .build();
                    HttpClient client = HttpClient.newHttpClient();
                    HttpResponse<String> resp = client.send(request, HttpResponse.BodyHandlers.ofString());
                    if (resp.statusCode() != 200) {
                        PriveLio.LOGGER.debug("NapCat send private msg failed: {} {}", resp.statusCode(), resp.body());
                    }
                } catch (Exception e) {
                    PriveLio.LOGGER.debug("NapCat send private error: {}", e.getMessage());
                }
            });
        } catch (RejectedExecutionException e) {
            // shutdown in progress
        }
    }

    @Override
    public String fetchNickname(String groupOpenId, String memberOpenId) {
        // OneBot: GET /get_group_member_info
        try {
            // Runs synchronously on the calling thread with a 3-second timeout. handleMessage
            // calls it once per mention, so each mention can hold up event handling.
            String httpUrl = Config.napcatqqHttpUrl;
            if (httpUrl == null || httpUrl.isEmpty()) httpUrl = "http://127.0.0.1:3000";
            java.net.URI uri = java.net.URI.create(httpUrl + "/get_group_member_info?group_id=" + groupOpenId + "&user_id=" + memberOpenId);
            HttpRequest request = httpReq(uri).timeout(Duration.ofSeconds(3)).GET().build();
            HttpResponse<String> resp = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
            if (resp.statusCode() != 200) return "";
            com.google.gson.JsonObject json = com.google.gson.JsonParser.parseString(resp.body()).getAsJsonObject();
            if (!json.has("data")) return "";
            com.google.gson.JsonObject data = json.getAsJsonObject("data");
            // Prefers a non-empty group card and falls back to the nickname. For example, card ""
            // with nickname "Bob" gives "Bob". A missing nickname throws, and the catch turns that
            // into "".
            return data.has("card") && !data.get("card").getAsString().isEmpty()
                    ? data.get("card").getAsString() : data.get("nickname").getAsString();
        } catch (Exception e) {
            // A non-200 status, a missing data object and any parse or network error all come back
            // as "". handleMessage then shows the raw number instead.
            return "";
        }
    }

    @Override
    public String fetchQQNumber(String groupOpenId, String memberOpenId) {
        // OneBot: user_id 就是 QQ 号
        try {
            String httpUrl = Config.napcatqqHttpUrl;
            if (httpUrl == null || httpUrl.isEmpty()) httpUrl = "http://127.0.0.1:3000";
            java.net.URI uri = java.net.URI.create(httpUrl + "/get_group_member_info?group_id=" + groupOpenId + "&user_id=" + memberOpenId);
            HttpRequest request = httpReq(uri).timeout(Duration.ofSeconds(3)).GET().build();
            HttpResponse<String> resp = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
            if (resp.statusCode() != 200) return "";
            com.google.gson.JsonObject json = com.google.gson.JsonParser.parseString(resp.body()).getAsJsonObject();
            if (!json.has("data")) return "";
            com.google.gson.JsonObject data = json.getAsJsonObject("data");
            // Returns the member record's user_id as a string, or "" on any failure, using the
            // same lookup as fetchNickname.
            return data.get("user_id").getAsString();
        } catch (Exception e) {
            return "";
        }
    }

    // ==================== HTTP 通用方法 ====================

    private String httpBase() {
        String url = Config.napcatqqHttpUrl;
        // Same fallback as the inline copies in the send methods, so both routes reach the same
        // server.
        return (url != null && !url.isEmpty()) ? url : "http://127.0.0.1:3000";
    }

    private HttpRequest.Builder httpReq(java.net.URI uri) {
        // Starts a builder with the JSON content type and the optional bearer token. Callers add
        // the timeout and the method.
        HttpRequest.Builder b = HttpRequest.newBuilder().uri(uri).header("Content-Type", "application/json");
        String token = Config.napcatqqHttpToken;
        if (token != null && !token.isEmpty()) {
            b.header("Authorization", "Bearer " + token);
        }
        return b;
    }

    /**
     * Blocks the caller and returns the raw body whatever the status code, or null on any
     * exception. Callers must parse the body to tell success from an error reply.
     */
    private String httpPost(String endpoint, String body) {
        try {
            java.net.URI uri = java.net.URI.create(httpBase() + endpoint);
            HttpResponse<String> resp = HttpClient.newHttpClient().send(
                httpReq(uri).timeout(Duration.ofSeconds(5)).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
            return resp.body();
        } catch (Exception e) { return null; }
    }

    /**
     * GET counterpart of httpPost with the same 5-second timeout and the same null-on-exception
     * rule.
     */
    private String httpGet(String endpoint) {
        try {
            java.net.URI uri = java.net.URI.create(httpBase() + endpoint);
            HttpResponse<String> resp = HttpClient.newHttpClient().send(
                httpReq(uri).timeout(Duration.ofSeconds(5)).GET().build(),
                HttpResponse.BodyHandlers.ofString());
            return resp.body();
        } catch (Exception e) { return null; }
    }

    // ==================== OneBot 操作 API ====================

    public void sendPrivateMsg(long userId, String message) {
        // Unlike sendC2CMessage, this blocks the caller, skips the connected check, sends the text
        // without stripping § codes and discards the reply.
        httpPost("/send_private_msg", "{\"user_id\":" + userId + ",\"message\":\"" + escapeJson(message) + "\"}");
    }

    public void sendGroupMsg(long groupId, String message) {
        // Same blocking, unchecked form as sendPrivateMsg, for a group.
        httpPost("/send_group_msg", "{\"group_id\":" + groupId + ",\"message\":\"" + escapeJson(message) + "\"}");
    }

    public void sendLike(long userId, int times) {
        // times is passed through unchanged; the server decides how many likes it accepts.
        httpPost("/send_like", "{\"user_id\":" + userId + ",\"times\":" + times + "}");
    }

    public String setGroupKick(long groupId, long userId, boolean rejectAdd) {
        // Returns the server's raw reply, or null if the request failed, so callers can inspect
        // the outcome.
        return httpPost("/set_group_kick", "{\"group_id\":" + groupId + ",\"user_id\":" + userId + ",\"reject_add_request\":" + rejectAdd + "}");
    }

    @Override
    public void kickMember(String groupOpenId, String memberOpenId) {
        try {
            // Both ids must parse as decimal longs, or the kick is skipped with only a warning.
            // rejectAdd is false, so the member may request to join again.
            long gid = Long.parseLong(groupOpenId);
            long uid = Long.parseLong(memberOpenId);
            PriveLio.LOGGER.info("NapCat kick: group={}, user={}", gid, uid);
            setGroupKick(gid, uid, false);
        } catch (NumberFormatException e) {
            PriveLio.LOGGER.warn("NapCat kick failed to parse IDs: {} {}", groupOpenId, memberOpenId);
        }
    }

    public void setGroupBan(long groupId, long userId, int duration) {
        // Per OneBot v11, duration is in seconds and 0 lifts the ban.
        httpPost("/set_group_ban", "{\"group_id\":" + groupId + ",\"user_id\":" + userId + ",\"duration\":" + duration + "}");
    }

    public void setGroupWholeBan(long groupId, boolean enable) {
        // enable true mutes the whole group and false unmutes it.
        httpPost("/set_group_whole_ban", "{\"group_id\":" + groupId + ",\"enable\":" + enable + "}");
    }

    public void setGroupAdmin(long groupId, long userId, boolean enable) {
        // enable true grants admin and false revokes it.
        httpPost("/set_group_admin", "{\"group_id\":" + groupId + ",\"user_id\":" + userId + ",\"enable\":" + enable + "}");
    }

    public void setGroupCard(long groupId, long userId, String card) {
        // The card is escaped, so quotes and newlines in it keep the body valid JSON.
        httpPost("/set_group_card", "{\"group_id\":" + groupId + ",\"user_id\":" + userId + ",\"card\":\"" + escapeJson(card) + "\"}");
    }

    public void setGroupName(long groupId, String name) {
        // The name is escaped the same way as the card.
        httpPost("/set_group_name", "{\"group_id\":" + groupId + ",\"group_name\":\"" + escapeJson(name) + "\"}");
    }

    public void setGroupLeave(long groupId, boolean dismiss) {
        // is_dismiss is passed as given; per OneBot v11 it disbands the group when the bot owns
        // it.
        httpPost("/set_group_leave", "{\"group_id\":" + groupId + ",\"is_dismiss\":" + dismiss + "}");
    }

    public com.google.gson.JsonObject getGroupMemberInfo(long groupId, long userId) {
        // Returns the data object, or null on a transport failure, a parse failure or a reply
        // without data.
        String resp = httpGet("/get_group_member_info?group_id=" + groupId + "&user_id=" + userId);
        if (resp != null) {
            try {
                com.google.gson.JsonObject json = com.google.gson.JsonParser.parseString(resp).getAsJsonObject();
                if (!json.has("data")) return null;
                return json.getAsJsonObject("data");
            } catch (Exception e) { return null; }
        }
        return null;
    }

    public com.google.gson.JsonArray getGroupList() {
        // The data field is read as an array of group objects.
        String resp = httpGet("/get_group_list");
        if (resp != null) {
            try {
                com.google.gson.JsonObject json = com.google.gson.JsonParser.parseString(resp).getAsJsonObject();
                if (json.has("data")) return json.getAsJsonArray("data");
            } catch (Exception e) { /* ignore */ }
        }
        // An empty array rather than null, so callers can iterate without a null check.
        return new com.google.gson.JsonArray();
    }

    public com.google.gson.JsonObject getGroupInfo(long groupId) {
        // Same null rules as getGroupMemberInfo.
        String resp = httpGet("/get_group_info?group_id=" + groupId);
        if (resp != null) {
            try {
                com.google.gson.JsonObject json = com.google.gson.JsonParser.parseString(resp).getAsJsonObject();
                if (!json.has("data")) return null;
                return json.getAsJsonObject("data");
            } catch (Exception e) { return null; }
        }
        return null;
    }

    public com.google.gson.JsonObject getLoginInfo() {
        // Returns the bot's own account data, or null on the same failures as the other lookups.
        String resp = httpGet("/get_login_info");
        if (resp != null) {
            try {
                com.google.gson.JsonObject json = com.google.gson.JsonParser.parseString(resp).getAsJsonObject();
                if (!json.has("data")) return null;
                return json.getAsJsonObject("data");
            } catch (Exception e) { return null; }
        }
        return null;
    }

    // ==================== 内部 ====================

    private WebSocket ws;

    /** OneBot v11 WebSocket 事件监听器 */
    private class OneBotListener implements WebSocket.Listener {
        /**
         * Collects partial text frames until the last one arrives. The JDK WebSocket calls
         * listener methods one at a time, so one buffer per listener is enough.
         */
        private final StringBuilder messageBuffer = new StringBuilder();

        @Override
        public void onOpen(WebSocket webSocket) {
            // Asks for an effectively unbounded number of messages so delivery never stalls
            // waiting on demand.
            webSocket.request(Long.MAX_VALUE);
        }

        @Override
        public java.util.concurrent.CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            messageBuffer.append(data);
            if (last) {
                String full = messageBuffer.toString();
                // Cleared before parsing, so a frame that fails to parse does not leak into the
                // next message.
                messageBuffer.setLength(0);
                try {
                    com.google.gson.JsonObject json = com.google.gson.JsonParser.parseString(full).getAsJsonObject();
                    // Only message events and lifecycle meta events are acted on; heartbeats,
                    // notices and requests are dropped.
                    String postType = json.has("post_type") ? json.get("post_type").getAsString() : "";
                    if ("message".equals(postType)) {
                        handleMessage(json);
                    } else if ("meta_event".equals(postType)) {
                        String metaType = json.has("meta_event_type") ? json.get("meta_event_type").getAsString() : "";
                        if ("lifecycle".equals(metaType)) {
                            // A lifecycle event without sub_type throws, and the catch below logs
                            // it at debug level.
                            PriveLio.LOGGER.info("NapCat lifecycle: {}", json.get("sub_type").getAsString());
                        }
                    }
                } catch (Exception e) {
                    PriveLio.LOGGER.debug("NapCat parse: {}", e.getMessage());
                }
            }
            // Renews demand after every fragment, complete or not, so the next frame keeps
            // flowing.
            webSocket.request(Long.MAX_VALUE);
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            // The JDK WebSocket calls no further listener methods after onError, so this reconnect
            // is the only recovery after an error.
            PriveLio.LOGGER.warn("NapCat WS error: {}", error.getMessage());
            napConnected = false;
            scheduleReconnect();
        }

        @Override
        public java.util.concurrent.CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            PriveLio.LOGGER.info("NapCat WS closed: {}/{}", statusCode, reason);
            napConnected = false;
            log("WebSocket 断开 (" + statusCode + "/" + reason + ")");
            // Every close schedules a reconnect. After stop(), napStopped turns it into a no-op.
            scheduleReconnect();
            return CompletableFuture.completedFuture(null);
        }
    }

    /** 处理 OneBot v11 消息事件 */
    private void handleMessage(com.google.gson.JsonObject json) {
        // Missing fields default to "" or 0, and an id of 0 is not recorded as known.
        String messageType = json.has("message_type") ? json.get("message_type").getAsString() : "";
        long groupId = json.has("group_id") ? json.get("group_id").getAsLong() : 0;
        long userId = json.has("user_id") ? json.get("user_id").getAsLong() : 0;
        String rawMessage = json.has("raw_message") ? json.get("raw_message").getAsString() : "";
        String groupStr = String.valueOf(groupId);
        String userStr = String.valueOf(userId);

        // 跟踪活跃来源
        if (groupId != 0) getKnownGroupIds().add(groupStr);
        if (userId != 0) getKnownMemberIds().add(userStr);

        // raw_message 为空时从消息段拼接纯文本
        if (rawMessage.isEmpty() && json.has("message")) {
            // Rebuilds plain text from text segments only. For example, [text "hi ", at, text
            // "there"] becomes "hi there". A message sent as a string instead of an array throws
            // here, and the catch leaves rawMessage empty.
            try {
                StringBuilder sb = new StringBuilder();
                com.google.gson.JsonArray msgArr = json.getAsJsonArray("message");
                for (int i = 0; i < msgArr.size(); i++) {
                    com.google.gson.JsonObject seg = msgArr.get(i).getAsJsonObject();
                    if (seg.has("type") && "text".equals(seg.get("type").getAsString())) {
                        com.google.gson.JsonObject data = seg.getAsJsonObject("data");
                        if (data.has("text")) sb.append(data.get("text").getAsString());
                    }
                }
                rawMessage = sb.toString();
            } catch (Exception e) { /* ignore */ }
        }

        // 提取 sender info（nickname = 昵称, card = 群名片）
        String senderNick = "";
        if (json.has("sender")) {
            com.google.gson.JsonObject sender = json.getAsJsonObject("sender");
            // Uses the group card when it is non-empty, then the nickname, then "".
            senderNick = sender.has("card") && !sender.get("card").getAsString().isEmpty()
                ? sender.get("card").getAsString() : sender.has("nickname") ? sender.get("nickname").getAsString() : "";
        }

        String msgId = json.has("message_id") ? String.valueOf(json.get("message_id").getAsLong()) : "";
        String selfId = json.has("self_id") ? String.valueOf(json.get("self_id").getAsLong()) : "";

        // 解析消息段数组获取结构化字段
        List<String> attachments = new ArrayList<>();
        boolean isAt = false;

        if (json.has("message")) {
            // Serialises the message so a quick substring test can skip the segment scans when it
            // has no at or image segment.
            String messageStr = json.get("message").toString();

            // 检测 @bot
            if (messageStr.contains("\"type\":\"at\"")) {
                try {
                    com.google.gson.JsonArray msgArr = json.getAsJsonArray("message");
                    for (int i = 0; i < msgArr.size(); i++) {
                        com.google.gson.JsonObject seg = msgArr.get(i).getAsJsonObject();
                        if ("at".equals(seg.get("type").getAsString())) {
                            com.google.gson.JsonObject data = seg.getAsJsonObject("data");
                            String qq = data.has("qq") ? data.get("qq").getAsString() : "";
                            // isAt is set only when an at segment names self_id; a mention of
                            // anyone else leaves it false.
                            if (!qq.isEmpty() && qq.equals(selfId)) isAt = true;
                        }
                    }
                } catch (Exception e) { /* ignore */ }
            }

            // 提取图片 URL
            if (messageStr.contains("\"type\":\"image\"")) {
                try {
                    com.google.gson.JsonArray msgArr = json.getAsJsonArray("message");
                    for (int i = 0; i < msgArr.size(); i++) {
                        com.google.gson.JsonObject seg = msgArr.get(i).getAsJsonObject();
                        if ("image".equals(seg.get("type").getAsString())) {
                            com.google.gson.JsonObject data = seg.getAsJsonObject("data");
                            if (data.has("url")) {
                                // Image URLs are collected in segment order; image segments
                                // without a url are skipped.
                                attachments.add(data.get("url").getAsString());
                            }
                        }
                    }
                } catch (Exception e) { /* ignore */ }
            }
        }

        // 将 [CQ:at,qq=xxx] 替换为 @昵称
        if ("group".equals(messageType)) {
            if (rawMessage.contains("[CQ:at,")) {
                // Replaces each [CQ:at,qq=123] with @name from fetchNickname, or @123 when the
                // lookup returns "". Codes with other fields, or a non-numeric qq, stay unchanged.
                java.util.regex.Matcher atMatcher = java.util.regex.Pattern.compile("\\[CQ:at,qq=(\\d+)\\]").matcher(rawMessage);
                StringBuffer sb = new StringBuffer();
                while (atMatcher.find()) {
                    String qq = atMatcher.group(1);
                    String nick = fetchNickname(String.valueOf(groupId), qq);
                    // quoteReplacement stops a $ or \ in a nickname from being read as a group
                    // reference.
                    atMatcher.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement("@" + (nick.isEmpty() ? qq : nick)));
                }
                atMatcher.appendTail(sb);
                rawMessage = sb.toString();
            }

            // Only group messages are logged, trimmed to 50 characters after the mention rewrite.
            log("[收到] 群" + groupId + " | " + senderNick + ": " + rawMessage.substring(0, Math.min(50, rawMessage.length())));

            if (onGroupMessage != null) {
                // Ids are passed as decimal strings. The two trailing empty strings fill fields
                // this client has no value for.
                onGroupMessage.accept(new GroupMessageEvent(String.valueOf(groupId), String.valueOf(userId),
                    senderNick, rawMessage, msgId, isAt, attachments, "", ""));
            }
        } else if ("private".equals(messageType) && onC2CMessage != null) {
            // Private messages are delivered only when a callback is set; any other message_type
            // is dropped.
            onC2CMessage.accept(new C2CMessageEvent(String.valueOf(userId), senderNick, rawMessage, msgId, attachments));
        }
    }

    private void scheduleReconnect() {
        if (napStopped) return;
        // Each call queues its own attempt after a fixed five seconds, with no backoff. The inner
        // check skips the attempt if stop() ran meanwhile.
        napScheduler.schedule(() -> {
            if (!napStopped) {
                PriveLio.LOGGER.info("NapCat reconnecting...");
                connect();
            }
        }, 5, TimeUnit.SECONDS);
    }

    private static String escapeJson(String s) {
        // Backslash is escaped first, so the backslashes added for quotes and control characters
        // are not doubled. For example, say "hi" followed by a newline becomes say \"hi\"\n. Only
        // these five characters are escaped.
        return s.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }
}
