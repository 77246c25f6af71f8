package io.aldaza.outbox;

/**
 * IOWrapper posts these on its event loop.
 */
interface IOListener {
    void onConnect();

    void onInput(String input);

    void onDrop();
}
