/*
 * Runs the calibration screens end to end against a SensorHub from BleDevices that is installed
 * before each test, with calibration mode switched on through ten taps on the settings title.
 * openCalibration must run first: it sets main and calib, which load, current, points and
 * selectPoint all read. Points are added, edited and set from live readings, and the fit is
 * checked on the polynomial list. Coefficients and config text are then sent while the hub's
 * received commands and state are asserted.
 */
package com.bravolix.hub.calib;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.bravolix.hub.AppRun;
import com.bravolix.hub.R;
import com.bravolix.hub.activities.ActivityCalibration;
import com.bravolix.hub.app.AppUtils;
import com.bravolix.hub.app.calibration.DataSeries;
import com.bravolix.hub.standin.BleDevices;
import com.bravolix.hub.standin.SensorHub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Calibration mode and ActivityCalibration: live readings, points, the fit, coefficients, config text. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1400dp")
public class CalibrationTest {

    /**
     * Installed as device type 80 with a signal whose first channel reads 150 in every row; load
     * swaps in another stream.
     */
    SensorHub hub;
    /**
     * Set by openCalibration; the helpers below read calib, so openCalibration must be called
     * before them.
     */
    Activity main, calib;

    @Before
    public void phone() throws Exception {
        Calib.phone();
        hub = BleDevices.installHub(80, "OarPowerMeter12345", "C0:FF:EE:00:12:34", Calib.signal(150, 509, 509, 509));
    }

    /** Calibration mode on in settings; the main screen's CALIBRATION tile opens the screen, which connects first. */
    void openCalibration() {
        // With calibration mode on, the START tile opens ActivityCalibration, which first runs the
        // connection check that Calib.connect completes.
        main = AppRun.start();
        Calib.toggleCalibMode(main);
        assertTrue(AppUtils.calibMode);
        AppRun.tile(main, R.string.START);
        calib = AppRun.follow(main);
        assertTrue(calib instanceof ActivityCalibration);
        Calib.connect(calib, "OarPowerMeter12345");
        assertTrue(hub.isConnected());
    }

    /** The hub carries another load: wait until the page shows its reading. */
    void load(int raw) throws Exception {
        // Waiting on tvCurrValue makes sure later steps read the new load and not the previous
        // one.
        hub.stream(Calib.signal(raw, 509, 509, 509));
        assertTrue(AppRun.waitFor(() -> current().equals(String.valueOf(raw)), 3000));
    }

    String current() {
        return ((TextView) calib.findViewById(R.id.tvCurrValue)).getText().toString();
    }

    DataSeries points() {
        // Series 0 of the current session holds the points that the screen edits.
        return AppRun.app().service.eventListener.sessionState.session.series[0];
    }

    void selectPoint(int row) {
        // getChildAt counts from the first visible row, so the row must be laid out; the tall
        // screen set in @Config gives the list room for it.
        ListView list = (ListView) calib.findViewById(R.id.lvCalibPoints);
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, row);
        AppRun.idle();
    }

    @Test
    public void pointsFromLiveReadingsAreFittedAndSentToTheHub() throws Exception {
        openCalibration();
        AppRun.screenshot(calib, "calib_coefficients");
        // Each pair is {load, raw reading}: the hub is given the raw reading, and each new point
        // gets that load and the live reading shown on screen.
        for (int[] p : new int[][]{{100, 150}, {200, 250}, {400, 450}}) {
            load(p[1]);
            AppRun.tap(calib, "EDIT");
            Calib.press(R.id.buAdd);
            Calib.type(Calib.dialog(), R.id.etValue, String.valueOf(p[0]));
            Calib.type(Calib.dialog(), R.id.etSignal, current());
            Calib.press(R.id.buOk);
        }
        assertTrue(AppRun.shows(calib, "450"));
        // The three points lie on load = raw − 50 (150→100, 250→200, 450→400), so the fit is
        // exact: A = 1, B = −50.
        AppRun.tap(calib, "CALCULATE");
        assertEquals(Arrays.asList("A", "1.00000", "B", "-50.00000"), texts(R.id.lvPolynomial));

        AppRun.tap(calib, "SEND TO SENSOR");
        assertTrue(AppRun.waitFor(() -> calib.getString(R.string.SetCoeffsSuccess).equals(Calib.message()), 3000));
        assertArrayEquals("channel 0, highest order first, in a zero-padded frame", new float[]{1f, -50f, 0f, 0f}, hub.coefficients.get(0), 1e-6f);
        // the message shows on the ack; the hub takes the command after it
        assertTrue("calibration values asked again after the ack",
                AppRun.waitFor(() -> Integer.valueOf(-13).equals(hub.commands().get(hub.commands().size() - 1)), 3000));
        Calib.press(R.id.buNegative);
        assertNull(Calib.message());
        assertNull("closing the message starts no connection check", shadowOf(calib).getNextStartedActivity());

        Calib.back(main, calib);
        // EXITDEMOMODE turns calibration mode off both in AppUtils and in the stored preference,
        // and main shows START again.
        AppRun.tile(main, R.string.EXITDEMOMODE);
        assertFalse(AppUtils.calibMode);
        assertFalse(Calib.prefs().getBoolean("calib_mode", true));
        assertTrue(AppRun.shows(main, "START"));
    }

    /** SET CURRENT gives the selected point the live reading and refits; a send the hub never acks fails after 3 s. */
    @Test
    public void unacknowledgedCoefficientsTimeOut() throws Exception {
        openCalibration();
        // Point 0 takes the live reading 150, then point 1 takes 250 after the load changes.
        selectPoint(0);
        AppRun.tap(calib, "SET CURRENT");
        load(250);
        selectPoint(1);
        AppRun.tap(calib, "SET CURRENT");
        assertEquals(150, points().points.get(0).index);
        // Checked against the numbers: with these two points measured at 150 and 250, a slope of
        // 0.981 gives 98.1 + 98.1 = 196.2 at 250, and the intercept is 98.1 − 0.981·150 = −49.05.
        assertEquals(Arrays.asList("A", "0.98100", "B", "-49.05000"), texts(R.id.lvPolynomial));

        // With answers off the hub never acks, so no message may appear before 2.5 s and the
        // failure message must appear by 4 s, a window around the 3 s timeout.
        hub.answers = false;
        AppRun.tap(calib, "SEND TO SENSOR");
        assertFalse(AppRun.waitFor(() -> Calib.message() != null, 2500));
        assertTrue(AppRun.waitFor(() -> calib.getString(R.string.SetCoeffsFailed).equals(Calib.message()), 1500));
    }

    /** A point's value edited in place, one point deleted, all deleted, the preset loads back. */
    @Test
    public void pointsEditedDeletedAndReset() {
        openCalibration();
        selectPoint(1);
        ((TextView) calib.findViewById(R.id.etValue)).setText("200");
        // Typing in etValue changes the selected point's value at once, without a confirm step.
        assertEquals(200.0, points().points.get(1).value, 0);
        AppRun.tap(calib, "EDIT");
        Calib.press(R.id.buDelete);
        // The preset holds 11 points; after the delete 10 remain and the edited 200.0 row is gone,
        // so the selected point is the one removed.
        assertEquals(calib.getString(R.string.USureDelete), Calib.message());
        Calib.press(R.id.buNo);
        assertEquals(10, points().points.size());
        assertFalse(AppRun.visibleTexts(calib.findViewById(R.id.lvCalibPoints)).contains("200.0"));

        AppRun.tap(calib, "EDIT");
        Calib.press(R.id.buAdd);
        Calib.press(R.id.buCancel);
        AppRun.tap(calib, "EDIT");
        Calib.press(R.id.buDeleteAll);
        Calib.press(R.id.buNo);
        assertEquals(0, points().points.size());
        AppRun.tap(calib, "EDIT");
        // With no points left, Delete all is disabled; Reset all then loads the 11 preset points
        // back, the first showing 98.1.
        assertFalse("nothing to delete", Calib.dialog().findViewById(R.id.buDeleteAll).isEnabled());
        Calib.press(R.id.buResetAll);
        Calib.press(R.id.buNo);
        assertEquals(11, points().points.size());
        assertEquals("98.1", AppRun.visibleTexts(calib.findViewById(R.id.lvCalibPoints)).get(0));
    }

    /** The config page shows the hub's text (-12) and values (-16); PROGRAM, RESTART, F keys and REFRESH reach it. */
    @Test
    public void configTextShownAndProgrammed() throws Exception {
        // Hub state is set before connecting so that the first read of config and values returns
        // it.
        hub.config = "rate=50;gain=3;filter=4;mode=row";
        hub.calibValues[0] = 1.5f;
        hub.calibValues[1] = 2.25f;
        hub.calibValues[2] = -3f;
        hub.calibValues[3] = 4f;
        hub.calibTimeoutMs = 1200;
        openCalibration();
        ViewPager pager = (ViewPager) calib.findViewById(R.id.vpViewPager);
        pager.setCurrentItem(1); // the angular velocities on their way to the config page
        AppRun.idle();
        pager.setCurrentItem(2);
        AppRun.idle();
        TextView text = (TextView) calib.findViewById(R.id.etConfig);
        // The config text appears only once the hub has answered, hence the wait.
        assertTrue(AppRun.waitFor(() -> text.getText().toString().equals(hub.config), 3000));
        // Values are shown with two decimals and the timeout as a whole number.
        assertTrue(AppRun.visibleTexts(calib.findViewById(R.id.vpViewPager)).containsAll(Arrays.asList("1.50", "2.25", "-3.00", "4.00", "1200")));
        assertEquals(calib.getString(R.string.ConfigReceived), ShadowToast.getTextOfLatestToast());

        text.setText("  rate=100;gain=3;filter=4;mode=row \n");
        // Clearing received keeps only the commands from the four taps below; they arrive in tap
        // order, PROGRAM through REFRESH.
        hub.received.clear();
        AppRun.tap(calib, "PROGRAM");
        AppRun.tap(calib, "RESTART");
        AppRun.tap(calib, "F2");
        AppRun.tap(calib, "REFRESH");
        // REFRESH is the last tap, so waiting for -13 waits for all four commands.
        assertTrue(AppRun.waitFor(() -> hub.commands().contains(-13), 2000));
        assertEquals(Arrays.asList(-12, -11, -15, -13), hub.commands());
        // The padded text arrives trimmed of its leading spaces and trailing newline, and F2
        // carries 2 as its first payload byte.
        assertEquals("rate=100;gain=3;filter=4;mode=row", hub.config);
        assertEquals(2, hub.lastPayload(-15)[0]);

        // The documents folder does not exist yet; TO FILE creates it and writes the config under
        // a name built from the hub name in lower case.
        File folder = new File(AppUtils.DeviceEnvironment.getDocumentsPath());
        assertFalse("a new phone", folder.exists());
        AppRun.tap(calib, "TO FILE");
        assertEquals("rate=100;gain=3;filter=4;mode=row",
                new String(Files.readAllBytes(new File(folder, "config_oarpowermeter12345.txt").toPath()), "US-ASCII"));
    }

    java.util.List<String> texts(int viewId) {
        return AppRun.visibleTexts(calib.findViewById(viewId));
    }
}
