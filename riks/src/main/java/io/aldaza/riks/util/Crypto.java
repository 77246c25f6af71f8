package io.aldaza.riks.util;

import io.aldaza.riks.keys.Nonce;
import io.aldaza.riks.keys.SymKey;

import java.io.UnsupportedEncodingException;

import org.spongycastle.crypto.InvalidCipherTextException;

/*
 * A class for symmetric authenticated encryption and decryption
 * with a 128-bit authentication tag.
 */
public class Crypto {
    
    /*
     * Symmetric authenticated encryption of plain text data.
     */
    public static byte[] encrypt(final byte[] k, final byte[] plaintext, final byte[] iv, final byte[] aad)
            throws InvalidCipherTextException {

        // The tag length is in bits. decrypt must be given the same key, IV and AAD that were used
        // here.
        return io.aldaza.util.Crypto.encrypt(plaintext, k, iv, Constants.TAG_LENGTH, aad);
    }

    /*
     * Symmetric authenticated decryption of cipher text data.
     */
    public static byte[] decrypt(final byte[] k, final byte[] ciphertext, final byte[] iv, final byte[] aad)
            throws InvalidCipherTextException {

        // Any difference in key, IV, tag length or AAD from encryption is surfaced as
        // IllegalArgumentException.
        return io.aldaza.util.Crypto.decrypt(ciphertext, k, iv, Constants.TAG_LENGTH, aad);
    }

    /*
     * 
     * IV is built up by concatenating:
     * 
     * key identifier - identifier of the key
     * message nonce  - nonce sent along with the message
     */

    public static byte[] getIV(final SymKey k, final Nonce n) {
        byte[] nb = n.toByteArray();
        byte[] idb = k.getKeyId();
        // The key ID comes first, then the nonce. For example, an 8-byte ID and a 32-byte nonce
        // give a 40-byte IV.
        byte[] iv = new byte[nb.length+idb.length];
        System.arraycopy(idb, 0, iv, 0, idb.length);
        System.arraycopy(nb, 0, iv, idb.length, nb.length);
        return iv;
    }
    
    /*
     * 
     * AAD is built up by concatenating:
     * 
     * version   - 5-byte identifier for the implementation version number in ascii encoding
     * entity id - identifier of the sending entity in ascii encoding
     * 
     */

    public static byte[] getAAD(final String entityId) {
        try {
            // Characters outside ASCII are encoded as '?'.
            byte[] entityIdBytes = entityId.getBytes("ASCII");
            byte[] version = Constants.VERSION_VAL.getBytes("ASCII");
            // The version comes first. For example, "1.0.1" plus entity ID "abc" gives 5 + 3 = 8
            // bytes.
            byte[] aad = new byte[entityIdBytes.length + version.length];
            System.arraycopy(version, 0, aad, 0, version.length);
            System.arraycopy(entityIdBytes, 0, aad, version.length, entityIdBytes.length);
            return aad;
        } catch (UnsupportedEncodingException unknownError) {
            // Every JVM must support ASCII, so this is not expected in practice.
            throw new RuntimeException(unknownError);
        }
    }

}
