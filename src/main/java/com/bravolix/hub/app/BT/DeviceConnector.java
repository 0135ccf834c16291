/*
 * Waits for a known set of devices to show up in a BLE scan, filling in each DeviceEntry of
 * devices as its address (or, in scanning mode, its name) is seen. startWithOptions starts an
 * all-device scan with a timeout thread when some entries still lack a device. The search ends
 * with state 2, either when every entry is found or when the timeout (8 s, or 12 s for
 * startDelayed) runs out. devices must be assigned before starting and before scan events arrive.
 */
package com.bravolix.hub.app.BT;

import android.bluetooth.BluetoothDevice;

import com.bravolix.hub.WebaApp;
import com.bravolix.hub.app.AppUtils;
import com.bravolix.hub.app.DeviceManager;
import com.bravolix.hub.util.IntBitSet;
import com.bravolix.hub.util.WorkerThread;

import java.util.List;

public class DeviceConnector implements WebaApp.Listener {

    WebaApp app;
    public int state;
    boolean scanning, useLongTimeout;
    public DeviceList devices; // must be initialized
    TimeoutThread worker;

    public DeviceConnector (WebaApp app) {
        this.app = app;
        // State 1 means a search is running, and 2 means idle or finished.
        state = 2;
        scanning = false;
        useLongTimeout = false;
        devices = null;
        worker = null;
    }

    public void start() {
        startWithOptions(true, false);
    }

    public void startDelayed() {
        startWithOptions(false, true);
    }

    public void startWithOptions(boolean scan, boolean use_long_timeout) {
        scanning = scan;
        useLongTimeout = use_long_timeout;
        if (devices != null && devices.size() > 0 && !allDevicesFound()) {
            // State 1 is set without calling onStateChanged; only moves to state 2 report through
            // the hook.
            state = 1;
            startWorker();
        }
        else setState(2);
    }

    public void stop() { stopWorker(); }

    public void onStateChanged(int state) {}

    private void setState(int state) {
        // Unlike the other matchers, this reports every call, even when the state does not change.
        this.state = state;
        onStateChanged(this.state);
    }

    private void startWorker() {
        if (worker != null) {
            worker.stopAndWait();
            worker = null;
        }

        if (app.service.bluetoothManager.startScanAll(true)) {
            worker = new TimeoutThread();
            worker.start();
        }
        else setState(2);
    }

    private void stopWorker() {
        TimeoutThread current = worker;
        if (current != null) {
            if (Thread.currentThread() != current) {
                // Only requests the stop and does not wait for the thread to end; the notify in
                // requestStop wakes its timed wait.
                current.requestStop();
            }
            worker = null;
        }

        app.service.bluetoothManager.stopScan(true);
    }

    public boolean allDevicesFound() {
        for (DeviceEntry item : devices) {
            if (item.device == null) return false;
        }

        return true;
    }

    @Override public void onEvent(IntBitSet flags, Object data) {
        if (flags.contains(13)) {
            DeviceManager.DeviceMessage msg = (DeviceManager.DeviceMessage)data;
            BluetoothDevice device = msg.device;
            String address = device.getAddress();
            DeviceEntry item = devices.findByAddress(address);
            if (item != null) {
                // device found already, ignore event
                if (item.device != null) return;
                item.device = device;
                item.connected = false;

                // The RSSI byte is read only for entries whose target type fits the current device
                // mode configuration, and only when a payload exists; a parse failure leaves rssi
                // at its previous value.
                if (item.target.type.matches(AppUtils.DeviceModes.currentConfig) && msg.payload != null) {
                    try {
                        List<AdvertisingRecord> records = AdvertisingRecord.parse(msg.payload);
                        item.rssi = AppUtils.BluetoothUtils.findRssiByte(AppUtils.DeviceModes.currentConfig, records);
                    }
                    catch (Exception ex) {}
                }

                // keep waiting until all devices are found
                if (!this.allDevicesFound()) return;
            }
            else {
                // Without scanning mode (startDelayed), devices whose address matches no entry are
                // ignored.
                if (!scanning) return;
                // look the address up among the entry names
                item = devices.findByName(address);
                if (item == null) return;

                item.device = device;
                item.connected = true;
                // keep waiting until all devices are found
                if (!this.allDevicesFound()) return;
            }

            stopWorker();
            setState(2);
        }
    }

    private class TimeoutThread extends WorkerThread {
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
                try { lock.wait(useLongTimeout ? 12000L : 8000L); }
                catch (Exception ex) {}
            }
            if (running) {
                stopWorker();
                setState(2);
            }
        }
    }
}
