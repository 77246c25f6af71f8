/*
 * Unit checks of the util classes: Base64 and hex round trips, authenticated encryption that
 * refuses altered data, ECDSA signatures, and ECDH agreement, including agreement from two threads
 * at once.
 */
package io.aldaza.util;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class UtilTest {

    @Test
    void base64AndHexRoundTrip() {
        byte[] data = {0, -1, 42, 7};
        // Base64 pads 4 bytes to 8 characters with "=="; hex encodes in lower case, but decode
        // also accepts upper case.
        assertEquals("AP8qBw==", Base64.encode(data));
        assertArrayEquals(data, Base64.decode(Base64.encode(data)));
        assertEquals("00ff2a07", Hex.encode(data));
        assertArrayEquals(data, Hex.decode("00FF2A07"));
    }

    @Test
    void gcmRoundTripsAndRefusesTampering() {
        byte[] key = Random.generateRandom(32);
        byte[] nonce = Random.generateRandom(12);
        byte[] aad = "aad".getBytes(StandardCharsets.UTF_8);
        // A 32-byte key and a 12-byte nonce, with the same 128 and AAD passed to both encrypt and
        // decrypt.
        byte[] sealed = Crypto.encrypt("secret".getBytes(StandardCharsets.UTF_8), key, nonce, 128, aad);
        assertEquals("secret", new String(Crypto.decrypt(sealed, key, nonce, 128, aad), StandardCharsets.UTF_8));
        // Flipping one bit makes decrypt throw IllegalArgumentException instead of returning
        // altered text.
        sealed[0] ^= 1;
        assertThrows(IllegalArgumentException.class, () -> Crypto.decrypt(sealed, key, nonce, 128, aad));
    }

    @Test
    void ecdsaSignsAndEcdhAgrees() throws Exception {
        KeyPair alice = Crypto.generateKeyPair();
        KeyPair bob = Crypto.generateKeyPair();
        byte[] data = "data".getBytes(StandardCharsets.UTF_8);
        // Keys are passed as encoded bytes, not as Key objects.
        byte[] signature = Crypto.sign(data, alice.getPrivate().getEncoded());
        assertTrue(Crypto.verify(data, signature, alice.getPublic().getEncoded()));
        // Checking against the wrong public key returns false rather than throwing.
        assertFalse(Crypto.verify(data, signature, bob.getPublic().getEncoded()));

        // Each side combines its own private key with the other side's public key, and both must
        // get the same 32 bytes.
        byte[] ab = Crypto.agree(bob.getPublic().getEncoded(), alice.getPrivate().getEncoded());
        byte[] ba = Crypto.agree(alice.getPublic().getEncoded(), bob.getPrivate().getEncoded());
        assertArrayEquals(ab, ba);
        assertEquals(32, ab.length);

        // Two threads agreeing at once, each from its own side, both get the shared secret.
        AtomicInteger wrong = new AtomicInteger();
        // Each thread runs 500 agreements, and every mismatch or exception adds to wrong, so any
        // interference between the threads shows as a non-zero count.
        Thread[] threads = new Thread[2];
        for (int t = 0; t < 2; t++) {
            KeyPair own = t == 0 ? alice : bob;
            KeyPair peer = t == 0 ? bob : alice;
            threads[t] = new Thread(() -> {
                for (int i = 0; i < 500; i++) {
                    try {
                        if (!Arrays.equals(ab, Crypto.agree(peer.getPublic().getEncoded(), own.getPrivate().getEncoded())))
                            wrong.incrementAndGet();
                    } catch (Exception e) {
                        wrong.incrementAndGet();
                    }
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals(0, wrong.get());
    }

}
