/*
 * A worker thread that drains a queue of 8-byte packets and sends each one over the AntManager's
 * channel; before each packet it waits out the rest of one second since the previous send. Type 2
 * packets are broadcast and retried up to 15 times until hub.session.result is set. Type 1 packets
 * go out through sendBytes once the session is ready. requestStop cancels session waits and wakes
 * the throttle wait, and an exception ends the loop and runs onFailure on a new thread.
 */
package com.bravolix.hub.ble;

import com.bravolix.hub.app.ant.AntManager;
import com.bravolix.hub.util.MiscUtils;
import com.bravolix.hub.util.WorkerThread;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SenderThread extends WorkerThread
{
	protected ArrayBlockingQueue<ProtocolSession.Packet> queue;
	protected AntManager hub;
	protected long lastSendTime;

	protected final Object throttleLock;

	public SenderThread(AntManager hub)
	{
		this.hub = hub;
		queue = new ArrayBlockingQueue<ProtocolSession.Packet>(256);
		// Set one second in the past so the first packet is not held back by the throttle.
		lastSendTime = System.nanoTime() - 1000000000;
		throttleLock = new Object();
		start();
	}

	@Override
	public void requestStop()
	{
		super.requestStop();
		hub.session.cancel();
		final Object throttleLock = this.throttleLock;
		synchronized (throttleLock)
		{
			throttleLock.notify();
		}
		enqueue(null);
	}

	public void enqueue(ProtocolSession.Packet packet)
	{
		try { queue.put(packet); } catch (Exception ignored) {}
	}

	public void onReply(Object tag)
	{
	}

	// waits until at least one second has passed since the last send
	protected void throttle()
	{
		long timeSinceLastSend = System.nanoTime() - lastSendTime;
		if (timeSinceLastSend < 0)
		{
			timeSinceLastSend = 0;
		}
		long throttleInterval = 1000000000;
		if (timeSinceLastSend < throttleInterval)
		{
			try
			{
				final Object throttleLock = this.throttleLock;
				synchronized (throttleLock)
				{
					// Example: 250 ms after the last send this waits up to 750 ms; the notify in
					// requestStop ends the wait early.
					throttleLock.wait(Math.max(1, (throttleInterval - timeSinceLastSend) / 1000000));
				}
			}
			catch (Exception ignored) {}
		}
	}

	public void onFailure()
	{
	}

	@Override
	public void doWork()
	{
		try
		{
			final byte[] startReplayPayload = new byte[8];
			MiscUtils.accepts("sender startReplay");
			while (running)
			{
				// The one-second poll timeout lets the loop recheck running while the queue is
				// empty.
				final ProtocolSession.Packet packet = queue.poll(1000, TimeUnit.MILLISECONDS);
				if (running && packet != null && packet.payload.length == 8)
				{
					throttle();
					if (running)
					{
						switch (packet.type)
						{
						case (byte) 2:
							boolean alreadySent = false;
							hub.session.result = false;
							int sendRetries = 15;
							final boolean channelReady = hub.session.ready;
							// A session that is not yet ready is marked ready, sent a zeroed
							// broadcast first, and then given 600 ms.
							if (!channelReady)
							{
								hub.session.ready = true;
								hub.sendBroadcast(startReplayPayload);
								hub.session.await(600L);
							}

							if (running) do
							{
								if (hub.session.ready)
								{
									hub.sendBroadcast(packet.payload);
									lastSendTime = System.nanoTime();
									if (!hub.session.await(600L))
									{
										break;
									}
									if (hub.session.result)
									{
										alreadySent = true;
									}
								}
							}
							while ((hub.session.ready || hub.session.await(300L)) && running && !alreadySent && --sendRetries > 0);
							break;

						case (byte) 1:
							boolean needEvent = false;
							do
							{
								if (hub.session.ready)
								{
									hub.session.ready = false;
									hub.sendBytes(packet.payload);
									lastSendTime = System.nanoTime();
									needEvent = true;
								}
								else if (!hub.session.await(300L))
								{
									break;
								}
								else
								{
									// After a successful wait the session is marked ready, so the
									// next pass sends the packet.
									if (!hub.session.ready)
									{
										hub.session.ready = true;
									}
								}
							}
							while (running && !needEvent);
							break;
						}
						// Called once the packet's attempts end, whatever their outcome.
						if (packet.ackRequested)
						{
							onReply(packet.tag);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// onFailure runs on its own thread, so this worker goes on to finish doWork without
			// waiting for it.
			new Thread()
			{
				@Override
				public void run()
				{
					SenderThread.this.onFailure();
				}
			}.start();
		}
		MiscUtils.accepts("sender end");
	}
}
