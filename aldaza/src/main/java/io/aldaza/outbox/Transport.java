/*
 * Runs a reconnecting, signed and framed message link over an IOWrapper and its event loop,
 * leaving framing and delivery to subclasses. Outgoing messages are queued on the loop and written
 * one at a time from position, each signed with HMAC-SHA1 under the private half of the API key.
 * Incoming text is buffered, split into frames, verified and decoded, then passed to appendCache
 * and share. Reconnect attempts are governed by looperCount, whose parity tells whether a loop is
 * live, and start, stop, cancel and connect all depend on that encoding.
 */
package io.aldaza.outbox;

import io.aldaza.Json;
import io.aldaza.Log;
import io.aldaza.util.Base64;
import io.aldaza.util.Hex;
import io.aldaza.util.HmacSHA1;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import static io.aldaza.outbox.Constants.*;

abstract class Transport implements IOListener {
    final String host;
    final int port;

    final LinkedList<Json> queue = new LinkedList<>();
    final LinkedList<Json> cache = new LinkedList<>();

    boolean connected = false;

    private final IOWrapper ioWrapper = new IOWrapper(this);

    private final String publicAPIKey;
    private final String privateAPIKey;

    private boolean writing = false;

    /**
     * -1 means stopped. An odd value is the id of the live reconnect loop, and an even value means
     * no loop is running.
     */
    private int looperCount = -1;

    /**
     * Index of the next queue entry to write; entries before it have been sent.
     */
    int position = 0;

    private String buffer = "";

    private int headerLength = 0;
    private int packetLength = 0;

    Transport(String host, int port, String apiKey) {
        this.host = host;
        this.port = port;

        // The 64-character key splits into a 32-character public half sent in each message and a
        // private half used only as the HMAC key.
        publicAPIKey = apiKey.substring(0, 32);
        privateAPIKey = apiKey.substring(32, 64);
    }

    @Override
    public void onInput(String input) {
        buffer += input;
        // Each pass fills in one piece: header length, then packet length, then once the whole
        // frame is buffered it decodes it and trims the buffer.
        while (!buffer.isEmpty() && buffer.length() >= headerLength + packetLength) {
            if (headerLength == 0) {
                headerLength = getHeaderLength(buffer);
            } else if (packetLength == 0) {
                packetLength = getPacketLength(buffer);
            } else {
                String data = decodePacket(buffer.substring(headerLength, headerLength + packetLength));

                Json message = decodeMessage(data);
                if (message.has(KEY_ERROR)) {
                    Log.error(message.get(KEY_ERROR).toString());
                } else {
                    appendCache(message);
                }

                buffer = buffer.substring(headerLength + packetLength);
                headerLength = 0;
                packetLength = 0;
            }
        }

        // Runs after every input, even one that completed no frame.
        share();
    }

    private String encodeMessage(Json message) {

        String data = Base64.encode(message.toEncoded()
            .getBytes(StandardCharsets.UTF_8));

        // Swaps the Base64 characters '+', '/' and '=' for '-', '_' and '.', which decodeMessage
        // reverses.
        data = data.replace('+', '-')
            .replace('/', '_')
            .replace('=', '.');

        data = '2' + publicAPIKey + System.currentTimeMillis() + '3' + data;
        // The signature covers everything after it: '2', the public key, the send time in
        // milliseconds, '3' and the data.
        data = '1' + Hex.encode(HmacSHA1.hash(data.getBytes(StandardCharsets.UTF_8),
            privateAPIKey.getBytes(StandardCharsets.UTF_8))) + data;

        return encodePacket(data);
    }

    private Json decodeMessage(String data) {

        // A shorter text cannot hold the '1', a 40-hex-digit SHA-1 MAC and the minimal signed
        // body.
        if (data.length() < 1 + 40 + 8 + 1 + 24) {
            return new Json()
                .set(KEY_ERROR, "Message is corrupted.");
        }
        if (data.charAt(0) != '1') {
            return new Json()
                .set(KEY_ERROR, "Message is missing hash.");
        }

        final String hash = data.substring(1, 41);
        final String computedHash = Hex.encode(HmacSHA1.hash(
            data.substring(41).getBytes(StandardCharsets.UTF_8),
            privateAPIKey.getBytes(StandardCharsets.UTF_8)));

        // Compares the hex digests regardless of letter case, in time that does not depend on
        // where the bytes differ.
        if (!MessageDigest.isEqual(
                hash.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8),
                computedHash.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8))) {
            return new Json()
                .set(KEY_ERROR, "Message hash doesn't match.");
        }

        data = data.substring(41);
        // 46 covers the '2', 32 public-key characters and a 13-digit millisecond stamp.
        if (data.charAt(0) == '2' && data.length() > 46) {
            data = data.substring(46);
        }
        if (data.charAt(0) == '3' && data.length() > 1) {
            data = data.substring(1);
        }

        data = data.replace('-', '+')
            .replace('_', '/')
            .replace('.', '=');

        return Json.parse(new String(Base64.decode(data), StandardCharsets.UTF_8));
    }

    abstract String encodePacket(String data);

    abstract String decodePacket(String data);

    abstract int getHeaderLength(String buffer);

    abstract int getPacketLength(String buffer);

    abstract void share();

    EventLoop getEventLoop() {

        return ioWrapper.getEventLoop();
    }

    List<Json> getClearCache() {

        List<Json> temp = new LinkedList<>(cache);
        // The base version releases every cached message at once, in arrival order.
        cache.clear();

        return temp;
    }

    void appendCache(Json message) {

        cache.add(message);
    }

    @Override
    public void onConnect() {
        connected = true;
        resetBuffer();
        // Stops the reconnect loop now that a connection exists.
        cancel();
        write();
    }

    @Override
    public void onDrop() {
        connected = false;
        connect();
    }

    /**
     * The loop that stop() ended runs again: runInBackground here revives it once it has ended,
     * and on the loop it takes back a stop that was posted before and has not ended it yet.
     */
    void start() {
        // The posted task runs on the loop once it is running: it marks the link startable and
        // begins connecting.
        ioWrapper.getEventLoop().post(() -> {
            ioWrapper.getEventLoop().runInBackground();
            looperCount = 0;
            connect();
        });
        ioWrapper.getEventLoop().runInBackground();
    }

    void stop() {
        ioWrapper.getEventLoop().post(() -> {
            looperCount = -1;
            ioWrapper.close();
        });
    }

    private void connect() {

        // Starts a loop only when none is live, moving looperCount to the next odd value, which
        // becomes that loop's id.
        if (looperCount >= 0 && looperCount % 2 == 0) {
            loop(++looperCount, 0);
        }
    }

    private void loop(final int id, final int it) {

        if (id != looperCount) { // Our loop has been cancelled
            return;
        }
        ioWrapper.connect(host, port);
        // The cast applies before multiplying, so the delay is whole seconds: it 0 to 7 waits 1000
        // ms, and it 8 waits 2000 ms since 1.1^8 is about 2.14.
        ioWrapper.getEventLoop().post((int) Math.pow(1.1, it) * 1000, () -> loop(id, it + 1));
    }

    void cancel() {
        if (looperCount >= 0) {
            // Moves an odd count to the next even one, so the live loop sees a mismatched id and
            // ends. An even or stopped count is left as is.
            looperCount += looperCount % 2;
        }
    }

    void put(Json message) {

        // Encoded once here, so a message too long to frame is refused to the caller and never
        // reaches the loop.
        encodeMessage(message);

        // The queue is only changed on the event loop, so the write below sees a consistent queue
        // and position.
        ioWrapper.getEventLoop().post(() -> {
            queue.add(message);
            if (connected) {
                write();
            }
        });
    }

    void write() {
        // Allows only one write in flight. Each completion writes the next entry, and a failure
        // leaves position unchanged so the entry is sent again later.
        if (!writing) {
            writing = true;
            if (position < queue.size()) {
                ioWrapper.write(encodeMessage(queue.get(position)), e -> {
                    if (e == null) {
                        position++;
                        truncateQueue();
                        writing = false;
                        write();
                    } else {
                        writing = false;
                    }
                });
            } else {
                writing = false;
            }
        }
    }

    void truncateQueue() {
        // Drops every sent message and restarts indexing at the new head.
        queue.subList(0, position).clear();
        position = 0;
    }

    /**
     * called whenever a new connection is established
     */
    void resetBuffer() {

        buffer = "";
        headerLength = 0;
        packetLength = 0;
    }
}
