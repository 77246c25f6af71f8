/*
 * Keeps symmetric keys in one file, each encrypted under a key derived from the password, and
 * loads them into three caches on construction. An empty file gets a fresh 192-byte header.
 * Otherwise the header and every entry are checked against password-keyed HMACs and then
 * decrypted. New keys reach the file through the caches' callbacks, which append an entry, and
 * nonce changes rewrite that entry's nonce in place; both kinds of write are queued on a worker.
 * Each rewrite first copies the old bytes to a backup area and sets a volatile byte, so load can
 * restore the old copy if a write stopped partway.
 */
package io.aldaza.riks;

import io.aldaza.Cache;
import io.aldaza.Data;
import io.aldaza.Log;
import io.aldaza.Storage;
import io.aldaza.Worker;
import io.aldaza.util.Base64;
import io.aldaza.util.HmacSHA1;
import io.aldaza.util.Pbkdf2;
import io.aldaza.util.Random;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Manages decrypting and encrypting keys with metadata including writing changes to nonces to disk.
 */
class SymKeyCache {

    /**
     * Holds keys stored with a zero local byte, keyed by Base64 key ID; its callback, set in the
     * constructor, passes values to add with local false.
     */
    private final Cache<String, SymKey> externalKeys;
    private final Cache<String, SymKey> localKeys;
    /**
     * Maps a key space, not a key ID, to the local key used for it.
     */
    private final Cache<String, SymKey> currentKeys = new Cache<>();
    private final Storage.Stream file;
    /**
     * Serves both as the HMAC key for header and nonce hashes and as the PBKDF2 input for fileKey,
     * so a wrong password fails the header hash check in load.
     */
    private final String password;
    private final Worker worker;
    /**
     * Byte offset of each stored entry by key ID; add uses it to skip IDs already on disk, and
     * update uses it to find where to rewrite a nonce.
     */
    private final Map<String, Long> fileIndices = new HashMap<>();
    /**
     * Derived in create or load from the stored 32-byte salt, so the same password and salt give
     * the same key each time the file is opened.
     */
    private byte[] fileKey;

    SymKeyCache(Storage.Stream file, String password) throws IOException {
        this.file = file;
        this.password = password;
        worker = new Worker();

        // Both callbacks go to add and differ only in the local byte written.
        externalKeys = new Cache<>(symKey -> add(symKey, false));
        localKeys = new Cache<>(symKey -> add(symKey, true));

        if (file.size() == 0) create();
        else load();
    }

    private void create() throws IOException {
        // Header layout from offset 0: volatile 1, version 1, key count 4, HMAC 20, a backup of
        // bytes 1 to 25 at 26, 24 bytes at 51 that update uses as nonce backup, salt 32 at 75,
        // then 85 reserved, 192 bytes in all.
        file.seek(0);

        // Volatile
        file.write((byte) 0);

        // Version
        byte[] fileVersion = new byte[]{Constants.CACHE_FILE_VERSION};
        file.write(fileVersion);

        // Amount of keys
        byte[] numberOfKeys = Data.fromInt(0);
        assert (numberOfKeys.length == 4);
        file.write(numberOfKeys);

        // Validation hash
        byte[] headerHash = HmacSHA1.hash(Data.concat(fileVersion, numberOfKeys), password.getBytes(StandardCharsets.UTF_8));
        // HMAC-SHA1 over the version byte and the count; for a new file that is the version
        // followed by 0,0,0,0.
        assert (headerHash.length == 20);
        file.write(headerHash);

        // Backup header
        file.write(new byte[25]);

        // Reserved
        file.write(new byte[24]);

        // File Key salt
        byte[] fileKeySalt = Random.generateRandom(32);
        fileKey = Pbkdf2.hash(fileKeySalt, password);
        assert (fileKeySalt.length == 32);
        file.write(fileKeySalt);

        // Reserved
        file.write(new byte[85]);

        file.flush();
    }

    private void load() throws IOException {
        // Read volatile
        file.seek(0);
        // A nonzero volatile byte means add stopped while rewriting the count, so the header is
        // read from the backup copy at 26 instead of 1.
        boolean volatileHeader = file.read(1)[0] > 0;
        if (volatileHeader) file.seek(26);

        // Read version
        byte[] fileVersion = file.read(1);
        if (fileVersion[0] != Constants.CACHE_FILE_VERSION)
            throw new IOException("Couldn't load RIKS file: Incompatible file version.");

        // Read amount of keys
        byte[] numberOfKeys = file.read(4);

        // Header hash
        byte[] headerHash = file.read(20);
        // Fails for a wrong password or for a version or count that does not match its hash.
        if (!Arrays.equals(headerHash, HmacSHA1.hash(Data.concat(fileVersion, numberOfKeys), password.getBytes(StandardCharsets.UTF_8))))
            throw new IOException("Couldn't load RIKS file: Header hash doesn't match.");

        // Restore from backup if first replica was not written successfully
        if (volatileHeader) {
            // The backup is copied over the primary before the flag is cleared, so a stop here
            // leaves the flag set and the backup still readable next time.
            file.seek(1);
            file.write(fileVersion);
            file.write(numberOfKeys);
            file.write(headerHash);
            file.flush();

            file.seek(0);
            file.write((byte) 0);
            file.flush();

            // After the flag write the position is 1; skipping 25 reaches 26, where a clean read
            // of the primary header also ends.
            file.skip(25);
        }

        // Reserved
        file.skip(25);
        // Skips the backup header and the nonce backup area, reaching the salt at 75.
        file.skip(24);

        // File key
        byte[] fileKeySalt = file.read(32);
        fileKey = Pbkdf2.hash(fileKeySalt, password);

        // Reserved
        file.skip(85);

        // Read keys
        for (int i = 0; i < Data.toInt(numberOfKeys); i++) {
            // Index of key in file
            long fileIndex = file.pos();

            // Volatile
            boolean volatileEntry = file.read(1)[0] > 0;

            // Local
            byte[] localByte = file.read(1);
            // Entries follow the 192-byte header, each laid out as volatile 1, local 1, key ID,
            // nonce 4, nonce HMAC 20, key space length 4, key space, order 4, salt 32 and
            // encrypted key 48.
            boolean localFlag = localByte[0] > 0;

            // Key ID
            byte[] binaryKeyID = file.read(Constants.KEY_ID_LENGTH_IN_BYTES);
            // Key IDs are raw bytes on disk and Base64 text in memory; the text is the key in
            // fileIndices and in the first two caches.
            String keyID = Base64.encode(binaryKeyID);

            // Restore from backup if first replica was not written successfully
            if (volatileEntry) file.seek(51);

            // Nonce
            byte[] nonce = file.read(4);

            // Nonce Hash
            byte[] nonceHash = file.read(20);

            // For a volatile entry the nonce and hash checked here were read from the backup area
            // at 51, which update fills before rewriting a nonce.
            if (!Arrays.equals(nonceHash, HmacSHA1.hash(nonce, password.getBytes(StandardCharsets.UTF_8))))
                throw new IOException("Couldn't load RIKS file: Nonce hash doesn't match.");

            // Restore from backup if first replica was not written successfully
            if (volatileEntry) {
                // Offset 10 is where the nonce sits, past the volatile byte, local byte and key
                // ID; the restored bytes go there before the flag is cleared.
                file.seek(fileIndex + 10);
                file.write(nonce);
                file.write(nonceHash);
                file.flush();

                file.seek(fileIndex);
                file.write((byte) 0);
                file.flush();

                // After the flag write the position is fileIndex + 1, and 33 more bytes reach
                // fileIndex + 34, the end of the nonce hash, matching the non-volatile path.
                file.skip(33);
            }

            // Key space length
            byte[] keySpaceLength = file.read(4);

            // Key space
            byte[] keySpaceBytes = file.read(Data.toInt(keySpaceLength));
            String keySpace = new String(keySpaceBytes, StandardCharsets.UTF_8);

            // Order
            byte[] order = file.read(4);

            // Key salt
            byte[] keySalt = file.read(32);
            byte[] encrypted = file.read(48);
            // The metadata is passed as associated data, so it must be concatenated in the same
            // order add uses, or decryption will not match.
            byte[] key = io.aldaza.util.Crypto.decrypt(encrypted, fileKey, keySalt, Constants.TAG_LENGTH_IN_BITS, Data.concat(
                    localByte, binaryKeyID, keySpaceLength, keySpaceBytes, order));

            SymKey symKey = new SymKey(keySpace, keyID, key, new Nonce(nonce));

            if (localFlag) {
                localKeys.put(keyID, symKey);
                // A later local entry for the same key space replaces an earlier one here, so the
                // last one in the file wins.
                currentKeys.put(keySpace, localKeys.get(keyID));
            } else {
                externalKeys.put(keyID, symKey);
            }

            // Each loaded key's nonce changes are written back through update, at the offset
            // recorded on the next line.
            symKey.getNonce().onChange(() -> update(symKey));

            fileIndices.put(keyID, fileIndex);
        }
    }

    private void add(SymKey key, boolean local) {
        worker.async(() -> {
            try {
                // The ID is checked inside the task, so a key that is already written is not
                // appended again.
                if (fileIndices.containsKey(key.getKeyID())) return;

                key.getNonce().onChange(() -> update(key));

                // New entries go at the end of the file, and the offset is recorded before writing
                // so update can find the entry.
                long fileIndex = file.size();
                fileIndices.put(key.getKeyID(), fileIndex);
                file.seek(fileIndex);

                // Volatile
                byte[] volatileFlag = new byte[]{0};

                // Local
                byte[] localByte = new byte[]{(byte) (local ? 1 : 0)};

                // Key ID
                byte[] binaryKeyID = Base64.decode(key.getKeyID());
                assert (binaryKeyID.length == Constants.KEY_ID_LENGTH_IN_BYTES);

                // Nonce
                byte[] nonce = key.getNonce().getBytes();
                assert (nonce.length == 4);

                // Nonce hash
                byte[] nonceHash = HmacSHA1.hash(nonce, password.getBytes(StandardCharsets.UTF_8));
                assert (nonceHash.length == 20);

                // Salt
                byte[] keySalt = Random.generateRandom(32);

                // Key space
                byte[] keySpaceBytes = key.getKeySpace().getBytes(StandardCharsets.UTF_8);
                byte[] keySpaceLength = Data.fromInt(keySpaceBytes.length);

                // Order
                byte[] order = new byte[4];

                file.write(volatileFlag);
                file.write(localByte);
                file.write(binaryKeyID);
                file.write(nonce);
                file.write(nonceHash);
                file.write(keySpaceLength);
                file.write(keySpaceBytes);
                // add writes order as four zero bytes.
                file.write(order);
                file.write(keySalt);

                // Encrypted key
                byte[] aad = new byte[1 + binaryKeyID.length + keySpaceLength.length + keySpaceBytes.length + order.length];
                // Each copy lands right after the previous part, so aad equals localByte,
                // binaryKeyID, keySpaceLength, keySpaceBytes and order in the order load rebuilds
                // them.
                System.arraycopy(localByte, 0, aad, 0, 1);
                System.arraycopy(binaryKeyID, 0, aad, 1, binaryKeyID.length);
                System.arraycopy(keySpaceLength, 0, aad, 1 + binaryKeyID.length, keySpaceLength.length);
                System.arraycopy(keySpaceBytes, 0, aad, 1 + binaryKeyID.length + keySpaceLength.length, keySpaceBytes.length);
                System.arraycopy(order, 0, aad, 1 + binaryKeyID.length + keySpaceLength.length + keySpaceBytes.length, order.length);
                byte[] encrypted = io.aldaza.util.Crypto.encrypt(key.getKey(), fileKey, keySalt, Constants.TAG_LENGTH_IN_BITS, aad);

                assert (encrypted.length == 48);
                file.write(encrypted);
                // The entry is flushed before the count grows; if the process stops here, the
                // count still excludes it and load never reads the partial entry.
                file.flush();

                // Backup
                file.copy(1, 26, 25);
                // The header backup at 26 is on disk before the volatile byte is set, so load
                // never switches to a half-written backup.
                file.flush();

                // Set volatile
                file.seek(0);
                file.write((byte) 1);
                file.flush();

                // Increase key count
                file.seek(2);
                // Reads the count at offset 2 and adds one, so 3 becomes 4; the HMAC at 6 is
                // recomputed over the version byte and the new count so load accepts it.
                byte[] numberOfKeys = Data.fromInt(Data.toInt(file.read(4)) + 1);
                file.seek(2);
                file.write(numberOfKeys);
                file.write(HmacSHA1.hash(Data.concat(new byte[]{Constants.CACHE_FILE_VERSION}, numberOfKeys), password.getBytes(StandardCharsets.UTF_8)));
                file.flush();

                // Clear volatile
                file.seek(0);
                // A stop before this point makes load restore the old count from the backup, which
                // drops the appended entry.
                file.write((byte) 0);
                file.flush();
            } catch (IOException e) {
                Log.exception(e);
            }
        });
    }

    private void update(SymKey key) {
        worker.async(() -> {
            try {
                // A key not yet in fileIndices has no entry to rewrite, so its nonce change is not
                // stored here.
                if (!fileIndices.containsKey(key.getKeyID())) return;

                long fileIndex = fileIndices.get(key.getKeyID());

                // Backup
                file.copy(fileIndex + 10, 51, 24);
                // The old nonce and hash, 24 bytes at fileIndex + 10, reach the area at 51 before
                // the entry is marked volatile; that area holds only one entry's backup at a time.
                file.flush();

                // Set volatile
                file.seek(fileIndex);
                file.write((byte) 1);
                file.flush();

                // Write nonce
                file.seek(fileIndex + 10);
                // If the process stops between setting and clearing the volatile byte, the entry
                // stays flagged and load copies the old nonce back from 51.
                file.write(key.getNonce().getBytes());
                file.write(HmacSHA1.hash(key.getNonce().getBytes(), password.getBytes(StandardCharsets.UTF_8)));
                file.flush();

                // Clear volatile
                file.seek(fileIndex);
                file.write((byte) 0);
                file.flush();
            } catch (IOException e) {
                Log.exception(e);
            }
        });
    }

    /**
     * The new key reaches the file through the localKeys callback, which only futures made by get
     * carry. currentKeys has no callback and is never written.
     */
    synchronized void rekey(String keySpace) {
        // Synchronized, so two rekeys cannot interleave their two cache writes.
        SymKey key = new SymKey(keySpace);

        localKeys.get(key.getKeyID()).set(key);
        currentKeys.put(keySpace, localKeys.get(key.getKeyID()));
    }

    /**
     * These are the keys whose entries carry a zero local byte.
     */
    Cache<String, SymKey> getExternalKeys() {
        return externalKeys;
    }

    Cache<String, SymKey> getLocalKeys() {
        return localKeys;
    }

    /**
     * Unlike the other two caches, this one is keyed by key space.
     */
    Cache<String, SymKey> getCurrentKeys() {
        return currentKeys;
    }
}
