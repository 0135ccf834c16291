/*
 * Called by BleHeartRateConnection on its main-looper handler after gatt closes on disconnect.
 */
package com.bravolix.hub.ble;

public interface DisconnectListener {
    void onDisconnected();
}
