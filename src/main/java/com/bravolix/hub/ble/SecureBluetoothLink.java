/*
 * A Bluetooth link that reads through a YieldingStreamReader instead of a plain StreamReader. It
 * keeps the ThrottledSender writer and the same forwarding of data, write completions and errors.
 */
package com.bravolix.hub.ble;

public class SecureBluetoothLink extends BluetoothLink
{
	public SecureBluetoothLink(ListenableConnection input)
	{
		super(input);
		input.setDisconnectListener(this);
	}

	@Override
	public synchronized boolean connect()
	{
		final boolean[] result = { false };
		if (reader == null && writer == null)
		{
			// As in the superclass, workers are built only if none exist and the transport is
			// connected.
			if (transport.isConnected())
			{
				reader = new YieldingStreamReader(transport, buffer) {
					@Override
					public boolean onData(byte[] data, int offset, int length)
					{
						return SecureBluetoothLink.this.forwardBytes(data, offset, length);
					}

					@Override
					public void onError()
					{
						SecureBluetoothLink.this.onDisconnected2();
					}
				};
				writer = new ThrottledSender(transport) {
					@Override
					public void onWriteComplete(Object data)
					{
						SecureBluetoothLink.this.forwardObject(data);
					}

					@Override
					public void onError()
					{
						SecureBluetoothLink.this.onDisconnected2();
					}
				};
				result[0] = true;
			}
		}
		return result[0];
	}
}
