package io.aldaza.riks.box;

import io.apptimate.outbox.Filter;
import io.apptimate.outbox.Inbox;
import io.apptimate.outbox.Preset;
import io.apptimate.outbox.Values;
import io.aldaza.cryptobox.CryptoBox;
import io.aldaza.riks.keys.AccessDeniedException;
import io.aldaza.riks.keys.AccessDeniedSymKey;
import io.aldaza.riks.keys.SymKey;
import io.aldaza.riks.keys.SymKeyCache;
import io.aldaza.security.publickeylookup.PublicKeyLookupException;
import io.aldaza.util.Worker;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.NoSuchElementException;

import org.spongycastle.crypto.CryptoException;
import org.spongycastle.operator.OperatorCreationException;

/**
 * Answers key access requests from other boxes. Keys received in verified responses are stored in
 * the cache.
 */
class KeySharer {
	private final CryptoBox cryptobox;
	private final SymKeyCache cache;
	private final RiksWhitelist whitelist;
	private final Configuration configuration;
	
	KeySharer(CryptoBox cryptobox, SymKeyCache cache, RiksWhitelist whitelist, Configuration configuration){
		this.cryptobox = cryptobox;
		this.cache = cache;
		this.whitelist = whitelist;
		this.configuration = configuration;
		// Incoming messages pass filterMessage first; only the accepted ones reach onMessage.
		cryptobox.attachInbox(new Filter() {
			public boolean call(Values payload, Values options) {
				return filterMessage(payload, options);
			}
		}, new Inbox() {
			public void call(Values payload, Values options, Preset flow) {
				onMessage(payload);
			}
		});
	}
	
	/**
	 * The request itself is not signed. The answer arrives asynchronously through onResponse and
	 * ends up in the cache.
	 */
	void requestKey(String keyId, String ownerUid) {
		Values accessReq = Values.init()
				.set("ACTION", "ACCESS_REQ")
				.set("VERSION", "1.0.1")
				.set("KEY_ID", keyId)
				.set("SENDER", cryptobox.getUID());

		cryptobox.put(ownerUid, accessReq, null, null, null);
	}

	/**
	 * Accepts only version 1.0.1 messages with action ACCESS_REQ or ACCESS_RESP that are addressed
	 * to this box's UID.
	 */
	private boolean filterMessage(Values payload, Values options) {
		// Payload has version?
		if (!payload.containsKey("VERSION")) {
			return false;
		}

		// Version is correct?
		if (!payload.getString("VERSION").equals("1.0.1")) {
			return false;
		}

		// Payload has action ACCESS_REQ or ACCESS_RESP?
		if (!payload.containsKey("ACTION")) {
			return false;
		}
		if (!payload.getString("ACTION").equals("ACCESS_REQ")
				&& !payload.getString("ACTION").equals("ACCESS_RESP")) {
			return false;
		}

		// Message is addressed to this CryptoBox
		if (!options.get("to").equals(cryptobox.getUID())) {
			return false;
		}
		return true;
	}

	private void onMessage(Values payload) {

		switch (payload.getString("ACTION")) {
		case "ACCESS_REQ":
			onRequest(payload);
			break;
		case "ACCESS_RESP":
			onResponse(payload);
			break;
		default:
			break;
		}
	}

	/**
	 * A request missing KEY_ID or SENDER gets no reply. A request that fails verification is
	 * answered with a denial.
	 */
	private void onRequest(Values payload) {
		// Payload has key ID?
		// Payload has sender?
		if (!payload.containsKey("KEY_ID") || !payload.containsKey("SENDER")) {
			return;
		}

		final String keyId = payload.getString("KEY_ID");
		final String receiver = payload.getString("SENDER");

		try {
			verifyKeyShare(keyId, receiver);
			sendAccessRespAsync(keyId, receiver, true);
		} catch (KeySharingException e) {
			sendAccessRespAsync(keyId, receiver, false);
		}
	}
	
	/**
	 * With key relay enabled, keys obtained from other boxes may be shared onward. Local keys are
	 * checked against the whitelist with their namespace; external keys are checked with a null
	 * namespace.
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
		// A key held both locally and externally is treated as local.
		final boolean keyIsLocal = cache.hasLocalSymKey(keyId);
		
		if (keyIsLocal) {
			final String ns = cache.getNamespace(keyId);
			if (!whitelist.allowedForKey(receiver, ns, keyId)) {
				throw new KeySharingException("Whitelist forbids sharing of key: " + keyId + ".");
			}
		} else {
			if (!whitelist.allowedForKey(receiver, null, keyId)) {
				throw new KeySharingException("Whitelist forbids sharing of key: " + keyId + ".");
			}
		}
		
	}
	
	public class KeySharingException extends Exception {
		public KeySharingException(String m){
			super(m);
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
	 * A response is sent even when the key cannot be read. In that case a grant turns into a
	 * denial and b64Key stays null.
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
		
		final Response response = new Response(keyId, cryptobox.getUID(), b64Key, allowed);
		
		ResponseSigner signer = new ResponseSigner(new ResponseSigner.SignFunction(){

			@Override
			public String sign(String b64Data) throws CryptoException, OperatorCreationException, NoSuchProviderException, NoSuchAlgorithmException, InvalidKeyException, SignatureException {
				return cryptobox.sign(b64Data);
			}
			
		});
		
		// If signing throws CryptoException, no response is sent.
		try {
			SignedResponse signedResponse = signer.sign(response);
			Values requestSymKeyMessage = signedResponse.getMessageStructure();

			cryptobox.put(receiver, requestSymKeyMessage, null, null, null);
		} catch (CryptoException e) {}
	}

	/**
	 * Responses whose signature does not verify are dropped.
	 */
	private void onResponse(Values payload) {
		SignedResponse signedResponse = SignedResponse.fromMessageStructure(payload);
		if (verifyResponse(signedResponse)) {
			handleResponse(signedResponse);
		}
	}
	
	/**
	 * Failed key lookups and certificate errors count as not verified.
	 */
	boolean verifyResponse(SignedResponse signedResponse) {
		try {
			return new ResponseVerifier(new ResponseVerifier.VerifyFunction(){

				@Override
				public boolean verify(String b64Data,
						String b64Signature, String sender)
						throws PublicKeyLookupException, CertificateException {
					return cryptobox.verify(b64Data, b64Signature, sender);
				}
				
			}).verify(signedResponse);
		} catch (PublicKeyLookupException | CertificateException e) {
			return false;
		}
	}
	
	/**
	 * A denial is cached as well, as an AccessDeniedSymKey under the same key id.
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
