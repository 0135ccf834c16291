// Stand-in for the sensor hub (device types 80, 81, 82) on Robolectric's Bluetooth shadows; see
// BleDevices for the API. In application mode it advertises the hub service 6ee61623-…, its name
// and service data (16-bit UUID 0x1623, then its firmware version byte), takes one GATT connection
// (notify 6ee61624-…, write 6ee61625-…), answers the commands of the app's protocol from the values
// it holds or was sent, and streams command-20 frames packed from the run's signal file. In
// bootloader mode it advertises at its address + 1, named "dfu_" + the last two bytes of its address,
// with the Nordic legacy DFU service, answers the ping (7), restarts its application on 5 and takes an
// image through a.a.a.a.c.bootloader (hub.dfuStepMs for each fifth of it).
package com.bravolix.hub.standin;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import a.a.a.a.c;

public final class SensorHub {

    static final UUID SERVICE = UUID.fromString("6ee61623-e05a-460d-920a-054f8248d7a0");
    static final UUID NOTIFY = UUID.fromString("6ee61624-e05a-460d-920a-054f8248d7a0");
    static final UUID WRITE = UUID.fromString("6ee61625-e05a-460d-920a-054f8248d7a0");
    static final UUID DFU_SERVICE = UUID.fromString("00001530-1212-efde-1523-785feabcd123");
    static final UUID DFU_CONTROL = UUID.fromString("00001531-1212-efde-1523-785feabcd123");

    public final int type;
    public final String name, address, bootAddress;

    /** Firmware/protocol version: reply 18 and the advertised version byte. */
    public volatile int version = 24;
    public volatile int battery = 80;
    public volatile int adcGain = 1;
    /** False: the hub takes a connection but never replies nor streams. */
    public volatile boolean answers = true;
    public volatile int rssi = -60;
    /** True: asks to bond on its first connection. */
    public volatile boolean bonds = false;
    /** Time the bootloader takes for each fifth of an image. */
    public volatile int dfuStepMs = 100;
    /** Version the hub reports after it took a firmware image; -1 keeps the old one. */
    public volatile int versionAfterUpdate = -1;

    // Calibration held by the hub. Type 80: one oar; 81: left/right side; 82: front/back (left =
    // front, right = back).
    public volatile float forceSlope = 1f, forceIntercept = 0f;
    public volatile int zero0 = 512, zero1 = 512, zero2 = 512;
    public volatile boolean rightOar = false;
    public volatile int oarType = 1;
    public volatile int inboard = 88;
    public volatile byte signal = 0;
    public final float[] left = {0f, 1f, 0f}, right = {0f, 1f, 0f};
    public volatile int zeroLeft = 512, zeroRight = 512;
    public volatile float distCoefLeft = 1f, distCoefRight = 1f, dragCoef = 0.17f;
    /** ASCII configuration text (-12). */
    public volatile String config = "";
    /** Calibration values and timeout sent as -16. */
    public final float[] calibValues = {0f, 0f, 0f, 0f};
    public volatile int calibTimeoutMs = 1000;

    /** Expected weight (44 on type 80) and length (44 [side][length]) last sent by the app; -1 none. */
    public volatile float weightKg = -1f;
    public volatile int lengthMm = -1;

    /** Every command the app wrote, as [cmd, payload...] (payloads as written, zero-padded). */
    public final List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());
    /** Command 35: channel → the floats as written (last coefficient first). */
    public final Map<Integer, float[]> coefficients = Collections.synchronizedMap(new HashMap<Integer, float[]>());
    /** Last firmware image taken in bootloader mode. */
    public volatile byte[] firmwareImage;

    private volatile int[][] samples;
    private volatile int[] lastSample = {0, 0, 0, 0};
    private volatile int zeroOnStart;
    private volatile boolean on = true, boot = false;
    private final AppFace appFace;
    private final BootFace bootFace;
    private ScheduledFuture<?> stream;
    private int sampleIndex, counter;

    SensorHub(int type, String name, String address, File signalFile) {
        this.type = type;
        this.name = name;
        this.address = address;
        this.bootAddress = BleDevices.nextAddress(address);
        samples = readSignal(signalFile);
        appFace = new AppFace();
        bootFace = new BootFace();
        HUBS.add(this);
        c.bootloader = BOOTLOADERS;
    }

    public boolean isConnected() {
        return appFace.link != null;
    }

    public synchronized void powerOff() {
        on = false;
        appFace.drop();
        bootFace.drop();
    }

    public synchronized void powerOn() {
        on = true;
    }

    public synchronized void enterBootloader() {
        boot = true;
        appFace.drop();
    }

    public synchronized void leaveBootloader() {
        boot = false;
        bootFace.drop();
    }

    /** Streams another signal file from its first row on (a load put on or taken off the sensor). */
    public synchronized void stream(File signalFile) {
        sampleIndex = 0;
        samples = readSignal(signalFile);
    }

    public List<Integer> commands() {
        List<Integer> out = new ArrayList<>();
        synchronized (received) {
            for (byte[] b : received)
                out.add((int) b[0]);
        }
        return out;
    }

    /** The payload of the last command cmd, or null. */
    public byte[] lastPayload(int cmd) {
        synchronized (received) {
            for (int i = received.size() - 1; i >= 0; i--)
                if (received.get(i)[0] == (byte) cmd)
                    return java.util.Arrays.copyOfRange(received.get(i), 1, received.get(i).length);
        }
        return null;
    }

    // ------------------------------------------------------------------------------------------

    private static int[][] readSignal(File file) {
        if (file == null)
            return new int[0][];
        List<int[]> rows = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            r.readLine();
            r.readLine();
            for (String line; (line = r.readLine()) != null; ) {
                String[] f = line.split("\t");
                if (f.length < 10)
                    continue;
                rows.add(new int[]{Integer.parseInt(f[6].trim()), Integer.parseInt(f[7].trim()),
                        Integer.parseInt(f[8].trim()), Integer.parseInt(f[9].trim())});
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("signal file " + file, e);
        }
        return rows.toArray(new int[0][]);
    }

    /** Three samples, four 10-bit values each packed high bits first; 6-byte slots for type 80. */
    private byte[] nextFrame() {
        byte[] out = new byte[18];
        int slot = type == 80 ? 6 : 5;
        for (int i = 0; i < 3; i++) {
            int[] s = samples[sampleIndex];
            sampleIndex = (sampleIndex + 1) % samples.length;
            lastSample = s;
            int p = i * slot;
            out[p] = (byte) ((s[0] & 0x3FF) >> 2);
            out[p + 1] = (byte) ((s[0] & 0x3) << 6 | (s[1] & 0x3FF) >> 4);
            out[p + 2] = (byte) ((s[1] & 0xF) << 4 | (s[2] & 0x3FF) >> 6);
            out[p + 3] = (byte) ((s[2] & 0x3F) << 2 | (s[3] & 0x3FF) >> 8);
            out[p + 4] = (byte) (s[3] & 0xFF);
        }
        return out;
    }

    private void reply(BleDevices.Link l, int cmd, byte[] payload) {
        if (payload != null && payload.length > 18) {
            // Multi-frame: [x][F2][0][len lo][len hi][cmd][14 bytes], then [x][F2][n][17 bytes]...
            int len = payload.length;
            byte[] first = new byte[20];
            first[0] = (byte) counter++;
            first[1] = (byte) 0xF2;
            first[3] = (byte) len;
            first[4] = (byte) (len >> 8);
            first[5] = (byte) cmd;
            System.arraycopy(payload, 0, first, 6, 14);
            appFace.send(l, first);
            int seq = 1;
            for (int at = 14; at < len; at += 17, seq++) {
                int n = Math.min(17, len - at);
                byte[] next = new byte[3 + n];
                next[0] = (byte) counter++;
                next[1] = (byte) 0xF2;
                next[2] = (byte) seq;
                System.arraycopy(payload, at, next, 3, n);
                appFace.send(l, next);
            }
            return;
        }
        byte[] out = new byte[2 + (payload == null ? 0 : payload.length)];
        out[0] = (byte) counter++;
        out[1] = (byte) cmd;
        if (payload != null)
            System.arraycopy(payload, 0, out, 2, payload.length);
        appFace.send(l, out);
    }

    private static ByteBuffer le(int n) {
        return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
    }

    private byte[] sideCalibration(boolean first) {
        float[] k = first ? left : right;
        ByteBuffer b = le(type == 82 && !first ? 14 : 18);
        b.putFloat(k[0]).putFloat(k[1]).putFloat(k[2]).putShort((short) (first ? zeroLeft : zeroRight));
        if (b.remaining() == 4)
            b.putFloat(type == 82 ? dragCoef : first ? distCoefLeft : distCoefRight);
        return b.array();
    }

    private byte[] oarCalibration() {
        ByteBuffer b = le(version >= 17 ? 15 : 14);
        b.putFloat(forceSlope).putFloat(forceIntercept);
        int z0 = zero0 & 0x3FF, z1 = zero1 & 0x3FF, z2 = zero2 & 0x3FF;
        b.put((byte) (z0 >> 2));
        b.put((byte) ((z0 & 0x3) << 6 | z1 >> 4));
        b.put((byte) ((z1 & 0xF) << 4 | z2 >> 6));
        b.put((byte) ((z2 & 0x3F) << 2 | (rightOar ? 2 : 0) | (oarType == 2 ? 1 : 0)));
        b.putShort((short) inboard);
        if (version >= 17)
            b.put((byte) adcGain);
        return b.array();
    }

    private void command(BleDevices.Link l, int cmd, byte[] p) {
        byte[] rec = new byte[p.length + 1];
        rec[0] = (byte) cmd;
        System.arraycopy(p, 0, rec, 1, p.length);
        received.add(rec);
        ByteBuffer in = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
        switch (cmd) {
            case 12:
                enterBootloader();
                return;
            case 40:
                if (type == 80) {
                    rightOar = p[0] != 0;
                    oarType = (p[1] & 0xFF) + 1;
                    inboard = in.getShort(2) & 0xFFFF;
                    if (version >= 17)
                        adcGain = p[4];
                }
                return;
            case 46:
                adcGain = p[0];
                break;
            case 35: {
                float[] v = new float[(p.length - 1) / 4];
                for (int i = 0; i < v.length; i++)
                    v[i] = in.getFloat(1 + 4 * i);
                coefficients.put(p[0] & 0xFF, v);
                break;
            }
            case -12: {
                int n = p.length;
                while (n > 0 && p[n - 1] == 0)
                    n--;
                config = new String(p, 0, n, StandardCharsets.US_ASCII);
                return;
            }
            case 16:
                if (type == 80)
                    signal = p[0];
                break;
            case 43:
                // Weight calibration (type 80) starts from the unloaded reading.
                if (type == 80)
                    zeroOnStart = lastSample[0];
                return;
            case 44:
                if (type == 80) {
                    // The current reading minus the unloaded one is the expected weight, in N.
                    weightKg = in.getFloat(0);
                    int delta = lastSample[0] - zeroOnStart;
                    if (delta != 0) {
                        forceSlope = weightKg * 9.81f / delta;
                        forceIntercept = -forceSlope * zeroOnStart;
                    }
                } else {
                    // The distance count of the side (v1 left, v3 right) is the expected length.
                    lengthMm = in.getInt(1);
                    int count = lastSample[p[0] == 2 ? 1 : 3];
                    if (count != 0) {
                        if (p[0] == 2)
                            distCoefLeft = (float) lengthMm / count;
                        else
                            distCoefRight = (float) lengthMm / count;
                    }
                }
                return;
            default:
                break;
        }
        if (!answers)
            return;
        switch (cmd) {
            case 13:
                reply(l, 14, null);
                break;
            case 15:
                reply(l, 15, new byte[]{(byte) battery});
                break;
            case 16:
                reply(l, 16, type == 80 ? oarCalibration() : sideCalibration(true));
                break;
            case 17:
                if (type != 80)
                    reply(l, 17, sideCalibration(false));
                break;
            case 18:
                reply(l, 18, new byte[]{(byte) version, (byte) (version >> 8)});
                break;
            case 35:
                reply(l, 35, new byte[]{p[0]});
                break;
            case 45:
            case 46:
                reply(l, cmd, new byte[]{(byte) adcGain});
                break;
            case -13: {
                // The text in NUL-padded frames, as the app's trim expects.
                byte[] text = config.getBytes(StandardCharsets.US_ASCII);
                reply(l, -12, java.util.Arrays.copyOf(text, Math.max(text.length, 18)));
                ByteBuffer b = le(18);
                for (float f : calibValues)
                    b.putFloat(f);
                b.putShort((short) calibTimeoutMs);
                reply(l, -16, b.array());
                break;
            }
            default:
                break;
        }
    }

    private synchronized void startStream(final BleDevices.Link l) {
        stopStream();
        if (samples.length == 0 || !answers)
            return;
        stream = BleDevices.radio.scheduleAtFixedRate(() -> reply(l, 20, nextFrame()), 30, 30, TimeUnit.MILLISECONDS);
    }

    private synchronized void stopStream() {
        if (stream != null)
            stream.cancel(false);
        stream = null;
    }

    /** The hub in application mode. */
    private final class AppFace extends BleDevices.Face {
        private byte[] pending;
        private int pendingCmd, pendingAt;

        AppFace() {
            super(SensorHub.this.address, SensorHub.this.name);
        }

        @Override
        boolean present() {
            return on && !boot;
        }

        @Override
        int rssi() {
            return rssi;
        }

        @Override
        byte[] record() {
            byte[] serviceData = {0x16, 0x23, 0x16, (byte) version, (byte) type, 0, 0};
            return BleDevices.advertisement(BleDevices.uuid128(SERVICE), BleDevices.localName(name), serviceData);
        }

        @Override
        BluetoothGattService newService() {
            BluetoothGattService s = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            s.addCharacteristic(characteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
            s.addCharacteristic(characteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE));
            return s;
        }

        @Override
        boolean bonds() {
            return bonds;
        }

        @Override
        void onSubscribed(BleDevices.Link l) {
            startStream(l);
        }

        @Override
        void onDropped(BleDevices.Link l) {
            stopStream();
        }

        @Override
        void onWrite(BleDevices.Link l, UUID uuid, byte[] v) {
            if (!WRITE.equals(uuid) || v.length < 2)
                return;
            if (v[1] != (byte) 0xF2) {
                command(l, v[1], java.util.Arrays.copyOfRange(v, 2, v.length));
                return;
            }
            // Multi-frame from the app: the first packet carries the length and the command.
            int seq = v[2] & 0xFF;
            if (seq == 0) {
                pending = new byte[(v[3] & 0xFF) | (v[4] & 0xFF) << 8];
                pendingCmd = v[5];
                pendingAt = 0;
            }
            if (pending == null)
                return;
            int from = seq == 0 ? 6 : 3;
            int n = Math.min(v.length - from, pending.length - pendingAt);
            System.arraycopy(v, from, pending, pendingAt, n);
            pendingAt += n;
            if (pendingAt == pending.length) {
                byte[] p = pending;
                pending = null;
                command(l, pendingCmd, p);
            }
        }
    }

    /** The hub in its DFU bootloader, at address + 1. */
    private final class BootFace extends BleDevices.Face {
        BootFace() {
            super(SensorHub.this.bootAddress, SensorHub.this.bootName());
        }

        @Override
        boolean present() {
            return on && boot;
        }

        @Override
        int rssi() {
            return rssi;
        }

        @Override
        byte[] record() {
            return BleDevices.advertisement(BleDevices.uuid128(DFU_SERVICE), BleDevices.localName(bootName()));
        }

        @Override
        BluetoothGattService newService() {
            BluetoothGattService s = new BluetoothGattService(DFU_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            s.addCharacteristic(characteristic(DFU_CONTROL, BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE));
            return s;
        }

        @Override
        void onWrite(BleDevices.Link l, UUID uuid, byte[] v) {
            if (!DFU_CONTROL.equals(uuid) || v.length < 1)
                return;
            received.add(new byte[]{v[0]});
            if (v[0] == 7)
                send(l, new byte[]{0x10, 0x07, 0x01});
            else if (v[0] == 5)
                leaveBootloader();
        }
    }

    /** The bootloader's name: "dfu_" and the last two bytes of the application address. */
    String bootName() {
        return "dfu_" + address.substring(12, 14) + address.substring(15, 17);
    }

    private boolean takeImage(byte[] image, c.Bootloader.Progress progress) {
        synchronized (this) {
            if (!on || !boot)
                return false;
        }
        for (int p = 0; p <= 100; p += 20) {
            progress.onProgress(p);
            try {
                Thread.sleep(dfuStepMs);
            } catch (InterruptedException e) {
                return false;
            }
        }
        firmwareImage = image;
        if (versionAfterUpdate >= 0)
            version = versionAfterUpdate;
        leaveBootloader();
        return true;
    }

    static final List<SensorHub> HUBS = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** The bootloaders of the installed hubs, for the DFU service stand-in. */
    private static final c.Bootloader BOOTLOADERS = new c.Bootloader() {
        @Override
        public boolean accepts(String address) {
            return find(address) != null;
        }

        @Override
        public int receive(String address, byte[] image, int fileType, Progress progress) {
            SensorHub hub = find(address);
            return hub != null && hub.takeImage(image, progress) ? 0 : 0x06;
        }

        private SensorHub find(String address) {
            if (!BleDevices.current())
                return null;
            for (SensorHub h : HUBS)
                if (h.bootAddress.equalsIgnoreCase(address) && h.on && h.boot)
                    return h;
            return null;
        }
    };
}
