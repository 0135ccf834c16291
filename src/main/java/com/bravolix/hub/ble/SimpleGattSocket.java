package com.bravolix.hub.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.bravolix.hub.app.AppUtils;
import com.bravolix.hub.app.WaitFlag;
import com.bravolix.hub.util.BinaryCodec;
import com.bravolix.hub.util.MiscUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Like GattSocket but without device-address checks, bond handling or packet framing. NOTIFY_UUID
 * and WRITE_UUID are equal, so one characteristic is both written and notifying.
 */
public class SimpleGattSocket implements Session, ListenableConnection
{	
	public static final UUID SERVICE_UUID = AppUtils.ServiceUuids.buildCustomUuid(0x1530);
	public static final UUID NOTIFY_UUID = AppUtils.ServiceUuids.buildCustomUuid(0x1531);
	public static final UUID WRITE_UUID = AppUtils.ServiceUuids.buildCustomUuid(0x1531);

	public static final UUID CCC_DESCRIPTOR_UUID = AppUtils.BaseUuids.buildBaseUuid(0x2902);

	//Current session objects
	protected Context context;
	protected BluetoothDevice device;
	protected BluetoothGatt gatt;
	protected BluetoothGattCharacteristic characteristic;
	
	//Lock used to wait for disconnected event on close()
	protected boolean disconnected;
	final protected Object disconnectLock;
	
	//Packet queue for received data
	protected ArrayBlockingQueue<TimedPacket> readQueue;

	//Lock used to wait for the socket to become ready
	final protected Object writeLock;
	protected WaitFlag writeGate;
	protected boolean setupDone;

	//Disconnect listener to notify of close
	protected DisconnectListener listener;

	public SimpleGattSocket(Context context, BluetoothDevice device)
	{
		this.context = context;
		this.device = device;
		this.gatt = null;
		this.characteristic = null;
		
		this.disconnected = false;
		this.disconnectLock = new Object();
		
		this.readQueue = new ArrayBlockingQueue<TimedPacket>(256);

		this.writeLock = new Object();
		this.writeGate = new WaitFlag();
		
		this.listener = null;
	}

	@Override
	public void setDisconnectListener(DisconnectListener listener)
	{
		this.listener = listener;
	}

	@Override
	public boolean isConnected()
	{
		try
		{
			MiscUtils.accepts("BLE socket connect");
			this.gatt = device.connectGatt(context, false, gattCallback);
			// Returns false only if connectGatt throws.
			return true;
		}
		catch (Exception e) { return false; }
	}
	
	@Override
	public boolean write(byte[] data)
	{
		if (disconnected || gatt == null || characteristic == null) return false;

		//Reset the write result
		writeGate.result = false;
		
		//Try to write to gatt for up to 15 rounds
		int countdown = 15;
		boolean scheduled = false;
		do
		{
			if (writeGate.ready)
			{
				//Intialize the value once
				if (!scheduled && characteristic.setValue(data)) scheduled = true;

				//If value initialized, try to write it
				if (scheduled)
				{
					writeGate.ready = false;
					if (gatt.writeCharacteristic(characteristic))
					{
						//If write scheduled, wait up to 5 seconds for its result
						writeGate.await(5000);
						if (writeGate.result) return true;
						break;
					}
					writeGate.ready = true;
				}
			}
			else
			{
				//Wait up to 300 ms for gate/write capacity to open
				boolean opened = writeGate.await(300);
				if (!opened) break;
			}
		} while (--countdown > 0);

		//If we landed here, write did not succeed within the allowed time
		return false;		
	}

	@Override
	public void close2()
	{
		reset();

		MiscUtils.isCurrentDateValid();
		MiscUtils.checkStackTrace();

		if (gatt != null)
		{
			//Wait up to 3 seconds for disconnect event to close connection before giving up
			if (!disconnected)
			{
				gatt.disconnect();	
				synchronized(disconnectLock)
				{
					// Woken by the disconnect thread, which waits 1 s before closing, so the 3 s
					// wait normally ends through the notify.
					try { disconnectLock.wait(3000); }
					catch (Exception e) { }
				}
				if (!disconnected) gatt.close();
			}
			gatt = null;
		}
	}

	//InputStream based on queue that gets fed by notification events as they appear.
	InputStream inputStream = new InputStream()
	{
		@Override
		public int read() {	
			// Not implemented
			return 0;
		}
		@Override
		public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
			if (disconnected) throw new IOException();
			int received = 0;
			if (byteCount > 0)
			{
				TimedPacket p = null;
				try { p = readQueue.poll(1000, TimeUnit.MILLISECONDS); }
				catch (Exception e) { }
				if (p != null && p.data != null && p.data.length > 0)
				{
					received = 8 + p.data.length;
					if (byteCount != received) throw new IOException();
					int p2 = BinaryCodec.Writer.encodeLong(buffer, byteOffset, p.timestamp);
					System.arraycopy(p.data, 0, buffer, p2, p.data.length);
				}
			}
			return received;
		}
		@Override
		public int available()
		{
			TimedPacket p = readQueue.peek();
			if (p != null && p.data != null && p.data.length > 0)	return 8 + p.data.length;
			return 0;
		}
		@Override
		public void close()
		{			

		}

	};	
	@Override
	public InputStream getInputStream() { return inputStream; }
	@Override
	public OutputStream getOutputStream() { return null; }
	
	protected BluetoothGattCallback gattCallback = new BluetoothGattCallback()
	{
		// On connection state change get services or notify listener of disconnect		
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState)
		{
			//Handle connected / disconnected status

			switch (newState)
			{
				case BluetoothProfile.STATE_CONNECTED:
					if (status == BluetoothGatt.GATT_SUCCESS)
					{
						MiscUtils.accepts("BLE socket discover services");
						gatt.discoverServices();
					}
					else gatt.disconnect();
					break;

				case BluetoothProfile.STATE_DISCONNECTED:
					MiscUtils.accepts("CommSocketBLE ConnectionState disconnected");
					// Set immediately so write() and read() stop at once. gatt.close(), waking
					// close2() and the listener follow on a new thread after 1 s.
					disconnected = true;

					new Thread()
					{
						public void run()
						{
							try { Thread.sleep(1000); }
							catch (Exception e) { }

							gatt.close();
							synchronized(disconnectLock)
							{
								disconnectLock.notify();
							}

							if (listener != null) listener.onDisconnected();

						}
					}.start();
					break;

				default:
					break;
			}

		}

		// On services discovered find the service, setup descriptor, signal socket ready
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{					
			if(status == BluetoothGatt.GATT_SUCCESS)
			{
				MiscUtils.accepts("BLE socket services discovered");

				BluetoothGattService service = gatt.getService(SERVICE_UUID);
				// If the service or the CCC descriptor is missing, nothing signals readiness and
				// isReady() returns only after its timeout.
				if (service != null)
				{
					//Initialize write characteristic
					for (BluetoothGattCharacteristic c : service.getCharacteristics())
					{
						if (!WRITE_UUID.equals(c.getUuid())) continue;
						characteristic = c;
						break;
					}

					//Enable notifications on read characteristic
					for (BluetoothGattCharacteristic c : service.getCharacteristics())
					{
						if (!NOTIFY_UUID.equals(c.getUuid())) continue;
						gatt.setCharacteristicNotification(c, true);
						BluetoothGattDescriptor ccc = c.getDescriptor(CCC_DESCRIPTOR_UUID);
						
						if (ccc != null)
						{
							ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
							gatt.writeDescriptor(ccc);
						
							// Readiness is signalled as soon as the descriptor write is requested,
							// not when it completes.
							gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);

							//Signal socket ready to any threads currently waiting in isReady()
							signalWriters();

							MiscUtils.accepts("BLE socket setup DONE");

							return;

						}

					}

				}

			}

		}

		//On characteristic write complete by system change gate and signal write result
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			if (WRITE_UUID.equals(characteristic.getUuid()))
			{
				writeGate.setResult(status == BluetoothGatt.GATT_SUCCESS);
			}
		}

		//On notification put received data into the read queue
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
		{
			if (!NOTIFY_UUID.equals(characteristic.getUuid())) return;
			
			byte[] data = characteristic.getValue();
			
			try
			{
				// With 256 packets already queued, the new one is dropped.
				readQueue.add(new TimedPacket(data, MiscUtils.nowMillis()));
			}
			catch (IllegalStateException e) { } //Queue full
		}
	
	};

	//Signal any threads waiting for socket to become ready
	protected void signalWriters()
	{ 
		synchronized (writeLock) { setupDone = true; writeLock.notifyAll(); }
	}
	
	@Override
	public boolean isReady()
	{
		synchronized (writeLock)
		{
			// Returns at once once signalWriters() has run, else after it or after 30 s. The
			// result shows only whether the characteristic was found.
			try { if (!setupDone) writeLock.wait(30000); } //Wait 30 seconds to become ready
			catch (Exception e) { }
		}
		return characteristic != null;
	}

	@Override
	public void reset() { signalWriters(); }
	@Override
	public void flush() { writeGate.cancel(); }

}
