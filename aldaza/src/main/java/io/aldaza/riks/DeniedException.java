/*
 * Marks a key request the owner refused; cached in place of the key.
 */
package io.aldaza.riks;

import io.aldaza.AldazaException;

public class DeniedException extends AldazaException {

	public DeniedException(String message) {
		super(message);
	}

}
