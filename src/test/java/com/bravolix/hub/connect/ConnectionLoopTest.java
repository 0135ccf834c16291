package com.bravolix.hub.connect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.bravolix.hub.AppRun;
import com.bravolix.hub.activities.ActivityConnsCheck;
import com.bravolix.hub.standin.AppServer;
import com.bravolix.hub.standin.BleDevices;
import com.bravolix.hub.standin.SensorHub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The background connection loop (BleConnector, DeviceConnector) behind the check of the saved hub. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionLoopTest {

    static final String HUB = "C0:FF:EE:00:12:34";

    @Before
    public void savedHub() throws Exception {
        AppServer.start().pointApp(AppRun.app());
        AppRun.app().getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                .putString("curr_sensor_bt_name_opm", "OarPowerMeter12345").putString("curr_sensor_bt_address_opm", HUB).commit();
    }

    static Activity connectSavedHub() {
        Activity main = AppRun.start();
        return AppRun.open(new Intent(main, ActivityConnsCheck.class).putExtra("extra_mode", 1));
    }

    /** The saved hub shows at its address + 1: pinged and reset out of its bootloader, then connected. */
    @Test
    public void rescuesTheSavedHubFromItsBootloader() {
        SensorHub hub = BleDevices.installHub(80, "OarPowerMeter12345", HUB, null);
        hub.enterBootloader();
        Activity check = connectSavedHub();
        assertTrue(AppRun.waitFor(check::isFinishing, 30000));
        assertEquals(Activity.RESULT_OK, shadowOf(check).getResultCode());
        assertTrue(hub.isConnected());
        // pings (7) until the bootloader answers, then 5 (activate and reset), then handshake and battery
        assertTrue(AppRun.waitFor(() -> hub.commands().contains(15), 3000));
        java.util.List<Integer> sent = hub.commands();
        int reset = sent.indexOf(5);
        assertTrue(reset > 0 && sent.subList(0, reset).stream().allMatch(c -> c == 7));
        assertEquals(java.util.Arrays.asList(16, 15), sent.subList(reset + 1, sent.size()));
    }

    /** Bonding events reach the device manager, which lets the waiting link discover the hub. */
    @Test
    public void aHubThatAsksToBondConnectsOnceBonded() {
        SensorHub hub = BleDevices.installHub(80, "OarPowerMeter12345", HUB, null);
        hub.bonds = true;
        Activity check = connectSavedHub();
        assertTrue(AppRun.waitFor(check::isFinishing, 15000));
        assertEquals(Activity.RESULT_OK, shadowOf(check).getResultCode());
        assertTrue(hub.isConnected());
    }
}
