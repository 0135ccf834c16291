package com.bravolix.hub.gps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.bravolix.hub.AppRun;
import com.bravolix.hub.activities.ActivityConnsCheck;
import com.bravolix.hub.standin.BleDevices;
import com.bravolix.hub.standin.SensorHub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The BLE scans' location check (LocationPermissionHelper) as the connection screens use it. */
@RunWith(RobolectricTestRunner.class)
public class LocationScanTest {

    static final String HUB = "C0:FF:EE:00:12:34", NAME = "OarPowerMeter12345";

    static LocationManager locations() {
        return (LocationManager) AppRun.app().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Location off: the check opens the location settings (10320); back with location on, it connects the saved hub. */
    @Test
    public void locationOffOnTheConnectionCheckGoesThroughTheSettings() {
        // No stroke file is given, since only the connection is checked here.
        SensorHub hub = BleDevices.installHub(80, NAME, HUB, null);
        AppRun.app().getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                .putString("curr_sensor_bt_name_opm", NAME).putString("curr_sensor_bt_address_opm", HUB).commit();
        shadowOf(locations()).setLocationEnabled(false);
        Activity main = AppRun.start();
        Activity check = AppRun.open(new Intent(main, ActivityConnsCheck.class).putExtra("extra_mode", 1));
        assertTrue(AppRun.waitFor(() -> shadowOf(check).peekNextStartedActivityForResult() != null, 5000));
        ShadowActivity.IntentForResult settings = shadowOf(check).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertEquals(10320, settings.requestCode);
        // Nothing has reached the hub while location is off, so no connection was attempted before
        // the settings round-trip.
        assertTrue(hub.received.isEmpty());
        shadowOf(locations()).setLocationEnabled(true);
        // Location is on before the result arrives; the check must then scan, connect and finish
        // with RESULT_OK within 20 s.
        shadowOf(check).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertTrue(AppRun.waitFor(check::isFinishing, 20000));
        assertEquals(Activity.RESULT_OK, shadowOf(check).getResultCode());
        assertTrue(hub.isConnected());
    }

    /** Permission refused on the sensor page: the scan stops and the page says why. */
    @Test
    public void permissionRefusedShowsItOnTheSensorPage() {
        BleDevices.installHub(80, NAME, HUB, null);
        BleDevices.location(false);
        Activity main = AppRun.start();
        AppRun.tapRow(main, "SETTINGS");
        Activity list = AppRun.follow(main);
        AppRun.tapRow(list, "OAR POWER METER");
        Activity page = AppRun.follow(list);
        AppRun.tapRow(page, "Oar power meter (rowing) not set");
        // Polled until the page has asked for the permission and the refusal is given; only then
        // can the message appear.
        assertTrue(AppRun.waitFor(() -> BleDevices.answerPermissionRequest(page), 5000));
        assertTrue(AppRun.waitFor(() -> AppRun.visibleTexts(page).contains("Unable to scan: location denied"), 3000));
    }

}
