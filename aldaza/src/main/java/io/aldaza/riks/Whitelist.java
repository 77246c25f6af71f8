package io.aldaza.riks;

import io.aldaza.Future;

/**
 * Decides whether a peer may be given a key; the answer may come later.
 */
public interface Whitelist {

	Future<Boolean> allowedForKey(String uid, String keySpace, String keyID);

}
