/*
 * Each test writes the signed-in state with storedUser before starting the app, starts the app to
 * the main screen and checks which session is current. Tokens come either from a real sign-up
 * against the AppServer started for each test or are made up, and stopping the server or going
 * offline after the sign-up gives the failure cases.
 */
package com.bravolix.hub.accounts;

import android.app.Activity;

import com.bravolix.hub.AppRun;
import com.bravolix.hub.WebaApp;
import com.bravolix.hub.account.AccountHelper;
import com.bravolix.hub.activities.ActivityMain;
import com.bravolix.hub.net.auth.AuthRequest;
import com.bravolix.hub.standin.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The startup token check: a signed-in user that an earlier run left (type 1 in the preferences,
 * the account with its cached token in AccountManager) is restored when the server maps the token
 * back to the e-mail; otherwise the app starts as a guest.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupTokenTest {

    static final String EMAIL = "ann@mail.example";

    AppServer server;

    @Before
    public void up() throws Exception {
        server = AccountRun.server();
    }

    @After
    public void down() {
        server.stop();
    }

    void storedUser(String token) {
        // The value is the bravolix:-prefixed e-mail, the same form that sign-in writes; commit is
        // synchronous, so the value is stored before startup reads it.
        AppRun.app().getSharedPreferences("app_settings", 0).edit().putString("curr_user_account", "bravolix:" + EMAIL).commit();
        AccountHelper.storeCredentials(AppRun.app(), EMAIL, "secret1", token);
    }

    String signedUpToken() {
        // Signs up through AccountRun.sendEarly before the app is started and keeps only the
        // returned token.
        return AccountRun.sendEarly(server, new AuthRequest(AppRun.app(), EMAIL, "secret1")).getToken();
    }

    Activity startToMain() {
        Activity main = AppRun.start();
        assertTrue(main instanceof ActivityMain);
        return main;
    }

    @Test
    public void tokenOfTheStoredUserRestoresItAndOpensOneMainScreen() {
        storedUser(signedUpToken());
        Activity main = startToMain();
        // Waiting 1000 ms for another started activity must time out, because restoring the user
        // opens no second screen.
        assertFalse("a second screen opened", AppRun.waitFor(() -> shadowOf(AppRun.app()).peekNextStartedActivity() != null, 1000));
        WebaApp app = AppRun.app();
        assertEquals(EMAIL, app.service.currentUser.account.email);
        assertEquals(1, app.service.currentUser.account.type);
        assertFalse(AppRun.visibleTexts(main).contains("Sign in"));
    }

    @Test
    public void tokenTheServerDoesNotKnowStartsAsGuest() {
        // A token the server cannot map back to the e-mail leaves the guest session current and
        // Sign in visible.
        storedUser("token-of-another-server");
        Activity main = startToMain();
        assertSame(AppRun.app().service.userSession, AppRun.app().service.currentUser);
        assertTrue(AppRun.visibleTexts(main).contains("Sign in"));
    }

    @Test
    public void stoppedServerShowsTheErrorAndStartsAsGuest() {
        storedUser(signedUpToken());
        server.stop();
        startToMain();
        assertTrue(AccountRun.dialogShows("The server could not be reached."));
        assertSame(AppRun.app().service.userSession, AppRun.app().service.currentUser);
    }

    @Test
    public void withoutNetworkStartsAsGuest() {
        storedUser(signedUpToken());
        // Unlike the stopped-server case, no error dialog is checked here; only the guest session
        // must be current.
        AccountRun.offline();
        startToMain();
        assertSame(AppRun.app().service.userSession, AppRun.app().service.currentUser);
    }
}
