/*
 * Checks ReplayProtector with a window of 4 nonces for each key: a nonce seen before throws
 * ReplayException, one too far below the highest seen throws NonceOutsideReplayWindowException,
 * each key has its own window, and reset clears one key or all keys.
 */
package io.aldaza.riks;

import io.aldaza.FileStorage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;

import static org.junit.jupiter.api.Assertions.*;

class ReplayProtectorTest {

    private static Nonce nonce(long value) {
        // The nonce is built from the 4-byte unsigned form of the value.
        return new Nonce(io.aldaza.Data.fromUnsignedInt(value));
    }

    @Test
    void windowRejectsReplaysAndTooOldNoncesUntilReset(@TempDir File dir) throws Exception {
        ReplayProtector protector = new ReplayProtector(4, new FileStorage(dir).open(".replay"), "pw");
        for (long n = 1; n <= 3; n++) {
            protector.check("k", nonce(n));
        }
        assertThrows(ReplayException.class, () -> protector.check("k", nonce(2)));
        protector.check("other", nonce(2));

        // With 9 as the highest, the window spans 6 to 9, so 5 is outside while 7, not seen yet,
        // is accepted.
        protector.check("k", nonce(9));
        assertThrows(NonceOutsideReplayWindowException.class, () -> protector.check("k", nonce(5)));
        protector.check("k", nonce(7));
        assertThrows(ReplayException.class, () -> protector.check("k", nonce(7)));

        protector.reset("k");
        protector.check("k", nonce(7));
        assertThrows(ReplayException.class, () -> protector.check("other", nonce(2)));
        protector.reset();
        protector.check("other", nonce(2));
    }

}
