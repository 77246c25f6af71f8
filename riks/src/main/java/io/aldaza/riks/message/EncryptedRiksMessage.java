/*
 * A RiksMessage whose secret is base64 ciphertext, plus the nonce and base64 key ID used to
 * produce it.
 */
package io.aldaza.riks.message;

import io.aldaza.riks.keys.Nonce;

import static io.aldaza.riks.util.Constants.*;

public class EncryptedRiksMessage extends RiksMessage {
    public final Nonce nonce;
    public final String keyId;

    EncryptedRiksMessage(String uid, String secret, String immutable, String mutable, Nonce nonce, String keyId) {
        super(uid, secret, immutable, mutable);
        this.nonce = nonce;
        this.keyId = keyId;
    }

    String getDataString() {
        // Input to signing and verification. mutable is left out, so it can change without
        // breaking the signature.
        return SYM_MSG + VERSION_VAL + keyId + uid + nonce + secret + immutable;
    }
}
