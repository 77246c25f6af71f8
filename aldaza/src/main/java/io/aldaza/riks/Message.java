package io.aldaza.riks;

/**
 * What a RIKS message carries: secret data, which is encrypted; immutable data, which is signed in
 * the clear; and mutable data, which is neither.
 */
public class Message {

	private final byte[] secretData;
	private final byte[] immutableData;
	private final byte[] mutableData;

	public Message(byte[] secretData, byte[] immutableData, byte[] mutableData) {
		this.secretData = secretData;
		this.immutableData = immutableData;
		this.mutableData = mutableData;
	}

	public byte[] getSecretData() {
		return secretData;
	}

	public byte[] getImmutableData() {
		return immutableData;
	}

	public byte[] getMutableData() {
		return mutableData;
	}

}
