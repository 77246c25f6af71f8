/*
 * Derives a 32-byte key from a password and salt with PBKDF2-HMAC-SHA256 over 10,000 iterations.
 * The same salt and password always yield the same key, so a stored salt is enough to recover the
 * key later.
 */
package io.aldaza.util;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public abstract class Pbkdf2 {

    private static final int ITERATIONS = 10000;
    private static final int KEY_LENGTH_IN_BITS = 256;

    /**
     * PBKDF2 with HMAC-SHA256.
     *
     * @param salt     Salt.
     * @param password Password.
     * @return 32-byte AES key derived from password.
     */
    public static byte[] hash(final byte[] salt, final String password) {
        try {
            final PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, KEY_LENGTH_IN_BITS);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (final NoSuchAlgorithmException | InvalidKeySpecException e) {
            // A missing algorithm or a rejected key spec is rethrown unchecked, so callers declare
            // no checked exception.
            throw new IllegalStateException(e);
        }
    }
}
