/*
 * Holds an access response's fields. getDataString concatenates them, adding the key only when
 * access is granted, into the exact string that ResponseSigner signs and ResponseVerifier checks,
 * so any change to it alters every signature.
 */
package io.aldaza.riks.box;

import static io.aldaza.riks.util.Constants.*;

class Response {
	final String keyId;
	final String sender;
	final String b64Key;
	protected final String accessGranted;

	Response(String keyId, String sender, String b64Key, boolean granted){
		this.keyId = keyId;
		this.sender = sender;
		this.b64Key = b64Key;
		this.accessGranted = granted ? RESULT_POS_VAL : RESULT_NEG_VAL;
	}
	
	String getDataString(){
		return ACCESS_RESP + VERSION_VAL + this.accessGranted + this.keyId + this.sender + (this.accessGranted() ? this.b64Key : "");
	}
	
	boolean accessGranted(){
		return this.accessGranted.equals(RESULT_POS_VAL);
	}
}
