package io.aldaza.util;

import java.security.SecureRandom;

public abstract class Random {

    private static final SecureRandom random = new SecureRandom();

    /**
     * Secure random bytes.
     *
     * @param length Number of bytes.
     * @return Random data.
     */
    public static byte[] generateRandom(final int length) {
        final byte[] data = new byte[length];
        random.nextBytes(data);
        return data;
    }
}
