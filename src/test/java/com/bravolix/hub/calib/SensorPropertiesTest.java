/*
 * Opens the sensor page from settings, follows its preference rows into the properties screen or
 * the gain menu, and takes each through the connection check with Calib.connect. Each test first
 * stores the hub's name and address in preferences and installs a SensorHub with chosen fields,
 * then checks what the screen shows and which payloads the hub received. The first test writes the
 * inboard length and oar side, then power-cycles the hub to see them read back; the second reads
 * and changes the gain.
 */
package com.bravolix.hub.calib;

import android.app.Activity;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;

import com.bravolix.hub.AppRun;
import com.bravolix.hub.R;
import com.bravolix.hub.activities.ActivityConnsCheck;
import com.bravolix.hub.activities.ActivitySensorProperties;
import com.bravolix.hub.activities.master_detail.ActivityMDList;
import com.bravolix.hub.standin.BleDevices;
import com.bravolix.hub.standin.SensorHub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sensor properties (ActivitySensorProperties, command 40) and the ADC gain (45/46) from the sensor page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1400dp")
public class SensorPropertiesTest {

    @Before
    public void phone() throws Exception {
        Calib.phone();
    }

    @Test
    public void oarPropertiesShownWrittenAndReadBack() throws Exception {
        // The stored name and address point the app at this hub before it starts.
        Calib.prefs().edit().putString("curr_sensor_bt_name_opm", "OarPowerMeter12345")
                .putString("curr_sensor_bt_address_opm", "C0:FF:EE:00:12:34").commit();
        SensorHub hub = BleDevices.installHub(80, "OarPowerMeter12345", "C0:FF:EE:00:12:34", Calib.signal(120, 509, 509, 509));
        // Hub-side properties that the screen must read back on connect.
        hub.rightOar = true;
        hub.oarType = 2;
        hub.inboard = 880;
        hub.adcGain = 9;
        Activity main = AppRun.start();
        Activity page = AppRun.category(Calib.settings(main), 1);
        Calib.clickPref(page, "pref_key_sensor_properties");
        Activity props = AppRun.follow(page);
        assertTrue(props instanceof ActivitySensorProperties);
        assertTrue(Calib.connect(props, "OarPowerMeter12345") instanceof ActivityConnsCheck);
        assertTrue(AppRun.visibleTexts(props).containsAll(Arrays.asList("Right", "Scull", "880mm")));
        AppRun.screenshot(props, "calib_sensor_properties");

        AppRun.tap(props, "880mm");
        Calib.type(Calib.dialog(), R.id.etValue, "900");
        Calib.press(R.id.buOk);
        assertTrue(AppRun.waitFor(() -> hub.inboard == 900, 2000));
        // 900 is 0x0384, sent little-endian as 0x84, 0x03; the side and type bytes are both 1, and
        // the last byte is the hub's gain of 9.
        assertArrayEquals("right, scull, 900 LE, gain", new byte[]{1, 1, (byte) 0x84, 3, 9}, Arrays.copyOf(hub.lastPayload(40), 5));
        Spinner side = (Spinner) props.findViewById(R.id.spOarLeftNotright);
        long now = SystemClock.uptimeMillis();
        // A touch-down on the spinner comes before setSelection(0), the first entry, which the
        // later readback shows as Left.
        side.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        side.setSelection(0);
        AppRun.idle();
        assertTrue(AppRun.waitFor(() -> !hub.rightOar, 2000));

        // the hub goes off and on: the screen says so, checks the connection and reads the hub again
        hub.powerOff();
        // Power loss brings up a message within 5 s; once power is back, dismissing it and
        // completing the connection check reads the hub again, now with the written values.
        assertTrue(AppRun.waitFor(() -> Calib.message() != null, 5000));
        hub.powerOn();
        Calib.press(R.id.buNegative);
        Calib.connect(props, "OarPowerMeter12345");
        assertTrue(AppRun.waitFor(() -> AppRun.visibleTexts(props).containsAll(Arrays.asList("Left", "Scull", "900mm")), 3000));
    }

    /** The gain is read (45) through the connection check, then ×2 is set (46) and the zero reset offered. */
    @Test
    public void adcGainReadAndSet() throws Exception {
        // device_type_mode 1 and device_type 81, with the weba name and address, select the
        // two-sided hub installed next.
        Calib.prefs().edit().putInt("device_type_mode", 1).putInt("device_type", 81)
                .putString("curr_sensor_bt_name_weba", "WebaDevice123456").putString("curr_sensor_bt_address_weba", "C0:FF:EE:00:81:01").commit();
        SensorHub hub = BleDevices.installHub(81, "WebaDevice123456", "C0:FF:EE:00:81:01", Calib.signal(300, 600, 310, 800));
        hub.adcGain = 6;
        Activity main = AppRun.start();
        Activity page = AppRun.category(Calib.settings(main), 1);
        Calib.clickPref(page, "pref_key_adc_gain");
        Calib.connect(page, "WebaDevice123456");
        // The gain is read only after the connection check that the preference click opened; a hub
        // gain of 6 shows as Times1.
        assertTrue(AppRun.waitFor(() -> AppRun.visibleTexts(page).contains(page.getString(R.string.Times1)), 3000));

        // Picking Times2 runs another connection check before the set command.
        choose(page, "pref_key_adc_gain", R.string.Times2);
        Calib.connect(page, "WebaDevice123456");
        assertTrue(AppRun.waitFor(() -> page.getString(R.string.ResetZeroForceRange).equals(Calib.message()), 3000));
        // The hub ends with gain 4, the same value sent as the first byte of command 46, and the
        // device's retries equal 4.
        assertEquals(4, hub.adcGain);
        assertEquals(4, hub.lastPayload(46)[0]);
        assertEquals(4, AppRun.app().service.eventListener.device.retries);
        assertTrue(AppRun.visibleTexts(page).contains(page.getString(R.string.Times2)));

        // the two-sided hub's properties: the live force and distance counts of both sides
        Calib.press(R.id.buNegative);
        Calib.clickPref(page, "pref_key_sensor_properties");
        Activity props = AppRun.follow(page);
        // The four counts are the signal's v0..v3 columns: 300, 600, 310, 800.
        assertTrue(AppRun.waitFor(() -> AppRun.visibleTexts(props).containsAll(Arrays.asList("300", "600", "310", "800")), 3000));
    }

    /** Opens the value menu of a popup-menu preference row and picks the entry with this label. */
    static void choose(Activity a, String key, int labelRes) {
        ActivityMDList.DetailFragment pageFragment = (ActivityMDList.DetailFragment) a.getFragmentManager().findFragmentById(R.id.item_detail_container);
        Preference p = pageFragment.findPreference(key);
        ListView lv = (ListView) pageFragment.getView().findViewById(android.R.id.list);
        // Clicking the row's tvCurrValue rather than the row opens the popup menu, and the newest
        // popup is taken as that menu.
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (lv.getAdapter().getItem(i) == p)
                lv.getChildAt(i - lv.getFirstVisiblePosition()).findViewById(R.id.tvCurrValue).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++)
            if (a.getString(labelRes).contentEquals(popup.getMenu().getItem(i).getTitle())) {
                // Calls the menu's click listener directly with the matching item, as a tap on it
                // would; if no title matches, the test fails.
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
                AppRun.idle();
                return;
            }
        throw new AssertionError("no entry " + a.getString(labelRes));
    }
}
