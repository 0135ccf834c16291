// Stand-in for the ANT Radio Service API (com.dsi.ant), under the obfuscated names the app's dead
// ANT classes (app.ant.AntManager, AntChannelProvider) use; nothing in the app constructs those, so
// this only lets them compile: no radio, every call is a no-op or reports nothing.
package com.dsi.ant.channel;

import android.content.Context;

/** Hands out ANT channels; the stand-in has no radio, so it hands out none (null). */
public class a_2 {
    public AntChannel a(Context context, g network) {
        return null;
    }

    public AntChannel a(Context context, g network, Capabilities required) {
        return null;
    }

    public AntChannel a(Context context, g network, Capabilities required, Capabilities desired) {
        return null;
    }
}
