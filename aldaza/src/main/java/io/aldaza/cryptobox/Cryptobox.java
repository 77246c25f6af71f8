/*
 * Adds end-to-end encryption on top of an Outbox messaging client. User ids become addresses by
 * SHA-256 hashing. A peer's keys come from a key directory through PublicKeyLookup and are cached
 * in PublicKeyCache. Key agreement between the peer's public negotiation key and the local private
 * negotiation key yields the symmetric key for each message. Outgoing payloads are wrapped in a
 * JSON envelope holding the ciphertext and protocol version. Incoming ones are decrypted before
 * the Notifier hands them to attached inboxes. The expected order of calls is construct, attach
 * inboxes, start, and finally close.
 */
package io.aldaza.cryptobox;

import io.aldaza.FileStorage;
import io.aldaza.Filter;
import io.aldaza.Future;
import io.aldaza.AldazaException;
import io.aldaza.Inbox;
import io.aldaza.Json;
import io.aldaza.Log;
import io.aldaza.Notifier;
import io.aldaza.Storage;
import io.aldaza.outbox.Outbox;
import io.aldaza.util.Base64;
import io.aldaza.util.Hex;
import io.aldaza.util.SHA256;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.cert.CertificateException;
import java.util.function.Consumer;

public class Cryptobox {

    private final PublicKeyLookup publicKeyLookup;
    private final Credentials credentials;
    private final Outbox outbox;
    private final PublicKeyCache cache;

    private final Notifier notifier;

    /**
     * Field order matters here: publicKeyLookup must be assigned before initCredentials runs,
     * because a first run registers the address through it.
     */
    public Cryptobox(String uid, String password, Json config, Storage storage) throws IOException, PublicKeyLookupException, CertificateException {

        Configuration.checkConfiguration(config);
        String address = getAddress(uid);

        // A value that is not inline PEM is treated as a file path and read; the second check
        // rejects a file whose contents are not PEM either.
        String cert = config.get("kds_root_certificate").toString();
        if(!CertificateParser.isPEM(cert)) {
            cert = new String(new FileStorage().open(cert).read());
            if (!CertificateParser.isPEM(cert))
                throw new IllegalArgumentException("KDS root certificate file does not contain a valid PEM.");
        }

        this.publicKeyLookup = new PublicKeyLookup(
            config.get("kds_host").toString(),
            config.get("kds_port").toInt(),
            config.get("kds_api_key").toString(),
            CertificateParser.fromPEM(cert)
        );

        this.credentials = initCredentials(storage, address, password);

        this.outbox = new Outbox(
            address,
            config.get("msg_host").toString(),
            config.get("msg_port").toInt(),
            config.get("msg_api_key").toString());

        // The cache is backed by its own storage file and opened with the same password as the
        // credentials.
        this.cache = new PublicKeyCache(publicKeyLookup, config.get("kds_cache_expiration").toLong(), storage.open(Constants.CACHE_FILE), password);

        this.notifier = new Notifier();
        // Every message the outbox receives is decrypted once here, then fanned out by the
        // notifier to the inboxes whose filters accept it.
        outbox.attachInbox(decrypting(notifier::notify));
    }

    /**
     * "from" in incoming options is already an address, so it is not hashed again. Decrypt
     * failures are only logged and never reach the inbox.
     */
    private Inbox decrypting(Inbox inbox) {
        return (data, options) -> decrypt(Json.parse(data), options.get(Constants.KEY_FROM).toString()).then(decryptedData ->
            inbox.call(decryptedData, options)).onError(Log::exception);
    }

    /**
     * An existing credentials file always wins, so registration with the key directory happens
     * only when the file is absent; the new credentials are then saved so later runs load them.
     */
    private Credentials initCredentials(Storage storage, String address, String password) throws PublicKeyLookupException, IOException {

        if (storage.exists(Constants.CREDENTIALS_FILE))
            return Credentials.load(storage.open(Constants.CREDENTIALS_FILE), password);

        Credentials credentials = this.publicKeyLookup.registerAddress(address, password);
        credentials.save(storage.open(Constants.CREDENTIALS_FILE), password);

        return credentials;
    }

    public void attachInbox(Inbox inbox) {
        attachInbox(inbox, null);
    }

    public void attachInbox(Inbox inbox, Filter filter) {
        notifier.addInbox(inbox, filter);
    }

    public void detachInbox(Inbox inbox) {
        detachInbox(inbox, null);
    }

    public void detachInbox(Inbox inbox, Filter filter) {
        notifier.removeInbox(inbox, filter);
    }

    public void start() {
        // History is requested from the ticket stored in the cache, and each new ticket is written
        // back through updateTicket so the next start can resume from it.
        outbox.startHistory(cache.getTicket(), cache::updateTicket);
        outbox.start();
    }

    public void close() {
        outbox.close();
    }

    public void put(String to, byte[] data) {
        put(to, data, null);
    }

    public void put(String to, byte[] data, Json options) {
        put(to, data, options, null);
    }

    public void put(String to, byte[] data, Json options, Inbox inbox) {
        put(to, data, options, inbox, null);
    }

    /**
     * Replies to this put reach the inbox decrypted; a failed encryption goes to failureCallback.
     */
    public void put(String to, byte[] data, Json options, Inbox inbox, Consumer<Exception> failureCallback) {
        // The recipient is hashed here for the outbox, and encrypt hashes it again for negotiate;
        // both give the same address, so the two calls agree.
        Future<byte[]> encrypted = encrypt(to, data).then(encryptedData ->
            outbox.put(getAddress(to), encryptedData, options, inbox == null ? null : decrypting(inbox)));
        if (failureCallback != null)
            encrypted.onError(failureCallback);
    }

    /**
     * Derives the shared symmetric key for one peer address, refreshing the cached keys first when
     * they are missing or expired.
     */
    private Future<byte[]> negotiate(String address) {

        if (address == null)
            throw new IllegalArgumentException("Recipient cannot be null.");

        Future<byte[]> result = new Future<>();

        // A cache miss or an expired key triggers one fetch for this address before the key is
        // read.
        if (!cache.getPublicNegotiationKeys().has(address) || cache.isExpired(address)) {
            try {
                cache.fetch(address);
            }
            catch(PublicKeyLookupException e) {
                result.set(e);
            }
        }

        // An InvalidKeyException from the agreement, or a failure in the key future, fails the
        // result instead of throwing to the caller.
        cache.getPublicNegotiationKeys().get(address).then(publicNegotiationKey -> {
            try {
                result.set(Crypto.agree(publicNegotiationKey, credentials.getPrivateNegotiationKey()));
            }
            catch (InvalidKeyException e) {
                result.set(e);
            }
        }).onError(result::set);

        return result;
    }

    public Future<byte[]> encrypt(String to, byte[] data) {

        if (data == null)
            throw new IllegalArgumentException("Payload cannot be null.");

        final Future<byte[]> result = new Future<>();

        // The envelope is serialized to UTF-8 JSON bytes with two fields, the Base64 ciphertext
        // and the protocol version number, which decrypt checks on the other side.
        negotiate(getAddress(to)).then(symKey -> result.set(new Json() {{
            set(Constants.CIPHER_TEXT, Base64.encode(Crypto.encrypt(data, symKey)));
            set(Constants.PROTOCOL_VERSION, Constants.PROTOCOL_VERSION_NUMBER);
        }}.toUTF8())).onError(result::set);

        return result;
    }

    /**
     * Public entry point taking a uid; it hashes the uid itself, unlike the private overload,
     * which expects an address.
     */
    public Future<byte[]> decrypt(String from, byte[] data) {
        return decrypt(Json.parse(data), getAddress(from));
    }

    private Future<byte[]> decrypt(Json message, String address) {

        // The checks run in a fixed order: ciphertext present, version present, version equal.
        // Each failure returns an already-failed future without any key fetch.
        if (!message.has(Constants.CIPHER_TEXT))
            return new Future<>(new AldazaException("Missing ciphertext in payload."));
        if (!message.has(Constants.PROTOCOL_VERSION))
            return new Future<>(new AldazaException("Missing decrypt protocol version in payload."));
        if (!message.get(Constants.PROTOCOL_VERSION).toString().equals(Constants.PROTOCOL_VERSION_NUMBER))
            return new Future<>(new AldazaException("Mismatch in decrypt protocol version. (Received encrypted message using protocol %s, expected %s.)", message.get(Constants.PROTOCOL_VERSION).toString(), Constants.PROTOCOL_VERSION_NUMBER));

        final Future<byte[]> result = new Future<>();

        negotiate(address).then(symKey -> {
            // A ciphertext that fails its GCM check fails the future instead of throwing.
            try {
                result.set(Crypto.decrypt(Base64.decode(message.get(Constants.CIPHER_TEXT).toString()), symKey));
            } catch (IllegalArgumentException e) {
                result.set(e);
            }
        }).onError(result::set);

        return result;
    }

    public byte[] sign(byte[] data) {
        try {
            // The local signing key comes from the credentials; an InvalidKeyException is rethrown
            // unchecked, so callers see no checked exception.
            return Crypto.sign(data, credentials.getSigningKey());
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean verify(byte[] data, byte[] signature, String uid) throws PublicKeyLookupException {

        try {
            String address = getAddress(uid);

            // Verification keys are refreshed the same way negotiate refreshes negotiation keys,
            // but here a PublicKeyLookupException from fetch propagates to the caller.
            if (!cache.getVerificationKeys().has(address) || cache.isExpired(address))
                cache.fetch(address);

            return Crypto.verify(data, signature, cache.getVerificationKeys().get(address).get());
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }

    }

    private static String getAddress(String uid) {
        // For any uid, this gives the 32-byte SHA-256 digest of its UTF-8 bytes as 64 hex
        // characters, so every address has the same length whatever the uid.
        return Hex.encode(SHA256.hash(uid.getBytes(StandardCharsets.UTF_8)));
    }

}
