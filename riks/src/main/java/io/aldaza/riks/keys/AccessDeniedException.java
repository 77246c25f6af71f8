/*
 * Checked exception, with no message, that AccessDeniedSymKey throws when key material is
 * withheld.
 */
package io.aldaza.riks.keys;

public class AccessDeniedException extends Exception {
}
