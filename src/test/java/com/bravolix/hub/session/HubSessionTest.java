package com.bravolix.hub.session;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.bravolix.hub.AppRun;
import com.bravolix.hub.R;
import com.bravolix.hub.activities.ActivityConnsCheck;
import com.bravolix.hub.activities.RecallSignalsFragment;
import com.bravolix.hub.app.AppUtils;
import com.bravolix.hub.app.SessionRecorder;
import com.bravolix.hub.app.chart.TimeAxis2;
import com.bravolix.hub.app.stroke.AngleTrack;
import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.Workout;
import com.bravolix.hub.database.DbTables;
import com.bravolix.hub.standin.AppServer;
import com.bravolix.hub.standin.BleDevices;
import com.bravolix.hub.standin.SensorHub;
import com.bravolix.hub.views.graph.GraphView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One session per device category from START, on the hub stand-in streaming a signal file of
 * strokes of 1.5 s (40 spm) with a 0.6 s drive, and the belt sending 72 bpm: the screen shows the
 * rate, force or power values that follow from the file and the hub's calibration, and the heart
 * rate. The hub answers slope 1 / zero 512 calibrations, so a raw force of 900 is 388 N.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HubSessionTest {

    @After
    public void quiet() {
        SessionRun.quiet();
        if (server != null)
            server.stop();
    }

    static final String HUB = "C0:FF:EE:00:12:34", BELT = "C0:FF:EE:00:99:01";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    SensorHub hub;
    AppServer server;

    /** 3000 samples of the mode's frames (v0..v3); stroke time t = i % 150, drive while t < 60. */
    static int[][] strokes(int mode) {
        int[][] r = new int[3000][];
        for (int i = 0; i < r.length; i++) {
            int t = i % 150, u = (i + 75) % 150;
            boolean drive = t < 60;
            // handle travel in counts: rises 16 a sample through the drive (to 944), falls back after
            int travel = drive ? t * 16 : Math.max(0, 960 - (t - 60) * 11);
            int travelR = u < 60 ? u * 16 : Math.max(0, 960 - (u - 60) * 11);
            switch (mode) {
                case 0:   // force (slope 1: raw = N), angular velocity (689 - 512 counts = 100 deg/s), -, rest level
                    r[i] = drive ? new int[]{400, 689, 512, 0} : new int[]{10, 512, 512, 0};
                    break;
                case 2:   // force, travel of the one side
                    r[i] = new int[]{drive ? 900 : 512, travel, 0, 0};
                    break;
                case 1:   // left force and travel, right force and travel half a stroke later
                    r[i] = new int[]{drive ? 900 : 512, travel, u < 60 ? 800 : 512, travelR};
                    break;
                default:  // front force, front mark at the stroke's start, back force, back mark
                    r[i] = new int[]{drive ? 900 : 512, t == 0 ? 1 : 0, 512, t == 70 ? 1 : 0};
                    break;
            }
        }
        return r;
    }

    /** Saved hub and belt, START, the connection check connects both; returns the session screen. */
    Activity connect(int mode) throws Exception {
        server = AppServer.start();
        server.pointApp(AppRun.app());
        SessionRun.phone(mode, 1);
        SessionRun.useLocation(false);
        int type = AppUtils.DeviceModes.getPortForType(mode);
        String name = type == 80 ? "OarPowerMeter12345" : "WebaDevice123456";
        String key = type == 80 ? "opm" : type == 81 ? "weba" : "grinder";
        SessionRun.prefs().edit().putString("curr_sensor_bt_name_" + key, name).putString("curr_sensor_bt_address_" + key, HUB)
                .putString("curr_hr_belt_bt_address", BELT).commit();
        hub = BleDevices.installHub(type, name, HUB, SessionRun.signal(dir.getRoot(), strokes(mode)));
        hub.inboard = 850;
        hub.distCoefLeft = hub.distCoefRight = 0.00125f;
        BleDevices.installBelt("HRM-Belt 4711", BELT, 72);

        Activity session = SessionRun.start();
        Activity check = AppRun.follow(session);
        assertTrue(check instanceof ActivityConnsCheck);
        assertTrue(AppRun.waitFor(check::isFinishing, 20000));
        AppRun.back(check, session);
        assertTrue(AppRun.visibleTexts(session).contains("Press play to start"));
        return session;
    }

    /** As connect, then play; returns the screen once it has recorded three strokes. */
    Activity record(int mode) throws Exception {
        Activity session = connect(mode);
        SessionRecorder rec = SessionRun.rec();
        SessionRun.play(session);
        assertTrue(AppRun.waitFor(() -> rec.isRecording() && rec.session.summary.scnt >= 3, 15000));
        return session;
    }

    /** Stop saves the row and the raw-signal text with the mode's columns, and opens recall. */
    static void stopAndCheckSaved(Activity session, String columns) throws Exception {
        SessionRun.stop(session);
        assertTrue(AppRun.waitFor(() -> shadowOf(session).peekNextStartedActivity() != null, 5000));
        ArrayList<Workout> rows = new ArrayList<>();
        DbTables.SessionDao.loadSessions(AppRun.app().service.dataStore, 0, 10, rows, new Object());
        assertEquals(1, rows.size());
        File[] texts = new File(AppUtils.DeviceEnvironment.getDocumentsPath()).listFiles();
        assertEquals(1, texts.length);
        List<String> lines = Files.readAllLines(texts[0].toPath(), StandardCharsets.UTF_8);
        assertEquals(columns, lines.get(3));
    }

    /**
     * Mode 0: power = 0.6 / 1.5 * 400 N * 100 deg/s (1.745 rad/s) * 0.85 m inboard = 237 W. When
     * the hub goes off during the recording, the screen plays the connection-loss sound, ends the
     * session and opens recall with what was recorded.
     */
    @Test
    public void oarSessionAndConnectionLoss() throws Exception {
        Activity session = record(0);
        SessionRecorder rec = SessionRun.rec();
        assertEquals("40.0", SessionRun.header(session, R.id.tvValueTRight));
        assertEquals(String.valueOf((int) rec.session.summary.scnt), SessionRun.value(SessionRun.page(session, true, 4), "STROKES"));
        assertEquals("72", SessionRun.value(SessionRun.page(session, true, 9), "HR [bpm]"));
        assertEquals("237", SessionRun.value(SessionRun.page(session, true, 10), "POWER [W]"));
        assertEquals("400", SessionRun.value(SessionRun.page(session, false, 2), "PEAK FORCE [N]"));
        AppRun.screenshot(session, "session-hub-oar");

        AtomicInteger players = new AtomicInteger();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.incrementAndGet());
        hub.powerOff();
        assertTrue(AppRun.waitFor(() -> shadowOf(session).peekNextStartedActivity() != null, 10000));
        Intent recall = shadowOf(session).getNextStartedActivityForResult().intent;
        assertTrue(recall.getComponent().getClassName().endsWith("ActivityRecall"));
        assertTrue(players.get() > 0);
        assertTrue(rec.session.summary.scnt >= 3);
    }

    /**
     * Mode 0 with the signal test on "save" (settings mode page): the review that opens after stop
     * draws its signals page, which holds the force samples of the session's strokes.
     */
    @Test
    public void reviewAfterASignalTestSaveShowsTheSessionsSignals() throws Exception {
        SessionRun.prefs().edit().putInt("signal_test", 1).commit();
        Activity session = record(0);
        SessionRun.stop(session);
        assertTrue(AppRun.waitFor(() -> shadowOf(session).peekNextStartedActivity() != null, 5000));
        Activity recall = AppRun.follow(session);
        ((ViewPager) recall.findViewById(R.id.vpViewPager)).setCurrentItem(3);
        SessionRun.draw(recall);
        int samples = 0;
        for (Object p : SessionRun.rec().session.currentSplit.items)
            samples += ((AngleTrack) ((Trackpoint) p).getSignal()).frc.length;
        View page = null;
        for (Fragment f : ((FragmentActivity) recall).getSupportFragmentManager().getFragments())
            if (f instanceof RecallSignalsFragment)
                page = f.getView();
        Field model = GraphView.class.getDeclaredField("model");
        model.setAccessible(true);
        assertTrue(samples >= 3 * 60);
        assertEquals(samples, SessionRun.rec().brush.size());
        assertEquals((samples + 99) / 100, ((TimeAxis2) model.get(page.findViewById(R.id.gvGraph))).groupCount);
    }

    /**
     * The hub lost before play: the connection-lost message, and the overlay asks to connect;
     * its button opens the connection check for the hub alone.
     */
    @Test
    public void hubLostBeforePlayAsksToConnect() throws Exception {
        Activity session = connect(0);
        hub.powerOff();
        String device = AppUtils.DeviceModes.getDeviceAddress();
        assertTrue(AppRun.waitFor(() -> AppRun.visibleTexts(session).contains("Press the connect button to connect " + device), 10000));
        Dialog lost = ShadowDialog.getLatestDialog();
        assertTrue(lost.isShowing());
        assertTrue(AppRun.visibleTexts(lost.getWindow().getDecorView()).contains("Connection to " + device + " lost"));
        session.findViewById(R.id.lyBu0).performClick();
        Intent check = shadowOf(session).getNextStartedActivityForResult().intent;
        assertEquals(ActivityConnsCheck.class.getName(), check.getComponent().getClassName());
        assertEquals(1, check.getIntExtra("extra_mode", -1));
    }

    /** Mode 2 (category 1): stroke length 944 counts * 1.25 mm = 1.18 m; power 388 N * 1.18 m / 1.5 s = 305 W. */
    @Test
    public void canoeSession() throws Exception {
        Activity session = record(2);
        SessionRecorder rec = SessionRun.rec();
        assertEquals("40.0", SessionRun.header(session, R.id.tvValueTRight));
        assertEquals(String.valueOf((int) rec.session.summary.scnt), SessionRun.value(SessionRun.page(session, true, 4), "STROKES"));
        assertEquals("1.18", SessionRun.value(SessionRun.page(session, true, 8), "STROKE LENGTH [m]"));
        assertEquals("72", SessionRun.value(SessionRun.page(session, true, 9), "HR [bpm]"));
        assertEquals("305", SessionRun.value(SessionRun.page(session, true, 10), "POWER [W]"));
        stopAndCheckSaved(session, "Time\t\tF\tL");
    }

    /**
     * Mode 1 (category 2): each side has its own strokes; stroke length 960 * 1.25 mm = 1.20 m,
     * power left 388 N * 1.2 m / 1.5 s = 310 W, right (raw 800) 288 N * 1.2 / 1.5 = 230 W.
     */
    @Test
    public void kayakSession() throws Exception {
        Activity session = record(1);
        assertEquals("40.0", SessionRun.header(session, R.id.tvValueTCenter));
        assertEquals("40.0", SessionRun.header(session, R.id.tvValueTRight));
        List<String> power = SessionRun.page(session, true, 2);
        assertEquals("[POWER L [W], 310, POWER R [W], 230]", power.toString());
        assertEquals("[STR LENGTH [m], 1.20, STR LENGTH [m], 1.20]", SessionRun.page(session, true, 5).toString());
        assertEquals("72", SessionRun.value(SessionRun.page(session, false, 2), "HR [bpm]"));
        stopAndCheckSaved(session, "Time\t\tFl\tLl\tFr\tLr");
    }

    /** Mode 8 (category 3): peak front force 388 N, cadence 40; power 155.2 N * 2π * 0.17 m / 1.5 s = 111 W. */
    @Test
    public void grinderSession() throws Exception {
        Activity session = record(8);
        assertEquals("388", SessionRun.header(session, R.id.tvValueTCenter));
        assertEquals("40", SessionRun.header(session, R.id.tvValueTRight));
        assertEquals("111", SessionRun.value(SessionRun.page(session, true, 4), "POWER [W]"));
        assertEquals("72", SessionRun.value(SessionRun.page(session, true, 5), "HR [bpm]"));
        stopAndCheckSaved(session, "Time\t\tFf\tFb\tM1\tM2");
    }
}
