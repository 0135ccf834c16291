/*
 * StreamWriter variant that sends through the connection's Session.write instead of an output
 * stream, sleeping so that consecutive sends start at least 70 ms apart. The connection must also
 * implement Session.
 */
package com.bravolix.hub.ble;

import com.bravolix.hub.util.MiscUtils;

import java.util.concurrent.TimeUnit;

public class ThrottledSender extends StreamWriter {

    protected long lastSendTime;

    public ThrottledSender(Connection connectionn) {
        super(connectionn);
        // Starts 70 ms in the past so the first send does not wait.
        lastSendTime = System.nanoTime() - 70*1000000;
    }

    private void throttle() {
        long deltaTimeNs = System.nanoTime() - lastSendTime;
        if (deltaTimeNs < 0) { // clamp negative elapsed time
            deltaTimeNs = 0;
        }
        final long minDeltaNs = 70*1000000; // >70 ms
        if (deltaTimeNs < minDeltaNs) {
            try {
                // Example: 30 ms after the last send it sleeps 40 ms; the clamp keeps the sleep at
                // 70 ms or less.
                Thread.sleep((minDeltaNs - deltaTimeNs) / 1000000);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void requestStop() {
        super.requestStop();
        ((Session)connection).flush();
        // A second empty request after the session flush, which also wakes a blocked poll.
        enqueue(null,false,null);
    }

    public void doWork() {
        try {
            Session session = (Session) connection;
            // If the session is not ready at start, doWork ends without taking any requests.
            if (running && session.isReady()) {
                while (running) {
                    WriteRequest request = queue.poll(10000, TimeUnit.MILLISECONDS);
                    if ((request != null) && (request.data != null) && (request.data.length > 0)) {
                        throttle();
                        if (session.write(request.data)) {
                            if (request.ackRequired) {
                                onWriteComplete(request.token);
                            }
                        }
                        // Updated even when write fails, so failed sends also count toward the
                        // spacing.
                        lastSendTime = System.nanoTime();
                    }
                }
            }
        } catch (Exception e) {
            MiscUtils.accepts("CommSocketBLEThreadSender " + e.getMessage());
            new Thread() {
                @Override
                public void run() {
                    onError();
                }
            }.start();
        }
    }
}
