package com.bravolix.hub.firmware;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bravolix.hub.AppRun;
import com.bravolix.hub.R;
import com.bravolix.hub.WebaApp;
import com.bravolix.hub.activities.ActivityConnsCheck;
import com.bravolix.hub.app.DeviceManager;
import com.bravolix.hub.app.DfuService;
import com.bravolix.hub.app.FirmwareUpdateController;
import com.bravolix.hub.net.Transfer;
import com.bravolix.hub.util.IntBitSet;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the firmware tests share: the saved hub, the system starting the DFU service, taps, texts. */
final class FirmwareRun {
    static final String HUB = "C0:FF:EE:00:12:34";

    private FirmwareRun() {
    }

    static DeviceManager dm() {
        return AppRun.app().service.eventListener;
    }

    static void prefs(String key, Object value) {
        SharedPreferences.Editor e = AppRun.app().getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit();
        if (value instanceof Integer)
            e.putInt(key, (Integer) value);
        else
            e.putString(key, (String) value);
        e.commit();
    }

    static void saveHub() {
        prefs("curr_sensor_bt_name_opm", "OarPowerMeter12345");
        prefs("curr_sensor_bt_address_opm", HUB);
    }

    /** Starts the DFU service the app asked for, as the system does for a started service. */
    static void runServices() {
        Intent i;
        while ((i = shadowOf(AppRun.app()).getNextStartedService()) != null)
            if (DfuService.class.getName().equals(i.getComponent().getClassName()))
                Robolectric.buildService(DfuService.class, i).create().startCommand(0, 1);
    }

    /** The firmware a maintainer put on the server (as ActivityFirmwareUpload sends it). */
    static void serverHolds(int port, int type, int version, byte[] data) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/firmware?type=" + type + "&version=" + version + "&text=v" + version).openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        try (OutputStream out = c.getOutputStream()) {
            out.write(data);
        }
        assertEquals(200, c.getResponseCode());
    }

    /** The connection check as the sensor page opens it: the hub only, firmware check on. */
    static Activity openCheck() {
        return AppRun.open(new Intent(AppRun.app(), ActivityConnsCheck.class).putExtra("extra_mode", 1).putExtra("extra_check_frmver", true));
    }

    /** Waits for the text, starting services as the system does; every text shown goes to seen. */
    static boolean waitShows(Activity a, String text, long ms, Set<String> seen) {
        return AppRun.waitFor(() -> {
            runServices();
            if (seen != null)
                seen.addAll(AppRun.visibleTexts(a));
            return AppRun.shows(a, text);
        }, ms);
    }

    static boolean waitShows(Activity a, String text, long ms) {
        return waitShows(a, text, ms, null);
    }

    static void finishesOk(Activity check, long ms) {
        assertTrue(AppRun.waitFor(() -> {
            runServices();
            return check.isFinishing();
        }, ms));
        assertEquals(Activity.RESULT_OK, shadowOf(check).getResultCode());
        // the system pauses a finished screen: it no longer takes the app's events
        shadowOf(Looper.getMainLooper()).runPaused(() -> ReflectionHelpers.callInstanceMethod(Activity.class, check, "performPause"));
    }

    /** The controller's end codes (state 8), in order, as event 76 announces them. */
    static List<Integer> endCodes() {
        final List<Integer> codes = new CopyOnWriteArrayList<>();
        AppRun.app().listeners.addListener(new WebaApp.Listener() {
            @Override
            public void onEvent(IntBitSet events, Object args) {
                FirmwareUpdateController f = dm().firmwareController;
                if (events.contains(76) && f.state == 8 && (codes.isEmpty() || codes.get(codes.size() - 1) != f.code))
                    codes.add(f.code);
            }
        });
        return codes;
    }

    /** The simple names of the requests whose transfers ended, in order (event 79). */
    static List<String> requests() {
        final List<String> names = new CopyOnWriteArrayList<>();
        AppRun.app().listeners.addListener(new WebaApp.Listener() {
            @Override
            public void onEvent(IntBitSet events, Object args) {
                if (events.contains(79) && args instanceof Transfer && ((Transfer) args).request.getState() >= 3)
                    names.add(((Transfer) args).request.getClass().getSimpleName());
            }
        });
        return names;
    }

    /** The view showing exactly this text in the latest dialog while it shows; null when none. */
    static View inDialog(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? null : find(d.getWindow().getDecorView(), text);
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Picks a file in the FileChooserDialog that shows, by its name. */
    static void choose(String name) {
        ListView files = ShadowDialog.getLatestDialog().findViewById(R.id.lvList);
        for (int i = 0; i < files.getCount(); i++)
            if (name.equals(files.getItemAtPosition(i))) {
                files.performItemClick(null, i, i);
                return;
            }
        throw new AssertionError("no " + name + " in the file chooser");
    }

    static Set<String> texts() {
        return new LinkedHashSet<>();
    }
}
