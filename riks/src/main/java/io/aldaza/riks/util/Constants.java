/*
 * Shared constants: byte and bit sizes and algorithm names for the authenticated encryption in
 * Crypto and the password-based encryption in EncryptedSerialization and ObjectEncryption, plus
 * the string keys for message entries and stored data entries.
 */
package io.aldaza.riks.util;

public class Constants {

    public static final int MESSAGE_NONCE_LENGTH = 32; // 32 bytes in length, or 256 bits.

    public static final int SYM_KEY_LENGTH = 32; // This is how many bytes each symmetric key has.
    public static final int KEY_ID_LENGTH = 8; // This is how many bytes each symmetric key ID has.
    /**
     * Crypto passes this to both encrypt and decrypt, so sender and receiver must share the same
     * value.
     */
    public static final int TAG_LENGTH = 128; // This is how many bits each authentication tag has.

    /**
     * Passed as the length to SecurityUtil.generateString when EncryptedSerialization creates a
     * new salt.
     */
    public static final int PBE_SALT_LENGTH = 32;
    /**
     * Changing any PBE value changes the derived key, so vaults and sealed objects written before
     * could no longer be opened.
     */
    public static final int PBE_KEY_DERIVATION_ITERATIONS = 65536;
    public static final String PBE_KEY_DERIVATION_FUNCTION = "PBKDF2WithHmacSHA256";
    /**
     * Key length in bits, as PBEKeySpec takes it, so the derived AES key is 16 bytes.
     */
    public static final int PBE_KEY_LENGTH = 128;
    /**
     * CBC needs a 16-byte IV, which is why both createCipher methods fill 16 random bytes.
     */
    public static final String PBE_ENCRYPTION_ALG = "AES/CBC/PKCS5Padding";

    // Message entries
    public static final String ACTION              = "ACTION";

    public static final String VERSION             = "VERSION";

    public static final String KEY_ID              = "KEY_ID";

    public static final String SENDER              = "SENDER";
    
    public static final String DATA_CIPHER_TEXT    = "CIPHER_TEXT";

    public static final String DATA_IP             = "INTEGRITY_PROTECTED";

    public static final String DATA_MUTABLE        = "MUTABLE";

    public static final String NONCE              = "NONCE";

    public static final String KEY                 = "KEY";

    public static final String SIGNATURE           = "SIGNATURE";

    public static final String SYM_MSG             = "SYM_MSG";

    public static final String ACCESS_REQ          = "ACCESS_REQ";

    public static final String ACCESS_RESP         = "ACCESS_RESP";

    public static final String ACCESS_RESULT       = "RESULT";

    public static final String RESULT_POS_VAL      = "GRANTED";
    public static final String RESULT_NEG_VAL      = "DENIED";
    
    /**
     * Crypto.getAAD puts the ASCII bytes of this value first in the AAD, so a different value
     * would not match the AAD of messages sealed under the old one.
     */
    public static final String VERSION_VAL         = "1.0.1";

    // Stored data entries
    public static final String ENCRYPTION_KEYS     = "enc_keys";
    
    public static final String REPLAY_PROTECTOR    = "replay_protector";
    
    public static final String SALT                = "salt";
    
    public static final String CONFIG              = "config";
    
}
