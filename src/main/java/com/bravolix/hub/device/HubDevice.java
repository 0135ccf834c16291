/*
 * Wraps the transport of a hub or power meter device, splitting each incoming frame into command
 * group, payload, source and sequence number and passing them to an optional Listener together
 * with connection, error and write-completion events. A frame starts with an 8-byte header whose
 * sequence is decoded as a long, followed by a source byte, a command byte and the payload;
 * command group -14 frames are gathered by a PacketFramer into one packet. Connecting starts a
 * PollTask child, a HandshakeTask by default, which holds the transport's listener until it marks
 * the device connected or failed.
 */
package com.bravolix.hub.device;

import android.bluetooth.BluetoothDevice;

import com.bravolix.hub.WebaApp;
import com.bravolix.hub.app.AppUtils;
import com.bravolix.hub.app.stroke.ForceModel;
import com.bravolix.hub.ble.BluetoothLink;
import com.bravolix.hub.ble.DisconnectListener;
import com.bravolix.hub.ble.PacketFramer;
import com.bravolix.hub.ble.ProtocolSession;
import com.bravolix.hub.ble.Transport;
import com.bravolix.hub.util.BinaryCodec;
import com.bravolix.hub.util.MiscUtils;

/**
 * Connection transport for pm or hub device
 */
public class HubDevice extends BaseDevice {

    public static interface Listener {
        public void onPacket(HubDevice d, byte cmdGroup, byte[] data, int source, long marker); //connection and data packets
        public void onError(HubDevice d);
        public void onConnected(HubDevice d);
        public void onConnectFailed(HubDevice d);
        public void onWriteComplete(HubDevice d, Object marker); //marks a write command being done
    }

    //-----------------------------------------------------------------------------------------------
    //Events
    //-----------------------------------------------------------------------------------------------

    protected Listener listener;

    //-----------------------------------------------------------------------------------------------
    //Data
    //-----------------------------------------------------------------------------------------------

    public ForceModel profile;

    /**
     * Starts at -1, so checkVersion fails for any non-negative version until this is set.
     */
    public int protocolVersion;
    public boolean versionOk;
    public int lastSeq;
    public int retries;

    public WebaApp app;
    private PacketFramer pendingPacket;
    /**
     * The running negotiation task, or null; replaced and stopped only while holding lock.
     */
    protected PollTask child;
    protected final Object lock;

    //-----------------------------------------------------------------------------------------------
    //Constructor
    //-----------------------------------------------------------------------------------------------

    public HubDevice(WebaApp app, DeviceAddress address, Transport transport, Listener listener) {
        super(address,transport);

        this.app = app;
        this.listener = listener;
        this.child = null;

        this.lock = new Object();

        this.protocolVersion = -1;
        this.versionOk = false;
        this.lastSeq = -1;
        this.retries = -1;

        // The force model follows the mode category current at construction time.
        this.profile = ForceModel.create(AppUtils.DeviceModes.typeCategory);

        this.pendingPacket=null;
    }

    //-----------------------------------------------------------------------------------------------
    //Events
    //-----------------------------------------------------------------------------------------------

    public void onPacket(byte cmdGroup, byte[] data, int source, long marker) {
        if (listener != null) {
            listener.onPacket(this,cmdGroup, data, source, marker);
        }
    }

    /**
     * Passes a Bluetooth state change through to the transport only when it is a BluetoothLink;
     * other transports never see it.
     */
    public void onBluetoothEvent(BluetoothDevice bluetoothGatt, int status, int newState) {
        //pass to transport for listening
        if(transport!=null && transport instanceof BluetoothLink){
            ((BluetoothLink)transport).onDeviceEvent(bluetoothGatt, status, newState);
        }
    }

    public void onEvent(DisconnectListener discon) {
        //pass to transport for listening
        if(transport!=null && transport instanceof BluetoothLink){
            ((BluetoothLink)transport).setDisconnectListener(discon);
        }
    }

    @Override
    public void onWriteComplete(Object marker) {
        super.onWriteComplete(marker);

        if (listener != null) listener.onWriteComplete(this, marker);
    }

    //-----------------------------------------------------------------------------------------------
    //Normal
    //-----------------------------------------------------------------------------------------------

    /**
     * Handles incoming packet
     */
    @Override
    public void onData(byte[] value, int offset, int length) {
        super.onData(value, offset, length);
        if(value!=null) {

            final int DATA_HEADER_SIZE = 8;

            byte cmdGroup;
            byte[] payload;
            int source;
            long seq;

            if(transport.getClass()== ProtocolSession.class) {

                AppUtils.BitOps.Bits temp=null;
                cmdGroup = temp.extractBits(value,offset);

                // For a ProtocolSession transport the whole buffer is the payload, and source and
                // sequence are 0.
                payload = value;
                source = 0;
                seq = 0;

            }else {

                int frameStart = offset + DATA_HEADER_SIZE;//skip waba header

                // The command byte sits right after the source byte that starts the frame.
                cmdGroup = value[frameStart + 1];

                //multi-frame packet
                if (cmdGroup == -14) {

                    // A packet spread over several -14 frames keeps one PacketFramer between calls
                    // until it completes or a frame fails to decode.
                    if (pendingPacket == null) pendingPacket = new PacketFramer();

                    if (pendingPacket.decode(value, frameStart)) {

                        if (!pendingPacket.isComplete()) return;//waits for next frame

                        // The packet is delivered with the sequence number of its last frame.
                        onPacket(new Byte(pendingPacket.commandCode), pendingPacket.payload,
                                pendingPacket.sourceId, BinaryCodec.Reader.decodeLong(value, offset));
                    }

                    // Reached after a completed packet or a decode failure; either way the next
                    // -14 frame starts a new packet.
                    pendingPacket = null;//free frame for next use
                    return;
                }

                // Example: length 13 gives a 3-byte payload copied from frameStart + 2; length 10
                // gives a null payload, and anything under 10 is dropped.
                int payLoadSize = length - DATA_HEADER_SIZE - 2;//skip frame source and command bytes
                if(payLoadSize<0) return;

                payload = null;
                if (payLoadSize > 0) {
                    payload = new byte[payLoadSize];
                    System.arraycopy(value, frameStart + 2, payload, 0, payLoadSize);
                }

                // Masked so the source reads as 0 to 255, not as a negative number.
                source = value[frameStart] & 0xff;
                seq = BinaryCodec.Reader.decodeLong(value, offset);
            }

            onPacket(cmdGroup, payload, source, seq);
        }
    }


    public boolean sendCommand(byte command, byte[] value, boolean wait, Object marker) {

        if (transport == null) {
            return false;
        }

        int payloadSize = (value != null ? value.length : 0);

        // Payloads over 18 bytes are split by PacketFramer.encode, which sends through the
        // transport itself.
        if (payloadSize > 18) {//requires multi-frame encoding

            if (!PacketFramer.encode(command, value,wait, marker, transport)) return false;

        } else {//regular frame unchanged

            // Single frame: byte 0 is left 0, byte 1 holds the command and the payload follows, so
            // a 3-byte value gives a 5-byte frame.
            byte[] data = new byte[payloadSize+2];
            data[1] = command;

            if (payloadSize > 0) System.arraycopy(value, 0, data, 2, payloadSize );

            if(!transport.send(data,wait,marker)) return false;
        }

        return(true);
    }

    /**
     * Both short forms send without waiting and without a marker, through whichever sendCommand
     * override the class has.
     */
    public boolean sendCommand(byte command) { return sendCommand(command, null, false, null); }
    public boolean sendCommand(byte command, byte[] value) { return sendCommand(command, value, false, null); }

    public boolean checkVersion(int v) {
        // Stores the result in versionOk as well as returning it.
        return versionOk =(protocolVersion>=v);
    }

    /**
     * Connects
     */
    @Override
    public boolean connect(){
        MiscUtils.accepts("Device.Connect");
        boolean connected = true;
        state=1;
        if(transport!=null) {
            // On success state stays 1; the negotiation task later calls setConnected, or
            // onConnectFailed through markFinished.
            if (transport.connect()) startNegotiation();
            else{
                state=2;
                connected = false;
            }
        } else {
            // Without a transport the device counts as connected at once and the listener hears
            // onConnected.
            setConnected();
        }
        MiscUtils.accepts("Device.Connect Done");
        return connected;
    }


    //-----------------------------------------------------------------------------------------------
    //Overrides
    //-----------------------------------------------------------------------------------------------

    /**
     * Disconnects
     */
    @Override
    public boolean disconnect() {
        // The task is stopped first so it cannot later hand the transport back to this device or
        // mark it connected after the listener has been detached.
        stopChild();
        return super.disconnect();
    }

    @Override
    public void setConnected(){
        super.setConnected();
        // The state is already 3 when the listener is notified.
        if (listener != null) listener.onConnected(this);
    }

    @Override
    public void onError(){
        super.onError();
        // The parent disconnects first, which also stops the child task.
        if (listener != null) listener.onError(this);
    }

    @Override
    public void onConnectFailed(){
        super.onConnectFailed();
        if (listener != null) listener.onConnectFailed(this);
    }

    //-----------------------------------------------------------------------------------------------
    //WorkerThread
    //-----------------------------------------------------------------------------------------------


    /**
     * Starts protocol handshake
     */
    protected void startNegotiation() {
        synchronized(lock) {
            // Any earlier task is stopped before the new one installs itself as the transport's
            // listener in its constructor.
            stopChild();
            this.child = new HandshakeTask(app, this);
            this.child.start();
        }
    }

    protected void stopChild(){
        synchronized(lock) {
            if(child!=null){
                this.child.stopAndWait();
                this.child = null;
            }
        }
    }

    public String getName() {
        // An empty string for a missing or non-Bluetooth transport.
        if(transport==null || !(transport instanceof BluetoothLink)) return "";
        return(((BluetoothLink)transport).getAddress());
    }
}
