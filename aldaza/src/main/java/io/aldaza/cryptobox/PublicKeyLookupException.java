/*
 * An AldazaException subtype, with its message taken as is or built through String.format.
 */
package io.aldaza.cryptobox;

import io.aldaza.AldazaException;

public class PublicKeyLookupException extends AldazaException {

    public PublicKeyLookupException(String message) {
        super(message);
    }

    public PublicKeyLookupException(String format, Object... args) {
        super(format, args);
    }

}
