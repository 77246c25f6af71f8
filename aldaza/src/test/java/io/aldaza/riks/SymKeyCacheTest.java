/*
 * Checks that SymKeyCache recovers after an interrupted write. A cache writes two keys for one
 * space to .riks, and the test sets two volatile flags in the file by hand. A new cache on the
 * same file must then give the first key with its key space, a nonce of 0 and the current key ID
 * the test expects, and a wrong password must fail.
 */
package io.aldaza.riks;

import io.aldaza.Data;
import io.aldaza.FileStorage;
import io.aldaza.Storage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;

import static org.junit.jupiter.api.Assertions.*;

class SymKeyCacheTest {

    /**
     * An interrupted header and nonce rewrite leave volatile flags set; load restores both from
     * their backups and still reads the entries behind them.
     */
    @Test
    void loadRestoresVolatileHeaderAndEntry(@TempDir File dir) throws Exception {
        Storage storage = new FileStorage(dir);
        Storage.Stream file = storage.open(".riks");
        SymKeyCache cache = new SymKeyCache(file, "pw");
        cache.rekey("space");
        awaitKeys(file, 1);
        SymKey first = cache.getCurrentKeys().get("space").get();
        // The increment happens only in memory; the reloaded nonce is expected to be 0.
        first.getNonce().increment();
        cache.rekey("space");
        awaitKeys(file, 2);

        // Writing 1 at offsets 0 and 192 sets the two flags; awaitKeys treats byte 0 as the header
        // flag.
        file.seek(0);
        file.write((byte) 1);
        file.seek(192);
        file.write((byte) 1);

        SymKeyCache restored = new SymKeyCache(storage.open(".riks"), "pw");
        SymKey key = restored.getLocalKeys().get(first.getKeyID()).get();
        assertArrayEquals(first.getKey(), key.getKey());
        assertEquals("space", key.getKeySpace());
        assertEquals(0, key.getNonce().getLong());
        assertEquals(first.getKeyID(), restored.getCurrentKeys().get("space").get().getKeyID());
        // The same file opened with the wrong password throws IOException.
        assertThrows(java.io.IOException.class, () -> new SymKeyCache(storage.open(".riks"), "wrong"));
    }

    /**
     * Rereads the whole file until byte 0 is 0 and bytes 2 to 5 read as the expected count,
     * failing after 5 seconds, then waits another 100 ms.
     */
    private static void awaitKeys(Storage.Stream file, int count) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        while (!(file.read()[0] == 0 && Data.toInt(Data.slice(file.read(), 2, 6)) == count)) {
            assertTrue(System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
        Thread.sleep(100);
    }

}
