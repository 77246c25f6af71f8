/*
 * Holds the keys this party made, indexed by Base64 key id, with the current id per namespace and
 * the namespace of each id. Keys from other parties are kept in a separate map. Local operations
 * lock the whole cache, while the external-key methods use only the CacheMap's own lock. Because
 * of this, waiting for an external key does not block encryption. The cache is serialized for
 * persistence, and since CacheMap callbacks are transient, pending waits are not saved.
 */
package io.aldaza.riks.keys;

import io.aldaza.util.CacheMap;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.spongycastle.util.encoders.Base64;

public class SymKeyCache implements Serializable {
    private final CacheMap<String, SymKey> externalKeys;

    private final CacheMap<String, SymKey> localKeys;
    private final CacheMap<String, String> currentKeyIDs;

    private final CacheMap<String, String> namespaces;

    public SymKeyCache() {
        externalKeys = new CacheMap<>();
        localKeys = new CacheMap<>();
        currentKeyIDs = new CacheMap<>();
        namespaces = new CacheMap<>();
    }

    /**
     * Adds a fresh key and points the namespace at it. Earlier keys stay in both maps, so their
     * messages can still be decrypted and traced to a namespace.
     */
    public synchronized void rekey(String namespace) {
        SymKey key = new SymKey();
        String b64KeyId = Base64.toBase64String(key.getKeyId());

        localKeys.put(b64KeyId, key);
        currentKeyIDs.put(namespace, b64KeyId);
        namespaces.put(b64KeyId, namespace);
    }

    /**
     * Creates the namespace's first key on demand, so this never returns null for a new namespace.
     */
    public synchronized String getCurrentKeyID(String namespace) {
        if (!currentKeyIDs.has(namespace)) rekey(namespace);
        return currentKeyIDs.get(namespace);
    }

    public synchronized SymKey getCurrentLocalSymKey(String namespace) {
        return getLocalSymKey(getCurrentKeyID(namespace));
    }

    public synchronized boolean hasLocalSymKey(String b64KeyId) {
        return localKeys.has(b64KeyId);
    }

    /**
     * An unknown id makes CacheMap.get throw NoSuchElementException.
     */
    public synchronized String getNamespace(String b64KeyID) throws NoSuchElementException {
        return namespaces.get(b64KeyID);
    }

    public synchronized SymKey getLocalSymKey(String b64KeyId) {
        return localKeys.get(b64KeyId);
    }

    /**
     * values() returns a copy taken under the map's lock, so keys added during the loop do not
     * affect it.
     */
    public synchronized SymKey[] getAllLocalSymKeys() {
        Collection<SymKey> c = localKeys.values();
        SymKey[] arr = new SymKey[c.size()];
        Iterator<SymKey> iterator = c.iterator();
        for (int i = 0; i < c.size(); i++) arr[i] = iterator.next();
        return arr;
    }

    public boolean hasExternalSymKey(String keyId) {
        return externalKeys.has(keyId);
    }

    public SymKey getExternalSymKey(String keyId) {
        return externalKeys.get(keyId);
    }

    public void deleteIfAccessDeniedKey(String keyId) {
        // Under the map's lock, so a key put between the check and the remove is not removed.
        synchronized (externalKeys) {
            try {
                if (externalKeys.get(keyId) instanceof AccessDeniedSymKey) {
                    externalKeys.remove(keyId);
                }
            } catch (NoSuchElementException ignored) {

            }
        }
    }

    public SymKey waitForExternalSymKey(String keyId) throws InterruptedException {
        return externalKeys.waitFor(keyId);
    }

    public SymKey waitForExternalSymKey(String keyId, long timeout) throws InterruptedException {
        return externalKeys.waitFor(keyId, timeout);
    }

    /**
     * The callback runs on the caller's thread when the key is present, else on the thread that
     * later calls addExternalSymKey.
     */
    public <T extends CacheMap.Callback<SymKey>> void waitForExternalSymKey(String keyId, T callback) {
        externalKeys.waitFor(keyId, callback);
    }

    public void addExternalSymKey(SymKey key) {
        String b64KeyId = Base64.toBase64String(key.getKeyId());
        externalKeys.put(b64KeyId, key);
    }
}
