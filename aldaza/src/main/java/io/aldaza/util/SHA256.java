package io.aldaza.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class SHA256 {

    /**
     * SHA-256 method.
     *
     * @param data Data to hash.
     * @return 32-byte digest of data.
     */
    public static byte[] hash(final byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
