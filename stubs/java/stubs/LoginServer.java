package stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the game's SDK login server. POST /login takes the login params as a form; the
 * channel's auth code (the "token" param) names the player, so the same code always gives the
 * same user. It answers {"code":0,"userId":"<channel_id>_<uid>","token":..,"msg":"<uid>;<360
 * access token>;<user name>"}, or a code other than 0 with the reason in "msg".
 * Run: java -cp target/classes:$(gson jar) stubs.LoginServer [port, default 18801]
 */
public final class LoginServer implements HttpHandler {

    public static final int DEFAULT_PORT = 18801;

    private final HttpServer server;
    private final Map<String, String> users = new HashMap<String, String>();
    private final SecureRandom random = new SecureRandom();

    public LoginServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/login", this);
    }

    public static void main(String[] args) throws IOException {
        new LoginServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT).start();
        System.out.println("login server ready");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange.getRequestBody());
        String code = form.get("token");
        String channelId = form.get("channel_id");
        JsonObject reply = new JsonObject();
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply.addProperty("code", 1);
            reply.addProperty("msg", "POST only");
        } else if (code == null || code.isEmpty()) {
            reply.addProperty("code", 2);
            reply.addProperty("msg", "no auth code");
        } else if (channelId == null || channelId.isEmpty()) {
            reply.addProperty("code", 3);
            reply.addProperty("msg", "no channel id");
        } else {
            String uid;
            synchronized (users) {
                uid = users.get(code);
                if (uid == null) {
                    uid = String.valueOf(100001 + users.size());
                    users.put(code, uid);
                }
            }
            reply.addProperty("code", 0);
            reply.addProperty("userId", channelId + "_" + uid);
            reply.addProperty("token", randomHex());
            reply.addProperty("msg", uid + ";" + randomHex() + ";player" + uid);
        }
        byte[] body = reply.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private String randomHex() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            body.write(buf, 0, len);
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}
