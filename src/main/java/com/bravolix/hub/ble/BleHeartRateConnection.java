/*
 * Exposes a BLE peripheral's notifications through the Connection and Session interfaces.
 * isConnected starts connectGatt. The callback then runs or defers service discovery (deferring to
 * onBondStateChanged while bonding is under way), enables notifications on the matching
 * characteristic, and queues each notification as a TimedPacket. The input stream drains that
 * queue one record per read, while writes are accepted and dropped and the output stream is null.
 * A disconnect callback marks the connection dead, closes gatt on the main-looper handler and
 * wakes close2; otherwise close2 disconnects and waits on its own.
 */
package com.bravolix.hub.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.bravolix.hub.app.AppUtils;
import com.bravolix.hub.app.WaitFlag;
import com.bravolix.hub.util.BinaryCodec;
import com.bravolix.hub.util.MiscUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Standard BLE Heart Rate connection wrapped to work as a {@link Session}:
 * incoming characteristic notifications are delivered through the input stream
 * as records of an 8-byte timestamp followed by the characteristic value, just like a classic Bluetooth socket.
 */

public class BleHeartRateConnection implements Session, ListenableConnection {
    /**
     * Looked up with gatt.getService in onServicesDiscovered; a device without this service gets
     * no notification setup.
     */
    public static final UUID serviceUuid = AppUtils.BaseUuids.buildBaseUuid(0x180d);
    /**
     * Identifies the characteristic whose notifications are enabled and queued, and whose write
     * results are passed to writeGate.
     */
    public static final UUID characteristicUuid = AppUtils.BaseUuids.buildBaseUuid(0x2a37);
    /**
     * Descriptor that is written with ENABLE_NOTIFICATION_VALUE to turn notifications on.
     */
    public static final UUID descriptorUuid = AppUtils.BaseUuids.buildBaseUuid(0x2902);

    protected Context context;
    protected BluetoothDevice device;
    protected BluetoothGatt gatt;
    protected BluetoothGattCharacteristic characteristic;
    /**
     * Set during discovery; onDescriptorWrite compares by identity and ignores callbacks for any
     * other descriptor object.
     */
    protected BluetoothGattDescriptor descriptor;
    /**
     * Set by the disconnect callback and never cleared, so from then on every read throws and
     * close2 skips its own disconnect.
     */
    protected boolean disconnected;
    /**
     * close2 waits on this monitor, and the disconnect runnable notifies it after gatt.close.
     */
    protected final Object lock;
    /**
     * Holds up to 256 notifications; when it is full, newer ones are dropped instead of blocking
     * the Bluetooth callback thread.
     */
    protected ArrayBlockingQueue<TimedPacket> receiveQueue;
    /**
     * Receives write results for characteristicUuid in onCharacteristicWrite and is cancelled by
     * flush.
     */
    protected WaitFlag writeGate;
    Handler handler;
    /**
     * True while service discovery is deferred because bonding was in progress; onBondStateChanged
     * consumes it and isConnected clears it.
     */
    protected boolean bondWaitPending;
    protected DisconnectListener disconnectListener;

    public BleHeartRateConnection(Context contextt, BluetoothDevice devicee) {

        context = contextt;
        device = devicee;
        gatt = null;
        characteristic = null;
        descriptor = null;
        disconnected = false;
        lock = new Object();
        receiveQueue = new ArrayBlockingQueue<>(256);
        writeGate = new WaitFlag();
        // Delayed discovery and gatt.close run on the main looper instead of the GATT callback
        // thread.
        handler = new Handler(contextt.getMainLooper());
        disconnectListener = null;
    }

    /**
     * Each callback first compares the reporting device's address with this connection's device
     * and ignores events for other devices.
     */
    protected BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            String address = gatt.getDevice().getAddress();

            if (!device.getAddress().equals(address)) {
                return;
            }

            if (status == BluetoothGatt.GATT_SUCCESS) {
                MiscUtils.accepts(device.getName() + " " + address + " CommSocketBLEHR services discovered");
                BluetoothGattService service = gatt.getService(serviceUuid);
                if (service != null) {
                    List<BluetoothGattCharacteristic> cc = service.getCharacteristics();
                    // The loop variable shadows the characteristic field, which stays null here.
                    // The loop stops at the first matching characteristic that has the descriptor,
                    // so a match without one lets the search go on.
                    for (BluetoothGattCharacteristic characteristic : cc) {
                        if (characteristicUuid.equals(characteristic.getUuid())) {
                            gatt.setCharacteristicNotification(characteristic, true);
                            descriptor = characteristic.getDescriptor(descriptorUuid);
                            if (descriptor != null) {
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                // The result arrives in onDescriptorWrite, which retries when the
                                // write fails.
                                gatt.writeDescriptor(descriptor);
                                break;
                            }
                        }
                    }
                }
            } else {
                MiscUtils.accepts(device.getName() + " " + address + " CommSocketBLEHR onServicesDiscovered " + status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            String address = gatt.getDevice().getAddress();

            if (!device.getAddress().equals(address)) {
                return;
            }
            if (BleHeartRateConnection.characteristicUuid.equals(characteristic.getUuid())) {
                byte[] data = characteristic.getValue();

                try {
                    // add throws IllegalStateException once 256 packets wait unread, and the catch
                    // drops that notification.
                    receiveQueue.add(new TimedPacket(data, MiscUtils.nowMillis()));
                } catch (IllegalStateException ex) {
                }
            }
        }

        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            String address = gatt.getDevice().getAddress();

            if (!device.getAddress().equals(address)) {
                return;
            }
            if (BleHeartRateConnection.characteristicUuid.equals(characteristic.getUuid())) {
                writeGate.setResult(status == gatt.GATT_SUCCESS);
            }
        }

        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();

            if (!device.getAddress().equals(address)) {
                return;
            }
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // Discovery waits 1600 ms when the device is already bonded and runs at
                        // once otherwise; if bonding is under way when the runnable fires,
                        // discovery is left to onBondStateChanged.
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                if (gatt.getDevice().getBondState() != BluetoothDevice.BOND_BONDING) {
                                    MiscUtils.accepts(device.getName() + " " + address + " CommSocketBLEHR discoverServices");
                                    gatt.discoverServices();
                                } else {
                                    MiscUtils.accepts(device.getName() + " " + address + " CommSocketBLEHR await bonding");
                                    bondWaitPending = true;
                                }
                            }
                        }, gatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED ? 1600 : 0);

                    } else {
                        MiscUtils.accepts(device.getName() + " " + address + " CommSocketBLEHR gatt connect failed");
                        gatt.disconnect();
                    }
                    break;

                case BluetoothProfile.STATE_DISCONNECTED:
                    MiscUtils.accepts(device.getName() + " " + address + " CommSocketBLEHR disconnected");
                    // Set before the posted close runs, so reads start failing at once and close2
                    // will not disconnect a second time.
                    disconnected = true;
                    handler.post(new Runnable() {
                        public void run() {
                            MiscUtils.accepts(device.getName() + " " + address + " CommSocketBLEHR gatt.close");
                            gatt.close();
                            synchronized (lock) {
                                // Wakes a waiting close2 after gatt.close, so close2 finds
                                // disconnected true and does not close gatt again.
                                lock.notify();
                            }
                            if (disconnectListener != null) {
                                disconnectListener.onDisconnected();
                            }
                        }
                    });

                    break;

                default:
                    MiscUtils.accepts(device.getName() + " " + address + " CommSocketBLEHR state changed state " + newState + " status " + status);
                    break;
            }
        }

        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptorr, int status) {
            String address = gatt.getDevice().getAddress();

            if (!device.getAddress().equals(address) || (descriptorr != descriptor)) {
                return;
            }
            MiscUtils.accepts(device.getName() + " " + address + " CommSocketBLEHR onDescriptorWrite status " + status);
            if (status == gatt.GATT_SUCCESS) {
                if (android.os.Build.VERSION.SDK_INT >= 21) {
                    // requestConnectionPriority exists only from API level 21.
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                }
            } else {
                // Each failure sleeps 200 ms on the callback thread and then writes the same
                // descriptor again, with no limit on attempts.
                if (descriptor != null) {
                    try {
                        Thread.sleep(200);
                    } catch (Exception ex) {
                    }
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }
            }
        }
    };


    /**
     * Starts the discovery deferred in onConnectionStateChange, but only when bondWaitPending is
     * set, gatt exists, the new state is bonded and the address matches gatt's device. The
     * parameter device shadows the field, and the message uses the field.
     */
    public void onBondStateChanged(BluetoothDevice device, int bondState, int prevBondState) {
        MiscUtils.accepts(this.device.getName() + " " + this.device.getAddress() + " CommSocketBLEHR onBondedStateChanged " + bondState + " / prev " + prevBondState);
        if (!bondWaitPending || (gatt == null)) {
            return;
        }
        if ((bondState != BluetoothDevice.BOND_BONDED) || (device == null) || !device.getAddress().equals(gatt.getDevice().getAddress())) {
            return;
        }
        bondWaitPending = false;
        gatt.discoverServices();
        MiscUtils.accepts(this.device.getName() + " " + gatt.getDevice().getAddress() + " CommSocketBLEHR onBondedStateChanged discoverServices");
    }


    @Override
    public void setDisconnectListener(DisconnectListener listener) {
        disconnectListener = listener;
    }

    @Override
    public boolean isConnected() {
        bondWaitPending = false;
        // Starts a GATT connection with autoConnect false and returns true at once; the real
        // outcome arrives through gattCallback. Each call replaces gatt with a new handle.
        gatt = device.connectGatt(context, false, gattCallback);
        MiscUtils.accepts(device.getName() + " " + gatt.getDevice().getAddress() + " CommSocketBLEHR Connect");
        return true;
    }

    /**
     * Always reports success, so ThrottledSender still calls onWriteComplete for requests that ask
     * for it.
     */
    @Override
    public boolean write(byte[] buffer) {
        // nothing is sent to the sensor
        return true;
    }

    /**
     * Disconnects and then waits up to 3 s for the disconnect callback to close gatt; without it,
     * gatt is closed here. It is dropped either way.
     */
    @Override
    public void close2() {
        // If disconnected is already true on entry, the posted disconnect runnable closes gatt, so
        // only the reference is dropped here.
        if (gatt != null) {
            if (!disconnected) { // we were disconnected by whom? Android or BT Hub?
                gatt.disconnect();
                MiscUtils.accepts(device.getName() + " " + device.getAddress() + " CommSocketBLEHR mBluetoothGatt.disconnect()");

                synchronized (lock) {
                    try {
                        // Returns early when the disconnect runnable notifies after closing gatt.
                        lock.wait(3000);
                    } catch (Exception e) {
                    }
                }
                // Still false means the callback did not arrive within 3000 ms, so gatt is closed
                // here instead.
                if (!disconnected) {
                    gatt.close();
                }
            }
            gatt = null;
        }
    }

    InputStream inputStream = new InputStream() {
        @Override
        public int available() {
            // Reports the size of the head record, timestamp included, without removing it;
            // returns 0 when the queue is empty or the head packet has no bytes.
            TimedPacket packet = receiveQueue.peek();
            if ((packet == null) || (packet.data == null) || (packet.data.length <= 0)) {
                return 0;
            }
            return packet.data.length + 8;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            // Once disconnected, every read fails, which ends a StreamReader loop through its
            // catch block.
            if (disconnected) {
                throw new IOException();
            }
            int read = 0;
            if (length > 0) { // read at most one packet
                TimedPacket packet = null;
                try {
                    // Waits at most 1000 ms; a timeout or an interruption leaves read at 0.
                    packet = receiveQueue.poll(1000, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                }
                if ((packet != null) && (packet.data != null) && (packet.data.length > 0)) {
                    read = packet.data.length + 8;
                    // The packet is already off the queue, so a length mismatch loses it. Example:
                    // a 2-byte value makes a 10-byte record, so length must be exactly 10.
                    // StreamReader asks for the smaller of available() and its free buffer space,
                    // so fewer than 10 free bytes throws here.
                    if (length != read) { // the caller must ask for exactly one record
                        throw new IOException();
                    }
                    // Writes the 8-byte timestamp first and then uses the returned offset for the
                    // value bytes.
                    offset = BinaryCodec.Writer.encodeLong(buffer, offset, packet.timestamp);
                    System.arraycopy(packet.data, 0, buffer, offset, packet.data.length);
                }
            }
            return read;
        }

        @Override
        public int read() {
            // single-byte reads are not supported
            return 0;
        }

        @Override
        public void close() {
        }
    };

    @Override
    public InputStream getInputStream() {
        return inputStream;
    }

    @Override
    public OutputStream getOutputStream() {
        // A plain StreamWriter would call write on this null and report onError; ThrottledSender
        // goes through write instead.
        return null;
    }

    @Override
    public boolean isReady() {
        // Always true, so ThrottledSender starts its loop even before discovery has finished.
        return true;
    }

    @Override
    public void reset() {
    }

    @Override
    public void flush() {
        // ThrottledSender calls this from requestStop.
        writeGate.cancel();
    }
}
