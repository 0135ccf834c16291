/*
 * Drives the app under Robolectric to the demo session screen and checks GPS from the location
 * manager's side. It counts the registered GPS requests, runs the location dialog and settings
 * round-trip, and covers a Play services error. Each test starts from the phone prepared in
 * demoPhone, reaches the screen through sessionScreen and reads the session from the service's
 * SessionRecorder. The shadow manager's request list is the common measure: the tests expect 1
 * while a session records with location in use and 0 otherwise. A GpsReceiver a test starts is
 * kept in gps so gpsOff can stop it even after a failed assertion.
 */
package com.bravolix.hub.gps;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.GridView;

import com.bravolix.hub.AppRun;
import com.bravolix.hub.R;
import com.bravolix.hub.app.SessionRecorder;
import com.bravolix.hub.app.stroke.RowingSample;
import com.bravolix.hub.dialogs.LocationEnableDialog;
import com.bravolix.hub.standin.GpsReceiver;
import com.google.android.gms.common.ConnectionResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The location setting, its resolution, the GPS-off branch and the Play services error, on the demo device's mode-0 session. */
@RunWith(RobolectricTestRunner.class)
public class GpsLocationTest {

    GpsReceiver gps;

    @Before
    public void demoPhone() {
        // External storage is pointed at the parent of the public Documents directory and marked
        // mounted, so the app finds storage it can write.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getParentFile().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Fine location is granted here, so any missing GPS request in a test comes from the
        // location setting or the app's own choice, not from a refused permission.
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // exam_mode on, no session countdown and an agreed privacy policy; commit writes
        // synchronously, so the values are in place before the first screen opens.
        AppRun.app().getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean("exam_mode", true)
                .putInt("session_countdown_seconds", 0).putInt("privacy_policy_version_agreed", 1).commit();
    }

    @After
    public void gpsOff() {
        // Null when the test started no receiver; otherwise its fixes would keep arriving into the
        // next test.
        if (gps != null)
            gps.stop();
    }

    static LocationManager locations() {
        return (LocationManager) AppRun.app().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Active GPS_PROVIDER requests held by the shadow location manager, counted rather than
     * inspected so both 0 and 1 can be asserted.
     */
    static int gpsRequests() {
        return shadowOf(locations()).getLocationRequests(LocationManager.GPS_PROVIDER).size();
    }

    /**
     * Starts the app, clicks every grid item whose id is R.string.START and returns the activity
     * that click started; getChildAt(i) reads laid-out children, so the tile's view must be on
     * screen.
     */
    static Activity sessionScreen() {
        Activity main = AppRun.start();
        GridView g = (GridView) main.findViewById(R.id.gvButtons);
        for (int i = 0; i < g.getAdapter().getCount(); i++)
            if (g.getAdapter().getItemId(i) == R.string.START)
                g.performItemClick(g.getChildAt(i), i, R.string.START);
        return AppRun.follow(main);
    }

    static SessionRecorder recorder() {
        // Tests keep this one reference across an end and a restart, relying on the listener
        // keeping the same recorder.
        return AppRun.app().service.eventListener.session;
    }

    /** Ending a session stops the updates; the next session, started from the review screen's play, starts them again. */
    @Test
    public void eachSessionRunsItsOwnUpdates() {
        Activity session = sessionScreen();
        SessionRecorder rec = recorder();
        // lyBu0 starts recording; waiting for two samples in the current split makes sure updates
        // are running before the request is counted.
        session.findViewById(R.id.lyBu0).performClick();
        assertTrue(AppRun.waitFor(() -> rec.isRecording() && rec.session.currentSplit.items.size() >= 2, 20000));
        assertEquals(1, gpsRequests());
        // lyBu1 ends the session; once the next screen has been started, the GPS request must
        // already be removed.
        session.findViewById(R.id.lyBu1).performClick();
        assertTrue(AppRun.waitFor(() -> shadowOf(session).peekNextStartedActivity() != null, 5000));
        assertEquals(0, gpsRequests());
        // On the review screen the same lyBu0 button first saves, then starts the next session;
        // back hands the result to the session screen, which must record again with a fresh
        // request.
        Activity review = AppRun.follow(session);
        review.findViewById(R.id.lyBu0).performClick();       // save
        assertTrue(AppRun.waitFor(rec::isEnded, 5000));
        review.findViewById(R.id.lyBu0).performClick();       // play: the next session
        AppRun.back(review, session);
        assertTrue(AppRun.waitFor(rec::isRecording, 3000));
        assertEquals(1, gpsRequests());
    }

    /** Location off: the session screen offers the code's dialog; OK opens the location settings (10320), and once on, updates start. */
    @Test
    public void locationOffOffersTheDialogAndUpdatesStartOnceItIsOn() {
        // Location is disabled before the screen opens, so the app must ask instead of requesting
        // updates.
        shadowOf(locations()).setLocationEnabled(false);
        Activity session = sessionScreen();
        // settingsOk stays true here, unlike in the Play services error case below, so the missing
        // updates come from the device setting alone.
        assertTrue(AppRun.app().service.locationClient.settingsOk);
        assertTrue(AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof LocationEnableDialog, 3000));
        assertEquals(0, gpsRequests());
        ShadowDialog.getLatestDialog().findViewById(R.id.buOk).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(session).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertEquals(10320, settings.requestCode);
        // Location is switched on before the result is delivered, because the request is expected
        // only after the app sees the setting on return.
        shadowOf(locations()).setLocationEnabled(true);
        shadowOf(session).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(1, gpsRequests());
    }

    /** Cancel on the dialog turns the location setting of the app off: no updates, speed from power (P = 2.8 v³). */
    @Test
    public void declinedLocationGivesSpeedFromPower() {
        shadowOf(locations()).setLocationEnabled(false);
        Activity session = sessionScreen();
        assertTrue(AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof LocationEnableDialog, 3000));
        ShadowDialog.getLatestDialog().findViewById(R.id.buCancel).performClick();
        // The getBoolean default is true, so this passes only if Cancel actually wrote false into
        // the default preferences.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(AppRun.app()).getBoolean("pref_key_use_location_settings", true));

        SessionRecorder rec = recorder();
        session.findViewById(R.id.lyBu0).performClick();
        assertTrue(AppRun.waitFor(() -> rec.isRecording() && rec.session.summary.scnt >= 3, 20000));
        assertEquals(0, gpsRequests());
        int checked = 0;
        // Only valid samples with positive power and speed are checked, e.g. power 179.2 gives
        // 179.2 / 2.8 = 64 and cbrt(64) = 4.0 m/s, within 0.001.
        for (Object o : rec.session.currentSplit.items) {
            RowingSample s = (RowingSample) o;
            if (s.valid && s.power > 0 && s.speed > 0) {
                assertEquals(Math.cbrt(s.power / 2.8), s.speed, 1e-3);
                checked++;
            }
        }
        // At least two samples must pass the filter, so an empty or all-zero split cannot pass by
        // checking nothing.
        assertTrue(checked >= 2);
    }

    /** location_smallest_displacement 10 m at 4 m/s passes every third fix; each passed fix beeps while recording. */
    @Test
    public void displacementFiltersFixesAndEachBeeps() {
        // A 10 m minimum displacement in app_settings must reach the GPS request as its minimum
        // update distance; the beep option lives in the default preferences instead.
        AppRun.app().getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putInt("location_smallest_displacement", 10).commit();
        PreferenceManager.getDefaultSharedPreferences(AppRun.app()).edit().putBoolean("pref_key_location_update_beep", true).commit();
        final List<DataSource> beeps = new ArrayList<>();
        // Each media source the player prepares is recorded and given a 200 ms duration, so the
        // list's size counts beeps.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            beeps.add(ds);
            return new ShadowMediaPlayer.MediaInfo(200, 0);
        });
        Activity session = sessionScreen();
        assertEquals(10f, shadowOf(locations()).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getMinUpdateDistanceMeters(), 0f);
        SessionRecorder rec = recorder();
        session.findViewById(R.id.lyBu0).performClick();
        assertTrue(AppRun.waitFor(rec::isRecording, 3000));
        // Three beeps from seven fixes 4 m apart fit the first fix passing and then each one at
        // least 10 m on: the 4th at 12 m and the 7th at 24 m.
        gps = GpsReceiver.start(52.5, 13.3, 0, 4.0);
        assertTrue(AppRun.waitFor(() -> gps.fixes().size() >= 7, 10000));
        // Stopped, then idled so queued beeps are played but no further fix can add one.
        gps.stop();
        AppRun.idle();
        assertEquals(3, beeps.size());
    }

    /** Play services older than the client needs: the connection error goes to DeviceManager as event 82, and location stays unused. */
    @Test
    public void outdatedPlayServicesReachDeviceManager() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // A Play services package with this versionCode makes the client's connection fail with
        // SERVICE_VERSION_UPDATE_REQUIRED, as the assertion below expects.
        gms.versionCode = 11000000;
        shadowOf(AppRun.app().getPackageManager()).installPackage(gms);
        final List<Object> errors = new ArrayList<>();
        // Collects the argument of each app-wide event set containing 82; exactly one must have
        // arrived once the session screen is open.
        AppRun.app().listeners.addListener((events, arg) -> {
            if (events.contains(82))
                errors.add(arg);
        });
        Activity session = sessionScreen();
        assertEquals(1, errors.size());
        assertEquals(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED, ((ConnectionResult) errors.get(0)).getErrorCode());
        // With the client failed, neither the client's flag nor the device manager's use of
        // location settings is set, and no GPS request is made.
        assertFalse(AppRun.app().service.locationClient.settingsOk);
        assertFalse(AppRun.app().service.eventListener.useLocationSettings());
        assertEquals(0, gpsRequests());
    }
}
