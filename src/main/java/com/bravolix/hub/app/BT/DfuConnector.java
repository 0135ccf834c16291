package com.bravolix.hub.app.BT;

import android.bluetooth.BluetoothDevice;

import com.bravolix.hub.WebaApp;
import com.bravolix.hub.app.DeviceManager;
import com.bravolix.hub.util.IntBitSet;
import com.bravolix.hub.util.WorkerThread;

/**
 * Finds a bike in DFU mode by name and address prefix. State is 1 at first, 2 while scanning, 3
 * when dfuDevice is set and 4 on timeout.
 */
public class DfuConnector implements WebaApp.Listener {

    public WebaApp app;
    public int state; // current state of the search operation
    public int id; // current bike number, part of an expected DFU name
    public String serial; // current serial, used to search for [dfu_XXXX] name
    public boolean force;
    DfuTimeoutThread worker;
    public String dfuDeviceName; // expected DFU name built from the serial
    public String numberedDfuName; // expected DFU name built from the bike number
    public BluetoothDevice dfuDevice; // matched DFU device

    public DfuConnector(WebaApp app) {
        this.app = app;
        state = 1;
        id = 0;
        serial = "";
        force = false;
        worker = null;
        dfuDeviceName = "";
        numberedDfuName = "";
        dfuDevice = null;
    }

    public void onStateChanged(int state) {}

    public void stop() { stopWorker(); }

    public void configure(int id, String serial, boolean force) {
        // E.g. serial "AA:BB:CC:DD:EE:FF" gives dfuDeviceName "dfu_EEFF" and address prefix
        // "AA:BB:CC:DD:".
        if (serial.length() != 17) throw new IllegalArgumentException();
        this.id = id;

        this.serial = serial;
        this.force = force;
        this.dfuDeviceName = "dfu_" + this.serial.substring(12, 14) + this.serial.substring(15, 17);
        this.numberedDfuName = "WattbikeDFU" + String.valueOf(this.id);

        // Any running search is replaced.
        restartWorker();
    }

    private void restartWorker() {
        if (worker != null) {
            worker.stopAndWait();
            worker = null;
        }

        if (app.service.bluetoothManager.startScanAll(true)) {
            // State moves to 2 only if the scan started; otherwise the search ends at once with
            // state 4, as on a timeout.
            setState(2);

            worker = new DfuTimeoutThread();
            worker.start();
        }
        else setState(4);
    }

    private void setState(int state) {
        // Only real changes are reported.
        if (this.state != state) {
            this.state = state;
            onStateChanged(this.state);
        }
    }

    private void stopWorker() {
        DfuTimeoutThread current = worker;
        if (current != null) {
            if (Thread.currentThread() != current) {
                // Skipped when the timeout thread calls this itself.
                current.stopAndWait();
            }
            worker = null;
        }

        app.service.bluetoothManager.stopScan(true);
    }

    @Override public void onEvent(IntBitSet flags, Object data) {
        if (!flags.contains(13)) return;

        DeviceManager.DeviceMessage msg = (DeviceManager.DeviceMessage)data;
        BluetoothDevice dev = msg.device;
        String name = dev.getName();

        // has different names in dfu and runtime modes, but same address prefix
        String bikeSerial = serial.substring(0, 12);
        // The first 12 characters, e.g. "AA:BB:CC:DD:", must match the serial's prefix.
        String sourceSerial = dev.getAddress().substring(0, 12);

        // recognized bike, dfu and running modes
        if (bikeSerial.equals(sourceSerial) && (dfuDeviceName.equals(name) || numberedDfuName.equals(name))) {
            // found a match, unless the search has already timed out
            stopWorker();
            // The scan is stopped even when the match arrives after the timeout.
            synchronized (this) {
                if (state != 4) {
                    dfuDevice = dev;
                    setState(3);
                }
            }
        }
    }

    /**
     * Waits 5 s; if no match stopped it, the search ends with state 4.
     */
    private class DfuTimeoutThread extends WorkerThread {
        protected final Object lock = new Object();

        @Override
        public void requestStop() {
            super.requestStop();
            synchronized (lock) { lock.notify(); }
        }

        @Override
        public void doWork() {
            if (!running) return;
            synchronized (lock) {
                try { lock.wait(5000L); }
                catch (Exception ex) {}
            }
            synchronized (DfuConnector.this) {
                if (running) {
                    stopWorker();
                    setState(4);
                }
            }
        }
    }
}
