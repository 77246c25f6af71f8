/*
 * Frames signed messages for the message service and turns its replies into an ordered stream with
 * no gaps for the notifier. Outgoing messages go through Transport.put into the shared queue.
 * Those carrying a tik stay queued after sending until an ack with that tik prunes them, so a
 * reconnect resends them after a fresh bind. Incoming messages are sorted into the cache by tok.
 * getClearCache then releases them in sequence order, advances sequence and fires the progress
 * callback, and share decodes each payload and hands it to the notifier.
 */
package io.aldaza.outbox;

import io.aldaza.Json;
import io.aldaza.Log;
import io.aldaza.Notifier;
import io.aldaza.util.Base64;

import java.util.LinkedList;
import java.util.List;

import static io.aldaza.outbox.Constants.*;

class Messenger extends Transport {
    @FunctionalInterface
    public interface Progress {
        void on();
    }

    private final Notifier notifier;
    private final String user;

    /**
     * Stays true until the first released message carrying a non-zero set value fixes sequence.
     */
    private boolean initializing = true;
    
    private Progress progress = null;

    /**
     * Highest event number released so far; sent as the fetch point in bind and probe messages.
     */
    private long sequence = 0;
    private long lastProbe = 0;

    Messenger(Notifier notifier, String host, int port, String apiKey, String user) {
        super(host, port, apiKey);
        this.notifier = notifier;
        this.user = user;
    }

    @Override
    String encodePacket(String data) {
        // The header is '0' plus the 16 bits of the length, one nibble per char counted from 'a'.
        // For example, length 300 (0x012C) gives "0abcm". Longer data can't be framed.
        if (data.length() > 0xffff)
            throw new IllegalArgumentException("Message is too long to send.");
        return '0' + new String(new char[]{
            (char)(((data.length() & 0xf000) >> 12) + 'a'),
            (char)(((data.length() & 0xf00) >> 8) + 'a'),
            (char)(((data.length() & 0xf0) >> 4) + 'a'),
            (char)((data.length() & 0x0f) + 'a')
        }) + data;
    }

    @Override
    String decodePacket(String data) {
        return data;
    }

    @Override
    int getHeaderLength(String buffer) {
        return 5;
    }

    @Override
    int getPacketLength(String buffer) {
        // Returns 0 when the frame does not start with '0'. For example "0aabk" reads nibbles 0,
        // 0, 1, 10, giving length 26.
        if (buffer.charAt(0) != '0') { return 0; }
        int length = buffer.charAt(1) - 'a';
            length = (length << 4) | (buffer.charAt(2) - 'a');
            length = (length << 4) | (buffer.charAt(3) - 'a');
            length = (length << 4) | (buffer.charAt(4) - 'a');
        return length;
    }

    @Override
    public void onInput(String input) {
        // onConnect here does not set connected, so the first input after a connect marks the link
        // live, stops the reconnect loop and schedules a probe.
        if (!connected) {
            Log.info("Message service connected.");
            connected = true;
            cancel();
            resetProbe();
        }
        super.onInput(input);
    }

    @Override
    void share() {
        // Messages without a payload are released and consumed by getClearCache but never reach
        // the notifier.
        for (Json message : getClearCache()) {
            if (message.has(KEY_PAYLOAD)) {
                byte[] payload = Base64.decode(message.get(KEY_PAYLOAD).toString());
                message.remove(KEY_PAYLOAD);

                notifier.notify(payload, message);
            }
        }
    }

    @Override
    public void onConnect() {

        // Does not call the Transport version. Only this method rebuilds the queue, with a single
        // bind first.
        resetBuffer();

        // Remove previous bind message
        for (int i = 0; i < queue.size();) {
            if (queue.get(i).has(KEY_ACTION) &&
                ACTION_BIND.equals(queue.get(i).get(KEY_ACTION).toString())) {
                queue.remove(i);
            } else {
                i++;
            }
        }

        // Rebind
        queue.add(0, new Json() {{
            set(KEY_ACTION, ACTION_BIND);
            set(KEY_UID, user);
            set(KEY_FETCH, sequence);
        }});

        // Rewinding resends every message still queued, which after truncateQueue means those with
        // a tik not yet acked.
        position = 0;
        write();
    }

    private void add(Json message) {
        put(message);
    }

    public void add(byte[] payload, Json message) {
        put(new Json(message)
            .set(KEY_PAYLOAD, Base64.encode(payload)));
    }

    @Override
    protected void appendCache(Json message) {
        // Acks never enter the cache. They only drop queued messages whose tik matches.
        if (message.has(KEY_ACK)) {
            pruneQueue(message.get(KEY_ACK).toLong());
        } else {
            long tok = extractTok(message);

            // Keeps the cache sorted by tok. A message with an equal tok replaces the cached one
            // only when it has a non-zero set, and is otherwise dropped.
            for (int i = 0; ; i++) {
                if (i == cache.size()) {
                    cache.addLast(message);
                    break;
                }

                long cacheTok = extractTok(cache.get(i));
                if (tok < cacheTok) {
                    cache.add(i, message);
                    break;
                } else if (tok == cacheTok) {
                    if (message.has(KEY_SET) && message.get(KEY_SET).toLong() != 0) {
                        cache.set(i, message);
                    }
                    // else drop message since it is a duplicate
                    break;
                }
            }
        }
    }

    private long extractTok(Json message) {
        if (message.has(KEY_TOK)) {
            return message.get(KEY_TOK).toLong();
        } else if (message.has(KEY_SEQ)) {
            return message.get(KEY_SEQ).toLong();
        }
        return 0;
    }

    private void pruneQueue(long tik) {
        for (int i = 0; i < queue.size();) {
            if (queue.get(i).has(KEY_TIK) && tik == queue.get(i).get(KEY_TIK).toLong()) {
                queue.remove(i);
                // Keeps position pointing at the same unsent message after an earlier entry is
                // removed.
                if (i < position) {
                    position--;
                }
            } else {
                i++;
            }
        }
    }

    @Override
    public void truncateQueue() {
        // Unlike the Transport version, sent messages with a tik are kept until pruneQueue sees
        // their ack.
        for (int i = 0; i < position;) {
            if (!queue.get(i).has(KEY_TIK)) {
                queue.remove(i);
                position--;
            } else {
                i++;
            }
        }
    }

    @Override
    protected List<Json> getClearCache() {

        List<Json> copy = new LinkedList<>();
        while (!cache.isEmpty()) {

            Json message = cache.getFirst();
            long set = message.has(KEY_SET) ? message.get(KEY_SET).toLong() : 0;
            // A message without tok uses its set value as its event number.
            long tok = message.has(KEY_TOK) ? message.get(KEY_TOK).toLong() : set;
            // Ephemeral messages pass through without touching sequence.
            if (tok == 0 && set == 0) { // Ephemeral

            } else if (initializing) {
                // Before initialization, messages without a set are discarded, and the first with
                // one adopts it as sequence.
                if (set == 0) { cache.removeFirst(); continue; } // Waiting for first event.
                sequence = set;
                initializing = false;
            } else if (tok <= sequence) {
                cache.removeFirst();
                continue;
            } else if (tok != sequence + 1) {
                // A gap stops release and leaves the message cached until the missing event
                // arrives.
                break;
            } else if (message.has(KEY_END)) {
                sequence = message.get(KEY_END).toLong();
            } else {
                sequence++;
            }

            // Covers a tok one past the set value just adopted: set 5 with tok 6 leaves sequence
            // at 6.
            if ((tok != 0 || set != 0) && tok == sequence + 1) {
                sequence++;
            }
            copy.add(message);
            cache.removeFirst();
        }

        if (progress != null && !copy.isEmpty()) {
            progress.on();
        }
        return copy;
    }

    private void resetProbe() {
        final int delayMs = 2000;
        getEventLoop().post(delayMs, () -> {
            // Runs once, 2 seconds after the link goes live, asking the service to fetch from the
            // current sequence.
            if (connected && lastProbe <= System.currentTimeMillis() + delayMs) {
                lastProbe = System.currentTimeMillis();
                Json probe = new Json();
                probe.set(KEY_FETCH, sequence);
                add(probe);
            }
        });
    }

    long getSequence() {
        return sequence;
    }

    void setSequence(long seq) {
        sequence = seq;
    }

    void onProgress(Progress progress) {
        this.progress = progress;
    }
}
