/*
 * Checked exception that wraps the cause of a failed message parse and can only be created inside
 * this package.
 */
package io.aldaza.riks.message;

public class RiksMessageParseException extends Exception {
    RiksMessageParseException(Exception cause) {
        super(cause);
    }
}
