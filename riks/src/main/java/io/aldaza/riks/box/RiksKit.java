/*
 * Seals and opens messages for one uid by joining a Cryptobox that signs and verifies, a
 * SymKeyCache of symmetric keys, a KeySharer that fetches and hands out keys, and a
 * ReplayProtector of per-key nonce windows. Encryption wraps the message with the uid, encrypts it
 * under the namespace's current local key and signs the result. Decryption decodes the message,
 * verifies the signature and checks the nonce, then decrypts with a local key or waits for an
 * external key. The key cache, replay windows and configuration are loaded from RiksStorage at
 * construction and written back by a shutdown hook. The first two are encrypted with the
 * persistence password and a stored salt.
 */
package io.aldaza.riks.box;

import io.aldaza.FileStorage;
import io.aldaza.Json;
import io.aldaza.Storage;
import io.aldaza.Worker;
import io.aldaza.cryptobox.Cryptobox;
import io.aldaza.cryptobox.PublicKeyLookupException;
import io.aldaza.riks.keys.SymKey;
import io.aldaza.riks.keys.SymKeyCache;
import io.aldaza.riks.message.EncryptedRiksMessage;
import io.aldaza.riks.message.Message;
import io.aldaza.riks.message.RiksMessage;
import io.aldaza.riks.message.RiksMessageDecrypter;
import io.aldaza.riks.message.RiksMessageEncrypter;
import io.aldaza.riks.message.RiksMessageSigner;
import io.aldaza.riks.message.RiksMessageVerifier;
import io.aldaza.riks.message.SignedRiksMessage;
import io.aldaza.riks.util.ObjectEncryption;
import io.aldaza.security.SecurityUtil;
import io.aldaza.util.CacheMap;
import io.aldaza.util.Crypto;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

import org.spongycastle.crypto.CryptoException;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.util.encoders.Base64;

import static io.aldaza.riks.util.Constants.*;

public class RiksKit {

    public final String uid;

    private final Configuration configuration;
    private final SymKeyCache cache;
    private final KeySharer keySharer;
    /**
     * One window per key id. It is checked on every decryption, and it persists across restarts
     * through onShutdown and initNonceValidator.
     */
    private final ReplayProtector nonceValidator;

    private final RiksMessageSigner.SignFunction signFunction;
    private final RiksMessageVerifier.VerifyFunction verifyFunction;

    private final RiksStorage riksStorage;
    // Seals the stored keys and replay windows: the configuration's "persistence_password", else
    // the Configuration's PERSISTENCE_PASSWORD. It is not written with the Configuration.
    private final String persistencePassword;

    static {
        Crypto.init();
    }

    /**
     * The order of steps is required: configuration must exist before the password fallback and
     * the window size read from it, and persistencePassword must exist before the cache and replay
     * protector are decrypted with it.
     */
    public RiksKit(String uid, String password, Json config, Storage storage, RiksStorage rkStorage, RiksWhitelist whitelist) throws GeneralSecurityException, PublicKeyLookupException, IOException {
        final Cryptobox cryptobox = new Cryptobox(uid, password, config, storage);
        cryptobox.start();

        this.uid = uid;
        this.riksStorage = rkStorage;

        configuration = initConfiguration();
        persistencePassword = config.has("persistence_password") ? config.get("persistence_password").toString() : configuration.getString(Configuration.Property.PERSISTENCE_PASSWORD);
        cache = initSymKeyCache();
        keySharer = new KeySharer(uid, cryptobox, cache, whitelist, configuration);
        nonceValidator = initNonceValidator();

        // Bridges RiksMessageSigner's Base64 strings and the Cryptobox's bytes: the data is
        // decoded, signed as raw bytes, and the signature is returned re-encoded in Base64.
        signFunction = new RiksMessageSigner.SignFunction() {
            @Override
            public String sign(String b64Data) throws CryptoException, OperatorCreationException, NoSuchProviderException, NoSuchAlgorithmException, InvalidKeyException, SignatureException {
                return Base64.toBase64String(cryptobox.sign(Base64.decode(b64Data)));
            }
        };

        // The uid parameter is the one the verifier passes in, not this kit's uid field. Both data
        // and signature are decoded before the Cryptobox checks them against that uid.
        verifyFunction = new RiksMessageVerifier.VerifyFunction() {
            @Override
            public boolean verify(String b64Data, String b64Signature, String uid) throws PublicKeyLookupException, CertificateException {
                return cryptobox.verify(Base64.decode(b64Data), Base64.decode(b64Signature), uid);
            }
        };

        // Each kit registers its own hook, so every kit created in a JVM saves its state when the
        // JVM exits normally or through System.exit.
        Runtime.getRuntime().addShutdownHook(new Thread(this::onShutdown));
    }

    private static final String CONFIGURATION_PATH = "./test_data/";
    /**
     * Keeps Cryptobox data in riksdata/<uid> and kit data under riksdata, both relative to the
     * process's working directory.
     */
    public RiksKit(String uid, String password, String configPath, RiksWhitelist whitelist) throws GeneralSecurityException, PublicKeyLookupException, IOException {
        this(uid, password, configPath, new FileStorage(new File("riksdata", uid)), new RiksFileStorage(uid, "riksdata"), whitelist);
    }

    /**
     * Parses the configuration file, then repeats the Json constructor's setup in the same
     * dependency order.
     */
    public RiksKit(final String uid, String password, String configPath, Storage cbStorage, RiksStorage rkStorage, RiksWhitelist whitelist) throws GeneralSecurityException, PublicKeyLookupException, IOException {
        final Json config = Json.parse(new FileStorage().open(configPath).read());
        final Cryptobox cryptobox = new Cryptobox(uid, password, config, cbStorage);
        cryptobox.start();

        this.uid = uid;
        riksStorage = rkStorage;

        configuration = initConfiguration();
        persistencePassword = config.has("persistence_password") ? config.get("persistence_password").toString() : configuration.getString(Configuration.Property.PERSISTENCE_PASSWORD);
        cache = initSymKeyCache();
        keySharer = new KeySharer(uid, cryptobox, cache, whitelist, configuration);
        nonceValidator = initNonceValidator();

        signFunction = new RiksMessageSigner.SignFunction() {
            @Override
            public String sign(String b64Data) throws CryptoException, OperatorCreationException, NoSuchProviderException, NoSuchAlgorithmException, InvalidKeyException, SignatureException {
                return Base64.toBase64String(cryptobox.sign(Base64.decode(b64Data)));
            }
        };

        verifyFunction = new RiksMessageVerifier.VerifyFunction() {
            @Override
            public boolean verify(String b64Data, String b64Signature, String uid) throws PublicKeyLookupException, CertificateException {
                return cryptobox.verify(Base64.decode(b64Data), Base64.decode(b64Signature), uid);
            }
        };

        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                onShutdown();
            }
        });
    }

    /**
     * Any load failure yields a default Configuration, so a first run with nothing saved starts
     * from defaults.
     */
    private Configuration initConfiguration() {
        try {
            return (Configuration) riksStorage.load(CONFIG);
        } catch (IOException|ClassNotFoundException e) {
            return new Configuration();
        }
    }

    /**
     * A missing file, a wrong password or salt, or a class mismatch all yield an empty cache, and
     * any previously saved local keys are then not available.
     */
    private SymKeyCache initSymKeyCache() {
        SymKeyCache cache;
        try {
            cache = ObjectEncryption.decryptObject(SymKeyCache.class, riksStorage.load(ENCRYPTION_KEYS), getSalt(), persistencePassword);
        } catch (GeneralSecurityException|IOException|ClassNotFoundException e) { cache = new SymKeyCache(); }
        return cache;
    }

    /**
     * Generates and saves a salt only when none can be loaded, so every later encryption and
     * decryption in this and later runs uses the same one.
     */
    private String getSalt() throws IOException {
        String salt;
        try {
            salt = (String) riksStorage.load(SALT);
        } catch (IOException|ClassNotFoundException e) {
            salt = SecurityUtil.generateString(PBE_SALT_LENGTH);
            riksStorage.save(salt, SALT);
        }
        return salt;
    }

    /**
     * Falls back like initSymKeyCache. The fresh protector takes its window size from
     * configuration, which must already be set.
     */
    private ReplayProtector initNonceValidator() {
        ReplayProtector rp;
        try {
            rp = ObjectEncryption.decryptObject(ReplayProtector.class, riksStorage.load(REPLAY_PROTECTOR), getSalt(), persistencePassword);
        } catch (GeneralSecurityException|IOException|ClassNotFoundException e) { rp = new ReplayProtector(configuration.getInteger(Configuration.Property.NONCE_VALIDATOR_WINDOW_SIZE)); }
        return rp;
    }

    /**
     * Saves in a fixed order: keys, replay windows, configuration. An exception stops the
     * remaining saves and is only printed. If no salt was saved yet, getSalt creates one here.
     */
    private void onShutdown() {
        try {
            Object encryptedCache = ObjectEncryption.encryptObject(cache, getSalt(), persistencePassword);
            riksStorage.save(encryptedCache, ENCRYPTION_KEYS);

            Object encryptedReplayProtector = ObjectEncryption.encryptObject(nonceValidator, getSalt(), persistencePassword);
            riksStorage.save(encryptedReplayProtector, REPLAY_PROTECTOR);

            riksStorage.save(configuration, CONFIG);
        } catch (GeneralSecurityException|IOException e) { e.printStackTrace(); }
    }

    // Encryption

    public String encryptMessage(Message message, String namespace) throws CryptoException, GeneralSecurityException {
        RiksMessage riksMessage = new RiksMessage(uid, message);

        // The current key for a namespace is created on first use by getCurrentKeyID, so a new
        // namespace never fails for lack of a key.
        RiksMessageEncrypter encrypter = new RiksMessageEncrypter(cache.getCurrentLocalSymKey(namespace));
        EncryptedRiksMessage encryptedRiksMessage = encrypter.encrypt(riksMessage);

        RiksMessageSigner signer = new RiksMessageSigner(signFunction);
        return signer.sign(encryptedRiksMessage).getEncoded();
    }

    /**
     * Runs on a Worker thread. The callback receives either the sealed string or the exception,
     * with the other argument null.
     */
    public void encryptMessageAsync(final Message message, final String namespace, final EncryptionCallback callback) {
        Worker.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.callback(encryptMessage(message, namespace), null);
                } catch (Exception e) { callback.callback(null, e); }
            }
        });
    }

    // Decryption

    public Message decryptMessage(String message) throws Exception {
        // Turns the asynchronous path into a blocking call: the callback stores its result and
        // releases the only permit of a zero-permit semaphore, and acquire waits for that release.
        // While an external key is awaited, this call waits with no timeout.
        final AtomicReference<Message> decryptedMessage = new AtomicReference<>();
        final AtomicReference<Exception> exception = new AtomicReference<>();
        final Semaphore semaphore = new Semaphore(0);

        decryptMessageAsync(message, new DecryptionCallback() {
            @Override
            public void callback(Message decrypted, Exception e) {
                decryptedMessage.set(decrypted);
                exception.set(e);
                semaphore.release();
            }
        });

        semaphore.acquire();
        if (exception.get() != null)
            throw exception.get();
        else
            return decryptedMessage.get();
    }

    public interface DecryptionCallback { void callback(Message message, Exception e); }
    /**
     * Decoding and the access-denied cleanup run on the caller's thread, so their exceptions are
     * thrown here rather than passed to the callback.
     */
    public <T extends DecryptionCallback> void decryptMessageAsync(String message, final T callback) {
        final SignedRiksMessage signedRiksMessage = SignedRiksMessage.decode(message);

        // A stored access-denied entry is dropped before each attempt, so the key is looked up or
        // requested again rather than refused forever.
        cache.deleteIfAccessDeniedKey(signedRiksMessage.keyId);

        Worker.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    RiksMessageVerifier verifier = new RiksMessageVerifier(verifyFunction);
                    // The signature is verified before the replay check, so an altered or forged
                    // message never marks a slot or moves a key's window.
                    if (!verifier.verify(signedRiksMessage))
                        throw new SignatureException("Message signature could not be verified.");
                    // The nonce is marked as used before decryption, so it is consumed even if
                    // decryption then fails.
                    nonceValidator.check(signedRiksMessage.keyId, signedRiksMessage.nonce);
                    // Keys this kit made itself are tried first. Only then are keys from other
                    // senders used.
                    if (cache.hasLocalSymKey(signedRiksMessage.keyId)) {
                        RiksMessageDecrypter decrypter = new RiksMessageDecrypter(cache.getLocalSymKey(signedRiksMessage.keyId), signedRiksMessage.nonce);
                        callback.callback(decrypter.decrypt(signedRiksMessage), null);
                    } else {
                        if (!cache.hasExternalSymKey(signedRiksMessage.keyId)) {
                            // The request goes to the message's sender. With automatic queries
                            // off, only keys fetched or shared ahead of time can be used.
                            if (configuration.getBoolean(Configuration.Property.AUTOMATIC_QUERY_ENABLED))
                                keySharer.requestKey(signedRiksMessage.keyId, signedRiksMessage.uid);
                            else
                                throw new PublicKeyLookupException("Key not in cache. Automatic key query is not enabled.");
                        }
                        // The callback runs at once if the key is already cached, else later on
                        // the thread that adds it.
                        cache.waitForExternalSymKey(signedRiksMessage.keyId, new CacheMap.Callback<SymKey>() {
                            @Override
                            public void call(SymKey symKey) {
                                try {
                                    RiksMessageDecrypter decrypter = new RiksMessageDecrypter(symKey, signedRiksMessage.nonce);
                                    callback.callback(decrypter.decrypt(signedRiksMessage), null);
                                } catch (Exception e) { callback.callback(null, e); }
                            }
                        });
                    }
                } catch (Exception e) { callback.callback(null, e); }
            }
        });
    }

    // Key Stuff

    public void queryForKey(String uid, String keyid, int timeout) throws InterruptedException {
        // Requests the key, then blocks for up to timeout milliseconds. The wait's result is
        // ignored, so a timeout is not reported to the caller.
        keySharer.requestKey(keyid, uid);
        cache.waitForExternalSymKey(keyid, timeout);
    }

    public void preShareKey(String recipientUid, String keyId) throws KeySharer.KeySharingException {
        // If verification throws, no access response is sent.
        keySharer.verifyKeyShare(keyId, recipientUid);
        keySharer.sendAccessResp(keyId, recipientUid, true);
    }

    public void rekey(String namespace) {
        // Only adds a key, so messages sealed under the namespace's earlier keys still decrypt.
        cache.rekey(namespace);
    }

    public void resetReplayProtector(String namespace) {
        // Clears only the window of the namespace's current key; windows of earlier keys stay. A
        // namespace with no key gets a new key here, whose window does not exist yet, so nothing
        // is cleared.
        nonceValidator.reset(cache.getCurrentKeyID(namespace));
    }

    public void resetReplayProtector() {
        nonceValidator.reset();
    }

    // Misc.

    public interface EncryptionCallback { void callback(String message, Exception e); }

    /**
     * Returns the live object: changes apply on the next use and are saved at shutdown.
     */
    public Configuration getConfiguration() { return configuration; }

}
