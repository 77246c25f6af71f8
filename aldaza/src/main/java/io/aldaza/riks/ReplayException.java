/*
 * Thrown when a nonce inside the replay window was already seen.
 */
package io.aldaza.riks;

public class ReplayException extends Exception {

	public ReplayException() {
	}

}
