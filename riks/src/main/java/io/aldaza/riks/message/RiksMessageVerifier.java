/*
 * Checks a SignedRiksMessage by rebuilding the signed string (base64 of the UTF-8 bytes of
 * getDataString) and passing it, with the stored signature and sender uid, to a caller-supplied
 * VerifyFunction. The function's boolean is returned unchanged, and mutable content is outside
 * what it checks.
 */
package io.aldaza.riks.message;

import io.aldaza.cryptobox.PublicKeyLookupException;

import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateException;

import org.spongycastle.util.encoders.Base64;

public class RiksMessageVerifier {
    private final VerifyFunction verifyFunction;

    public RiksMessageVerifier(VerifyFunction verifyFunction) {
        if (verifyFunction == null) throw new IllegalArgumentException("VerifyFunction cannot be null.");
        this.verifyFunction = verifyFunction;
    }

    public boolean verify(SignedRiksMessage message) throws PublicKeyLookupException, CertificateException {
        if (message == null) throw new IllegalArgumentException("Message cannot be null.");
        try {
            return verifyFunction.verify(Base64.toBase64String(message.getDataString().getBytes("UTF-8")), message.b64Signature, message.uid);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public interface VerifyFunction {
        /**
         * uid is passed so the function can find the sender's key; failures to find it surface as
         * PublicKeyLookupException.
         */
        boolean verify(String data, String signature, String uid) throws PublicKeyLookupException, CertificateException;
    }
}
