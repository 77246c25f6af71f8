package io.aldaza.riks;

import io.aldaza.Data;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A four-byte message counter of a key.
 */
class Nonce {

	private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
	private long value;

	Nonce() {
		this(new byte[4]);
	}

	Nonce(byte[] bytes) {
		value = Data.toUnsignedInt(bytes);
	}

	/**
	 * Advances the counter, tells the listeners, and returns the value to use.
	 */
	Nonce increment() {
		Nonce used;
		synchronized (this) {
			value++;
			used = new Nonce(getBytes());
		}
		for (Runnable listener : listeners) {
			listener.run();
		}
		return used;
	}

	void onChange(Runnable listener) {
		listeners.add(listener);
	}

	synchronized byte[] getBytes() {
		return Data.fromUnsignedInt(value);
	}

	synchronized long getLong() {
		return value;
	}

}
