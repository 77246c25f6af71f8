package io.aldaza.riks;

import io.aldaza.util.Base64;
import io.aldaza.util.Random;

import static io.aldaza.riks.Constants.*;

/**
 * A symmetric key of a key space, with its id and the nonce of the next message.
 */
class SymKey {

	private final String keySpace;
	private final String keyID;
	private final byte[] key;
	private final Nonce nonce;

	SymKey(String keySpace) {
		this(keySpace, Base64.encode(Random.generateRandom(KEY_ID_LENGTH_IN_BYTES)), Random.generateRandom(SYM_KEY_LENGTH_IN_BYTES));
	}

	SymKey(String keySpace, String keyID, byte[] key) {
		this(keySpace, keyID, key, new Nonce());
	}

	SymKey(String keySpace, String keyID, byte[] key, Nonce nonce) {
		this.keySpace = keySpace;
		this.keyID = keyID;
		this.key = key;
		this.nonce = nonce;
	}

	String getKeySpace() {
		return keySpace;
	}

	String getKeyID() {
		return keyID;
	}

	byte[] getKey() {
		return key;
	}

	Nonce getNonce() {
		return nonce;
	}

}
