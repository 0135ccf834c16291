/*
 * Drives the device pickers on the settings pages against hubs and belts installed through
 * BleDevices. settingsPage walks from the main screen through SETTINGS to one category page. A tap
 * on the unset sensor row starts a scan. The tests then check what the list shows and which name
 * and address end up in the app_settings preferences.
 */
package com.bravolix.hub.connect;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ListView;

import com.bravolix.hub.AppRun;
import com.bravolix.hub.R;
import com.bravolix.hub.app.BT.DeviceMatch;
import com.bravolix.hub.standin.BleDevices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Picking a hub or a belt from the scanned-device lists of the settings pages. */
@RunWith(RobolectricTestRunner.class)
public class DevicePickTest {

    /**
     * This is the same preference file the app writes the picked device to; the tests read it
     * after the pick to see what was saved.
     */
    static SharedPreferences prefs() {
        return AppRun.app().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    /**
     * Each follow() takes the activity started by the tap before it, so these calls must stay in
     * this order.
     */
    static Activity settingsPage(String category) {
        Activity main = AppRun.start();
        AppRun.tapRow(main, "SETTINGS");
        Activity list = AppRun.follow(main);
        AppRun.tapRow(list, category);
        return AppRun.follow(list);
    }

    /** Two hubs answer: the list puts the stronger signal first, and the tapped one is saved. */
    @Test
    public void picksAHubFromTheListSortedBySignal() {
        BleDevices.installHub(80, "OarPowerMeter11111", "C0:FF:EE:00:11:11", null).rssi = -75;
        // RSSI is negative dBm, so -45 is stronger than -75 and this hub must come first in the
        // list.
        BleDevices.installHub(80, "OarPowerMeter22222", "C0:FF:EE:00:22:22", null).rssi = -45;
        Activity page = settingsPage("OAR POWER METER");
        AppRun.tapRow(page, "Oar power meter (rowing) not set");
        assertTrue(AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.lvDevices) != null, 12000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.lvDevices);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("OarPowerMeter22222", ((DeviceMatch) list.getAdapter().getItem(0)).device.getName());
        // Position 1 is the weaker hub, so the saved pick shows that the tap was taken from the
        // sorted list and not from the order of installation.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        assertTrue(AppRun.waitFor(() -> AppRun.shows(page, "Set to: OarPowerMeter11111"), 3000));
        assertEquals("OarPowerMeter11111", prefs().getString("curr_sensor_bt_name_opm", ""));
        assertEquals("C0:FF:EE:00:11:11", prefs().getString("curr_sensor_bt_address_opm", ""));
    }

    /** One belt answers: it is taken at once and saved for the connection check. */
    @Test
    public void picksTheOnlyBeltFound() {
        // A hub answers as well, so the belt picker must leave it out to find exactly one belt and
        // take it without a list.
        BleDevices.installHub(80, "OarPowerMeter11111", "C0:FF:EE:00:11:11", null);
        BleDevices.installBelt("HRM-Belt 4711", "C0:FF:EE:00:99:01", 70);
        Activity page = settingsPage("HEART RATE");
        AppRun.tapRow(page, "Heart rate sensor not set");
        assertTrue(AppRun.waitFor(() -> AppRun.shows(page, "Set to: HRM-Belt 4711"), 12000));
        assertEquals("C0:FF:EE:00:99:01", prefs().getString("curr_hr_belt_bt_address", ""));
    }
}
