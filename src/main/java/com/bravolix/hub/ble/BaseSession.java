/*
 * Wraps a Connection as a Transport. connect starts a StreamReader and a StreamWriter on it.
 * Incoming bytes flow through forwardBytes to the Listener's onData, finished writes flow through
 * forwardObject to onWriteComplete, and reader or writer errors flow through onDisconnected2 to
 * onError. Access to the listener is guarded by lock, while send, connect and isReady synchronize
 * on the session object itself. isReady stops both workers and closes the transport, after which
 * connect can build a new pair.
 */
package com.bravolix.hub.ble;

import com.bravolix.hub.util.PacketBuffer;

public class BaseSession implements Transport
{
	protected Connection transport;
	protected Listener listener;
	public final Object lock;

	protected PacketBuffer buffer;
	protected StreamReader reader;
	protected StreamWriter writer;

	public BaseSession(Connection input)
	{
		this(input, null);
	}

	public BaseSession(Connection input, Listener listener)
	{
		transport = input;
		this.listener = listener;
		lock = new Object();
		// One-megabyte buffer handed to the reader; FramedSession parses frames straight out of
		// it.
		buffer = new PacketBuffer(1024*1024);
		reader = null;
		writer = null;
	}

	@Override
	public void setListener(Listener listener)
	{
		synchronized (lock)
		{
			this.listener = listener;
		}
	}

	public void forwardObject(Object packet)
	{
		synchronized (lock)
		{
			if (listener != null)
			{
				listener.onWriteComplete(packet);
			}
		}
	}

	public boolean forwardBytes(byte[] data, int offset, int length)
	{
		synchronized (lock)
		{
			if (listener != null)
			{
				listener.onData(data, offset, length);
			}
		}
		return true;
	}

	@Override
	public synchronized boolean send(byte[] data, boolean trackProgress, Object user)
	{
		boolean sent = false;
		// Before connect, or after isReady, there is no writer, so send returns false without
		// queuing anything.
		if (writer != null)
		{
			writer.enqueue(data, trackProgress, user);
			sent = true;
		}
		return sent;
	}

	@Override
	public synchronized boolean connect()
	{
		final boolean[] result = { false };
		// Workers are built at most once per connection: both must be null and the transport must
		// already be connected, otherwise the result is false.
		if (reader == null && writer == null)
		{
			if (transport.isConnected())
			{
				reader = new StreamReader(transport, buffer) {
					@Override
					public boolean onData(byte[] data, int offset, int length)
					{
						return BaseSession.this.forwardBytes(data, offset, length);
					}

					@Override
					public void onError()
					{
						BaseSession.this.onDisconnected2();
					}
				};
				writer = new StreamWriter(transport) {
					@Override
					public void onWriteComplete(Object data)
					{
						BaseSession.this.forwardObject(data);
					}

					@Override
					public void onError()
					{
						BaseSession.this.onDisconnected2();
					}
				};
				result[0] = true;
			}
		}
		return result[0];
	}

	@Override
	public synchronized boolean isReady()
	{
		if (reader != null)
		{
			reader.requestStop();
			reader = null;
		}
		if (writer != null)
		{
			if (transport instanceof Session)
			{
				((Session) transport).reset();
			}
			writer.stopAndWait();
			writer = null;
		}
		transport.close2();
		return true;
	}

	public void onDisconnected2()
	{
		synchronized (lock)
		{
			if (listener != null)
			{
				listener.onError();
			}
		}
	}
}
