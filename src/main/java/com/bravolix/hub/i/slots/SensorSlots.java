/*
 * Holds the records that DbTables.UserModuleTable.loadUserModules supplies for one itemStatus, as
 * a keyed list plus 80 public fields named after their keys in the 3000 to 3311 range. loadSlots
 * fills the list and then sets each field from it by key, so the fields reflect the list as it
 * stands after that call. size and get expose the list by position through RecordSource, which
 * lets callers walk every loaded record, including keys with no field of their own.
 */
package com.bravolix.hub.i.slots;

import com.bravolix.hub.database.DatabaseHelper;
import com.bravolix.hub.database.DbTables;
import com.bravolix.hub.util.KeyedItemList;

public class SensorSlots implements RecordSource {
    /**
     * Declared and assigned ahead of the 3000 run but otherwise like the rest; no fields exist for
     * 3017, 3025 or 3027, so records with those keys are reachable only through slots.
     */
    public PlainItemC slot3026;
    public PlainItemC slot3000;
    public PlainItemC slot3001;
    public PlainItemC slot3002;
    public PlainItemC slot3003;
    public PlainItemC slot3004;
    public PlainItemC slot3005;
    public PlainItemC slot3006;
    public PlainItemC slot3007;
    public PlainItemC slot3008;
    public PlainItemC slot3009;
    public PlainItemC slot3010;
    public PlainItemC slot3011;
    public PlainItemC slot3012;
    public PlainItemC slot3013;
    public PlainItemC slot3014;
    public PlainItemC slot3015;
    public PlainItemC slot3016;
    public PlainItemC slot3018;
    public PlainItemC slot3019;
    public PlainItemC slot3020;
    public PlainItemC slot3021;
    public PlainItemC slot3022;
    public PlainItemC slot3023;
    public PlainItemC slot3024;
    public PlainItemC slot3028;
    public PlainItemC slot3029;
    public PlainItemC slot3030;
    public PlainItemC slot3031;
    public PlainItemC slot3032;
    public PlainItemC slot3033;
    public PlainItemC slot3034;
    public PlainItemC slot3035;
    public PlainItemC slot3036;
    public PlainItemC slot3037;
    public PlainItemC slot3038;
    public PlainItemC slot3039;
    public PlainItemC slot3040;
    public PlainItemC slot3041;
    public PlainItemC slot3100;
    public PlainItemC slot3101;
    public PlainItemC slot3102;
    public PlainItemC slot3103;
    public PlainItemC slot3104;
    public PlainItemC slot3105;
    public PlainItemC slot3106;
    public PlainItemC slot3107;
    public PlainItemC slot3108;
    public PlainItemC slot3109;
    public PlainItemC slot3110;
    public PlainItemC slot3200;
    public PlainItemC slot3201;
    public PlainItemC slot3202;
    public PlainItemC slot3203;
    public PlainItemC slot3204;
    public PlainItemC slot3205;
    public PlainItemC slot3206;
    public PlainItemC slot3207;
    public PlainItemC slot3208;
    public PlainItemC slot3209;
    public PlainItemC slot3210;
    public PlainItemC slot3211;
    public PlainItemC slot3212;
    public PlainItemC slot3213;
    public PlainItemC slot3214;
    public PlainItemC slot3215;
    public PlainItemC slot3216;
    public PlainItemC slot3217;
    public PlainItemC slot3300;
    public PlainItemC slot3301;
    public PlainItemC slot3302;
    public PlainItemC slot3303;
    public PlainItemC slot3304;
    public PlainItemC slot3305;
    public PlainItemC slot3306;
    public PlainItemC slot3307;
    public PlainItemC slot3308;
    public PlainItemC slot3309;
    public PlainItemC slot3310;
    public PlainItemC slot3311;

    /**
     * Backing list for every record the load supplies; the fields above only point into it and are
     * not refreshed if an entry here is replaced later.
     */
    public KeyedItemList<Integer, PlainItemC> slots = new KeyedItemList<>();

    /**
     * Counts all records in slots, not just the 80 that have fields.
     */
    @Override
    public int size() {
        return slots.size();
    }

    /**
     * Index order is the order slots keeps; the index goes straight to getAt, so range checks are
     * that method's.
     */
    @Override
    public Item get(int index) {
        return slots.getAt(index);
    }

    /**
     * Must run before any field is read, since no field has an initializer and each stays null
     * until then.
     */
    public void loadSlots(DatabaseHelper mDbHelper, int itemStatus) {
        // No clear() comes first here, so after a second call the list's contents depend on how
        // loadUserModules and KeyedItemList treat keys already present.
        DbTables.UserModuleTable.loadUserModules(mDbHelper, slots, itemStatus);
        // Fields are then resolved one lookup each; a key the load did not supply leaves its field
        // with whatever getByKey returns for an absent key.
        slot3026 = slots.getByKey(3026);
        slot3000 = slots.getByKey(3000);
        slot3001 = slots.getByKey(3001);
        slot3002 = slots.getByKey(3002);
        slot3003 = slots.getByKey(3003);
        slot3004 = slots.getByKey(3004);
        slot3005 = slots.getByKey(3005);
        slot3006 = slots.getByKey(3006);
        slot3007 = slots.getByKey(3007);
        slot3008 = slots.getByKey(3008);
        slot3009 = slots.getByKey(3009);
        slot3010 = slots.getByKey(3010);
        slot3011 = slots.getByKey(3011);
        slot3012 = slots.getByKey(3012);
        slot3013 = slots.getByKey(3013);
        slot3014 = slots.getByKey(3014);
        slot3015 = slots.getByKey(3015);
        slot3016 = slots.getByKey(3016);
        slot3018 = slots.getByKey(3018);
        slot3019 = slots.getByKey(3019);
        slot3020 = slots.getByKey(3020);
        slot3021 = slots.getByKey(3021);
        slot3022 = slots.getByKey(3022);
        slot3023 = slots.getByKey(3023);
        slot3024 = slots.getByKey(3024);
        slot3028 = slots.getByKey(3028);
        slot3029 = slots.getByKey(3029);
        slot3030 = slots.getByKey(3030);
        slot3031 = slots.getByKey(3031);
        slot3032 = slots.getByKey(3032);
        slot3033 = slots.getByKey(3033);
        slot3034 = slots.getByKey(3034);
        slot3035 = slots.getByKey(3035);
        slot3036 = slots.getByKey(3036);
        slot3037 = slots.getByKey(3037);
        slot3038 = slots.getByKey(3038);
        slot3039 = slots.getByKey(3039);
        slot3040 = slots.getByKey(3040);
        slot3041 = slots.getByKey(3041);
        // The 3100, 3200 and 3300 groups follow in declaration order; a new key needs both a field
        // above and a lookup here, or it is reachable only through slots.
        slot3100 = slots.getByKey(3100);
        slot3101 = slots.getByKey(3101);
        slot3102 = slots.getByKey(3102);
        slot3103 = slots.getByKey(3103);
        slot3104 = slots.getByKey(3104);
        slot3105 = slots.getByKey(3105);
        slot3106 = slots.getByKey(3106);
        slot3107 = slots.getByKey(3107);
        slot3108 = slots.getByKey(3108);
        slot3109 = slots.getByKey(3109);
        slot3110 = slots.getByKey(3110);
        slot3200 = slots.getByKey(3200);
        slot3201 = slots.getByKey(3201);
        slot3202 = slots.getByKey(3202);
        slot3203 = slots.getByKey(3203);
        slot3204 = slots.getByKey(3204);
        slot3205 = slots.getByKey(3205);
        slot3206 = slots.getByKey(3206);
        slot3207 = slots.getByKey(3207);
        slot3208 = slots.getByKey(3208);
        slot3209 = slots.getByKey(3209);
        slot3210 = slots.getByKey(3210);
        slot3211 = slots.getByKey(3211);
        slot3212 = slots.getByKey(3212);
        slot3213 = slots.getByKey(3213);
        slot3214 = slots.getByKey(3214);
        slot3215 = slots.getByKey(3215);
        slot3216 = slots.getByKey(3216);
        slot3217 = slots.getByKey(3217);
        slot3300 = slots.getByKey(3300);
        slot3301 = slots.getByKey(3301);
        slot3302 = slots.getByKey(3302);
        slot3303 = slots.getByKey(3303);
        slot3304 = slots.getByKey(3304);
        slot3305 = slots.getByKey(3305);
        slot3306 = slots.getByKey(3306);
        slot3307 = slots.getByKey(3307);
        slot3308 = slots.getByKey(3308);
        slot3309 = slots.getByKey(3309);
        slot3310 = slots.getByKey(3310);
        slot3311 = slots.getByKey(3311);
    }
}
