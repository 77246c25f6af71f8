/*
 * Adds nonce handling to the parent's encrypt and decrypt: encrypt draws a fresh random nonce on
 * each call and returns the nonce followed by the ciphertext, and decrypt splits that layout back
 * apart.
 */
package io.aldaza.cryptobox;

import io.aldaza.Data;
import io.aldaza.util.Random;

abstract class Crypto extends io.aldaza.util.Crypto {

    static byte[] encrypt(byte[] data, byte[] key) {
        byte[] nonce = Random.generateRandom(Constants.NONCE_LENGTH_IN_BYTES);
        byte[] ciphertext = io.aldaza.util.Crypto.encrypt(data, key, nonce, Constants.TAG_LENGTH_IN_BITS, null);
        return Data.concat(nonce, ciphertext);
    }

    static byte[] decrypt(byte[] data, byte[] key) {
        if (data.length <= Constants.NONCE_LENGTH_IN_BYTES) throw new IllegalArgumentException("Ciphertext is too short!");
        byte[] nonce = Data.slice(data, 0, Constants.NONCE_LENGTH_IN_BYTES);
        // A 100-byte input gives a 32-byte nonce and a 68-byte ciphertext.
        byte[] ciphertext = Data.slice(data, Constants.NONCE_LENGTH_IN_BYTES, data.length);
        return io.aldaza.util.Crypto.decrypt(ciphertext, key, nonce, Constants.TAG_LENGTH_IN_BITS, null);
    }

}
