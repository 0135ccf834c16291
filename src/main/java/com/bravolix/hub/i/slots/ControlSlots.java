/*
 * Holds the records that DbTables.StrokeModuleTable.loadStrokeModules supplies for one itemStatus,
 * both as a keyed list and as 44 public fields, one per numeric key. loadSlots empties the list,
 * refills it, then sets each field from the list by the key in its name, so the fields mean
 * something only after that call and each later call replaces them. size and get expose the list
 * by position through RecordSource, and the two static checks sort a control type code into one of
 * two fixed sets.
 */
package com.bravolix.hub.i.slots;

import com.bravolix.hub.database.DatabaseHelper;
import com.bravolix.hub.database.DbTables;
import com.bravolix.hub.util.KeyedItemList;

public class ControlSlots implements RecordSource {
    public PlainItemB slot1000;
    public PlainItemB slot1001;
    public PlainItemB slot1002;
    public PlainItemB slot1003;
    public PlainItemB slot1004;
    public PlainItemB slot1005;
    public PlainItemB slot1006;
    public PlainItemB slot1007;
    public PlainItemB slot1008;
    public PlainItemB slot1009;
    public PlainItemB slot1010;
    public PlainItemB slot1011;
    public PlainItemB slot1012;
    public PlainItemB slot1013;
    public PlainItemB slot1014;
    public PlainItemB slot1015;
    public PlainItemB slot1016;
    public PlainItemB slot1017;
    public PlainItemB slot1018;
    public PlainItemB slot1019;
    public PlainItemB slot1020;
    public PlainItemB slot1021;
    public PlainItemB slot1100;
    public PlainItemB slot1101;
    public PlainItemB slot1102;
    public PlainItemB slot1103;
    public PlainItemB slot1104;
    public PlainItemB slot1105;
    public PlainItemB slot1106;
    public PlainItemB slot1200;
    public PlainItemB slot1201;
    public PlainItemB slot1202;
    public PlainItemB slot1203;
    public PlainItemB slot1204;
    public PlainItemB slot1205;
    public PlainItemB slot1206;
    public PlainItemB slot1207;
    public PlainItemB slot1208;
    public PlainItemB slot1300;
    public PlainItemB slot1301;
    public PlainItemB slot1302;
    public PlainItemB slot1303;
    public PlainItemB slot1304;
    public PlainItemB slot1305;
    /**
     * Backing store for the records, keyed by Integer; the fields above point into it and are not
     * refreshed if an entry here is replaced later.
     */
    public KeyedItemList<Integer, PlainItemB> slots = new KeyedItemList<>();

    /**
     * True for exactly seven codes; each isTypeB code is one of these plus 1, so no code passes
     * both, e.g. 1006 is type A, 1007 type B and 1000 neither.
     */
    public static boolean isTypeA(int controlType) {
        return (controlType == 1006 ||
                controlType == 1010 ||
                controlType == 1020 ||
                controlType == 1102 ||
                controlType == 1203 ||
                controlType == 1205 ||
                controlType == 1207);
    }

    /**
     * Accepts the seven codes directly after the isTypeA codes, so 1102 fails here and 1103
     * passes.
     */
    public static boolean isTypeB(int controlType) {
        return (controlType == 1007 ||
                controlType == 1011 ||
                controlType == 1021 ||
                controlType == 1103 ||
                controlType == 1204 ||
                controlType == 1206 ||
                controlType == 1208);
    }

    /**
     * Counts whatever the last load put in slots, including keys that have no field.
     */
    @Override
    public int size() {
        return slots.size();
    }

    /**
     * Positional access in the order slots keeps; the index goes straight to getAt, so range
     * checks are that method's.
     */
    @Override
    public Item get(int index) {
        return slots.getAt(index);
    }

    public void loadSlots(DatabaseHelper mDbHelper, int itemStatus) {
        // Emptying the list first keeps rows from an earlier itemStatus out of the result of this
        // call.
        slots.clear();
        DbTables.StrokeModuleTable.loadStrokeModules(mDbHelper, slots, itemStatus);
        // Each field is taken by the key in its name after the load; a key the load did not supply
        // leaves its field with whatever getByKey returns for an absent key.
        slot1000 = slots.getByKey(1000);
        slot1001 = slots.getByKey(1001);
        slot1002 = slots.getByKey(1002);
        slot1003 = slots.getByKey(1003);
        slot1004 = slots.getByKey(1004);
        slot1005 = slots.getByKey(1005);
        slot1006 = slots.getByKey(1006);
        slot1007 = slots.getByKey(1007);
        slot1008 = slots.getByKey(1008);
        slot1009 = slots.getByKey(1009);
        slot1010 = slots.getByKey(1010);
        slot1011 = slots.getByKey(1011);
        slot1012 = slots.getByKey(1012);
        slot1013 = slots.getByKey(1013);
        slot1014 = slots.getByKey(1014);
        slot1015 = slots.getByKey(1015);
        slot1016 = slots.getByKey(1016);
        slot1017 = slots.getByKey(1017);
        slot1018 = slots.getByKey(1018);
        slot1019 = slots.getByKey(1019);
        slot1020 = slots.getByKey(1020);
        slot1021 = slots.getByKey(1021);
        slot1100 = slots.getByKey(1100);
        slot1101 = slots.getByKey(1101);
        slot1102 = slots.getByKey(1102);
        slot1103 = slots.getByKey(1103);
        slot1104 = slots.getByKey(1104);
        slot1105 = slots.getByKey(1105);
        slot1106 = slots.getByKey(1106);
        slot1200 = slots.getByKey(1200);
        slot1201 = slots.getByKey(1201);
        slot1202 = slots.getByKey(1202);
        slot1203 = slots.getByKey(1203);
        slot1204 = slots.getByKey(1204);
        slot1205 = slots.getByKey(1205);
        slot1206 = slots.getByKey(1206);
        slot1207 = slots.getByKey(1207);
        slot1208 = slots.getByKey(1208);
        slot1300 = slots.getByKey(1300);
        slot1301 = slots.getByKey(1301);
        slot1302 = slots.getByKey(1302);
        slot1303 = slots.getByKey(1303);
        slot1304 = slots.getByKey(1304);
        slot1305 = slots.getByKey(1305);
    }
}
