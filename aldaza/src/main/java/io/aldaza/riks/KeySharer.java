/*
 * Answers and sends key access requests over a Cryptobox inbox, as JSON messages tagged by ACTION.
 * The constructor routes every inbound payload to onMessage, which hands ACCESS_REQ messages to
 * onRequest and ACCESS_RESP messages to onResponse. onRequest looks up the key ID among the
 * cache's local keys and, when relaying is on, among its external keys, asks the whitelist and
 * sends a signed grant or denial. sendRequest records which owner a key ID was asked of, and
 * onResponse checks a reply's fields, version, sender and signature against that record before it
 * stores the key or a DeniedException in the external keys.
 */
package io.aldaza.riks;

import io.aldaza.Future;
import io.aldaza.AldazaException;
import io.aldaza.Json;
import io.aldaza.Log;
import io.aldaza.Version;
import io.aldaza.cryptobox.Cryptobox;
import io.aldaza.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static io.aldaza.riks.Constants.*;

class KeySharer {

	private final String uid;
	private final Cryptobox cryptobox;
	private final SymKeyCache cache;
	private final Whitelist whitelist;
	/**
	 * When false, requests are only answered for local keys, and any key ID not held locally is
	 * denied instead of being served from the external keys.
	 */
	private final boolean keyRelayEnabled;
	/**
	 * The owner each key ID was asked of, so that only that owner can answer for it.
	 */
	private final Map<String, String> requests = new ConcurrentHashMap<>();

	KeySharer(String uid, Cryptobox cryptobox, SymKeyCache cache, Whitelist whitelist, boolean keyRelayEnabled) {
		this.uid = uid;
		this.cryptobox = cryptobox;
		this.cache = cache;
		this.whitelist = whitelist;
		this.keyRelayEnabled = keyRelayEnabled;
		// The payload is read as UTF-8 JSON; the sender passed by the inbox is not used here, and
		// later steps go by the SENDER field inside the message.
		cryptobox.attachInbox((payload, sender) -> {
			onMessage(Json.parse(new String(payload, StandardCharsets.UTF_8)));
		});
	}

	void sendRequest(String keyID, String ownerUID) {
		// Recorded before the message is put, so an early answer already finds its owner; a second
		// request for the same key ID replaces the owner, and the entry is kept after the answer
		// arrives.
		requests.put(keyID, ownerUID);
		cryptobox.put(ownerUID, new Json() {{
			set(ACTION, ACCESS_REQ);
			set(VERSION, VERSION_STRING);
			set(KEY_ID, keyID);
			set(SENDER, uid);
		}}.toUTF8());
	}

	private void onMessage(Json message) {
		try {
			// Actions other than these two are ignored, and a validation failure thrown by
			// onResponse is only logged.
			switch (message.get(ACTION).toString()) {
				case ACCESS_REQ:
					onRequest(message);
					break;
				case ACCESS_RESP:
					onResponse(message);
			}
		} catch (AldazaException e) {
			Log.error(e.getMessage());
		}
	}

	private void onRequest(Json message) {
		// A request without a key ID or a sender gets no answer at all.
		if (message.has(KEY_ID) && message.has(SENDER)) {
			String keyID = message.get(KEY_ID).toString();
			String requesterUID = message.get(SENDER).toString();
			// Local keys come first, external keys are consulted only when relaying is enabled,
			// and a key ID found in neither is always denied.
			if (cache.getLocalKeys().has(keyID)) {
				SymKey key = cache.getLocalKeys().get(keyID).get();
				if (verifyRequest(key, requesterUID).get()) {
					sendPositiveResponse(key, requesterUID);
				} else {
					sendNegativeResponse(keyID, requesterUID);
				}
			} else {
				if (!keyRelayEnabled) {
					sendNegativeResponse(keyID, requesterUID);
					return;
				}
				if (cache.getExternalKeys().has(keyID)) {
					SymKey key = cache.getExternalKeys().get(keyID).get();
					if (verifyRequest(key, requesterUID).get()) {
						sendPositiveResponse(key, requesterUID);
					} else {
						sendNegativeResponse(keyID, requesterUID);
					}
				} else {
					sendNegativeResponse(keyID, requesterUID);
				}
			}
		}
	}

	/**
	 * Returns the whitelist's Future for the requester against this key's own space and ID;
	 * onRequest reads it with get before it picks the answer.
	 */
	Future<Boolean> verifyRequest(SymKey key, String requesterUID) {
		return whitelist.allowedForKey(requesterUID, key.getKeySpace(), key.getKeyID());
	}

	void sendPositiveResponse(SymKey key, String requesterUID) {
		// The key space travels Base64-encoded from UTF-8. The signed string covers action,
		// version, result, key ID, this uid and the Base64 key in that order, and onResponse must
		// rebuild it exactly.
		String base64KeySpace = Base64.encode(key.getKeySpace().getBytes(StandardCharsets.UTF_8));
		String base64Key = Base64.encode(key.getKey());
		cryptobox.put(requesterUID, new Json() {{
			set(ACTION, ACCESS_RESP);
			set(VERSION, VERSION_STRING);
			set(ACCESS_RESULT, RESULT_POS_VAL);
			set(SENDER, uid);
			set(KEY_ID, key.getKeyID());
			set(KEY_SPACE, base64KeySpace);
			set(KEY, base64Key);
			set(SIGNATURE, Base64.encode(cryptobox.sign((ACCESS_RESP + VERSION_STRING + RESULT_POS_VAL + key.getKeyID() + uid + base64Key).getBytes(StandardCharsets.UTF_8))));
		}}.toUTF8());
	}

	void sendNegativeResponse(String keyID, String requesterUID) {
		// A denial carries no key, so its signed string ends with this uid after action, version,
		// result and key ID.
		cryptobox.put(requesterUID, new Json() {{
			set(ACTION, ACCESS_RESP);
			set(VERSION, VERSION_STRING);
			set(ACCESS_RESULT, RESULT_NEG_VAL);
			set(SENDER, uid);
			set(KEY_ID, keyID);
			set(SIGNATURE, Base64.encode(cryptobox.sign((ACCESS_RESP + VERSION_STRING + RESULT_NEG_VAL + keyID + uid).getBytes(StandardCharsets.UTF_8))));
		}}.toUTF8());
	}

	void onResponse(Json message) throws AldazaException {
		if (message.has(ACTION) && message.get(ACTION).toString().equals(ACCESS_RESP)) {
			if (!message.has(VERSION)) throw new AldazaException("RIKS response is missing version.");
			if (!message.has(KEY_ID)) throw new AldazaException("RIKS response is missing key ID.");
			if (!message.has(ACCESS_RESULT)) throw new AldazaException("RIKS response is missing result.");
			if (!message.has(SENDER)) throw new AldazaException("RIKS response is missing sender UID ID.");
			if (!message.has(SIGNATURE)) throw new AldazaException("RIKS response is missing signature.");
			String keyID = message.get(KEY_ID).toString();
			String sender = message.get(SENDER).toString();
			Version version = new Version(message.get(VERSION).toString());
			byte[] signature = Base64.decode(message.get(SIGNATURE).toString());
			if (message.get(ACCESS_RESULT).toString().equals(RESULT_POS_VAL)) {
				if (!message.has(KEY)) throw new AldazaException("RIKS response is missing key.");
				// From 3.1.0 on, a grant must carry KEY_SPACE; grants from older versions may omit
				// it.
				if (version.newerOrSame(3, 1, 0)) {
					if (!message.has(KEY_SPACE)) throw new AldazaException("RIKS response is missing key space.");
				}
			}
			// Only the major part has to match: a 3.0.2 reply is accepted by this 3.1.0 build, a
			// 2.x one is rejected.
			if (version.major != VERSION_VALUE.major) throw new AldazaException("RIKS response is incompatible with this build of RIKS.");
			// A key ID asked of its owner takes only the owner's answer. Unasked, only a key may come,
			// as a preshared one does, and only for a key ID that holds nothing yet.
			boolean unaskedKey = !requests.containsKey(keyID) && message.get(ACCESS_RESULT).toString().equals(RESULT_POS_VAL) && !cache.getExternalKeys().has(keyID);
			// Example: after sendRequest("k1", A), only a reply whose sender is A passes for k1.
			// With no request for k1, a grant still passes if k1 is not yet in the external keys,
			// while a denial does not.
			if (!sender.equals(requests.get(keyID)) && !unaskedKey) throw new AldazaException("RIKS response was not asked for.");
			switch (message.get(ACCESS_RESULT).toString()) {
				case RESULT_POS_VAL:
					String base64Key = message.get(KEY).toString();
					// A grant without a key space stores its key with an empty key space.
					String base64KeySpace = message.has(KEY_SPACE) ? message.get(KEY_SPACE).toString() : "";
					String dataString = ACCESS_RESP + version + RESULT_POS_VAL + keyID + sender + base64Key;
					// A reply whose signature does not verify under the sender's key is dropped
					// without an exception.
					if (cryptobox.verify(dataString.getBytes(StandardCharsets.UTF_8), signature, sender)) {
						// get gives a future that carries the cache's notifier, so the key reaches
						// the file whether it was asked for or preshared.
						cache.getExternalKeys().get(keyID).set(new SymKey(new String(Base64.decode(base64KeySpace), StandardCharsets.UTF_8), keyID, Base64.decode(base64Key)));
					}
					break;
				case RESULT_NEG_VAL:
					dataString = ACCESS_RESP + version + RESULT_NEG_VAL + keyID + sender;
					if (cryptobox.verify(dataString.getBytes(StandardCharsets.UTF_8), signature, sender)) {
						// A verified denial stores a DeniedException for the key ID in the
						// external keys in place of a key.
						cache.getExternalKeys().put(keyID, new DeniedException("Access denied."));
					}
					break;
			}
		} else {
			// Reached when ACTION is missing or is not ACCESS_RESP.
			throw new AldazaException("Message is not a RIKS response.");
		}
	}

}
