// Stand-in for the Bluetooth LE world around the app: the sensor hub (device types 80, 81, 82) and
// the heart-rate belt, as devices on Robolectric's Bluetooth shadows, plus what the phone's system
// does around them (the adapter switched on or off, the "turn Bluetooth on?" dialog, the location
// permission and its dialog). The devices advertise while not connected, take GATT connections and
// answer what the app writes (SensorHub, HeartRateBelt); the data they send comes from the run
// (a signal file, bpm values), nothing is built in.
//
// API (kept stable; other tests and the start command build on it):
//   SensorHub hub = BleDevices.installHub(80, "OarPowerMeter12345", "C0:FF:EE:00:12:34", signalFile);
//       signalFile: SignalTestLoader's tab-separated layout (two header lines, then rows of >= 10
//       fields, columns 6..9 = v0..v3 of a sample), streamed as command-20 frames while connected;
//       null streams nothing; hub.stream(otherFile) switches the signal (a load put on the sensor).
//       Type 80 takes weight calibration (43 keeps the unloaded reading, 44 [kg] sets the slope from
//       the current one), 81/82 length calibration (44 [side][length] sets the side's distance
//       coefficient from the current count). Settable before or while running: hub.version (reply 18, advertised
//       byte), hub.battery (reply 15), hub.adcGain (45/46), hub.answers (false: takes the
//       connection but never replies), hub.bonds (asks to bond on its first connection: bond
//       state BONDING, then BONDED with the system's ACTION_BOND_STATE_CHANGED), hub.rssi, the calibration fields (replies 16/17), hub.config
//       (-12 text), hub.calibValues / hub.calibTimeoutMs (-16), hub.versionAfterUpdate.
//       Read back: hub.received (every command the app wrote: [cmd, payload...]), hub.commands(),
//       hub.lastPayload(cmd), hub.coefficients (35), hub.weightKg / hub.lengthMm (44),
//       hub.firmwareImage (taken in bootloader mode), hub.isConnected().
//       hub.powerOff() / hub.powerOn(); hub.enterBootloader() (also on command 12: the hub drops the
//       link and advertises at its address + 1 as a DFU bootloader named "dfu_" + the last two bytes
//       of its address: answers ping 7, leaves on 5, takes an image through a.a.a.a.c.bootloader,
//       hub.dfuStepMs (100) for each fifth of it) / hub.leaveBootloader().
//   HeartRateBelt belt = BleDevices.installBelt("HRM-Belt 4711", "C0:FF:EE:00:99:01", 72, 75, 80);
//       sends standard 0x2A37 notifications, one value a second, in order, then again from the first;
//       belt.setBpm(...), belt.powerOff() / powerOn(), belt.rssi, belt.isConnected().
//   BleDevices.bluetooth(false)               the adapter goes off (state broadcast, links dropped);
//       it is on from the first install on, on a phone with Bluetooth LE;
//   BleDevices.answerEnableRequest(activity, allow)   the system's enable dialog: on allow the adapter
//       goes on, then the activity gets RESULT_OK / RESULT_CANCELED for its ACTION_REQUEST_ENABLE;
//   BleDevices.location(false)                refuses ACCESS_FINE_LOCATION (granted from the first
//       install on, as by a user who allowed it before);
//   BleDevices.answerPermissionRequest(activity)      the permission dialog: answers the activity's
//       last permission request with the current grant state, as a result the activity dispatches;
//   BleDevices.installFromProperties()        for the start command: -Dstandin.hub=TYPE,NAME,MAC[,FILE]
//       -Dstandin.belt=NAME,MAC,BPM[,BPM...] -Dstandin.bluetooth=off.
// Devices belong to the running Robolectric application; a new test starts with none.
package com.bravolix.hub.standin;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.File;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.robolectric.Shadows.shadowOf;

public final class BleDevices {

    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private static Application owner;
    private static Handler main;
    static ScheduledExecutorService radio;
    private static final List<Face> faces = new CopyOnWriteArrayList<>();
    private static final AtomicBoolean deliveryPosted = new AtomicBoolean();

    private BleDevices() {
    }

    public static SensorHub installHub(int type, String name, String address, File signalFile) {
        run();
        return new SensorHub(type, name, address, signalFile);
    }

    public static HeartRateBelt installBelt(String name, String address, int... bpm) {
        run();
        return new HeartRateBelt(name, address, bpm);
    }

    /** Switches the adapter on or off as the system does: state broadcast, open links dropped. */
    public static void bluetooth(boolean on) {
        run();
        BluetoothAdapter adapter = adapter();
        if (adapter.isEnabled() == on)
            return;
        if (!on)
            for (Face f : faces)
                f.drop();
        shadowOf(adapter).setState(on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
        owner.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, on ? BluetoothAdapter.STATE_OFF : BluetoothAdapter.STATE_ON)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
    }

    /** Answers the activity's pending ACTION_REQUEST_ENABLE; false when it has none. */
    public static boolean answerEnableRequest(Activity activity, boolean allow) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request;
        do
            request = shadow.getNextStartedActivityForResult();
        while (request != null && !BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(request.intent.getAction()));
        if (request == null)
            return false;
        if (allow)
            bluetooth(true);
        shadow.receiveResult(request.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        return true;
    }

    public static void location(boolean granted) {
        run();
        if (granted)
            shadowOf(owner).grantPermissions(LOCATION);
        else
            shadowOf(owner).denyPermissions(LOCATION);
    }

    /**
     * Answers the activity's last permission request from the current grants, as the system's
     * dialog does: a result to the request it started, which the activity dispatches (ending the
     * request) to onRequestPermissionsResult; false when none.
     */
    public static boolean answerPermissionRequest(final Activity activity) {
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null)
            return false;
        final int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++)
            results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
        final Intent asked = activity.getPackageManager().buildRequestPermissionsIntent(request.requestedPermissions);
        final Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, answer);
            }
        });
        return true;
    }

    /** Installs what the system properties standin.hub / standin.belt / standin.bluetooth ask for. */
    public static void installFromProperties() {
        String hub = System.getProperty("standin.hub");
        if (hub != null && hub.length() > 0) {
            String[] f = hub.split(",");
            installHub(Integer.parseInt(f[0].trim()), f[1].trim(), f[2].trim(), f.length > 3 ? new File(f[3].trim()) : null);
        }
        String belt = System.getProperty("standin.belt");
        if (belt != null && belt.length() > 0) {
            String[] f = belt.split(",");
            int[] bpm = new int[f.length - 2];
            for (int i = 0; i < bpm.length; i++)
                bpm[i] = Integer.parseInt(f[i + 2].trim());
            installBelt(f[0].trim(), f[1].trim(), bpm);
        }
        if ("off".equals(System.getProperty("standin.bluetooth")))
            bluetooth(false);
    }

    // ------------------------------------------------------------------------------------------
    // The radio shared by the devices of one run.

    static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    static synchronized void run() {
        Application current = RuntimeEnvironment.getApplication();
        if (current == owner)
            return;
        if (radio != null)
            radio.shutdownNow();
        faces.clear();
        SensorHub.HUBS.clear();
        owner = current;
        main = new Handler(Looper.getMainLooper());
        radio = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "standin-radio");
            t.setDaemon(true);
            return t;
        });
        deliveryPosted.set(false);
        shadowOf(owner).grantPermissions(LOCATION);
        shadowOf(owner.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter()).setState(BluetoothAdapter.STATE_ON);
        // Advertisements are heard only while a scan runs: the radio looks every 100 ms and hands
        // the results to the scan callbacks on the main thread, as Android does.
        final ScheduledExecutorService r = radio;
        r.scheduleWithFixedDelay(() -> {
            try {
                if (!current()) {
                    // a later test: this run's devices are gone
                    r.shutdownNow();
                    return;
                }
                if (scanner() != null && !shadowOf(scanner()).getActiveScans().isEmpty() && deliveryPosted.compareAndSet(false, true))
                    main.post(BleDevices::deliverScanResults);
            } catch (RuntimeException ignored) {
            }
        }, 100, 100, TimeUnit.MILLISECONDS);
    }

    /** True while the application these devices belong to is the running one. */
    static boolean current() {
        return owner != null && owner == RuntimeEnvironment.getApplication();
    }

    static void add(Face f) {
        faces.add(f);
    }

    private static BluetoothLeScanner scanner() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
    }

    private static void deliverScanResults() {
        deliveryPosted.set(false);
        BluetoothLeScanner scanner = scanner();
        if (scanner == null || !current())
            return;
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(scanner).getActiveScans()) {
            if (scan.scanCallback() == null)
                continue;
            for (Face f : faces) {
                byte[] record = f.advertisement();
                if (record == null)
                    continue;
                ScanResult result = new ScanResult(f.device, ScanRecord.parseFromBytes(record), f.rssi(), SystemClock.elapsedRealtimeNanos());
                boolean match = scan.scanFilters() == null || scan.scanFilters().isEmpty();
                if (!match)
                    for (ScanFilter filter : scan.scanFilters())
                        match |= filter.matches(result);
                if (match)
                    scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /** Advertising data: flags, then the given AD structures (each [type, data...]). */
    static byte[] advertisement(byte[]... structures) {
        int n = 3;
        for (byte[] s : structures)
            n += 1 + s.length;
        byte[] out = new byte[n];
        out[0] = 2;
        out[1] = 1;
        out[2] = 6;
        int i = 3;
        for (byte[] s : structures) {
            out[i++] = (byte) s.length;
            System.arraycopy(s, 0, out, i, s.length);
            i += s.length;
        }
        return out;
    }

    static byte[] uuid128(UUID u) {
        byte[] out = new byte[17];
        out[0] = 0x07;
        long lo = u.getLeastSignificantBits(), hi = u.getMostSignificantBits();
        for (int i = 0; i < 8; i++) {
            out[1 + i] = (byte) (lo >>> (8 * i));
            out[9 + i] = (byte) (hi >>> (8 * i));
        }
        return out;
    }

    static byte[] localName(String name) {
        byte[] n = name.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        byte[] out = new byte[n.length + 1];
        out[0] = 0x09;
        System.arraycopy(n, 0, out, 1, n.length);
        return out;
    }

    static String nextAddress(String address) {
        int last = Integer.parseInt(address.substring(15), 16);
        return address.substring(0, 15) + String.format("%02X", (last + 1) & 0xFF);
    }

    // ------------------------------------------------------------------------------------------

    /**
     * One radio identity (an address with a name): it advertises while present and not connected,
     * takes the GATT connections the app opens to it and hands on what the app writes.
     */
    abstract static class Face {
        final String address;
        final BluetoothDevice device;
        volatile Link link;

        Face(String address, String name) {
            this.address = address;
            device = adapter().getRemoteDevice(address);
            ShadowBluetoothDevice shadow = shadowOf(device);
            shadow.setName(name);
            shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
            shadow.setGattConnectionInterceptor(this::accept);
            add(this);
        }

        /** True while the device is on and this identity answers. */
        abstract boolean present();

        abstract byte[] record();

        abstract int rssi();

        /** A fresh GATT service for a new connection. */
        abstract BluetoothGattService newService();

        /** What the app wrote to a characteristic (called on the radio thread). */
        abstract void onWrite(Link l, UUID characteristic, byte[] value);

        /** The app turned notifications on (called on the radio thread). */
        void onSubscribed(Link l) {
        }

        void onDropped(Link l) {
        }

        /** True when the device asks to bond on its first connection (the system then pairs). */
        boolean bonds() {
            return false;
        }

        byte[] advertisement() {
            return present() && link == null && adapter().isEnabled() ? record() : null;
        }

        void accept(BluetoothGatt gatt) {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            final Link l = new Link(this, gatt, shadow.getGattCallback());
            shadow.setGattCallback(l);
            BluetoothGattService service = newService();
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics())
                if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    shadow.allowCharacteristicNotification(c);
                    l.notifyChar = c;
                }
            radio.schedule(() -> {
                if (present() && adapter().isEnabled() && link == null) {
                    link = l;
                    boolean bond = bonds() && device.getBondState() != BluetoothDevice.BOND_BONDED;
                    if (bond)
                        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDING);
                    shadow.notifyConnection(address);
                    if (bond)
                        radio.schedule(() -> {
                            shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
                            owner.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                                    .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
                                    .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
                        }, 500, TimeUnit.MILLISECONDS);
                } else {
                    l.app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
                }
            }, 300, TimeUnit.MILLISECONDS);
        }

        /** The device ends the connection (power off, reset, Bluetooth off). */
        void drop() {
            Link l = link;
            if (l != null)
                shadowOf(l.gatt).notifyDisconnection(address);
        }

        /** Sends a notification on the link's notify characteristic (radio thread only). */
        void send(Link l, byte[] data) {
            if (l == null || l.closed || !l.subscribed || link != l)
                return;
            l.notifyChar.setValue(data);
            l.app.onCharacteristicChanged(l.gatt, l.notifyChar);
        }

        static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
                c.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ));
            return c;
        }
    }

    /** One GATT connection: sits between the shadow and the app's callback to see the app's writes. */
    static final class Link extends BluetoothGattCallback {
        final Face face;
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        BluetoothGattCharacteristic notifyChar;
        volatile boolean subscribed, closed;

        Link(Face face, BluetoothGatt gatt, BluetoothGattCallback app) {
            this.face = face;
            this.gatt = gatt;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (closed)
                    return;
                closed = true;
                if (face.link == this)
                    face.link = null;
                face.onDropped(this);
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            final byte[] value = c.getValue() == null ? new byte[0] : c.getValue().clone();
            final UUID uuid = c.getUuid();
            app.onCharacteristicWrite(g, c, status);
            radio.schedule(() -> face.onWrite(this, uuid, value), 5, TimeUnit.MILLISECONDS);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            // The peripheral confirms the write a moment later, from the radio.
            boolean enable = CCC.equals(d.getUuid()) && d.getValue() != null && d.getValue().length > 0 && d.getValue()[0] != 0;
            radio.schedule(() -> {
                app.onDescriptorWrite(g, d, status);
                if (enable && !subscribed) {
                    subscribed = true;
                    face.onSubscribed(this);
                }
            }, 30, TimeUnit.MILLISECONDS);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            app.onCharacteristicChanged(g, c);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }
    }
}
