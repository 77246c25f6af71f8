/*
 * Turns an EncryptedRiksMessage back into a plaintext RiksMessage through a DecryptFunction. The
 * function is either supplied by the caller or built from a key and nonce. The built function
 * base64-decodes the secret and runs Crypto.decrypt, using an IV from key and nonce and the sender
 * uid as AAD. Immutable and mutable fields are copied through unchanged.
 */
package io.aldaza.riks.message;

import io.aldaza.riks.keys.AccessDeniedException;
import io.aldaza.riks.keys.Nonce;
import io.aldaza.riks.keys.SymKey;
import io.aldaza.riks.util.Crypto;

import java.io.UnsupportedEncodingException;

import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.util.encoders.Base64;

public class RiksMessageDecrypter {
    private final DecryptFunction decryptFunction;

    public RiksMessageDecrypter(SymKey key, Nonce nonce) {
        if (key == null) throw new IllegalArgumentException("Key cannot be null.");
        if (nonce == null) throw new IllegalArgumentException("nonce cannot be null");

        // The nonce is fixed at construction and the message's own nonce field is never read, so
        // this decrypter only fits messages encrypted under that nonce.
        this.decryptFunction = new DecryptFunction() {
            @Override
            public RiksMessage decrypt(EncryptedRiksMessage message) throws InvalidCipherTextException, AccessDeniedException {
                return new RiksMessage(message.uid, RiksMessageDecrypter.this.decrypt(message.secret, key, nonce, message.uid), message.immutable, message.mutable);
            }
        };
    }

    public RiksMessageDecrypter(DecryptFunction decryptFunction) {
        this.decryptFunction = decryptFunction;
    }

    public RiksMessage decrypt(EncryptedRiksMessage message) throws InvalidCipherTextException, AccessDeniedException {
        if (message == null) throw new IllegalArgumentException("Message cannot be null");
        return decryptFunction.decrypt(message);
    }

    private String decrypt(String b64encrypted, SymKey key, Nonce nonce, String uid) throws InvalidCipherTextException, AccessDeniedException {
        try {
            // With an AccessDeniedSymKey, getKeyBytes throws AccessDeniedException here, before
            // Crypto is reached.
            byte[] decrypted = Crypto.decrypt(key.getKeyBytes(), Base64.decode(b64encrypted), Crypto.getIV(key, nonce), Crypto.getAAD(uid));
            return new String(decrypted, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // The JVM must support UTF-8, so this branch is not expected to run.
            throw new RuntimeException(e);
        }
    }

    /**
     * Package-private, so custom functions can only be written inside this package.
     */
    interface DecryptFunction {
        RiksMessage decrypt(EncryptedRiksMessage message) throws InvalidCipherTextException, AccessDeniedException;
    }
}
