/*
 * Implements the whitelist by granting every access request and ignoring newly registered keys.
 */
package io.aldaza.riks.box;

public class RiksWhitelistAdapter implements RiksWhitelist {

    public RiksWhitelistAdapter() {}

    public boolean allowedForKey(String uid, String namespace, String keyId) { return true; }

    public void newKey(String keyId) {}

}
