/*
 * Runs the app in demo mode from start to finish. The setup grants the permissions and stores the
 * demo preference with a one-second countdown. The test starts a session, checks that the device
 * manager holds a connected demo device, records until synthetic items arrive, stops, goes back to
 * the main screen and leaves demo mode. It then expects the device to be cleared and the row to be
 * gone.
 */
package com.bravolix.hub.connect;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import com.bravolix.hub.AppRun;
import com.bravolix.hub.R;
import com.bravolix.hub.app.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Demo mode: a demo hub with synthetic samples while recording, ended by EXIT DEMO MODE. */
@RunWith(RobolectricTestRunner.class)
public class DemoTest {

    @Before
    public void demoMode() {
        // Granted up front so that the START path is not stopped by a permission request.
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // commit() writes synchronously, so these values are in place before AppRun.start() reads
        // them. A one-second countdown lets recording begin well inside the five-second wait.
        AppRun.app().getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                .putBoolean("exam_mode", true).putInt("session_countdown_seconds", 1).commit();
    }

    @Test
    public void demoHubRecordsSyntheticStrokesUntilExitDemoMode() {
        Activity main = AppRun.start();
        AppRun.tapRow(main, "START");
        Activity session = AppRun.follow(main);
        assertTrue(Ui.dm().isDemoDevice() && Ui.dm().isConnectedToDevice3());
        session.findViewById(R.id.lyBu0).performClick();
        assertTrue(AppRun.waitFor(() -> Ui.dm().session.isRecording(), 5000));
        // Two items in the current split show that samples keep coming, not just a first one.
        assertTrue(AppRun.waitFor(() -> Ui.dm().session.session.currentSplit.items.size() >= 2, 15000));

        session.findViewById(R.id.lyBu1).performClick();
        // the ended session goes to its review screen; the user comes back to the main screen
        assertTrue(AppRun.waitFor(() -> shadowOf(session).peekNextStartedActivity() != null, 5000));
        session.finish();
        AppRun.back(session, main);
        AppRun.tapRow(main, "EXIT DEMO MODE");
        // Leaving demo mode must clear the manager's device within three seconds and also reset
        // the static AppUtils.demoMode flag.
        assertTrue(AppRun.waitFor(() -> Ui.dm().device == null, 3000));
        assertFalse(AppUtils.demoMode);
        assertFalse(AppRun.shows(main, "EXIT DEMO MODE"));
    }
}
