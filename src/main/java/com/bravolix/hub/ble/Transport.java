/*
 * Frame sink for PacketFramer.encode: send returns false on failure, which aborts the remaining
 * frames.
 */
package com.bravolix.hub.ble;

public interface Transport {

    void setListener(Listener listener);

    boolean send(byte[] data, boolean ackRequired, Object token);

    boolean connect();

    boolean isReady();

}
