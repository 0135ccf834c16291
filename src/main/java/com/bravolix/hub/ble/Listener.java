/*
 * Callbacks for acknowledged writes by token, for received byte ranges and for errors, registered
 * through Transport.setListener.
 */
package com.bravolix.hub.ble;

public interface Listener {

    void onWriteComplete(Object token);

    void onData(byte[] data, int offset, int length);

    void onError();

}
