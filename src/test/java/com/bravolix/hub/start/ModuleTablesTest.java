package com.bravolix.hub.start;

import com.bravolix.hub.AppRun;
import com.bravolix.hub.app.AppUtils;
import com.bravolix.hub.app.ServiceApp;
import com.bravolix.hub.app.stroke.SwimSample;
import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.WorkoutSummary;
import com.bravolix.hub.i.slots.Item;
import com.bravolix.hub.i.slots.ItemTables;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * The module-type assets: ServiceApp.initialize builds the database from them and loads the item
 * tables for the stored device mode; every value the mode's samples and summaries report, and every
 * slot the session screen reads for it, gets an item with a working format.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleTablesTest {

    /** A fresh service instance, as Android makes one when the service is (re)created. */
    private static ServiceApp initializeFor(int mode) {
        AppRun.app().getSharedPreferences("app_settings", 0).edit().putInt("device_type_mode", mode).commit();
        ServiceApp service = Robolectric.buildService(ServiceApp.class).create().get();
        service.initialize(AppRun.app());
        return service;
    }

    @Test
    public void eachDeviceModeLoadsAnItemForEveryValueItReports() {
        for (int mode = 0; mode <= 8; mode++) {
            initializeFor(mode);
            String m = "mode " + mode + ": ";
            Trackpoint sample = AppUtils.DeviceModes.createDeviceMessage(mode).createSample();
            WorkoutSummary summary = AppUtils.DeviceModes.createDeviceState(mode);
            boolean perSide = AppUtils.DeviceModes.getDeviceProductType(mode) == 2;
            for (int code = 1000; code < 1400; code++) {
                boolean known = sample.getValue(code) != -2f || (perSide && new SwimSample().getValue(code) != -2f);
                if (known)
                    assertNotNull(m + code, ItemTables.controlSlots.slots.getByKey(code));
            }
            for (int code = 2000; code < 2400; code++) {
                if (summary.getValue(code) != -2f) {
                    assertNotNull(m + code, ItemTables.pageItemSetA.findByCode(code));
                    assertNotNull(m + (code + 1000), ItemTables.sensorSlots.slots.getByKey(code + 1000));
                }
            }
            // the session screen's header items for this mode
            Item center, right;
            switch (mode) {
                case 0: case 2: center = ItemTables.pageItemSetA.slot2002; right = ItemTables.controlSlots.slot1200; break;
                case 6: center = ItemTables.controlSlots.slot1205; right = ItemTables.controlSlots.slot1206; break;
                case 7: center = ItemTables.controlSlots.slot1009; right = ItemTables.controlSlots.slot1202; break;
                case 8: center = ItemTables.controlSlots.slot1015; right = ItemTables.controlSlots.slot1201; break;
                default: center = ItemTables.controlSlots.slot1203; right = ItemTables.controlSlots.slot1204; break;
            }
            assertNotNull(m + "center", center);
            assertNotNull(m + "right", right);
            assertEquals(m, "1:02:05", ItemTables.pageItemSetA.slot2001.format(3725));
            assertEquals(m, "-", ItemTables.controlSlots.slot1003.format(0));
            assertEquals(m, "HR [bpm]", ItemTables.controlSlots.slot1003.getShortLabel());
            if (perSide)
                assertNotNull(m, ItemTables.itemList);
            else
                assertNull(m, ItemTables.itemList);
        }
    }

    @Test
    public void aRecreatedServiceLoadsTheTablesAgain() {
        // Android recreates a stopped service in the same process: its initialize builds new
        // (empty) item sets, which must be loaded again for the same device mode.
        initializeFor(0);
        initializeFor(0);
        assertNotNull(ItemTables.controlSlots.slot1303);
        assertEquals("01:45", ItemTables.controlSlots.slot1303.format(105));
    }
}
