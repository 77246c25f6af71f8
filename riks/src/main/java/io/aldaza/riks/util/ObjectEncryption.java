/*
 * Seals a serializable object in memory under a key derived from a caller-given salt and password,
 * and unseals it again. The PBKDF2 settings and AES-CBC cipher match EncryptedSerialization, but
 * here the caller stores the salt and must pass the same salt and password to decryptObject as to
 * encryptObject.
 */
package io.aldaza.riks.util;

import java.io.IOException;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SealedObject;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class ObjectEncryption {

    public static SealedObject encryptObject(final Serializable object, final String salt,
            final String password)
            throws GeneralSecurityException, IOException {

        return new SealedObject(object, createCipher(Cipher.ENCRYPT_MODE, salt, password));
    }

    public static <T extends Serializable> T decryptObject(final Class<T> type, final Object object,
            final String salt, final String password)
            throws GeneralSecurityException, IOException, ClassNotFoundException {

        // A non-SealedObject argument throws ClassCastException here.
        final SealedObject sealedObject = (SealedObject)object;
        // The cast to T is unchecked, so a wrong type fails only where the caller uses the result.
        return (T)sealedObject.getObject(deriveKey(salt, password), "SC");
    }

    private static Cipher createCipher(final int mode, final String salt, final String password)
            throws GeneralSecurityException, IOException {

        final Cipher cipher = Cipher.getInstance(Constants.PBE_ENCRYPTION_ALG, "SC");
        final byte[] iv = new byte[16];
        // A fresh IV per object suffices because SealedObject keeps the cipher parameters for
        // decryption.
        new SecureRandom().nextBytes(iv);
        cipher.init(mode, deriveKey(salt, password), new IvParameterSpec(iv));
        return cipher;
    }

    private static SecretKey deriveKey(final String salt, final String password)
            throws GeneralSecurityException, IOException {

        final SecretKeyFactory factory = SecretKeyFactory.getInstance(Constants.PBE_KEY_DERIVATION_FUNCTION);
        // The salt's bytes come from String.getBytes in the platform default charset, so
        // encryption and decryption should run under the same one.
        final KeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(),
                Constants.PBE_KEY_DERIVATION_ITERATIONS, Constants.PBE_KEY_LENGTH);

        return new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
    }
}
