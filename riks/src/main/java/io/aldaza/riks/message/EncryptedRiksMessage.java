package io.aldaza.riks.message;

import io.aldaza.riks.keys.Nonce;

public class EncryptedRiksMessage extends RiksMessage {
    public final Nonce nonce;
    public final String keyId;

    EncryptedRiksMessage(String uid, String secret, String immutable, String mutable, Nonce nonce, String keyId) {
        super(uid, secret, immutable, mutable);
        this.nonce = nonce;
        this.keyId = keyId;
    }

    String getDataString() {
        return "SYM_MSG1.0.1" + keyId + uid + nonce + secret + immutable;
    }
}
