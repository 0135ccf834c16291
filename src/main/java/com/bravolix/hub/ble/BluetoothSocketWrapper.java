/*
 * Adapts a BluetoothSocket to Connection: isConnected only reports whether a socket is held,
 * close2 closes and drops it, and the stream getters return null when there is no socket or the
 * socket throws.
 */
package com.bravolix.hub.ble;

import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;

public class BluetoothSocketWrapper implements Connection {

    protected BluetoothSocket socket;

    public BluetoothSocketWrapper(BluetoothSocket socketc) {
        socket = socketc;
    }

    @Override
    public boolean isConnected() {
        return socket != null;
    }

    @Override
    public void close2() {
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
            }
            // Cleared even if close threw, so isConnected then returns false and the getters
            // return null.
            socket = null;
        }
    }

    @Override
    public InputStream getInputStream() {
        if (socket != null) {
            try {
                return socket.getInputStream();
            } catch (Exception e) {
            }
        }
        return null;
    }

    @Override
    public OutputStream getOutputStream() {
        if (socket != null) {
            try {
                return socket.getOutputStream();
            } catch (Exception e) {
            }
        }
        return null;
    }

}
