/*
 * Tests how a user leaves or picks an account, with the app on Robolectric talking to a local
 * AppServer it is pointed at. The paths covered are signing out from the main screen's drawer, and
 * the login chooser's guest, work-offline and e-mail sign-in paths, the last followed by the sync
 * screen. Each test gets a freshly started server from up() and stops it in down(), so server
 * state such as uploaded sessions does not carry over between tests. Helpers set up phone state,
 * such as a stored AccountManager account or recorded sessions, around opening the chooser.
 * Finished screens hand their results back through AccountRun.back.
 */
package com.bravolix.hub.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.bravolix.hub.AppRun;
import com.bravolix.hub.R;
import com.bravolix.hub.WebaApp;
import com.bravolix.hub.activities.LoginActivity;
import com.bravolix.hub.activities.SyncAccountActivity;
import com.bravolix.hub.app.SessionRecorder;
import com.bravolix.hub.database.DbTables;
import com.bravolix.hub.net.auth.AuthRequest;
import com.bravolix.hub.standin.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.bravolix.hub.accounts.AccountRun.tap;
import static com.bravolix.hub.accounts.AccountRun.text;
import static com.bravolix.hub.accounts.AccountRun.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-out from the main screen's drawer, and the login chooser that NavDrawerActivity.signOut
 * opens on the other screens: guest, work offline with a stored user, e-mail sign-in then sync.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginChooserTest {

    /**
     * This address serves as the stored account's name, the address sent at sign-in, and the key
     * for the assertions on the current user and on the server's session count.
     */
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

    /** An account an earlier sign-in left in AccountManager. */
    void storedAccount() {
        // Adds the account straight to AccountManager with the password "secret1", the same one
        // signIn later sends.
        AccountManager.get(AppRun.app()).addAccountExplicitly(new Account(EMAIL, "com.bravolix.oarpowermeter"), "secret1", null);
    }

    /** The login chooser, opened as signOut opens it. */
    Activity loginChooser() {
        // Runs the full launcher start first so the app service exists, then opens the chooser on
        // top with FLAG_ACTIVITY_CLEAR_TOP, the way signOut opens it.
        AppRun.start();
        return AppRun.open(new Intent(AppRun.app(), LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    /**
     * The login chooser on a phone holding two sessions: one the demo device records (demo mode
     * on, no countdown) as the session screen does, and a copy stored an hour earlier.
     */
    Activity loginChooserWithTwoSessions() {
        // Demo mode and a zero countdown are written before loginChooser starts the app.
        AppRun.app().getSharedPreferences("app_settings", 0).edit().putBoolean("exam_mode", true)
                .putInt("session_countdown_seconds", 0).commit();
        Activity login = loginChooser();
        // Drives the service's recorder by hand, then waits up to 20 s until the current split
        // holds at least two items, so the session has data before it is ended and finished.
        SessionRecorder rec = AppRun.app().service.eventListener.session;
        AppRun.app().service.eventListener.connectDemoDevice();
        rec.createSession();
        rec.beginCountdown();
        assertTrue(AppRun.waitFor(() -> rec.session.currentSplit.items.size() >= 2, 20000));
        rec.endSession(false, false, true);
        rec.nextAction = 3;
        rec.finishSession(false);
        AppRun.app().service.eventListener.cancelTimer1002();
        // The same session object is stored a second time as an older copy. Its rowId is set to -1
        // and its time moved back 3600000 ms, one hour, before the insert.
        rec.session.rowId = -1;
        rec.session.setUtcTime(rec.session.utcTime - 3600000L);
        DbTables.SessionDao.insertSession(AppRun.app().service.dataStore, "", rec.session);
        return login;
    }

    /** E-mail sign-in of a user who signed up earlier, back on the login chooser. */
    void signIn(Activity login) {
        // Sends an AuthRequest for EMAIL through the service's request manager before the screen's
        // sign-in, waiting up to 15 s for it to end.
        AppRun.send(AppRun.app().service.serverConnection, new AuthRequest(AppRun.app(), EMAIL, "secret1"), 15000);
        Activity signIn = tap(login, R.id.lyLoginWeba);
        type(signIn, R.id.etEmail, EMAIL);
        type(signIn, R.id.etPassword, "secret1");
        signIn.findViewById(R.id.buSignIn2).performClick();
        // The sign-in screen finishes once sign-in succeeds; its result must then be handed back
        // to the chooser.
        assertTrue(AppRun.waitFor(signIn::isFinishing, 15000));
        AccountRun.back(signIn, login);
    }

    @Test
    public void offlineUserOfTheLastRunSignsOutFromTheDrawer() {
        storedAccount();
        // Marks the stored user as current in the "offline_bravolix:" form, so the start reaches
        // the main screen as that user working offline.
        AppRun.app().getSharedPreferences("app_settings", 0).edit().putString("curr_user_account", "offline_bravolix:" + EMAIL).commit();
        Activity main = AppRun.start();
        main.findViewById(R.id.buMenu).performClick();
        // The drawer slides only while drawn, so drawnUntil keeps drawing until "Working offline"
        // shows.
        assertTrue(AccountRun.drawnUntil(main, () -> AppRun.visibleTexts(main).contains("Working offline")));
        assertTrue(AppRun.visibleTexts(main).contains(EMAIL));

        main.findViewById(R.id.lySignOut).performClick();
        AppRun.idle();
        WebaApp app = AppRun.app();
        // After sign-out the current user is the service's userSession object again, and the
        // stored current-user key becomes "offline_guest:".
        assertSame(app.service.userSession, app.service.currentUser);
        assertEquals("offline_guest:", app.service.preferences.getString("curr_user_account", ""));
        assertTrue(AppRun.visibleTexts(main).contains("Sign in"));
    }

    @Test
    public void guestIsSignedInAfterAMoment() {
        Activity login = loginChooser();
        assertTrue(AppRun.visibleTexts(login).contains("CONTINUE AS GUEST"));
        tap(login, R.id.buLogInGuest);
        assertTrue(AppRun.waitFor(login::isFinishing, 5000));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertSame(AppRun.app().service.userSession, AppRun.app().service.currentUser);
    }

    @Test
    public void workOfflinePicksAStoredUser() {
        storedAccount();
        Activity login = loginChooser();
        // The user list's first row must be the stored account, checked by its label before it is
        // tapped.
        Activity select = tap(login, R.id.buWorkOffline);
        ListView users = select.findViewById(R.id.lvUsers);
        assertEquals(EMAIL, text(select, R.id.tvLabel));
        shadowOf(users).performItemClick(0);
        assertTrue(AppRun.waitFor(select::isFinishing, 5000));
        // Once the list's result is handed back, the chooser is expected to finish too.
        AccountRun.back(select, login);
        assertTrue(login.isFinishing());
        assertEquals(4, AppRun.app().service.currentUser.account.type);
        assertEquals(EMAIL, AppRun.app().service.currentUser.account.email);
    }

    @Test
    public void emailSignInUploadsThePhonesSessionsAndTheSyncEnds() {
        Activity login = loginChooserWithTwoSessions();
        signIn(login);
        // After sign-in the chooser has started the sync screen, which follow opens.
        Activity sync = AppRun.follow(login);
        assertTrue(sync instanceof SyncAccountActivity);
        assertTrue(AppRun.waitFor(sync::isFinishing, 15000));
        AccountRun.back(sync, login);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(EMAIL, AppRun.app().service.currentUser.account.email);
        // Both phone sessions, the recorded one and its hour-older copy, must reach the server
        // under EMAIL.
        assertEquals(2, server.sessions(EMAIL));
    }

    @Test
    public void aStoppedServerFailsTheSyncAndOffersTryAgain() {
        Activity login = loginChooserWithTwoSessions();
        signIn(login);
        // Stopping the server after sign-in makes the sync fail, so the screen must show the
        // failure and stay open.
        server.stop();
        Activity sync = AppRun.follow(login);
        assertTrue(AppRun.waitFor(() -> AppRun.visibleTexts(sync).contains("Synchronization failed"), 15000));
        assertTrue(AppRun.visibleTexts(sync).contains("TRY AGAIN"));
        assertFalse(sync.isFinishing());

        sync.findViewById(R.id.buTryAgain).performClick();     // fails again: TRY AGAIN can be tapped again
        assertTrue(AppRun.waitFor(() -> AppRun.visibleTexts(sync).contains("Synchronization failed"), 15000));
        assertTrue(sync.findViewById(R.id.buTryAgain).isEnabled());
    }

    @Test
    public void withoutNetworkEmailSignInOffersWorkingOffline() {
        storedAccount();
        Activity login = loginChooser();
        // The network is cleared only after the chooser has opened, so the app starts online and
        // only the e-mail tap meets no connection.
        AccountRun.offline();
        login.findViewById(R.id.lyLoginWeba).performClick();
        assertTrue(AccountRun.dialogShows("No internet connection. Sign in as a guest, work offline or try again later."));
    }
}
