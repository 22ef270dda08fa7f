package stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * Stand-in for the game's customer-service queue server, one JSON object a line over TLS, with the
 * key and certificate of the key store named by javax.net.ssl.keyStore (stubs/tls/make-localhost-tls):
 * step 100 gives a key; the client's auth (Base64 of the AES payload, keyed with the key's last
 * 16 characters) must decrypt to JSON with an appId, then step 200; the client's request must
 * name a user; step 400 tells the queue position, and step 500, once the agent picks the player up, hands over the chat server
 * (host and port), the agent's account and a chat user name made from the request.
 * Any fault ends the queue with a code other than 0.
 * Run: java -Djavax.net.ssl.keyStore=target/tls/localhost.p12 -Djavax.net.ssl.keyStorePassword=changeit
 *     -cp target/classes:$(gson jar) stubs.QueueServer [port [chat host [chat port]]]
 */
public final class QueueServer {

    public static final int DEFAULT_PORT = 18802;
    public static final String AGENT = "agent";
    /** How long the agent takes to pick up a player who reached the queue's head. */
    public static final long AGENT_PICKUP_MILLIS = 300;

    private final ServerSocket server;
    private final String chatHost;
    private final int chatPort;
    private final AtomicInteger waiting = new AtomicInteger();
    private final AtomicInteger tickets = new AtomicInteger();
    private final SecureRandom random = new SecureRandom();

    public QueueServer(int port, String chatHost, int chatPort) throws IOException {
        server = SSLServerSocketFactory.getDefault().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.chatHost = chatHost;
        this.chatPort = chatPort;
    }

    public static void main(String[] args) throws IOException {
        new QueueServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT,
                args.length > 1 ? args[1] : "localhost",
                args.length > 2 ? Integer.parseInt(args[2]) : 15222).start();
        System.out.println("queue server ready");
    }

    public void start() {
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket client = server.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(client);
                            }
                        }, "queue-client").start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        }, "queue-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve(Socket client) {
        try {
            client.setSoTimeout(30 * 1000);
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
            PrintWriter out = new PrintWriter(new OutputStreamWriter(client.getOutputStream(), "UTF-8"), true);
            String key = randomKey();
            JsonObject keyData = new JsonObject();
            keyData.addProperty("key", key);
            out.print(step(100, keyData) + "\r\n");
            out.flush();

            JsonObject payload;
            try {
                JsonObject auth = JsonParser.parseString(in.readLine()).getAsJsonObject();
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.substring(key.length() - 16).getBytes("UTF-8"), "AES"));
                byte[] plain = cipher.doFinal(java.util.Base64.getDecoder().decode(auth.get("data").getAsString()));
                payload = JsonParser.parseString(new String(plain, "UTF-8")).getAsJsonObject();
                if (!payload.has("appId")) {
                    throw new IllegalArgumentException("no appId");
                }
            } catch (Exception e) {
                fail(out, 1, "auth failed: " + e);
                return;
            }
            out.print(step(200, null) + "\r\n");
            out.flush();

            JsonObject request = JsonParser.parseString(in.readLine()).getAsJsonObject();
            if (!request.has("userId") || request.get("userId").isJsonNull()) {
                fail(out, 2, "not signed in");
                return;
            }
            int ahead = waiting.getAndIncrement();
            try {
                JsonObject message = new JsonObject();
                message.addProperty("message", "正在排队，您前面还有" + ahead + "人");
                out.print(step(400, message) + "\r\n");
                out.flush();
                Thread.sleep(AGENT_PICKUP_MILLIS);

                int ticket = tickets.incrementAndGet();
                JsonObject info = new JsonObject();
                info.addProperty("serviceId", "cs" + ticket);
                info.addProperty("workOrderId", "wo" + ticket);
                info.addProperty("host", chatHost);
                info.addProperty("port", chatPort);
                info.addProperty("account", AGENT);
                info.addProperty("nickname", "客服");
                info.addProperty("userName", ("u" + request.get("userId").getAsString()).toLowerCase().replaceAll("[^a-z0-9_]", "_"));
                info.addProperty("ticket", randomKey());
                info.addProperty("serviceType", 1);
                out.print(step(500, info) + "\r\n");
                out.flush();
            } finally {
                waiting.decrementAndGet();
            }
        } catch (Exception e) {
            System.err.println("queue client: " + e);
        } finally {
            try {
                client.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private static JsonObject step(int step, JsonObject data) {
        JsonObject line = new JsonObject();
        line.addProperty("code", 0);
        line.addProperty("step", step);
        if (data != null) {
            line.add("data", data);
        }
        return line;
    }

    private static void fail(PrintWriter out, int code, String msg) {
        JsonObject line = new JsonObject();
        line.addProperty("code", code);
        line.addProperty("msg", msg);
        out.print(line + "\r\n");
        out.flush();
    }

    private String randomKey() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            key.append(chars.charAt(random.nextInt(chars.length())));
        }
        return key.toString();
    }
}
