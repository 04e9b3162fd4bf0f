/*
 * Queries a Minecraft server's status over the Server List Ping protocol and reduces the reply to
 * a small JSON summary. It also keeps the most recently rendered MOTD card bytes in a volatile
 * field. pingMotdServer opens a socket, sends a handshake and a status request framed with the
 * VarInt helpers, and reads one status packet. It then copies the version, player counts, sample
 * names, flattened description lines and favicon into its result. Any failure along the way gives
 * an offline result rather than an exception.
 */
package com.privelio.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Web 服务的 MOTD 部分：查询 Minecraft 服务器状态 (Server List Ping)，保存最近渲染的卡片。
 */
public class WebServer {
    /**
     * Volatile, so a card stored by one thread is seen by others without locking.
     */
    private static volatile byte[] motdCard;

    public static void setMotdCard(byte[] card) {
        motdCard = card;
    }

    /**
     * Pings host[:port] (25565 by default) and returns the status as JSON:
     * {online, version, players {online, max, list [{name}]}, motd {clean [lines]}, icon},
     * or {"online":false,"error":"…"} when the server cannot be reached.
     */
    public static String pingMotdServer(String address) {
        JsonObject result = new JsonObject();
        try {
            String host = address.trim();
            int port = 25565;
            int colon = host.lastIndexOf(':');
            if (colon > 0) {
                port = Integer.parseInt(host.substring(colon + 1));
                host = host.substring(0, colon);
            }
            JsonObject status;
            try (Socket socket = new Socket()) {
                // The connect and every later read each give up after 3000 ms.
                socket.connect(new InetSocketAddress(host, port), 3000);
                socket.setSoTimeout(3000);
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                DataInputStream in = new DataInputStream(socket.getInputStream());
                // 握手 (下一状态 1 = status)，然后请求状态
                ByteArrayOutputStream handshake = new ByteArrayOutputStream();
                DataOutputStream hs = new DataOutputStream(handshake);
                // Packet id 0.
                writeVarInt(hs, 0);
                // -1 fills the protocol version field; writeVarInt encodes it as the five bytes FF
                // FF FF FF 0F.
                writeVarInt(hs, -1);
                byte[] hostBytes = host.getBytes(StandardCharsets.UTF_8);
                writeVarInt(hs, hostBytes.length);
                hs.write(hostBytes);
                // writeShort sends the low 16 bits big-endian, so ports up to 65535 fit.
                hs.writeShort(port);
                writeVarInt(hs, 1);
                // The handshake is built in a buffer first because the frame must begin with its
                // own length.
                writeVarInt(out, handshake.size());
                handshake.writeTo(out);
                // Status request: frame length 1 followed by packet id 0, with no payload.
                out.write(new byte[] { 1, 0 });
                out.flush();
                // The outer packet length is read and not used; the JSON string carries its own
                // length.
                readVarInt(in);
                if (readVarInt(in) != 0) throw new IOException("unexpected packet");
                // readNBytes stops early at end of stream, so a cut-off reply gives truncated JSON
                // that fails to parse and ends in the catch.
                byte[] json = in.readNBytes(readVarInt(in));
                status = JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            result.addProperty("online", true);
            if (status.has("version")) result.addProperty("version", status.getAsJsonObject("version").get("name").getAsString());
            JsonObject players = new JsonObject();
            JsonArray list = new JsonArray();
            if (status.has("players")) {
                JsonObject p = status.getAsJsonObject("players");
                // Missing counts default to 0. The list holds only the names the server put in its
                // sample.
                players.addProperty("online", p.has("online") ? p.get("online").getAsInt() : 0);
                players.addProperty("max", p.has("max") ? p.get("max").getAsInt() : 0);
                if (p.has("sample")) {
                    for (JsonElement e : p.getAsJsonArray("sample")) {
                        JsonObject entry = new JsonObject();
                        entry.addProperty("name", e.getAsJsonObject().get("name").getAsString());
                        list.add(entry);
                    }
                }
            }
            players.add("list", list);
            result.add("players", players);
            JsonArray clean = new JsonArray();
            if (status.has("description")) {
                StringBuilder text = new StringBuilder();
                flatten(status.get("description"), text);
                // The regex drops each § and the character after it, then the text is split into
                // lines: "§aHello\n§bWorld" gives ["Hello", "World"].
                for (String line : text.toString().replaceAll("§.", "").split("\n")) clean.add(line);
            }
            JsonObject motd = new JsonObject();
            motd.add("clean", clean);
            result.add("motd", motd);
            if (status.has("favicon")) result.addProperty("icon", status.get("favicon").getAsString());
        } catch (Exception e) {
            // Starts a new object so fields added before the failure do not appear next to
            // online:false.
            result = new JsonObject();
            result.addProperty("online", false);
            // Uses the class name when the exception has no message.
            result.addProperty("error", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        }
        return result.toString();
    }

    /** The description is a string or a text component {text, extra [...]}. */
    private static void flatten(JsonElement e, StringBuilder out) {
        // Appends a component's text before its extra children, depth first, so the pieces come
        // out in display order. JSON null adds nothing.
        if (e.isJsonPrimitive()) {
            out.append(e.getAsString());
        } else if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("text")) out.append(o.get("text").getAsString());
            if (o.has("extra")) for (JsonElement x : o.getAsJsonArray("extra")) flatten(x, out);
        } else if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) flatten(x, out);
        }
    }

    private static void writeVarInt(DataOutputStream out, int value) throws IOException {
        // Writes seven bits per byte, lowest first, setting the top bit on every byte but the
        // last. The unsigned shift makes a negative value end after five bytes.
        while ((value & ~0x7F) != 0) {
            out.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.writeByte(value);
    }

    private static int readVarInt(DataInputStream in) throws IOException {
        int value = 0;
        // Accepts at most five bytes, with shifts 0 to 28. The bytes AC 02 give 0x2C + (2 << 7) =
        // 300.
        for (int shift = 0; shift < 35; shift += 7) {
            int b = in.readUnsignedByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IOException("VarInt too long");
    }
}
