/*
 * Decides from a payload and its options whether an inbox receives it.
 */
package io.aldaza;

@FunctionalInterface
public interface Filter {

    boolean call(byte[] payload, Json options);

}
