/*
 * Reads a Connection's input stream on a daemon worker thread that the constructor starts, appends
 * the bytes to a shared PacketBuffer and offers the held range to onData. Subclasses override
 * onData, onError and onIdle. When onData returns true the buffer is emptied; when it returns
 * false the bytes stay so later reads extend them. Any exception closes the stream and calls
 * onError on a new thread.
 */
package com.bravolix.hub.ble;

import com.bravolix.hub.util.PacketBuffer;
import com.bravolix.hub.util.WorkerThread;

import java.io.InputStream;

public class StreamReader extends WorkerThread {
    protected PacketBuffer buffer;
    protected Connection connection;
    protected InputStream input;
    /**
     * requestStop notifies this monitor to cut short the 200 ms wait taken when nothing is
     * available.
     */
    protected final Object lock8;

    public StreamReader(Connection connectionn, PacketBuffer bufferr) {
        setDaemon(true);
        connection = connectionn;
        buffer = bufferr;
        input = null;
        lock8 = new Object();
        start();
    }

    @Override
    public void requestStop() {
        super.requestStop();
        synchronized (lock8) {
            lock8.notify();
        }
    }

    public boolean onData(byte[] data, int offset, int length) {
        return true;
    }

    public void onError() {
    }

    public void onIdle() {
    }

    @Override
    public synchronized void markFinished() {
        if (input != null) {
            try {
                input.close();
                input = null;
            } catch (Exception ex) {
            }
        }
        super.markFinished();
    }

    @Override
    public void doWork() {
        try {
            int destOffset;
            int destLength;
            int actualRead;
            input = connection.getInputStream();
            while (running) {
                int available = input.available(); 
                if (available > 0) {
                    // New bytes go after the held ones, which span position to position + mark.
                    // Example: a 64-byte buffer with position 0, mark 10 and 10 bytes available
                    // reads into bytes 10 to 19 and leaves mark at 20.
                    destOffset = buffer.position + buffer.mark;
                    destLength = buffer.data.length - destOffset;
                    // A full buffer discards everything held and starts again at 0.
                    if (destLength == 0) {
                        destOffset = 0;
                        destLength = available;
                        buffer.position = 0;
                        buffer.mark = 0;
                    } else if (destLength > available) {
                        destLength = available;
                    }
                    // With BleHeartRateConnection, a read shorter than the waiting record throws,
                    // which ends this loop through the catch block.
                    actualRead = input.read(buffer.data, destOffset, destLength);
                    if (actualRead > 0) { // accept data
                        buffer.mark += actualRead;
                        try {
                            if (onData(buffer.data, buffer.position, buffer.mark)) {
                                buffer.position = 0;
                                buffer.mark = 0;
                            }
                            onIdle();
                        } catch (Exception e) {
                            // Exceptions from the hooks are printed and do not stop reading.
                            e.printStackTrace();
                        }
                    }
                } else {
                    synchronized (lock8) { // a short wait
                        lock8.wait(200);
                    }
                }
            }
        } catch (Exception e) {
            if (input != null) { // make it be really stopped
                try {
                    input.close();
                    input = null;
                } catch (Exception ex) {
                }
            }
            new Thread() {
                @Override
                public void run() {
                    onError();
                }
            }.start();
        }
    }
}
