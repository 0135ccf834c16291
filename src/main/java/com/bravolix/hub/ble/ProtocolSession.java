/*
 * Carries command frames over an ANT channel from AntManager as fixed 8-byte packets. send reads
 * the command byte at frame[2] and converts the rest of the frame into one or more Packets, each
 * ending in a byte from dataStore.encodeFrame. It queues them on a SenderThread that connect
 * creates. The thread's reply and failure callbacks return through onData and onClosed to the
 * Listener, and isReady stops the thread and closes the channel.
 */
package com.bravolix.hub.ble;

import com.bravolix.hub.app.ant.AntChannelProvider;
import com.bravolix.hub.app.ant.AntManager;
import com.bravolix.hub.util.MiscUtils;
import java.util.Arrays;

public class ProtocolSession implements Transport
{
	protected AntManager hub;
	protected AntChannelProvider channel;
	protected Listener listener;
	protected Object lock;
	protected SenderThread sender;

	protected int ackCode, ackSeq, ackTag, ackCount;

	public void onClosed()
	{
		synchronized (lock)
		{
			if (listener != null)
			{
				listener.onError();
			}
		}
	}

	@Override
	public void setListener(Listener listener)
	{
		synchronized (lock)
		{
			this.listener = listener;
		}
	}

	public void onData(Object packet)
	{
		synchronized (lock)
		{
			if (listener != null)
			{
				listener.onWriteComplete(packet);
			}
		}
	}

	/**
	 * Unit queued for SenderThread: type 1 goes out through sendBytes and type 2 through broadcast
	 * with retries; the thread drops any packet whose payload is not exactly 8 bytes.
	 */
	public class Packet
	{
		public byte type;
		public byte[] payload;
		public boolean ackRequested;
		public Object tag;

		public Packet(byte type, byte[] payload, boolean ackRequested, Object tag)
		{
			this.type = type;
			this.payload = payload;
			this.ackRequested = ackRequested;
			this.tag = tag;
		}
	}

	@Override
	public synchronized boolean send(byte[] frame, boolean needReply, Object tag)
	{
		boolean sent = true;
		SenderThread sender = ProtocolSession.this.sender;
		// Nothing is queued, and the result is false, when connect has not run, dataStore is
		// missing, the frame is null, or the frame is shorter than 3 bytes.
		if (sender != null && hub.dataStore != null && frame != null)
		{
			int len = frame.length - 3;
			if (len >= 0)
			{
				byte command = frame[2];
				boolean ok = true;
				byte type;
				switch (command)
				{
				case 0x59:
					type = 0x01;
					break;

				case 0x39:
					resetAck();
					type = 0x02;
					break;

				case (byte) 0x91:
					// names longer than 5 bytes are sent as extra 6-byte packets ahead of the last part,
					// which carries a checksum of the whole name
					byte[] name = new byte[len];
					System.arraycopy(frame, 3, name, 0, len);
					ok = true;
					if (name.length > 17)
					{
						ok = false;
						try
						{
							name = MiscUtils.truncateUtf8(name, 17);
							ok = true;
						}
						catch (Exception ignored) {}
					}
					if (ok && name.length > 0)
					{
						try
						{
							name = new String(name).trim().getBytes("UTF-8");
						}
						catch (Exception ignored)
						{
							ok = false;
						}
					}
					if (ok && name.length > 0)
					{
						if (name.length <= 5)
						{
							frame = new byte[9];
							System.arraycopy(name, 0, frame, 3, name.length);
							// Example: the name "Bob" fills frame bytes 3-5, leaves bytes 6-7 zero
							// and puts the checksum in byte 8; with len 6 the final payload
							// becomes 91 'B' 'o' 'b' 00 00 checksum, followed by the encoded byte.
							frame[8] = (byte) hub.dataStore.compute(name, 0, name.length);
						}
						else if (name.length <= 11)
						{
							// A name of 6-11 bytes first sends its leading six bytes under 0x90,
							// then the remainder plus the checksum under 0x93.
							Packet sessionPacket = new Packet((byte) 0x02, new byte[8], needReply, tag);
							sessionPacket.payload[0] = (byte) 0x90;
							System.arraycopy(name, 0, sessionPacket.payload, 1, 6);
							sessionPacket.payload[7] = hub.dataStore.encodeFrame(hub.channelNumber, sessionPacket.payload);
							sender.enqueue(sessionPacket);
							frame = new byte[9];
							System.arraycopy(name, 6, frame, 3, name.length - 6);
							frame[8] = (byte) hub.dataStore.compute(name, 0, name.length);
							command = (byte) 0x93;
						}
						else if (name.length <= 17)
						{
							// A name of 12-17 bytes sends bytes 0-5 under 0x90, bytes 6-11 under
							// 0x92, and the last part with the checksum under 0x94.
							Packet sessionPacket = new Packet((byte) 0x02, new byte[8], needReply, tag);
							sessionPacket.payload[0] = (byte) 0x90;
							System.arraycopy(name, 0, sessionPacket.payload, 1, 6);
							sessionPacket.payload[7] = hub.dataStore.encodeFrame(hub.channelNumber, sessionPacket.payload);
							sender.enqueue(sessionPacket);
							sessionPacket = new Packet((byte) 0x02, new byte[8], needReply, tag);
							sessionPacket.payload[0] = (byte) 0x92;
							System.arraycopy(name, 6, sessionPacket.payload, 1, 6);
							sessionPacket.payload[7] = hub.dataStore.encodeFrame(hub.channelNumber, sessionPacket.payload);
							sender.enqueue(sessionPacket);
							frame = new byte[9];
							System.arraycopy(name, 12, frame, 3, name.length - 12);
							frame[8] = (byte) hub.dataStore.compute(name, 0, name.length);
							command = (byte) 0x94;
						}
						// In every name case the final packet takes six bytes from the rebuilt
						// 9-byte frame: the name tail, zero padding and the checksum.
						len = 6;
					}
					else
					{
						// An empty name, or one that fails truncation or re-encoding, sends
						// nothing and returns false.
						ok = false;
						sent = false;
					}
					type = 0x02;
					break;

				default:
					type = 0x02;
					break;
				}
				if (ok)
				{
					Packet sessionPacket = new Packet(type, new byte[8], needReply, tag);
					sessionPacket.payload[0] = command;
					// Payload bytes beyond six are dropped, and shorter payloads are zero-padded
					// up to index 6.
					if (len > 0)
					{
						System.arraycopy(frame, 3, sessionPacket.payload, 1, len > 6 ? 6 : len);
					}
					if (len < 6)
					{
						Arrays.fill(sessionPacket.payload, 1 + len, 7, (byte) 0);
					}
					sessionPacket.payload[7] = hub.dataStore.encodeFrame(hub.channelNumber, sessionPacket.payload);
					sender.enqueue(sessionPacket);
				}
			}
			else
			{
				sent = false;
			}
		}
		else
		{
			sent = false;
		}
		return sent;
	}

	@Override
	public synchronized boolean connect()
	{
		final boolean[] result = { false };
		// Only a call with no sender and a channel that opens creates the sender; calls made while
		// a sender exists return false.
		if (sender == null)
		{
			if (hub.open(channel))
			{
				sender = new SenderThread(hub) {
					@Override
					public void onReply(Object tag)
					{
						ProtocolSession.this.onData(tag);
					}

					@Override
					public void onFailure()
					{
						ProtocolSession.this.onClosed();
					}
				};
				result[0] = true;
			}
		}
		return result[0];
	}

	protected void resetAck()
	{
		ackCode = -1;
		ackSeq = -1;
		ackTag = -1;
		ackCount = -1;
	}

	@Override
	public synchronized boolean isReady()
	{
		if (sender != null)
		{
			sender.stopAndWait();
			sender = null;
		}
		hub.closeChannel();
		return true;
	}
}
