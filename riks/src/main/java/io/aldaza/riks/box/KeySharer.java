/*
 * Answers and issues requests for symmetric keys over the Cryptobox. The constructor registers
 * filterMessage, which drops anything without the expected version, without an ACCESS_REQ or
 * ACCESS_RESP action, or not targeted at this uid; onMessage dispatches the rest. Requests are
 * checked against the cache and the whitelist, then answered with a signed response on the Worker.
 * Responses are accepted from the owner recorded by requestKey, or as an unasked grant, and only
 * after signature verification; they are then cached as an external key or a denial marker.
 */
package io.aldaza.riks.box;

import io.aldaza.Json;
import io.aldaza.Worker;
import io.aldaza.cryptobox.Cryptobox;
import io.aldaza.cryptobox.PublicKeyLookupException;
import io.aldaza.riks.keys.AccessDeniedException;
import io.aldaza.riks.keys.AccessDeniedSymKey;
import io.aldaza.riks.keys.SymKey;
import io.aldaza.riks.keys.SymKeyCache;
import io.aldaza.util.Hex;
import io.aldaza.util.SHA256;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

import org.spongycastle.crypto.CryptoException;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.util.encoders.Base64;

import static io.aldaza.riks.util.Constants.*;

class KeySharer {
	private final String uid;
	private final Cryptobox cryptobox;
	private final SymKeyCache cache;
	private final RiksWhitelist whitelist;
	private final Configuration configuration;
	/**
	 * The owner each key id was asked of, so that only that owner can answer for it.
	 */
	private final Map<String, String> requests = new ConcurrentHashMap<>();
	
	KeySharer(String uid, Cryptobox cryptobox, SymKeyCache cache, RiksWhitelist whitelist, Configuration configuration){
		this.uid = uid;
		this.cryptobox = cryptobox;
		this.cache = cache;
		this.whitelist = whitelist;
		this.configuration = configuration;
		cryptobox.attachInbox((payload, options) -> onMessage(Json.parse(payload)),
				(payload, options) -> filterMessage(Json.parse(payload), options));
	}
	
	/**
	 * Records the owner before sending, so a quick reply already finds the entry. A second request
	 * for the same key id replaces the owner, and from then on only the latest owner's answer is
	 * accepted.
	 */
	void requestKey(String keyId, String ownerUid) {
		requests.put(keyId, ownerUid);
		Json accessReq = new Json()
				.set(ACTION, ACCESS_REQ)
				.set(VERSION, VERSION_VAL)
				.set(KEY_ID, keyId)
				.set(SENDER, uid);

		cryptobox.put(ownerUid, accessReq.toUTF8());
	}

	/**
	 * Runs as the inbox filter: false drops the message before onMessage sees it. The last check
	 * compares the message's target option with the hex SHA-256 of the uid's UTF-8 bytes.
	 */
	private boolean filterMessage(Json payload, Json options) {
		// Payload has version?
		if (!payload.has(VERSION)) {
			return false;
		}

		// Version is correct?
		if (!payload.get(VERSION).toString().equals(VERSION_VAL)) {
			return false;
		}

		// Payload has action ACCESS_REQ or ACCESS_RESP?
		if (!payload.has(ACTION)) {
			return false;
		}
		if (!payload.get(ACTION).toString().equals(ACCESS_REQ)
				&& !payload.get(ACTION).toString().equals(ACCESS_RESP)) {
			return false;
		}

		// Message is addressed to this Cryptobox: the outbox names it by its address
		if (!options.get("target").toString().equals(Hex.encode(SHA256.hash(uid.getBytes(StandardCharsets.UTF_8))))) {
			return false;
		}
		return true;
	}

	private void onMessage(Json payload) {

		switch (payload.get(ACTION).toString()) {
		case ACCESS_REQ:
			onRequest(payload);
			break;
		case ACCESS_RESP:
			onResponse(payload);
			break;
		default:
			break;
		}
	}

	/**
	 * Requests without a key id or sender get no reply. Every other request gets a reply, positive
	 * or negative, sent asynchronously to the sender named in the payload.
	 */
	private void onRequest(Json payload) {
		// Payload has key ID?
		// Payload has sender?
		if (!payload.has(KEY_ID) || !payload.has(SENDER)) {
			return;
		}

		final String keyId = payload.get(KEY_ID).toString();
		final String receiver = payload.get(SENDER).toString();

		try {
			verifyKeyShare(keyId, receiver);
			sendAccessRespAsync(keyId, receiver, true);
		} catch (KeySharingException e) {
			sendAccessRespAsync(keyId, receiver, false);
		}
	}
	
	/**
	 * With KEY_RELAY_ENABLED, a key received from another owner may be passed on; without it, only
	 * local keys may be. Local keys are checked against the whitelist with their namespace,
	 * relayed ones with a null namespace. Throwing lets onRequest turn any failure into a negative
	 * reply.
	 */
	public void verifyKeyShare(final String keyId, final String receiver) throws KeySharingException {
		if (configuration.getBoolean(Configuration.Property.KEY_RELAY_ENABLED)) {
			if (!cache.hasLocalSymKey(keyId) && !cache.hasExternalSymKey(keyId)) {
				throw new KeySharingException("Key: " + keyId + " does not exist in cache");
			}
		} else {
			if (!cache.hasLocalSymKey(keyId)) {
				throw new KeySharingException("Key: " + keyId + " does not exist in cache");
			}
		}
		final boolean keyIsLocal = cache.hasLocalSymKey(keyId);
		
		if (keyIsLocal) {
			final String namespace = cache.getNamespace(keyId);
			if (!whitelist.allowedForKey(receiver, namespace, keyId)) {
				throw new KeySharingException("Whitelist forbids sharing of key: " + keyId + ".");
			}
		} else {
			if (!whitelist.allowedForKey(receiver, null, keyId)) {
				throw new KeySharingException("Whitelist forbids sharing of key: " + keyId + ".");
			}
		}
		
	}
	
	public class KeySharingException extends Exception {
		public KeySharingException(String message){
			super(message);
		}
	}
	
	protected void sendAccessRespAsync(final String keyId, final String receiver, final boolean allowed){
		Worker.submit(new Runnable(){

			@Override
			public void run() {
				sendAccessResp(keyId, receiver, allowed);
				
			}});
	}
	
	/**
	 * Reads the cache again at send time. If the key is missing or its getter raises
	 * AccessDeniedException, a granted reply becomes a negative one; b64Key then stays null, and
	 * Response leaves it out of the signed data.
	 */
	protected void sendAccessResp(final String keyId, final String receiver, final boolean granted){
		final boolean isLocal = cache.hasLocalSymKey(keyId);
		boolean allowed = granted;
		String b64Key = null;
		try {
			if (isLocal) {
				b64Key = cache.getLocalSymKey(keyId).getKeyBase64();
			} else {
				b64Key = cache.getExternalSymKey(keyId).getKeyBase64();
			}
		} catch (AccessDeniedException | NoSuchElementException e) {
			allowed = false;
		}
		
		final Response response = new Response(keyId, uid, b64Key, allowed);
		
		ResponseSigner signer = new ResponseSigner(new ResponseSigner.SignFunction(){

			@Override
			public String sign(String b64Data) throws CryptoException, OperatorCreationException, NoSuchProviderException, NoSuchAlgorithmException, InvalidKeyException, SignatureException {
				// The signer passes Base64 text, which is decoded here so that cryptobox signs the
				// raw UTF-8 bytes of the data string.
				return Base64.toBase64String(cryptobox.sign(Base64.decode(b64Data)));
			}
			
		});
		
		// If signing throws CryptoException, nothing is sent and the requester gets no reply.
		try {
			cryptobox.put(receiver, signer.sign(response).getMessageStructure().toUTF8());
		} catch (CryptoException e) {}
	}

	/**
	 * Incomplete responses, those whose signature does not verify, and those not asked for are
	 * dropped. A key id asked of its owner takes only the owner's answer. Unasked, only a key may
	 * come, as a preshared one does, and only for a key id that holds nothing yet.
	 */
	private void onResponse(Json payload) {
		final SignedResponse signedResponse;
		try {
			signedResponse = SignedResponse.fromMessageStructure(payload);
		} catch (IllegalArgumentException e) {
			// Thrown on, it would end the outbox's event loop that delivers every message.
			return;
		}
		// An unasked response counts only if it grants a key and the cache holds no external key
		// for that id, so it never replaces one. For a requested id, requests.get returns the
		// recorded owner, and the sender must equal it. For an unrequested id it returns null,
		// equals fails, and only the unasked path remains.
		final boolean unaskedKey = !requests.containsKey(signedResponse.keyId) && signedResponse.accessGranted() && !cache.hasExternalSymKey(signedResponse.keyId);
		if ((signedResponse.sender.equals(requests.get(signedResponse.keyId)) || unaskedKey) && verifyResponse(signedResponse)) {
			handleResponse(signedResponse);
		}
	}
	
	/**
	 * Checks the signature against the key the cryptobox finds for the response's own sender
	 * field. A failed key or certificate lookup counts as an invalid signature.
	 */
	boolean verifyResponse(SignedResponse signedResponse) {
		try {
			return new ResponseVerifier(new ResponseVerifier.VerifyFunction(){

				@Override
				public boolean verify(String b64Data,
						String b64Signature, String sender)
						throws PublicKeyLookupException, CertificateException {
					return cryptobox.verify(Base64.decode(b64Data), Base64.decode(b64Signature), sender);
				}
				
			}).verify(signedResponse);
		} catch (PublicKeyLookupException | CertificateException e) {
			return false;
		}
	}
	
	/**
	 * A denial is cached too, as an AccessDeniedSymKey under the key id, so the outcome of the
	 * request is recorded either way.
	 */
	protected void handleResponse(SignedResponse signedResponse) {
		if (signedResponse.accessGranted()) {
			cache.addExternalSymKey(
					new SymKey(
							signedResponse.keyId, 
							signedResponse.b64Key));
		} else {
			cache.addExternalSymKey(
					new AccessDeniedSymKey(
							signedResponse.keyId));
		}
	}

}
