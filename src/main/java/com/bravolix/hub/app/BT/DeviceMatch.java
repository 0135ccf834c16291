/*
 * Pairs a scanned device with the scan message it came from and an optional matched code.
 */
package com.bravolix.hub.app.BT;

import android.bluetooth.BluetoothDevice;

import com.bravolix.hub.app.DeviceManager;

public class DeviceMatch {
    public BluetoothDevice device;
    public DeviceManager.DeviceMessage scanRecord;

    /**
     * -1 when not given; ScanMatcher stores the RSSI byte here.
     */
    public int matchedCode;

    public DeviceMatch(BluetoothDevice device, DeviceManager.DeviceMessage scanRecord ) {
        this(device, scanRecord, -1);
    }

    public DeviceMatch(BluetoothDevice device, DeviceManager.DeviceMessage scanRecord, int matchedCode) {
        this.device = device;
        this.scanRecord = scanRecord;

        this.matchedCode = matchedCode;
    }
}
