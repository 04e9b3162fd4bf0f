// Stand-in for an OpenAI-style chat-completions service. It answers each POST with one assistant
// message computed from the request: it repeats the last user message and counts the messages it was
// given, so a session's history and the chat lines sent with it can be seen. With a key given, a
// request whose bearer key differs is answered 401.
// Usage: java standin.AiServer [port] [key]   (8089 by default; 0 for a free one)
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class AiServer {
    public final int port;
    private final String key;
    private final HttpServer http;

    public static void main(String[] args) throws Exception {
        AiServer ai = new AiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089, args.length > 1 ? args[1] : "");
        System.out.println("AI stand-in: http://127.0.0.1:" + ai.port + "/v1/chat/completions");
    }

    public AiServer(int port, String key) throws IOException {
        this.key = key;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::complete);
        http.start();
        this.port = http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void complete(HttpExchange ex) throws IOException {
        int status = 200;
        JsonObject reply = new JsonObject();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (!key.isEmpty() && !("Bearer " + key).equals(auth)) {
            status = 401;
            JsonObject error = new JsonObject();
            error.addProperty("message", "Invalid API key");
            reply.add("error", error);
        } else {
            JsonArray messages = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("messages");
            String last = "";
            for (JsonElement e : messages) {
                JsonObject m = e.getAsJsonObject();
                if ("user".equals(m.get("role").getAsString())) last = m.get("content").getAsString();
            }
            String content = "你说：" + last + "（共 " + messages.size() + " 条消息）";
            System.out.println("[AI] " + content);
            JsonObject message = new JsonObject();
            message.addProperty("role", "assistant");
            message.addProperty("content", content);
            JsonObject choice = new JsonObject();
            choice.addProperty("index", 0);
            choice.add("message", message);
            choice.addProperty("finish_reason", "stop");
            JsonArray choices = new JsonArray();
            choices.add(choice);
            reply.add("choices", choices);
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
