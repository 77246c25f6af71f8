package io.aldaza.riks;

import io.aldaza.Log;
import io.aldaza.Storage;
import io.aldaza.Worker;
import io.aldaza.util.HmacSHA1;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Tracks, for each key ID, which recent nonces have been seen, so a message with a repeated nonce
 * is rejected.
 */
class ReplayProtector implements Serializable {

	private final int windowSize;
	private final Map<String, ReplayWindow> replayWindows = new HashMap<>();
	private final Worker fileWorker = new Worker();
	private final Storage.Stream file;
	private final Function<byte[], byte[]> hasher;

	ReplayProtector(int windowSize, Storage.Stream file, String password) throws IOException {
		this.windowSize = windowSize;
		this.file = file;
		// The file content hash is an HMAC-SHA1 keyed with the password's UTF-8 bytes.
		this.hasher = data -> HmacSHA1.hash(data, password.getBytes(StandardCharsets.UTF_8));
		if (file.size() == 0) {
			create();
		} else {
			load();
		}
	}

	private void create() {

	}

	private void load() {

	}

	private void addWindow(String keyID) {
		replayWindows.put(keyID, new ReplayWindow());
		fileWorker.async(() -> {

		});
	}

	/**
	 * A window is created the first time a key ID is checked.
	 */
	synchronized void check(String keyID, Nonce nonce) throws ReplayException, NonceOutsideReplayWindowException {
		if (!replayWindows.containsKey(keyID)) {
			addWindow(keyID);
		}
		replayWindows.get(keyID).check(nonce);
	}

	synchronized void reset() {
		for (ReplayWindow window : replayWindows.values()) {
			window.reset();
		}
	}

	synchronized void reset(String keyID) {
		if (replayWindows.containsKey(keyID)) {
			replayWindows.get(keyID).reset();
		}
	}

	class ReplayWindow {

		Nonce currentNonce = new Nonce();
		final boolean[] window;
		/**
		 * Stays -1 if the file size could not be read.
		 */
		long fileIndex = -1;
		long windowHead = 0;

		ReplayWindow() {
			window = new boolean[windowSize];
			try {
				fileIndex = file.size();
			} catch (IOException e) {
				Log.exception(e);
			}
		}

		// Sliding window over nonces: a newer nonce moves the head and clears the skipped slots,
		// an older one is rejected if it falls outside the window or its slot is already set.
		void check(Nonce nonce) throws ReplayException, NonceOutsideReplayWindowException {
			int fromIndex = (int) ((currentNonce.getLong() + 1) % windowSize);
			// The slot is the nonce modulo windowSize. With windowSize 64, nonce 130 maps to slot
			// 2.
			int toIndex = (int) (nonce.getLong() % windowSize);
			if (nonce.getLong() > windowHead) {
				if (nonce.getLong() < windowHead + windowSize) {
					// When the range wraps past the end of the array, it is cleared in two parts.
					if (toIndex > fromIndex) {
						updateWindow(fromIndex, toIndex, false);
					} else {
						updateWindow(fromIndex, windowSize, false);
						updateWindow(0, toIndex, false);
					}
				} else {
					// A jump of windowSize or more clears every slot.
					updateWindow(0, window.length, false);
				}
				updateWindowHead(nonce.getLong());
			} else {
				// Using head 100 and size 64, nonce 36 is too old, while nonce 37 is looked up in
				// its slot.
				if (nonce.getLong() + windowSize <= windowHead) {
					throw new NonceOutsideReplayWindowException();
				} else {
					if (window[toIndex]) {
						throw new ReplayException();
					}
				}
			}
			// Every accepted nonce marks its slot. A nonce equal to the head takes the older
			// branch.
			updateWindow(toIndex, toIndex + 1, true);
		}

		void updateWindow(int fromIndex, int toIndex, boolean state) {
			Arrays.fill(window, fromIndex, toIndex, state);
			fileWorker.async(() -> {});
		}

		void updateWindowHead(long windowHead) {
			this.windowHead = windowHead;
			fileWorker.async(() -> {});
		}

		void reset() {
			Arrays.fill(window, 0, windowSize, false);
			currentNonce = new Nonce();
		}

	}

}
