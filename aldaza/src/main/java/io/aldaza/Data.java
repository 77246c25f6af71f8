/*
 * Static byte-array helpers that join and cut arrays and convert ints and longs to and from
 * big-endian bytes through a temporary ByteBuffer.
 */
package io.aldaza;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class Data {

    private static final int INTEGER_BYTES = 4;
    private static final int LONG_BYTES = 8;

    /**
     * Sizes the result in a first pass, then copies each array in argument order, e.g. {1,2} and
     * {3} give {1,2,3}.
     */
    public static byte[] concat(byte[]... byteArrays) {
        int length = 0;
        for (byte[] array : byteArrays) {
            length += array.length;
        }
        byte[] concatenated = new byte[length];
        int currentDestIndex = 0;
        for (byte[] array : byteArrays) {
            System.arraycopy(array, 0, concatenated, currentDestIndex, array.length);
            currentDestIndex += array.length;
        }
        return concatenated;
    }

    /**
     * from is inclusive and to exclusive: slice(a, 1, 3) copies a[1] and a[2].
     */
    public static byte[] slice(byte[] array, int from, int to) {
        byte[] slice = new byte[to - from];
        System.arraycopy(array, from, slice, 0, slice.length);
        return slice;
    }

    public static byte[] fromInt(int data) {
        return ByteBuffer.allocate(INTEGER_BYTES).order(ByteOrder.BIG_ENDIAN).putInt(data).array();
    }

    public static byte[] fromUnsignedInt(long data) {
        // Only the low 32 bits fit into the four-byte buffer
        return ByteBuffer.allocate(INTEGER_BYTES).order(ByteOrder.BIG_ENDIAN).putInt((int) data).array();
    }

    /**
     * Input longer than four bytes overflows the buffer and throws; shorter input is padded with
     * zero bytes at the end, so {1} reads as 0x01000000.
     */
    public static int toInt(byte[] data) {
        return ByteBuffer.allocate(INTEGER_BYTES).order(ByteOrder.BIG_ENDIAN).put(data).getInt(0);
    }

    public static long toUnsignedInt(byte[] data) {
        // The mask keeps the bit pattern but drops sign extension: bytes ff ff ff ff give
        // 4294967295 instead of -1.
        return ByteBuffer.allocate(INTEGER_BYTES).order(ByteOrder.BIG_ENDIAN).put(data).getInt(0) & 0xffffffffL;
    }

    public static byte[] fromLong(long data) {
        return ByteBuffer.allocate(LONG_BYTES).order(ByteOrder.BIG_ENDIAN).putLong(data).array();
    }

    public static long toLong(byte[] data) {
        return ByteBuffer.allocate(LONG_BYTES).order(ByteOrder.BIG_ENDIAN).put(data).getLong(0);
    }

}
