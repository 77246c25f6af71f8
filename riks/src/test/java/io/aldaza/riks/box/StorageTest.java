/*
 * Tests three storage helpers: an adapter that turns a callback-driven whitelist check and a
 * new-key listener into blocking calls, a per-user file store, and password-protected
 * serialization. Each test writes only under the JUnit temporary directory, and the class-level
 * timeout fails any test that blocks longer than 60 seconds.
 */
package io.aldaza.riks.box;

import io.aldaza.riks.util.EncryptedSerialization;
import io.aldaza.util.Crypto;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

@Timeout(60)
class StorageTest {

    @TempDir
    File dir;

    @Test
    void adapterWaitsForTheCallback() throws Exception {
        CompletableFuture<String> newKey = new CompletableFuture<>();
        // The check answers on a separate thread after about 200 ms, so the assertions below pass
        // only if allowedForKey blocks until the callback arrives: true for bob in ns, false for
        // eve.
        AsynchronousWhitelistAdapter whitelist = new AsynchronousWhitelistAdapter((uid, namespace, keyId, callback) -> new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ignored) {
            }
            callback.callback(uid.equals("bob") && namespace.equals("ns"));
        }).start(), newKey::complete);
        assertTrue(whitelist.allowedForKey("bob", "ns", "k"));
        assertFalse(whitelist.allowedForKey("eve", "ns", "k"));
        whitelist.newKey("k2");
        // The bounded wait fails the test after 10 seconds if the new key is never forwarded to
        // the listener.
        assertEquals("k2", newKey.get(10, TimeUnit.SECONDS));
    }

    @Test
    void riksFileStorageSavesAndLoads() throws Exception {
        RiksFileStorage storage = new RiksFileStorage("u1", new File(dir, "base").getPath());
        assertTrue(storage.save("value", "tag"));
        assertEquals("value", storage.load("tag"));
        // The user id and the tag form the file name under the base path, so uid u1 and tag "tag"
        // give base/u1.tag.
        assertTrue(new File(dir, "base/u1.tag").exists());
    }

    @Test
    void encryptedSerializationNeedsThePassword() throws Exception {
        Crypto.init();
        String path = new File(dir, "vault/object").getPath();
        assertTrue(EncryptedSerialization.save("value", path, "right"));
        assertEquals("value", EncryptedSerialization.load(String.class, path, "right"));
        // Any exception type is accepted, but load must throw rather than return a value when the
        // password is wrong.
        assertThrows(Exception.class, () -> EncryptedSerialization.load(String.class, path, "wrong"));
    }

}
