package com.bravolix.hub.session;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.bravolix.hub.AppRun;
import com.bravolix.hub.R;
import com.bravolix.hub.activities.ActivityRecall;
import com.bravolix.hub.app.AppUtils;
import com.bravolix.hub.app.SessionRecorder;
import com.bravolix.hub.app.stroke.Workout;
import com.bravolix.hub.database.DbTables;
import com.bravolix.hub.util.SizedPacketBuffer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Demo mode with signal test 2 (the hidden settings' replay): from START the session screen records
 * device mode 0 from a signal file replayed as command-20 frames, shows its strokes and values, and
 * at the end saves the row and the raw-signal text and opens recall.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignalReplayTest {

    @After
    public void quiet() {
        SessionRun.quiet();
    }

    /** Raw v0..v3 of the mode-0 hub: force, angular velocity 0, 1 (mirrored), 2. */
    static final int[] DRIVE = {300, 686, 512, 0}, REST = {10, 509, 512, 0};

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Four strokes of 1.5 s (40 spm): 0.6 s drive at raw force 300 (1.3817 * 300 - 12.333 = 402 N
     * with the default oar model) while the oar turns at raw 686 ((686 - 509) * 0.565 = 100 deg/s),
     * then 0.9 s at rest. Power = 0.6 / 1.5 * 402.177 N * 1.7453 rad/s * 0.85 m inboard = 239 W;
     * with GPS off the speed comes from the power, (239 / 2.8)^(1/3) = 4.40 m/s.
     */
    @Test
    public void replayedStrokesShowOnTheScreenAndTheEndSavesRowAndFile() throws Exception {
        File signal = SessionRun.signal(dir.getRoot(), SessionRun.rows(200, REST), SessionRun.strokes(4, 60, DRIVE, 90, REST),
                SessionRun.rows(30, DRIVE));
        SessionRun.phone(0, 1);
        SessionRun.useLocation(false);
        SessionRun.prefs().edit().putBoolean("exam_mode", true).putInt("signal_test", 2)
                .putString("signal_test_file", signal.getPath()).commit();

        Activity session = SessionRun.start();
        SessionRecorder rec = SessionRun.rec();
        assertTrue(AppRun.visibleTexts(session).contains("Press play to start"));
        SessionRun.play(session);
        assertTrue(rec.isCountingDown());
        assertEquals(View.VISIBLE, session.findViewById(R.id.vCountdown).getVisibility());
        assertTrue(AppRun.waitFor(rec::isRecording, 3000));
        // the replay stops three samples before the end of the file
        assertTrue(AppRun.waitFor(() -> rec.session.summary.scnt == 4, 15000));
        AppRun.waitFor(() -> false, 500);

        assertEquals("40.0", SessionRun.header(session, R.id.tvValueTRight));
        assertEquals("4", SessionRun.value(SessionRun.page(session, true, 4), "STROKES"));
        assertEquals("239", SessionRun.value(SessionRun.page(session, true, 10), "POWER [W]"));
        assertEquals("4.40", SessionRun.value(SessionRun.page(session, false, 0), "SPEED [m/s]"));
        assertEquals("402", SessionRun.value(SessionRun.page(session, false, 2), "PEAK FORCE [N]"));
        AppRun.screenshot(session, "session-replay");

        SessionRun.stop(session);
        assertTrue(AppRun.waitFor(() -> shadowOf(session).peekNextStartedActivity() != null, 5000));
        Intent recall = shadowOf(session).getNextStartedActivityForResult().intent;
        assertEquals(ActivityRecall.class.getName(), recall.getComponent().getClassName());
        assertEquals(1, AppRun.app().service.eventListener.recallMode);

        ArrayList<Workout> rows = new ArrayList<>();
        DbTables.SessionDao.loadSessions(AppRun.app().service.dataStore, 0, 10, rows, new Object());
        assertEquals(1, rows.size());
        Workout stored = rows.get(0);
        assertTrue(stored.readBinary(new SizedPacketBuffer(-1,
                DbTables.SessionDao.getSessionData(AppRun.app().service.dataStore, stored.rowId))));
        assertEquals(4, stored.summary.getValue(2000), 0);
        assertEquals(rec.session.summary.getValue(2019), stored.summary.getValue(2019), 0);

        File[] texts = new File(AppUtils.DeviceEnvironment.getDocumentsPath()).listFiles();
        assertEquals(1, texts.length);
        List<String> lines = Files.readAllLines(texts[0].toPath(), StandardCharsets.UTF_8);
        assertTrue(lines.get(0).startsWith("Device: "));
    }
}
