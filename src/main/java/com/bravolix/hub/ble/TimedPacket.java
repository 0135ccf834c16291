/*
 * Pairs received bytes with the timestamp taken when BleHeartRateConnection queued them.
 */
package com.bravolix.hub.ble;

public class TimedPacket {
    public byte[] data;
    public long timestamp;

    public TimedPacket(byte[] datax, long timestampp) {
        data = datax;
        timestamp = timestampp;
    }
}
