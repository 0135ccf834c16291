/*
 * A DataDevice with no packet listener that, once connected, sends command 5 and starts a thread
 * that waits up to 4000 ms on lock9, then disconnects and reports onTimeout to its Callback.
 */
package com.bravolix.hub.device;

import com.bravolix.hub.WebaApp;
import com.bravolix.hub.ble.Transport;

public class TimeoutDevice extends DataDevice {

    public interface Callback {
        void onTimeout(TimeoutDevice d);
    }

    Callback listener2; Object lock9;

    public TimeoutDevice(WebaApp app, DeviceAddress a, Transport t, Callback timeOutListener) {
        super(app,a,t,null);
        this.lock9 = new Object();
        this.listener2 = timeOutListener;
    }

    @Override
    public void setConnected(){

        // Goes through DataDevice.sendCommand, so only the byte 5 is sent.
        sendCommand((byte) 5);

        new Thread() {
            @Override
            public void run() {

                synchronized(lock9) {
                    try { lock9.wait(4000); } catch (Exception e) { }
                }

                disconnect();

                if(listener2!=null) {
                    listener2.onTimeout(TimeoutDevice.this);
                }
            }
        }.start();
    }
}
