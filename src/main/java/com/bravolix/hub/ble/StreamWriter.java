/*
 * Writes queued byte arrays to a Connection's output stream on a worker thread that the
 * constructor starts. enqueue blocks while 256 requests wait. doWork takes requests in order,
 * skips null or empty ones, and calls onWriteComplete with the token after each written request
 * that asked for it. Any exception closes the stream and runs onError on a new thread.
 */
package com.bravolix.hub.ble;

import com.bravolix.hub.util.WorkerThread;

import java.io.OutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class StreamWriter extends WorkerThread {

    public class WriteRequest {
        public byte[] data;
        public boolean ackRequired;
        public Object token;

        public WriteRequest(byte[] datax, boolean ackRequiredx,Object tokenn) {
            data = datax;
            ackRequired = ackRequiredx;
            token = tokenn;
        }
    }

    protected Connection connection;
    protected OutputStream output;
    protected ArrayBlockingQueue<WriteRequest> queue;

    public StreamWriter(Connection connectionn) {
        connection = connectionn;
        output = null;
        queue = new ArrayBlockingQueue<>(256);
        start();
    }

    @Override
    public void requestStop() {
        super.requestStop();
        if (output!=null) {
            try {
                output.close();
                output = null;
            } catch(Exception ex) {
            }
        }
        // An empty request wakes a doWork blocked in poll so that it sees running turned false.
        enqueue(null,false,null);
    }


    public void onWriteComplete(Object token) {
    }

    public void enqueue(byte[] data, boolean ackRequired, Object token) {
        try {
            // Blocks while the queue is full; an interrupted put drops the request.
            queue.put(new WriteRequest(data, ackRequired,token));
        } catch (Exception e) {
        }
    }

    public void onError() {
    }

    @Override
    public void doWork() {
        try {
            output = connection.getOutputStream();
            while (running) {
                // Returns null after 10 s without a request, and the loop then checks running
                // again.
                WriteRequest request = queue.poll(10000, TimeUnit.MILLISECONDS);
                if ((request != null) && (request.data != null) && (request.data.length > 0)) {
                    output.write(request.data);
                    if (request.ackRequired) {
                        onWriteComplete(request.token);
                    }
                }
            }
        } catch (Exception e) {
            if (output != null) { // make it be really stopped
                try {
                    output.close();
                    output = null;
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
