/*
 * A list of DeviceEntry items, with linear lookups that return the first match or null, and bulk
 * removal by target type.
 */
package com.bravolix.hub.app.BT;

import android.text.TextUtils;

import com.bravolix.hub.device.DeviceAddress;

import java.util.ArrayList;

public class DeviceList extends ArrayList<DeviceEntry> {

    public DeviceEntry findByTarget(DeviceAddress target) {
        for (DeviceEntry item : this) {
            // Every entry must have a non-null target, since it is dereferenced here.
            if (item.target.matches(target)) return item;
        }
        return null;
    }

    public DeviceEntry findByAddress(String address) {
        for (DeviceEntry item: this) {
            if (item.address.equals(address)) return item;
        }
        return null;
    }

    public DeviceEntry findByName(String name) {
        for (DeviceEntry item : this) {
            // Entries with an empty name are skipped, so the default "" name never matches.
            if (!TextUtils.isEmpty(item.name) && item.name.equals(name)) return item;
        }
        return null;
    }

    public boolean removeWithType(byte type) {
        int i;
        boolean success = false;
        // Walking backwards keeps the indexes of entries not yet visited stable when one is
        // removed. Returns true if at least one entry was removed.
        for (i = this.size() - 1; i >= 0; i--) {
            if (get(i).target.type.isType(type)) {
                remove(i);
                success = true;
            }
        }

        return success;
    }

    public boolean removeWithTypeExcept(byte type, String address) {
        int i;
        boolean success = false;
        for (i = this.size() - 1; i >= 0; i--) {
            DeviceEntry e = get(i);
            if (e.target.type.isType(type) && !e.address.equals(address)) {
                remove(i);
                success = true;
            }
        }

        return success;
    }
}
