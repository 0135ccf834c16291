/*
 * Sends a two-byte disconnect message on the write characteristic before the base close runs. A
 * separate thread does the write, sets disconnectSent and calls notifyAll. The closing thread
 * waits on the flag's monitor for up to 2 s. If that thread started the send and the link is still
 * up, it sleeps another 1.5 s before super.close2().
 */
package com.bravolix.hub.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.bravolix.hub.util.MiscUtils;

public class DisconnectingGattSocket extends GattSocket
{
	public static final byte[] DISCONNECT_MSG = new byte[]{0x00, 0x09};

	public boolean sendDisconnectMsg;
	public Boolean disconnectSent;
	
	public DisconnectingGattSocket(Context context, BluetoothDevice device)
	{
		super(context, device);
		sendDisconnectMsg = true;
		disconnectSent = new Boolean(false);
	}

	@Override
	public void close2()
	{
		if (sendDisconnectMsg && !disconnectSent && !disconnected && gatt != null  && characteristic != null)
		{
			synchronized(disconnectSent)
			{
				//If this is where we send the disconnect message
				boolean sendDisconnectMsg = false;
				if (!disconnectSent)
				{
					sendDisconnectMsg = true;
					new Thread()
					{
						public void run()
						{
							// The base write pads to 20 bytes and overwrites byte 0 with the
							// sequence counter.
							write(getDisconnectMsg());

							MiscUtils.accepts(device.getName() + " " + device.getAddress() + " CommSocketBLEDisconnectMsg disconnect msg sent");

							// Takes the current flag object as the monitor before reassigning it,
							// so waiters on that object get notifyAll.
							Boolean lock = disconnectSent;
							synchronized (lock)
							{
								disconnectSent = true;
								lock.notifyAll();
							}
							
						}

					}.start();

				}
				
				//Only one instance will be allowed to actually send disconnect message
				//The others will wait for it to be done
				if (!disconnectSent)
				{
					try
					{
						disconnectSent.wait(2000);
					}
					catch (Exception e) { }
				}
				
				if (sendDisconnectMsg && !disconnected)
				{
					try
					{
						// Only the thread that started the send waits here, delaying the base
						// disconnect by 1.5 s.
						Thread.sleep(1500);						
					}
					catch (Exception e) { }
				}

			}

		}

		super.close2();
	}
	
	public byte[] getDisconnectMsg() { return DISCONNECT_MSG; }
		
}
