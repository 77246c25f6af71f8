package io.aldaza.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * A map whose readers may wait for a key to be put, blocking or through a callback. Only the
 * entries are serialized; pending callbacks are not.
 */
public class CacheMap<K, V> implements Serializable {

    private final HashMap<K, V> map = new HashMap<>();
    private transient Map<K, List<Callback<V>>> callbacks;

    public interface Callback<V> {
        void call(V value);
    }

    public synchronized boolean has(K key) {
        return map.containsKey(key);
    }

    public synchronized V get(K key) {
        if (!map.containsKey(key)) {
            throw new NoSuchElementException(String.valueOf(key));
        }
        return map.get(key);
    }

    /**
     * Wakes blocked waiters and runs the key's callbacks on the calling thread, outside the lock.
     */
    public void put(K key, V value) {
        List<Callback<V>> waiting;
        synchronized (this) {
            map.put(key, value);
            notifyAll();
            waiting = callbacks == null ? null : callbacks.remove(key);
        }
        if (waiting != null) {
            for (Callback<V> callback : waiting) {
                callback.call(value);
            }
        }
    }

    public synchronized V remove(K key) {
        return map.remove(key);
    }

    public synchronized Collection<V> values() {
        return new ArrayList<>(map.values());
    }

    public synchronized V waitFor(K key) throws InterruptedException {
        while (!map.containsKey(key)) {
            wait();
        }
        return map.get(key);
    }

    /**
     * Returns null when the key is still absent after timeout milliseconds.
     */
    public synchronized V waitFor(K key, long timeout) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout;
        for (long left = timeout; !map.containsKey(key) && left > 0; left = end - System.currentTimeMillis()) {
            wait(left);
        }
        return map.get(key);
    }

    /**
     * Calls back at once when the key is present, else on the put that adds it.
     */
    public void waitFor(K key, Callback<V> callback) {
        V value;
        synchronized (this) {
            if (!map.containsKey(key)) {
                if (callbacks == null) {
                    callbacks = new HashMap<>();
                }
                callbacks.computeIfAbsent(key, k -> new ArrayList<>()).add(callback);
                return;
            }
            value = map.get(key);
        }
        callback.call(value);
    }

}
