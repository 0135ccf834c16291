/*
 * Reads each incoming frame as an 8-byte header, decoded as a long sequence number, followed by
 * raw data, and forwards that data with command and source fixed at 0. Outgoing commands carry
 * only the command byte. Connecting uses a PingTask in place of the inherited handshake.
 */
package com.bravolix.hub.device;

import com.bravolix.hub.WebaApp;
import com.bravolix.hub.ble.Transport;
import com.bravolix.hub.util.BinaryCodec;

/**
 * Connection transport wrapper, Handles waba framing
 */
public class DataDevice extends HubDevice {

    public DataDevice(WebaApp app, DeviceAddress a, Transport t, Listener listener) {
        super(app,a,t,listener);
    }

    //-----------------------------------------------------------------------------------------------
    //Normal
    //-----------------------------------------------------------------------------------------------

    @Override
    public void onData(byte[] value, int offset, int length) {
        final int DATA_HEADER_SIZE = 8;

        // Example: length 12 gives a 4-byte payload; a frame of 8 bytes or fewer yields nothing
        // and is dropped.
        final int valueLen = length - DATA_HEADER_SIZE;

        if(value!=null && valueLen>0) {

            byte[] fwdData = new byte[valueLen];
            System.arraycopy(value, offset + DATA_HEADER_SIZE, fwdData, 0, valueLen);

            final byte fwdCmd = 0;
            final int fwdSource = 0;
            final long fwdSeq = BinaryCodec.Reader.decodeLong(value, offset);

            onPacket(fwdCmd, fwdData, fwdSource, fwdSeq);
        }
    }

    /**
     * Sends the command byte only
     */
    @Override
    public boolean sendCommand(byte command, byte[] value, boolean wait, Object marker) {

        // The value bytes are ignored; a missing transport or a failed send returns false.
        if(transport==null || !transport.send(new byte[] { command }, wait, marker) ) return false;
        return true;
    }

    /**
     * determines connection type
     */
    @Override
    protected void startNegotiation() {
        synchronized(lock) {
            stopChild();
            child = new PingTask(this);
            child.start();
        }
    }
}
