// Stand-in for a heart-rate belt on Robolectric's Bluetooth shadows; see BleDevices for the API.
// It advertises the standard Heart Rate service (0x180D, in its 16-bit UUID list) and its name,
// takes a GATT connection and, once the app turns notifications on, sends a standard Heart Rate
// Measurement (0x2A37) each second from the bpm values the run gave it (flags bit 0 clear: u8
// value; values above 255 go as u16).
package com.bravolix.hub.standin;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class HeartRateBelt {

    static final UUID SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    static final UUID MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");

    public final String name, address;
    public volatile int rssi = -65;
    private volatile int[] bpm;
    private volatile boolean on = true;
    private int next;
    private ScheduledFuture<?> beat;
    private final BleDevices.Face face;

    HeartRateBelt(String name, String address, int[] bpm) {
        this.name = name;
        this.address = address;
        this.bpm = bpm.clone();
        face = new BleDevices.Face(address, name) {
            @Override
            boolean present() {
                return on;
            }

            @Override
            int rssi() {
                return rssi;
            }

            @Override
            byte[] record() {
                return BleDevices.advertisement(new byte[]{0x03, 0x0D, 0x18}, BleDevices.localName(HeartRateBelt.this.name));
            }

            @Override
            BluetoothGattService newService() {
                BluetoothGattService s = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
                s.addCharacteristic(characteristic(MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
                return s;
            }

            @Override
            void onWrite(BleDevices.Link l, UUID characteristic, byte[] value) {
            }

            @Override
            void onSubscribed(final BleDevices.Link l) {
                synchronized (HeartRateBelt.this) {
                    stop();
                    beat = BleDevices.radio.scheduleAtFixedRate(() -> send(l, measurement()), 0, 1000, TimeUnit.MILLISECONDS);
                }
            }

            @Override
            void onDropped(BleDevices.Link l) {
                synchronized (HeartRateBelt.this) {
                    stop();
                }
            }
        };
    }

    public void setBpm(int... bpm) {
        this.bpm = bpm.clone();
    }

    public boolean isConnected() {
        return face.link != null;
    }

    public void powerOff() {
        on = false;
        face.drop();
    }

    public void powerOn() {
        on = true;
    }

    private void stop() {
        if (beat != null)
            beat.cancel(false);
        beat = null;
    }

    private byte[] measurement() {
        int[] values = bpm;
        if (values.length == 0)
            return new byte[0];
        int v = values[next++ % values.length];
        return v > 255 ? new byte[]{0x01, (byte) v, (byte) (v >> 8)} : new byte[]{0x00, (byte) v};
    }
}
