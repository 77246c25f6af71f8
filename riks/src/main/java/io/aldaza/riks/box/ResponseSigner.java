/*
 * Signs a Response by encoding getDataString as UTF-8 and then as Base64, and passing that to the
 * injected SignFunction. The Base64 signature it returns is wrapped with the response into a
 * SignedResponse.
 */
package io.aldaza.riks.box;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;

import org.spongycastle.crypto.CryptoException;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.util.encoders.Base64;

class ResponseSigner {
	private final SignFunction signFunction;
	
	interface SignFunction {
		public String sign(String b64Data) throws CryptoException, OperatorCreationException, NoSuchProviderException, NoSuchAlgorithmException, InvalidKeyException, SignatureException;
	}
	
	ResponseSigner(SignFunction signFunction){
		if (signFunction == null) {
			throw new IllegalArgumentException("SignFunction cannot be null.");
		}
		this.signFunction = signFunction;
	}
	
	/**
	 * Null responses and responses that are already a SignedResponse are refused with
	 * IllegalArgumentException. Of the signing failures, only CryptoException reaches the caller
	 * as itself; the others are rethrown wrapped in RuntimeException, so KeySharer's
	 * CryptoException catch does not stop them.
	 */
	SignedResponse sign(Response response) throws CryptoException {
		if (response == null) {
			throw new IllegalArgumentException("Response cannot be null.");
		} else if (response instanceof SignedResponse) {
			throw new IllegalArgumentException("Response is already signed.");
		}
		try {
			// Must build the bytes exactly as ResponseVerifier does, or valid signatures no longer
			// verify.
			String b64Data = Base64.toBase64String( response.getDataString().getBytes("UTF-8") );
			String signature = this.signFunction.sign(b64Data);
			return new SignedResponse(response, signature);
		} catch (UnsupportedEncodingException e) {
			// This should not happen.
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
	

}
