package io.aldaza.util;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;

import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.modes.GCMBlockCipher;
import org.spongycastle.crypto.params.AEADParameters;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.jce.ECNamedCurveTable;
import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * Every primitive here is requested from the provider registered under the name "SC".
 */
public abstract class Crypto {
    private static final KeyFactory keyFactory;
    private static final KeyAgreement keyAgreement;

    static {
        // Must run before the getInstance calls, or the "SC" lookups fail and class loading aborts
        // with the RuntimeException below.
        init();
        try {
            keyFactory = KeyFactory.getInstance("EC", "SC");
            keyAgreement = KeyAgreement.getInstance("ECDH", "SC");
        } catch (final NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Aldaza security provider has not been initiated properly.");
        }
    }

    /**
     * Initializes bouncy castle security provider.
     */
    public static void init() {
        // Adds the provider only when none is registered as "SC", so repeated calls are harmless.
        // The lookup name must match the name this provider registers under.
        if (Security.getProvider("SC") == null) Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * GCM encryption method.
     *
     * @param data             Data to be encrypted.
     * @param encryptionKey    AES encryption key.
     * @param nonce            Nonce.
     * @param authenticatedTag Number of authenticated tag bits.
     * @param aad              Additional data to be authenticated, may be null.
     * @return Encrypted data.
     */
    public static byte[] encrypt(final byte[] data, final byte[] encryptionKey, final byte[] nonce, final int authenticatedTag, final byte[] aad) {
        try {
            // Initialize GCM encrypt cipher
            final GCMBlockCipher encryptCipher = new GCMBlockCipher(new AESEngine());
            // authenticatedTag is the GCM tag length in bits, for example 128 for a 16-byte tag.
            encryptCipher.init(true, new AEADParameters(new KeyParameter(encryptionKey), authenticatedTag, nonce));

            // Sized for ciphertext plus tag, for example 100 bytes of data with a 128-bit tag
            // gives 116. The returned array is ciphertext followed by the tag.
            final byte[] encryptedData = new byte[encryptCipher.getOutputSize(data.length)];

            // FEED IN AAD, AUTHENTICATED BUT NOT ENCRYPTED
            if (aad != null) encryptCipher.processAADBytes(aad, 0, aad.length);

            // ENCRYPT PHASE 1
            final int encryptedDataLength = encryptCipher.processBytes(data, 0, data.length, encryptedData, 0);

            // ENCRYPT PHASE 2
            encryptCipher.doFinal(encryptedData, encryptedDataLength);

            return encryptedData;
        } catch (final InvalidCipherTextException e) {
            // Failures from doFinal are rethrown unchecked.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * GCM decryption method.
     *
     * @param data             Data to be decrypted.
     * @param encryptionKey    AES encryption key.
     * @param nonce            Nonce.
     * @param authenticatedTag Number of authenticated tag bits.
     * @param aad              Additional data to be authenticated, may be null.
     * @return Decrypted data.
     */
    public static byte[] decrypt(final byte[] data, final byte[] encryptionKey, final byte[] nonce, final int authenticatedTag, final byte[] aad) {
        try {
            final GCMBlockCipher decryptCipher = new GCMBlockCipher(new AESEngine());
            // Key, nonce, tag length and aad must equal those used in encrypt, or doFinal rejects
            // the tag.
            decryptCipher.init(false, new AEADParameters(new KeyParameter(encryptionKey), authenticatedTag, nonce));

            // FEED IN AAD, AUTHENTICATED BUT NOT ENCRYPTED
            if (aad != null) decryptCipher.processAADBytes(aad, 0, aad.length);

            // Sized as input minus the tag, for example 116 bytes in gives 100 bytes out.
            final byte[] decryptedData = new byte[decryptCipher.getOutputSize(data.length)];

            // DECRYPT PHASE 1
            final int decryptedDataLength = decryptCipher.processBytes(data, 0, data.length, decryptedData, 0);
            // DECRYPT PHASE 2
            decryptCipher.doFinal(decryptedData, decryptedDataLength);

            // Reached only after doFinal has checked the tag.
            return decryptedData;
        } catch (final InvalidCipherTextException e) {
            // A tag mismatch from altered data, key, nonce or aad surfaces as
            // IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * ECDSA signing method.
     *
     * @param data       Data to sign.
     * @param signingKey Signing private key.
     * @return ECDSA signature over data with key.
     */
    public static byte[] sign(final byte[] data, final byte[] signingKey) throws InvalidKeyException {
        try {
            final Signature signer = Signature.getInstance("SHA256withECDSA", "SC");
            // signingKey must be a PKCS#8 encoding, as getPrivate().getEncoded() returns for
            // generateKeyPair keys.
            signer.initSign(keyFactory.generatePrivate(new PKCS8EncodedKeySpec(signingKey)));
            signer.update(data);
            return signer.sign();
        } catch (final NoSuchAlgorithmException | NoSuchProviderException | InvalidKeySpecException | SignatureException e) {
            throw new RuntimeException("Aldaza security provider has not been initiated properly.");
        }
    }

    /**
     * ECDSA verification method.
     *
     * @param data            Data to verify.
     * @param signature       ECDSA signature of data.
     * @param verificationKey Verification public key.
     * @return Whether or not the signature of data is valid with key.
     */
    public static boolean verify(final byte[] data, final byte[] signature, final byte[] verificationKey) throws InvalidKeyException {
        try {
            final Signature verifier = Signature.getInstance("SHA256withECDSA", "SC");
            // verificationKey must be an X.509 SubjectPublicKeyInfo encoding, as
            // getPublic().getEncoded() returns.
            verifier.initVerify(keyFactory.generatePublic(new X509EncodedKeySpec(verificationKey)));
            verifier.update(data);
            // A mismatched signature returns false; a SignatureException is rethrown as
            // RuntimeException.
            return verifier.verify(signature);
        } catch (final NoSuchAlgorithmException | NoSuchProviderException | InvalidKeySpecException | SignatureException e) {
            throw new RuntimeException("Aldaza security provider has not been initiated properly.");
        }
    }

    /**
     * ECDH method. Synchronized, since every call goes through the one shared keyAgreement.
     *
     * @param publicKey  Public key.
     * @param privateKey Private key.
     * @return Diffie-Hellman shared AES key.
     */
    public static synchronized byte[] agree(final byte[] publicKey, final byte[] privateKey) throws InvalidKeyException {
        try {
            // init resets the shared agreement with this private key, so each call starts a new
            // exchange.
            keyAgreement.init(keyFactory.generatePrivate(new PKCS8EncodedKeySpec(privateKey)));
            keyAgreement.doPhase(keyFactory.generatePublic(new X509EncodedKeySpec(publicKey)), true);
            // Both sides get the same bytes when each passes its own private key and the other's
            // public key.
            return keyAgreement.generateSecret("AES256").getEncoded();
        } catch (final NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw new RuntimeException("Aldaza security provider has not been initiated properly.");
        }
    }

    /**
     * Generates an ECDSA P256 KeyPair.
     *
     * @return KeyPair of public-private keys.
     */
    public static KeyPair generateKeyPair() {
        try {
            final KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("EC", "SC");
            // A fresh SecureRandom for each pair on the P-256 curve.
            keyPairGenerator.initialize(ECNamedCurveTable.getParameterSpec("secp256r1"), new SecureRandom());
            return keyPairGenerator.generateKeyPair();
        } catch (final  InvalidAlgorithmParameterException | NoSuchProviderException | NoSuchAlgorithmException e) {
            throw new RuntimeException("Aldaza security provider has not been initiated properly.");
        }
    }
}
