/*
 * Receives the classic discovery broadcasts (started, device found, finished) and turns each into
 * a call to an empty hook method that an anonymous subclass overrides; register and unregister tie
 * it to a Context.
 */
package com.bravolix.hub.app.BT;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class BluetoothEventReceiver extends BroadcastReceiver {
    protected IntentFilter filter = new IntentFilter();
    /**
     * Registration is tracked because Context.unregisterReceiver throws for a receiver that is not
     * registered; with this flag, unregister does nothing when the receiver is already removed.
     */
    boolean registered;

    public BluetoothEventReceiver() {
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registered = false;
    }

    public void register(Context context) {
        context.registerReceiver(this, filter);
        registered = true;
    }

    public void unregister(Context context) {
        if (registered) {
            context.unregisterReceiver(this);
            registered = false;
        }
    }

    public void onDiscoveryStarted() {}

    public void onDeviceFound(BluetoothDevice device, int rssi) {}

    public void onDiscoveryFinished() {}

    @Override public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
            onDiscoveryStarted();
        }
        else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
            onDiscoveryFinished();
        }
        else if (action.equals(BluetoothDevice.ACTION_FOUND)) {
            onDeviceFound(
                (BluetoothDevice)intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE),
                intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE)
            );
        }
    }
}
