/*
 * Holds one symmetric RIKS message and converts it to and from its Json form. The first
 * constructor builds an outgoing message: it stamps this build's version and signs the bytes from
 * getDataString with the supplied signer. The second constructor parses a received Json and
 * rejects missing keys, a wrong action or an incompatible version. It Base64-decodes the binary
 * fields and does not check the signature. toJson writes the same keys back, with the binary
 * fields Base64-encoded.
 */
package io.aldaza.riks;

import io.aldaza.AldazaException;
import io.aldaza.Json;
import io.aldaza.Version;
import io.aldaza.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import static io.aldaza.riks.Constants.*;

/**
 * A symmetric RIKS message as it travels: everything but the mutable data is signed by the sender.
 */
class RiksMessage {

	private final Version version;
	private final String keyID;
	private final String uid;
	private final byte[] secretData;
	private final byte[] immutableData;
	private final byte[] mutableData;
	private final Nonce nonce;
	private final byte[] signature;

	RiksMessage(String keyID, String uid, byte[] secretData, byte[] immutableData, byte[] mutableData, Nonce nonce, Function<byte[], byte[]> signer) {
		this.version = VERSION_VALUE;
		this.keyID = keyID;
		this.uid = uid;
		this.secretData = secretData;
		this.immutableData = immutableData;
		this.mutableData = mutableData;
		this.nonce = nonce;
		// This assignment must stay last, because getDataString reads version, keyID, uid, nonce,
		// secretData and immutableData, and any of them assigned later would still be null here.
		this.signature = signer.apply(getDataString());
	}

	RiksMessage(Json message) throws AldazaException {
		// All nine keys are checked before any is read, so an incomplete message fails with an
		// AldazaException that names the first missing key.
		for (String key : new String[]{ACTION, VERSION, KEY_ID, SENDER, NONCE, DATA_CIPHER_TEXT, DATA_IP, DATA_MUTABLE, SIGNATURE}) {
			if (!message.has(key)) throw new AldazaException("RIKS message is missing %s.", key);
		}
		if (!message.get(ACTION).toString().equals(SYM_MSG)) throw new AldazaException("Message is not a RIKS message.");
		version = new Version(message.get(VERSION).toString());
		// The version is checked before the nonce and data fields are decoded, so an incompatible
		// message is rejected without touching them.
		if (!isVersionCompatible(version)) throw new AldazaException("RIKS message is incompatible with this build of RIKS.");
		keyID = message.get(KEY_ID).toString();
		uid = message.get(SENDER).toString();
		nonce = new Nonce(Base64.decode(message.get(NONCE).toString()));
		secretData = Base64.decode(message.get(DATA_CIPHER_TEXT).toString());
		immutableData = Base64.decode(message.get(DATA_IP).toString());
		mutableData = Base64.decode(message.get(DATA_MUTABLE).toString());
		signature = Base64.decode(message.get(SIGNATURE).toString());
	}

	Json toJson() {
		return new Json()
				.set(ACTION, SYM_MSG)
				.set(VERSION, version.toString())
				.set(KEY_ID, keyID)
				.set(SENDER, uid)
				.set(NONCE, Base64.encode(nonce.getBytes()))
				.set(DATA_CIPHER_TEXT, Base64.encode(secretData))
				.set(DATA_IP, Base64.encode(immutableData))
				.set(DATA_MUTABLE, Base64.encode(mutableData))
				.set(SIGNATURE, Base64.encode(signature));
	}

	/**
	 * The bytes the sender signs: every field but the mutable data and the signature.
	 */
	byte[] getDataString() {
		// The fields are joined with no separators, and the binary ones are Base64 text, so the
		// signed bytes follow the same encoding toJson emits.
		return (SYM_MSG + version + keyID + uid + Base64.encode(nonce.getBytes()) + Base64.encode(secretData) + Base64.encode(immutableData))
				.getBytes(StandardCharsets.UTF_8);
	}

	byte[] getSignature() {
		return signature;
	}

	String getKeyID() {
		return keyID;
	}

	String getUID() {
		return uid;
	}

	Nonce getNonce() {
		return nonce;
	}

	Version getVersion() {
		return version;
	}

	byte[] getSecretData() {
		return secretData;
	}

	byte[] getImmutableData() {
		return immutableData;
	}

	byte[] getMutableData() {
		return mutableData;
	}

}
