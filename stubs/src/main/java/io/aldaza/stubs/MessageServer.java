package io.aldaza.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the message server that the aldaza and outbox modules talk to (Transport,
 * Messenger, Outbox; see PROTOCOL.md): framed, HMAC-signed JSON packets on one port, plain TCP or
 * TLS. A bind ties a connection to an address and is answered at once with {"set": savepoint}
 * followed by the address's stored messages after it; a probe {"fetch": n} resends those after n; a
 * put (it has a "target") is acked with {"ack": tik}, stored for the target with the next tok of
 * that address and delivered to the target's bound connections. Messages are kept in memory only.
 */
public final class MessageServer {
    private final ServerSocket serverSocket;
    private final String publicKey;
    private final byte[] privateKey;
    private final Set<Connection> connections = ConcurrentHashMap.newKeySet();
    private final Map<String, Mailbox> mailboxes = new HashMap<>();

    /**
     * An address's stored messages, with toks base + 1, base + 2, ... The base is the time the
     * mailbox was made, so a savepoint from an earlier run of the stubs lies below it.
     */
    private static final class Mailbox {
        final long base = System.currentTimeMillis();
        final List<JsonObject> messages = new ArrayList<>();
    }

    private final class Connection {
        final Socket socket;
        OutputStream out;
        String address;

        Connection(Socket socket) {
            this.socket = socket;
        }

        /** Called only while holding the server's lock. A failed write closes the connection. */
        void send(JsonObject message) {
            try {
                out.write(encode(message));
                out.flush();
            } catch (IOException e) {
                close(socket);
            }
        }
    }

    /**
     * @param tls null for plain TCP, else the server context to listen with
     */
    MessageServer(SSLContext tls, int port, String apiKey) throws IOException {
        publicKey = apiKey.substring(0, 32);
        privateKey = apiKey.substring(32, 64).getBytes(StandardCharsets.UTF_8);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        serverSocket = tls == null ? new ServerSocket(port, 50, loopback)
            : tls.getServerSocketFactory().createServerSocket(port, 50, loopback);
        daemon(this::accept, "MessageServer-" + port());
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public void stop() {
        close(serverSocket);
        for (Connection connection : connections) {
            close(connection.socket);
        }
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                daemon(() -> serve(new Connection(socket)), "MessageServer-connection");
            } catch (IOException e) {
                // closed by stop(), or a failed accept
            }
        }
    }

    /** Reads '0' + 4 length chars + packet, again and again; bad framing ends the connection. */
    private void serve(Connection connection) {
        connections.add(connection);
        try (Socket socket = connection.socket) {
            connection.out = socket.getOutputStream();
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String header;
            while ((header = read(in, 5)) != null && header.charAt(0) == '0') {
                int length = 0;
                for (int i = 1; i < 5; i++) {
                    length = length << 4 | (header.charAt(i) - 'a');
                }
                String packet = read(in, length);
                JsonObject message = packet == null ? null : decode(packet);
                if (message != null) {
                    handle(connection, message);
                }
            }
        } catch (IOException | RuntimeException e) {
            // dropped, or garbage on the wire
        } finally {
            connections.remove(connection);
        }
    }

    private synchronized void handle(Connection connection, JsonObject message) {
        if (message.has("target")) {
            String target = message.get("target").getAsString();
            Mailbox mailbox = mailbox(target);
            // A put resent because its ack was lost is acked again but stored once.
            boolean stored = mailbox.messages.stream().anyMatch(m ->
                same(m, message, "from") && same(m, message, "id") && same(m, message, "tik"));
            if (!stored) {
                JsonObject copy = message.deepCopy();
                copy.addProperty("tok", mailbox.base + mailbox.messages.size() + 1);
                mailbox.messages.add(copy);
                for (Connection peer : connections) {
                    if (target.equals(peer.address)) {
                        peer.send(copy);
                    }
                }
            }
            if (message.has("tik")) {
                JsonObject ack = new JsonObject();
                ack.add("ack", message.get("tik"));
                connection.send(ack);
            }
        } else if (message.has("action") && "bind".equals(message.get("action").getAsString())) {
            connection.address = message.get("uid").getAsString();
            Mailbox mailbox = mailbox(connection.address);
            long savepoint = Math.max(number(message.get("fetch")), mailbox.base);
            JsonObject set = new JsonObject();
            set.addProperty("set", savepoint);
            connection.send(set);
            sendAfter(connection, mailbox, savepoint);
        } else if (message.has("fetch") && connection.address != null) {
            sendAfter(connection, mailbox(connection.address), number(message.get("fetch")));
        }
    }

    private void sendAfter(Connection connection, Mailbox mailbox, long tok) {
        for (JsonObject stored : mailbox.messages) {
            if (stored.get("tok").getAsLong() > tok) {
                connection.send(stored);
            }
        }
    }

    private Mailbox mailbox(String address) {
        return mailboxes.computeIfAbsent(address, a -> new Mailbox());
    }

    /** '1' + HMAC hex + '2' + public key + 13-digit millis + '3' + Base64 (-_. for +/=) JSON. */
    private JsonObject decode(String packet) {
        if (packet.length() < 1 + 40 + 47 || packet.charAt(0) != '1') {
            return null;
        }
        String signed = packet.substring(41);
        byte[] hash = packet.substring(1, 41).toLowerCase(Locale.ROOT).getBytes(StandardCharsets.US_ASCII);
        if (!MessageDigest.isEqual(hash, hmac(signed).getBytes(StandardCharsets.US_ASCII))
            || signed.charAt(0) != '2' || !signed.startsWith(publicKey, 1) || signed.charAt(46) != '3') {
            return null;
        }
        String body = signed.substring(47).replace('-', '+').replace('_', '/').replace('.', '=');
        return JsonParser.parseString(new String(Base64.getDecoder().decode(body), StandardCharsets.UTF_8))
            .getAsJsonObject();
    }

    private byte[] encode(JsonObject message) {
        String body = Base64.getEncoder().encodeToString(message.toString().getBytes(StandardCharsets.UTF_8))
            .replace('+', '-').replace('/', '_').replace('=', '.');
        String signed = "2" + publicKey + System.currentTimeMillis() + "3" + body;
        String packet = "1" + hmac(signed) + signed;
        int n = packet.length();
        String header = "0" + (char) ('a' + (n >> 12 & 15)) + (char) ('a' + (n >> 8 & 15))
            + (char) ('a' + (n >> 4 & 15)) + (char) ('a' + (n & 15));
        return (header + packet).getBytes(StandardCharsets.UTF_8);
    }

    private String hmac(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(privateKey, "HmacSHA1"));
            return HexFormat.of().formatHex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A fetch is a number from the aldaza module (possibly written as 5.0 or 1.7E12) and a string
     * from the outbox module.
     */
    private static long number(JsonElement value) {
        return new BigDecimal(value.getAsString()).longValue();
    }

    private static boolean same(JsonObject a, JsonObject b, String key) {
        return a.has(key) && b.has(key) && a.get(key).equals(b.get(key));
    }

    private static String read(InputStream in, int n) throws IOException {
        byte[] bytes = in.readNBytes(n);
        return bytes.length < n ? null : new String(bytes, StandardCharsets.ISO_8859_1);
    }

    private static void daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
    }

    private static void close(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
