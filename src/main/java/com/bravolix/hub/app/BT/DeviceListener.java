package com.bravolix.hub.app.BT;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Passes bonding broadcasts to overridable hooks: a pairing request to onDevice, and a bond state
 * change to onDeviceWithFlags with the new and the previous bond state (so a socket waiting for
 * the bond can go on).
 */
public class DeviceListener extends BroadcastReceiver {
    protected IntentFilter filter = new IntentFilter();
    boolean registered;

    public DeviceListener() {
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        registered = false;
    }

    public void start(Context context) {
        if (!registered) {
            context.registerReceiver(this, filter);
            registered = true;
        }
    }

    public void stop(Context context) {
        if (registered) {
            context.unregisterReceiver(this);
            registered = false;
        }
    }

    public void onDevice(BluetoothDevice device) {}

    public void onDeviceWithFlags(BluetoothDevice device, int bondState, int previousBondState) {}

    @Override public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            onDeviceWithFlags(device,
                    intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR),
                    intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR));
        }
        else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
            onDevice(device);
        }
    }
}
