/*
 * Thrown when a nonce is older than the replay window still tracks.
 */
package io.aldaza.riks;

public class NonceOutsideReplayWindowException extends Exception {

	public NonceOutsideReplayWindowException() {
	}

}
