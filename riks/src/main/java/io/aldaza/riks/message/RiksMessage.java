/*
 * Message tagged with the sender uid, which encryption binds in as associated data and which
 * verification passes on to the VerifyFunction.
 */
package io.aldaza.riks.message;

public class RiksMessage extends Message {
    public final String uid;

    public RiksMessage(String uid, Message message) {
        this(uid, message.secret, message.immutable, message.mutable);
    }

    public RiksMessage(String uid, String secret, String immutable, String mutable) {
        super(secret, immutable, mutable);
        this.uid = uid;
    }
}
