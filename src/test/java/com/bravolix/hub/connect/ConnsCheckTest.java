/*
 * Exercises the general connection check, which connects the hub, then optionally the heart-rate
 * belt, then asks the local server about firmware. Each test starts the server, points the app at
 * it and grants storage permissions. It then installs simulated devices and saves addresses before
 * opening the check in mode 0 (hub then belt) or mode 1 (hub only), with the firmware check on.
 * Progress is read from screen text and from the belt connector's state, where these tests see 2
 * in demo mode, 8 with the scan list and 11 after a failed connection. Each path ends with a
 * result code asserted by finishes.
 */
package com.bravolix.hub.connect;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.bravolix.hub.AppRun;
import com.bravolix.hub.activities.ActivityConnsCheck;
import com.bravolix.hub.app.AppUtils;
import com.bravolix.hub.app.BeltConnector;
import com.bravolix.hub.standin.AppServer;
import com.bravolix.hub.standin.BleDevices;
import com.bravolix.hub.standin.HeartRateBelt;
import com.bravolix.hub.standin.SensorHub;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Connecting the hub, then the belt, then the firmware check: ActivityConnsCheck and BeltConnector. */
@RunWith(RobolectricTestRunner.class)
public class ConnsCheckTest {

    /**
     * Fixed addresses for the hub and the belt, reused as saved preference values.
     */
    static final String HUB = "C0:FF:EE:00:12:34", BELT = "C0:FF:EE:00:99:01";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    AppServer server;

    @Before
    public void phone() throws Exception {
        // The server is kept in a field so newerFirmwareOffersTheUpdate can reach its port.
        server = AppServer.start();
        server.pointApp(AppRun.app());
        // Storage permissions are granted up front, so no permission request interrupts the flow.
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static BeltConnector flow() {
        // Reads the device manager's belt connector, whose state field the tests check.
        return Ui.dm().beltConnector;
    }

    static void save(String key, String value) {
        // commit writes synchronously, so the value is in place before the check reads it.
        AppRun.app().getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /** The check as the session screen opens it (mode 0: hub then belt; 1: hub only). */
    static Activity openCheck(int mode) {
        Activity main = AppRun.start();
        // extra_check_frmver makes the check also query the server for firmware after connecting.
        return AppRun.open(new Intent(main, ActivityConnsCheck.class).putExtra("extra_mode", mode).putExtra("extra_check_frmver", true));
    }

    /**
     * Waits up to ms for the check to finish, then asserts its result code.
     */
    static void finishes(Activity check, int result, long ms) {
        assertTrue(AppRun.waitFor(check::isFinishing, ms));
        assertEquals(result, shadowOf(check).getResultCode());
    }

    /** From the main screen: START opens the session, which opens the check; hub from the list, saved belt. */
    @Test
    public void fromStartConnectsHubFromTheListThenTheSavedBelt() throws Exception {
        // The hub streams frames taken from a signal file under the temporary folder.
        SensorHub hub = BleDevices.installHub(80, "OarPowerMeter12345", HUB, Ui.signalFile(dir.getRoot(), 90));
        hub.battery = 57;
        HeartRateBelt belt = BleDevices.installBelt("HRM-Belt 4711", BELT, 72);
        // Only the belt address is saved, so the hub must be picked from the list while the belt
        // connects from its saved address.
        save("curr_hr_belt_bt_address", BELT);

        Activity main = AppRun.start();
        AppRun.tapRow(main, "START");
        Activity session = AppRun.follow(main);
        // START opens the session screen, which itself opens the check, so follow is called twice
        // to reach it.
        Activity check = AppRun.follow(session);
        assertTrue(check instanceof ActivityConnsCheck);
        assertTrue(AppRun.waitFor(() -> AppRun.shows(check, "press CONTINUE"), 5000));
        AppRun.tap(check, "CONTINUE");
        // the list shows once the screen has taken the state-8 event
        assertTrue(AppRun.waitFor(() -> flow().state == 8 && AppRun.shows(check, "OarPowerMeter12345"), 12000));
        AppRun.tapRow(check, "OarPowerMeter12345");
        // The 20 s limit covers connecting both devices and the firmware check.
        finishes(check, Activity.RESULT_OK, 20000);

        assertTrue(hub.isConnected() && belt.isConnected());
        assertEquals(HUB, AppRun.app().getSharedPreferences("app_settings", Context.MODE_PRIVATE).getString("curr_sensor_bt_address_opm", ""));
        // The battery value 57 set on the hub is read back as lastSeq, and the belt's 72 appears
        // as the session's currentWidth.
        assertTrue(AppRun.waitFor(() -> Ui.dm().device.lastSeq == 57, 3000));
        assertEquals(hub.version, Ui.dm().device.protocolVersion);
        assertTrue(AppRun.waitFor(() -> Ui.dm().session.currentWidth == 72, 3000));
        // the live readout shows v0 of the frames packed from the signal file
        assertTrue(AppRun.waitFor(() -> Ui.dm().sessionState.phase >= 400, 3000));

        // Going back from the check returns to the session screen, which then shows its prompt to
        // press play.
        AppRun.back(check, session);
        assertTrue(AppRun.waitFor(() -> AppRun.shows(session, "Press play to start"), 3000));
    }

    @Test
    public void bluetoothOffAsksToSwitchItOnAndEndsWhenRefused() {
        SensorHub hub = BleDevices.installHub(80, "OarPowerMeter12345", HUB, null);
        BleDevices.bluetooth(false);
        Activity check = openCheck(0);
        // Refusing the enable request cancels the check, and the hub receives nothing.
        assertTrue(AppRun.waitFor(() -> BleDevices.answerEnableRequest(check, false), 3000));
        finishes(check, Activity.RESULT_CANCELED, 3000);
        assertTrue(hub.received.isEmpty());
    }

    @Test
    public void locationRefusedEndsTheCheck() {
        BleDevices.installHub(80, "OarPowerMeter12345", HUB, null);
        BleDevices.location(false);
        Activity check = openCheck(0);
        assertTrue(AppRun.waitFor(() -> BleDevices.answerPermissionRequest(check), 3000));
        finishes(check, Activity.RESULT_CANCELED, 3000);
    }

    /** Bluetooth switched on from the check's request; a scan that finds nothing, then TRY AGAIN. */
    @Test
    public void nothingFoundThenTryAgainShowsTheList() {
        SensorHub hub = BleDevices.installHub(80, "OarPowerMeter12345", HUB, null);
        // The hub is off so the first scan finds nothing; Bluetooth starts off and is switched on
        // by accepting the request.
        hub.powerOff();
        BleDevices.bluetooth(false);
        Activity check = openCheck(0);
        assertTrue(AppRun.waitFor(() -> BleDevices.answerEnableRequest(check, true), 3000));
        assertTrue(AppRun.waitFor(() -> AppRun.shows(check, "press CONTINUE"), 5000));
        AppRun.tap(check, "CONTINUE");
        assertTrue(AppRun.waitFor(() -> AppRun.shows(check, "not detected"), 12000));
        hub.powerOn();
        AppRun.tap(check, "TRY AGAIN");
        // After TRY AGAIN the hub, now on, shows in the list and the connector is in state 8.
        assertTrue(AppRun.waitFor(() -> AppRun.shows(check, "OarPowerMeter12345"), 12000));
        assertEquals(8, flow().state);
    }

    /** Mode 1 (hub only): the saved hub is off, so the connection fails; on again, TRY AGAIN connects. */
    @Test
    public void connectFailedThenTryAgainConnectsTheSavedHub() {
        SensorHub hub = BleDevices.installHub(80, "OarPowerMeter12345", HUB, null);
        BleDevices.installBelt("HRM-Belt 4711", BELT, 72);
        save("curr_sensor_bt_name_opm", "OarPowerMeter12345");
        save("curr_sensor_bt_address_opm", HUB);
        save("curr_hr_belt_bt_address", BELT);
        // With the hub off, connecting the saved hub in mode 1 ends in "Unable to connect" with
        // state 11.
        hub.powerOff();
        Activity check = openCheck(1);
        assertTrue(AppRun.waitFor(() -> AppRun.shows(check, "Unable to connect"), 15000));
        assertEquals(11, flow().state);
        hub.powerOn();
        AppRun.tap(check, "TRY AGAIN");
        finishes(check, Activity.RESULT_OK, 15000);
        assertTrue(hub.isConnected());
        // Mode 1 connects no belt even though a belt address is saved, so secondaryDevice stays
        // null.
        assertEquals(null, Ui.dm().secondaryDevice);
    }

    /** A hub that takes the link but never answers the handshake: the attempt fails. */
    @Test
    public void handshakeTimeoutEndsUnableToConnect() {
        SensorHub hub = BleDevices.installHub(80, "OarPowerMeter12345", HUB, null);
        // The hub takes the link but sends no reply. At least two commands go out before the
        // attempt fails, and 15 is never sent; the 25 s wait leaves room for the timeout.
        hub.answers = false;
        save("curr_sensor_bt_name_opm", "OarPowerMeter12345");
        save("curr_sensor_bt_address_opm", HUB);
        Activity check = openCheck(1);
        assertTrue(AppRun.waitFor(() -> AppRun.shows(check, "Unable to connect"), 25000));
        assertTrue(hub.commands().size() >= 2);
        assertFalse(hub.commands().contains(15));
    }

    @Test
    public void demoModeParksTheCheckUntilExitDemoMode() {
        BleDevices.installHub(80, "OarPowerMeter12345", HUB, null);
        // exam_mode true puts the app in demo mode, so the check stops at state 2 and offers EXIT
        // DEMO MODE.
        AppRun.app().getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean("exam_mode", true).commit();
        Activity check = openCheck(0);
        assertTrue(AppRun.waitFor(() -> AppRun.shows(check, "EXIT DEMO MODE"), 3000));
        assertEquals(2, flow().state);
        AppRun.tap(check, "EXIT DEMO MODE");
        assertTrue(AppRun.waitFor(() -> AppRun.shows(check, "press CONTINUE"), 5000));
        // Leaving demo mode clears AppUtils.demoMode and resumes the normal check.
        assertFalse(AppUtils.demoMode);
    }

    /** The server holds newer firmware: the check offers the update; DON'T UPDATE finishes it. */
    @Test
    public void newerFirmwareOffersTheUpdate() throws Exception {
        SensorHub hub = BleDevices.installHub(80, "OarPowerMeter12345", HUB, null);
        save("curr_sensor_bt_name_opm", "OarPowerMeter12345");
        save("curr_sensor_bt_address_opm", HUB);
        // Posts three bytes as firmware for type 80 at hub.version + 1, so the server holds a
        // newer release than the hub.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port + "/firmware?type=80&version=" + (hub.version + 1) + "&text=next").openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        try (OutputStream out = c.getOutputStream()) {
            out.write(new byte[]{1, 2, 3});
        }
        // A 200 reply confirms the server took the upload before the check opens.
        assertEquals(200, c.getResponseCode());

        Activity check = openCheck(0);
        assertTrue(AppRun.waitFor(() -> AppRun.shows(check, "A new firmware version is available"), 15000));
        // While the offer shows, the device's versionOk is false.
        assertFalse(Ui.dm().device.versionOk);
        AppRun.tap(check, "DON'T UPDATE");
        // Declining the update still finishes with RESULT_OK, and the hub stays connected.
        finishes(check, Activity.RESULT_OK, 5000);
        assertTrue(hub.isConnected());
    }
}
