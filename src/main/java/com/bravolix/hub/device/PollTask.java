/*
 * Runs on a worker thread as a temporary transport listener for a device: doWork calls isReady up
 * to count times, waiting interval ms between calls, and subclasses complete the task from isReady
 * or from onData. complete hands the transport back to the device and marks it connected; if the
 * worker finishes first, markFinished hands it back and reports a failed connect instead. state
 * records the outcome: 0 pending, 1 failed, 2 completed.
 */
package com.bravolix.hub.device;

import com.bravolix.hub.ble.Listener;
import com.bravolix.hub.ble.ProtocolSession;
import com.bravolix.hub.util.WorkerThread;

/** periodically checks if device is connected
 * if yes terminates with device link ready
 */
public class PollTask extends WorkerThread implements Listener {

    //---------------------------------------------------------------------------------------------
    //Data
    //---------------------------------------------------------------------------------------------

    protected BaseDevice owner;

    /**
     * lock10 is the monitor the worker waits on between polls, so requestStop can wake it early.
     */
    protected final Object lock10; protected long interval; protected int count;

    protected byte state; protected boolean connected;

    //---------------------------------------------------------------------------------------------
    //Constructor
    //---------------------------------------------------------------------------------------------

    public PollTask(BaseDevice owner, int count, long interval/*ms*/) {
        super();

        this.owner = owner;

        this.state = 0;

        this.count=count;
        this.interval=interval;

        lock10 = new Object();

        // The owner must have a transport; from here on its events reach this task instead of the
        // device.
        this.owner.transport.setListener(this);
        // True only when the transport's exact class is ProtocolSession; subclasses do not match.
        this.connected = (this.owner.transport.getClass()== ProtocolSession.class);
    }

    //---------------------------------------------------------------------------------------------
    //Overrides
    //---------------------------------------------------------------------------------------------

    @Override
    public void requestStop() {
        super.requestStop();

        if(interval>0) {
            synchronized(lock10) { lock10.notify(); } //resume earlier
        }
    }

    //---------------------------------------------------------------------------------------------
    //Overridable Events
    //---------------------------------------------------------------------------------------------

    @Override
    public void onWriteComplete(Object marker) {}

    @Override
    public void onData(byte[] value, int offset, int length) {}

    public boolean isReady(BaseDevice d){  return false; }

    @Override
    public void onError() {
        owner.transport.setListener(owner);
        owner.onError();
    }

    //---------------------------------------------------------------------------------------------
    //Worker
    //---------------------------------------------------------------------------------------------

    protected void complete(){
        synchronized(this) {
            // Once markFinished has chosen failure, a late reply no longer marks the device
            // connected; this block and markFinished share the same monitor.
            if(state==1) return;
            state=2;
        }
        markConnected();
        requestStop();
    }

    public void markConnected(){
        owner.transport.setListener(owner);
        owner.setConnected();
    }

    public void fail(){
        owner.transport.setListener(owner);
        owner.onConnectFailed();
    }

    @Override
    public synchronized void markFinished(){

        if(state==0){ state = 1;
            // fail runs on its own thread, so onConnectFailed and the disconnect it triggers run
            // outside this synchronized method.
            new Thread() {
                @Override
                public void run() {
                    fail();
                }
            }.start();
        }

        super.markFinished();
    }

    @Override
    public void doWork(){

        // Post-decrement: a count of 4 gives four isReady calls.
        while(running && count-->0) {

            if(isReady(owner)){
                complete();
                break;
            }

            if(interval>0) {
                // Interruptions and other exceptions during the wait are ignored, and the loop
                // goes on to the next poll.
                synchronized(lock10) { try { lock10.wait(interval); } catch (Exception e) {} }
            }
        }
    }
}
