/*
 * Rejects repeated or too-old nonces per key ID with a sliding window of windowSize slots, and
 * mirrors each window to a file so its state can be loaded again. The constructor either starts a
 * fresh file or loads every complete entry, checking each entry's HMAC-SHA1 under the password.
 * check creates a window on the first use of a key ID and runs that window's check under the
 * instance lock. Every change to slots or head queues a rewrite of that window's entry on
 * fileWorker, which copies the state under the same lock.
 */
package io.aldaza.riks;

import io.aldaza.Data;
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

class ReplayProtector implements Serializable {

	private final int windowSize;
	private final Map<String, ReplayWindow> replayWindows = new HashMap<>();
	private final Worker fileWorker = new Worker();
	private final Storage.Stream file;
	private final Function<byte[], byte[]> hasher;

	ReplayProtector(int windowSize, Storage.Stream file, String password) throws IOException {
		this.windowSize = windowSize;
		this.file = file;
		// HMAC-SHA1 output is 20 bytes, the hash length that load and write rely on.
		this.hasher = data -> HmacSHA1.hash(data, password.getBytes(StandardCharsets.UTF_8));
		if (file.size() == 0) {
			create();
		} else {
			load();
		}
	}

	/**
	 * The file holds its version byte, then one entry a window: key ID length (4), key ID, window
	 * head (8), one byte a slot, and a hash of head and slots (20).
	 */
	private void create() throws IOException {
		file.seek(0);
		file.write(Constants.REPLAY_FILE_VERSION);
		file.flush();
	}

	private void load() throws IOException {
		file.seek(0);
		if (file.read(1)[0] != Constants.REPLAY_FILE_VERSION)
			throw new IOException("Couldn't load replay file: Incompatible file version.");

		// An entry cut short by an interrupted append is left unread.
		while (file.size() - file.pos() >= 4) {
			// The entry's start is kept so that write can later seek back, skip the key ID and
			// overwrite head, slots and hash in place.
			long fileIndex = file.pos();
			int keyIDLength = Data.toInt(file.read(4));
			// windowSize must equal the size the file was written with, since it sets the length
			// of every entry.
			if (file.size() - file.pos() < keyIDLength + 8 + windowSize + 20) break;
			String keyID = new String(file.read(keyIDLength), StandardCharsets.UTF_8);
			byte[] head = file.read(8);
			byte[] slots = file.read(windowSize);
			// A mismatch, such as one caused by a different password, fails the whole load instead
			// of dropping one entry.
			if (!Arrays.equals(file.read(20), hasher.apply(Data.concat(head, slots))))
				throw new IOException("Couldn't load replay file: Hash doesn't match.");

			ReplayWindow window = new ReplayWindow();
			window.fileIndex = fileIndex;
			window.windowHead = Data.toLong(head);
			for (int i = 0; i < windowSize; i++) {
				window.window[i] = slots[i] != 0;
			}
			replayWindows.put(keyID, window);
		}
	}

	private void addWindow(String keyID) {
		ReplayWindow window = new ReplayWindow();
		// The window can be used at once; its entry is appended later on the worker, and write
		// finds that entry by the fileIndex set there.
		replayWindows.put(keyID, window);
		fileWorker.async(() -> {
			// Taken on the worker, after every earlier append has reached the file.
			try {
				window.fileIndex = file.size();
				byte[] keyIDBytes = keyID.getBytes(StandardCharsets.UTF_8);
				file.seek(window.fileIndex);
				file.write(Data.fromInt(keyIDBytes.length));
				file.write(keyIDBytes);
			} catch (IOException e) {
				Log.exception(e);
			}
			window.write();
		});
	}

	/**
	 * Synchronized so that windows and the map do not change while a worker write copies them.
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
			// Example with windowSize 8, head 3 and slot 3 set: nonce 10 gives fromIndex 4 and
			// toIndex 2, so slots 4 to 7 and 0 to 1 are cleared, the head becomes 10 and slot 2 is
			// set. After that, nonce 2 is rejected as outside (2 + 8 <= 10), nonce 3 is rejected
			// as a replay because slot 3 is still set, and nonce 9 is accepted into slot 1.
			int fromIndex = (int) ((windowHead + 1) % windowSize);
			int toIndex = (int) (nonce.getLong() % windowSize);
			if (nonce.getLong() > windowHead) {
				if (nonce.getLong() < windowHead + windowSize) {
					if (toIndex >= fromIndex) {
						updateWindow(fromIndex, toIndex, false);
					} else {
						updateWindow(fromIndex, windowSize, false);
						updateWindow(0, toIndex, false);
					}
				} else {
					// A jump of windowSize or more clears every slot, since none of the old slots
					// lies inside the new window.
					updateWindow(0, window.length, false);
				}
				updateWindowHead(nonce.getLong());
			} else {
				// A nonce equal to the head also lands here, so a fresh window with head 0 accepts
				// nonce 0 once through its slot and rejects it the second time.
				if (nonce.getLong() + windowSize <= windowHead) {
					throw new NonceOutsideReplayWindowException();
				} else {
					if (window[toIndex]) {
						throw new ReplayException();
					}
				}
			}
			// The nonce's slot is marked last, both for a new head and for an older nonce inside
			// the window.
			updateWindow(toIndex, toIndex + 1, true);
		}

		void updateWindow(int fromIndex, int toIndex, boolean state) {
			Arrays.fill(window, fromIndex, toIndex, state);
			// Each change queues its own full rewrite, so one check can queue up to four.
			fileWorker.async(this::write);
		}

		void updateWindowHead(long windowHead) {
			this.windowHead = windowHead;
			fileWorker.async(this::write);
		}

		/**
		 * Rewrites head, slots and hash of this window's entry.
		 */
		void write() {
			byte[] head;
			byte[] slots = new byte[windowSize];
			// The state is copied under the same lock as check, so an entry never holds a
			// half-applied update; the file work itself runs outside the lock.
			synchronized (ReplayProtector.this) {
				head = Data.fromLong(windowHead);
				for (int i = 0; i < windowSize; i++) {
					slots[i] = (byte) (window[i] ? 1 : 0);
				}
			}
			try {
				file.seek(fileIndex);
				// Reading the key ID length back from the entry lets the same seek reach head and
				// slots whatever the key ID's length.
				file.skip(Data.toInt(file.read(4)));
				file.write(head);
				file.write(slots);
				file.write(hasher.apply(Data.concat(head, slots)));
				file.flush();
			} catch (IOException e) {
				Log.exception(e);
			}
		}

		/**
		 * Only the in-memory slots are cleared and the head stays, so nonces at least windowSize
		 * below the head are still refused; the file entry changes with the next update of this
		 * window.
		 */
		void reset() {
			Arrays.fill(window, 0, windowSize, false);
			currentNonce = new Nonce();
		}

	}

}
