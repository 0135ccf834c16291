// Stand-in for the ANT Radio Service API (com.dsi.ant), under the obfuscated names the app's dead
// ANT classes (app.ant.AntManager, AntChannelProvider) use; nothing in the app constructs those, so
// this only lets them compile: no radio, every call is a no-op or reports nothing.
package com.dsi.ant.message;

/** Channel id: device number, device type, transmission type. */
public class b_2 {
    public final int deviceNumber;
    public final int deviceType;
    public final int transmissionType;

    public b_2(int deviceNumber, int deviceType, int transmissionType) {
        this.deviceNumber = deviceNumber;
        this.deviceType = deviceType;
        this.transmissionType = transmissionType;
    }
}
