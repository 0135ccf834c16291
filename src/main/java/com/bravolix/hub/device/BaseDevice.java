/*
 * Wraps a Transport for one addressed device and tracks its connection in the byte state: 0 at
 * construction, 1 while connecting, 2 after a failure or disconnect, and 3 once connected. The
 * constructor registers the device as the transport's listener, so transport events arrive here,
 * and disconnect removes that registration. A null transport is allowed: sends report success and
 * connect marks the device connected at once. Subclasses override the data, connect and state
 * callbacks to add framing and handshakes.
 */
package com.bravolix.hub.device;

import com.bravolix.hub.ble.Transport;
import com.bravolix.hub.util.MiscUtils;

/**
 * Connection transport wrapper
 */
public class BaseDevice implements DeviceLink {

    //-----------------------------------------------------------------------------------------------
    //Data
    //-----------------------------------------------------------------------------------------------

    public final DeviceAddress address;
    public final Transport transport;

    public byte state;

    //-----------------------------------------------------------------------------------------------
    //Constructor
    //-----------------------------------------------------------------------------------------------

    public BaseDevice(DeviceAddress a, Transport t) {
        this.state = 0;
        this.address = a;
        this.transport = t;

        if (this.transport != null) {
            this.transport.setListener(this);
        }
    }

    public DeviceAddress getAddress(){
        return address;
    }

    //-----------------------------------------------------------------------------------------------
    //Normal
    //-----------------------------------------------------------------------------------------------


    @Override
    public void onWriteComplete(Object marker) {
    }

    /**
     * Sends data
     */
    public boolean send(byte[] value, boolean wait, Object marker) {
        return (transport!=null ? transport.send(value,wait,marker) : true);
    }


    /**
     * Connect
     */
    public boolean connect()
    {
        state=1;
        // The transport's connect result chooses between state 3, set through setConnected so
        // subclass hooks run, and state 2.
        if(transport==null || transport.connect()) setConnected();
        else{
            state=2;
            return false;
        }
        return true;
    }

    //-----------------------------------------------------------------------------------------------
    //Connection Listener
    //-----------------------------------------------------------------------------------------------

    @Override
    public void onData(byte[] value, int offset, int length) {}

    @Override
    public void onError() {
        disconnect();
    }

    /**
     * Disconnects
     */
    public boolean disconnect() {
        // A second call, or a call after a failed connect, returns false without touching the
        // transport.
        if(state==2) return false;
        if(transport!=null) transport.setListener(null);
        state=2;
        // True when there is no transport or the transport reports ready; otherwise false,
        // although the state is already 2 either way.
        if(transport==null || transport.isReady()) return(true);
        return(false);
    }

    public void setConnected(){
        state=3;
    }

    public void onConnectFailed(){
        MiscUtils.accepts("Device.OnFailedToConnect()");
        disconnect();
    }
}
