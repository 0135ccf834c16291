/*
 * Robolectric tests that drive the settings list and detail screens as a user would: they open the
 * SETTINGS tile, open a category page, tap preference rows, type into edit dialogs and pick from
 * popup menus and spinners, then go back. The static helpers find a preference's on-screen row
 * inside the detail fragment's ListView and act on it. Most of them end with AppRun.idle() so
 * queued work runs before the next assertion. Each test then checks what landed in the service
 * preferences, in AppUtils flags, and in what other parts read later: the session recorder, the
 * request manager, the location client and the connected hub. Setup that must exist before launch
 * is written to the "app_settings" shared preferences before AppRun.start.
 */
package com.bravolix.hub.settings;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.bravolix.hub.AppRun;
import com.bravolix.hub.R;
import com.bravolix.hub.WebaApp;
import com.bravolix.hub.account.AccountHelper;
import com.bravolix.hub.activities.ActivityCalibrationWizard;
import com.bravolix.hub.activities.ActivityConnsCheck;
import com.bravolix.hub.activities.ActivitySensorProperties;
import com.bravolix.hub.activities.ActivitySession;
import com.bravolix.hub.activities.ActivityStravaConnect;
import com.bravolix.hub.activities.ActivityTPConnect;
import com.bravolix.hub.activities.master_detail.ActivityMDDetail;
import com.bravolix.hub.activities.master_detail.ActivityMDList;
import com.bravolix.hub.app.AppUtils;
import com.bravolix.hub.app.SessionRecorder;
import com.bravolix.hub.i.slots.ItemTables;
import com.bravolix.hub.net.RequestManager;
import com.bravolix.hub.net.requests.AuthRequest;
import com.bravolix.hub.standin.AppServer;
import com.bravolix.hub.standin.BleDevices;
import com.bravolix.hub.standin.SensorHub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings (ActivityMDList / ActivityMDDetail) from the main screen's SETTINGS tile. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1400dp")
public class SettingsTest {

    // ---- the user's moves ----

    static ListView categories(Activity list) {
        // The category list is the ListFragment in R.id.item_list; select matches its adapter item
        // ids against category ids.
        return ((ListFragment) list.getFragmentManager().findFragmentById(R.id.item_list)).getListView();
    }

    static ActivityMDList.DetailFragment page(Activity a) {
        // Gives null when the container holds no fragment; the cast assumes every page fragment
        // there extends DetailFragment, which the tablet test's instanceof checks rely on.
        return (ActivityMDList.DetailFragment) a.getFragmentManager().findFragmentById(R.id.item_detail_container);
    }

    /** The on-screen row of the preference with this key; null when the page does not show it. */
    static View row(Activity a, String key) {
        // Matching is by object identity against the page's own Preference, so two rows with equal
        // titles cannot be confused.
        ActivityMDList.DetailFragment page = page(a);
        Preference p = page.findPreference(key);
        ListView lv = (ListView) page.getView().findViewById(android.R.id.list);
        // The p != null guard skips the scan entirely when the page lacks the key. A found adapter
        // position is turned into a child index by subtracting the first visible position, so a
        // row that is not laid out yields getChildAt's null.
        for (int i = 0; p != null && i < lv.getAdapter().getCount(); i++)
            if (lv.getAdapter().getItem(i) == p)
                return lv.getChildAt(i - lv.getFirstVisiblePosition());
        return null;
    }

    /**
     * Precondition: the key's row is on screen. The click goes through performItemClick with the
     * row's real position and id, so the preference list's own item-click handling runs as for a
     * tap.
     */
    static void clickRow(Activity a, String key) {
        ListView lv = (ListView) page(a).getView().findViewById(android.R.id.list);
        View v = row(a, key);
        int pos = lv.getPositionForView(v);
        lv.performItemClick(v, pos, lv.getAdapter().getItemId(pos));
        AppRun.idle();
    }

    /** A finger down and up on the middle of a view, in its parent's coordinates. */
    static void touch(View target, View in) {
        // Both window locations are taken so the centre can be expressed relative to the
        // container. For example, container at (0,100) and a 200x40 target at (20,160) give x = 20
        // + 100 = 120 and y = 60 + 20 = 80.
        int[] p = new int[2], t = new int[2];
        in.getLocationInWindow(p);
        target.getLocationInWindow(t);
        float x = t[0] - p[0] + target.getWidth() / 2f, y = t[1] - p[1] + target.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // DOWN and UP are sent at the same point 50 ms apart with no meta state, so the
        // container's own touch handling treats them as a tap.
        in.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        in.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppRun.idle();
    }

    /** Taps the row showing this text in a list view inside a preference row. */
    static void tapListRow(View prefRow, String text) {
        // Only rows currently laid out as children are searched. The text compare uses
        // contentEquals because getText returns a CharSequence that need not be a String.
        ListView lv = (ListView) prefRow.findViewById(R.id.listView);
        for (int i = 0; i < lv.getChildCount(); i++)
            if (text.contentEquals(((TextView) lv.getChildAt(i)).getText())) {
                // The tap is dispatched to the list itself rather than calling performItemClick,
                // so the preference's touch handling on that list decides the pick.
                touch(lv.getChildAt(i), lv);
                return;
            }
        throw new AssertionError("no row " + text);
    }

    /** Types into the open edit dialog and presses OK; returns whether OK was enabled. */
    static boolean enter(String text) {
        // Acts on the most recently shown dialog, so the edit dialog must be the last one opened.
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.etValue)).setText(text);
        View ok = d.findViewById(R.id.buOk);
        // OK's enabled state is read after setText, so it reflects the dialog's check of this
        // exact text; when disabled the dialog stays open and nothing is stored.
        boolean enabled = ok.isEnabled();
        if (enabled)
            ok.performClick();
        AppRun.idle();
        return enabled;
    }

    /** Closes a screen and hands its result to the screen below, as Android does. */
    static void back(Activity below, Activity top) {
        // Pages that finish themselves, such as after exam-mode access or hiding expanded
        // settings, get no second back press; AppRun.back then passes the result down in either
        // case.
        if (!top.isFinishing())
            top.onBackPressed();
        AppRun.back(top, below);
    }

    /**
     * Idle runs only after the whole burst, so all taps land close together inside the unlock's
     * time window.
     */
    static void tapTitle(Activity detail, int times) {
        for (int i = 0; i < times; i++)
            detail.findViewById(R.id.tvTitle).performClick();
        AppRun.idle();
    }

    /** Opens a page that no category row names (7 server, 9 account sync) as the list would. */
    static Activity pageById(Activity list, int id) {
        // Builds the same intent the list builds, carrying the page id in the "item_id" extra.
        return AppRun.open(new Intent(list, ActivityMDDetail.class).putExtra("item_id", id));
    }

    /** Opens the value menu of a PreferencePopupMenu row and picks the entry with this label. */
    static void choose(Activity a, String key, int labelRes) {
        // Clicking tvCurrValue is what opens the menu. The item's click listener is then invoked
        // directly with the matching entry, as a tap on that entry would.
        row(a, key).findViewById(R.id.tvCurrValue).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++)
            if (a.getString(labelRes).contentEquals(popup.getMenu().getItem(i).getTitle())) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
                AppRun.idle();
                return;
            }
        throw new AssertionError("no entry " + a.getString(labelRes));
    }

    /** Waits for a screen to finish and hands its result to the page that started it. */
    static void finished(Activity below, Activity top) {
        // Fails the test if top has not finished within the given limit, so a page that never
        // closes shows up here rather than as a later stale result.
        assertTrue(AppRun.waitFor(top::isFinishing, 10000));
        back(below, top);
    }

    static void settingsModeFromAnEarlierRun() {
        // commit() writes synchronously, so the flag is already stored when AppRun.start reads it.
        // Tests that open category 8 call this first.
        AppRun.app().getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean("settings_mode", true).commit();
    }

    /** A finger on the spinner, then the item picked from its list. */
    static void pick(Spinner spinner, int position) {
        // The DOWN event at (5,5), inside the spinner, comes before setSelection, so the change
        // follows a touch as it would for a real user.
        long now = SystemClock.uptimeMillis();
        spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        spinner.setSelection(position);
        AppRun.idle();
    }

    /** Taps a category row on a tablet, where the page opens beside the list. */
    static void select(Activity list, int id) {
        // Compares item ids, not positions, and does not stop at the first match. getChildAt(i)
        // assumes the list is scrolled to its top.
        ListView lv = categories(list);
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (lv.getAdapter().getItemId(i) == id)
                lv.performItemClick(lv.getChildAt(i), i, id);
        AppRun.idle();
    }

    static String text(Activity a, int res) {
        return a.getString(res);
    }

    // ---- the jobs ----

    @Test
    public void deviceTypeChosenOnItsPageSetsTheModeTablesAndScreens() throws Exception {
        // Settings mode is needed here for category 8, the kayak graph page opened further down.
        settingsModeFromAnEarlierRun();
        Activity main = AppRun.start();
        AppRun.tile(main, R.string.SETTINGS);
        Activity list = AppRun.follow(main);
        // Index 0 is the title; category indices used below follow this order: 0 device type, 1
        // sport, 2 user, 3 heart rate, 4 file, 5 audio.
        assertEquals(Arrays.asList("SETTINGS", "SELECT DEVICE", "OAR POWER METER", "USER", "HEART RATE", "FILE", "AUDIO"),
                AppRun.visibleTexts(list).subList(0, 7));

        Activity detail = AppRun.category(list, 0);
        assertTrue(detail instanceof ActivityMDDetail);
        AppRun.screenshot(detail, "settings_device_type");
        // Before any pick the current mode has no side row.
        assertNull("side choice shows only for modes 2 and 7", row(detail, "pref_key_device_side"));
        // Picking KAYAK goes through the list's touch path via tapListRow.
        tapListRow(row(detail, "pref_key_device_type"), "KAYAK");

        // One pick updates the static device modes, loads item table 1 and stores both the mode
        // (1) and the port (0x51) in the service preferences.
        assertEquals(1, AppUtils.DeviceModes.deviceType);
        assertEquals(2, AppUtils.DeviceModes.typeCategory);
        assertEquals(0x51, AppUtils.DeviceModes.defaultPort);
        assertEquals(1, ItemTables.loadedId);
        assertNotNull("kayak has the category-2 item list", ItemTables.itemList);
        assertEquals(1, AppRun.app().service.preferences.getInt("device_type_mode", -1));
        assertEquals(0x51, AppRun.app().service.preferences.getInt("device_type", -1));

        // Back on the list, the sport category's row now carries the chosen sport's name.
        back(list, detail);
        assertTrue("the sport's row is renamed", AppRun.visibleTexts(list).contains("KAYAK"));
        // Category 8's stroke-length checkbox feeds the session graph check at the end.
        detail = AppRun.category(list, 8);
        row(detail, "pref_key_kayak_graph_strlen").findViewById(R.id.chCheckBox).performClick();
        back(list, detail);
        back(main, list);
        // Main requests landscape once the kayak mode is in force.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());

        // Location and storage permissions are granted first, so the START tile leads straight to
        // ActivitySession.
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppRun.tile(main, R.string.START);
        Activity session = AppRun.follow(main);
        assertTrue(session instanceof ActivitySession);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, session.getRequestedOrientation());
        // The checkbox ticked on category 8 makes the session show the stroke-length label.
        assertTrue("the kayak graph shows the stroke length", AppRun.visibleTexts(session).contains(session.getString(R.string.StrLenm)));
    }

    @Test
    public void portEightyOneModesShowSideChoiceAndAdcGain() throws Exception {
        // mode 2 (canoe) and its hub remembered from an earlier run
        AppRun.app().getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putInt("device_type_mode", 2).putInt("device_type", 0x51)
                .putString("curr_sensor_bt_name_weba", "Canoe42").commit();
        // The stored mode 2 means the side row is shown as soon as category 0 opens.
        Activity main = AppRun.start();
        AppRun.tile(main, R.string.SETTINGS);
        Activity list = AppRun.follow(main);
        Activity detail = AppRun.category(list, 0);
        tapListRow(row(detail, "pref_key_device_side"), "RIGHT");
        // Choosing RIGHT stores device_side as false.
        assertFalse(AppRun.app().service.preferences.getBoolean("device_side", true));
        // createSession is what copies the stored side into the recorder.
        AppRun.app().service.eventListener.session.createSession();
        assertFalse("the recorder takes the side", AppRun.app().service.eventListener.session.deviceSide);
        back(list, detail);

        detail = AppRun.category(list, 1);
        // The sport page's status line combines the SetTo prefix with the hub name stored before
        // launch.
        assertTrue(AppRun.visibleTexts(detail).contains(detail.getString(R.string.SetTo) + "Canoe42"));
        // With port 0x51 the ADC gain row exists, and its click starts the connection check
        // instead of editing a value.
        clickRow(detail, "pref_key_adc_gain");
        assertEquals("the gain is read through the connection check",
                ActivityConnsCheck.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        back(list, detail);

        detail = AppRun.category(list, 0);
        // Switching to mode 6 removes the side row on the same page without reopening it.
        tapListRow(row(detail, "pref_key_device_type"), "CUSTOM");
        assertEquals(6, AppUtils.DeviceModes.deviceType);
        assertNull(row(detail, "pref_key_device_side"));
    }

    @Test
    public void tenQuickTapsUnlockTheHiddenModesAndTheirPages() throws Exception {
        // No earlier settings mode is set here, so each hidden mode starts off.
        Activity main = AppRun.start();
        AppRun.tile(main, R.string.SETTINGS);
        Activity list = AppRun.follow(main);

        // category 1: calibration mode, with the countdown
        Activity detail = AppRun.category(list, 1);
        // Eight taps leave two to go, so the toast shows CalibModeIn followed by 2, that is 10 −
        // 8; calibration mode is still off.
        tapTitle(detail, 8);
        assertEquals(text(detail, R.string.CalibModeIn) + "2", ShadowToast.getTextOfLatestToast());
        assertFalse(AppUtils.calibMode);
        // Two more taps reach ten: the mode turns on, a CalibModeOn toast appears and calib_mode
        // is stored.
        tapTitle(detail, 2);
        assertTrue(AppUtils.calibMode);
        assertEquals(text(detail, R.string.CalibModeOn), ShadowToast.getTextOfLatestToast());
        assertTrue(AppRun.app().service.preferences.getBoolean("calib_mode", false));
        back(list, detail);
        back(main, list);
        assertTrue(AppRun.visibleTexts(main).contains(text(main, R.string.EXITCALIBMODE)));
        assertTrue(AppRun.visibleTexts(main).contains(text(main, R.string.CALIBRATION)));
        // The EXITDEMOMODE tile also clears calibration mode and removes the EXITCALIBMODE tile.
        AppRun.tile(main, R.string.EXITDEMOMODE);
        assertFalse(AppUtils.calibMode);
        assertFalse(AppRun.visibleTexts(main).contains(text(main, R.string.EXITCALIBMODE)));

        // category 2: exam-mode access closes the page and opens the DEMO page
        AppRun.tile(main, R.string.SETTINGS);
        list = AppRun.follow(main);
        detail = AppRun.category(list, 2);
        // Ten taps on category 2 grant exam-mode access and close the page by itself.
        tapTitle(detail, 10);
        assertTrue(AppUtils.examModeAccess);
        assertTrue(detail.isFinishing());
        // AppRun.back is called directly because the page is already finishing and needs no back
        // press.
        AppRun.back(detail, list);
        assertTrue(AppRun.visibleTexts(list).contains("DEMO"));
        Activity demo = AppRun.follow(list);
        // The DEMO page that the list opens carries item id 6.
        assertEquals(6, demo.getIntent().getIntExtra("item_id", -1));
        row(demo, "pref_key_demo").performClick(); // the row, not its box
        AppRun.idle();
        assertTrue("a tap on the row switches demo on", AppUtils.demoMode);
        row(demo, "pref_key_demo").performClick();
        AppRun.idle();
        assertFalse(AppUtils.demoMode);
        // The checkbox toggles demo too, and turning it on stores exam_mode as true.
        row(demo, "pref_key_demo").findViewById(R.id.chCheckBox).performClick();
        AppRun.idle();
        assertTrue(AppUtils.demoMode);
        assertTrue(AppRun.app().service.preferences.getBoolean("exam_mode", false));
        // Hiding exam mode clears access, and after going back the list drops its DEMO row.
        clickRow(demo, "pref_key_hide_exam_mode");
        assertFalse(AppUtils.examModeAccess);
        back(list, demo);
        assertFalse(AppRun.visibleTexts(list).contains("DEMO"));
        back(main, list);
        assertTrue(AppRun.visibleTexts(main).contains(text(main, R.string.EXITDEMOMODE)));
        // Demo mode stays on after the page closes until the main screen's EXITDEMOMODE tile is
        // tapped.
        AppRun.tile(main, R.string.EXITDEMOMODE);
        assertFalse(AppUtils.demoMode);

        // category 5: settings mode opens the expanded settings
        AppRun.tile(main, R.string.SETTINGS);
        list = AppRun.follow(main);
        detail = AppRun.category(list, 5);
        // Ten taps on category 5 turn settings mode on; the list then opens page 8, which holds
        // the signal test row.
        tapTitle(detail, 10);
        assertTrue(AppUtils.settingsMode);
        AppRun.back(detail, list);
        Activity expanded = AppRun.follow(list);
        assertEquals(8, expanded.getIntent().getIntExtra("item_id", -1));
        assertNotNull(row(expanded, "pref_key_signal_test"));
    }

    @Test
    public void tapsFurtherApartThanTheWindowStartOver() throws Exception {
        Activity main = AppRun.start();
        AppRun.tile(main, R.string.SETTINGS);
        Activity detail = AppRun.category(AppRun.follow(main), 1);
        // Nine taps, one short of the unlock.
        tapTitle(detail, 9);
        // Waiting for the event listener's timerCount1006 to reach 0 lets the tap window lapse, so
        // the count starts over.
        assertTrue(AppRun.waitFor(() -> AppRun.app().service.eventListener.timerCount1006 == 0, 3000));
        // This tap counts as the first of a new burst, not the tenth, so calibration mode stays
        // off.
        tapTitle(detail, 1);
        assertFalse(AppUtils.calibMode);
    }

    @Test
    public void serverUrlIsCheckedStoredAndUsedByTheNextRequest() throws Exception {
        // A local server is started here and stopped in finally even when an assertion fails.
        AppServer server = AppServer.start();
        try {
            Activity main = AppRun.start();
            AppRun.tile(main, R.string.SETTINGS);
            Activity list = AppRun.follow(main);
            // The server page has no row on the list and can only be reached through pageById.
            assertFalse("the server row is never listed", AppRun.visibleTexts(list).contains("SERVER"));
            Activity detail = pageById(list, 7);
            RequestManager manager = AppRun.app().service.serverConnection;
            // The URL built before any edit is the baseline for showing that a refused entry
            // changes nothing.
            String before = manager.buildUrl("");

            clickRow(detail, "pref_key_server_url");
            View ok = ShadowDialog.getLatestDialog().findViewById(R.id.buOk);
            // Laying out the OK button checks that the edit field does not push the button row out
            // of the dialog.
            AppRun.layout(ok);
            assertTrue("the field leaves room for the OK row", ok.getHeight() > 0);
            // A port with a letter in it keeps OK disabled, and the built URL stays as before.
            assertFalse("a port that is no number is refused", enter("127.0.0.1:80a/api"));
            assertEquals(before, manager.buildUrl(""));
            clickRow(detail, "pref_key_server_url");
            assertTrue(enter("http://127.0.0.1:" + server.port + "/"));

            // An accepted URL is split into host and port; the built URL matches once a trailing
            // slash is stripped.
            assertEquals("127.0.0.1", AppRun.app().service.preferences.getString("server_host", ""));
            assertEquals(server.port, AppRun.app().service.preferences.getInt("server_port", 0));
            assertEquals("http://127.0.0.1:" + server.port, manager.buildUrl("").replaceAll("/$", ""));
            assertTrue(AppRun.visibleTexts(detail).contains("127.0.0.1:" + server.port));

            // The request goes through the manager just reconfigured, and the wait succeeds only
            // when the local server's answer sets code 10.
            AuthRequest request = new AuthRequest(AppRun.app(), "nobody@example.org", "pw");
            assertNotNull(manager.send(request));
            assertTrue("the stand-in answered", AppRun.waitFor(() -> request.code == 10, 5000));
        } finally {
            server.stop();
        }
    }

    @Test
    public void sportUserAndFilePagesFeedTheRecorder() throws Exception {
        // The hub is on port 80, which the later check uses to show that no ADC gain row appears.
        SensorHub hub = BleDevices.installHub(80, "OarPowerMeter12345", "C0:FF:EE:00:12:34", null);
        hub.battery = 77;
        settingsModeFromAnEarlierRun();
        Activity main = AppRun.start();
        AppRun.tile(main, R.string.SETTINGS);
        Activity list = AppRun.follow(main);
        WebaApp app = AppRun.app();

        // 1: pick the hub, then the rows that need one appear; battery through the connection check
        Activity sport = AppRun.category(list, 1), detail = sport;
        // Rows that need a hub are missing until one is picked.
        assertNull(row(detail, "pref_key_sensor_battery"));
        clickRow(detail, "pref_key_device");
        // the page stores the pick when it takes the picker's end (event 69)
        assertTrue(AppRun.waitFor(() -> app.service.eventListener.calibState.state == 7
                && "OarPowerMeter12345".equals(app.service.preferences.getString("curr_sensor_bt_name_opm", "")), 8000));
        // The address is stored under the same _opm suffix as the name.
        assertEquals("C0:FF:EE:00:12:34", app.service.preferences.getString("curr_sensor_bt_address_opm", ""));
        assertNull("no ADC gain on port 80", row(detail, "pref_key_adc_gain"));
        clickRow(detail, "pref_key_sensor_battery");
        Activity check = AppRun.follow(detail);
        assertTrue(check instanceof ActivityConnsCheck);
        // The page updates its battery text only after the check screen finishes and its result is
        // handed back.
        finished(detail, check);
        // The text is the BatteryValue format filled with the hub's 77.
        assertTrue(AppRun.waitFor(() -> AppRun.visibleTexts(sport).contains(String.format(app.getString(R.string.BatteryValue), 77)), 5000));

        AppRun.screenshot(sport, "settings_sport");
        row(detail, "pref_key_use_location_settings").performClick();
        assertFalse(app.service.eventListener.useLocationSettings());
        // The NeverUpdate entry is stored as 2 in firmware_update_control.
        choose(detail, "pref_key_firmware_update", R.string.NeverUpdate);
        assertEquals(2, app.service.preferences.getInt("firmware_update_control", -1));
        clickRow(detail, "pref_key_calibration");
        assertEquals(ActivityCalibrationWizard.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        clickRow(detail, "pref_key_sensor_properties");
        assertEquals(ActivitySensorProperties.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        // Zeroing puts the zero controller in state 2 and starts the connection check.
        clickRow(detail, "pref_key_zero_oars");
        assertEquals(2, app.service.eventListener.zeroOpmController.state);
        assertEquals(ActivityConnsCheck.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        back(list, detail);

        // 2: the user's name; Strava and TrainingPeaks buttons open their screens
        detail = AppRun.category(list, 2);
        clickRow(detail, "pref_key_user");
        // The name is typed with spaces around it and stored trimmed.
        enter("  Ann Rower ");
        assertEquals("Ann Rower", app.service.preferences.getString("user", ""));
        row(detail, "pref_key_connect_strava").findViewById(R.id.buButton).performClick();
        assertEquals(ActivityStravaConnect.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        row(detail, "pref_key_connect_tp").findViewById(R.id.buButton).performClick();
        assertEquals(ActivityTPConnect.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        back(list, detail);

        // 4: files cut every 2 minutes
        detail = AppRun.category(list, 4);
        AppRun.screenshot(detail, "settings_file");
        // The Every2min entry is stored as 2.
        choose(detail, "pref_key_file_partition", R.string.Every2min);
        assertEquals(2, app.service.preferences.getInt("file_partition", -1));
        back(list, detail);

        // 8: the AV2 signal goes to the connected hub as command 16
        detail = AppRun.category(list, 8);
        Spinner av2 = (Spinner) row(detail, "pref_key_av2_signal").findViewById(R.id.spinner);
        // The spinner position is stored one higher: position 2 gives av2_signal 3, and the
        // connected hub receives that same 3.
        pick(av2, 2);
        assertEquals(3, app.service.preferences.getInt("av2_signal", -1));
        assertTrue(AppRun.waitFor(() -> hub.signal == 3, 5000));
        back(list, detail);
        back(main, list);

        // the next session takes them
        SessionRecorder recorder = app.service.eventListener.session;
        // A new session picks up both the 2-minute file part size and the stored user name.
        recorder.createSession();
        assertEquals(2, recorder.storage.partSize);
        assertEquals("Ann Rower", recorder.session.account.account.getDisplayName());
    }

    @Test
    public void expandedSettingsPageStoresWhatRecorderAndLocationRead() throws Exception {
        settingsModeFromAnEarlierRun();
        Activity main = AppRun.start();
        AppRun.tile(main, R.string.SETTINGS);
        Activity list = AppRun.follow(main);
        WebaApp app = AppRun.app();
        Activity detail = AppRun.category(list, 8);

        clickRow(detail, "pref_key_location_smallest_displacement");
        // The displacement field accepts only 0..15, so 16 leaves OK disabled.
        assertFalse("0..15 m only", enter("16"));
        assertTrue(enter("7"));
        assertEquals(7, app.service.preferences.getInt("location_smallest_displacement", -1));
        // The accepted value reaches the location client at once, not only the stored preferences.
        assertEquals(7, app.service.locationClient.getDisplacement());

        // Each click advances signal_test through a cycle: 0 → 1 (no demo), 1 → 2 (replay, demo
        // on), 2 → 0 (demo off).
        clickRow(detail, "pref_key_signal_test");
        assertEquals(1, app.service.preferences.getInt("signal_test", -1));
        assertFalse(AppUtils.demoMode);
        clickRow(detail, "pref_key_signal_test");
        assertEquals(2, AppUtils.signalTestMode);
        assertTrue("replay runs in demo mode", AppUtils.demoMode);
        assertTrue(AppRun.visibleTexts(detail).contains(app.getString(R.string.Replay)));
        clickRow(detail, "pref_key_signal_test");
        assertEquals(0, app.service.preferences.getInt("signal_test", -1));
        assertFalse(AppUtils.demoMode);

        // The file is written into the documents path that the picker lists, and storage
        // permission is granted before the picker opens.
        File dir = new File(AppUtils.DeviceEnvironment.getDocumentsPath());
        dir.mkdirs();
        File signal = new File(dir, "signal.txt");
        Files.write(signal.toPath(), "h1\nh2\n".getBytes());
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        clickRow(detail, "pref_key_signal_test_file");
        ListView files = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvList);
        // Rows of the picker's list are matched by file name and clicked with a null view.
        for (int i = 0; i < files.getCount(); i++)
            if ("signal.txt".equals(files.getItemAtPosition(i)))
                files.performItemClick(null, i, i);
        AppRun.idle();
        // The pick stores both the file's full path and its folder, and the page shows the path.
        assertEquals(signal.getPath(), app.service.preferences.getString("signal_test_file", ""));
        assertEquals(dir.getPath(), app.service.preferences.getString("signal_test_input_dir", ""));
        assertTrue(AppRun.visibleTexts(detail).contains(signal.getPath()));

        row(detail, "pref_key_show_invalid_strokes").findViewById(R.id.chCheckBox).performClick();
        // A new session reads the invalid-strokes setting.
        app.service.eventListener.session.createSession();
        assertTrue(app.service.eventListener.session.isStrokeVisible());

        // Hiding expanded settings clears the mode and closes the page itself, so back() skips the
        // back press.
        clickRow(detail, "pref_key_hide_expanded_settings");
        assertFalse(AppUtils.settingsMode);
        assertTrue(detail.isFinishing());
        back(list, detail);
        assertFalse(AppRun.visibleTexts(list).contains("EXPANDED SETTINGS"));
    }

    @Test
    public void heartRateAndAudioPages() throws Exception {
        // The belt is installed before launch so the heart-rate picker can find it.
        BleDevices.installBelt("HRM-Belt 4711", "C0:FF:EE:00:99:01", 72);
        Activity main = AppRun.start();
        AppRun.tile(main, R.string.SETTINGS);
        Activity list = AppRun.follow(main);
        WebaApp app = AppRun.app();

        Activity detail = AppRun.category(list, 3);
        clickRow(detail, "pref_key_hr");
        // the page stores the pick when it takes the picker's end (event 69)
        assertTrue(AppRun.waitFor(() -> app.service.eventListener.deviceInfo.state == 7
                && "HRM-Belt 4711".equals(app.service.preferences.getString("curr_hr_belt_bt_name", "")), 8000));
        assertEquals("C0:FF:EE:00:99:01", app.service.preferences.getString("curr_hr_belt_bt_address", ""));
        assertTrue(AppRun.visibleTexts(detail).contains(app.getString(R.string.SetTo) + "HRM-Belt 4711"));
        back(list, detail);

        detail = AppRun.category(list, 5);
        // The two reads pass opposite fallbacks, false then true, so neither assertion can pass on
        // the fallback alone.
        assertTrue(app.service.preferences.getDefaultBoolean("pref_key_audio_notifications_workout_end", false));
        row(detail, "pref_key_audio_notifications_workout_end").performClick();
        AppRun.idle();
        assertFalse("stored where the session's end sound reads it", app.service.preferences.getDefaultBoolean("pref_key_audio_notifications_workout_end", true));
    }

    @Test
    public void signedInServerAccountGetsTheSyncPage() throws Exception {
        AppServer server = AppServer.start();
        try {
            // a user signed up and signed in on an earlier run
            server.pointApp(AppRun.app());
            RequestManager early = new RequestManager(AppRun.app());
            server.pointManager(early);
            // Written fully qualified because the AuthRequest imported at the top is a different
            // class.
            com.bravolix.hub.net.auth.AuthRequest signUp = AppRun.send(early, new com.bravolix.hub.net.auth.AuthRequest(AppRun.app(), "ann@mail.example", "secret1"), 5000);
            assertEquals(1, signUp.code);
            // The account key and stored credentials make the app start with this user signed in.
            AppRun.app().getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putString("curr_user_account", "bravolix:ann@mail.example").commit();
            AccountHelper.storeCredentials(AppRun.app(), "ann@mail.example", "secret1", signUp.getToken());

            Activity main = AppRun.start();
            AppRun.tile(main, R.string.SETTINGS);
            ActivityMDList list = (ActivityMDList) AppRun.follow(main);
            // The test expects exactly 10 entries in the service's user account list.
            assertEquals(10, AppRun.app().service.userAccounts.size());
            list.onItemSelected(9);                     // the sync page, over the list (which pauses)
            Activity sync = AppRun.follow(list);
            clickRow(sync, "pref_key_sync_user_data");
            // The sync counts as finished when the page shows Done; afterwards the hardware state
            // step is 1.
            assertTrue(AppRun.waitFor(() -> AppRun.visibleTexts(sync).contains(sync.getString(R.string.Done)), 5000));
            assertEquals("done, the sync is stopped", 1, AppRun.app().service.eventListener.hardwareState.step);
        } finally {
            server.stop();
        }
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletShowsListAndPageSideBySide() throws Exception {
        Activity main = AppRun.start();
        AppRun.tile(main, R.string.SETTINGS);
        Activity list = AppRun.follow(main);
        assertTrue("the first category's page opens at once", page(list) instanceof ActivityMDList.DeviceTypeFragment);
        // The two-pane list asks for portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, list.getRequestedOrientation());

        // On a tablet, choosing a category swaps the pane instead of starting a screen, and its
        // index is stored in settings_subscreen_index.
        select(list, 4);
        assertNull("no second screen", shadowOf(list).getNextStartedActivity());
        assertTrue(page(list) instanceof ActivityMDList.FileFragment);
        assertEquals(4, AppRun.app().service.preferences.getInt("settings_subscreen_index", -1));

        // Ten selections of category 2 count like ten title taps and unlock exam mode.
        for (int i = 0; i < 10; i++)
            select(list, 2);
        assertTrue(AppUtils.examModeAccess);
        assertTrue(AppRun.visibleTexts(list).contains("DEMO"));
        select(list, 6);
        // Hiding exam mode on the DEMO pane puts the sport's page back in the pane.
        clickRow(list, "pref_key_hide_exam_mode");
        assertFalse(AppUtils.examModeAccess);
        assertTrue("back on the sport's page", page(list) instanceof ActivityMDList.DeviceFragment);

        back(main, list);
        AppRun.tile(main, R.string.SETTINGS);
        // Reopening settings shows the page that was in the pane when the list closed.
        assertTrue("reopens where it was left", page(AppRun.follow(main)) instanceof ActivityMDList.DeviceFragment);
    }
}
