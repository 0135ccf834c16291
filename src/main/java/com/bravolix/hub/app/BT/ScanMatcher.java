/*
 * Runs an 8-second BLE scan filtered to the GattSocket service UUID and collects, in found,
 * devices whose name is valid for the current device mode and whose advertising records yield an
 * RSSI byte. reset clears found, sets state 2 and starts the scan together with a timeout thread,
 * and onEvent only acts in state 2. On timeout the thread stops the scan and moves the state to 1.
 */
package com.bravolix.hub.app.BT;

import android.bluetooth.BluetoothDevice;

import com.bravolix.hub.WebaApp;
import com.bravolix.hub.app.AppUtils;
import com.bravolix.hub.app.DeviceManager;
import com.bravolix.hub.ble.GattSocket;
import com.bravolix.hub.util.IntBitSet;
import com.bravolix.hub.util.WorkerThread;

import java.util.List;

public class ScanMatcher implements WebaApp.Listener {

    WebaApp app;
    int state;
    public DeviceList2 found; // holds matching devices
    ScanTimeoutThread worker;

    public ScanMatcher(WebaApp app) {
        this.app = app;
        // State 1 is idle, and 2 is searching.
        state = 1;
        found = new DeviceList2();
        worker = null;
    }

    public void onStateChanged(int state) {}

    public void reset() {
        state = 2;
        found.clear();
        startWorker();
    }

    public void stop() { stopWorker(); }

    private void setState(int state) {
        if (this.state != state) {
            this.state = state;
            onStateChanged(this.state);
        }
    }

    private void startWorker() {
        if (worker != null) {
            worker.stopAndWait();
            worker = null;
        }

        if (app.service.bluetoothManager.startScanFor(true, GattSocket.SERVICE_UUID) ) {
            worker = new ScanTimeoutThread();
            worker.start();
        } else {
            setState(1);
        }
    }

    private void stopWorker() {
        ScanTimeoutThread current = worker;
        if (current != null) {
            if (Thread.currentThread() != current) {
                // Skipped when the timeout thread calls this itself, since a thread cannot wait
                // for its own end.
                current.stopAndWait();
            }
            worker = null;
        }

        app.service.bluetoothManager.stopScan(true);
    }

    @Override public void onEvent(IntBitSet flags, Object data) {
        if (state != 2 || !flags.contains(13)) return;

        DeviceManager.DeviceMessage msg = (DeviceManager.DeviceMessage)data;
        BluetoothDevice dev = msg.device;
        String name = dev.getName();

        if (AppUtils.BluetoothUtils.isValidName(AppUtils.DeviceModes.currentConfig, name)) {
            List<AdvertisingRecord> records = null;
            // A null payload or a parse failure leaves records null, so the device is not added.
            try { if (msg.payload != null) records = AdvertisingRecord.parse(msg.payload); }
            catch (Exception ex) {}

            int rssi = -1;

            if (records != null) rssi = AppUtils.BluetoothUtils.findRssiByte(AppUtils.DeviceModes.currentConfig, records);

            // -1 marks a missing RSSI byte, so such devices are dropped; the RSSI that was found
            // is kept as the match's code.
            if (rssi != -1) found.addSorted( new DeviceMatch(dev, msg, rssi) );
        }
    }

    private class ScanTimeoutThread extends WorkerThread {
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
                // requestStop notifies this lock, so a stop ends the wait early; running then
                // decides whether the wait ended by timeout or by a stop.
                try { lock.wait(8000L); }
                catch (Exception ex) {}
            }
            if (running) {
                stopWorker();
                setState(1);
            }
        }
    }
}
