/*
 * Byte-stream link used by the readers and writers; implementations in this package may return
 * null streams.
 */
package com.bravolix.hub.ble;

import java.io.InputStream;
import java.io.OutputStream;

public interface Connection {
    boolean isConnected();
    void close2();
    InputStream getInputStream();
    OutputStream getOutputStream();
}
