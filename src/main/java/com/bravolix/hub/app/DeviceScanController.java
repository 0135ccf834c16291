/*
 * Holds results for a device scan: a list of found Bluetooth devices, a state, the chosen scanner
 * entry and two scan flags. reset returns all of them to their start values, and events are
 * ignored.
 */
package com.bravolix.hub.app;

import android.bluetooth.BluetoothDevice;

import com.bravolix.hub.WebaApp;
import com.bravolix.hub.app.BT.DeviceCodeScanner;
import com.bravolix.hub.util.IntBitSet;

import java.util.ArrayList;

public class DeviceScanController extends BaseComponent {
    public ArrayList<BluetoothDevice> foundDevices = new ArrayList<BluetoothDevice>();
    public int state;
    public DeviceCodeScanner selectedDevice;
    public boolean scanning, scanCompleted;


    public DeviceScanController(WebaApp app) {
        super(app);

        reset();
    }

    public void reset() {
        state = 1;
        selectedDevice = null;
        scanning = false;
        scanCompleted = false;
        foundDevices.clear();
    }

    @Override
    public void onEvent(IntBitSet types, Object object) {

    }
}
