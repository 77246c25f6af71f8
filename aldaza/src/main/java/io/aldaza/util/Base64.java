package io.aldaza.util;

public abstract class Base64 {

    /**
     * Base64 encoding method.
     *
     * @param data Data to be encoded.
     * @return Encoded data.
     */
    public static String encode(final byte[] data) {
        // Empty input returns "" without calling the library; a null array fails here with a
        // NullPointerException.
        if (data.length == 0) return "";
        return org.spongycastle.util.encoders.Base64.toBase64String(data);
    }

    /**
     * Base64 decoding method.
     *
     * @param base64 Base64 data.
     * @return Decoded data.
     */
    public static byte[] decode(final String base64) {
        // Empty input returns an empty array directly; a null string fails on length().
        if (base64.length() == 0) return new byte[0];
        return org.spongycastle.util.encoders.Base64.decode(base64);
    }
}
