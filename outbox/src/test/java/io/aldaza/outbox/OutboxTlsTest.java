package io.aldaza.outbox;

import io.aldaza.Json;
import io.aldaza.stubs.Stubs;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * aldaza's Outbox over this module's Messenger, Transport, Connector and TLS AsyncSocket, against the
 * stub message server in TLS mode.
 */
@Timeout(120)
class OutboxTlsTest
{
	private static final String MSG_KEY = "0123456789abcdef0123456789abcdeffedcba9876543210fedcba9876543210";

	private static String poll(BlockingQueue<String> queue) throws InterruptedException
	{
		String item = queue.poll(20, TimeUnit.SECONDS);
		assertNotNull(item, "nothing arrived");
		return item;
	}

	private static String text(byte[] payload)
	{
		return new String(payload, StandardCharsets.UTF_8);
	}

	@Test
	void putsAndRepliesTravelOverTls() throws Exception
	{
		Stubs stubs = Stubs.start(new File("target/stubs"), 0, "test-kds-key", 0, MSG_KEY, true);
		System.setProperty("javax.net.ssl.trustStore", stubs.trustStore().getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", Stubs.TRUST_STORE_PASSWORD);
		int port = stubs.messageServer().port();
		Outbox alice = new Outbox("alice", "localhost", port, MSG_KEY);
		Outbox bob = new Outbox("bob", "localhost", port, MSG_KEY);
		BlockingQueue<String> atBob = new LinkedBlockingQueue<>();
		bob.attachInbox((payload, options) ->
		{
			atBob.add(text(payload) + " from " + options.get("from"));
			bob.put(options.get("from").toString(), ("re " + text(payload)).getBytes(StandardCharsets.UTF_8),
					new Json().set("re", options.get("tik").toLong()));
		});
		BlockingQueue<String> replies = new LinkedBlockingQueue<>();
		// A put too long for the 16 bits of its frame header is refused.
		assertThrows(IllegalArgumentException.class, () -> alice.put("bob", new byte[50000]));
		// The second round runs on outboxes that were closed and started again.
		for (String ping : new String[]{"ping", "ping 2"})
		{
			alice.start();
			bob.start();
			alice.put("bob", ping.getBytes(StandardCharsets.UTF_8), null, (payload, options) -> replies.add(text(payload)));

			assertEquals(ping + " from alice", poll(atBob));
			assertEquals("re " + ping, poll(replies));
			alice.close();
			bob.close();
		}
		stubs.stop();
	}

	@Test
	void aCloseRightAfterConnectClosesTheNewSocket() throws Exception
	{
		try (ServerSocket server = new ServerSocket(0))
		{
			AsyncSocket socket = new AsyncSocket("localhost", server.getLocalPort())
			{
				void onConnect()
				{
				}

				void onInput(byte[] message)
				{
				}

				void onDrop()
				{
				}

				void onError(Exception exception)
				{
				}
			};
			socket.connect();
			socket.close();
			server.setSoTimeout(2000);
			try (Socket accepted = server.accept())
			{
				// It connected before the close took effect, and the close still ends it.
				accepted.setSoTimeout(2000);
				assertDoesNotThrow(() -> accepted.getInputStream().readAllBytes());
			}
			catch (SocketTimeoutException notConnected)
			{
				// The close came first, so it never connected.
			}
		}
	}
}
