/*
 * Checks parsed advertising records for the 16-bit service code 0x180D and, as a scan listener,
 * calls onTargetFound for each scan event whose payload contains it; BeaconMatcher reuses the
 * static check.
 */
package com.bravolix.hub.app.BT;

import android.bluetooth.BluetoothDevice;

import com.bravolix.hub.WebaApp;
import com.bravolix.hub.app.DeviceManager;
import com.bravolix.hub.util.BinaryCodec;
import com.bravolix.hub.util.IntBitSet;
import com.bravolix.hub.util.MiscUtils;
import com.bravolix.hub.util.PacketBuffer;

import java.util.List;

public class DeviceCodeScanner implements WebaApp.Listener {

    public static boolean hasTargetCode(List<AdvertisingRecord> records) {
        for (AdvertisingRecord record : records) {
            String dataString = record.type + ": " + MiscUtils.toHex(record.data, true);
            MiscUtils.accepts(dataString);

            switch (record.type) {
                // lists of 16-bit service UUIDs
                case 2:
                case 3:
                    PacketBuffer pb = new PacketBuffer(record.data);
                    // Each UUID takes two bytes, and an odd trailing byte is ignored, so 5 data
                    // bytes give 2 codes.
                    int codeCount = pb.data.length / 2;
                    for (int i = 0; i < codeCount; i++) {
                        int code = BinaryCodec.Reader.readUnsignedShort(pb);
                        if (code == 0x180D) return true;
                    }
                    break;
            }
        }

        return false;
    }

    public void onTargetFound(BluetoothDevice device) {}

    @Override public void onEvent(IntBitSet flags, Object data) {
        // Only events carrying flag 13 are handled; their data is cast to a
        // DeviceManager.DeviceMessage.
        if (!flags.contains(13)) return;

        DeviceManager.DeviceMessage msg = (DeviceManager.DeviceMessage)data;
        BluetoothDevice dev = msg.device;

        List<AdvertisingRecord> records = null;

        // A malformed payload throws during parsing; records stays null and the event is dropped.
        // There is no state check, so the same device can be reported on every advertisement.
        try { records = AdvertisingRecord.parse(msg.payload); }
        catch (Exception ex) {}

        if (records != null && hasTargetCode(records)) {
            onTargetFound(dev);
        }
    }
}
