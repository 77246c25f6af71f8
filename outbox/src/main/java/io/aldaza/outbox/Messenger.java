/*
 * Frames messages with a five-character length header and puts incoming messages in sequence order
 * before passing their payloads to a Notifier. Each connection begins with a bind request at the
 * head of the queue, which carries the last sequence seen as its fetch value. Acks remove the
 * matching queued messages. Other messages wait in cache, sorted by tok, until getClearCache can
 * release an unbroken run, which share then delivers.
 */
package io.aldaza.outbox;

import io.aldaza.Json;
import io.aldaza.Log;
import io.aldaza.Notifier;
import io.aldaza.util.Base64;

import java.util.LinkedList;
import java.util.List;

import static io.aldaza.outbox.Constants.*;

class Messenger extends Transport
{
	private final Notifier notifier;
	private final String user;

	private boolean initializing = true;
	private Progress progress = null;
	private long sequence = 0;

	Messenger(Notifier notifier, String host, int port, String apiKey, String user)
	{
		super(host, port, apiKey);
		this.notifier = notifier;
		this.user = user;
	}

	@Override
	String encodePacket(String packet)
	{
		// The header is '0' plus one letter 'a'..'p' per hex digit of the length in chars; e.g.
		// 300 = 0x12C gives "0abcm". Lengths above 65535 can't be framed.
		if (packet.length() > 0xFFFF)
		{
			throw new IllegalArgumentException("Message is too long to send.");
		}
		return '0' + new String(
				new char[] {
						(char) ('a' + ((packet.length() & 0xF000) >> 12)),
						(char) ('a' + ((packet.length() & 0xF00) >> 8)),
						(char) ('a' + ((packet.length() & 0xF0) >> 4)),
						(char) ('a' + (packet.length() & 0xF))}) + packet;
	}

	@Override
	String decodePacket(String packet)
	{
		return packet;
	}

	@Override
	int getHeaderLength(String buffer)
	{
		return 5;
	}

	@Override
	int getPacketLength(String buffer)
	{
		if (buffer.charAt(0) != '0')
		{
			return 0;
		}
		// This is called only once the buffer holds at least five chars. Chars 1..4 are hex
		// nibbles, high first, so "0aabc" gives 0x0012 = 18.
		int length = buffer.charAt(1) - 'a';
		length = buffer.charAt(2) - 'a' | length << 4;
		length = buffer.charAt(3) - 'a' | length << 4;
		length = buffer.charAt(4) - 'a' | length << 4;
		return length;
	}

	@Override
	public void onInput(byte[] bytes)
	{
		// connected turns true on the first input, not in onConnect, so until the peer answers
		// put() only queues and the reconnect loop keeps retrying. The first input then cancels
		// that loop and schedules one probe for the connection.
		if (!connected)
		{
			Log.info("Message service connected.");

			connected = true;
			cancel();
			resetProbe();
		}
		super.onInput(bytes);
	}

	@Override
	void share()
	{
		for (Json options : getClearCache())
		{
			if (options.has(KEY_PAYLOAD))
			{
				// Only messages with a payload reach the notifier, and the payload key is removed
				// from the options it gets.
				byte[] payload = Base64.decode(options.get(KEY_PAYLOAD).toString());
				options.remove(KEY_PAYLOAD);
				notifier.notify(payload, options);
			}
		}
	}

	@Override
	public void onConnect()
	{
		resetBuffer();

		// Drops older bind requests, so only the fresh one leads the queue.
		for (int i = 0; i < queue.size(); )
		{
			if (queue.get(i).has(KEY_ACTION) &&
					ACTION_BIND.equals(queue.get(i).get(KEY_ACTION).toString()))
			{
				queue.remove(i);
			}
			else
			{
				i++;
			}
		}

		queue.add(0, new Json()
		{
			{
				set(KEY_ACTION, ACTION_BIND);
				set(KEY_UID, user);
				set(KEY_FETCH, Long.toString(sequence));
			}
		});

		// Sending restarts at the queue head, so unacked messages that truncateQueue kept are sent
		// again.
		position = 0;
		write();
	}

	private void add(Json message)
	{
		put(message);
	}

	public void add(byte[] payload, Json options)
	{
		put(new Json(options).set(KEY_PAYLOAD, Base64.encode(payload)));
	}

	@Override
	protected void appendCache(Json message)
	{
		if (message.has(KEY_ACK))
		{
			pruneQueue(message.get(KEY_ACK).toLong());
		}
		else
		{
			long tok = extractTok(message);
			// Keeps cache sorted by tok, with one entry per tok. For example, cache toks [3, 5]
			// plus tok 4 gives [3, 4, 5]. A second tok 5 replaces the first only if it has a
			// nonzero set; otherwise it is dropped.
			for (int i = 0; i <= cache.size(); ++i)
			{
				if (i == cache.size())
				{
					cache.addLast(message);
					return;
				}
				long cacheTok = extractTok(cache.get(i));
				if (tok < cacheTok)
				{
					cache.add(i, message);
					return;
				}
				if (tok == cacheTok)
				{
					if (message.has(KEY_SET) && message.get(KEY_SET).toLong() != 0)
					{
						cache.set(i, message);
					}
					return;
				}
			}
		}
	}

	private long extractTok(Json message)
	{
		if (message.has(KEY_TOK))
		{
			return message.get(KEY_TOK).toLong();
		}
		else if (message.has(KEY_SEQ))
		{
			return message.get(KEY_SEQ).toLong();
		}
		return 0;
	}

	private void pruneQueue(long tik)
	{
		for (int i = 0; i < queue.size(); )
		{
			// Removes every entry with the acked tik. Position moves back for each removed entry
			// before it, so it still points at the next unsent message.
			if (queue.get(i).has(KEY_TIK) && tik == queue.get(i).get(KEY_TIK).toLong())
			{
				queue.remove(i);
				if (i < position)
				{
					position--;
				}
			}
			else
			{
				i++;
			}
		}
	}

	@Override
	public void truncateQueue()
	{
		// Drops only sent entries without a tik; tagged ones wait for an ack.
		for (int i = 0; i < position; )
		{
			if (!queue.get(i).has(KEY_TIK))
			{
				queue.remove(i);
				position--;
			}
			else
			{
				i++;
			}
		}
	}

	@Override
	protected List<Json> getClearCache()
	{
		List<Json> list = new LinkedList<>();
		while (!cache.isEmpty())
		{
			Json message = cache.getFirst();
			long set = message.has(KEY_SET) ? message.get(KEY_SET).toLong() : 0;
			long tok = message.has(KEY_TOK) ? message.get(KEY_TOK).toLong() : set;
			// Example: with sequence 10, tok 11 is released and moves sequence to 11, or to its
			// end value if it has one. tok 13 then waits in cache for 12, and toks of 10 or lower
			// are discarded.
			if (tok == 0 && set == 0)
			{
				// No sequence information, pass it through
			}
			else if (initializing)
			{
				if (set == 0)
				{
					// Waiting for `set`
					break;
				}
				sequence = set;
				initializing = false;
			}
			else if (tok <= sequence)
			{
				// This tok has already been registered
				cache.removeFirst();
				continue;
			}
			else if (tok == sequence + 1)
			{
				// This tok is following up the last one
				if (message.has(KEY_END))
				{
					sequence = message.get(KEY_END).toLong();
				}
				else
				{
					sequence++;
				}
			}
			else
			{
				// This tok requires some extra data
				break;
			}

			// Counts a message one past the new sequence. For example, set 7 with tok 8 while
			// initializing leaves sequence at 8.
			if (tok == sequence + 1)
			{
				sequence++;
			}

			list.add(message);
			cache.removeFirst();
		}
		if (progress != null && !list.isEmpty())
		{
			progress.on();
		}
		return list;
	}

	private long lastProbe = 0;

	private void resetProbe()
	{
		int delay = 2000;
		// Fires 2000 ms after the first input; if still connected, it queues a fetch probe
		// carrying the current sequence.
		getEventLoop().post(delay, () ->
		{
			if (connected && lastProbe <= System.currentTimeMillis() + delay)
			{
				lastProbe = System.currentTimeMillis();
				Json probe = new Json();
				probe.set(KEY_FETCH, Long.toString(sequence));
				add(probe);
			}
		});
	}

	long getSequence()
	{
		return sequence;
	}

	void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	void onProgress(Progress progress)
	{
		this.progress = progress;
	}

	@FunctionalInterface
	public interface Progress
	{
		void on();
	}
}
