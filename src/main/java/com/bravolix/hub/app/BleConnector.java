/*
 * Keeps a list of target Bluetooth devices and runs a background loop that finds them, connects
 * them and watches them until each one ends. Callers add or update entries under the devices
 * monitor and then wake the worker. A pass of the loop scans for entries that have no
 * BluetoothDevice yet and probes entries marked connected with TimeoutDevice. It then hands the
 * remaining entries to the service's event listener, as the silent or the active device, chosen by
 * type id. Hub state events and timeout callbacks write each entry's state back, and once every
 * entry has reached state 3 the loop's wait is cut short.
 */
package com.bravolix.hub.app;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.bravolix.hub.WebaApp;
import com.bravolix.hub.app.BT.DeviceConnector;
import com.bravolix.hub.app.BT.DeviceEntry;
import com.bravolix.hub.app.BT.DeviceList;
import com.bravolix.hub.ble.BleHeartRateConnection;
import com.bravolix.hub.ble.BluetoothLink;
import com.bravolix.hub.ble.DisconnectingGattSocket;
import com.bravolix.hub.ble.SecureBluetoothLink;
import com.bravolix.hub.ble.SimpleGattSocket;
import com.bravolix.hub.device.DeviceAddress;
import com.bravolix.hub.device.DeviceType;
import com.bravolix.hub.device.DeviceTypes;
import com.bravolix.hub.device.HubDevice;
import com.bravolix.hub.device.SilentDevice;
import com.bravolix.hub.device.TimeoutDevice;
import com.bravolix.hub.util.IntBitSet;
import com.bravolix.hub.util.MiscUtils;
import com.bravolix.hub.util.WorkerThread;

import java.util.Iterator;

public class BleConnector extends BaseComponent implements TimeoutDevice.Callback {
    /**
     * Monitor for the scan wait only: waitWhileBusy waits on it and wakeWorker notifies it when
     * the scanner reports state 2. It is kept apart from loopLock, which the connect and retry
     * waits use.
     */
    Object lock = new Object();

    /**
     * Worker thread that owns the connect loop; it runs passes until running is cleared and pauses
     * itself at the end of each pass.
     */
    private class ConnectLoop extends WorkerThread {
        protected long lastAttemptMs;
        Object loopLock = new Object();

        @Override
        public void requestStop() {
            // Stopping the scanner and notifying both monitors frees the thread from any of its
            // waits: the scan wait of up to 9 s, the connect wait of up to timeoutMs, or the 5 s
            // retry wait.
            super.requestStop();
            BleConnector.this.scanner.stop();
            BleConnector.this.wakeWorker();
            wakeUp();
        }

        void wakeUp() {
            synchronized(loopLock) {
                loopLock.notifyAll();
            }
        }

        public ConnectLoop() {
            // Times here are milliseconds taken from nanoTime, so they measure elapsed time and do
            // not follow the wall clock; the first value sits 3000 ms before construction.
            lastAttemptMs = System.nanoTime() / 1000000L - 3000;
            setPriority(7);
        }

        private void onTick(long recentTime) {
        }

        @Override
        public void doWork() {
            // Reused on every pass and cleared before it is refilled, so it only ever holds
            // entries that still lack a device.
            DeviceList workerList = new DeviceList();
            // Declared outside the loop, so when the connect step is skipped (no service, or
            // Bluetooth off) it keeps its last value and the reset block at the end can run again.
            int restart = 0;
            while(running) {
                waitIfPaused();

                // running can be cleared while the thread waits, so it is checked again before any
                // Bluetooth work starts.
                if(!running) {
                    break;
                }

                if(app.service != null) {
                    if(app.service.bluetoothManager.isEnabled()) {
                        // scan for the entries that have no Bluetooth device yet
                        workerList.clear();
                        // The candidates are copied while holding the list monitor, but the scan
                        // itself runs outside it, so other threads can edit entries while the scan
                        // waits.
                        synchronized(devices) {
                            Iterator<DeviceEntry> it = devices.iterator();
                            while(it.hasNext()) {
                                DeviceEntry next = it.next();
                                if(next.device == null) {
                                    workerList.add(next);
                                }
                            }
                        }
                        if(workerList.size() > 0) {
                            // The scanner is a listener only for the length of one scan.
                            // lastAttemptMs is stamped just before it starts, and waitWhileBusy
                            // gives it at most 9 s.
                            scanner.devices = workerList;
                            app.listeners.addListener(scanner);
                            onTick(lastAttemptMs);
                            lastAttemptMs = System.nanoTime() / 1000000L;
                            scanner.start();
                            waitWhileBusy();
                            app.listeners.removeListener(scanner);
                        }
                        // Bit 0 is set when an entry is handed to the event listener during this
                        // pass. It decides whether the loop waits for results or dispatches 73 at
                        // once.
                        int capabilities = 0;
                        synchronized(devices) {
                            restart = 0;
                            Iterator<DeviceEntry> it = devices.iterator();
                            while(it.hasNext()) {
                                DeviceEntry next = it.next();
                                // Entries already marked connected are probed over a plain GATT
                                // socket, with this class as the timeout callback. Any probe whose
                                // connect() succeeds sets restart, which skips the handoff below
                                // and leads to the reset-and-retry block.
                                if(next.connected && next.device != null) {
                                    BluetoothLink device2 = new BluetoothLink(new SimpleGattSocket(app.service, next.device));
                                    TimeoutDevice device3 = new TimeoutDevice(app, next.target, device2, BleConnector.this);
                                    if(device3.connect()) {
                                        restart |= 1;
                                    }
                                }
                            }
                            if(restart == 0) {
                                it = devices.iterator();
                                while(it.hasNext()) {
                                    DeviceEntry next = it.next();
                                    // An entry is handed over only when it is not connected, has a
                                    // device and has not reached state 3, so entries that have
                                    // finished are left alone until addDevice marks them active
                                    // again.
                                    if( (!next.connected) && (next.state != 3) && (next.device != null) ) {
                                        onTick(next.lastSeen);
                                        if(next.state != 3) {
                                            next.lastSeen = System.nanoTime() / 1000000L;
                                            // Type id 121 becomes a SilentDevice over a secure
                                            // heart-rate link and goes into the silent slot. Ids
                                            // 80 to 82 become a HubDevice over a disconnecting
                                            // socket and go into the active slot. Any other type
                                            // is skipped and leaves capabilities unchanged.
                                            switch(next.target.type.id) {
                                                case 121: {
                                                    SecureBluetoothLink device2 = new SecureBluetoothLink(new BleHeartRateConnection(app.service, next.device));
                                                    SilentDevice device3 = new SilentDevice(app, next.target, device2, app.service.eventListener);
                                                    // Clearing hrState lets the next state-2 event for
                                                    // the secondary device dispatch 72 again.
                                                    hrState = 0;
                                                    synchronized(device2.lock) {
                                                        capabilities |= 1;
                                                        app.service.eventListener.setSilentDevice(device3);
                                                    }
                                                    break;
                                                }

                                                case 80:
                                                case 81:
                                                case 82: {
                                                    BluetoothLink device2 = new BluetoothLink(new DisconnectingGattSocket(app.service, next.device));
                                                    HubDevice device3 = new HubDevice(app, next.target, device2, app.service.eventListener);
                                                    // rssi carries the threshold that addDeviceById
                                                    // stored; for example, a threshold of 3 sets
                                                    // protocolVersion to 3, while -1 leaves the
                                                    // HubDevice's own value in place.
                                                    if(next.rssi != -1) {
                                                        device3.protocolVersion = next.rssi;
                                                    }
                                                    // Clearing bleState lets the next state-2 event from
                                                    // this hub dispatch 71 again.
                                                    bleState = 0;
                                                    synchronized(device2.lock) {
                                                        capabilities |= 1;
                                                        app.service.eventListener.setActiveDevice(device3);
                                                    }
                                                    break;
                                                }

                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        if(running) {
                            // When nothing was probed or handed over, 73 is dispatched at once;
                            // otherwise the loop waits for the outcome.
                            if(restart == 0 && capabilities == 0) {
                                app.dispatch(new int[]{73});
                            } else {
                                if(restart != 0 || !allConnected()) {
                                    synchronized(loopLock) {
                                        if(running) {
                                            try {
                                                // Waits for the rest of the timeout window opened by
                                                // touch(); for example, with timeoutMs 14000 and
                                                // touch() called 4000 ms ago, it waits 10000 ms
                                                // unless wakeUp ends the wait sooner. A wait of 0
                                                // would block with no limit, hence the check. A
                                                // negative value makes Object.wait throw
                                                // IllegalArgumentException, which is caught, so the
                                                // loop goes on without waiting.
                                                long remaining = timeoutMs - ((System.nanoTime() / 1000000L) - lastTickMs);
                                                if(remaining != 0) {
                                                    loopLock.wait(remaining);
                                                }
                                            } catch(Exception ignored) {
                                            }
                                        }
                                    }
                                }

                                // After the wait, 73 is dispatched again if any entry is still
                                // connected or has not reached state 3.
                                if(running && !allConnected()) {
                                    app.dispatch(new int[]{73});
                                }
                            }
                        }
                    } else {
                        // Bluetooth is not enabled
                        BleConnector.this.state = 2;
                        app.dispatch(new int[]{21});
                    }
                }

                // After a successful probe, every entry is reset to state 2 with no device, so the
                // next pass scans for all of them again.
                if(restart != 0) {
                    // reset all entries and retry after a pause
                    synchronized(devices) {
                        Iterator<DeviceEntry> it = devices.iterator();
                        while(it.hasNext()) {
                            DeviceEntry next = it.next();
                            next.state = 2;
                            next.connected = false;
                            next.device = null;
                        }
                    }
                    synchronized(loopLock) {
                        if(running) {
                            try {
                                // Pauses 5 s before the retry; a wakeUp call can shorten it.
                                loopLock.wait(5000L);
                            } catch(Exception ignored) {
                            }
                        }
                    }
                    if(running) {
                        // touch() opens a new timeout window, and continue skips pause(), so the
                        // retry runs without a resumeWork call.
                        touch();
                        restartPending = true;
                        continue;
                    }
                }

                // The worker stays paused until resumeWorker or retry calls resumeWork.
                pause();
            }
        }
    }


    public boolean stopped = false;
    /**
     * Set to 1 by reset() and to 2 by the loop when Bluetooth is off.
     */
    public int state;
    public boolean paused = false;
    /**
     * bleState and hrState go back to 0 on reset and on handoff, and become 2 on the first state-2
     * event, so 71 or 72 is dispatched once per connection.
     */
    public byte bleState;
    public byte hrState;
    private ConnectLoop worker;
    public DeviceConnector scanner;
    public DeviceList devices = new DeviceList();
    public boolean restartPending;
    /**
     * Start of the current timeout window, in nanoTime milliseconds, moved forward by touch().
     */
    public long lastTickMs = System.nanoTime() / 1000000L;

    public BleConnector(WebaApp app) {
        super(app);
        // The scanner has to exist before the worker starts, because the loop's first pass uses
        // it; when the scanner reports state 2, the pending scan wait ends.
        reset();
        scanner = new DeviceConnector(app) {
            @Override
            public void onStateChanged(int newState) {
                if(newState == 2) {
                    BleConnector.this.wakeWorker();
                }
            }
        };
        worker = new ConnectLoop();
        worker.start();
        register();
    }

    private void wakeWorker() {
        synchronized(lock) {
            lock.notify();
        }
    }

    private void waitWhileBusy() {
        synchronized(lock) {
            // The state check and the wait share a monitor with wakeWorker, so a notify sent after
            // the check cannot be lost; if the scanner has already left state 1, no wait happens.
            if(scanner.state == 1) {
                try {
                    lock.wait(9000L);
                } catch(Exception ignored) {
                }
            }
        }
    }

    public void reset() {
        state = 1;
        bleState = 0;
        hrState = 0;
    }

    /**
     * Default length of the timeout window; connectSavedBelt and connectWithTimeout set it to
     * 14000 ms, and nothing here sets it back.
     */
    public long timeoutMs = 20000L;

    @Override
    public void onTimeout(TimeoutDevice device) {
        // The probed entry is found by its target address and marked finished (state 3, not
        // connected, no device). If that leaves every entry finished, the loop's connect wait is
        // ended early.
        synchronized(devices) {
            DeviceEntry scan2 = devices.findByTarget(device.address);
            if(scan2 != null) {
                scan2.connected = false;
                scan2.device = null;
                scan2.state = 3;
                if(allConnected()) {
                    worker.wakeUp();
                }
            }
        }
    }

    @Override
    public void onEvent(IntBitSet event, Object dispatcher) {
        // Acts only when the dispatcher is still the listener's active device. Holding the
        // listener's monitor keeps that slot from changing during the check.
        if(event.contains(25) && (dispatcher != null)) {
            synchronized (app.service.eventListener) {
                if (dispatcher == app.service.eventListener.device) {
                    HubDevice hub = (HubDevice) dispatcher;
                    DeviceEntry record = devices.findByTarget(hub.address);
                    if (record != null) {
                        switch (hub.state) {
                            // State 2 is reported once until bleState is cleared again; state 3
                            // marks the entry finished and dispatches 71 every time it arrives.
                            case 2:
                                if (bleState != 2) {
                                    bleState = 2;
                                    record.state = 2;
                                    app.dispatch(hub, new int[]{71});
                                }
                                break;
                            case 3:
                                record.state = 3;
                                app.dispatch(hub, new int[]{71});
                                if(allConnected()) {
                                    worker.wakeUp();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
        // Events 28 and 29 look at whichever device is in the secondary slot, whoever dispatched
        // the event, and report through 72 and hrState in the same way.
        if(event.containsAny(28, 29)) {
            synchronized(app.service.eventListener) {
                if(app.service.eventListener.secondaryDevice != null) {
                    HubDevice device = app.service.eventListener.secondaryDevice;
                    DeviceEntry next = devices.findByTarget(device.address);
                    if(next != null) {
                        if (device.state == 2) {
                            if (this.hrState != 2) {
                                this.hrState = 2;
                                next.state = 2;
                                app.dispatch(app.service.eventListener.secondaryDevice, new int[]{72});
                            }
                        } else if (device.state == 3) {
                            next.state = 3;
                            app.dispatch(app.service.eventListener.secondaryDevice, new int[]{72});
                            if (allConnected()) {
                                worker.wakeUp();
                            }
                        }
                    }
                }
            }
        }
    }

    public void sendCommand(String deviceId) {
        // The list is changed only while its monitor is held, in the same way as the worker's
        // walks over it.
        synchronized(devices) {
            devices.removeWithTypeExcept((byte) 121, deviceId);
        }
    }

    public boolean connectSavedBelt(BluetoothDevice device, boolean active) {
        boolean started = false;
        // The target id comes from the saved preference, not from the device argument; if that
        // preference is empty, nothing is added and the worker is not resumed.
        if(addDevice(DeviceTypes.findById((byte) 121), app.service.preferences.getString("curr_hr_belt_bt_address", ""), device, active)) {
            hrState = 0;
            // On success, the 14 s window starts now and the worker is woken and resumed to act on
            // the entry.
            timeoutMs = 14000L;
            touch();
            resumeWorker();
            started = true;
        }
        return started;
    }

    public boolean connectWithTimeout(DeviceType type, BluetoothDevice device, int threshold, boolean active) {
        boolean started = false;
        // Both the saved sensor name and the saved sensor address must be non-empty; the threshold
        // becomes the entry's rssi and later the hub's protocolVersion.
        if(connectByAddress(type, app.service.preferences.getString(AppUtils.DeviceModes.getSensorBtNameKey(), ""), app.service.preferences.getString(AppUtils.DeviceModes.getSensorBtAddressKey(), ""), device, threshold, active)) {
            bleState = 0;
            timeoutMs = 14000L;
            touch();
            resumeWorker();
            started = true;
        }
        return started;
    }

    public boolean addDevice(DeviceType deviceType, String deviceId, BluetoothDevice peripheral, boolean active) {
        boolean created = false;
        // Returns true for any non-empty id, whether it adds a new entry or updates an existing
        // one, so the result does not show which of the two happened.
        if(!TextUtils.isEmpty(deviceId)) {
            created = true;
            boolean add = true;
            DeviceAddress target = new DeviceAddress(deviceType, deviceId);
            synchronized(this.devices) {
                Iterator<DeviceEntry> it = this.devices.iterator();
                for(;it.hasNext();) {
                    DeviceEntry next = it.next();
                    // A duplicate target updates the first match instead of adding a second entry:
                    // active moves it back to state 2 so the loop hands it over again, and a
                    // non-null peripheral replaces its device.
                    if(next.target.matches(target)) {
                        add = false;
                        if(active) {
                            next.state = 2;
                        }
                        if(peripheral != null) {
                            next.device = peripheral;
                        }
                        break;
                    }
                }
                if(add) {
                    if(peripheral != null) {
                        // Without a peripheral, the entry is built from the id alone, so the next
                        // pass scans for it.
                        this.devices.add(new DeviceEntry(target, peripheral));
                    } else {
                        this.devices.add(new DeviceEntry(target, deviceId));
                    }
                }
            }
        }
        return created;
    }

    protected boolean connectByAddress(DeviceType deviceType, String name, String address, BluetoothDevice peripheral, int threshold, boolean active) {
        boolean started = false;
        // Rejects the same empty inputs as addDeviceById, so the result is that method's result.
        if(! ( (TextUtils.isEmpty(address)) || TextUtils.isEmpty(name) ) ) {
            if(addDeviceById(deviceType, name, address, peripheral, threshold, active)) {
                started = true;
            }
        }
        return started;
    }

    protected boolean addDeviceById(DeviceType deviceType, String name, String address, BluetoothDevice peripheral, int threshold, boolean active) {
        boolean created = false;
        if(!TextUtils.isEmpty(name) && !TextUtils.isEmpty(address)){
            created = true;
            // The digits are parsed as a long and narrowed to int, keeping the low 32 bits; for
            // example, 4294967338 becomes 42.
            int id = (int)Long.parseLong(MiscUtils.trailingDigits(name));
            boolean add = true;
            DeviceAddress target = new DeviceAddress(deviceType, id);
            synchronized(this.devices) {
                Iterator<DeviceEntry> it=this.devices.iterator();
                for(;it.hasNext();) {
                    DeviceEntry next=it.next();
                    // Duplicates are handled as in addDevice; threshold and name are set only on
                    // new entries.
                    if(next.target.matches(target)) {
                        add = false;
                        if(active) {
                            next.state = 2;
                        }
                        if(peripheral != null) {
                            next.device = peripheral;
                        }
                        break;
                    }
                }
                if(add) {
                    DeviceEntry record;
                    if(peripheral != null) {
                        record = new DeviceEntry(target, peripheral);
                    } else {
                        record = new DeviceEntry(target, address);
                    }
                    record.rssi = threshold;
                    record.name = AppUtils.SerialNumbers.incrementSerial(address);
                    this.devices.add(record);
                }
            }
        }
        return created;
    }

    public void stop() {
        // Ends scanning and resets the state fields; the worker thread keeps running, and the
        // entries stay in the list.
        if(scanner != null) {
            app.listeners.removeListener(scanner);
            scanner.stop();
        }
        reset();
    }

    public void shutdown() {
        // Pauses the worker instead of stopping it, and wakes the connect wait so the pause takes
        // effect soon; resumeWorker can start it again.
        worker.pause();
        worker.wakeUp();
        scanner.stop();
    }

    public void resumeWorker() {
        // The wake comes first, so a worker still waiting on loopLock moves on; resumeWork then
        // releases a worker that is paused.
        worker.wakeUp();
        worker.resumeWork();
    }

    public void retry() {
        if(state == 2) {
            worker.resumeWork();
        }
    }

    public void clearCommands() {
        synchronized (devices) {
            // Removes every hub entry of types 80 to 82, leaving type 121 entries in place.
            devices.removeWithType((byte) 80);
            devices.removeWithType((byte) 81);
            devices.removeWithType((byte) 82);
        }
    }

    public void cancelCommands() {
        synchronized (devices) {
            devices.removeWithType((byte) 121);
        }
    }

    public void touch() {
        lastTickMs = System.nanoTime() / 1000000L;
    }

    // true when every entry is disconnected
    public boolean allConnected() {
        synchronized (devices) {
            for (DeviceEntry handler : devices) {
                // An entry counts only when it is both not connected and in state 3; with no
                // entries at all, the method returns true.
                if (handler.connected || handler.state != 3) {
                    return false;
                }
            }
            return true;
        }
    }
}
