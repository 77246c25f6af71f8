/*
 * Runs a framed, HMAC-signed message exchange over a Connector and leaves framing and cache
 * ordering to subclasses. onInput splits bytes into packets, checks each against the private key,
 * appends it to cache, then calls share(). Outgoing messages enter the queue through put() on the
 * loop, and write() sends them one at a time from position. A reconnect loop, keyed by
 * looperCount, retries after drops until a connection cancels it.
 */
package io.aldaza.outbox;

import io.aldaza.Json;
import io.aldaza.Log;
import io.aldaza.util.Base64;
import io.aldaza.util.Hex;
import io.aldaza.util.HmacSHA1;

import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;

import static io.aldaza.outbox.Constants.*;

abstract class Transport implements IOListener
{
	/**
	 * position is the index of the next entry to send; entries before it have been sent.
	 */
	final LinkedList<Json> queue = new LinkedList<>();
	final LinkedList<Json> cache = new LinkedList<>();

	boolean connected = false;
	int position = 0;

	private final Connector connector;
	private final String publicAPIKey;
	private final String privateAPIKey;

	private boolean writing = false;
	/**
	 * -1 means stopped, an even value means idle, and an odd value is the id of the running
	 * reconnect loop.
	 */
	private int looperCount = -1;

	private String buffer = "";
	private int headerLength = 0;
	private int packetLength = 0;

	Transport(String host, int port, String apiKey)
	{
		connector = new Connector(host, port, this);
		// The first 32 chars are the public key and the next 32 the private key, so apiKey needs
		// at least 64 chars.
		publicAPIKey = apiKey.substring(0, 32);
		privateAPIKey = apiKey.substring(32, 64);
	}

	@Override
	public void onInput(byte[] bytes)
	{
		buffer += new String(bytes);
		// Each pass sets the header length, then the packet length, then cuts one packet once the
		// buffer holds both. The loop ends when the buffer is shorter than the lengths known so
		// far.
		while (!buffer.isEmpty() && buffer.length() >= headerLength + packetLength)
		{
			if (headerLength == 0)
			{
				headerLength = getHeaderLength(buffer);
			}
			else if (packetLength == 0)
			{
				packetLength = getPacketLength(buffer);
			}
			else
			{
				String packet = decodePacket(buffer.substring(headerLength,
						headerLength + packetLength));

				Json message = decodeMessage(packet);
				if (message.has(KEY_ERROR))
				{
					Log.error(message.get(KEY_ERROR).toString());
				}
				else
				{
					appendCache(message);
				}

				buffer = buffer.substring(headerLength + packetLength);
				headerLength = 0;
				packetLength = 0;
			}
		}

		share();
	}

	abstract String encodePacket(String packet);

	abstract String decodePacket(String packet);

	abstract int getHeaderLength(String buffer);

	abstract int getPacketLength(String buffer);

	abstract void share();

	private String encodeMessage(Json message)
	{
		String encodedMessage = Base64.encode(message.toEncoded().getBytes(StandardCharsets.UTF_8));
		// '-', '_' and '.' stand in for '+', '/' and '='; decodeMessage maps them back.
		encodedMessage = encodedMessage.replace('+', '-').replace('/', '_').replace('=', '.');

		final String body = "2" + publicAPIKey + System.currentTimeMillis() + "3" + encodedMessage;
		final String packet = "1" +
				Hex.encode(
						HmacSHA1.hash(
								body.getBytes(StandardCharsets.UTF_8),
								privateAPIKey.getBytes(StandardCharsets.UTF_8))) + body;

		return encodePacket(packet);
	}

	private Json decodeMessage(String packet)
	{
		if (packet.length() < 74) return new Json().set(KEY_ERROR, "Message is corrupted.");
		if (packet.charAt(0) != '1') return new Json().set(KEY_ERROR, "Message is missing hash.");
		// Chars 1..40 are the hex HMAC-SHA1, which covers everything after them.
		final String actualHash = packet.substring(1, 41);
		final String expectedHash = Hex.encode(
				HmacSHA1.hash(
						packet.substring(41).getBytes(StandardCharsets.UTF_8),
						privateAPIKey.getBytes(StandardCharsets.UTF_8)));

		if (!actualHash.equals(expectedHash))
		{
			return new Json().set(KEY_ERROR, "Message hash doesn't match.");
		}

		packet = packet.substring(41);
		if (packet.charAt(0) == '2' && packet.length() > 46)
		{
			packet = packet.substring(46);
		}
		if (packet.charAt(0) == '3' && packet.length() > 1)
		{
			packet = packet.substring(1);
		}

		packet = packet.replace('-', '+').replace('_', '/').replace('.', '=');

		return Json.parse(new String(Base64.decode(packet), StandardCharsets.UTF_8));
	}

	EventLoop getEventLoop()
	{
		return connector.getEventLoop();
	}

	List<Json> getClearCache()
	{
		List<Json> temp = new LinkedList<>(cache);
		cache.clear();
		return temp;
	}

	void appendCache(Json message)
	{
		cache.add(message);
	}

	@Override
	public void onConnect()
	{
		connected = true;

		resetBuffer();
		cancel();
		write();
	}

	@Override
	public void onDrop()
	{
		connected = false;
		connect();
	}

	/**
	 * The loop that stop() ended runs again: runInBackground here revives it once it has ended,
	 * and on the loop it takes back a stop that was posted before and has not ended it yet.
	 */
	void start()
	{
		getEventLoop().post(() ->
		{
			getEventLoop().runInBackground();
			looperCount = 0;
			connect();
		});
		getEventLoop().runInBackground();
	}

	void stop()
	{
		getEventLoop().post(() ->
		{
			looperCount = -1;
			connector.close();
		});
	}

	private void connect()
	{
		// Starts a loop only when started and idle, so a drop while a loop runs adds no second
		// one. For example, a count of 2 becomes 3 and loop 3 begins.
		if (looperCount >= 0 && looperCount % 2 == 0)
		{
			loop(++looperCount, 0);
		}
	}

	private void loop(int id, int it)
	{
		if (id != looperCount)
		{
			return;
		}

		connector.connect();
		// The cast applies to the power before the multiply. The delay is 1000 ms for tries 0..7
		// and 2000 ms from try 8 (1.1^8 ≈ 2.14).
		getEventLoop().post((int) Math.pow(1.1, it) * 1000, () -> loop(id, it + 1));
	}

	void cancel()
	{
		if (looperCount >= 0)
		{
			// Moves an odd count to the next even value, so the pending loop with the old id
			// returns at its next turn.
			looperCount += looperCount % 2;
		}
	}

	void put(Json message)
	{
		// Encoded once here, so a message too long to frame is refused to the caller and never
		// reaches the loop.
		encodeMessage(message);
		getEventLoop().post(() ->
		{
			queue.add(message);
			if (connected)
			{
				write();
			}
		});
	}

	void write()
	{
		// writing keeps one send in flight. On failure, position stays, so that message is sent
		// again by the next write.
		if (!writing)
		{
			writing = true;
			if (position < queue.size())
			{
				connector.write(
						encodeMessage(queue.get(position)).getBytes(),
						e ->
						{
							if (e == null)
							{
								position++;
								truncateQueue();
								writing = false;
								write();
							}
							else
							{
								writing = false;
							}
						}
				);
			}
			else
			{
				writing = false;
			}
		}
	}

	void truncateQueue()
	{
		queue.subList(0, position).clear();
		position = 0;
	}

	void resetBuffer()
	{
		buffer = "";
		headerLength = 0;
		packetLength = 0;
	}
}
