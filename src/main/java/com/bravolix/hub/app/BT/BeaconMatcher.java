/*
 * Runs an 8-second scan of all nearby devices and collects, in found, each device whose advertised
 * 16-bit service list contains the code checked by DeviceCodeScanner. reset clears found, marks
 * the search active (state 2) and starts the scan together with a timeout thread, and onEvent adds
 * matches only while the state is 2. When the timeout expires without a stop request, the thread
 * stops the scan and moves the state to 1 through onStateChanged.
 */
package com.bravolix.hub.app.BT;

import android.bluetooth.BluetoothDevice;

import com.bravolix.hub.WebaApp;
import com.bravolix.hub.app.DeviceManager;
import com.bravolix.hub.util.IntBitSet;
import com.bravolix.hub.util.WorkerThread;

import java.util.List;

/* Scans for devices advertising the 0x180D (heart rate) service */
public class BeaconMatcher implements WebaApp.Listener {

    WebaApp app;
    int state;
    public DeviceList2 found; // holds matching devices
    MatchTimeoutThread worker;

    public BeaconMatcher(WebaApp app) {
        this.app = app;
        // State 1 means idle; it is also the state entered when the scan cannot start or times
        // out.
        state = 1;
        found = new DeviceList2();
        worker = null;
    }

    public void onStateChanged(int state) {}

    public void reset() {
        // The state is assigned directly here, so onStateChanged is not called for the move to 2.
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

        if (app.service.bluetoothManager.startScanAll(true)) {
            worker = new MatchTimeoutThread();
            worker.start();
        }
        else setState(1);
    }

    private void stopWorker() {
        MatchTimeoutThread current = worker;
        if (current != null) {
            // When the timeout thread itself calls this, it cannot wait for its own end, so the
            // wait is skipped.
            if (Thread.currentThread() != current) {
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

        List<AdvertisingRecord> records = null;

        try { records = AdvertisingRecord.parse(msg.payload); }
        catch (Exception ex) {}

        if (records != null && DeviceCodeScanner.hasTargetCode(records)) {
            found.addSorted( new DeviceMatch(dev, msg) );
        }
    }

    private class MatchTimeoutThread extends WorkerThread {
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
