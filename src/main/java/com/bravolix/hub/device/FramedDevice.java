/*
 * Frames traffic with a 3-byte header: byte 0 holds the total frame length, byte 1 the character
 * 'x' and byte 2 the command, followed by the payload. onData strips that header and hands command
 * and payload to onPacket, which passes them on to the optional Listener along with write
 * completions and errors. sendCommand builds the same layout for outgoing data. Sending,
 * connecting and onData call the transport without null checks, so this class needs a transport.
 */
package com.bravolix.hub.device;

import com.bravolix.hub.app.AppUtils;
import com.bravolix.hub.ble.ProtocolSession;
import com.bravolix.hub.ble.Transport;

/**
 * Connection transport wrapper. Handles waba framing
 */
public class FramedDevice extends BaseDevice {

    //-----------------------------------------------------------------------------------------------
    //Events
    //-----------------------------------------------------------------------------------------------

    public interface Listener {
        void onPacket(FramedDevice d, byte command, byte data[]); //connection or data packets
        void onError(FramedDevice d);
        void onWriteComplete(FramedDevice d, Object marker); //marks a write command being done
    }

    //-----------------------------------------------------------------------------------------------
    //Data
    //-----------------------------------------------------------------------------------------------

    private Listener listener;

    //-----------------------------------------------------------------------------------------------
    //Constructor
    //-----------------------------------------------------------------------------------------------

    public FramedDevice(DeviceAddress address, Transport t, Listener listener) {
        super(address,t);
        // May be null; every callback checks it before use.
        this.listener = listener;
    }

    //-----------------------------------------------------------------------------------------------
    //Events
    //-----------------------------------------------------------------------------------------------

    /**
     * Handles packets
     */
    public void onPacket(byte command, byte[] data) {
        if (listener != null) {
            listener.onPacket(this, command, data);
        }
    }


    @Override
    public void onWriteComplete(Object marker) {
        super.onWriteComplete(marker);

        if(listener!=null) listener.onWriteComplete(this,marker);
    }

    /**
     * Handles incoming packet
     */
    @Override
    public void onData(byte[] data, int offset, int length) {
        super.onData(data, offset, length);
        if (data != null) {

            byte cmd;
            byte[] payload;

            if(transport.getClass()== ProtocolSession.class) {

                AppUtils.BitOps.Bits temp=null;
                cmd = temp.extractBits(data,offset);

                // For a ProtocolSession transport the whole buffer, header included, is passed on
                // as the payload.
                payload = data;

            }else {
                final int DATA_HEADER_SIZE = 3;

                int payLoadSize = length - DATA_HEADER_SIZE;
                // Frames shorter than the header are dropped.
                if(payLoadSize < 0) return;

                // A header-only frame gives a null payload, not an empty array. Example: length 5
                // at offset 0 gives command data[2] and a 2-byte payload from data[3].
                payload = null;
                if (payLoadSize > 0) {
                    payload = new byte[payLoadSize];
                    System.arraycopy(data, offset + DATA_HEADER_SIZE, payload, 0, payLoadSize);
                }

                cmd = data[offset + 2];
            }

            onPacket(cmd, payload);
        }
    }


    /**
     * Sends data
     */
    public boolean sendCommand(byte command, byte[] value, boolean wait, Object marker) {

        byte[] data;
        int size = value != null ? value.length : 0;

        //new framing
        data = new byte[3 + size];
        // Example: a 4-byte value gives a 7-byte frame with 7 in byte 0; the total length is held
        // in a single byte.
        data[0] = (byte) data.length;
        data[1] = 'x';
        data[2] = command;
        if (size > 0) System.arraycopy(value, 0, data, 3, size);

        return transport.send(data,wait,marker);
    }

    //-----------------------------------------------------------------------------------------------
    //Overrides
    //-----------------------------------------------------------------------------------------------

    @Override
    public boolean connect() {
        // Unlike the parent, success sets state 3 directly without calling setConnected.
        state = 1;
        if(transport.connect()){
            state = 3;
        } else {
            state=2;
            return false;
        }

        return true;
    }

    public boolean sendQuick(byte command, byte[] value) {
        return sendCommand(command, value, false, null);
    }

    @Override
    public void onError() {
        // The parent disconnects first, so the listener hears of the error after the transport
        // listener is detached and state is 2.
        super.onError();
        if(listener!=null) listener.onError(this);
    }

    /**
     * Disconnects
     */
    @Override
    public boolean disconnect() {

        return super.disconnect();
    }


}
