/*
 * Receives a Connector's connect, input and drop events on its event loop.
 */
package io.aldaza.outbox;

interface IOListener
{
	void onConnect();

	void onInput(byte[] bytes);

	void onDrop();
}
