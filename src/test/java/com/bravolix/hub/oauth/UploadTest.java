/*
 * Records a session, connects the user to Strava and TrainingPeaks through their pages, and
 * uploads from the recall screen, all against handlers on one local AppServer. Each test builds
 * the server and both handlers in up. Each test records before connecting, so any upload comes
 * from the recall screen's button or, after a restart, from saving a new session. The upload
 * helper goes through the services dialog. Assertions then read what the handlers received, the
 * dialogs shown, the stored row through stored(), and the preferences.
 */
package com.bravolix.hub.oauth;

import android.app.Activity;
import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bravolix.hub.AppRun;
import com.bravolix.hub.R;
import com.bravolix.hub.app.Account2;
import com.bravolix.hub.app.stroke.Workout;
import com.bravolix.hub.database.DbTables;
import com.bravolix.hub.standin.AppServer;
import com.bravolix.hub.standin.Strava;
import com.bravolix.hub.standin.TrainingPeaks;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import static com.bravolix.hub.oauth.OAuthRun.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * A recorded session, opened from the workouts list: its upload button, the choice of services,
 * the upload (gzip TCX) to Strava and TrainingPeaks, the messages and the row's flags.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1400dp")
public class UploadTest {

    AppServer server;
    Strava strava;
    TrainingPeaks tp;
    /**
     * Captured when the test object is built, before any test changes the default zone.
     */
    final TimeZone zone = TimeZone.getDefault();

    @Before
    public void up() throws Exception {
        server = OAuthRun.server();
        strava = Strava.on(server);
        tp = TrainingPeaks.on(server);
    }

    @After
    public void down() {
        // Restores the zone changed by the first test so later tests in the same JVM see the real
        // default.
        TimeZone.setDefault(zone);
        server.stop();
    }

    /** Opens the recorded session from the workouts list and presses upload with these services ticked. */
    Activity upload(Activity main, boolean toStrava, boolean toTp) {
        // Opens the newest workout, presses the upload button and finds the services dialog by its
        // title string.
        Activity recall = OAuthRun.openNewestWorkout(main);
        recall.findViewById(R.id.lyBu2).performClick();
        AppRun.idle();
        Dialog choice = OAuthRun.dialog(recall.getString(R.string.UploadWorkoutTo));
        assertNotNull(choice);
        ((CheckBox) choice.findViewById(R.id.cbStrava)).setChecked(toStrava);
        ((CheckBox) choice.findViewById(R.id.cbTP)).setChecked(toTp);
        // Both boxes have been set to the exact wanted values, so false unticks a box that starts
        // ticked.
        OAuthRun.click(choice, R.id.buUpload);
        return recall;
    }

    /**
     * Reloads from the data store on every call, so flags written after an upload show up; the
     * size check means the calling test must have exactly one stored session.
     */
    static Workout stored() {
        ArrayList<Workout> list = new ArrayList<>();
        DbTables.SessionDao.loadSessions(AppRun.app().service.dataStore, 0, 10, list, new Object());
        assertEquals(1, list.size());
        return list.get(0);
    }

    /**
     * Inflates the gzip bytes in 4096-byte chunks until read returns -1 at the end, then decodes
     * the whole output as UTF-8.
     */
    static String gunzip(byte[] gz) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gz))) {
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; )
                out.write(b, 0, n);
        }
        return out.toString("UTF-8");
    }

    /**
     * Opens the service's connect screen from the preference with this key, browses it, returns
     * and dismisses the confirmation. The message follows the key: "pref_key_connect_strava" ends
     * with "strava", so it gives the Strava text, and "pref_key_connect_tp" gives the
     * TrainingPeaks text.
     */
    void connect(Activity page, String key) throws Exception {
        OAuthRun.prefButton(page, key).performClick();
        AppRun.idle();
        Activity connect = AppRun.follow(page);
        OAuthRun.browse(connect);
        OAuthRun.back(connect, page);
        OAuthRun.dialog(key.endsWith("strava") ? "Connected to Strava." : "Connected to TrainingPeaks.").dismiss();
    }

    @Test
    public void afterConnectingBothASessionGoesToBothAsGzipTcxAndTheRowIsMarked() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));   // the file's times are UTC all the same
        Activity main = AppRun.start();
        // Recording comes first, so the upload under test is the one from the recall screen.
        OAuthRun.recordSession();                       // not connected yet: saving uploads nothing
        Activity page = OAuthRun.userPage(main);
        connect(page, "pref_key_connect_strava");
        connect(page, "pref_key_connect_tp");

        Activity recall = upload(main, true, true);
        Dialog done = OAuthRun.dialog("Workout uploaded to Strava.");
        assertNotNull(done);
        ((CheckBox) done.findViewById(R.id.cbCheckBox)).setChecked(true);       // don't show again
        // Ticking the box on this dialog only is what makes the Strava preference false and the
        // TrainingPeaks one still true further down.
        OAuthRun.click(done, R.id.buNegative);
        done = OAuthRun.dialog("Workout uploaded to TrainingPeaks.");
        assertNotNull(done);
        OAuthRun.click(done, R.id.buNegative);
        // Waits up to 5000 ms for the Strava task's state to reach 9 before reading what the
        // handlers received.
        assertTrue(AppRun.waitFor(() -> AppRun.app().service.eventListener.stravaTask.state == 9, 5000));

        assertEquals(1, strava.uploads.size());
        Strava.Upload s = strava.uploads.get(0);
        assertEquals("tcx.gz", s.dataType);
        assertTrue(s.fileName, s.fileName.endsWith(".tcx.gz"));
        String tcx = gunzip(s.file);
        assertTrue(tcx.startsWith("<?xml") && tcx.contains("<TrainingCenterDatabase") && tcx.contains("<Trackpoint>"));
        assertTrue(tcx.endsWith("</TrainingCenterDatabase>"));
        assertEquals(1, tp.uploads.size());
        // TrainingPeaks receives exactly the same bytes as Strava.
        assertArrayEquals("Strava gets the file's bytes, no more", tp.uploads.get(0).data, s.file);
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The Id holds the session start formatted in UTC, so the GMT+02:00 default must not shift
        // it.
        assertTrue(tcx, tcx.contains("<Id>" + utc.format(new Date(stored().utcTime)) + "</Id>"));
        // Skips "<Trackpoint><Time>", which is 12 + 6 = 18 characters; the next 20 characters are
        // a stamp of the form yyyy-MM-ddTHH:mm:ssZ.
        int t = tcx.indexOf("<Trackpoint><Time>") + 18;
        // The first trackpoint must lie within 600000 ms, ten minutes, of the stored start.
        assertEquals(stored().utcTime, utc.parse(tcx.substring(t, t + 20)).getTime(), 600000);
        // TrainingPeaks was called with the current account's secret as its token.
        assertEquals(AppRun.app().service.currentUser.account.secret, tp.uploads.get(0).token);

        Workout w = stored();
        assertTrue(w.uploadedToStrava);
        assertTrue(w.uploadedToTrainingPeaks);
        assertFalse(prefs().getBoolean("show_msg_strava_upload", true));
        assertTrue(prefs().getBoolean("show_msg_tp_upload", true));
        assertFalse("nothing left to upload", recall.findViewById(R.id.lyBu2).isEnabled());
        AppRun.screenshot(recall, "oauth-uploaded");
    }

    @Test
    public void anExpiredTrainingPeaksTokenIsRefreshedAndTheUploadTriedOnceMore() throws Exception {
        Activity main = AppRun.start();
        OAuthRun.recordSession();
        connect(OAuthRun.userPage(main), "pref_key_connect_tp");
        // The same account object is read before and after, so the refresh must update this object
        // in place.
        Account2 account = AppRun.app().service.currentUser.account;
        // Copies of the values, taken before the expiry, to compare with later.
        String[] earlier = {account.secret, account.avatarUrl};
        tp.expire();                                    // an hour later

        upload(main, false, true);
        assertNotNull(OAuthRun.dialog("Workout uploaded to TrainingPeaks."));
        // Both the secret and the avatar URL change on refresh.
        assertNotEquals(earlier[0], account.secret);
        assertNotEquals(earlier[1], account.avatarUrl);
        // Only the retried upload shows in the handler's list.
        assertEquals(1, tp.uploads.size());
        assertEquals(account.secret, tp.uploads.get(0).token);
        assertTrue(stored().uploadedToTrainingPeaks);
        assertFalse(stored().uploadedToStrava);
        assertTrue(strava.uploads.isEmpty());

        // a new start reads the refreshed tokens back: the next session saved goes up with them
        AppRun.start();
        // Saving a new session after the restart uploads without the button; waits up to 10000 ms
        // for the second TrainingPeaks upload.
        OAuthRun.recordSession();
        assertTrue(AppRun.waitFor(() -> tp.uploads.size() == 2, 10000));
        // The restarted app used the refreshed secret, not the earlier one.
        assertEquals(account.secret, tp.uploads.get(1).token);
    }

    @Test
    public void aStravaUploadRefusedSaysSoAndLeavesTheRowUnmarked() throws Exception {
        Activity main = AppRun.start();
        OAuthRun.recordSession();
        connect(OAuthRun.userPage(main), "pref_key_connect_strava");
        strava.revoke();                                // the athlete took the app's access back on the site

        Activity recall = upload(main, true, false);
        Dialog failed = OAuthRun.dialog("Upload to Strava failed.");
        assertNotNull(failed);
        // The failure dialog's negative button reads the CANCEL string.
        assertEquals(recall.getString(R.string.CANCEL), ((TextView) failed.findViewById(R.id.buNegative)).getText().toString());
        OAuthRun.click(failed, R.id.buNegative);
        // Waits for the task's state to reach 9 before checking that nothing was stored or marked.
        assertTrue(AppRun.waitFor(() -> AppRun.app().service.eventListener.stravaTask.state == 9, 5000));
        assertTrue(strava.uploads.isEmpty());
        assertFalse(stored().uploadedToStrava);
        assertTrue("the session can still be uploaded", recall.findViewById(R.id.lyBu2).isEnabled());
    }
}
