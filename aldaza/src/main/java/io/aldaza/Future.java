package io.aldaza;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * A value or an exception that arrives later. Callbacks registered before it is set run when it
 * is set, on the setting thread; those registered after run at once.
 */
public class Future<T> {

    private final List<Consumer<T>> callbacks = new ArrayList<>();
    private final List<Consumer<Exception>> errorCallbacks = new ArrayList<>();
    private boolean done = false;
    private T value;
    private Exception error;

    public Future() {
    }

    public Future(T value) {
        set(value);
    }

    public Future(Exception error) {
        set(error);
    }

    public void set(T value) {
        List<Consumer<T>> pending;
        synchronized (this) {
            this.value = value;
            this.error = null;
            done = true;
            pending = new ArrayList<>(callbacks);
            notifyAll();
        }
        for (Consumer<T> callback : pending) {
            callback.accept(value);
        }
    }

    public void set(Exception error) {
        List<Consumer<Exception>> pending;
        synchronized (this) {
            this.error = error;
            this.value = null;
            done = true;
            pending = new ArrayList<>(errorCallbacks);
            notifyAll();
        }
        for (Consumer<Exception> callback : pending) {
            callback.accept(error);
        }
    }

    public Future<T> then(Consumer<T> callback) {
        synchronized (this) {
            callbacks.add(callback);
            if (!done || error != null) {
                return this;
            }
        }
        callback.accept(value);
        return this;
    }

    public Future<T> onError(Consumer<Exception> callback) {
        synchronized (this) {
            errorCallbacks.add(callback);
            if (!done || error == null) {
                return this;
            }
        }
        callback.accept(error);
        return this;
    }

    public synchronized boolean isDone() {
        return done;
    }

    /**
     * Waits until the future is set; gives null when it was set with an exception.
     */
    public synchronized T get() {
        while (!done) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return value;
    }

    /**
     * Makes the future pending again; its callbacks stay registered for the next value.
     */
    public synchronized void reset() {
        done = false;
        value = null;
        error = null;
    }

}
