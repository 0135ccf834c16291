/*
 * Runs an RFCOMM listening loop on a worker thread and passes every accepted socket to
 * onClientConnected, which subclasses override and which then owns the socket. doWork creates the
 * server socket when it starts. The socket is closed when the loop ends, or when requestStop
 * closes it from another thread to unblock accept.
 */
package com.bravolix.hub.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.bravolix.hub.util.WorkerThread;

import java.util.UUID;

public class BluetoothServerThread extends WorkerThread {

    protected BluetoothAdapter adapter;
    protected UUID uuid;
    /**
     * Zero or less makes accept wait without limit; a positive value makes a timed-out accept
     * throw, which ends the loop.
     */
    protected int timeoutMs;
    protected BluetoothServerSocket serverSocket;

    @Override
    public void requestStop() {
        super.requestStop();
        closeServer();
    }

    public void onClientConnected(BluetoothSocket socket) {
    }

    protected void closeServer() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (Exception ex) {
            }
            serverSocket = null;
        }
    }

    @Override
    public void doWork() {
        if (!running) {
            return;
        }
        BluetoothSocket socket = null;
        try {
            serverSocket = adapter.listenUsingRfcommWithServiceRecord(adapter.getName(), uuid);
            while (running) {
                waitIfPaused();

                if (timeoutMs > 0) {
                    socket = serverSocket.accept(timeoutMs);
                } else {
                    socket = serverSocket.accept();
                }
                if (running && (socket != null)) {
                    onClientConnected(socket);
                }
            }
        } catch (Exception ex) {
        } finally {
            closeServer();
        }
    }
}
