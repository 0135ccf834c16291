/*
 * Runs a session over a Bluetooth connection and registers itself for disconnect callbacks, which
 * it turns into Listener.onError through onDisconnected2. Unlike BaseSession it uses a
 * ThrottledSender as its writer. It also passes bond-state changes to, and reads the device
 * address from, whichever of GattSocket or BleHeartRateConnection backs the transport.
 */
package com.bravolix.hub.ble;

import android.bluetooth.BluetoothDevice;

public class BluetoothLink extends BaseSession implements DisconnectListener
{
	public BluetoothLink(ListenableConnection input)
	{
		super(input);
		input.setDisconnectListener(this);
	}

	@Override
	public void onDisconnected()
	{
		onDisconnected2();
	}

	public void onDeviceEvent(BluetoothDevice device, @SuppressWarnings("SameParameterValue") int newState, @SuppressWarnings("SameParameterValue") int lastState)
	{
		// Transports of any other type ignore bond changes.
		if (transport != null)
		{
			if (transport instanceof GattSocket)
			{
				((GattSocket) transport).onBondStateChanged(device, newState, lastState);
			}
			else if (transport instanceof BleHeartRateConnection)
			{
				((BleHeartRateConnection) transport).onBondStateChanged(device, newState, lastState);
			}
		}
	}

	public void setDisconnectListener(DisconnectListener listener)
	{
		// Only a GattSocket transport accepts the listener; for any other transport the call does
		// nothing.
		if (transport != null && transport instanceof GattSocket)
		{
			((GattSocket) transport).setDisconnectListener(listener);
		}
	}

	@Override
	public synchronized boolean connect()
	{
		final boolean[] result = { false };
		if (reader == null && writer == null)
		{
			if (transport.isConnected())
			{
				// Same startup rules as BaseSession.connect: workers are built only when no reader
				// or writer exists and the transport is connected.
				reader = new StreamReader(transport, buffer) {
					@Override
					public boolean onData(byte[] data, int offset, int length)
					{
						return BluetoothLink.this.forwardBytes(data, offset, length);
					}

					@Override
					public void onError()
					{
						BluetoothLink.this.onDisconnected2();
					}
				};
				writer = new ThrottledSender(transport) {
					@Override
					public void onWriteComplete(Object data)
					{
						BluetoothLink.this.forwardObject(data);
					}

					@Override
					public void onError()
					{
						BluetoothLink.this.onDisconnected2();
					}
				};
				result[0] = true;
			}
		}
		return result[0];
	}

	public String getAddress()
	{
		BluetoothDevice device = null;
		if (transport != null)
		{
			if (transport instanceof GattSocket)
			{
				device = ((GattSocket) transport).device;
			}
			else if (transport instanceof BleHeartRateConnection)
			{
				device = ((BleHeartRateConnection) transport).device;
			}
		}
		// The result is an empty string when the transport is missing, is of another type, or has
		// no device.
		return device != null ? device.getAddress() : "";
	}
}
