/*
 * Counter for unsigned 32-bit nonces, held in a long and written as 4 big-endian bytes in base64.
 * A fresh Nonce starts at -1, so increment must be called before it can be serialised. Each
 * increment advances the shared, synchronized counter and returns a new Nonce holding a copy of
 * the new value.
 */
package io.aldaza.riks.keys;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.spongycastle.util.encoders.Base64;

/**
 * Thread-safe Nonce generator. Use increment to start generating nonces.
 */
public class Nonce implements Comparable<Nonce>, Serializable {
    private long nonce;
    /**
     * 4294967295, the largest value that fits in 4 unsigned bytes.
     */
    private static final long nonceMax = (long) Math.pow(2, 32) - 1;

    public Nonce() {
        // -1 means no nonce has been issued yet: toByteArray rejects it, and the first increment
        // yields 0.
        this.nonce = -1;
    }

    private Nonce(long nonce) {
        this.nonce = nonce;
    }

    public Nonce(String b64nonce) {
        byte[] nonceBytes = Base64.decode(b64nonce);
        // Up to 4 decoded bytes are right-aligned, so a single byte 0x05 decodes to 5.
        if (nonceBytes.length > 4) throw new IllegalStateException(String.format("Numbers longer than %d bits not allowed.", 32));
        this.nonce = bytesToLong(nonceBytes);
    }

    public synchronized Nonce increment() throws IllegalStateException {
        // Checked before incrementing, so the last value issued is 2^32 - 1 and the counter never
        // goes past it.
        if (nonce >= nonceMax) throw new IllegalStateException(String.format("Nonces longer than %d bits not allowed. Key has now expired", 32));
        // The returned Nonce is detached, so later increments do not change it.
        return new Nonce(++nonce);
    }

    public byte[] toByteArray() throws IllegalStateException {
        if (nonce < 0 || nonce > nonceMax) throw new IllegalStateException("Nonce out of bounds.");
        byte[] longBuf = ByteBuffer.allocate(Long.BYTES).order(ByteOrder.BIG_ENDIAN).putLong(nonce).array();
        byte[] buf = new byte[4];
        // Keeps the low 4 bytes of the long; for example, 258 becomes 00 00 01 02.
        System.arraycopy(longBuf, 4, buf, 0, 4);
        return buf;
    }

    public long getLongRepresentation() {
        return this.nonce;
    }

    @Override
    public String toString() {
        return Base64.toBase64String(toByteArray());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Nonce && this.nonce == ((Nonce) other).nonce;
    }

    @Override
    public int compareTo(Nonce o) {
        return Long.compare(this.nonce, o.nonce);
    }

    private long bytesToLong(byte[] bytes) {
        final byte[] tmp = new byte[8];
        // Right-aligns the input in 8 zero bytes so the result is never negative; for example,
        // {01, 02} becomes 258.
        System.arraycopy(bytes, 0, tmp, 8 - bytes.length, bytes.length);
        ByteBuffer conversionBuffer = ByteBuffer.allocate(8);
        conversionBuffer.put(tmp, 0, tmp.length);
        conversionBuffer.flip();
        return conversionBuffer.getLong();
    }
}
