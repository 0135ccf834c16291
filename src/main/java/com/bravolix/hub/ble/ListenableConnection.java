/*
 * Connection that accepts a DisconnectListener; BleHeartRateConnection keeps only the latest one
 * set.
 */
package com.bravolix.hub.ble;

public interface ListenableConnection extends Connection {
    void setDisconnectListener(DisconnectListener listener);
}
