/*
 * Unit checks of the core helpers: building, encoding and parsing Json, converting numbers to and
 * from bytes with Data, the deferred get of Cache, and the FileStorage stream operations the
 * caches use. Each test builds its own objects, and the storage test works in a JUnit temporary
 * folder, so no state passes between tests.
 */
package io.aldaza;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class CoreTest {

    @Test
    void jsonBuildsEncodesAndParses() {
        Json json = Json.parse(new Json().set("a", 1).set("b", "x").set("c", true).toEncoded());
        assertEquals(1, json.get("a").toInt());
        assertEquals("x", json.get("b").toString());
        assertTrue(json.get("c").toBoolean());
        assertFalse(json.has("d"));
        // Only an object at the top level is accepted, so parsing a JSON array throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> Json.parse("[1, 2]"));
    }

    @Test
    void dataRoundTrips() {
        byte[] joined = Data.concat(new byte[]{1, 2}, new byte[]{3, 4, 5});
        // slice includes the start and excludes the end: joined is {1,2,3,4,5}, so indexes 2 and 3
        // give {3,4}.
        assertArrayEquals(new byte[]{3, 4}, Data.slice(joined, 2, 4));
        assertEquals(-7, Data.toInt(Data.fromInt(-7)));
        // 4294967295 is the largest 32-bit unsigned value, so this checks that it comes back
        // without turning negative.
        assertEquals(4294967295L, Data.toUnsignedInt(Data.fromUnsignedInt(4294967295L)));
        assertEquals(Long.MIN_VALUE + 3, Data.toLong(Data.fromLong(Long.MIN_VALUE + 3)));
    }

    @Test
    void cacheCompletesEarlyGetAndNotifies() {
        List<String> notified = new ArrayList<>();
        Cache<String, String> cache = new Cache<>(notified::add);
        // get on a key that is not present returns a pending Future, and has stays false until
        // put.
        Future<String> early = cache.get("k");
        List<String> seen = new ArrayList<>();
        early.then(seen::add);
        assertFalse(cache.has("k"));

        // The put must complete the earlier future and also call the listener given to the
        // constructor, each once with "v".
        cache.put("k", "v");

        assertTrue(cache.has("k"));
        assertEquals(List.of("v"), seen);
        assertEquals(List.of("v"), notified);
        assertEquals("v", cache.get("k").get());
    }

    @Test
    void fileStorageStreamsAsTheCachesUseThem(@TempDir File dir) throws Exception {
        Storage storage = new FileStorage(new File(dir, "user"));
        assertFalse(storage.exists(".pep"));
        Storage.Stream file = storage.open(".pep");
        file.write((byte) 0);
        file.write(new byte[]{1, 2, 3, 4});
        // Trace: after 0 and 1..4 the file holds five bytes, and copy(1, 5, 4) puts the four bytes
        // from offset 1 at offset 5, giving {0,1,2,3,4,1,2,3,4}; writing 9 then leaves the
        // position at 10, as the final array below confirms.
        file.copy(1, 5, 4);
        file.write(new byte[]{9});
        file.flush();
        assertEquals(10, file.pos());
        // From position 2, reading two bytes moves to 4 and skip(-1) steps back to 3, so the next
        // two bytes are {3,4}.
        file.seek(2);
        file.read(2);
        file.skip(-1);
        assertArrayEquals(new byte[]{3, 4}, file.read(2));
        // Only five bytes (5 to 9) remain, so asking for six throws IOException instead of
        // returning a short array.
        assertThrows(java.io.IOException.class, () -> file.read(6));

        // A second FileStorage on the same folder sees the flushed bytes, and read() with no
        // length returns all ten.
        Storage.Stream reopened = new FileStorage(new File(dir, "user")).open(".pep");
        assertTrue(storage.exists(".pep"));
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4, 1, 2, 3, 4, 9}, reopened.read());
    }

}
