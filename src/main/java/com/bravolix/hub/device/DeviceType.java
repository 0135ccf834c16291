package com.bravolix.hub.device;

import com.bravolix.hub.util.Keyed;

/**
 * One registered kind of device (DeviceTypes.registerAll), keyed by its type id byte.
 */
public class DeviceType implements Keyed<Byte> {
    public final byte id;
    public final int nameRes;
    public final int fullNameRes;
    /** Short name; stored in workouts and looked up by DeviceTypes.findByName. */
    public final String name;
    public final String displayName;
    public final int minNumber;
    public final int maxNumber;
    public final int reserved1;
    public final int reserved2;
    /** Regex a Bluetooth device name must match (AppUtils.BluetoothUtils.isValidName). */
    public final String namePattern;
    /** Format of the name with a serial number, e.g. "OarPowerMeter%d". */
    public final String keyFormat;
    /** Format of the DFU name with a serial number, e.g. "DfuOPM%d". */
    public final String uuidFormat;

    public DeviceType(byte id, int nameRes, int fullNameRes, String name, String displayName,
                      int minNumber, int maxNumber, int reserved1, int reserved2,
                      String namePattern, String keyFormat, String uuidFormat) {
        this.id = id;
        this.nameRes = nameRes;
        this.fullNameRes = fullNameRes;
        this.name = name;
        this.displayName = displayName;
        this.minNumber = minNumber;
        this.maxNumber = maxNumber;
        this.reserved1 = reserved1;
        this.reserved2 = reserved2;
        this.namePattern = namePattern;
        this.keyFormat = keyFormat;
        this.uuidFormat = uuidFormat;
    }

    @Override
    public Byte getKey() {
        return id;
    }

    public boolean isType(byte typeId) {
        return id == typeId;
    }

    /** Same type: equal ids. */
    public boolean matches(DeviceType that) {
        return that != null && id == that.id;
    }
}
