// Stand-in for NapCat, the QQ bot that speaks OneBot v11: events go out over a WebSocket, actions come
// in over HTTP. It keeps a bot account, groups with their members, and the likes given, and answers
// from that state. Events are typed on its console:
//   group GROUP USER NICK TEXT   (TEXT may hold [CQ:at,qq=N] and [CQ:image,url=U])
//   private USER NICK TEXT
// Usage: java standin.NapCat [wsPort] [httpPort] [token]   (3001 and 3000 by default; 0 for a free one)
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NapCat {
    private static final Pattern CQ = Pattern.compile("\\[CQ:(at|image),(qq|url|file)=([^\\]]+)\\]");

    public final long selfId = 10000;
    public final String nickname = "星玥Bot";
    public final Map<Long, Group> groups = new ConcurrentHashMap<>();
    public final Map<Long, Integer> likes = new ConcurrentHashMap<>();
    /** What the bot sent and every action it was asked for, one line each. */
    public final List<String> printed = Collections.synchronizedList(new ArrayList<>());
    public final int wsPort;
    public final int httpPort;

    private final String token;
    private final AtomicInteger messageIds = new AtomicInteger(1);
    private final WebSocketServer ws;
    private final HttpServer http;

    public static class Group {
        public String name;
        public boolean wholeBan;
        public final Map<Long, Member> members = new ConcurrentHashMap<>();

        Group(String name) {
            this.name = name;
        }
    }

    public static class Member {
        public String nickname;
        public String card = "";
        public String role = "member";
        public long shutUpUntil;

        Member(String nickname) {
            this.nickname = nickname;
        }
    }

    public static void main(String[] args) throws Exception {
        NapCat napCat = new NapCat(args.length > 0 ? Integer.parseInt(args[0]) : 3001,
                args.length > 1 ? Integer.parseInt(args[1]) : 3000, args.length > 2 ? args[2] : "");
        System.out.println("NapCat stand-in: ws://127.0.0.1:" + napCat.wsPort + "  http://127.0.0.1:" + napCat.httpPort);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!line.isBlank()) napCat.event(line.trim());
        }
        napCat.stop();
    }

    /** Starts both servers on loopback; the token, when not empty, is asked of both sides. */
    public NapCat(int wsPort, int httpPort, String token) throws Exception {
        this.token = token;
        CountDownLatch started = new CountDownLatch(1);
        ws = new WebSocketServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), wsPort)) {
            @Override
            public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft, ClientHandshake request) throws InvalidDataException {
                // Only the access_token query parameter is read on the handshake; OneBot v11 also
                // accepts an Authorization Bearer header there.
                if (!authorized(request.getResourceDescriptor(), "access_token=")) throw new InvalidDataException(401, "bad access_token");
                return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
            }

            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                // Only this lifecycle connect event is sent; NapCat also sends heartbeat meta
                // events at a set interval.
                JsonObject meta = base("meta_event");
                meta.addProperty("meta_event_type", "lifecycle");
                meta.addProperty("sub_type", "connect");
                conn.send(meta.toString());
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            // Frames from the client are ignored, so actions work only over HTTP; OneBot v11's
            // forward WebSocket also takes action calls and answers them with their echo field.
            @Override
            public void onMessage(WebSocket conn, String message) {
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
                System.out.println("[NapCat] WebSocket error: " + ex);
            }

            @Override
            public void onStart() {
                started.countDown();
            }
        };
        ws.setReuseAddr(true);
        ws.start();
        if (!started.await(10, TimeUnit.SECONDS)) throw new IOException("WebSocket server did not start");
        this.wsPort = ws.getPort();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        http.createContext("/", this::action);
        http.start();
        this.httpPort = http.getAddress().getPort();
    }

    public void stop() throws InterruptedException {
        ws.stop(1000);
        http.stop(0);
    }

    /** Whether the token is empty or given as expected (a query parameter or a Bearer header). */
    private boolean authorized(String given, String prefix) {
        return token.isEmpty() || (given != null && given.contains(prefix + token));
    }

    /** A console line: group GROUP USER NICK TEXT | private USER NICK TEXT. */
    public void event(String line) {
        String[] p = line.split(" ", line.startsWith("group ") ? 5 : 4);
        try {
            JsonObject event = base("message");
            int text = p[0].equals("group") ? 4 : 3;
            long user = Long.parseLong(p[text - 2]);
            String nick = p[text - 1];
            JsonObject sender = new JsonObject();
            sender.addProperty("user_id", user);
            sender.addProperty("nickname", nick);
            if (p[0].equals("group")) {
                long groupId = Long.parseLong(p[1]);
                Group group = groups.computeIfAbsent(groupId, id -> new Group("群" + id));
                Member member = group.members.computeIfAbsent(user, id -> new Member(nick));
                member.nickname = nick;
                event.addProperty("message_type", "group");
                event.addProperty("sub_type", "normal");
                event.addProperty("group_id", groupId);
                sender.addProperty("card", member.card);
                sender.addProperty("role", member.role);
            } else if (p[0].equals("private")) {
                event.addProperty("message_type", "private");
                event.addProperty("sub_type", "friend");
            } else {
                throw new IllegalArgumentException(p[0]);
            }
            event.addProperty("message_id", messageIds.getAndIncrement());
            event.addProperty("user_id", user);
            event.add("message", segments(p[text]));
            event.addProperty("raw_message", p[text]);
            event.addProperty("font", 0);
            event.add("sender", sender);
            ws.broadcast(event.toString());
        } catch (RuntimeException e) {
            System.out.println("[NapCat] usage: group GROUP USER NICK TEXT | private USER NICK TEXT");
        }
    }

    private JsonObject base(String postType) {
        JsonObject o = new JsonObject();
        o.addProperty("time", System.currentTimeMillis() / 1000);
        o.addProperty("self_id", selfId);
        o.addProperty("post_type", postType);
        return o;
    }

    /** TEXT as OneBot segments: text, at {qq}, image {url}. */
    private static JsonArray segments(String text) {
        JsonArray segments = new JsonArray();
        Matcher m = CQ.matcher(text);
        int last = 0;
        while (m.find()) {
            if (m.start() > last) segments.add(segment("text", "text", text.substring(last, m.start())));
            segments.add(segment(m.group(1), m.group(1).equals("at") ? "qq" : "url", m.group(3)));
            last = m.end();
        }
        if (last < text.length()) segments.add(segment("text", "text", text.substring(last)));
        return segments;
    }

    private static JsonObject segment(String type, String key, String value) {
        JsonObject data = new JsonObject();
        data.addProperty(key, value);
        JsonObject seg = new JsonObject();
        seg.addProperty("type", type);
        seg.add("data", data);
        return seg;
    }

    private void action(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().replaceAll("^/+", "");
        JsonObject params = new JsonObject();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.addProperty(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!body.isBlank()) JsonParser.parseString(body).getAsJsonObject().entrySet().forEach(e -> params.add(e.getKey(), e.getValue()));

        int status = 200;
        JsonObject reply;
        // Only the Bearer header counts here, and a missing or a wrong token both give 401; OneBot
        // v11 also takes an access_token query parameter and answers a wrong token with 403.
        if (!authorized(ex.getRequestHeaders().getFirst("Authorization"), "Bearer ")) {
            status = 401;
            reply = failed(1401, "token 无效");
        } else {
            try {
                reply = perform(name, params);
                if (reply == null) {
                    status = 404;
                    reply = failed(1404, "API 不存在");
                }
            } catch (RuntimeException e) {
                reply = failed(100, "参数错误: " + e.getMessage());
            }
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Runs one action on the state; null for an unknown action. */
    private JsonObject perform(String name, JsonObject p) {
        Group group = p.has("group_id") ? groups.get(p.get("group_id").getAsLong()) : null;
        Member member = group != null && p.has("user_id") ? group.members.get(p.get("user_id").getAsLong()) : null;
        if (p.has("group_id") && group == null) return failed(100, "群不存在");
        if (p.has("group_id") && p.has("user_id") && member == null) return failed(100, "群成员不存在");
        // No action checks the bot's own role, and names with OneBot's _async or _rate_limited
        // suffix get 404; on QQ, kicking and banning need the bot to be an admin or the owner, and
        // setting admins needs the owner.
        switch (name) {
            case "send_group_msg" -> print("[group " + p.get("group_id").getAsString() + "] " + text(p.get("message")));
            case "send_private_msg" -> print("[private " + p.get("user_id").getAsString() + "] " + text(p.get("message")));
            case "send_like" -> likes.merge(p.get("user_id").getAsLong(), p.has("times") ? p.get("times").getAsInt() : 1, Integer::sum);
            case "set_group_kick" -> group.members.remove(p.get("user_id").getAsLong());
            case "set_group_ban" -> member.shutUpUntil = System.currentTimeMillis() / 1000 + p.get("duration").getAsLong();
            case "set_group_whole_ban" -> group.wholeBan = p.get("enable").getAsBoolean();
            case "set_group_admin" -> member.role = p.get("enable").getAsBoolean() ? "admin" : "member";
            case "set_group_card" -> member.card = p.get("card").getAsString();
            case "set_group_name" -> group.name = p.get("group_name").getAsString();
            case "set_group_leave" -> groups.remove(p.get("group_id").getAsLong());
            case "get_group_member_info" -> {
                // Only these fields are filled; OneBot v11 also gives sex, age, join_time, level,
                // title and more.
                JsonObject data = new JsonObject();
                data.addProperty("group_id", p.get("group_id").getAsLong());
                data.addProperty("user_id", p.get("user_id").getAsLong());
                data.addProperty("nickname", member.nickname);
                data.addProperty("card", member.card);
                data.addProperty("role", member.role);
                data.addProperty("shut_up_timestamp", member.shutUpUntil);
                return ok(data);
            }
            case "get_group_info" -> {
                return ok(groupInfo(p.get("group_id").getAsLong(), group));
            }
            case "get_group_list" -> {
                JsonArray list = new JsonArray();
                groups.forEach((id, g) -> list.add(groupInfo(id, g)));
                return ok(list);
            }
            case "get_login_info" -> {
                JsonObject data = new JsonObject();
                data.addProperty("user_id", selfId);
                data.addProperty("nickname", nickname);
                return ok(data);
            }
            default -> {
                return null;
            }
        }
        if (!name.endsWith("_msg")) print("[" + name + "] " + p);
        if (name.endsWith("_msg")) {
            JsonObject data = new JsonObject();
            data.addProperty("message_id", messageIds.getAndIncrement());
            return ok(data);
        }
        return ok(JsonNull.INSTANCE);
    }

    private static JsonObject groupInfo(long id, Group g) {
        JsonObject info = new JsonObject();
        info.addProperty("group_id", id);
        info.addProperty("group_name", g.name);
        info.addProperty("member_count", g.members.size());
        // A fixed 500 for every group; QQ reports each group's own limit.
        info.addProperty("max_member_count", 500);
        return info;
    }

    /** A message as text: a string as it is, segments as their text, images as [image N bytes]. */
    private static String text(JsonElement message) {
        if (message.isJsonPrimitive()) return message.getAsString();
        StringBuilder sb = new StringBuilder();
        for (JsonElement e : message.getAsJsonArray()) {
            JsonObject seg = e.getAsJsonObject();
            JsonObject data = seg.getAsJsonObject("data");
            switch (seg.get("type").getAsString()) {
                case "text" -> sb.append(data.get("text").getAsString());
                case "at" -> sb.append("[CQ:at,qq=").append(data.get("qq").getAsString()).append("]");
                case "image" -> {
                    String file = data.get("file").getAsString();
                    int size = file.startsWith("base64://") ? java.util.Base64.getDecoder().decode(file.substring(9)).length : 0;
                    sb.append("[image ").append(size).append(" bytes] ");
                }
                default -> sb.append("[").append(seg.get("type").getAsString()).append("]");
            }
        }
        return sb.toString().trim();
    }

    private void print(String line) {
        printed.add(line);
        System.out.println("[NapCat] " + line);
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "ok");
        o.addProperty("retcode", 0);
        o.add("data", data);
        return o;
    }

    private static JsonObject failed(int retcode, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "failed");
        o.addProperty("retcode", retcode);
        o.add("data", JsonNull.INSTANCE);
        o.addProperty("message", message);
        o.addProperty("wording", message);
        return o;
    }
}
