package com.bravolix.hub.gps;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Environment;
import android.widget.GridView;

import com.bravolix.hub.AppRun;
import com.bravolix.hub.R;
import com.bravolix.hub.app.SessionRecorder;
import com.bravolix.hub.app.stroke.RowStats;
import com.bravolix.hub.app.stroke.Workout;
import com.bravolix.hub.database.DbTables;
import com.bravolix.hub.standin.AppServer;
import com.bravolix.hub.standin.BleDevices;
import com.bravolix.hub.standin.GpsReceiver;
import com.bravolix.hub.util.SizedPacketBuffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** GPS in a mode-0 (rowing) session: LocationTracker's updates through DeviceManager and SessionRecorder into GpsStats. */
@RunWith(RobolectricTestRunner.class)
public class GpsSessionTest {

    /**
     * Saved as the current sensor's name and address and also given to installHub, so the
     * connection check finds and connects this hub.
     */
    static final String HUB = "C0:FF:EE:00:12:34", NAME = "OarPowerMeter12345";
    GpsReceiver gps;

    @Before
    public void phone() throws Exception {
        AppServer.start().pointApp(AppRun.app());
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getParentFile().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppRun.app().getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                .putString("curr_sensor_bt_name_opm", NAME).putString("curr_sensor_bt_address_opm", HUB)
                .putInt("session_countdown_seconds", 0).putInt("privacy_policy_version_agreed", 1).commit();
        // The hub replays the file written by strokes, so every recorded stroke comes from that
        // fixed data.
        BleDevices.installHub(80, NAME, HUB, strokes());
    }

    @After
    public void gpsOff() {
        if (gps != null)
            gps.stop();
    }

    /** Strokes of 1.5 s at 100 samples a second: 0.6 s drive (force and oar speed up), 0.9 s recovery. */
    static File strokes() throws Exception {
        // 150 rows: the first 60 carry the drive values and the other 90 the recovery values,
        // after two header lines, each line ending in CRLF.
        File f = File.createTempFile("strokes", ".txt");
        try (PrintWriter w = new PrintWriter(f)) {
            w.print("signal\r\nt\r\n");
            for (int i = 0; i < 150; i++)
                w.print(i < 60 ? "0\t0\t0\t0\t0\t0\t300\t686\t512\t0\r\n" : "0\t0\t0\t0\t0\t0\t10\t509\t512\t0\r\n");
        }
        return f;
    }

    static LocationManager locations() {
        return (LocationManager) AppRun.app().getSystemService(Context.LOCATION_SERVICE);
    }

    /** From the main screen: START, the connection check connects the saved hub, back on the session screen. */
    static Activity sessionScreen() {
        Activity main = AppRun.start();
        GridView g = (GridView) main.findViewById(R.id.gvButtons);
        for (int i = 0; i < g.getAdapter().getCount(); i++)
            if (g.getAdapter().getItemId(i) == R.string.START)
                g.performItemClick(g.getChildAt(i), i, R.string.START);
        // START opens the session screen, which opens the connection check; its finishing within
        // 20 s means the hub connected, and back delivers its result to the session screen.
        Activity session = AppRun.follow(main);
        Activity check = AppRun.follow(session);
        assertTrue(AppRun.waitFor(check::isFinishing, 20000));
        AppRun.back(check, session);
        return session;
    }

    /**
     * Matches a value only when it is the visible text right after its label, so a number counts
     * only under its own header.
     */
    static boolean shows(Activity a, String label, String value) {
        List<String> t = AppRun.visibleTexts(a);
        for (int i = 0; i + 1 < t.size(); i++)
            if (t.get(i).equals(label) && t.get(i + 1).equals(value))
                return true;
        return false;
    }

    /**
     * Fixes along a straight line at 4 m/s during the recording: each stroke takes that speed, so the
     * session's distance is the track's length (within the part of a stroke before the first fix and
     * after the last) and its pace 500 m is 2:05, on the session screen, on the review screen and in
     * the stored session. Ending the session ends the updates.
     */
    @Test
    public void trackGivesDistanceAndSpeedOnScreenAndInTheSavedSession() throws Exception {
        Activity session = sessionScreen();
        // One GPS request with a 4 m minimum distance must already be active on the session screen
        // before recording starts.
        List<LocationRequest> requests = shadowOf(locations()).getLocationRequests(LocationManager.GPS_PROVIDER);
        assertEquals(1, requests.size());
        assertEquals(4f, requests.get(0).getMinUpdateDistanceMeters(), 0f);

        SessionRecorder rec = AppRun.app().service.eventListener.session;
        session.findViewById(R.id.lyBu0).performClick();
        assertTrue(AppRun.waitFor(rec::isRecording, 3000));
        gps = GpsReceiver.start(52.5, 13.3, 90, 4.0);
        // Twelve fixes are waited for so that several strokes have taken the GPS speed before the
        // screen is read.
        assertTrue(AppRun.waitFor(() -> gps.fixes().size() >= 12, 15000));
        assertTrue(AppRun.waitFor(() -> shows(session, "SPEED [m/s]", "4.00"), 2000));
        // The session is ended before the fixes stop; once the next screen has been started, the
        // GPS request must be gone.
        session.findViewById(R.id.lyBu1).performClick();
        gps.stop();
        assertTrue(AppRun.waitFor(() -> shadowOf(session).peekNextStartedActivity() != null, 5000));
        assertEquals(0, shadowOf(locations()).getLocationRequests(LocationManager.GPS_PROVIDER).size());

        List<Location> fixes = gps.fixes();
        // Straight-line distance from first to last fix; the summary's dist is in km, so times
        // 1000 it must be within 6 m of this track.
        float track = fixes.get(0).distanceTo(fixes.get(fixes.size() - 1));
        RowStats sum = (RowStats) rec.session.summary;
        assertEquals(4f, sum.spdAvg, 0.01f);
        assertEquals(track, sum.dist * 1000, 6f);
        Activity review = AppRun.follow(session);
        assertTrue(shows(review, "DISTANCE [km]", String.format(Locale.US, "%.2f", sum.dist)));
        assertTrue(shows(review, "SPEED AVG [m/s]", "4.00"));
        // 02:05 follows from 500 m at 4 m/s: 500 / 4 = 125 s.
        assertTrue(shows(review, "PACE 500 m [mm:ss]", "02:05"));
        assertTrue(AppRun.visibleTexts(review).contains("STROKES"));    // the stroke count's own header
        // Only the labelled header with units may appear, not a bare DISTANCE.
        assertFalse(AppRun.visibleTexts(review).contains("DISTANCE"));

        // the stored row, read back as BindingController reads a saved workout
        ArrayList<Workout> stored = new ArrayList<>();
        // The test expects exactly one stored session, the one just recorded.
        DbTables.SessionDao.loadSessions(AppRun.app().service.dataStore, 0, 10, stored, new Object());
        assertEquals(1, stored.size());
        Workout saved = stored.get(0);
        // The stored blob is decoded through a SizedPacketBuffer; keys 2002, 2005 and 2306 are
        // then held to the summary's distance, 4 m/s and 125 s.
        assertTrue(saved.readBinary(new SizedPacketBuffer(-1, DbTables.SessionDao.getSessionData(AppRun.app().service.dataStore, saved.rowId))));
        assertEquals(sum.dist, saved.summary.getValue(2002), 1e-6f);
        assertEquals(4f, saved.summary.getValue(2005), 0.01f);
        assertEquals(125f, saved.summary.getValue(2306), 0.5f);
    }
}
