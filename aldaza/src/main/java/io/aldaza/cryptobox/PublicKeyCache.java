/*
 * Keeps the public negotiation and verification keys of addresses in two in-memory caches and
 * mirrors them into a file whose header and entries carry HMAC-SHA1 values keyed by the password.
 * The constructor either writes a fresh header or loads the file, dropping entries whose HMAC
 * fails. fetch asks PublicKeyLookup about an address, updates the caches and fetch time at once,
 * and queues an append on the worker. updateTicket likewise changes the ticket field at once and
 * the file later. Header rewrites first copy the good header to offset 34 and set a status byte,
 * so load can recover from an interrupted rewrite.
 */
package io.aldaza.cryptobox;

import io.aldaza.Cache;
import io.aldaza.Data;
import io.aldaza.Log;
import io.aldaza.Storage;
import io.aldaza.Worker;
import io.aldaza.util.HmacSHA1;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class PublicKeyCache {
    private final PublicKeyLookup publicKeyLookup;
    /**
     * load and fetch always put into both caches together, so an address they added to one has a
     * value in the other.
     */
    private final Cache<String, byte[]> publicNegotiationKeys;
    private final Cache<String, byte[]> verificationKeys;
    private final Storage.Stream file;
    /**
     * Encoded as UTF-8, this is the HMAC-SHA1 key for every header and entry hash, so a different
     * password makes load reject the header.
     */
    private final String password;
    /**
     * Runs the file writes of save and updateTicket off the caller's thread; IOExceptions there
     * are only logged.
     */
    private final Worker worker;
    /**
     * In seconds; isExpired multiplies it by 1000 to compare it with millisecond timestamps.
     */
    private final long expiration;
    /**
     * When each address's keys were fetched, or for keys read from the file, loaded.
     */
    private final Map<String, Long> fetchTimes = new ConcurrentHashMap<>();
    /**
     * updateTicket sets this before the file is written, so getTicket can be ahead of the file.
     */
    private long ticket;

    PublicKeyCache(PublicKeyLookup publicKeyLookup, long expiration, Storage.Stream file, String password) throws IOException {
        this.publicKeyLookup = publicKeyLookup;
        this.publicNegotiationKeys = new Cache<>();
        this.verificationKeys = new Cache<>();
        this.file = file;
        this.password = password;
        this.worker = new Worker();
        this.expiration = expiration;

        // An empty stream gets a fresh header; any other content must parse as a valid header or
        // the constructor throws IOException.
        if (file.size() == 0) {
            create();
        } else {
            load();
        }
    }

    /**
     * Lays out a status byte at 0 and a 33-byte main header at 1 (version 1, ticket 8, entry count
     * 4, HMAC 20), then the copy at 34 and padding; load expects entries to start at 132.
     */
    private void create() throws IOException{
        file.seek(0);

        // File status (volatile).
        file.write((byte) 0);

        // Version.
        byte[] fileVersion = new byte[]{Constants.CACHE_FILE_VERSION};
        file.write(fileVersion);

        // Ticket.
        byte[] ticketBytes = Data.fromLong(ticket);
        // ticket is still 0 here, because the constructor calls create before anything sets it.
        file.write(ticketBytes);

        // Number of entries.
        byte[] numberOfEntries = Data.fromInt(0);
        file.write(numberOfEntries);

        // Header hash.
        byte[] headerHash = HmacSHA1.hash(Data.concat(fileVersion, ticketBytes, numberOfEntries), password.getBytes(StandardCharsets.UTF_8));
        // HMAC-SHA1 yields 20 bytes, which brings the header to 33 bytes after the 1+8+4 bytes of
        // fields.
        file.write(headerHash);

        // Copy main header to volatile header.
        file.copy(1, 34, 33);

        // Padding.
        file.write(new byte[65]);

        file.flush();
    }

    private void load() throws IOException {
        file.seek(0);

        // File status (volatile).
        boolean volatileHeader = file.read(1)[0] > 0;

        // A nonzero status means a header rewrite was interrupted; the copy at 34 holds the last
        // complete header.
        if (volatileHeader) {
            file.seek(34);
        }

        // Version.
        byte[] fileVersion = file.read(1);

        if (fileVersion[0] != Constants.CACHE_FILE_VERSION) {
            throw new IOException("Couldn't load PEP file: File version is incompatible.");
        }

        // Ticket.
        byte[] ticket = file.read(8);

        this.ticket = Data.toLong(ticket);

        // Number of entries.
        byte[] numberOfEntries = file.read(4);

        // Header hash.
        byte[] headerHash = file.read(20);

        byte[] calculatedHash = HmacSHA1.hash(Data.concat(fileVersion, ticket, numberOfEntries), password.getBytes(StandardCharsets.UTF_8));

        // A wrong password or a corrupted header fails here and the constructor throws.
        if (!Arrays.equals(calculatedHash, headerHash)) {
            throw new IOException("Couldn't load PEP file: Header hash doesn't match.");
        }

        // Restore main header when volatile header is set.
        if (volatileHeader) {
            // Writes the verified copy back and flushes before clearing the status, so a crash in
            // between makes the next load use the copy again.
            file.seek(1);
            file.write(fileVersion);
            file.write(ticket);
            file.write(numberOfEntries);
            file.write(headerHash);
            file.flush();

            file.seek(0);
            file.write((byte) 0);
            file.flush();

            // Both paths then stand at 34 + 33 = 67 after the skip, and at 132 after the padding
            // skip, where entries begin.
            file.seek(34);
        }

        // Skip rest of header.
        file.skip(33);

        // Skip padding.
        file.skip(65);

        // Decode entries.
        for (long i = 0; i < Data.toUnsignedInt(numberOfEntries); i++) {
            // Only the count from the header is read, so bytes after the last counted entry are
            // ignored. The mask clears the sign bit, so a stored 0xFFFFFFFF gives 0x7FFFFFFF
            // instead of a negative length.
            final int addressLength = Data.toInt(file.read(4)) & 0x7FFFFFFF;
            final byte[] addressBytes = file.read(addressLength);
            final String address = new String(addressBytes, StandardCharsets.UTF_8);

            final int encryptionKeyLength = Data.toInt(file.read(4)) & 0x7FFFFFFF;
            final byte[] encryptionKey = file.read(encryptionKeyLength);

            final int verificationKeyLength = Data.toInt(file.read(4)) & 0x7FFFFFFF;
            final byte[] verificationKey = file.read(verificationKeyLength);

            final byte[] entryHash = file.read(20);
            final byte[] expectedHash = HmacSHA1.hash(Data.concat(addressBytes, encryptionKey, verificationKey), password.getBytes(StandardCharsets.UTF_8));

            // A bad entry is logged and skipped; its bytes were already read, so the next entry
            // still starts in the right place.
            if (Arrays.equals(expectedHash, entryHash)) {
                publicNegotiationKeys.put(address, encryptionKey);
                verificationKeys.put(address, verificationKey);
                // Loaded keys get the load time, so they expire expiration seconds after this
                // load, not after their original fetch.
                fetchTimes.put(address, System.currentTimeMillis());
            } else {
                Log.error("Couldn't load PEP entry %s: Hash doesn't match.", address);
            }
        }
    }

    void updateTicket(long ticket) {
        this.ticket = ticket;

        worker.async(() -> {
            try {
                // Same protocol as in save: copy the good header to offset 34, mark the file,
                // rewrite the main header, then clear the mark. The copy is whole before the mark
                // makes load read it.
                file.copy(1, 34, 33);
                file.flush();

                // Set file status (volatile).
                file.seek(0);
                // Until the status is cleared again, load uses the copy at 34 instead of the main
                // header.
                file.write((byte) 1);
                file.flush();

                // Update ticket.
                file.seek(2);

                byte[] ticketBytes = Data.fromLong(ticket);
                file.write(ticketBytes);

                // Writing the ticket left the position at 10; reading the count moves it to 14,
                // where the hash starts, so the hash write lands in place.
                byte[] numberOfEntries = file.read(4);

                file.write(HmacSHA1.hash(Data.concat(new byte[]{Constants.CACHE_FILE_VERSION}, ticketBytes, numberOfEntries), password.getBytes(StandardCharsets.UTF_8)));
                file.flush();

                // Unset file status (volatile).
                file.seek(0);
                file.write((byte) 0);
                file.flush();
            } catch (IOException e) {
                Log.exception(e);
            }
        });
    }

    /**
     * Appends one entry in the layout load reads, then raises the header count and rehashes it,
     * using the same status and copy steps as updateTicket.
     */
    private void save(String address, byte[] encryptionKey, byte[] verificationKey) {
        worker.async(() -> {
            try {
                // Append to end.
                file.seek(file.size());

                byte[] addressBytes = address.getBytes(StandardCharsets.UTF_8);

                // Address length.
                file.write(Data.fromInt(addressBytes.length));

                // Address.
                file.write(addressBytes);

                // Encryption key length.
                file.write(Data.fromInt(encryptionKey.length));

                // Encryption key.
                file.write(encryptionKey);

                // Verification key length.
                file.write(Data.fromInt(verificationKey.length));

                // Verification key.
                file.write(verificationKey);

                // Entry hash.
                file.write(HmacSHA1.hash(Data.concat(addressBytes, encryptionKey, verificationKey), password.getBytes(StandardCharsets.UTF_8)));
                // The entry is flushed before the count includes it, so the count never covers
                // unwritten entry data.
                file.flush();

                // Copy new volatile header, whole before the status makes load read it.
                file.copy(1, 34, 33);
                file.flush();

                // Set file status (volatile).
                file.seek(0);
                file.write((byte) 1);
                file.flush();

                // Update number of entries.
                file.seek(2);

                byte[] ticketBytes = file.read(8);
                // A count of 3 becomes 4; skip(-4) steps back from 14 to 10 to overwrite the old
                // count, which leaves the position at 14 for the hash.
                byte[] numberOfEntries = Data.fromInt(Data.toInt(file.read(4)) + 1);

                file.skip(-4);
                file.write(numberOfEntries);

                file.write(HmacSHA1.hash(Data.concat(new byte[]{Constants.CACHE_FILE_VERSION}, ticketBytes, numberOfEntries), password.getBytes(StandardCharsets.UTF_8)));
                file.flush();

                // Unset file status (volatile).
                file.seek(0);
                file.write((byte) 0);
                file.flush();
            } catch (IOException e) {
                Log.error(e.toString());
            }
        });
    }

    /**
     * A lookup failure throws before any cache changes; on success the caches and fetch time
     * change at once and the file write is queued.
     */
    void fetch(String address) throws PublicKeyLookupException {
        PublicKeyLookupResponse response = publicKeyLookup.fetch(address);

        verificationKeys.put(address, response.getVerificationKey());
        publicNegotiationKeys.put(address, response.getPublicNegotiationKey());
        fetchTimes.put(address, System.currentTimeMillis());

        save(address, response.getPublicNegotiationKey(), response.getVerificationKey());
    }

    /**
     * Keys expire expiration seconds after they were fetched, and are then fetched again.
     */
    boolean isExpired(String address) {
        // Unknown addresses count as expired. With expiration 3600, a key fetched 3,600,000 ms ago
        // or earlier is expired.
        return !fetchTimes.containsKey(address) || System.currentTimeMillis() - fetchTimes.get(address) >= expiration * 1000;
    }

    /**
     * Returns the cache instance itself, so changes made through it also change what this class
     * holds.
     */
    Cache<String, byte[]> getPublicNegotiationKeys() {
        return publicNegotiationKeys;
    }

    Cache<String, byte[]> getVerificationKeys() {
        return verificationKeys;
    }

    long getTicket() {
        return ticket;
    }
}
