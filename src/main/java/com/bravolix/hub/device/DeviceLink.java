package com.bravolix.hub.device;

import com.bravolix.hub.ble.Listener;

/**
 * Receives events of a device transport
 */
public interface DeviceLink extends Listener {
}
