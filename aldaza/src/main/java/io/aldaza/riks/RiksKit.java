/*
 * Wraps a signing and key-lookup service, a symmetric key cache and a replay guard into one
 * per-user endpoint that encrypts and decrypts signed messages. Each constructor reduces to the
 * last one, which checks its inputs, builds the components over one storage and starts the service
 * only once everything else exists. Encryption and decryption run on a background worker and hand
 * back their result or error through a Future. Key sharing methods push locally owned keys to
 * other users once the key sharer approves the recipient.
 */
package io.aldaza.riks;

import io.aldaza.FileStorage;
import io.aldaza.Future;
import io.aldaza.AldazaException;
import io.aldaza.Json;
import io.aldaza.Storage;
import io.aldaza.Worker;
import io.aldaza.cryptobox.Cryptobox;
import io.aldaza.cryptobox.PublicKeyLookupException;
import io.aldaza.util.Hex;
import io.aldaza.util.SHA256;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;

public class RiksKit {
    /**
     * Single worker on which both encrypt and decrypt jobs run; callers only ever see the Futures
     * it completes.
     */
    private final Worker worker = new Worker();
    private final String uid;
    private final Cryptobox cryptobox;
    private final SymKeyCache cache;
    private final ReplayProtector replayProtector;
    private final KeySharer keySharer;

    /**
     * Picks a per-user directory under storage_path, named by the hex form of the 32-byte SHA-256
     * digest of the UTF-8 uid, so different uids never share files and the raw uid does not appear
     * in the path.
     */
    private static Storage openStorage(Json config, String uid) {
        if (!config.has("storage_path")) {
            throw new IllegalArgumentException(String.format("[Configuration] %s is missing.", "storage_path"));
        }

        if (!config.get("storage_path").isString()) {
            throw new IllegalArgumentException(String.format("[Configuration] %s must be a string.", "storage_path"));
        }

        return new FileStorage(new File(config.get("storage_path").toString(),
                Hex.encode(SHA256.hash(uid.getBytes(StandardCharsets.UTF_8)))));
    }

    public RiksKit(String uid, String password, Whitelist whitelist) throws IOException, PublicKeyLookupException, CertificateException {
        this(uid, password, whitelist, "default.config");
    }

    public RiksKit(String uid, String password, Whitelist whitelist, String config) throws IOException, PublicKeyLookupException, CertificateException {
        this(uid, password, whitelist, Json.parse(new FileStorage().open(config).read()));
    }

    public RiksKit(String uid, String password, Whitelist whitelist, Json config) throws IOException, PublicKeyLookupException, CertificateException {
        // Java evaluates arguments left to right, so the configuration is validated before
        // openStorage reads storage_path from it.
        this(uid, password, whitelist, Configuration.checkConfiguration(config), openStorage(config, uid));
    }

    public RiksKit(String uid, String password, Whitelist whitelist, String config, Storage storage) throws IOException, PublicKeyLookupException, CertificateException {
        this(uid, password, whitelist, Json.parse(new FileStorage().open(config).read()), storage);
    }

    public RiksKit(String uid, String password, Whitelist whitelist, Json config, Storage storage) throws IOException, PublicKeyLookupException, CertificateException {
        if (uid == null) {
            throw new IllegalArgumentException("uid cannot be null.");
        }

        if (uid.length() == 0) {
            throw new IllegalArgumentException("uid cannot be empty.");
        }

        if (password == null) {
            throw new IllegalArgumentException("password cannot be null.");
        }

        if (whitelist == null) {
            throw new IllegalArgumentException("whitelist cannot be null.");
        }

        if (storage == null) {
            throw new IllegalArgumentException("storage cannot be null.");
        }

        if (config == null) {
            throw new IllegalArgumentException("config cannot be null.");
        }

        // Runs again here because the other constructors that accept a Storage reach this one
        // without going through the Json-only path.
        Configuration.checkConfiguration(config);

        this.uid = uid;
        cryptobox = new Cryptobox(uid, password, config, storage);
        // Cache and replay state live in fixed files of the same storage and are opened with the
        // user's password.
        cache = new SymKeyCache(storage.open(Constants.CACHE_FILE), password);
        replayProtector = new ReplayProtector(config.get("replay_protector_window_size").toInt(), storage.open(Constants.REPLAY_FILE), password);
        // Built last among the components because it depends on both the cryptobox and the cache.
        keySharer = new KeySharer(uid, cryptobox, cache, whitelist, config.get("key_relay_enabled").toBoolean());

        // Started only after every field is assigned.
        cryptobox.start();
    }

    public Future<byte[]> encryptMessage(Message message, String keySpace) {
        Future<byte[]> future = new Future<>();

        worker.async(() -> {
            try {
                // The first message in a key space creates its current key on demand.
                if (!cache.getCurrentKeys().has(keySpace)) {
                    cache.rekey(keySpace);
                }

                SymKey key = cache.getCurrentKeys().get(keySpace).get();
                // Takes the next nonce from the key's stored nonce; the incremented value is what
                // the message carries.
                Nonce nonce = key.getNonce().increment();

                byte[] encryptedData = Crypto.encrypt(message.getSecretData(), key, nonce, uid);
                byte[] immutableData = message.getImmutableData();
                byte[] mutableData = message.getMutableData();

                // Signing is passed in as a method reference, so the message signs its own content
                // with the sender's identity.
                RiksMessage riksMessage = new RiksMessage(key.getKeyID(), uid, encryptedData, immutableData, mutableData, nonce, cryptobox::sign);

                future.set(riksMessage.toJson().toUTF8());
            } catch (Exception e) {
                // Any failure, including a rekey failure, is delivered through the Future rather
                // than thrown to the caller.
                future.set(e);
            }
        });

        return future;
    }

    public Future<Message> decryptMessage(byte[] message) {
        Future<Message> future = new Future<>();

        worker.async(() -> {
            try {
                RiksMessage riksMessage = new RiksMessage(Json.parse(message));

                // Verification uses the uid carried in the message itself, so a message signed by
                // one user cannot claim to come from another.
                if (!cryptobox.verify(riksMessage.getDataString(), riksMessage.getSignature(), riksMessage.getUID())) {
                    throw new AldazaException("Message signature could not be verified.");
                }

                // Only a verified message uses up its nonce.
                replayProtector.check(riksMessage.getKeyID(), riksMessage.getNonce());

                Future<SymKey> futureKey;

                // Keys this user created are looked up first; only unknown IDs trigger a request
                // to the sender.
                if (cache.getLocalKeys().has(riksMessage.getKeyID())) {
                    futureKey = cache.getLocalKeys().get(riksMessage.getKeyID());
                } else if (!cache.getExternalKeys().has(riksMessage.getKeyID())) {
                    // Unknown key: ask the sender for it and wait for the response
                    cache.getExternalKeys().get(riksMessage.getKeyID()).reset();
                    keySharer.sendRequest(riksMessage.getKeyID(), riksMessage.getUID());
                    futureKey = cache.getExternalKeys().get(riksMessage.getKeyID());
                } else {
                    // The external key is already known or still being fetched, so its Future is
                    // shared and decryption waits on it.
                    futureKey = cache.getExternalKeys().get(riksMessage.getKeyID());
                }

                // Decryption is deferred until the key Future completes, which for a requested key
                // happens only after the sender's response arrives.
                futureKey.then(key -> {
                    // The message's version is passed so decryption can follow the format the
                    // sender used.
                    byte[] secretData = Crypto.decrypt(riksMessage.getSecretData(), key, riksMessage.getNonce(), riksMessage.getUID(), riksMessage.getVersion());
                    future.set(new Message(secretData, riksMessage.getImmutableData(), riksMessage.getMutableData()));
                }).onError(error -> {
                    future.set(error);
                });
            } catch (Exception e) {
                future.set(e);
            }
        });

        return future;
    }

    public void preshareKey(String recipientUid, String keyID) {
        Future<SymKey> future = cache.getLocalKeys().get(keyID);

        // A pending Future means the key is not ready in the local cache, so the request is
        // rejected at once instead of waiting.
        if (!future.isDone()) {
            throw new IllegalArgumentException(String.format("Key %s does not exist or is not ours.", keyID));
        }

        // The key is sent only if the sharer approves the recipient; a refusal sends nothing and
        // reports nothing to the caller.
        keySharer.verifyRequest(future.get(), recipientUid).then(ok -> {
            if (ok) {
                keySharer.sendPositiveResponse(future.get(), recipientUid);
            }
        });
    }

    public void preshareChannel(String recipientUID, String keySpace) {
        // Unlike preshareKey, keys that are still pending are skipped silently, and no error is
        // raised when the key space has no ready keys.
        for (Future<SymKey> future : cache.getLocalKeys().values()) {
            if (future.isDone()) {
                SymKey key = future.get();

                if (key.getKeySpace().equals(keySpace)) {
                    keySharer.verifyRequest(key, recipientUID).then(ok -> {
                        if (ok) {
                            keySharer.sendPositiveResponse(key, recipientUID);
                        }
                    });
                }
            }
        }
    }

    /**
     * Replaces the current key of the space; later encryptions in that space use the new key.
     */
    public void rekey(String keySpace) {
        cache.rekey(keySpace);
    }

    public void resetReplayProtector(String keySpace) {
        // Only the current key of the space is reset; the call does nothing when the space has no
        // current key.
        if (cache.getCurrentKeys().has(keySpace)) {
            replayProtector.reset(cache.getCurrentKeys().get(keySpace).get().getKeyID());
        }
    }

    /**
     * Resets the replay state for every key.
     */
    public void resetReplayProtector() {
        replayProtector.reset();
    }
}
