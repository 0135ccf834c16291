/*
 * Keeps a Serial Port Profile link to a Bluetooth device and sends it framed status text. connect
 * replaces any existing FramedDevice with a new RFCOMM session and, on success, sends a status
 * update at once. App events 24 and 25 trigger further status updates. A transport error on the
 * current connection drops it and resumes the StatusPoller. The poller calls connect in a loop: it
 * pauses after a success and waits 1.5 s after a failure. The synchronized methods share the
 * connection field.
 */
package com.bravolix.hub.app;

import android.bluetooth.BluetoothDevice;

import com.bravolix.hub.WebaApp;
import com.bravolix.hub.ble.FramedSession;
import com.bravolix.hub.ble.RfcommClientSocket;
import com.bravolix.hub.device.DeviceAddress;
import com.bravolix.hub.device.DeviceType;
import com.bravolix.hub.device.FramedDevice;
import com.bravolix.hub.util.IntBitSet;
import com.bravolix.hub.util.WorkerThread;

import java.util.UUID;

public class SensorConnector implements WebaApp.Listener, FramedDevice.Listener {

  protected WebaApp app;
  protected BluetoothDevice device;
  protected FramedDevice connection;
  protected StatusPoller worker;

  @Override
  public void onError(FramedDevice connection) {
    // Errors reported by an older connection that has already been replaced are ignored.
    if (connection == this.connection) {
      disconnect();
      // Wakes the poller so that it starts reconnect attempts again.
      worker.resumeWork();
    }
  }

  @Override
  public void onPacket(FramedDevice device, byte cmd, byte[] msg) {
  }

  @Override
  public void onWriteComplete(FramedDevice connection, Object msg) {
  }

  @Override
  public void onEvent(IntBitSet ev, Object data) {
    if (ev.contains(44)) {
      String text = "";
      if (!text.isEmpty())
        sendMessage((byte) 2, text);
    }
    if (ev.containsAny(24, 25))
      sendStatusUpdate();
  }

  /**
   * Any exception during encoding or sending is swallowed, and the method then returns false.
   */
  synchronized public boolean sendMessage(byte type, String text) {
    boolean res = false;
    try {
        res = sendBytes(type, text.getBytes("UTF-8"));
    } catch (Exception ex) {
    }
    return res;
  }

  synchronized public boolean sendBytes(byte type, byte[] data) {
    // Returns false while no connection exists, so senders need no null check.
    if (connection == null)
      return false;
    return connection.sendQuick(type, data);
  }

  public synchronized void disconnect() {
    if (connection != null) {
      connection.disconnect();
      connection = null;
    }
  }

  public synchronized boolean connect() {
    // Any previous link is closed first, so each attempt starts from a fresh session.
    disconnect();
    if (device != null) {
      DeviceType conf = new DeviceType((byte) 120, 0, 0, "Glass", "Google Glass", 0, 0, 0, 0, "", "", "");
      DeviceAddress addr = new DeviceAddress(conf, 1);
      UUID uuid = AppUtils.SppUuids.sppUuid;
      RfcommClientSocket socket = new RfcommClientSocket(device, uuid);
      FramedSession client = new FramedSession (socket);
      connection = new FramedDevice(addr, client, this);
      if (connection.connect()) {
        refresh();
        return true;
      }
    }
    return false;
  }

  synchronized public void refresh() {
    sendStatusUpdate();
  }

  synchronized public void sendStatusUpdate() {
    // Locking the listener keeps device, its state and its address name consistent while the text
    // is built.
    synchronized (app.service.eventListener) {
      // product type 3 is announced with its name, anything else as empty text
      String name = app.service.eventListener.device != null && app.service.eventListener.device.state == 3 ? "Wattbike PC "+
              app.service.eventListener.device.address.name : "";
      // Message type 1 carries the status name. When no device is present, or its state is not 3,
      // an empty string is sent.
      sendMessage((byte) 0x01, name);
    }
  }

  protected class StatusPoller extends WorkerThread {

    protected Object lock = new Object();
    SensorConnector outer = SensorConnector.this;

    @Override
    public void requestStop() {
      super.requestStop();
      // The notify cuts short the 1500 ms retry wait, so stopping is not delayed.
      synchronized (lock) { lock.notify(); }
    }

    @Override
    public void doWork() {
      while (running) {
        waitIfPaused();
        // running is checked again after unpausing, because a stop may be what ended the pause.
        if (!running)
          continue;
        try {
          boolean ok = outer.connect();
          // Pausing after success leaves further reconnects to onError, which resumes this thread.
          if (ok)
            pause();
          else {
            // After a failed attempt, the next try comes at most 1.5 s later; exceptions are
            // swallowed and the loop carries on.
            synchronized (lock) { lock.wait(1500); }
          }
        } catch (Exception ex) {
        }
      }
    }
  }
}
