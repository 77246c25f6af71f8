/*
 * Wraps the shared AES-GCM helper for RIKS keys. The IV is eight zero bytes followed by the key's
 * nonce bytes, and the authenticated data is a version string followed by the sender uid.
 */
package io.aldaza.riks;

import io.aldaza.Data;
import io.aldaza.Version;

import java.nio.charset.StandardCharsets;

import static io.aldaza.riks.Constants.*;

/**
 * AES-GCM with a key's nonce; the sender's protocol version and uid are authenticated with the
 * data.
 */
abstract class Crypto {

	private static final int IV_PADDING_IN_BYTES = 8;

	static byte[] encrypt(byte[] data, SymKey key, Nonce nonce, String uid) {
		return io.aldaza.util.Crypto.encrypt(data, key.getKey(), iv(nonce), TAG_LENGTH_IN_BITS, aad(uid, VERSION_VALUE));
	}

	/**
	 * Encryption always uses this build's VERSION_VALUE, so the version passed here must be the
	 * sender's, or authentication fails.
	 */
	static byte[] decrypt(byte[] data, SymKey key, Nonce nonce, String uid, Version version) {
		return io.aldaza.util.Crypto.decrypt(data, key.getKey(), iv(nonce), TAG_LENGTH_IN_BITS, aad(uid, version));
	}

	private static byte[] iv(Nonce nonce) {
		return Data.concat(new byte[IV_PADDING_IN_BYTES], nonce.getBytes());
	}

	private static byte[] aad(String uid, Version version) {
		return (version + uid).getBytes(StandardCharsets.UTF_8);
	}

}
