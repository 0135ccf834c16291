/*
 * Relays Bluetooth adapter state broadcasts to onStateChanged while registered with a context. The
 * registered flag makes repeated register or unregister calls do nothing, so unregister must get
 * the context the receiver was registered with.
 */
package com.bravolix.hub.app.BT;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Passes the adapter's on/off changes to an overridable hook; the turning on/off steps in between
 * are not reported.
 */
public class BReceiverBTState extends BroadcastReceiver {
    protected IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    boolean registered;

    public BReceiverBTState() {
        registered = false;
    }

    public void register(Context context) {
        if (!registered) {
            context.registerReceiver(this, filter);
            registered = true;
        }
    }

    public void unregister(Context context) {
        // Android throws IllegalArgumentException when unregistering a receiver that is not
        // registered, so the flag guards this call.
        if (registered) {
            context.unregisterReceiver(this);
            registered = false;
        }
    }

    public void onStateChanged(boolean enabled) {}

    @Override public void onReceive(Context context, Intent intent) {
        if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) return;

        // A missing extra falls back to ERROR, which matches neither branch and is ignored.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        if (state == BluetoothAdapter.STATE_ON) onStateChanged(true);
        else if (state == BluetoothAdapter.STATE_OFF) onStateChanged(false);
    }
}
