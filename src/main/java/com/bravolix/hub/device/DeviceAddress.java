/*
 * Holds a device's type and either a number or a name, and compares two addresses by type and then
 * by one of these.
 */
package com.bravolix.hub.device;

/**
 * classifies device
 */
public class DeviceAddress {
    public final DeviceType type;
    public final int number;

    public final String name;

    public DeviceAddress(DeviceType type, int number) {
        this.type = type;
        this.number = number;

        this.name = Integer.toString(this.number);
    }

    public DeviceAddress(DeviceType type, String name){
        this.type = type;

        this.number = -1;
        this.name = name;
    }

    public boolean matches(DeviceAddress that) {
        if(!this.type.matches(that.type)) return false;

        // A number of -1 selects the name test. Example: numeric address 5 matches only number 5,
        // while a name-based address named "5" matches that same numeric address through its name.
        return(this.number!=-1 ? this.number == that.number : this.name.equals(that.name));
    }
}
