/*
 * Stores a serializable object encrypted under a password in a file named path plus ".vault", with
 * the PBKDF2 salt kept beside it in path plus ".salt". save seals the object with a freshly keyed
 * AES-CBC cipher and writes the SealedObject with Java serialization; load reads it back and
 * unseals it with a key derived the same way. Both sides get the salt through getSalt, which
 * creates and stores it on first use, so the salt file must outlive its vault.
 */
package io.aldaza.riks.util;

import io.aldaza.security.SecurityUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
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

public class EncryptedSerialization {

    private static final String VAULT_EXTENSION = ".vault";
    private static final String SALT_EXTENSION = ".salt";

    /**
     * Returns true or throws, since write never returns false.
     */
    public static boolean save(final Serializable object, final String path, final String password)
            throws GeneralSecurityException, IOException {

        // createCipher runs before write, so the salt file may be created even if writing the
        // vault then fails.
        return write(new SealedObject(object, createCipher(Cipher.ENCRYPT_MODE, path, password)),
                     path + VAULT_EXTENSION);
    }

    /**
     * type only fixes T; the object's class is not checked here, so a mismatch shows up as a
     * ClassCastException where the caller uses the result.
     */
    public static <T extends Serializable> T load(final Class<T> type,
            final String path, final String password)
            throws GeneralSecurityException, IOException, ClassNotFoundException {

        // The vault is read before the key is derived, so a missing vault throws
        // FileNotFoundException before getSalt could create a new salt.
        return (T) read(SealedObject.class, path + VAULT_EXTENSION)
                .getObject(deriveKey(path, password), "SC");
    }

    private static Cipher createCipher(final int mode, final String path, final String password)
            throws GeneralSecurityException, IOException {

        final Cipher cipher = Cipher.getInstance(Constants.PBE_ENCRYPTION_ALG, "SC");
        // A new random IV on each save is workable because SealedObject keeps the cipher's
        // parameters, so load needs no IV.
        final byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        cipher.init(mode, deriveKey(path, password), new IvParameterSpec(iv));
        return cipher;
    }

    private static SecretKey deriveKey(final String path, final String password)
            throws GeneralSecurityException, IOException {

        final SecretKeyFactory factory = SecretKeyFactory.getInstance(Constants.PBE_KEY_DERIVATION_FUNCTION);
        final KeySpec spec = new PBEKeySpec(password.toCharArray(), getSalt(path),
                Constants.PBE_KEY_DERIVATION_ITERATIONS, Constants.PBE_KEY_LENGTH);

        // The PBKDF2 result is rewrapped as an AES key so the "AES/CBC" cipher accepts it.
        return new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
    }

    // Reads the salt stored next to the vault, creating and storing a new one only if there is none.
    private static byte[] getSalt(final String path) throws IOException {
        try {
            // The salt is stored as a serialized String and turned into key material through its
            // bytes.
            return read(String.class, path + SALT_EXTENSION).getBytes();
        } catch (IOException | ClassNotFoundException e) {
            // A salt that exists but cannot be read is kept, or its vault could never be opened.
            if (new File(path + SALT_EXTENSION).exists()) {
                throw new IOException("The salt cannot be read.", e);
            }
            // Only reached when no salt file exists; a vault written before the salt file was
            // deleted cannot be opened with the new salt.
            final String salt = SecurityUtil.generateString(Constants.PBE_SALT_LENGTH);
            write(salt, path + SALT_EXTENSION);
            return salt.getBytes();
        }
    }

    private static boolean write(final Object object, final String path) throws IOException {
        mkdirs(path);
        // FileOutputStream replaces any existing file, so each save overwrites the previous vault.
        try (ObjectOutputStream stream = new ObjectOutputStream(new FileOutputStream(path))) {
            stream.writeObject(object);
            return true;
        }
    }

    private static <T> T read(final Class<T> type, final String path)
            throws IOException, ClassNotFoundException {
        try (ObjectInputStream stream = new ObjectInputStream(new FileInputStream(path))) {
            return (T) stream.readObject();
        }
    }

    private static void mkdirs(final String path) {
        final File pathFile = new File(path);
        // A bare file name has no parent, and then no directory is made.
        if (pathFile.getParentFile() != null) {
            pathFile.getParentFile().mkdirs();
        }
    }
}
