/*
 * Integration tests of Cryptobox against the in-process stubs. They cover registration and
 * reloading the key from the storage folder, encryption and signatures between peers, the peer
 * public-key cache in .pep with its expiry and recovery from an interrupted save, and delivery
 * through attached inboxes. Most tests share the stubs started in start, and a test that stops a
 * server starts its own. Every box gets a new folder from dir, so runs do not share state.
 */
package io.aldaza.cryptobox;

import io.aldaza.AldazaException;
import io.aldaza.FileStorage;
import io.aldaza.Future;
import io.aldaza.Inbox;
import io.aldaza.Json;
import io.aldaza.Storage;
import io.aldaza.TestStubs;
import io.aldaza.stubs.Stubs;
import io.aldaza.util.Hex;
import io.aldaza.util.SHA256;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import static io.aldaza.TestStubs.*;
import static org.junit.jupiter.api.Assertions.*;

@Timeout(120)
class CryptoboxTest {
    private static Stubs stubs;

    @BeforeAll
    static void start() throws Exception {
        stubs = TestStubs.start(false);
    }

    @AfterAll
    static void stop() {
        stubs.stop();
    }

    /**
     * Every box uses the password "pw"; a different password on an existing folder makes the
     * constructor throw, as the first test shows.
     */
    private static Cryptobox box(String uid, File dir, Stubs stubs) throws Exception {
        return new Cryptobox(uid, "pw", config(stubs), new FileStorage(dir));
    }

    /**
     * get is called first so that the future has settled before onError is attached. The handler
     * is expected to run at once, so error[0] is set before the return and stays null when the
     * future succeeded.
     */
    private static Exception error(Future<?> future) {
        future.get();
        Exception[] error = new Exception[1];
        future.onError(e -> error[0] = e);
        return error[0];
    }

    @Test
    void firstRunRegistersLaterRunsLoadTheKeyWithTheSamePassword() throws Exception {
        File dir = dir("carol");
        Cryptobox first = box("carol", dir, stubs);
        // The first construction registers and writes .key; the second must read the same file
        // unchanged instead of registering again.
        byte[] key = Files.readAllBytes(new File(dir, ".key").toPath());
        Cryptobox second = box("carol", dir, stubs);
        assertArrayEquals(key, Files.readAllBytes(new File(dir, ".key").toPath()));
        // A signature from the reloaded box verifies through the first box, so both hold the same
        // key pair.
        assertTrue(first.verify(utf8("data"), second.sign(utf8("data")), "carol"));
        // A wrong password on an existing .key fails with IOException.
        assertThrows(IOException.class, () -> new Cryptobox("carol", "wrong", config(stubs), new FileStorage(dir)));
    }

    @Test
    void peersDecryptWhatIsEncryptedForThemAndRefuseAlteredEnvelopes() throws Exception {
        Cryptobox dave = box("dave", dir("dave"), stubs);
        Cryptobox erin = box("erin", dir("erin"), stubs);
        byte[] envelope = dave.encrypt("erin", utf8("secret")).get();
        assertEquals("secret", text(erin.decrypt("dave", envelope).get()));

        // Only VERSION changes, and the expected AldazaException shows that an unknown version is
        // refused.
        Json otherVersion = Json.parse(envelope).set("VERSION", "2.0.0");
        assertInstanceOf(AldazaException.class, error(erin.decrypt("dave", otherVersion.toUTF8())));
        StringBuilder cipherText = new StringBuilder(Json.parse(envelope).get("CIPHER_TEXT").toString());
        // Character 10 of the Base64 cipher text becomes 'B' if it was 'A' and 'A' otherwise, so
        // it always differs; any error counts as a pass.
        cipherText.setCharAt(10, cipherText.charAt(10) == 'A' ? 'B' : 'A');
        Json altered = Json.parse(envelope).set("CIPHER_TEXT", cipherText.toString());
        assertNotNull(error(erin.decrypt("dave", altered.toUTF8())));
    }

    @Test
    void verifiesWithPeerKeysKeptInPepOnceTheKeyServerIsGone() throws Exception {
        // This test uses its own stubs because it stops their key server, and the shared stubs
        // must keep running.
        Stubs own = TestStubs.start(false);
        File dir = dir("frank");
        Cryptobox frank = box("frank", dir, own);
        Cryptobox grace = box("grace", dir("grace"), own);
        byte[] data = utf8("signed");
        byte[] signature = grace.sign(data);
        assertTrue(frank.verify(data, signature, "grace"));
        assertFalse(frank.verify(data, grace.sign(utf8("other")), "grace"));
        // An unregistered uid makes verify throw PublicKeyLookupException instead of returning
        // false.
        assertThrows(PublicKeyLookupException.class, () -> frank.verify(data, signature, "nobody"));

        // From here on, grace's key can only come from the copy kept in frank's .pep.
        own.keyServer().stop();
        // .pep is written on a worker thread, so a box built again may need a moment to find it.
        boolean verified = false;
        // Up to 50 tries, 100 ms apart, give the worker about five seconds to finish writing.
        for (int i = 0; i < 50 && !verified; i++) {
            try {
                verified = box("frank", dir, own).verify(data, signature, "grace");
            } catch (PublicKeyLookupException e) {
                Thread.sleep(100);
            }
        }
        assertTrue(verified);
        own.stop();
    }

    @Test
    void peerKeysAreFetchedAgainOnceTheCacheExpires() throws Exception {
        // An expiration of 0 makes a cached peer key stale at once, so every verify fetches it
        // again.
        Cryptobox lena = new Cryptobox("lena", "pw", config(stubs).set("kds_cache_expiration", 0), new FileStorage(dir("lena")));
        // Each call to dir gives a new folder, so mike registers twice with different keys, and
        // the second verify passes only if lena fetches the new key.
        assertTrue(lena.verify(utf8("data"), box("mike", dir("mike"), stubs).sign(utf8("data")), "mike"));
        // mike registers again with new keys.
        assertTrue(lena.verify(utf8("data"), box("mike", dir("mike"), stubs).sign(utf8("data")), "mike"));
    }

    /**
     * A save that stops at its header backup, as a process killed there would, leaves the main
     * header in force, so the entries saved before it still load.
     */
    @Test
    void aSaveCutShortAtItsHeaderBackupKeepsTheEarlierEntries() throws Exception {
        // Registers nora and otto at the key server so the cache below has two keys to fetch.
        box("nora", dir("nora"), stubs);
        box("otto", dir("otto"), stubs);
        File dir = dir("pep");
        // The real .pep stream: the proxy below wraps it, and it is opened again afterwards to
        // check what was saved.
        Storage.Stream pep = new FileStorage(dir).open(".pep");
        AtomicInteger copies = new AtomicInteger();
        CountDownLatch cut = new CountDownLatch(1);
        // create and the first save copy the header; the second save stops at its copy.
        Storage.Stream stopping = (Storage.Stream) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Storage.Stream.class}, (proxy, method, args) -> {
            // Every other call is passed through to pep; the third copy releases the latch and
            // fails with IOException instead of copying.
            if (method.getName().equals("copy") && copies.incrementAndGet() == 3) {
                cut.countDown();
                throw new IOException("stopped");
            }
            try {
                return method.invoke(pep, args);
            } catch (InvocationTargetException e) {
                // Unwraps the reflection wrapper so the cache sees the stream's own exception.
                throw e.getCause();
            }
        });
        // The lookup trusts the stubs' root, read from the PEM file the stubs wrote.
        PublicKeyLookup lookup = new PublicKeyLookup("localhost", stubs.keyServer().port(), KDS_KEY,
            CertificateParser.fromPEM(Files.readString(stubs.rootPem().toPath())));
        PublicKeyCache cache = new PublicKeyCache(lookup, 86400, stopping, "pw");
        // Fetching nora and then otto starts two saves; await blocks until the second one reaches
        // its failing copy.
        cache.fetch(Hex.encode(SHA256.hash(utf8("nora"))));
        cache.fetch(Hex.encode(SHA256.hash(utf8("otto"))));
        cut.await();
        // A new cache reading the same file must find nora, whose save finished before the cut.
        PublicKeyCache loaded = new PublicKeyCache(lookup, 86400, new FileStorage(dir).open(".pep"), "pw");
        assertTrue(loaded.getVerificationKeys().has(Hex.encode(SHA256.hash(utf8("nora")))));
    }

    @Test
    void putsReachThePeersInboxesThatAcceptThem() throws Exception {
        Cryptobox heidi = box("heidi", dir("heidi"), stubs);
        Cryptobox ivan = box("ivan", dir("ivan"), stubs);
        BlockingQueue<String> all = new LinkedBlockingQueue<>();
        BlockingQueue<String> yes = new LinkedBlockingQueue<>();
        // This inbox takes every message; options carries the sender under "from", which is the
        // hex SHA-256 of its uid, as checked below.
        Inbox allInbox = (payload, options) -> all.add(text(payload) + " from " + options.get("from"));
        ivan.attachInbox(allInbox);
        // The second lambda is a filter, so this inbox only gets payloads that start with "yes".
        ivan.attachInbox((payload, options) -> yes.add(text(payload)), (payload, options) -> text(payload).startsWith("yes"));
        heidi.start();
        ivan.start();
        heidi.put("ivan", utf8("no 1"));
        heidi.put("ivan", utf8("yes 2"));
        // The address is the hash of the uid, not the uid itself.
        String from = " from " + Hex.encode(SHA256.hash(utf8("heidi")));
        assertEquals("no 1" + from, poll(all));
        assertEquals("yes 2" + from, poll(all));
        assertEquals("yes 2", poll(yes));

        // Once allInbox is detached, only the filtered inbox remains, so "yes 3" reaches yes and
        // all stays empty.
        ivan.detachInbox(allInbox);
        heidi.put("ivan", utf8("yes 3"));
        assertEquals("yes 3", poll(yes));
        assertTrue(all.isEmpty());
        heidi.close();
        ivan.close();
    }

    @Test
    void repliesReachThePutsInboxDecryptedAndFailedPutsTheFailureCallback() throws Exception {
        Cryptobox judy = box("judy", dir("judy"), stubs);
        Cryptobox kim = box("kim", dir("kim"), stubs);
        // kim answers every message with a put back to judy, setting "re" to the incoming "tik" so
        // the answer can be matched to judy's original put.
        kim.attachInbox((payload, options) -> kim.put("judy", utf8("re " + text(payload)), new Json().set("re", options.get("tik").toLong())));
        BlockingQueue<String> replies = new LinkedBlockingQueue<>();
        BlockingQueue<Exception> failures = new LinkedBlockingQueue<>();
        judy.start();
        kim.start();
        // The fourth argument receives the decrypted reply and the fifth any failure; null means
        // no extra options.
        judy.put("kim", utf8("please answer"), null, (payload, options) -> replies.add(text(payload)), failures::add);
        assertEquals("re please answer", poll(replies));

        // "nobody" has no registered key, so the put reports PublicKeyLookupException through the
        // failure callback instead of throwing here.
        judy.put("nobody", utf8("lost"), null, null, failures::add);
        assertInstanceOf(PublicKeyLookupException.class, poll(failures));
        judy.close();
        kim.close();
    }
}
