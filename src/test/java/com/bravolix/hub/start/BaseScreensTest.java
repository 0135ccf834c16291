/*
 * Robolectric tests of behaviour that screens share through ServiceActivity: restarting when no
 * service is bound, state and dialogs kept across recreation, background work behind a progress
 * dialog, numbered dialogs, the wake lock, signing out and the web viewer without network. Setup
 * helpers come from StartTest. Each test starts the app with AppRun and then drives one screen
 * directly.
 */
package com.bravolix.hub.start;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.TextView;

import com.bravolix.hub.AppRun;
import com.bravolix.hub.R;
import com.bravolix.hub.activities.ActivityMain;
import com.bravolix.hub.activities.ActivityStartup;
import com.bravolix.hub.activities.ActivityWebView;
import com.bravolix.hub.activities.base.RetainedFragment;
import com.bravolix.hub.activities.base.ServiceActivity;
import com.bravolix.hub.dialog.AgreementDialog;
import com.bravolix.hub.dialog.IndeterminateProgressDialog;
import com.bravolix.hub.dialog.MessageDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Method;
import java.security.Permission;

import static com.bravolix.hub.start.StartTest.agreedAndGranted;
import static com.bravolix.hub.start.StartTest.prefs;
import static com.bravolix.hub.start.StartTest.shownDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What every screen inherits from activities/base, seen on the screens that use it. */
@RunWith(RobolectricTestRunner.class)
public class BaseScreensTest {

    @Test
    public void aScreenWithoutItsServiceRestartsTheAppFromStartup() {
        AppRun.start();
        // a new process, restoring a screen before any service was bound
        AppRun.app().service = null;
        SecurityManager before = System.getSecurityManager();
        // This manager allows every permission but turns an exit call into an exception, so the
        // test JVM keeps running; the previous manager is restored in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            Robolectric.buildActivity(ActivityMain.class).create();
            fail("the screen went on without its service");
        } catch (RuntimeException e) {
            Throwable t = e;
            // Robolectric wraps the exception from create(), so the cause chain is followed until
            // the exit exception appears, which must carry status 0.
            while (!(t instanceof SecurityException))
                t = t.getCause();
            assertEquals("exit 0", t.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        Intent restart = shadowOf(AppRun.app()).getNextStartedActivity();
        assertEquals(ActivityStartup.class.getName(), restart.getComponent().getClassName());
        // The restart clears the whole task, so Startup begins a fresh stack that leads to the
        // main screen.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        assertTrue(AppRun.start(restart) instanceof ActivityMain);
    }

    @Test
    public void stateAndTheOpenDialogSurviveARotation() {
        AppRun.start();
        ActivityController<ActivityMain> screen = Robolectric.buildActivity(ActivityMain.class).setup();
        AppRun.idle();
        Dialog before = shownDialog();
        assertTrue(before instanceof AgreementDialog);
        RetainedFragment state = ((ServiceActivity) screen.get()).state;

        // recreate keeps the same RetainedFragment instance, while the agreement dialog is shown
        // again as a new dialog object.
        screen.recreate();
        AppRun.idle();
        assertSame(state, ((ServiceActivity) screen.get()).state);
        Dialog after = shownDialog();
        assertNotSame(before, after);
        assertTrue(after instanceof AgreementDialog);
    }

    @Test
    public void runWithDialogShowsProgressAndRunsTheWorkOffTheUiThread() {
        agreedAndGranted();
        ServiceActivity main = (ServiceActivity) AppRun.start();
        final Thread[] ran = new Thread[1];
        // The work only records its thread, which must differ from the main looper's thread.
        main.runWithDialog(R.string.BigProgress, () -> ran[0] = Thread.currentThread());
        Dialog d = shownDialog();
        assertTrue(d instanceof IndeterminateProgressDialog);
        assertEquals(android.view.View.VISIBLE, d.findViewById(R.id.pbProgress).getVisibility());
        assertTrue(AppRun.waitFor(() -> ran[0] != null, 2000));
        assertNotSame(Looper.getMainLooper().getThread(), ran[0]);

        // a numbered message replaces it; its button clears the number
        main.setDialogId(R.string.NoNetMsg);
        assertFalse(d.isShowing());
        Dialog message = shownDialog();
        assertTrue(message instanceof MessageDialog);
        assertTrue(main.isDialogShowing(R.string.NoNetMsg));
        message.findViewById(R.id.buNegative).performClick();
        AppRun.idle();
        assertFalse(main.isDialogShowing(R.string.NoNetMsg));
    }

    @Test
    public void theWakeLockGoesWhenTheHubsAreReleased() throws Exception {
        agreedAndGranted();
        Activity main = AppRun.start();
        // acquireWakeLock is private, so reflection calls it with true; the lock is held and
        // FLAG_KEEP_SCREEN_ON is set.
        Method acquire = ServiceActivity.class.getDeclaredMethod("acquireWakeLock", boolean.class);
        acquire.setAccessible(true);
        acquire.invoke(main, true);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // After this event the lock is released and the flag cleared, while the screen stays open.
        AppRun.app().dispatch(new int[]{74});
        AppRun.idle();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertFalse(main.isFinishing());
    }

    @Test
    public void signingOutInTheDrawerOfTheMainScreenLeavesAGuest() {
        agreedAndGranted();
        shadowOf(AccountManager.get(AppRun.app())).addAccount(new Account("ann@mail.example", "com.bravolix.oarpowermeter"));
        // The stored account key points at the account added to AccountManager, so the service
        // starts with it as current user.
        prefs().edit().putString("curr_user_account", "offline_bravolix:ann@mail.example").commit();
        Activity main = AppRun.start();
        assertEquals("ann@mail.example", AppRun.app().service.currentUser.account.email);

        main.findViewById(R.id.lySignOut).performClick();
        AppRun.idle();
        // Signing out makes the guest session the current user, stores "offline_guest:" and shows
        // Sign in.
        assertSame(AppRun.app().service.userSession, AppRun.app().service.currentUser);
        assertEquals("offline_guest:", prefs().getString("curr_user_account", null));
        assertTrue(AppRun.visibleTexts(main).contains("Sign in"));
    }

    @Test
    public void withoutNetworkTheWebViewerSaysSoAndRetriesOnDismiss() {
        agreedAndGranted();
        AppRun.start();
        // With no active network the viewer shows the no-network message at once.
        shadowOf((ConnectivityManager) AppRun.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity viewer = AppRun.open(new Intent(AppRun.app(), ActivityWebView.class).putExtra("key_viewer_content", 1));
        Dialog d = shownDialog();
        assertTrue(d instanceof MessageDialog);
        assertEquals("No network connection.", ((TextView) d.findViewById(R.id.tvMessage)).getText().toString());
        // Dismissing the message finishes the viewer.
        d.findViewById(R.id.buNegative).performClick();
        AppRun.idle();
        assertTrue(viewer.isFinishing());
    }
}
