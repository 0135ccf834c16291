/*
 * Tests reports mode of the workouts screen with a user already signed up on a local AppServer. up
 * gets a token through a separate RequestManager pointed at the server, then stores the account
 * preference and credentials before starting the app. It asserts that startup restored that user.
 * The first test uploads a recorded session and waits for the reports screen to finish loading. It
 * then checks the loaded range and week data and the mode buttons' preference. The second stops
 * the server first and checks that loading ends with nothing loaded while the list still shows the
 * session.
 */
package com.bravolix.hub.recall;

import android.app.Activity;

import com.bravolix.hub.AppRun;
import com.bravolix.hub.R;
import com.bravolix.hub.account.AccountHelper;
import com.bravolix.hub.app.ReportsScreen;
import com.bravolix.hub.app.stroke.Workout;
import com.bravolix.hub.net.Request;
import com.bravolix.hub.net.RequestManager;
import com.bravolix.hub.net.auth.AuthRequest;
import com.bravolix.hub.net.requests.UploadRequest;
import com.bravolix.hub.standin.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Reports mode of the workouts screen: a signed-in user's totals and period data from the app's
 * server (the stand-in), the mode buttons, and a server that can't be reached.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsModeTest {

    static final String EMAIL = "ann@mail.example";

    AppServer server;
    Activity main;

    /** Signed up on the server by an earlier run, restored by the startup token check; one recorded session uploaded. */
    @Before
    public void up() throws Exception {
        server = AppServer.start();
        // Points the app at this server before any request or start.
        server.pointApp(AppRun.app());
        Workouts.demoSetup();
        RequestManager early = new RequestManager(AppRun.app());
        server.pointManager(early);
        // Signs in with the separate manager and waits up to 10000 ms for the token.
        String token = AppRun.send(early, new AuthRequest(AppRun.app(), EMAIL, "secret1"), 10000).getToken();
        AppRun.app().getSharedPreferences("app_settings", 0).edit().putString("curr_user_account", "bravolix:" + EMAIL).commit();
        AccountHelper.storeCredentials(AppRun.app(), EMAIL, "secret1", token);
        // The account preference and the stored credentials must both be written before start,
        // which restores the user from them.
        main = AppRun.start();
        assertEquals(EMAIL, AppRun.app().service.currentUser.account.email);
    }

    @After
    public void down() {
        Workouts.stop();
        server.stop();
    }

    @Test
    public void reportsModeLoadsTotalsAndPeriodsFromTheServerAndTheButtonsSwitchModes() {
        Workout w = Workouts.record(2);
        // The session must be on the server before the reports screen loads, so range and period
        // data can include it.
        assertEquals(Request.SUCCEEDED, AppRun.send(AppRun.app().service.serverConnection,
                new UploadRequest(AppRun.app(), w), 10000).getState());
        AppRun.tile(main, R.string.WORKOUTS);
        Activity reports = AppRun.follow(main);
        ReportsScreen screen = AppRun.app().service.eventListener.reportsScreen;
        // Waits up to 10000 ms for the screen's state to reach 3.
        assertTrue(AppRun.waitFor(() -> screen.state == 3, 10000));
        assertTrue(screen.totalLoaded && screen.rangeLoaded && screen.weekLoaded && screen.monthLoaded);
        assertEquals(1, screen.rangeData.date.times.length);
        // The range data holds exactly one time, this session's start.
        assertEquals(w.utcTime, screen.rangeData.date.times[0]);
        assertEquals(1, screen.weekData.date.times.length);
        // 7 * 86400000 = 604800000 ms, one week: the week entry starts at or before the session
        // and less than a week earlier.
        assertTrue(screen.weekData.date.times[0] <= w.utcTime && w.utcTime - screen.weekData.date.times[0] < 7 * 86400000L);
        assertEquals(android.view.View.GONE, reports.findViewById(R.id.lyOverlay).getVisibility());

        reports.findViewById(R.id.buWorkouts).performClick();
        // Each default is the opposite of the expected value, so the check fails if the key was
        // never written.
        assertFalse(AppRun.app().service.preferences.getBoolean("reports_not_workouts", true));
        reports.findViewById(R.id.buReports).performClick();
        assertTrue(AppRun.app().service.preferences.getBoolean("reports_not_workouts", false));
    }

    @Test
    public void anUnreachableServerEndsLoadingWithNothingAndKeepsTheList() {
        Workouts.record(2);
        // Stopped after recording and before the workouts screen opens, so every report request
        // fails.
        server.stop();
        AppRun.tile(main, R.string.WORKOUTS);
        Activity reports = AppRun.follow(main);
        ReportsScreen screen = AppRun.app().service.eventListener.reportsScreen;
        // Allows 20000 ms, longer than the first test, for failed requests to finish.
        assertTrue(AppRun.waitFor(() -> screen.state == 3, 20000));
        assertFalse(screen.totalLoaded || screen.rangeLoaded || screen.weekLoaded || screen.monthLoaded);
        assertNull(screen.total);
        assertEquals(android.view.View.GONE, reports.findViewById(R.id.lyOverlay).getVisibility());
        // Maps an empty first row to 0, so the check passes only when the local list still has the
        // session.
        assertEquals(1, ((android.widget.ListView) reports.findViewById(R.id.lvSessions)).getAdapter().getItem(0) == null ? 0 : 1);
    }
}
