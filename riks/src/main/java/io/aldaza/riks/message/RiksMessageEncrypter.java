/*
 * Encrypts the secret of a RiksMessage into an EncryptedRiksMessage. The key constructor reads the
 * key's base64 ID once and builds an EncryptFunction. Per message, that function draws the key's
 * next nonce and encrypts the UTF-8 secret with Crypto, using an IV from key and nonce and the uid
 * as AAD. It then stores the base64 ciphertext together with the nonce and key ID.
 * AccessDeniedException from the key is rewrapped as GeneralSecurityException.
 */
package io.aldaza.riks.message;

import io.aldaza.riks.keys.AccessDeniedException;
import io.aldaza.riks.keys.Nonce;
import io.aldaza.riks.keys.SymKey;
import io.aldaza.riks.util.Crypto;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.util.encoders.Base64;

public class RiksMessageEncrypter {
    private final EncryptFunction encryptFunction;

    public RiksMessageEncrypter(SymKey key) throws GeneralSecurityException {
        if (key == null) throw new IllegalArgumentException("key cannot be null");

        // An AccessDeniedSymKey still exposes its ID, so construction succeeds and the denial only
        // appears on the first encrypt.
        String b64KeyId = Base64.toBase64String(key.getKeyId());

        this.encryptFunction = new EncryptFunction() {
            @Override
            public EncryptedRiksMessage encrypt(RiksMessage message) throws InvalidCipherTextException, GeneralSecurityException {
                // Each message takes the key's next nonce, so no two share an IV under the key.
                Nonce nonce;
                try {
                    nonce = key.nextNonce();
                } catch (AccessDeniedException e) {
                    throw new GeneralSecurityException(e);
                }
                // Only secret is encrypted; immutable and mutable travel as plaintext.
                return new EncryptedRiksMessage(message.uid, RiksMessageEncrypter.this.encrypt(message.secret, key, nonce, message.uid), message.immutable, message.mutable, nonce, b64KeyId);
            }
        };
    }

    /**
     * Caller-supplied strategy; it skips the nonce handling above, so the function must pick its
     * own nonce.
     */
    public RiksMessageEncrypter(EncryptFunction encryptFunction) {
        this.encryptFunction = encryptFunction;
    }

    public EncryptedRiksMessage encrypt(RiksMessage message) throws InvalidCipherTextException, GeneralSecurityException {
        if (message == null) throw new IllegalArgumentException("Message cannot be null.");
        // Also rejects SignedRiksMessage, since it extends EncryptedRiksMessage, so ciphertext is
        // never encrypted a second time.
        if (message instanceof EncryptedRiksMessage) throw new IllegalArgumentException("Message already encrypted.");
        return encryptFunction.encrypt(message);
    }

    private String encrypt(final String data, SymKey key, Nonce nonce, String uid) throws InvalidCipherTextException, GeneralSecurityException {
        try {
            byte[] encrypted = new byte[0];

            try {
                encrypted = Crypto.encrypt(key.getKeyBytes(), data.getBytes("UTF-8"), Crypto.getIV(key, nonce), Crypto.getAAD(uid));
            } catch (AccessDeniedException e) {
                throw new GeneralSecurityException(e);
            }
            return Base64.toBase64String(encrypted);
        } catch (UnsupportedEncodingException e) {
            // The JVM must support UTF-8, so this branch is not expected to run.
            throw new RuntimeException(e);
        }
    }

    public interface EncryptFunction {
        EncryptedRiksMessage encrypt(RiksMessage message) throws InvalidCipherTextException, GeneralSecurityException;
    }
}
