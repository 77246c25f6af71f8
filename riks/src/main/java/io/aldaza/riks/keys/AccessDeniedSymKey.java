/*
 * A SymKey that holds only an identifier. The constructor decodes and length-checks the base64 key
 * ID. Every accessor for key bytes, the base64 key or nonces throws AccessDeniedException, so the
 * ID can still be read while any encrypt or decrypt attempt fails.
 */
package io.aldaza.riks.keys;

import org.spongycastle.util.encoders.Base64;

import static io.aldaza.riks.util.Constants.*;

public class AccessDeniedSymKey extends SymKey {
    public AccessDeniedSymKey(String b64KeyId) {
        byte[] keyIdBytes = Base64.decode(b64KeyId);
        if (keyIdBytes.length != KEY_ID_LENGTH) {
            throw new IllegalStateException("Key ID must be 8 bytes.");
        }
        // keyId is inherited from SymKey and is set directly here.
        keyId = keyIdBytes;
    }

    @Override
    public byte[] getKeyBytes() throws AccessDeniedException {
        throw new AccessDeniedException();
    }

    @Override
    public Nonce nextNonce() throws IllegalStateException, AccessDeniedException {
        throw new AccessDeniedException();
    }

    @Override
    public String getKeyBase64() throws AccessDeniedException {
        throw new AccessDeniedException();
    }
}
