/*
 * Splits the shared read buffer into frames marked by five 0x55 sync bytes and passes each frame
 * body to the listener; send prepends the same sync bytes before queuing.
 */
package com.bravolix.hub.ble;

public class FramedSession extends BaseSession
{
	public FramedSession(Connection input)
	{
		super(input);
	}

	// frames start with five 0x55 sync bytes followed by the payload
	@Override
	public boolean forwardBytes(byte[] data, int offset, int length)
	{
		// Ignores its arguments and parses buffer directly, with position as the read index and
		// mark as the count of unread bytes; each pass needs at least eight of them.
		while (buffer.mark >= 8)
		{
			while (buffer.mark >= 5 &&
					(buffer.data[buffer.position] != 0x55 ||
							buffer.data[buffer.position + 1] != 0x55 ||
							buffer.data[buffer.position + 2] != 0x55 ||
							buffer.data[buffer.position + 3] != 0x55 ||
							buffer.data[buffer.position + 4] != 0x55))
			{
				buffer.position++;
				buffer.mark--;
			}
			if (buffer.mark < 8)
			{
				break;
			}
			// Example: 55 55 55 55 55 03 41 42 gives header 3 and packetLength 8, so the three
			// bytes 03 41 42, starting at offset 5, are delivered.
			int header = buffer.data[buffer.position + 7] == 0x56 ? 0xFF + 0xFA : buffer.data[buffer.position + 5] & 0xFF;
			int packetLength = header + 5;
			if (buffer.mark < packetLength)
			{
				break;
			}

			if (header > 0)
			{
				byte[] payload = new byte[header];
				System.arraycopy(buffer.data, buffer.position + 5, payload, 0, header);
				synchronized (lock)
				{
					if (listener != null)
					{
						listener.onData(payload, 0, header);
					}
				}
			}

			buffer.position += packetLength;
			buffer.mark -= packetLength;
		}
		// Moves the unread tail to index 0, with mark still giving its length.
		if (buffer.position > 0)
		{
			if (buffer.mark > 0)
			{
				System.arraycopy(buffer.data, buffer.position, buffer.data, 0, buffer.mark);
				buffer.position = 0;
			}
		}

		return false;
	}

	@Override
	public synchronized boolean send(byte[] data, boolean trackProgress, Object user)
	{
		byte[] frame = new byte[5 + data.length];
		frame[0] = 0x55;
		frame[1] = 0x55;
		frame[2] = 0x55;
		frame[3] = 0x55;
		frame[4] = 0x55;
		System.arraycopy(data, 0, frame, 5, data.length);
		return super.send(frame, trackProgress, user);
	}
}
