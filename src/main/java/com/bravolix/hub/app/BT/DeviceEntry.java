/*
 * Holds one expected device: its target description and address and, once it is seen in a scan,
 * the BluetoothDevice, its RSSI byte and whether it was matched by name.
 */
package com.bravolix.hub.app.BT;

import android.bluetooth.BluetoothDevice;

import com.bravolix.hub.device.DeviceAddress;

public class DeviceEntry {

    public int state = 2;
    public DeviceAddress target = null;
    public String address = "";
    public BluetoothDevice device = null;
    public long lastSeen = 0;
    public int rssi = -1;
    public String name = "";
    public boolean connected = false;

    public DeviceEntry() {}

    public DeviceEntry(DeviceAddress target, BluetoothDevice device) {
        this();
        this.target = target;
        this.address = device.getAddress();
        this.device = device;
    }

    public DeviceEntry(DeviceAddress target, String address) {
        this();
        this.target = target;
        // Leaves device null, which DeviceConnector treats as not yet found.
        this.address = address;
    }
}
