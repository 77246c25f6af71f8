/*
 * Integration tests of Outbox over the shared stub message server, started without TLS. They cover
 * delivery with the sender and the put's options, replies that reach the callback of the put they
 * answer, delivery again after close and start, a message held for an address that was not
 * started, and resuming from a savepoint.
 */
package io.aldaza.outbox;

import io.aldaza.Json;
import io.aldaza.TestStubs;
import io.aldaza.stubs.Stubs;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import static io.aldaza.TestStubs.*;
import static org.junit.jupiter.api.Assertions.*;

@Timeout(120)
class OutboxTest {
    private static Stubs stubs;

    @BeforeAll
    static void start() throws Exception {
        stubs = TestStubs.start(false);
    }

    @AfterAll
    static void stop() {
        stubs.stop();
    }

    private static Outbox outbox(String address) {
        // Addresses here are plain names, passed to the server as given.
        return new Outbox(address, "localhost", stubs.messageServer().port(), MSG_KEY);
    }

    private static BlockingQueue<String> inbox(Outbox outbox) {
        BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        outbox.attachInbox((payload, options) -> queue.add(text(payload)));
        return queue;
    }

    @Test
    void putsReachThePeerRepliesReachThePutsInboxAndWaitingPeersGetTheirsOnStart() throws Exception {
        Outbox alice = outbox("alice");
        Outbox bob = outbox("bob");
        Outbox carol = outbox("carol");
        BlockingQueue<Json> atBob = new LinkedBlockingQueue<>();
        // bob records each message together with its options, then replies to the sender with "re"
        // set to that message's tik.
        bob.attachInbox((payload, options) -> {
            atBob.add(new Json(options).set("text", text(payload)));
            bob.put(options.get("from").toString(), utf8("re " + text(payload)), new Json().set("re", options.get("tik").toLong()));
        });
        BlockingQueue<String> first = new LinkedBlockingQueue<>();
        BlockingQueue<String> second = new LinkedBlockingQueue<>();
        alice.start();
        bob.start();
        // carol has not been started yet, so the server must hold this message until the end of
        // the test.
        alice.put("carol", utf8("while away"));
        // A put too long for the 16 bits of its frame header is refused, so the pings behind it
        // still arrive.
        assertThrows(IllegalArgumentException.class, () -> alice.put("bob", new byte[50000]));
        // Options given to put reach the receiver next to "from", as the "kind" check below shows.
        alice.put("bob", utf8("ping 1"), new Json().set("kind", "ping"), (payload, options) -> first.add(text(payload)));
        alice.put("bob", utf8("ping 2"), null, (payload, options) -> second.add(text(payload)));

        Json received = poll(atBob);
        assertEquals("ping 1", received.get("text").toString());
        assertEquals("alice", received.get("from").toString());
        assertEquals("ping", received.get("kind").toString());
        // The replies may arrive in either order; each poll waits on its own callback's queue.
        assertEquals("re ping 2", poll(second));
        assertEquals("re ping 1", poll(first));
        // Each reply reaches only the callback of the put it answers, and only once.
        assertTrue(first.isEmpty() && second.isEmpty());

        // Closed and started again, both deliver once more.
        atBob.clear();
        // The same objects are closed and then started again.
        alice.close();
        bob.close();
        alice.start();
        bob.start();
        alice.put("bob", utf8("ping 3"), null, (payload, options) -> first.add(text(payload)));
        assertEquals("ping 3", poll(atBob).get("text").toString());
        assertEquals("re ping 3", poll(first));

        // The server took "while away" before the pings, so it is stored by now.
        BlockingQueue<String> atCarol = inbox(carol);
        carol.start();
        assertEquals("while away", poll(atCarol));
        for (Outbox outbox : new Outbox[]{alice, bob, carol}) {
            outbox.close();
        }
    }

    @Test
    void anOutboxStartedFromASavepointGetsOnlyLaterMessages() throws Exception {
        Outbox erin = outbox("erin");
        Outbox dave = outbox("dave");
        AtomicLong savepoint = new AtomicLong();
        // dave starts from savepoint 0, and savepoint::set keeps the latest value passed to the
        // callback.
        dave.startHistory(0, savepoint::set);
        BlockingQueue<String> atDave = inbox(dave);
        erin.start();
        dave.start();
        erin.put("dave", utf8("one"));
        assertEquals("one", poll(atDave));
        dave.close();

        // The savepoint is read before "two" is put, since a close that has not yet taken effect
        // may still deliver it to dave and advance the savepoint past it.
        Outbox again = outbox("dave");
        // Starting from the stored savepoint means "one" is not delivered again, so the first
        // message this inbox gets is "two".
        again.startHistory(savepoint.get());
        erin.put("dave", utf8("two"));
        BlockingQueue<String> atDaveAgain = inbox(again);
        again.start();
        assertEquals("two", poll(atDaveAgain));
        erin.close();
        again.close();
    }
}
