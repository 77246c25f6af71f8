/*
 * Receives a payload and its options from a Notifier.
 */
package io.aldaza;

@FunctionalInterface
public interface Inbox {

    void call(byte[] payload, Json options);

}
