/*
 * Checks two ways of zeroing a hub: the SET ZERO button on the kayak calibration page and the
 * zero-oars entry on the sensor settings page. Both tests confirm a dialog, then check the command
 * the hub received and what the app keeps. On the calibration page that is a zero data point in
 * the session; on the settings page it is the dropped stored zero and the success or failure
 * message.
 */
package com.bravolix.hub.calib;

import android.app.Activity;

import com.bravolix.hub.AppRun;
import com.bravolix.hub.R;
import com.bravolix.hub.activities.ActivityConnsCheck;
import com.bravolix.hub.app.calibration.DataPoint;
import com.bravolix.hub.standin.BleDevices;
import com.bravolix.hub.standin.SensorHub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Set zero on a calibration page (13) and zero the oars from the sensor page (13 → 14, event 83). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp")
public class ZeroTest {

    @Before
    public void phone() throws Exception {
        Calib.phone();
    }

    @Test
    public void setZeroTakesTheUnloadedReadingAsTheZeroPoint() throws Exception {
        Calib.prefs().edit().putInt("device_type_mode", 1).putInt("device_type", 81).commit();
        // The first signal value is 37; the page shows it, and it becomes the index of the zero
        // point.
        SensorHub hub = BleDevices.installHub(81, "WebaDevice123456", "C0:FF:EE:00:81:01", Calib.signal(37, 0, 40, 0));
        Activity main = AppRun.start();
        Calib.toggleCalibMode(main);
        AppRun.tile(main, R.string.START);
        Activity calib = AppRun.follow(main);
        Calib.connect(calib, "WebaDevice123456");
        // Waiting for 37 on screen ensures a reading has arrived before SET ZERO is pressed.
        assertTrue(AppRun.waitFor(() -> AppRun.shows(calib, "37"), 3000));

        AppRun.tap(calib, "SET ZERO");
        assertEquals(calib.getString(R.string.SetZeroMsgKayak), Calib.message());
        Calib.press(R.id.buContinue);
        // After CONTINUE the message is null, so the confirmation closed and did not reopen.
        assertNull("the dialog does not come back", Calib.message());
        assertTrue(AppRun.waitFor(() -> hub.commands().contains(13), 2000));
        // The first point of the first series holds the zero: value 0 at the reading's index 37.
        DataPoint zero = AppRun.app().service.eventListener.sessionState.session.series[0].points.get(0);
        assertEquals(0.0, zero.value, 0);
        assertEquals(37, zero.index);
        assertNull("the dialog's end opens no connection check", AppRun.follow(calib));
        assertTrue(hub.isConnected());
    }

    @Test
    public void zeroOarsFromTheSensorPageAndItsTimeout() throws Exception {
        Calib.prefs().edit().putString("curr_sensor_bt_name_opm", "OarPowerMeter12345")
                .putString("curr_sensor_bt_address_opm", "C0:FF:EE:00:12:34").putInt("force_zero_opm", 77).commit();
        SensorHub hub = BleDevices.installHub(80, "OarPowerMeter12345", "C0:FF:EE:00:12:34", Calib.signal(100, 509, 509, 509));
        Activity main = AppRun.start();
        Activity page = AppRun.category(Calib.settings(main), 1);
        Calib.clickPref(page, "pref_key_zero_oars");
        // Picking zero oars first opens the connection check, which connect completes and returns.
        assertTrue(Calib.connect(page, "OarPowerMeter12345") instanceof ActivityConnsCheck);
        assertEquals(page.getString(R.string.SetZeroMsgOPM), Calib.message());
        Calib.press(R.id.buContinue);
        assertTrue(AppRun.waitFor(() -> page.getString(R.string.ZeroOarsSuccess).equals(Calib.message()), 3000));
        assertTrue(hub.commands().contains(13));
        assertEquals("the app's own zero is dropped", Integer.MIN_VALUE, Calib.prefs().getInt("force_zero_opm", 0));
        Calib.press(R.id.buNegative);

        // With answers off the hub gets no reply out, so the second run ends in the failure
        // message once the wait runs out.
        hub.answers = false;
        Calib.clickPref(page, "pref_key_zero_oars");
        Calib.connect(page, "OarPowerMeter12345");
        Calib.press(R.id.buContinue);
        assertTrue(AppRun.waitFor(() -> page.getString(R.string.ZeroOarsFailed).equals(Calib.message()), 3000));
    }
}
