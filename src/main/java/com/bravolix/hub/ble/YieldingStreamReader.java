/*
 * StreamReader whose onIdle yields the thread after each accepted read, giving other threads a
 * turn between reads.
 */
package com.bravolix.hub.ble;

import com.bravolix.hub.util.PacketBuffer;

public class YieldingStreamReader extends StreamReader {
    public YieldingStreamReader(Connection connectionn, PacketBuffer bufferr) {
        super(connectionn,bufferr);
    }

    @Override
    public void onIdle() {
        super.onIdle();
        Thread.yield();
    }
}
