package io.aldaza.riks.message;

import io.apptimate.outbox.Util;
import io.apptimate.outbox.Values;
import io.aldaza.riks.keys.Nonce;

public class SignedRiksMessage extends EncryptedRiksMessage {
    final String b64Signature;

    SignedRiksMessage(EncryptedRiksMessage message, String b64Signature) {
        this(message.uid, message.secret, message.immutable, message.mutable, message.nonce, message.keyId, b64Signature);
    }

    SignedRiksMessage(String uid, String secret, String immutable, String mutable, Nonce nonce, String keyId, String b64Signature) {
        super(uid, secret, immutable, mutable, nonce, keyId);
        this.b64Signature = b64Signature;
    }

    Values getMessageStructure() {
        return Values.init()
                .set("ACTION", "SYM_MSG")
                .set("VERSION", "1.0.1")
                .set("KEY_ID", keyId)
                .set("SENDER", uid)
                .set("CIPHER_TEXT", secret)
                .set("INTEGRITY_PROTECTED", immutable)
                .set("MUTABLE", mutable)
                .set("NONCE", nonce.toString())
                .set("SIGNATURE", b64Signature);
    }

    public String getEncoded() {
        return Util.JSONStringify(getMessageStructure());
    }

    private static boolean verifyMessageStructure(Values messageStructure)  {
        if (!messageStructure.containsKey("ACTION")) return false;
        if (!messageStructure.getString("ACTION").equals("SYM_MSG")) return false;

        if (!messageStructure.containsKey("VERSION")) return false;
        if (!messageStructure.getString("VERSION").equals("1.0.1")) return false;

        if (   !messageStructure.containsKey("KEY_ID")
                && !messageStructure.containsKey("SENDER")
                && !messageStructure.containsKey("CIPHER_TEXT")
                && !messageStructure.containsKey("INTEGRITY_PROTECTED")
                && !messageStructure.containsKey("MUTABLE")
                && !messageStructure.containsKey("NONCE")
                && !messageStructure.containsKey("SIGNATURE")
                ) return false;

        return true;
    }

    static SignedRiksMessage fromMessageStructure(Values message) {
        if (!verifyMessageStructure(message)) throw new IllegalArgumentException("Message structure is not a valid message structure.");

        String uid = message.getString("SENDER");
        String secret = message.getString("CIPHER_TEXT");
        String immutable = message.getString("INTEGRITY_PROTECTED");
        String mutable = message.getString("MUTABLE");
        String nonceb64 = message.getString("NONCE");
        Nonce nonce = new Nonce(nonceb64);
        String keyId = message.getString("KEY_ID");
        String b64Signature = message.getString("SIGNATURE");

        return new SignedRiksMessage(uid, secret, immutable, mutable, nonce, keyId, b64Signature);
    }

    public static SignedRiksMessage decode(String encodedMessage) {
        return fromMessageStructure(Values.init(Util.JSONParse(encodedMessage)));
    }
}
