/*
 * Declares a per-key access check by uid and namespace, plus key registration.
 */
package io.aldaza.riks.box;

public interface RiksWhitelist {

    boolean allowedForKey(String uid, String namespace, String keyId);

    void newKey(String keyId);
}
