/*
 * Connects a saved hub through the connection check in hub-only mode (extra_mode 1), then checks
 * what the app shows and keeps about it. The setup saves the hub's name and address and installs
 * the hub before each test. connect() starts the app, waits for the check to finish and asserts
 * the link. Tests set hub values such as the battery level before calling connect, because the app
 * reads them while connecting.
 */
package com.bravolix.hub.connect;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.bravolix.hub.AppRun;
import com.bravolix.hub.R;
import com.bravolix.hub.activities.ActivityConnsCheck;
import com.bravolix.hub.dialogs.BatteryLowDialog;
import com.bravolix.hub.standin.AppServer;
import com.bravolix.hub.standin.BleDevices;
import com.bravolix.hub.standin.SensorHub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A connected hub: its battery and version, the low-battery warning, disconnecting it from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ConnectedHubTest {

    static final String HUB = "C0:FF:EE:00:12:34";
    SensorHub hub;
    Activity main;

    @Before
    public void savedHub() throws Exception {
        // The local AppServer is started and pointed at the app before any activity opens.
        AppServer.start().pointApp(AppRun.app());
        AppRun.app().getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                .putString("curr_sensor_bt_name_opm", "OarPowerMeter12345").putString("curr_sensor_bt_address_opm", HUB).commit();
        // A null signal, because these tests need no streamed readings.
        hub = BleDevices.installHub(80, "OarPowerMeter12345", HUB, null);
    }

    void connect() {
        main = AppRun.start();
        Activity check = AppRun.open(new Intent(main, ActivityConnsCheck.class).putExtra("extra_mode", 1));
        // The check finishing shows that the connection completed; 15 s allows for the scan and
        // the handshake.
        assertTrue(AppRun.waitFor(check::isFinishing, 15000));
        assertTrue(hub.isConnected());
    }

    @Test
    public void batteryAndVersionOnTheSensorPage() {
        hub.battery = 57;
        hub.version = 26;
        connect();
        // The version 26 set on the hub shows up as the device's protocolVersion.
        assertEquals(26, Ui.dm().device.protocolVersion);
        // a user opens the page after the hub's answer (a page being built misses the event)
        assertTrue(AppRun.waitFor(() -> Ui.dm().device.lastSeq == 57, 3000));
        AppRun.tapRow(main, "SETTINGS");
        Activity list = AppRun.follow(main);
        AppRun.tapRow(list, "OAR POWER METER");
        Activity page = AppRun.follow(list);
        assertTrue(AppRun.waitFor(() -> AppRun.shows(page, "Battery level: 57%"), 3000));
    }

    /** A level of 10 % or less raises the warning; OK on it is remembered. */
    @Test
    public void lowBatteryWarns() {
        // 8 is within the warning range, so the dialog must appear after connecting.
        hub.battery = 8;
        connect();
        assertTrue(AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof BatteryLowDialog, 3000));
        Dialog warning = ShadowDialog.getLatestDialog();
        // The message quotes the level as "(8%)".
        assertTrue(((TextView) warning.findViewById(R.id.tvMessage)).getText().toString().contains("(8%)"));
        warning.findViewById(R.id.buNegative).performClick();
        // Pressing OK stores battery_low_dismiss_time in the app settings.
        assertTrue(AppRun.app().getSharedPreferences("app_settings", Context.MODE_PRIVATE).contains("battery_low_dismiss_time"));
    }

    @Test
    public void disconnectFromTheMainScreen() {
        connect();
        String item = "DISCONNECT OAR POWER METER (ROWING)";
        assertTrue(AppRun.waitFor(() -> AppRun.shows(main, item), 3000));
        AppRun.tapRow(main, item);
        // Both the hub link and the menu entry must go away; 8 s allows for the disconnect.
        assertTrue(AppRun.waitFor(() -> !hub.isConnected() && !AppRun.shows(main, item), 8000));
        assertNull(Ui.dm().device);
        assertFalse(hub.commands().isEmpty());
        // The last command the hub received must be 9, sent when disconnecting.
        assertEquals(9, (int) hub.commands().get(hub.commands().size() - 1));
    }
}
