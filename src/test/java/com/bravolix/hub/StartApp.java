package com.bravolix.hub;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;

import com.bravolix.hub.standin.AppServer;
import com.bravolix.hub.standin.BleDevices;
import com.bravolix.hub.standin.GpsReceiver;
import com.bravolix.hub.standin.Strava;
import com.bravolix.hub.standin.TrainingPeaks;
import com.bravolix.hub.standin.Twitter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): starts the stand-ins the run asks for (the app's server with the
 * Strava, TrainingPeaks and Twitter sign-in services always; the hub, the belt and the Bluetooth
 * state from -Dstandin.hub / -Dstandin.belt / -Dstandin.bluetooth; GPS fixes from -Dstandin.gps),
 * then starts the app as Android does — application, app service, the launcher intent to
 * ActivityStartup, then the screen it opens — taps the labels of -Dstart.tap in turn, following
 * each screen they open, lets -Dstart.wait ms pass, prints the visible texts of the screen reached
 * (and of a dialog over it) and saves its screenshot as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppServer server = AppServer.start();
        try {
            server.pointApp(AppRun.app());
            Strava.on(server);
            TrainingPeaks.on(server);
            Twitter.on(server).signedIn(System.getProperty("standin.twitter", "rower"));
            BleDevices.installFromProperties();
            String gps = System.getProperty("standin.gps");
            if (gps != null) {
                String[] f = gps.split(",");
                GpsReceiver.start(Double.parseDouble(f[0]), Double.parseDouble(f[1]),
                        Double.parseDouble(f[2]), Double.parseDouble(f[3]));
            }
            SharedPreferences settings = AppRun.app().getSharedPreferences("app_settings", 0);
            if (Boolean.getBoolean("start.agreed"))
                settings.edit().putInt("privacy_policy_version_agreed", 1).commit();
            if (Boolean.getBoolean("start.demo"))
                settings.edit().putBoolean("exam_mode", true).commit();

            Deque<Activity> screens = new ArrayDeque<>();
            screens.push(AppRun.start());
            assertNotNull("the start opened no screen", screens.peek());
            for (String label : System.getProperty("start.tap", "").split(",")) {
                String l = label.trim();
                if (l.isEmpty())
                    continue;
                // a user waits until the label shows
                AppRun.waitFor(() -> settle(screens) && AppRun.viewWithText(screens.peek(), l) != null, 15000);
                View view = AppRun.viewWithText(screens.peek(), l);
                assertNotNull("no \"" + l + "\" on " + screens.peek().getClass().getSimpleName(), view);
                if (!view.isClickable() && inList(view))
                    AppRun.tapRow(screens.peek(), l);
                else
                    AppRun.tap(screens.peek(), l);
                settle(screens);
            }
            AppRun.waitFor(() -> !settle(screens), Long.getLong("start.wait", 0));
            Activity screen = screens.peek();

            System.out.println("Screen reached: " + screen.getClass().getSimpleName());
            for (String text : AppRun.visibleTexts(screen))
                System.out.println("  " + text);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && ownedBy(dialog, screen)) {
                System.out.println("Dialog over it:");
                for (String text : AppRun.visibleTexts(dialog.getWindow().getDecorView()))
                    System.out.println("  " + text);
            }
            File shot = AppRun.screenshot(screen, "start");
            System.out.println("Screenshot: " + shot.getPath());
        } finally {
            server.stop();
        }
    }

    /**
     * Does what the system does between a user's moves: opens the screens the top one starts,
     * answers its permission requests as a user who allows, and returns a finished screen's result
     * to the one below. Always true.
     */
    static boolean settle(Deque<Activity> screens) {
        for (;;) {
            Activity top = screens.peek();
            Intent next = shadowOf(top).peekNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                screens.push(AppRun.follow(top));
            } else if (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                shadowOf(top).getNextStartedActivity();
                shadowOf(AppRun.app()).grantPermissions(shadowOf(top).getLastRequestedPermission().requestedPermissions);
                BleDevices.answerPermissionRequest(top);
                AppRun.idle();
            } else if (top.isFinishing() && screens.size() > 1) {
                screens.pop();
                AppRun.back(top, screens.peek());
            } else {
                return true;
            }
        }
    }

    /** Whether the dialog was made on this screen (and not on one that it covers). */
    static boolean ownedBy(Dialog dialog, Activity screen) {
        Context c = dialog.getContext();
        while (c != screen && c instanceof ContextWrapper)
            c = ((ContextWrapper) c).getBaseContext();
        return c == screen;
    }

    /** Whether the view is (in) a row of a list or grid. */
    static boolean inList(View view) {
        for (ViewParent p = view.getParent(); p != null; p = p.getParent())
            if (p instanceof AdapterView)
                return true;
        return false;
    }
}
