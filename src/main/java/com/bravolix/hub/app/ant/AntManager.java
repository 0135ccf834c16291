/*
 * Runs one ANT channel through its life. open() gets a channel from an AntChannelProvider, and
 * openChannel() configures it as a bidirectional slave from deviceNumber and frequency; only after
 * that and the final channel call succeed are opened set and onOpened() run. The send methods act
 * only while a channel is held and opened. closeChannel() detaches the channel, resets opened,
 * runs onClosed() and drops dataStore, and open() calls it itself after any failure.
 */
package com.bravolix.hub.app.ant;

import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.EventBufferSettings;
import com.dsi.ant.channel.e;
import com.dsi.ant.channel.f;
import com.dsi.ant.channel.g;
import com.dsi.ant.message.LibConfig;
import com.dsi.ant.message.c;
import com.dsi.ant.message.d;
import com.bravolix.hub.app.WaitFlag;
import com.bravolix.hub.util.FrameCodec;

/**
 * ANT+ channel handling for a single node
 */
public class AntManager {
    public int channelNumber;
    public int deviceNumber;
    public WaitFlag session;

    AntChannel channel;
    public FrameCodec dataStore;
    /**
     * True only from a successful open() until closeChannel(); the send methods and closeChannel()
     * both check it.
     */
    boolean opened;


    public AntManager() {
    }


    private e eventHandler;

    private f messageHandler;

    /**
     * Does nothing unless opened; an exception from the channel call is caught and not reported to
     * the caller.
     */
    public void sendBroadcast(byte[] msg) {
        if (channel != null && opened) {
            try {
                channel.b(msg);
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Same guard and exception handling as sendBroadcast, but calls a(msg) on the channel instead
     * of b(msg).
     */
    public void sendBytes(byte[] msg) {
        if (channel != null && opened) {
            try {
                channel.a(msg);
            }
            catch (Exception e) {
            }
        }
    }

    public void onOpened() {
    }

    public void onClosed() {
    }

    private int frequency;

    /**
     * Returns true at once if already open. Otherwise any failed step, including the final channel
     * call throwing, leads to closeChannel(), so a failed open leaves channel and dataStore null.
     */
    public boolean open(AntChannelProvider antChannelProvider) {
        if (!opened) {
            channel = antChannelProvider.acquireChannel(g.PUBLIC, null, null);
            if (channel != null) {
                if (openChannel()) {
                    if (dataStore == null)
                        dataStore = new FrameCodec();

                    try {
                        channel.a();
                        opened = true;
                        onOpened();
                    }
                    catch (Exception e) {
                    }

                }
                if (!opened)
                    closeChannel();
            }
        }
        return opened;
    }

    /**
     * Returns false if any required configuration step throws; only the event-buffer step has its
     * own catch, so its failure still lets the channel open.
     */
    private boolean openChannel() {
        boolean ok;
        try {
            // configure the ANT channel
            channel.a(eventHandler);
            channel.a(messageHandler);

            // Setting to slave bi-directional
            d capabilities = new d();
            channel.a(c.BIDIRECTIONAL_SLAVE, capabilities);

            LibConfig libConfig = new LibConfig();
            libConfig.a(true);
            channel.a(libConfig);

            com.dsi.ant.message.b_2 dataSourceMessage = new com.dsi.ant.message.b_2( deviceNumber, 80, 0);
            channel.a(dataSourceMessage);

            channel.a(frequency);
            channel.b(50);
            try {
                channel.a(EventBufferSettings.b);
            }
            catch (com.dsi.ant.channel.b ex) {
                // optional setting, a failure is ignored
            }
            ok = true;
        }
        catch (Exception e) {
            ok = false;
        }

        return ok;
    }

    /**
     * The field is swapped to null under the lock, so when two threads close at once only one gets
     * the reference and runs the teardown. onClosed() runs whenever a channel was held, even one
     * whose open failed.
     */
    public void closeChannel() {
        AntChannel ch = null;
        synchronized (this) {
            if (channel != null) {
                ch = channel;
                channel = null;
            }
        }
        if (ch != null) {
            if (opened) {
                try {
                    ch.b();
                }
                catch (Exception e) {
                }
                opened = false;
            }
            ch.g();
            onClosed();
        }
        dataStore = null;
    }

}
