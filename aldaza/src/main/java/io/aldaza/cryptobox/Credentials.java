/*
 * Writes and reads the two private keys as one encrypted record.
 */
package io.aldaza.cryptobox;

import io.aldaza.Data;
import io.aldaza.Storage;
import io.aldaza.util.Pbkdf2;
import io.aldaza.util.Random;

import java.io.IOException;

/**
 * The private negotiation and signing keys, kept in a file encrypted under a key derived from the
 * password: salt (32), then the ciphertext of both keys, each after its length.
 */
class Credentials {

    private static final int SALT_LENGTH = 32;

    private final byte[] privateNegotiationKey;
    private final byte[] signingKey;

    Credentials(byte[] privateNegotiationKey, byte[] signingKey) {
        this.privateNegotiationKey = privateNegotiationKey;
        this.signingKey = signingKey;
    }

    void save(Storage.Stream file, String password) throws IOException {
        byte[] salt = Random.generateRandom(SALT_LENGTH);
        // The plaintext is the negotiation key's length, then both keys. For example, keys of 32
        // and 64 bytes give 4 + 32 + 64 = 100 bytes.
        byte[] plain = Data.concat(Data.fromInt(privateNegotiationKey.length), privateNegotiationKey, signingKey);
        // A fresh salt is drawn on every save, so the derived key and the ciphertext change each
        // time.
        file.seek(0);
        file.write(salt);
        file.write(Crypto.encrypt(plain, Pbkdf2.hash(salt, password)));
        file.flush();
    }

    static Credentials load(Storage.Stream file, String password) throws IOException {
        byte[] content = file.read();
        byte[] plain;
        try {
            // Bytes 0 to 31 are the salt that re-derives the key, and the rest is ciphertext. A
            // file shorter than the salt fails at the slice.
            plain = Crypto.decrypt(Data.slice(content, SALT_LENGTH, content.length), Pbkdf2.hash(Data.slice(content, 0, SALT_LENGTH), password));
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            // Any of these exceptions from slicing, hashing or decrypting turns into the same
            // IOException.
            throw new IOException("Couldn't load credentials: wrong password or damaged file.");
        }
        int length = Data.toInt(Data.slice(plain, 0, 4));
        // The first four bytes give the split point. With the example above, the negotiation key
        // is bytes 4 to 36 and the signing key is bytes 36 to 100.
        return new Credentials(Data.slice(plain, 4, 4 + length), Data.slice(plain, 4 + length, plain.length));
    }

    byte[] getPrivateNegotiationKey() {
        return privateNegotiationKey;
    }

    byte[] getSigningKey() {
        return signingKey;
    }

}
