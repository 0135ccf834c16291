/*
 * Drives the session screen through a short demo recording into the recall screen in review mode,
 * then checks both ways out. Save keeps the stored row and its file, and play starts the next
 * session; discard removes both. Each test relies on up() setting demo mode and storage before the
 * app starts, and on down() stopping the demo device's timer.
 */
package com.bravolix.hub.recall;

import android.app.Activity;

import com.bravolix.hub.AppRun;
import com.bravolix.hub.R;
import com.bravolix.hub.app.AppUtils;
import com.bravolix.hub.app.SessionRecorder;
import com.bravolix.hub.app.stroke.Workout;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reviewing a just-recorded session on the recall screen (mode 1): save or discard, back to the session screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReviewTest {

    Activity main;

    @Before
    public void up() {
        Workouts.demoSetup();
        main = AppRun.start();
    }

    @After
    public void down() {
        Workouts.stop();
    }

    /**
     * Lists the Documents directory to count workout files. listFiles gives null when the
     * directory is missing or unreadable, so that case counts as zero files.
     */
    static File[] files() {
        File[] f = new File(AppUtils.DeviceEnvironment.getDocumentsPath()).listFiles();
        return f == null ? new File[0] : f;
    }

    @Test
    public void savedSessionKeepsItsRowAndFileAndPlayStartsTheNext() throws Exception {
        AppRun.tile(main, R.string.START);
        Activity session = AppRun.follow(main);
        Activity recall = Workouts.recordOnSessionScreen(session, 2);
        SessionRecorder rec = AppRun.app().service.eventListener.session;
        Workout w = rec.session;
        assertEquals(1, AppRun.app().service.eventListener.recallMode);
        assertTrue(AppRun.visibleTexts(recall).contains("RATE AVG [spm]"));
        AppRun.screenshot(recall, "recall-review");

        recall.findViewById(R.id.lyBu2).performClick();      // bin: the device dialog, keep
        Workouts.dialogButton(R.id.buNo);
        // No on the bin dialog only closes the dialog; recall stays open for the save.
        assertFalse(recall.isFinishing());
        recall.findViewById(R.id.lyBu0).performClick();      // save
        // Saving ends the recorder in the background, so the row and file checks first wait up to
        // five seconds for isEnded.
        assertTrue(AppRun.waitFor(rec::isEnded, 5000));
        assertEquals(1, Workouts.stored().size());
        assertEquals(w.rowId, Workouts.stored().get(0).rowId);
        assertEquals(1, files().length);

        recall.findViewById(R.id.lyBu0).performClick();      // play: the next session
        assertTrue(recall.isFinishing());
        // Play finishes recall with result code 10, which the session screen gets once the result
        // is handed back.
        assertEquals(10, shadowOf(recall).getResultCode());
        Workouts.returnResult(recall, session);
        assertTrue(rec.isCountingDown() || rec.isRecording());
        assertEquals(1, Workouts.stored().size());
        assertEquals(1, files().length);
    }

    @Test
    public void discardedSessionLeavesNoRowAndNoFile() throws Exception {
        AppRun.tile(main, R.string.START);
        Activity session = AppRun.follow(main);
        Activity recall = Workouts.recordOnSessionScreen(session, 2);
        // The recording is already stored with its file before the user chooses anything, so
        // discard has something to remove.
        assertEquals(1, Workouts.stored().size());
        assertEquals(1, files().length);

        recall.onBackPressed();                               // the save/discard/continue dialog
        Workouts.dialogButton(R.id.buDiscard);
        assertTrue(recall.isFinishing());
        // Discard finishes recall with result code 11 rather than play's 10.
        assertEquals(11, shadowOf(recall).getResultCode());
        Workouts.returnResult(recall, session);
        assertEquals(0, Workouts.stored().size());
        assertEquals(0, files().length);
        // Only recall closes; the session screen stays open after the discard.
        assertFalse(session.isFinishing());
    }
}
