/*
 * Sends the single byte 7 to the device up to four times, 1000 ms apart, and completes the
 * connection on the first incoming data, which is not relayed.
 */
package com.bravolix.hub.device;

public class PingTask extends PollTask {

    public PingTask(BaseDevice owner) {
        this(owner,4,1000/*ms*/);
    }

    public PingTask(BaseDevice owner, int count, long interval/*ms*/) {
        super(owner,count,interval);
    }

    @Override
    public void onData(byte[] value, int offset, int length){
        complete();
    }

    @Override
    public boolean isReady(BaseDevice d){
        d.send(new byte[]{7},false,null);
        return false;
    }
}
