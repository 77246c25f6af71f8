package io.aldaza.outbox;

import io.aldaza.Filter;
import io.aldaza.Inbox;
import io.aldaza.Json;
import io.aldaza.Log;
import io.aldaza.Notifier;

import java.util.UUID;
import java.util.function.Consumer;

import static io.aldaza.outbox.Constants.*;

/**
 * Sends payloads through a Messenger and delivers received ones to attached inboxes through a
 * shared Notifier.
 */
public class Outbox {
    public final static long HIST_TICKET_NO = 0;
    public final static long HIST_TICKET_YES = 1;

    private final Notifier notifier;
    private final Messenger messenger;
    private final APIClient apiClient;

    /**
     * A random 32-hex-char id per instance, stamped on every sent message.
     */
    private final String id = UUID.randomUUID().toString().replace("-", "");

    private final String address;
    private Consumer<Long> persistSavepoint = null;

    /**
     * Starts at 1; each put takes the next value as its tik. Acks and reply "re" fields are
     * matched against it.
     */
    private long nextTik = 1;

    /**
     * Create a new outbox.
     * @param address the address of this outbox
     * @param host the host of the aldaza server
     * @param port the port of the aldaza server
     * @param apiKey the api key to use for transfer operations
     */
    public Outbox(String address, String host, int port, String apiKey) {
        if (address == null) {
            throw new IllegalArgumentException("address cannot be null.");
        }

        if (host == null) {
            throw new IllegalArgumentException("host cannot be null.");
        }

        if (port < 0 || port > 65535) {
            throw new IllegalArgumentException("port must be between 0 and 65535.");
        }

        if (apiKey == null) {
            throw new IllegalArgumentException("apiKey cannot be null.");
        }

        // Transport splits the key into a 32-char public half and a 32-char private HMAC half.
        if (apiKey.length() != 64) {
            throw new IllegalArgumentException("apiKey is not a valid API key.");
        }

        this.address = address;

        notifier = new Notifier();
        messenger = new Messenger(notifier, host, port, apiKey, address);
        apiClient = new APIClient(notifier, host, port, apiKey, address);

        // After each delivered batch, the current sequence goes to the persister. A caller can
        // store it and later pass it back to startHistory.
        messenger.onProgress(() -> {
            if (persistSavepoint != null)
                persistSavepoint.accept(messenger.getSequence());
        });
    }

    public void attachInbox(Inbox inbox) {
        attachInbox(inbox, null);
    }

    public void attachInbox(Inbox inbox, Filter filter) {
        if (inbox == null) {
            throw new IllegalArgumentException("Inbox must not be null.");
        }

        Log.debug("Attaching inbox");

        notifier.addInbox(inbox, filter);
    }

    public void detachInbox(Inbox inbox) {
        detachInbox(inbox, null);
    }

    public void detachInbox(Inbox inbox, Filter filter) {
        if (inbox == null) {
            throw new IllegalArgumentException("Inbox must not be null.");
        }

        Log.debug("Detaching inbox");

        notifier.removeInbox(inbox, filter);
    }

    /**
     * Resumes any work temporarily halted.
     * @see Outbox#close()
     */
    public void start() {
        Log.info("Outbox resuming work");
        apiClient.start();
        messenger.start();
    }

    /**
     * Halts work. Can be resumed later.
     * @see Outbox#start()
     */
    public void close() {
        Log.info("Outbox resigning temporarily");
        apiClient.stop();
        messenger.stop();
    }

    public void startHistory() { startHistory(0L); }

    public void startHistory(long savepoint) {

        startHistory(savepoint, null);
    }

    public void startHistory(long savepoint, Consumer<Long> persistSavepoint) {

        // Read when the next bind or fetch probe is built, so setting it before start makes the
        // first connection fetch from it.
        messenger.setSequence(savepoint);
        this.persistSavepoint = persistSavepoint;
    }

    public void stopHistory() {

        // Only stops persisting; sequence tracking continues.
        persistSavepoint = null;
    }

    /**
     * Schedules the contents to be sent when a connection is established.
     *
     * @param address the address of the recipient
     * @param payload the contents to be sent
     */
    public void put(String address, byte[] payload) {
        put(address, payload, null, null);
    }

    /**
     * Schedules the contents to be sent when a connection is established.
     * @param address the address of the recipient
     * @param payload the contents to be sent
     * @param message metadata attached to the contents
     */
    public void put(String address, byte[] payload, Json message) {
        put(address, payload, message, null);
    }

    /**
     * Schedules the contents to be sent when a connection is established.
     * If an {@code inbox} is provided, it is attached with a filter that only accepts
     * responses referring to this message's tik.
     * @param address the address of the recipient
     * @param payload the contents to be sent
     * @param message metadata attached to the contents
     * @param inbox an inbox to attach as a filtered receiver of responses to this message
     */
    public void put(String address,
                    byte[] payload,
                    Json message,
                    Inbox inbox) {

        if (address == null) {
            throw new IllegalArgumentException("Recipient address must not be null.");
        }

        if (payload == null) {
            throw new IllegalArgumentException("Payload must not be null.");
        }

        if (message == null) {
            message = new Json();
        }

        Log.debug("Putting message to: %s.", address);

        final long tik = nextTik++;

        // These keys are set on the caller's object and replace any values it already had.
        message.set(KEY_FROM, this.address);
        message.set(KEY_TARGET, address);
        message.set(KEY_ID, id);
        message.set(KEY_TIK, tik);

        if (inbox != null) {
            // Accepts only replies whose "re" equals this put's tik.
            attachInbox(inbox, (replyPayload, reply) -> reply.has(KEY_RE)
                    && tik == reply.get(KEY_RE).toLong());
        }

        messenger.add(payload, message);
    }
}
