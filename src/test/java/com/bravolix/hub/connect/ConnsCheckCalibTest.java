/*
 * Opens the calibration connection check the way the calibration screens open it, with
 * show_user_msg set, against a simulated hub. The success path waits for the instruction, presses
 * CONTINUE and picks the hub from the scan list. It then expects RESULT_OK, the saved address and
 * the handshake commands. The other path refuses location and expects RESULT_CANCELED.
 */
package com.bravolix.hub.connect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.bravolix.hub.AppRun;
import com.bravolix.hub.activities.ActivityConnsCheckCalib;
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

/** Connecting the hub for calibration: ActivityConnsCheckCalib and ConnectController. */
@RunWith(RobolectricTestRunner.class)
public class ConnsCheckCalibTest {

    @Before
    public void phone() throws Exception {
        // Every test points the app at a freshly started AppServer before opening anything.
        AppServer.start().pointApp(AppRun.app());
    }

    /** As the calibration screens open it (show_user_msg): turn the sensor on, pick it, connected. */
    static Activity openCheck() {
        Activity main = AppRun.start();
        // With show_user_msg true the check shows its instruction first, which is why the tests
        // wait for "press CONTINUE".
        return AppRun.open(new Intent(main, ActivityConnsCheckCalib.class).putExtra("show_user_msg", true));
    }

    @Test
    public void connectsThePickedHubAndReturnsOk() {
        // a kayak (device mode 1, category 2) uses a type-81 hub: handshake 45, 16, 17
        AppRun.app().getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                .putInt("device_type_mode", 1).putInt("device_type", 81).commit();
        SensorHub hub = BleDevices.installHub(81, "WebaDevice123456", "C0:FF:EE:00:81:01", null);
        Activity check = openCheck();
        assertTrue(AppRun.waitFor(() -> AppRun.shows(check, "press CONTINUE"), 5000));
        AppRun.tap(check, "CONTINUE");
        // The hub appears only after the scan started by CONTINUE finds it, hence the 12 s wait.
        assertTrue(AppRun.waitFor(() -> AppRun.shows(check, "WebaDevice123456"), 12000));
        AppRun.tapRow(check, "WebaDevice123456");
        assertTrue(AppRun.waitFor(check::isFinishing, 15000));
        assertEquals(Activity.RESULT_OK, shadowOf(check).getResultCode());
        assertTrue(hub.isConnected());
        // The picked address is saved under the weba key for this device type.
        assertEquals("C0:FF:EE:00:81:01", AppRun.app().getSharedPreferences("app_settings", Context.MODE_PRIVATE).getString("curr_sensor_bt_address_weba", ""));
        // The commands can arrive after the check finishes, so the test waits until all four are
        // present.
        assertTrue(AppRun.waitFor(() -> hub.commands().containsAll(java.util.Arrays.asList(45, 16, 17, 15)), 3000));
    }

    @Test
    public void locationRefusedFailsWithoutResult() {
        BleDevices.installHub(80, "OarPowerMeter12345", "C0:FF:EE:00:12:34", null);
        BleDevices.location(false);
        Activity check = openCheck();
        // The wait retries until the check has asked for the permission and the refusal set by
        // location(false) has been given.
        assertTrue(AppRun.waitFor(() -> BleDevices.answerPermissionRequest(check), 3000));
        assertTrue(AppRun.waitFor(check::isFinishing, 3000));
        // A refused permission finishes the check with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(check).getResultCode());
    }
}
