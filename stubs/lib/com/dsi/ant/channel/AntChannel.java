// Stand-in for the ANT Radio Service API (com.dsi.ant), under the obfuscated names the app's dead
// ANT classes (app.ant.AntManager, AntChannelProvider) use; nothing in the app constructs those, so
// this only lets them compile: no radio, every call is a no-op or reports nothing.
package com.dsi.ant.channel;

import com.dsi.ant.message.LibConfig;
import com.dsi.ant.message.b_2;
import com.dsi.ant.message.c;
import com.dsi.ant.message.d;

/** An ANT channel; the stand-in radio sends and receives nothing. */
public class AntChannel {
    /** Acknowledged data. */
    public void a(byte[] data) throws b {}
    /** Broadcast data. */
    public void b(byte[] data) throws b {}
    /** Open. */
    public void a() throws b {}
    /** Close. */
    public void b() throws b {}
    /** Release. */
    public void g() {}
    /** Channel event handler. */
    public void a(e handler) throws b {}
    /** Adapter event handler. */
    public void a(f handler) throws b {}
    /** Assign with a channel type and extended assignment. */
    public void a(c type, d assignment) throws b {}
    /** Adapter-wide configuration. */
    public void a(LibConfig config) throws b {}
    /** Channel id. */
    public void a(b_2 channelId) throws b {}
    /** RF frequency. */
    public void a(int frequency) throws b {}
    /** Period. */
    public void b(int period) throws b {}
    /** Event buffer settings. */
    public void a(EventBufferSettings settings) throws b {}
}
