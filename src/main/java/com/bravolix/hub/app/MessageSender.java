/*
 * Clears hub devices from the service's event listener on a background thread and reports
 * completion with event 74. Bit 1 of the scope picks the active device and bit 2 the secondary
 * one, so sendAll's scope of 3 covers both. A hub not in state 2 first gets a disconnect listener;
 * its slot is then cleared on another thread, and the worker waits up to 3 s for the disconnect. A
 * hub already in state 2 has its slot cleared directly. Event 74 follows when all of them are
 * done, or comes at once when no device was selected.
 */
package com.bravolix.hub.app;

import android.os.Handler;

import com.bravolix.hub.WebaApp;
import com.bravolix.hub.ble.DisconnectListener;
import com.bravolix.hub.device.HubDevice;
import com.bravolix.hub.device.SilentDevice;
import com.bravolix.hub.util.IntBitSet;

import java.util.ArrayList;

public class MessageSender extends BaseComponent {
    ArrayList<HubDevice> pending = new ArrayList<HubDevice>();

    Object lock = new Object();
    Handler handler;

    public MessageSender(WebaApp app) {
        super(app);
    }

    public void sendAll() {
        sendMessages(3);
    }

    public void sendMessages(int scope) {
        if(handler == null) {
            handler = new Handler(app.service.getMainLooper());
        }
        // pending is refilled on each call; the worker thread walks its own copy (batch), so a
        // later call that clears pending does not change a batch still in progress.
        pending.clear();
        if( ((scope & 1) != 0) && (app.service.eventListener.device != null) ) {
            pending.add(app.service.eventListener.device);
        }
        if( ((scope & 2) != 0) && (app.service.eventListener.secondaryDevice != null) ) {
            pending.add(app.service.eventListener.secondaryDevice);
        }
        final ArrayList<HubDevice> batch = new ArrayList<HubDevice>(pending);
        if(pending.size() > 0) {
            new Thread() {
                @Override
                public void run() {
                    for(final HubDevice hub : batch) {

                        if(hub.state != 2) {
                            // wait until the hub reports the disconnect, at most 3 seconds
                            hub.onEvent(new DisconnectListener() {
                                @Override
                                public void onDisconnected() {
                                    synchronized(lock) {
                                        lock.notifyAll();
                                    }
                                }
                            });
                            new Thread() {
                                @Override
                                public void run() {
                                    // Type id 121 devices sit in the silent slot; every other type
                                    // sits in the active slot.
                                    if(hub.address.type.id == 121) {
                                        app.service.eventListener.setSilentDevice((SilentDevice)null);
                                    } else {
                                        app.service.eventListener.setActiveDevice((HubDevice)null);
                                    }
                                }
                            }.start();
                            synchronized(lock) {
                                try {
                                    // A hub that never reports a disconnect holds up the batch for
                                    // at most 3 s before the next hub is handled.
                                    lock.wait(3000L);
                                } catch(Exception ignored) {
                                }
                            }
                        } else {
                            if(hub.address.type.id == 121) {
                                app.service.eventListener.setSilentDevice((SilentDevice)null);
                            } else {
                                app.service.eventListener.setActiveDevice((HubDevice)null);
                            }
                        }

                    }
                    app.dispatch(new int[]{74});
                }
            }.start();
        } else {
            app.dispatch(new int[]{74});
        }
    }

    @Override
    public void onEvent(IntBitSet eventList, Object payload) {
    }
}
