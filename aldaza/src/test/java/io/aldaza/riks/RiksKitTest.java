/*
 * Integration tests of RiksKit over the shared stubs. They cover loading the configuration from a
 * path, from a Json or from default.config; encrypting and decrypting messages with replay checks,
 * rekeying and restarting; key requests decided by a Whitelist and keys shared unasked; and a
 * grant from a 3.0.0 peer. All kits store under one JUnit temporary folder, one subfolder per uid,
 * with a replay window of 4 and key_relay_enabled set to false.
 */
package io.aldaza.riks;

import io.aldaza.AldazaException;
import io.aldaza.FileStorage;
import io.aldaza.Future;
import io.aldaza.Json;
import io.aldaza.TestStubs;
import io.aldaza.cryptobox.Cryptobox;
import io.aldaza.stubs.Stubs;
import io.aldaza.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import static io.aldaza.TestStubs.utf8;
import static io.aldaza.TestStubs.text;
import static io.aldaza.riks.Constants.*;
import static org.junit.jupiter.api.Assertions.*;

class RiksKitTest {

    @TempDir
    static File dir;
    private static Stubs stubs;

    @BeforeAll
    static void startStubs() throws Exception {
        stubs = TestStubs.start(false);
    }

    @AfterAll
    static void stopStubs() {
        stubs.stop();
    }

    /**
     * The window of 4 is what pushes an older message out of range after four newer ones in the
     * replay test.
     */
    private static Json config() {
        return TestStubs.config(stubs)
                .set("storage_path", new File(dir, "storage").getPath())
                .set("replay_protector_window_size", 4)
                .set("key_relay_enabled", false);
    }

    private static RiksKit kit(String uid, Whitelist whitelist) throws Exception {
        // Kits for the same uid share a folder, so a second kit reads what the first one stored.
        return new RiksKit(uid, "pw", whitelist, config(), new FileStorage(new File(dir, uid)));
    }

    /**
     * Turns the library Future into a CompletableFuture so the test can wait up to 20 seconds and
     * rethrow the original exception.
     */
    private static <T> T await(Future<T> future) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        future.then(result::complete).onError(result::completeExceptionally);
        try {
            return result.get(20, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    private static Message message(String secret) {
        return new Message(utf8(secret), utf8("immutable"), utf8("mutable"));
    }

    /**
     * Grants every request for any key.
     */
    private static final Whitelist ALLOW_ALL = (uid, keySpace, keyID) -> new Future<>(true);

    @Test
    void constructorsCheckConfigAndOpenStorage() throws Exception {
        Json config = config();
        File path = new File(dir, "kit.config");
        Files.writeString(path.toPath(), config.toEncoded());
        // The path constructor reads the same settings from the file just written.
        new RiksKit("path-user", "pw", ALLOW_ALL, path.getPath());
        new RiksKit("json-user", "pw", ALLOW_ALL, config);
        for (String uid : new String[]{"path-user", "json-user"}) {
            // Kits built from a config store under storage_path, in a folder named by the hex
            // SHA-256 of the uid, which holds .key.
            assertTrue(new FileStorage(new File(dir, "storage")).exists(io.aldaza.util.Hex.encode(io.aldaza.util.SHA256.hash(utf8(uid))) + "/.key"));
        }

        // The constructor without a config reads default.config from the working directory, so the
        // test writes it there and deletes it afterwards.
        File defaultConfig = new File("default.config");
        Files.writeString(defaultConfig.toPath(), config.toEncoded());
        try {
            new RiksKit("default-user", "pw", ALLOW_ALL);
        } finally {
            defaultConfig.delete();
        }

        config.remove("replay_protector_window_size");
        IllegalArgumentException missing = assertThrows(IllegalArgumentException.class, () -> new RiksKit("json-user", "pw", ALLOW_ALL, config));
        // A missing setting throws IllegalArgumentException with exactly this message.
        assertEquals("[Configuration] replay_protector_window_size is missing.", missing.getMessage());
    }

    @Test
    void ownMessagesDecryptAndReplaysAreRefusedUntilReset() throws Exception {
        RiksKit alice = kit("alice", ALLOW_ALL);
        // The kit must decrypt the messages it encrypted itself.
        byte[] first = await(alice.encryptMessage(message("one"), "space"));
        // A copy damaged on the way fails its signature check and leaves the nonce unused.
        Json damaged = Json.parse(first).set(DATA_IP, Base64.encode(utf8("damaged")));
        assertThrows(AldazaException.class, () -> await(alice.decryptMessage(damaged.toUTF8())));
        Message read = await(alice.decryptMessage(first));
        assertEquals("one", text(read.getSecretData()));
        assertArrayEquals(utf8("immutable"), read.getImmutableData());
        assertArrayEquals(utf8("mutable"), read.getMutableData());

        // A second decryption of the same message is a replay.
        assertThrows(ReplayException.class, () -> await(alice.decryptMessage(first)));
        // Resetting one key space, or all of them, lets the same message through once more.
        alice.resetReplayProtector("space");
        await(alice.decryptMessage(first));
        alice.resetReplayProtector();
        await(alice.decryptMessage(first));

        // Trace: unread takes some nonce n, and the next four messages take n+1 to n+4 and are
        // decrypted, so the window of 4 covers n+1 to n+4 and n falls just outside it.
        byte[] unread = await(alice.encryptMessage(message("two"), "space"));
        for (int i = 0; i < 4; i++) {
            await(alice.decryptMessage(await(alice.encryptMessage(message("more"), "space"))));
        }
        assertThrows(NonceOutsideReplayWindowException.class, () -> await(alice.decryptMessage(unread)));

        // rekey gives the space a new key with a different KEY_ID.
        alice.rekey("space");
        byte[] rekeyed = await(alice.encryptMessage(message("three"), "space"));
        assertNotEquals(Json.parse(first).get("KEY_ID").toString(), Json.parse(rekeyed).get("KEY_ID").toString());
        byte[] beforeRestart = await(alice.encryptMessage(message("four"), "space"));
        await(alice.decryptMessage(rekeyed));
        // A pause before another kit opens the same folder, leaving time for the state it reads
        // below to be written.
        Thread.sleep(500);

        RiksKit restarted = kit("alice", ALLOW_ALL);
        // The restarted kit still decrypts a message it never read, but refuses rekeyed, which was
        // decrypted before the restart.
        assertEquals("four", text(await(restarted.decryptMessage(beforeRestart)).getSecretData()));
        assertThrows(ReplayException.class, () -> await(restarted.decryptMessage(rekeyed)));
    }

    @Test
    void peersGetKeysOnRequestOrPresharedAsTheWhitelistDecides() throws Exception {
        AtomicBoolean allow = new AtomicBoolean(true);
        // The whitelist grants only "peer", and only while allow is true.
        RiksKit sender = kit("sender", (uid, keySpace, keyID) -> new Future<>(allow.get() && uid.equals("peer")));
        RiksKit peer = kit("peer", ALLOW_ALL);
        RiksKit stranger = kit("stranger", ALLOW_ALL);

        byte[] encrypted = await(sender.encryptMessage(message("asked"), "space"));
        // The peer gets the key by asking the sender, while the stranger is refused with
        // DeniedException.
        assertEquals("asked", text(await(peer.decryptMessage(encrypted)).getSecretData()));
        assertThrows(DeniedException.class, () -> await(stranger.decryptMessage(encrypted)));

        sender.rekey("channel");
        byte[] presharedKey = await(sender.encryptMessage(message("key"), "channel"));
        // preshareKey sends one key chosen by its KEY_ID, and preshareChannel sends the key of a
        // whole key space.
        sender.preshareKey("peer", Json.parse(presharedKey).get("KEY_ID").toString());
        sender.rekey("other");
        byte[] presharedChannel = await(sender.encryptMessage(message("channel"), "other"));
        sender.preshareChannel("peer", "other");
        // Presharing sends the keys unasked; once they have arrived the sender denies every request.
        Thread.sleep(2000);
        allow.set(false);
        assertEquals("key", text(await(peer.decryptMessage(presharedKey)).getSecretData()));
        assertEquals("channel", text(await(peer.decryptMessage(presharedChannel)).getSecretData()));

        // A preshared key is kept in .riks, so the peer's kit started again still holds it.
        byte[] again = await(sender.encryptMessage(message("again"), "channel"));
        // allow is false by now, so a new kit for peer can only decrypt this with the channel key
        // it already holds.
        assertEquals("again", text(await(kit("peer", ALLOW_ALL).decryptMessage(again)).getSecretData()));
    }

    @Test
    void aKeyGrantedByA3_0PeerWithoutKeySpaceIsStored() throws Exception {
        // These boxes are plain Cryptobox objects, so the old peer's grant is built and signed by
        // hand.
        Cryptobox old = new Cryptobox("old-peer", "pw", config(), new FileStorage(new File(dir, "old-peer")));
        Cryptobox reader = new Cryptobox("reader", "pw", config(), new FileStorage(new File(dir, "reader")));
        SymKeyCache cache = new SymKeyCache(new FileStorage(new File(dir, "reader-keys")).open(CACHE_FILE), "pw");
        SymKey granted = new SymKey("space");
        String key = Base64.encode(granted.getKey());
        // The signed text joins the action, version, result, key ID, sender and Base64 key, with
        // no key space.
        byte[] signature = old.sign(utf8(ACCESS_RESP + "3.0.0" + RESULT_POS_VAL + granted.getKeyID() + "old-peer" + key));
        // The response is passed straight to onResponse, with no network step.
        new KeySharer("reader", reader, cache, ALLOW_ALL, false).onResponse(new Json().set(ACTION, ACCESS_RESP).set(VERSION, "3.0.0")
                .set(ACCESS_RESULT, RESULT_POS_VAL).set(SENDER, "old-peer").set(KEY_ID, granted.getKeyID()).set(KEY, key)
                .set(SIGNATURE, Base64.encode(signature)));
        // The granted key must be stored among the external keys under its key ID.
        assertArrayEquals(granted.getKey(), cache.getExternalKeys().get(granted.getKeyID()).get().getKey());
    }

}
