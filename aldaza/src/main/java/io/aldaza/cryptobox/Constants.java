/*
 * Holds fixed values shared by the package. The class is package-private and abstract, so it is
 * not visible outside the package and cannot be instantiated directly.
 */
package io.aldaza.cryptobox;

/**
 * Contains constants like encoding keys for the protocol.
 */
abstract class Constants {

    /**
     * Crypto puts this many random bytes in front of every ciphertext, and decrypt rejects any
     * input that is not longer than this.
     */
    static final int NONCE_LENGTH_IN_BYTES = 32;
    /**
     * Authentication tag size that Crypto passes to the parent cipher on both encrypt and decrypt.
     */
    static final int TAG_LENGTH_IN_BITS = 128;
    static final String CIPHER_TEXT = "CIPHER_TEXT";
    static final String PROTOCOL_VERSION = "VERSION";
    static final String PROTOCOL_VERSION_NUMBER = "1.0.0";
    static final String KEY_FROM = "from";
    static final String GET_ADDRESS_INFO_PATH = "pki/getUIDInfo";
    static final String ADD_TOKEN_PATH = "pki/addToken";
    static final String REGISTER_ADDRESS_PATH = "pki/registerUser";
    static final String REVOKE_CERTIFICATE_PATH = "pki/revokeCertificate";
    static final String ADDRESS = "uid";
    static final String KDS_CERTIFICATE = "kdc";
    static final String REGISTER_ADDRESS_CSR = "csr";
    static final String USER_CERTIFICATE = "crt";
    static final String ENCRYPTION_KEY = "eck";
    static final String ENCRYPTION_KEY_SIGNATURE = "ecks";
    static final String API_KEY = "apikey";
    static final String REVOCATION_PASS = "revpass";
    static final String OK_RESPONSE = "OK";
    static final String ERROR_KEY = "error";
    static final String CREDENTIALS_FILE = ".key";
    static final String CACHE_FILE = ".pep";
    static final byte CACHE_FILE_VERSION = 2;

}
