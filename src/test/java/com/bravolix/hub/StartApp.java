package com.bravolix.hub;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;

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

import static org.junit.Assert.assertNotNull;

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

            Activity screen = AppRun.start();
            assertNotNull("the start opened no screen", screen);
            for (String label : System.getProperty("start.tap", "").split(",")) {
                if (label.trim().isEmpty())
                    continue;
                View view = AppRun.viewWithText(screen, label.trim());
                assertNotNull("no \"" + label.trim() + "\" on " + screen.getClass().getSimpleName(), view);
                view.performClick();
                AppRun.idle();
                Activity next = AppRun.follow(screen);
                if (next != null)
                    screen = next;
            }
            AppRun.waitFor(() -> false, Long.getLong("start.wait", 0));

            System.out.println("Screen reached: " + screen.getClass().getSimpleName());
            for (String text : AppRun.visibleTexts(screen))
                System.out.println("  " + text);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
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
}
