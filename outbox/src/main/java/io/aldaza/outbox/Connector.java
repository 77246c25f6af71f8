/*
 * Joins an AsyncSocket to an IOListener through one EventLoop. The socket's connect, input and
 * drop callbacks arrive on its reader thread and are posted to the loop. connect, write and close
 * are handed to that same loop, so listener code and socket calls take turns on it. Socket errors
 * are only logged.
 */
package io.aldaza.outbox;

import io.aldaza.Log;

class Connector
{
	private final EventLoop loop = new EventLoop();
	private final IOListener listener;
	private final AsyncSocket socket;

	Connector(String host, int port, IOListener listener)
	{
		this.listener = listener;
		socket = new AsyncSocket(host, port)
		{
			@Override
			public void onConnect()
			{
				loop.post(listener::onConnect);
			}

			@Override
			public void onInput(byte[] message)
			{
				loop.post(() -> listener.onInput(message));
			}

			@Override
			public void onDrop()
			{
				loop.post(listener::onDrop);
			}

			@Override
			public void onError(Exception e)
			{
				Log.exception(e);
			}
		};

		loop.runInBackground();
	}

	EventLoop getEventLoop()
	{
		return loop;
	}

	void connect()
	{
		loop.runOrPost(() -> socket.connect());
	}

	void write(byte[] message, Callback callback)
	{
		loop.runOrPost(() ->
		{
			try
			{
				socket.send(message);
				// The callback gets null on success, or the exception that send threw.
				callback.invoke(null);
			}
			catch (Exception exception)
			{
				callback.invoke(exception);
			}
		});
	}

	public void close()
	{
		doClose();
		// Behind the close, so the loop closes the socket before it sees the exit.
		loop.runOrPost(loop::exit);
	}

	private void doClose()
	{
		loop.runOrPost(() -> socket.close());
	}

	public interface Callback
	{
		void invoke(Throwable error);
	}
}
