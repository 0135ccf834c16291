/*
 * Waits once, up to 8000 ms by default, for any incoming data; the first packet completes the
 * connection and is then relayed to the owner, so it reaches the device as well.
 */
package com.bravolix.hub.device;

public class ForwardTask extends PollTask {

    public ForwardTask(BaseDevice owner) {
        this(owner,1,8000/*ms*/);
    }

    public ForwardTask(BaseDevice owner, int count, long interval/*ms*/) {
        super(owner,count,interval);
    }

    @Override
    public void onData(byte[] value, int offset, int length){
        complete();
        owner.onData(value, offset, length); //relay packet
    }

    @Override
    public boolean isReady(BaseDevice d){
        return false;
    }
}
