/*
 * Thrown when a nonce for a key id was already seen.
 */
package io.aldaza.riks.box;

public class ReplayException extends Exception {
	ReplayException(String message){
		super(message);
	}
}
