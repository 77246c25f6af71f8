package io.aldaza.outbox;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/**
 * All four callbacks run on the reader thread, not on the thread that called connect(), but for
 * onError when connect() can't make a socket.
 */
abstract class AsyncSocket
{
	private static final int TIMEOUT = 10000;
	private static final int BUFFER_SIZE = 8192;

	private final InetSocketAddress address;
	private final SSLContext sslContext;

	private Socket socket = new Socket();
	private Thread thread;

	AsyncSocket(String host, int port)
	{
		address = new InetSocketAddress(host, port);

		try
		{
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, null, null);
		}
		catch (NoSuchAlgorithmException | KeyManagementException e)
		{
			throw new RuntimeException("TLS is not supported.");
		}
	}

	abstract void onConnect();

	abstract void onInput(byte[] message);

	abstract void onDrop();

	abstract void onError(Exception exception);

	void connect()
	{
		// Closing the previous socket makes its reader thread's read fail, so that thread still
		// reports onError and onDrop.
		close();

		// The new socket is taken here, not on the reader thread, so a close that follows at once
		// closes it and not the previous one. It checks that the peer's certificate names the host.
		final Socket socket;
		try
		{
			socket = this.socket = sslContext.getSocketFactory().createSocket();
			SSLParameters parameters = ((SSLSocket) socket).getSSLParameters();
			parameters.setEndpointIdentificationAlgorithm("HTTPS");
			((SSLSocket) socket).setSSLParameters(parameters);
		}
		catch (IOException e)
		{
			onError(e);
			return;
		}

		thread = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					socket.connect(address, TIMEOUT);
				}
				catch (IOException e)
				{
					onError(e);
					return;
				}
				try (InputStream in = socket.getInputStream())
				{
					onConnect();
					byte[] buffer = new byte[BUFFER_SIZE];
					int length = 0;
					while ((length = in.read(buffer)) != -1)
					{
						// Copied because the next read reuses the buffer.
						onInput(Arrays.copyOfRange(buffer, 0, length));
					}
				}
				catch (Exception e)
				{
					onError(e);
				}
				// Reached after any end of an established connection; a failed connect returns
				// earlier, so no onDrop follows it.
				onDrop();
			}
		};

		thread.start();
	}

	void send(byte[] message) throws IOException
	{
		socket.getOutputStream().write(message);
		socket.getOutputStream().flush();
	}

	void close()
	{
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
			onError(e);
		}
	}
}
