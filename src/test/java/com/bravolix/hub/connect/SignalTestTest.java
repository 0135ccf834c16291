/*
 * Covers both signal-test modes, which the signal_test preference selects. The setup starts an
 * AppServer for the app and grants the storage and location permissions, and the signal files come
 * from Ui.signalFile in a temporary folder. Mode 2, with the demo flag set, replays one file
 * through recording and waits for the last frame number. Mode 1 connects to a hub fed with a
 * signal file, records for about a second, and reads the JSON log that the app writes on stop.
 */
package com.bravolix.hub.connect;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import com.bravolix.hub.AppRun;
import com.bravolix.hub.R;
import com.bravolix.hub.app.AppUtils;
import com.bravolix.hub.standin.AppServer;
import com.bravolix.hub.standin.BleDevices;
import com.bravolix.hub.standin.SensorHub;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signal test: mode 1 logs the hub's raw signal, mode 2 replays a signal file as command-20 frames. */
@RunWith(RobolectricTestRunner.class)
public class SignalTestTest {

    /**
     * Gives each test a fresh folder for its signal file, deleted after the test.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Before
    public void phone() throws Exception {
        AppServer.start().pointApp(AppRun.app());
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static Activity sessionScreen() {
        Activity main = AppRun.start();
        AppRun.tapRow(main, "START");
        return AppRun.follow(main);
    }

    /** In demo mode, recording replays the file named in signal_test_file through DeviceManager.onPacket. */
    @Test
    public void mode2ReplaysTheSignalFile() throws Exception {
        // 300 rows make a replay that ends at frame 99, as the comment below works out.
        File signal = Ui.signalFile(dir.getRoot(), 300);
        AppRun.app().getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean("exam_mode", true)
                .putInt("signal_test", 2).putString("signal_test_file", signal.getPath()).putInt("session_countdown_seconds", 1).commit();
        Activity session = sessionScreen();
        session.findViewById(R.id.lyBu0).performClick();
        assertTrue(AppRun.waitFor(() -> Ui.dm().session.isRecording(), 5000));
        // frames carry the replay position / 3; the last one packs samples 294..296
        assertTrue(AppRun.waitFor(() -> Ui.dm().lastFrame == 99, 10000));
    }

    /** With a real hub, recording in mode 1 keeps the raw samples; stopping writes them to signal.txt. */
    @Test
    public void mode1LogsTheHubSignal() throws Exception {
        // The saved hub's name and address match the hub installed next, so the connection check
        // finds it.
        AppRun.app().getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putInt("signal_test", 1)
                .putString("curr_sensor_bt_name_opm", "OarPowerMeter12345").putString("curr_sensor_bt_address_opm", "C0:FF:EE:00:12:34")
                .putInt("session_countdown_seconds", 1).commit();
        SensorHub hub = BleDevices.installHub(80, "OarPowerMeter12345", "C0:FF:EE:00:12:34", Ui.signalFile(dir.getRoot(), 90));
        Activity session = sessionScreen();
        // The session screen opens the connection check first; the test waits for it to finish by
        // itself before recording.
        Activity check = AppRun.follow(session);
        assertTrue(AppRun.waitFor(check::isFinishing, 15000));
        AppRun.back(check, session);
        assertTrue(AppRun.waitFor(() -> AppRun.shows(session, "Press play to start"), 3000));
        session.findViewById(R.id.lyBu0).performClick();
        assertTrue(AppRun.waitFor(() -> Ui.dm().session.isRecording(), 5000));
        // The condition is never true; it is used only to let about one second of recording pass.
        AppRun.waitFor(() -> false, 1000);
        session.findViewById(R.id.lyBu1).performClick();

        File log = new File(AppUtils.DeviceEnvironment.getDocumentsPath(), "signal.txt");
        assertTrue(AppRun.waitFor(log::exists, 3000));
        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(text, text.startsWith("{\"device_type\":0,\"params\":"));
        Matcher force = Pattern.compile("\"force\":\\[([0-9,]+)\\]").matcher(text);
        assertTrue(text, force.find());
        // Ui.signalFile writes force as 400 + (i * 37) % 300, which stays in 400..699; row 9, for
        // example, gives 400 + 333 % 300 = 433. A value outside that range would mean the log
        // holds something other than the file's samples.
        for (String v : force.group(1).split(","))
            assertTrue(v, Integer.parseInt(v) >= 400 && Integer.parseInt(v) < 700);
        // At least 30 force values from the 90-row file must have been logged in that second of
        // recording.
        assertTrue(force.group(1).split(",").length >= 30);
        // Writing the log on stop must leave the hub connected.
        assertTrue(hub.isConnected());
    }
}
