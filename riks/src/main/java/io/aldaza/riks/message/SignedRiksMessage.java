/*
 * The transportable form of a message: an EncryptedRiksMessage plus its base64 signature,
 * converted to and from a Json object with field names from Constants. getEncoded writes all nine
 * fields, with the nonce in base64. decode parses the text, requires a matching action and version
 * and the presence of every field, then rebuilds the message. The signature itself is checked only
 * by RiksMessageVerifier.
 */
package io.aldaza.riks.message;

import io.aldaza.Json;
import io.aldaza.riks.keys.Nonce;

import static io.aldaza.riks.util.Constants.*;

public class SignedRiksMessage extends EncryptedRiksMessage {
    /**
     * Package-private so RiksMessageVerifier can read it; getDataString does not include it.
     */
    final String b64Signature;

    SignedRiksMessage(EncryptedRiksMessage message, String b64Signature) {
        this(message.uid, message.secret, message.immutable, message.mutable, message.nonce, message.keyId, b64Signature);
    }

    SignedRiksMessage(String uid, String secret, String immutable, String mutable, Nonce nonce, String keyId, String b64Signature) {
        super(uid, secret, immutable, mutable, nonce, keyId);
        this.b64Signature = b64Signature;
    }

    Json getMessageStructure() {
        // nonce.toString() throws IllegalStateException when the nonce is still -1, so only
        // messages with an issued nonce can be encoded.
        return new Json()
                .set(ACTION, SYM_MSG)
                .set(VERSION, VERSION_VAL)
                .set(KEY_ID, keyId)
                .set(SENDER, uid)
                .set(DATA_CIPHER_TEXT, secret)
                .set(DATA_IP, immutable)
                .set(DATA_MUTABLE, mutable)
                .set(NONCE, nonce.toString())
                .set(SIGNATURE, b64Signature);
    }

    public String getEncoded() {
        return getMessageStructure().toEncoded();
    }

    private static boolean verifyMessageStructure(Json messageStructure)  {
        if (!messageStructure.has(ACTION)) return false;
        // Compared through toString of the stored value, so the field must render exactly as
        // SYM_MSG.
        if (!messageStructure.get(ACTION).toString().equals(SYM_MSG)) return false;

        if (!messageStructure.has(VERSION)) return false;
        if (!messageStructure.get(VERSION).toString().equals(VERSION_VAL)) return false;

        // Only presence is checked; bad content fails later, for example when the nonce is parsed.
        if (   !messageStructure.has(KEY_ID)
                || !messageStructure.has(SENDER)
                || !messageStructure.has(DATA_CIPHER_TEXT)
                || !messageStructure.has(DATA_IP)
                || !messageStructure.has(DATA_MUTABLE)
                || !messageStructure.has(NONCE)
                || !messageStructure.has(SIGNATURE)
                ) return false;

        return true;
    }

    /**
     * An invalid structure raises IllegalArgumentException, not RiksMessageParseException.
     */
    static SignedRiksMessage fromMessageStructure(Json message) {
        if (!verifyMessageStructure(message)) throw new IllegalArgumentException("Message structure is not a valid message structure.");

        String uid = message.get(SENDER).toString();
        String secret = message.get(DATA_CIPHER_TEXT).toString();
        String immutable = message.get(DATA_IP).toString();
        String mutable = message.get(DATA_MUTABLE).toString();
        // A nonce that decodes to more than 4 bytes throws IllegalStateException here.
        Nonce nonce = new Nonce(message.get(NONCE).toString());
        String keyId = message.get(KEY_ID).toString();
        String b64Signature = message.get(SIGNATURE).toString();

        return new SignedRiksMessage(uid, secret, immutable, mutable, nonce, keyId, b64Signature);
    }

    public static SignedRiksMessage decode(String encodedMessage) {
        // Nothing is caught here, so whatever Json.parse throws on malformed text reaches the
        // caller unwrapped.
        return fromMessageStructure(Json.parse(encodedMessage));
    }
}
