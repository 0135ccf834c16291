package com.bravolix.hub.calib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bravolix.hub.AppRun;
import com.bravolix.hub.R;
import com.bravolix.hub.activities.master_detail.ActivityMDList;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user's moves on the calibration screens, shared by the calibration tests. */
final class Calib {
    private Calib() {
    }

    static SharedPreferences prefs() {
        return AppRun.app().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    /**
     * A phone as a user left it: the app server stand-in, location and storage allowed, the
     * privacy policy agreed on an earlier start.
     */
    static void phone() throws IOException {
        com.bravolix.hub.standin.AppServer.start().pointApp(AppRun.app());
        shadowOf(AppRun.app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        prefs().edit().putInt("privacy_policy_version_agreed", 1).commit();
    }

    /** A signal file (SignalTestLoader's layout) holding one reading v0..v3 over and over. */
    static File signal(int v0, int v1, int v2, int v3) throws IOException {
        File f = File.createTempFile("calib-signal", ".txt");
        f.deleteOnExit();
        try (FileWriter w = new FileWriter(f)) {
            w.write("signal\nt\ta\tb\tc\td\te\tv0\tv1\tv2\tv3\n");
            for (int i = 0; i < 30; i++)
                w.write(i + "\t0\t0\t0\t0\t0\t" + v0 + "\t" + v1 + "\t" + v2 + "\t" + v3 + "\n");
        }
        return f;
    }

    /** Settings from the main screen: the category list. */
    static Activity settings(Activity main) {
        AppRun.tile(main, R.string.SETTINGS);
        return AppRun.follow(main);
    }

    /** Closes a screen and hands its result to the screen below, as Android does. */
    static void back(Activity below, Activity top) {
        if (!top.isFinishing())
            top.onBackPressed();
        AppRun.back(top, below);
    }

    /** Ten quick taps on the sensor page's title switch calibration mode; back to the main screen. */
    static void toggleCalibMode(Activity main) {
        Activity list = settings(main), detail = AppRun.category(list, 1);
        for (int i = 0; i < 10; i++)
            detail.findViewById(R.id.tvTitle).performClick();
        AppRun.idle();
        back(list, detail);
        back(main, list);
    }

    /** Clicks the settings row of the preference with this key. */
    static void clickPref(Activity detail, String key) {
        ActivityMDList.DetailFragment page = (ActivityMDList.DetailFragment) detail.getFragmentManager().findFragmentById(R.id.item_detail_container);
        Preference p = page.findPreference(key);
        ListView lv = (ListView) page.getView().findViewById(android.R.id.list);
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (lv.getAdapter().getItem(i) == p) {
                View row = lv.getChildAt(i - lv.getFirstVisiblePosition());
                lv.performItemClick(row, i, lv.getAdapter().getItemId(i));
                AppRun.idle();
                return;
            }
        throw new AssertionError("no row " + key);
    }

    /**
     * The connection check the caller opened: CONTINUE, the hub picked from the list when asked,
     * its result handed back to the caller. Returns the check screen.
     */
    static Activity connect(Activity caller, String hubName) {
        Activity check = AppRun.follow(caller);
        assertNotNull("no connection check", check);
        assertTrue(AppRun.waitFor(() -> {
            View go = AppRun.viewWithText(check, "CONTINUE");
            if (go != null)
                go.performClick();
            View row = AppRun.viewWithText(check, hubName);
            if (row != null) {
                ListView lv = (ListView) check.findViewById(R.id.lvDevices);
                lv.performItemClick(row, 0, 0);
            }
            return check.isFinishing();
        }, 20000));
        AppRun.back(check, caller);
        return check;
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The message of the dialog on top, or null when none is showing. */
    static String message() {
        Dialog d = dialog();
        return d == null || !d.isShowing() ? null : ((TextView) d.findViewById(R.id.tvMessage)).getText().toString();
    }

    static void press(int buttonId) {
        dialog().findViewById(buttonId).performClick();
        AppRun.idle();
    }

    static void type(Dialog d, int fieldId, String text) {
        ((TextView) d.findViewById(fieldId)).setText(text);
    }
}
