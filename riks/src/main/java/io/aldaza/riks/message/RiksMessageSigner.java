/*
 * Signs an EncryptedRiksMessage through a caller-supplied SignFunction and returns a
 * SignedRiksMessage that carries the resulting signature. The function receives the base64 of the
 * UTF-8 bytes of getDataString. RiksMessageVerifier rebuilds the same string, so the two must stay
 * in step. Only CryptoException stays checked; every other exception the function declares, and
 * the encoding failure, becomes a RuntimeException.
 */
package io.aldaza.riks.message;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;

import org.spongycastle.crypto.CryptoException;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.util.encoders.Base64;

public class RiksMessageSigner {
    private final SignFunction signFunction;

    public RiksMessageSigner(SignFunction signFunction) {
        if (signFunction == null) throw new IllegalArgumentException("SignFunction cannot be null.");
        this.signFunction = signFunction;
    }

    public SignedRiksMessage sign(EncryptedRiksMessage message) throws CryptoException {
        if (message == null) throw new IllegalArgumentException("Message cannot be null.");
        // SignedRiksMessage is itself an EncryptedRiksMessage, so without this check a message
        // could be signed twice.
        if (message instanceof SignedRiksMessage) throw new IllegalArgumentException("Message already signed.");

        try {
            // The signature is computed over base64 text, not raw bytes, so a verifier must
            // base64-encode the same data string before checking it.
            return new SignedRiksMessage(message, signFunction.sign(Base64.toBase64String(message.getDataString().getBytes("UTF-8"))));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        } catch (SignatureException e) {
            throw new RuntimeException(e);
        } catch (OperatorCreationException e) {
            throw new RuntimeException(e);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(e);
        }
    }

    public interface SignFunction {
        /**
         * The returned string is stored as b64Signature and written into the encoded message
         * unchanged.
         */
        String sign(String data) throws CryptoException, OperatorCreationException, NoSuchProviderException, NoSuchAlgorithmException, InvalidKeyException, SignatureException;
    }
}
