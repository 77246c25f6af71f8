/*
 * Drives a four-slot window with consecutive nonces from one counter. A replay inside the window
 * is refused. A forward jump across the end of the array keeps slots it did not pass. A nonce four
 * behind the current one, a full window back, is rejected as out of range.
 */
package io.aldaza.riks.box;

import io.aldaza.riks.keys.Nonce;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ReplayProtectorTest {

    @Test
    void theWindowKeepsUsedNoncesAcrossTheNextNonceAndTheWrap() throws Exception {
        Nonce counter = new Nonce();
        Nonce[] nonce = new Nonce[6];
        for (int i = 0; i < nonce.length; i++) {
            nonce[i] = counter.increment();
        }
        ReplayProtector protector = new ReplayProtector(4);
        protector.check("k", nonce[0]);
        protector.check("k", nonce[1]);
        assertThrows(ReplayException.class, () -> protector.check("k", nonce[0]));
        protector.check("k", nonce[2]);
        // 5 wraps past the end of the array: slots 3 and 0 are cleared, slot 2 keeps nonce 2.
        protector.check("k", nonce[5]);
        assertThrows(ReplayException.class, () -> protector.check("k", nonce[2]));
        protector.check("k", nonce[4]);
        assertThrows(NonceOutsideReplayWindowException.class, () -> protector.check("k", nonce[1]));
    }

}
