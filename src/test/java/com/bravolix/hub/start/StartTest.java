/*
 * Checks the app's start path and main screen end to end under Robolectric, with native graphics
 * so text layouts have real sizes for link hit-testing. Each test first writes keys into the app's
 * shared preferences or grants permissions, then launches through AppRun and inspects visible
 * texts, the dialogs ShadowDialog records and the intents the main activity started. Started
 * intents sit in a queue on the activity's shadow, so tap and forgetStarted empty it before acting
 * and nextScreen skips permission-request entries, leaving only the screen the action opened.
 */
package com.bravolix.hub.start;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bravolix.hub.AppRun;
import com.bravolix.hub.R;
import com.bravolix.hub.activities.ActivityCalibration;
import com.bravolix.hub.activities.ActivityMain;
import com.bravolix.hub.activities.ActivityReports;
import com.bravolix.hub.activities.ActivitySession;
import com.bravolix.hub.activities.ActivityStartup;
import com.bravolix.hub.activities.ActivityWebView;
import com.bravolix.hub.activities.SignInMenuActivity;
import com.bravolix.hub.activities.master_detail.ActivityMDList;
import com.bravolix.hub.app.Account2;
import com.bravolix.hub.app.ServiceApp;
import com.bravolix.hub.dialog.AgreementDialog;
import com.bravolix.hub.dialogs.BatteryLowDialog;
import com.bravolix.hub.standin.BleDevices;
import com.bravolix.hub.standin.SensorHub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start (launcher → ActivityStartup → ActivityMain) and the main screen's tiles, privacy
 * agreement, exit and sign-in button, as the user meets them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    /**
     * This is the preferences file the app reads at start; mode 0 is private mode, and tests must
     * commit to it before AppRun.start for startup to see the values.
     */
    static SharedPreferences prefs() {
        return AppRun.app().getSharedPreferences("app_settings", 0);
    }

    /**
     * Storing agreed version 1 keeps the privacy dialog from appearing, as it does on a fresh
     * start, and granting location and storage lets START open the session without any permission
     * prompt.
     */
    static void agreedAndGranted() {
        prefs().edit().putInt("privacy_policy_version_agreed", 1).commit();
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Only a dialog that is still showing counts; a dismissed latest dialog gives null just like
     * no dialog at all.
     */
    static Dialog shownDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Forgets the activities started so far (the harness follows them by their plain intents). */
    static void forgetStarted(Activity a) {
        // Each call pops one recorded start, so looping until null leaves the queue empty.
        while (shadowOf(a).getNextStartedActivityForResult() != null)
            ;
    }

    /** Taps a tile and returns the intent of the screen it starts (null when none). */
    static ShadowActivity.IntentForResult tap(Activity main, String tile) {
        // Emptying the queue first means the intent returned below was started by this tap and not
        // by an earlier step.
        forgetStarted(main);
        // a tap on a grid cell reaches the grid's item-click listener
        android.widget.GridView grid = main.findViewById(R.id.gvButtons);
        // Tiles may be bound after the activity starts, so this polls for up to 1000 ms; the
        // boolean result is not checked and the lookup below searches again.
        AppRun.waitFor(() -> AppRun.viewWithText(main, tile) != null, 1000);
        android.view.View v = AppRun.viewWithText(main, tile);
        // getPositionForView expects the grid's direct child, so the found text view is walked up
        // to the cell the adapter created.
        while (v.getParent() != grid)
            v = (android.view.View) v.getParent();
        int pos = grid.getPositionForView(v);
        // Passing the adapter's own id for that position gives the listener the same arguments a
        // real tap would.
        grid.performItemClick(v, pos, grid.getItemIdAtPosition(pos));
        // Pending main-looper work runs here so the activity start the click posts is recorded
        // before the queue is read.
        AppRun.idle();
        return nextScreen(main);
    }

    /** The next screen the activity started, past the system's permission requests. */
    static ShadowActivity.IntentForResult nextScreen(Activity a) {
        // For example a queue holding a REQUEST_PERMISSIONS intent and then the session intent
        // yields the session; an empty queue yields null.
        ShadowActivity.IntentForResult next;
        do
            next = shadowOf(a).getNextStartedActivityForResult();
        while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.intent.getAction()));
        return next;
    }

    @Test
    public void launcherStartOpensTheMainScreenWithItsTilesAndTheService() {
        // start returns the activity that launcher start leads to after ActivityStartup hands
        // over.
        Activity main = AppRun.start();

        assertTrue(main instanceof ActivityMain);
        List<String> texts = AppRun.visibleTexts(main);
        // With untouched preferences there is no calibration or demo mode and no saved hub, so
        // only the normal tiles and the sign-in button appear.
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("START", "WORKOUTS", "SETTINGS", "Sign in")));
        assertFalse(texts.toString(), texts.contains("TEST"));
        assertFalse(texts.toString(), texts.contains("EXIT DEMO MODE"));
        // The disconnect tile's label carries the sensor name after the word, so the whole joined
        // list is searched for the substring.
        assertFalse(texts.toString(), texts.toString().contains("DISCONNECT"));
        // the application started its service, which runs in the foreground with its database
        ServiceApp service = AppRun.app().service;
        // peekNextStartedService reads without removing; the service start is polled for up to
        // 2000 ms.
        assertTrue(AppRun.waitFor(() -> {
            Intent started = shadowOf(AppRun.app()).peekNextStartedService();
            return started != null && ServiceApp.class.getName().equals(started.getComponent().getClassName());
        }, 2000));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // The database file existing on disk shows the service's initialization created it.
        assertTrue(AppRun.app().getDatabasePath("DB_Trainer").exists());
        // a guest until someone signs in; first start asks for the privacy agreement
        assertSame(service.userSession, service.currentUser);
        // The agreement dialog shows because no agreed privacy version is stored yet.
        assertTrue(shownDialog() instanceof AgreementDialog);
    }

    @Test
    public void savedGuestAccountIsRestoredWithItsTokens() {
        // The account string has an empty part after the colon; the two token keys are expected to
        // end up as the restored guest account's token and secret.
        prefs().edit().putString("curr_user_account", "offline_guest:").putString("strava_token", "st-1")
                .putString("tp_token", "tp-1").commit();
        AppRun.start();
        ServiceApp service = AppRun.app().service;
        assertSame(service.userSession, service.currentUser);
        assertEquals("st-1", service.currentUser.account.token);
        assertEquals("tp-1", service.currentUser.account.secret);
    }

    @Test
    public void savedOfflineAccountIsRestoredOnlyWhileTheSystemKeepsIt() {
        agreedAndGranted();
        prefs().edit().putString("curr_user_account", "offline_bravolix:ann@mail.example").commit();
        AppRun.start();
        ServiceApp service = AppRun.app().service;
        // The saved offline account is ignored while the AccountManager has no matching account,
        // so the guest session stays current.
        assertSame("unknown to the AccountManager: guest", service.userSession, service.currentUser);

        shadowOf(AccountManager.get(AppRun.app())).addAccount(new Account("ann@mail.example", "com.bravolix.oarpowermeter"));
        // The key is written again before the second launch so that launch reads it whatever the
        // first one stored there.
        prefs().edit().putString("curr_user_account", "offline_bravolix:ann@mail.example").commit();
        // The launcher intent is opened again in the same process, so the service captured above
        // is the one whose current user must change.
        Activity main = AppRun.follow(AppRun.open(AppRun.launcherIntent()));
        assertEquals(Account2.TYPE_OFFLINE_BRAVOLIX_ACCOUNT, service.currentUser.account.type);
        assertEquals("ann@mail.example", service.currentUser.account.email);
        // the drawer names the user and the offline sign-in; the footer offers the menu, not sign-in
        List<String> texts = AppRun.visibleTexts(main);
        assertFalse(texts.toString(), texts.contains("Sign in"));
        assertEquals("ann@mail.example", ((TextView) main.findViewById(R.id.tvUsername)).getText().toString());
        assertEquals("Working offline", ((TextView) main.findViewById(R.id.tvLogInVia)).getText().toString());
        // The footer menu replaces the sign-in button once someone is signed in.
        assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.lyMenu).getVisibility());
    }

    @Test
    public void aSharedWorkoutFileIsForwardedToTheWorkouts() {
        agreedAndGranted();
        Uri file = Uri.parse("content://com.example.files/shared/opm_ann_20240101_101010.bravolix");
        // the system hands the file to the app's start screen
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(file, "application/octet-stream");
        // Resolving through the package manager proves the manifest routes this action and MIME
        // type to ActivityStartup before the test starts it.
        android.content.pm.ResolveInfo to = AppRun.app().getPackageManager().resolveActivity(view, 0);
        assertEquals(ActivityStartup.class.getName(), to.activityInfo.name);
        Activity main = AppRun.start(view.setClassName(AppRun.app(), to.activityInfo.name));
        assertTrue(main instanceof ActivityMain);
        // The main screen, not the start screen, forwards the file, with the same data Uri and
        // request code 10315.
        ShadowActivity.IntentForResult next = nextScreen(main);
        assertEquals(ActivityReports.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, next.intent.getAction());
        assertEquals(file, next.intent.getData());
        assertEquals(10315, next.requestCode);
    }

    @Test
    public void tilesOpenTheirScreensAfterThePermissionChecks() {
        // The agreement is stored but no permission is granted, so START must ask first.
        prefs().edit().putInt("privacy_policy_version_agreed", 1).commit();
        Activity main = AppRun.start();

        // START asks for location; a refusal opens nothing
        assertNull(tap(main, "START"));
        // The first request is for location, and the answer with nothing granted counts as a
        // refusal, so no screen opens.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        BleDevices.answerPermissionRequest(main);
        AppRun.idle();
        assertNull(nextScreen(main));

        // allowed, it asks for storage from within the answer; allowed too, the session opens
        assertNull(tap(main, "START"));
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With location now granted the answer succeeds, and the storage request is made from
        // inside that answer rather than after a new tap.
        BleDevices.answerPermissionRequest(main);
        AppRun.idle();
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BleDevices.answerPermissionRequest(main);
        AppRun.idle();
        // Only after the second grant does the session start, with request code 10312.
        ShadowActivity.IntentForResult start = nextScreen(main);
        assertEquals(ActivitySession.class.getName(), start.intent.getComponent().getClassName());
        assertEquals(10312, start.requestCode);
        // Opening the intent checks the session activity can actually be created from it.
        assertTrue(AppRun.open(start.intent) instanceof ActivitySession);

        ShadowActivity.IntentForResult workouts = tap(main, "WORKOUTS");
        assertEquals(ActivityReports.class.getName(), workouts.intent.getComponent().getClassName());
        assertEquals(10315, workouts.requestCode);

        ShadowActivity.IntentForResult settings = tap(main, "SETTINGS");
        assertEquals(ActivityMDList.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(10313, settings.requestCode);

        // The sign-in button is not a tile and needs no permission, so the next started intent is
        // read directly.
        main.findViewById(R.id.buSignIn).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SignInMenuActivity.class.getName(), signIn.intent.getComponent().getClassName());
        assertEquals(10302, signIn.requestCode);
    }

    /** START with a saved hub: the session screen opens the connection check, which connects it. */
    static void startAndConnect(Activity main) {
        // Opening the session makes it start the connection check, which finishes by itself once
        // connected; up to 10 s are allowed.
        ShadowActivity.IntentForResult start = tap(main, "START");
        Activity session = AppRun.open(start.intent);
        Activity check = AppRun.follow(session);
        assertTrue(AppRun.waitFor(check::isFinishing, 10000));
        AppRun.back(check, session);
        session.finish();
        // The main screen gets a cancelled result as it would when the session closes, and idling
        // lets it refresh its tiles.
        shadowOf(main).receiveResult(start.intent, Activity.RESULT_CANCELED, null);
        AppRun.idle();
    }

    static BatteryLowDialog batteryDialogOf(Activity screen) {
        // All shown dialogs are scanned, not just the latest, and owner matching keeps a dialog
        // shown by the session screen from counting.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof BatteryLowDialog && d.isShowing() && d.getOwnerActivity() == screen)
                return (BatteryLowDialog) d;
        return null;
    }

    @Test
    public void aConnectedHubGetsADisconnectTileAndItsLowBatteryIsShown() {
        SensorHub hub = BleDevices.installHub(80, "OarPowerMeter12345", "C0:FF:EE:00:12:34", null);
        // A 5% level is low enough for the warning to appear once connected.
        hub.battery = 5;
        agreedAndGranted();
        // The saved name and address tell START which hub to connect.
        prefs().edit().putString("curr_sensor_bt_name_opm", "OarPowerMeter12345")
                .putString("curr_sensor_bt_address_opm", "C0:FF:EE:00:12:34").commit();
        Activity main = AppRun.start();
        startAndConnect(main);
        assertTrue(hub.isConnected());

        // the hub's low battery is shown on the screen; OK notes the time (quiet for five minutes)
        assertTrue(AppRun.waitFor(() -> batteryDialogOf(main) != null, 3000));
        BatteryLowDialog battery = batteryDialogOf(main);
        assertEquals("The battery of the sensor Oar power meter (rowing) is low (5%). Please charge it.",
                ((TextView) battery.findViewById(R.id.tvMessage)).getText().toString());
        battery.findViewById(R.id.buNegative).performClick();
        AppRun.idle();
        // OK stores a nonzero dismiss time, which is what keeps the warning quiet afterwards.
        assertTrue(prefs().getLong("battery_low_dismiss_time", 0) > 0);

        String disconnect = "DISCONNECT OAR POWER METER (ROWING)";
        assertTrue(AppRun.visibleTexts(main).toString(), AppRun.visibleTexts(main).contains(disconnect));
        tap(main, disconnect);
        // Disconnecting is asynchronous, so the test waits up to 5 s for both the link to drop and
        // the tile to disappear.
        assertTrue(AppRun.waitFor(() -> !hub.isConnected() && !AppRun.visibleTexts(main).contains(disconnect), 5000));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void calibrationAndDemoModesShowTheirTilesUntilExited() {
        agreedAndGranted();
        // Both modes on replace WORKOUTS with the calibration and demo-exit tiles.
        prefs().edit().putBoolean("calib_mode", true).putBoolean("exam_mode", true).commit();
        Activity main = AppRun.start();
        List<String> texts = AppRun.visibleTexts(main);
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("CALIBRATION", "SETTINGS", "EXIT DEMO MODE")));
        assertFalse(texts.toString(), texts.contains("WORKOUTS"));

        ShadowActivity.IntentForResult calib = tap(main, "CALIBRATION");
        assertEquals(ActivityCalibration.class.getName(), calib.intent.getComponent().getClassName());
        assertEquals(10318, calib.requestCode);

        // the tile leaves demo mode first, then calibration mode (its label is rebound only when
        // the set of tiles changes)
        tap(main, "EXIT DEMO MODE");
        // The first tap turns off demo mode alone; calibration mode stays set until the second
        // tap.
        assertEquals("Demo mode off", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("exam_mode", true));
        assertTrue(prefs().getBoolean("calib_mode", false));
        tap(main, "EXIT DEMO MODE");
        assertEquals("Calibration mode off", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("calib_mode", true));
        texts = AppRun.visibleTexts(main);
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("START", "WORKOUTS", "SETTINGS")));
        // With both modes off, the normal tile set returns and no exit tile is left.
        assertFalse(texts.toString(), texts.contains("EXIT CALIB MODE"));
    }

    @Test
    public void privacyAgreementIsAcceptedOnceTheBoxIsTickedThenASharedFileOpens() {
        // Storage is granted but no agreement stored, so the dialog shows before the shared file
        // can be forwarded.
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Uri file = Uri.parse("content://com.example.files/shared/opm_ann_20240101_101010.bravolix");
        Activity main = AppRun.start(new Intent(Intent.ACTION_VIEW, file).setClass(AppRun.app(), ActivityStartup.class));
        // Anything started before agreeing is discarded, so the intent checked later must come
        // from accepting.
        forgetStarted(main);
        Dialog d = shownDialog();
        assertTrue(d instanceof AgreementDialog);
        // The accept button stays disabled until the box is ticked.
        assertFalse(d.findViewById(R.id.buPositive).isEnabled());
        ((CheckBox) d.findViewById(R.id.cbMessage)).setChecked(true);
        d.findViewById(R.id.buPositive).performClick();
        AppRun.idle();
        assertFalse(d.isShowing());
        assertEquals(1, prefs().getInt("privacy_policy_version_agreed", 0));
        // Accepting keeps the main screen open, unlike declining.
        assertFalse(main.isFinishing());
        ShadowActivity.IntentForResult next = nextScreen(main);
        assertEquals(ActivityReports.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(file, next.intent.getData());
    }

    @Test
    public void privacyLinkOpensThePolicyAndDeclineExits() {
        Activity main = AppRun.start();
        Dialog d = shownDialog();
        // a tap on the link in the message
        TextView message = d.findViewById(R.id.tvMessage);
        Spannable text = (Spannable) message.getText();
        URLSpan link = text.getSpans(0, text.length(), URLSpan.class)[0];
        Layout layout = message.getLayout();
        // The tap is aimed at the middle character of the link span; a span from 10 to 20 gives
        // offset 15.
        int at = (text.getSpanStart(link) + text.getSpanEnd(link)) / 2;
        int line = layout.getLineForOffset(at);
        float x = layout.getPrimaryHorizontal(at) + message.getTotalPaddingLeft();
        // x and y come from the text layout and are shifted by the view's total padding, because
        // the movement method maps touch coordinates back through the layout.
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + message.getTotalPaddingTop();
        long now = SystemClock.uptimeMillis();
        forgetStarted(main);
        // A single ACTION_UP at that point is enough for the movement method to follow the link.
        message.getMovementMethod().onTouchEvent(message, text, MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        ShadowActivity.IntentForResult viewer = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ActivityWebView.class.getName(), viewer.intent.getComponent().getClassName());
        // The viewer is asked for content 4 with request code 10323.
        assertEquals(4, viewer.intent.getIntExtra("key_viewer_content", 0));
        assertEquals(10323, viewer.requestCode);
        assertTrue(AppRun.open(viewer.intent) instanceof ActivityWebView);

        // declining leaves the app: the main screen closes and the service leaves the foreground
        d.findViewById(R.id.buNegative).performClick();
        // Declining closes the main screen, leaves the foreground and stores no agreed version.
        AppRun.idle();
        assertTrue(main.isFinishing());
        assertTrue(shadowOf(AppRun.app().service).isForegroundStopped());
        assertEquals(0, prefs().getInt("privacy_policy_version_agreed", 0));
    }

    @Test
    public void backExitsAndStopsTheForegroundService() {
        agreedAndGranted();
        Activity main = AppRun.start();
        assertFalse(shadowOf(AppRun.app().service).isForegroundStopped());
        // Back on the main screen exits the app rather than just finishing, so the service leaves
        // the foreground too.
        main.onBackPressed();
        AppRun.idle();
        assertTrue(main.isFinishing());
        assertTrue(shadowOf(AppRun.app().service).isForegroundStopped());
    }
}
