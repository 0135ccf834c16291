package com.bravolix.hub.session;

import android.app.Activity;
import android.content.Intent;

import com.bravolix.hub.AppRun;
import com.bravolix.hub.R;
import com.bravolix.hub.app.SessionRecorder;
import com.bravolix.hub.app.stroke.Trackpoint;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Play, pause, resume and back on the session screen, recording a signal file replayed by the demo device. */
@RunWith(RobolectricTestRunner.class)
public class SessionControlsTest {

    @After
    public void quiet() {
        SessionRun.quiet();
    }

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Pause stops the clock on the screen; resume (the rower still at rest) goes on from there, and
     * the first sample after it is the rest stroke that opens a second lap; back while recording
     * ends the session, which then goes to recall asking to confirm a discard.
     */
    @Test
    public void pauseStopsTheClockResumeOpensALapBackEndsTheSession() throws Exception {
        File signal = SessionRun.signal(dir.getRoot(), SessionRun.rows(100, SignalReplayTest.REST),
                SessionRun.strokes(3, 60, SignalReplayTest.DRIVE, 90, SignalReplayTest.REST), SessionRun.rows(400, SignalReplayTest.REST),
                SessionRun.strokes(3, 60, SignalReplayTest.DRIVE, 90, SignalReplayTest.REST), SessionRun.rows(30, SignalReplayTest.DRIVE));
        SessionRun.phone(0, 0);
        SessionRun.prefs().edit().putBoolean("exam_mode", true).putInt("signal_test", 2)
                .putString("signal_test_file", signal.getPath()).commit();
        Activity session = SessionRun.start();
        SessionRecorder rec = SessionRun.rec();
        SessionRun.play(session);
        // the second stroke ends where the third begins; the third ends 1.5 s later, in the 4 s rest
        assertTrue(AppRun.waitFor(() -> rec.isRecording() && rec.session.summary.scnt == 2, 15000));
        AppRun.waitFor(() -> false, 1800);

        SessionRun.play(session);                                  // pause
        assertTrue(rec.isFinishing());
        assertTrue(AppRun.waitFor(() -> AppRun.visibleTexts(session).contains("Paused"), 2000));
        String paused = SessionRun.header(session, R.id.tvValueTime);
        AppRun.waitFor(() -> false, 1500);
        assertEquals(paused, SessionRun.header(session, R.id.tvValueTime));

        int before = rec.session.currentSplit.items.size();
        SessionRun.play(session);                                  // resume
        assertTrue(rec.isRecording());
        assertTrue(AppRun.waitFor(() -> rec.session.laps.size() == 2, 8000));
        Trackpoint first = rec.session.currentSplit.get(before);
        assertTrue(first.restStroke);
        assertTrue(SessionRun.header(session, R.id.tvValueTime).compareTo(paused) > 0);

        session.onBackPressed();
        assertFalse(rec.isRecording());
        assertTrue(AppRun.waitFor(() -> shadowOf(session).peekNextStartedActivity() != null, 5000));
        Intent recall = shadowOf(session).getNextStartedActivityForResult().intent;
        assertTrue(recall.getBooleanExtra("extra_confirm_workout_discard", false));
        assertFalse(session.isFinishing());
    }

    /** The tabs pick the pages; the next session screen opens on the pages picked last. */
    @Test
    public void tabsPickThePagesTheNextSessionScreenOpensOn() {
        SessionRun.phone(0, 0);
        SessionRun.prefs().edit().putBoolean("exam_mode", true).commit();
        Activity main = AppRun.start();
        Activity session = SessionRun.start(main);
        SessionRun.tapTab(session, R.id.tbTabMain, 5);
        SessionRun.tapTab(session, R.id.tbTabBottom, 2);
        assertEquals(5, SessionRun.pageShown(session, R.id.vViewPagerMain));
        assertEquals(2, SessionRun.pageShown(session, R.id.vViewPagerBottom));

        session.onBackPressed();
        assertTrue(session.isFinishing());
        Activity next = SessionRun.start(main);
        assertEquals(5, SessionRun.pageShown(next, R.id.vViewPagerMain));
        assertEquals(2, SessionRun.pageShown(next, R.id.vViewPagerBottom));
    }
}
