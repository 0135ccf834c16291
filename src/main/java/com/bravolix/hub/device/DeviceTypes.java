/*
 * Keeps one shared static registry of device types keyed by their byte ID. registerAll fills it
 * from Android string resources, so lookups made before it runs search only what has been added so
 * far. findById uses the registry's key lookup, while findByName scans in order.
 */
package com.bravolix.hub.device;

import android.content.Context;
import android.content.res.Resources;

import com.bravolix.hub.R;
import com.bravolix.hub.util.KeyedItemList;

public class DeviceTypes {

    protected static KeyedItemList<Byte,DeviceType> registry = new KeyedItemList<Byte,DeviceType>();

    public static DeviceType findById(byte id) {
        return registry.getByKey(id);
    }

    public static DeviceType findByName(String name) {

        DeviceType match = null;

        // Linear scan: the first type whose name equals the argument wins, and null is returned
        // when none does.
        for(DeviceType tp : registry){
            if(tp.name.equals(name)){
                match = tp;
                break;
            }
        }

        return(match);
    }

    /**
     * Each entry gives the ID, two string resource IDs and their resolved text, four integer
     * settings, a regular expression and two %d format strings.
     */
    public static void registerAll(Context context) {
        // The Context is needed only to resolve the names; types 81 and 82 below share the same
        // name pattern, and type 121 uses empty patterns.
        Resources r = context.getResources();

        //oar power meter, type 80
        registry.addIfAbsent(new DeviceType(
                (byte) 80, R.string.DevTypeOPM_Name, R.string.DevTypeOPM_FullName,
                r.getString(R.string.DevTypeOPM_Name), r.getString(R.string.DevTypeOPM_FullName),
                Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0, "OarPowerMeter\\d{5}", "OarPowerMeter%d", "DfuOPM%d"
        ));

        //weba device, type 81
        registry.addIfAbsent(new DeviceType(
                (byte) 81, R.string.DevTypeWeba_Name, R.string.DevTypeWeba_FullName,
                r.getString(R.string.DevTypeWeba_Name), r.getString(R.string.DevTypeWeba_FullName),
                Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0, "WebaDevice\\d{6}", "WebaDevice%d", "DfuWebaDevice%d"
        ));

        //weba grinder, type 82
        registry.addIfAbsent(new DeviceType(
                (byte) 82, R.string.DevTypeGrinder_Name, R.string.DevTypeGrinder_FullName,
                r.getString(R.string.DevTypeGrinder_Name), r.getString(R.string.DevTypeGrinder_FullName),
                Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0, "WebaDevice\\d{6}", "WebaGrinder%d", "DfuGrinder%d"
        ));

        //HR sensor, type 121
        registry.addIfAbsent(new DeviceType(
                (byte) 121, R.string.DevTypeHRSensor_Name, R.string.DevTypeHRSensor_FullName,
                r.getString(R.string.DevTypeHRSensor_Name), r.getString(R.string.DevTypeHRSensor_FullName),
                0, Integer.MAX_VALUE, 0, 0, "", "", ""
        ));

    }
}
