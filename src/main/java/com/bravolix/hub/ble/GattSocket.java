package com.bravolix.hub.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.bravolix.hub.app.AppUtils;
import com.bravolix.hub.app.WaitFlag;
import com.bravolix.hub.util.BinaryCodec;
import com.bravolix.hub.util.MiscUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Session over one GATT service. Writes go to the WRITE_UUID characteristic as fixed 20-byte
 * packets. Notifications from NOTIFY_UUID are queued with their receive time and read back as a
 * timestamp plus payload.
 */
public class GattSocket implements Session, ListenableConnection
{	
	public static final UUID SERVICE_UUID = AppUtils.BluetoothUtils.buildServiceUuid(0x1623);
	public static final UUID NOTIFY_UUID = AppUtils.BluetoothUtils.buildServiceUuid(0x1624);
	public static final UUID WRITE_UUID = AppUtils.BluetoothUtils.buildServiceUuid(0x1625);

	public static final UUID CCC_DESCRIPTOR_UUID = AppUtils.BaseUuids.buildBaseUuid(0x2902);

	
	
	//Current session objects
	protected Context context;
	protected BluetoothDevice device;
	protected BluetoothGatt gatt;
	protected BluetoothGattCharacteristic characteristic;
	protected BluetoothGattDescriptor descriptor;
	
	//Lock used to wait for disconnected event on close()
	protected boolean disconnected;
	final protected Object disconnectLock;
	
	//Packet queue for received data
	protected ArrayBlockingQueue<TimedPacket> readQueue;

	protected boolean awaitingBond;

	//Lock used to wait for the socket to become ready
	final protected Object writeLock;
	protected volatile boolean setupDone;
	protected WaitFlag writeGate;

	//Write buffer and sequence counter
	byte[] writeBuffer;
	/**
	 * Signed byte, so it counts 0..127, then -128..-1, and repeats every 256 writes.
	 */
	byte writeSequence;

	//UI handler to post events to
	Handler handler;

	//Disconnect listener to notify of close
	protected DisconnectListener listener;

	public GattSocket(Context context, BluetoothDevice device)
	{
		this.context = context;
		this.device = device;
		this.gatt = null;
		this.characteristic = null;
		this.descriptor = null;
		
		this.disconnected = false;
		this.disconnectLock = new Object();
		
		this.readQueue = new ArrayBlockingQueue<TimedPacket>(256);

		this.writeLock = new Object();
		this.writeGate = new WaitFlag();
		this.writeBuffer = new byte[20];
		this.writeSequence = 0;
		
		handler = new Handler(context.getMainLooper());
		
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
		awaitingBond = false;
		setupDone = false;
		// Only starts an asynchronous connect and always returns true. Readiness is reported later
		// through isReady(), once the notification descriptor write succeeds.
		this.gatt = device.connectGatt(context, false, gattCallback);
		MiscUtils.accepts(device.getName() + " " + gatt.getDevice().getAddress() + " CommSocketBLE Connect");
		return true;
	}
	
	@Override
	public boolean write(byte[] data)
	{
		if (disconnected || gatt == null || characteristic == null) return false;

		//Fill and mark packet buffer
		int len = data.length < 20 ? data.length : 20;
		// Every packet is exactly 20 bytes: longer data is cut to 20 and shorter data is
		// zero-padded. Byte 0 of the caller's data is always replaced by the sequence counter,
		// e.g. {0x00, 0x09} with writeSequence 5 goes out as {5, 0x09, 0, ..., 0}.
		System.arraycopy(data, 0, writeBuffer, 0, len);
		if (data.length < 20) Arrays.fill(writeBuffer, data.length, 20, (byte) 0);
		writeBuffer[0] = writeSequence++;

		//Reset the write result
		writeGate.result = false;
		
		//Try to write to gatt for up to 15 rounds
		int countdown = 15;
		// At most 15 rounds. A closed gate costs up to 300 ms and ends the attempt if it stays
		// closed. A refused request is retried at once. Once a request is accepted, that single
		// result, awaited up to 5 s, decides the return value. The result flag is cleared first so
		// an earlier success is not reported for this write.
		boolean scheduled = false;
		do
		{
			if (writeGate.ready)
			{
				//Intialize the value once
				if (!scheduled && characteristic.setValue(writeBuffer)) scheduled = true;

				//If value initialized, try to write it
				if (scheduled)
				{
					// Marked busy before the request and set back if the stack refuses it, so the
					// next round can try again.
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

		// reset() above has already woken any thread blocked in isReady().
		if (gatt != null)
		{
			//Wait up to 3 seconds for disconnect event to close connection before giving up
			if (!disconnected)
			{
				gatt.disconnect();
				MiscUtils.accepts(device.getName() + " " + device.getAddress() + " CommSocketBLE mBluetoothGatt.disconnect()");
				synchronized(disconnectLock)
				{
					// Woken by the disconnect callback after gatt.close(); without it within 3 s,
					// gatt is closed here.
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
					// The payload is copied from the offset returned after the timestamp was
					// encoded.
					System.arraycopy(p.data, 0, buffer, p2, p.data.length);
				}
			}
			return received;
		}
		@Override
		public int available()
		{
			// Size of the next packet only, not of everything queued; 0 when the queue is empty.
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
		// On connection state change get services, signal socket ready or notify listener of disconnect		
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState)
		{
			String mac = gatt.getDevice().getAddress();
			// Callbacks for any other device address are ignored; every callback below uses the
			// same check.
			if (!device.getAddress().equals(mac)) return;

			//Handle connected / disconnected status
			switch (newState)
			{
				case BluetoothProfile.STATE_CONNECTED:
					if (status == BluetoothGatt.GATT_SUCCESS)
					{
						// Discovery starts 1600 ms later if the device is already bonded,
						// otherwise at once. While bonding is in progress, discovery is left to
						// onBondStateChanged via awaitingBond.
						handler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								int bondState = gatt.getDevice().getBondState();
								if (bondState != 11) ///BluetoothDevice.BOND_BONDING
								{
									MiscUtils.accepts(device.getName() + " " + mac + " CommSocketBLE discoverServices");
									gatt.discoverServices();

								}
								else
								{
									MiscUtils.accepts(device.getName() + " " + mac + " CommSocketBLE await bonding");
									awaitingBond = true;
								}
							}
						}, gatt.getDevice().getBondState() == 12 ? 1600 /*BluetoothDevice.BOND_BONDED = 12*/ : 0);

					}
					else
					{
						MiscUtils.accepts(device.getName() + " " + mac + " CommSocketBLE gatt connect failed");
						gatt.disconnect();
					}
					break;

				case BluetoothProfile.STATE_DISCONNECTED:
					MiscUtils.accepts(device.getName() + " " + mac + " CommSocketBLE disconnected");
					// Set immediately so write() and read() stop at once. gatt.close(), waking
					// close2() and the listener run later on the main looper.
					disconnected = true;

					handler.post(new Runnable() {

						@Override
						public void run()
						{
							MiscUtils.accepts(device.getName() + " " + mac + " CommSocketBLE gatt.close");
							gatt.close();
							synchronized(disconnectLock)
							{
								disconnectLock.notify();
							}

							if (listener != null) listener.onDisconnected();

						}
					});
					break;

				default:
					MiscUtils.accepts(device.getName() + " " + mac + " CommSocketBLE state changed state " + newState + " status " + status);
					break;
			}

		}

		// On services discovered find the service, setup descriptor
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{					
			String mac = gatt.getDevice().getAddress();
			if (!device.getAddress().equals(mac)) return;

			if(status == BluetoothGatt.GATT_SUCCESS)
			{
				MiscUtils.accepts(device.getName() + " " + mac + " CommSocketBLE services discovered");

				// If the service, the write characteristic or a CCC descriptor is missing, nothing
				// signals readiness and isReady() returns only after its timeout.
				BluetoothGattService service = gatt.getService(SERVICE_UUID);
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
						// Kept so onDescriptorWrite can match this write. Only the first notify
						// characteristic that has a CCC descriptor is set up.
						descriptor = c.getDescriptor(CCC_DESCRIPTOR_UUID);
						if (descriptor != null)
						{
							BluetoothGattDescriptor ccc = descriptor;
							ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
							gatt.writeDescriptor(ccc);
							return;
						}
					}

				}

			}
			else
			{
				MiscUtils.accepts(device.getName() + " " + mac + " CommSocketBLE onServicesDiscovered " + status);
			}
		}

		// On descriptor write being completed, signal socket ready
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
		{
			String mac = gatt.getDevice().getAddress();
			if (!device.getAddress().equals(mac)) return;
			// On failure the same descriptor is rewritten after 200 ms, with no limit on attempts.
			// Readiness is signalled only on success.
			if (descriptor == GattSocket.this.descriptor)
			{
				MiscUtils.accepts(device.getName() + " " + mac + " CommSocketBLE onDescriptorWrite status " + status);

				if (status == BluetoothGatt.GATT_SUCCESS)
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					{
						gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
					}

					//Signal socket ready to any threads currently waiting in isReady()
					setupDone = true;
					signalWriters();
				}
				else if (GattSocket.this.descriptor != null)
				{
					try { Thread.sleep(200); }
					catch (Exception e) { }
					
				    GattSocket.this.descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				    gatt.writeDescriptor(GattSocket.this.descriptor);
				}
			}
		}

		// On characteristic write complete by system change gate and signal write result
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			String mac = gatt.getDevice().getAddress();
			if (!device.getAddress().equals(mac)) return;
			if (WRITE_UUID.equals(characteristic.getUuid()))
			{
				// Ends the result wait in write().
				writeGate.setResult(status == BluetoothGatt.GATT_SUCCESS);
			}
		}

		// On notification put received data into the read queue
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
		{
			String mac = gatt.getDevice().getAddress();
			if (!device.getAddress().equals(mac)) return;
			if (!NOTIFY_UUID.equals(characteristic.getUuid())) return;
			
			byte[] data = characteristic.getValue();
			
			try
			{
				// With 256 packets already queued, the new one is dropped. The switch below only
				// controls logging: packets whose second byte is 0x14, 0x15 or 0xf0 are not
				// logged.
				readQueue.add(new TimedPacket(data, MiscUtils.nowMillis()));
				switch (data.length > 1 ? data[1] : (byte) 0)
				{
					case 0x14:
					case 0x15:
					case (byte) 0xf0:
						break;
					default:
						MiscUtils.accepts(device.getName() + " " + mac + " " +"CommSocketBLE received " +  MiscUtils.toHex(data, true));
						break;
				}
			}
			catch (IllegalStateException e) { } //Queue full
		}
	
	};

	
	public void onBondStateChanged(BluetoothDevice bluetoothDevice, int bondState, int bondStatePrev)
	{
		MiscUtils.accepts(device.getName() + " " + device.getAddress() + " CommSocketBLE onBondedStateChanged " + bondState + " / prev " + bondStatePrev);
		// Resumes the discovery deferred in onConnectionStateChange, only for this socket's device
		// and only once bonded.
		if (awaitingBond && gatt != null && bondState == 12 /*BluetoothDevice.BOND_BONDED*/ && bluetoothDevice != null && bluetoothDevice.getAddress().equals(gatt.getDevice().getAddress()))
		{
			awaitingBond = false;
			gatt.discoverServices();
			MiscUtils.accepts(device.getName() + " " + gatt.getDevice().getAddress() + " CommSocketBLE onBondedStateChanged discoverServices");
		}
		
	}
	
	//Signal any threads waiting for socket to become ready
	protected void signalWriters()
	{ 
		synchronized (writeLock) { writeLock.notifyAll(); }
	}

	@Override
	public boolean isReady()
	{
		synchronized (writeLock)
		{
			// Returns at once if setup is already done, otherwise after signalWriters() (setup
			// done or reset()) or after 30 s. The result
			// shows only whether the write characteristic was found, not whether notifications
			// were enabled.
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
