/*
 * Wraps the default Bluetooth adapter and funnels its events into overridable hooks: adapter
 * on/off changes, classic discovery results, device listener callbacks and BLE scan results each
 * end in one of the empty on... methods that a subclass fills in. Scans start through
 * startScanWith, which runs either a BLE scan with the shared scanCallback or a classic discovery,
 * and stopScan must be called with the same useStandard flag to stop the matching kind. Every
 * start and stop method returns false when the adapter is missing or turned off.
 */
package com.bravolix.hub.app.BT;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.ParcelUuid;

import com.bravolix.hub.WebaApp;
import com.bravolix.hub.ble.BluetoothServerThread;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothController {

    protected WebaApp app;
    public BluetoothAdapter adapter;
    /**
     * supported is false when the device has no Bluetooth adapter; then no receiver, listener or
     * scan callback is created, and isEnabled stays false, so the scan methods never touch them.
     */
    public boolean supported, leSupported;
    protected BReceiverBTState stateReceiver;
    protected BluetoothEventReceiver discoveryReceiver;
    protected DeviceListener deviceListener;
    protected BluetoothServerThread locationHelper;
    protected ScanCallback scanCallback;

    public BluetoothController(WebaApp app) {
        this.app = app;
        adapter = BluetoothAdapter.getDefaultAdapter();
        supported = (adapter != null);
        leSupported = app.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

        if (supported) {
            stateReceiver = new BReceiverBTState() {
                @Override
                public void onStateChanged(boolean state) {
                    onBluetoothStateChanged(state);
                }
            };
            stateReceiver.register(app);

            discoveryReceiver = new BluetoothEventReceiver() {
                @Override
                public void onDiscoveryStarted() { BluetoothController.this.onDiscoveryStarted(); }
                @Override
                public void onDeviceFound(BluetoothDevice device, int rssi) {
                    // Classic discovery can also report LE-only devices; these go to onScanRecord
                    // with a null record, so overrides of onScanRecord must accept a null
                    // scanRecord.
                    if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                        onScanRecord(device, rssi, null);
                    }
                    else BluetoothController.this.onDeviceDiscovered(device, rssi);
                }
                @Override
                public void onDiscoveryFinished() { BluetoothController.this.onDiscoveryFinished(); }
            };

            deviceListener = new DeviceListener() {
                @Override
                public void onDevice(BluetoothDevice device) {
                    onLeDevice(device);
                }
                @Override
                public void onDeviceWithFlags(BluetoothDevice device, int rssi, int flags) {
                    onDeviceDiscoveredWithFlags(device, rssi, flags);
                }
            };
            deviceListener.start(app);

            scanCallback = new ScanCallback() {
                @Override public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                }
                @Override public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                }
                @Override public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    // Passes on the raw advertising bytes of each single BLE result; batch results
                    // and scan failures only reach the base class and are not forwarded to any
                    // hook.
                    BluetoothController.this.onScanRecord(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                }
            };
        }

        locationHelper = null;
    }

    public void onBluetoothStateChanged(boolean enabled) {}

    public void onDeviceDiscovered(BluetoothDevice device, int rssi) {}

    public void onDeviceDiscoveredWithFlags(BluetoothDevice device, int rssi, int flags) {}

    public void onLeDevice(BluetoothDevice device) {}

    public void onScanRecord(BluetoothDevice device, int rssi, byte[] scanRecord) {}

    public void onDiscoveryStarted() {}

    public void onDiscoveryFinished() {}

    /**
     * The supported check comes first, so a null adapter is never dereferenced.
     */
    public boolean isEnabled() { return (supported && adapter.isEnabled()); }

    /**
     * Returns true when the enable request was launched; the user's answer comes back to the
     * activity's onActivityResult under requestCode. Returns false when Bluetooth is already on or
     * absent.
     */
    public boolean requestEnable(Activity act, int requestCode) {
        if (!isEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            act.startActivityForResult(intent, requestCode);
            return true;
        }
        return false;
    }

    public boolean startScanAll(boolean useStandard) { return startScanForUuids(useStandard, null); }

    public boolean startScanFor(boolean useStandard, UUID uuid) { return startScanForUuids(useStandard, new UUID[] {uuid} ); }

    /**
     * A null uuids array yields an empty filter list, so the scan reports every device; otherwise
     * one service-UUID filter is added per entry, and a device matching any of them is reported.
     */
    public boolean startScanForUuids(boolean useStandard, UUID[] uuids) {
        if (isEnabled()) {
            ArrayList<ScanFilter> filters = new ArrayList<ScanFilter>();
            if (uuids != null) for (int i = 0; i < uuids.length; i++) {
                filters.add(new ScanFilter.Builder().setServiceUuid( new ParcelUuid( uuids[i] ) ).build());
            }

            ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .build();

            return startScanWith(useStandard, filters, settings);
        }
        return false;
    }

    /**
     * useStandard true uses the BLE scanner with the given filters and settings; false ignores
     * both and starts a classic discovery instead. The scanner can be null while the adapter is
     * turning on or off, and then false is returned.
     */
    public boolean startScanWith(boolean useStandard, ArrayList<ScanFilter> filters, ScanSettings settings) {
        if (isEnabled()) {
            if (useStandard) {
                BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                if (scanner != null) {
                    scanner.startScan(filters, settings, scanCallback);
                    return true;
                }
            }
            else if (startDiscovery()) return true;
        }
        return false;
    }

    public boolean startDiscovery() {
        if (isEnabled()) {
            // The receiver is registered before discovery starts so that the started broadcast and
            // early found broadcasts are not missed.
            discoveryReceiver.register(app);
            if (adapter.startDiscovery()) return true;
        }
        
        return false;
    }

    public boolean stopScan(boolean useStandard) {
        if (isEnabled()) {
            if (useStandard) {
                BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                if (scanner != null) {
                    scanner.stopScan(scanCallback);
                    return true;
                }
            }
            else {
                if (cancelDiscovery()) return true;
            }
        }
        return false;
    }
    
    public boolean cancelDiscovery() {
        if (isEnabled()) {
            // The receiver is unregistered before cancelling, so the finished broadcast of a
            // cancelled discovery does not reach onDiscoveryFinished.
            discoveryReceiver.unregister(app);
            if (adapter.cancelDiscovery()) return true;
        }
        return false;
    }
}
