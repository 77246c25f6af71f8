/*
 * A checked exception whose message is either taken as is or built with String.format.
 */
package io.aldaza;

public class AldazaException extends Exception {

    public AldazaException(String message) {
        super(message);
    }

    public AldazaException(String format, Object... args) {
        super(String.format(format, args));
    }

}
