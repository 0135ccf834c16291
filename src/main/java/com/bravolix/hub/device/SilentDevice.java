/*
 * Receive-only variant of HubDevice: each frame's 8-byte header is decoded as a sequence number
 * and the rest is forwarded as payload with command and source 0, while every outgoing command is
 * refused. Connecting uses a ForwardTask, so the device is marked connected once the first packet
 * arrives within its wait, and that packet is delivered as well.
 */
package com.bravolix.hub.device;

import com.bravolix.hub.WebaApp;
import com.bravolix.hub.ble.Transport;
import com.bravolix.hub.util.BinaryCodec;

/**
 * Connection transport wrapper
 */
public class SilentDevice extends HubDevice {

    //-----------------------------------------------------------------------------------------------
    //Constructor
    //-----------------------------------------------------------------------------------------------

    public SilentDevice(WebaApp app, DeviceAddress address, Transport transport, Listener listener) {
        super(app,address,transport,listener);
    }

    //-----------------------------------------------------------------------------------------------
    //Normal
    //-----------------------------------------------------------------------------------------------

    /**
     * Handles incoming packet
     */
    @Override
    public void onData(byte[] data, int offset, int length) {
        final int DATA_HEADER_SIZE = 8;

        // Example: length 20 forwards 12 bytes; frames of 8 bytes or fewer are dropped.
        final int dataLen = length - DATA_HEADER_SIZE;

        if(data!=null && dataLen>0) {

            byte[] fwdData = new byte[dataLen];
            System.arraycopy(data, offset + DATA_HEADER_SIZE, fwdData, 0, dataLen);

            final byte fwdCmd = 0;
            final int fwdSource = 0;
            final long fwdSeq = BinaryCodec.Reader.decodeLong(data, offset);

            onPacket(fwdCmd, fwdData, fwdSource, fwdSeq);

        }
    }

    //-----------------------------------------------------------------------------------------------
    //Overrides
    //-----------------------------------------------------------------------------------------------

    /**
     * doesn't allow commands out
     */
    @Override
    public boolean sendCommand(byte command, byte[] value, boolean confirm, Object marker) {
        // Also covers the short sendCommand forms, since they call this method.
        return false;
    }

    /**
     * Starts protocol handshake
     */
    @Override
    protected void startNegotiation() {
        synchronized(lock) {
            stopChild();
            child = new ForwardTask(this);
            child.start();
        }
    }
}
