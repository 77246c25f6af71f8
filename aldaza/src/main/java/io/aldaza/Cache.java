/*
 * Maps keys to futures so a value can be asked for before it exists. get hands out one pending
 * future per key and returns that same future on later calls, and the put overloads either
 * complete an existing future or store a new completed one. keys and values expose the underlying
 * HashMap directly.
 */
package io.aldaza;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public class Cache<S, T> implements Serializable {

    private final Map<S, Future<T>> map;
    private final Consumer<T> notifier;

    public Cache() {
        this(t -> {});
    }

    /**
     *
     * @param notifier function that gets called with the fulfilled value whenever a future is fulfilled.
     */
    public Cache(Consumer<T> notifier) {
        map = new HashMap<>();
        this.notifier = notifier;
    }

    /**
     * Returns the map's live key view, so removing a key through it removes that cache entry.
     */
    public Set<S> keys() {
        return map.keySet();
    }

    public Collection<Future<T>> values() {
        return map.values();
    }

    public boolean has(S key) {
        // True only when an entry exists and its future reports isDone; a pending future from get
        // counts as absent.
        return map.containsKey(key) && map.get(key).isDone();
    }

    public Future<T> get(S key) {
        if (map.containsKey(key)) {
            return map.get(key);
        }
        // Only futures created here have the notifier attached through then; futures the put
        // overloads create for absent keys carry none.
        Future<T> future = new Future<T>().then(notifier);
        map.put(key, future);
        return future;
    }

    public void put(S key, Future<T> future) {
        map.put(key, future);
    }

    public void put(S key, T value) {
        if (map.containsKey(key)) {
            map.get(key).set(value);
        } else {
            map.put(key, new Future<>(value));
        }
    }

    public void put(S key, AldazaException e) {
        if (map.containsKey(key)) {
            map.get(key).set(e);
        } else {
            map.put(key, new Future<>(e));
        }
    }

}
