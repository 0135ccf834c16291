/*
 * Client variant of BluetoothSocketWrapper whose isConnected creates an RFCOMM socket for the
 * device and uuid and blocks in connect, returning true only if both steps succeed.
 */
package com.bravolix.hub.ble;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

public class RfcommClientSocket extends BluetoothSocketWrapper {

    protected BluetoothDevice device;
    protected UUID uuid;

    public RfcommClientSocket(BluetoothDevice devicee, UUID uuidd) {
        super(null);
        device = devicee;
        uuid = uuidd;
    }

    @Override
    public boolean isConnected() {
        boolean ok = false;

        try {
            socket = device.createRfcommSocketToServiceRecord(uuid);
            ok = true;
        } catch (Exception e) {
        }
        if (ok) {
            try {
                socket.connect();
            } catch (Exception e) {
                // A failed connect closes and clears the socket, so the inherited getters then
                // return null.
                try {
                    socket.close();
                } catch (Exception ex) {
                }
                socket = null;
                ok = false;
            }
        }
        return ok;
    }
}
