package io.aldaza.util;

public abstract class Hex {

    /**
     * Hexadecimal encoding method.
     *
     * @param data Data to be encoded.
     * @return Encoded data.
     */
    public static String encode(final byte[] data) {
        // Unlike Base64.encode, empty input has no special case and goes straight to the library.
        return org.spongycastle.util.encoders.Hex.toHexString(data);
    }

    /**
     * Hexadecimal decoding method.
     *
     * @param hex Hexadecimal data.
     * @return Decoded data.
     */
    public static byte[] decode(final String hex) {
        // Empty input likewise goes straight to the library.
        return org.spongycastle.util.encoders.Hex.decode(hex);
    }
}
