/*
 * Immutable triple of secret, immutable and mutable strings. Each setter returns a new Message,
 * and null inputs become empty strings, so the fields are never null.
 */
package io.aldaza.riks.message;

public class Message {
    public final String secret;
    public final String immutable;
    public final String mutable;

    public Message() {
        secret = "";
        immutable = "";
        mutable = "";
    }

    public Message(String secretData, String immutableData, String mutableData) {
        // Because subclasses also pass through here, getDataString never embeds the text "null".
        this.secret = secretData != null ? secretData : "";
        this.immutable = immutableData != null ? immutableData : "";
        this.mutable = mutableData != null ? mutableData : "";
    }

    public Message secret(String secretData) {
        return new Message(secretData, immutable, mutable);
    }

    public Message immutable(String immutableData) {
        return new Message(secret, immutableData, mutable);
    }

    public Message mutable(String mutableData) {
        return new Message(secret, immutable, mutableData);
    }
}
