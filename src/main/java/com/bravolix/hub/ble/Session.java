package com.bravolix.hub.ble;

/**
 * Client session interface
 */
public interface Session {
    /**
     * BleHeartRateConnection.write sends nothing and always returns true.
     */
    boolean write(byte[] buffer);// returns false on error
    boolean isReady();
    void reset();
    void flush();
}
