package io.aldaza.riks;

import io.aldaza.Version;

/**
 * Constants for RIKS.
 */
class Constants {

	// Key sizes
	static final int SYM_KEY_LENGTH_IN_BYTES = 32;
	static final int KEY_ID_LENGTH_IN_BYTES = 8;
	/**
	 * 128 bits is a 16-byte tag.
	 */
	static final int TAG_LENGTH_IN_BITS = 128;

	// RIKS JSON keys
	static final String ACTION = "ACTION";
	static final String VERSION = "VERSION";
	static final String KEY_ID = "KEY_ID";
	static final String KEY_SPACE = "KEY_SPACE";
	static final String SENDER = "SENDER";
	static final String DATA_CIPHER_TEXT = "CIPHER_TEXT";
	static final String DATA_IP = "INTEGRITY_PROTECTED";
	static final String DATA_MUTABLE = "MUTABLE";
	static final String NONCE = "NONCE";
	static final String KEY = "KEY";
	static final String SIGNATURE = "SIGNATURE";
	static final String SYM_MSG = "SYM_MSG";
	static final String ACCESS_REQ = "ACCESS_REQ";
	static final String ACCESS_RESP = "ACCESS_RESP";
	static final String ACCESS_RESULT = "RESULT";
	static final String RESULT_POS_VAL = "GRANTED";
	static final String RESULT_NEG_VAL = "DENIED";

	// Version information
	static final Version VERSION_VALUE = new Version(3, 1, 0);
	/**
	 * This text goes into every signed response string, so a change to its format changes what the
	 * signatures cover.
	 */
	static final String VERSION_STRING = VERSION_VALUE.toString();

	// Cache files
	static final String CACHE_FILE = ".riks";
	/**
	 * The version byte is kept apart from the protocol version, so the cache format can change
	 * without a protocol change.
	 */
	static final byte CACHE_FILE_VERSION = 2;

	static final String REPLAY_FILE = ".replay";
	static final byte REPLAY_FILE_VERSION = 1;

	/**
	 * Returns true if the input version is compatible with this build of RIKS.
	 * @param version the version to check
	 * @return true if the input version is compatible
	 */
	static boolean isVersionCompatible(Version version) {
		// Only the major number must match, so 3.0.5 is accepted by this 3.1.0 build and 2.9.0 is
		// not. A null version is never compatible.
		return version != null && version.major == VERSION_VALUE.major;
	}

}
