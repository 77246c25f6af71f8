/*
 * A symmetric key with its id. One made by the no-arg constructor is random and carries a nonce
 * counter, so it can encrypt. One rebuilt from Base64 strings has no counter and serves only for
 * decryption.
 */
package io.aldaza.riks.keys;

import io.aldaza.util.Random;

import java.io.Serializable;

import org.spongycastle.util.encoders.Base64;

import static io.aldaza.riks.util.Constants.*;

public class SymKey implements Serializable {
    protected byte[] keyId;
    private final byte[] key;
    private final Nonce nonce;

    public SymKey() {
        this.keyId = Random.generateRandom(KEY_ID_LENGTH);
        this.key = Random.generateRandom(SYM_KEY_LENGTH);
        this.nonce = new Nonce();
    }

    public SymKey(String b64KeyId, String b64Key) {
        byte[] keyIdBytes = Base64.decode(b64KeyId);
        // Only the id length is checked; the key bytes are taken as decoded.
        if (keyIdBytes.length != KEY_ID_LENGTH) {
            throw new IllegalStateException("Key ID must be 8 bytes.");
        }
        this.keyId = keyIdBytes;
        this.key = Base64.decode(b64Key);
        this.nonce = null;
    }

    public byte[] getKeyId() {
        return this.keyId;
    }

    public byte[] getKeyBytes() throws AccessDeniedException {
        return this.key;
    }

    public String getKeyBase64() throws AccessDeniedException {
        return Base64.toBase64String(this.key);
    }

    /**
     * Every call advances this key's single counter, so successive encryptions under one key get
     * distinct nonces.
     */
    public Nonce nextNonce() throws IllegalStateException, AccessDeniedException {
        if (this.nonce == null) throw new IllegalStateException("Key used for decryption.");
        return this.nonce.increment();
    }
}
