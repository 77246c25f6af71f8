/*
 * Thrown when a nonce is older than the replay window reaches.
 */
package io.aldaza.riks.box;

public class NonceOutsideReplayWindowException extends Exception {
	NonceOutsideReplayWindowException(String message){
		super(message);
	}
}
