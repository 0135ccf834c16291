/*
 * Obtains an AntChannel from the held provider, passing the app's service, the scanner and any
 * capabilities given; it returns null when no provider is set or the request throws.
 */
package com.bravolix.hub.app.ant;

import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.Capabilities;
import com.dsi.ant.channel.g;
import com.bravolix.hub.WebaApp;

/**
 * Class for grabbing an ANT+ Channel from service
 */
public class AntChannelProvider {
    public com.dsi.ant.channel.a_2 provider;
    WebaApp app;

    public AntChannel acquireChannel(g scanner, Capabilities capabilities, Capabilities cosCapabilities)  {
        AntChannel res = null;
        if (provider != null) {
            try {

                // cosCapabilities is used only when capabilities is non-null; with capabilities
                // null both are dropped and the two-argument request is made.
                if (capabilities != null) {
                    if (cosCapabilities != null)
                        res = provider.a(app.service, scanner, capabilities, cosCapabilities);      // 4-arg
                    else
                        res = provider.a(app.service, scanner, capabilities);                       // 3-arg
                }
                else
                    res = provider.a(app.service, scanner);                                         // normal
            }
            catch (Exception e) {
            }
        }
        return res;
    }
}
