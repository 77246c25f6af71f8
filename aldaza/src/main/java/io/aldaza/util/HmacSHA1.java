package io.aldaza.util;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public abstract class HmacSHA1 {

    /**
     * HMAC-SHA1 method.
     *
     * @param data Data to authenticate.
     * @param key  Secret key.
     * @return 20-byte HMAC of data with key.
     */
    public static byte[] hash(final byte[] data, final byte[] key) {
        try {
            final Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            return mac.doFinal(data);
        } catch (final NoSuchAlgorithmException | InvalidKeyException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
