/*
 * Checks a SignedResponse by rebuilding the Base64 of its data string's UTF-8 bytes. That text,
 * the stored signature and the claimed sender go to the injected VerifyFunction.
 */
package io.aldaza.riks.box;

import io.aldaza.cryptobox.PublicKeyLookupException;

import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateException;

import org.spongycastle.util.encoders.Base64;

class ResponseVerifier {
	private final VerifyFunction verifyFunction; 
	ResponseVerifier(VerifyFunction verifyFunction){
		if (verifyFunction == null) {
			throw new IllegalArgumentException("VerifyFunction cannot be null.");
		}
		this.verifyFunction = verifyFunction;
	}
	
	interface VerifyFunction {
		public boolean verify(String b64Data, String b64Signature, String sender) throws PublicKeyLookupException, CertificateException;
	}
	
	/**
	 * Returns the function's verdict unchanged. Key lookup and certificate errors pass to the
	 * caller, which in KeySharer treats them as a failed check.
	 */
	boolean verify(SignedResponse signedResponse) throws PublicKeyLookupException, CertificateException{
		if (signedResponse == null) {
			throw new IllegalArgumentException("Response cannot be null.");
		}
		try {
			String b64Data = Base64.toBase64String( signedResponse.getDataString().getBytes("UTF-8") );
			return verifyFunction.verify(b64Data, signedResponse.b64Signature, signedResponse.sender);
		} catch (UnsupportedEncodingException e) {
			// This should not happen.
			throw new RuntimeException(e);
		}
	}
}
