/*
 * Exports a recorded workout from the recall screen as a shared file, then opens that file again
 * through a VIEW intent to the start screen. The import must land on recall in mode 3 with the
 * same summary and save as a second row. A mode-7 recording takes the same round trip. A file of
 * plain text must end in the read-error toast with no screen started. view, openFirstWorkout and
 * export chain the screens each test walks, and up() prepares demo mode and storage before the app
 * starts.
 */
package com.bravolix.hub.recall;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.bravolix.hub.AppRun;
import com.bravolix.hub.R;
import com.bravolix.hub.activities.ActivityRecall;
import com.bravolix.hub.activities.ActivityStartup;
import com.bravolix.hub.app.AppUtils;
import com.bravolix.hub.app.SessionRecorder;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import android.support.v4.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Export a workout file from recall, open it again through a VIEW intent (import, recall mode 3), a broken file. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {

    @After
    public void down() {
        Workouts.stop();
    }

    Activity main;

    @Before
    public void up() {
        Workouts.demoSetup();
        main = AppRun.start();
    }

    /** What Android does when the user opens the file in this app: a VIEW intent to the start screen; returns the workouts screen it leads to. */
    static Activity view(Uri uri) {
        // Startup hands on to the main screen and that one to the workouts list, so two follows
        // reach the list the opened file is shown from.
        Activity startup = AppRun.open(new Intent(Intent.ACTION_VIEW, uri).setClass(AppRun.app(), ActivityStartup.class));
        Activity main = AppRun.follow(startup);
        return AppRun.follow(main);
    }

    /** WORKOUTS → the first row: its recall screen. */
    Activity openFirstWorkout() {
        AppRun.tile(main, R.string.WORKOUTS);
        Activity reports = AppRun.follow(main);
        ListView list = (ListView) reports.findViewById(R.id.lvSessions);
        // Waits until the adapter's first item is a workout, not null, before tapping it.
        AppRun.waitFor(() -> list.getAdapter().getItem(0) != null, 3000);
        Workouts.tapRow(list, 0);
        AppRun.waitFor(() -> shadowOf(reports).peekNextStartedActivity() != null, 3000);
        return AppRun.follow(reports);
    }

    /** The export button on recall; returns the chooser it starts. */
    static Intent export(Activity recall) throws Exception {
        // FileProvider keeps the storage roots it read first in a static map; this test's own
        // storage is not the one an earlier test in the same JVM had.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Export runs only after the cache is cleared, so the provider builds its content Uri from
        // this test's storage roots.
        recall.findViewById(R.id.lyBu3).performClick();                 // export
        assertTrue(AppRun.waitFor(() -> shadowOf(recall).peekNextStartedActivity() != null, 5000));
        return shadowOf(recall).getNextStartedActivity();
    }

    @Test
    public void exportedFileOpensAgainWithTheSameSummaryAndIsSaved() throws Exception {
        Workouts.record(2);
        Activity recall = openFirstWorkout();
        // The recall summary is taken before export, to compare with what the imported file shows.
        List<String> summary = AppRun.visibleTexts(recall);

        Intent chooser = export(recall);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real SEND intent in EXTRA_INTENT; its type, read grant and content
        // Uri are what a receiving app gets.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/com.bravolix.hub", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.bravolix.hub.provider", uri.getAuthority());
        assertTrue(uri.getLastPathSegment().endsWith(".bravolix"));
        // The Uri's last segment is the file name inside the Documents directory, so the exported
        // file must exist there.
        assertTrue(new File(AppUtils.DeviceEnvironment.getDocumentsPath(), uri.getLastPathSegment()).exists());

        Activity reports2 = view(uri);
        // The list opened by the VIEW intent starts recall by itself, without a tap, once the file
        // is read.
        assertTrue(AppRun.waitFor(() -> shadowOf(reports2).peekNextStartedActivity() != null, 5000));
        Activity imported = AppRun.follow(reports2);
        assertTrue(imported instanceof ActivityRecall);
        assertEquals(3, AppRun.app().service.eventListener.recallMode);
        // Equal visible texts show that the file round trip kept every value the summary shows.
        assertEquals(summary, AppRun.visibleTexts(imported));

        SessionRecorder rec = AppRun.app().service.eventListener.session;
        imported.findViewById(R.id.lyBu0).performClick();               // save
        assertTrue(AppRun.waitFor(rec::isEnded, 5000));
        assertEquals(2, Workouts.stored().size());
        // Both rows share one utcTime: the import keeps the recorded start time instead of taking
        // a new one.
        assertEquals(Workouts.stored().get(0).utcTime, Workouts.stored().get(1).utcTime);
    }

    /** Mode 7 keeps each stroke's curve, of which the file carries force and distance only. */
    @Test
    public void anImportedMode7WorkoutIsSavedAsANewRow() throws Exception {
        // Set before recording, so the export starts from a mode-7 workout.
        AppRun.app().service.eventListener.setDeviceMode(7);           // the settings' device mode
        Workouts.record(2);
        Intent send = export(openFirstWorkout()).getParcelableExtra(Intent.EXTRA_INTENT);
        Activity reports = view(send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(AppRun.waitFor(() -> shadowOf(reports).peekNextStartedActivity() != null, 5000));
        AppRun.follow(reports).findViewById(R.id.lyBu0).performClick(); // save
        assertTrue(AppRun.waitFor(AppRun.app().service.eventListener.session::isEnded, 5000));
        // The import adds a row beside the original, so two rows are stored.
        assertEquals(2, Workouts.stored().size());
    }

    @Test
    public void aBrokenFileShowsTheReadErrorAndOpensNothing() throws Exception {
        File dir = new File(AppUtils.DeviceEnvironment.getDocumentsPath());
        // mkdirs makes the Documents directory when no earlier step has made it.
        dir.mkdirs();
        File broken = new File(dir, "broken.bravolix");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not a workout".getBytes("UTF-8"));
        }
        Activity reports = view(Uri.fromFile(broken));
        assertTrue(AppRun.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 3000));
        assertEquals(reports.getString(R.string.FailedToReadFile), ShadowToast.getTextOfLatestToast());
        // Nothing was started from the list after the failed read.
        assertNull(shadowOf(reports).getNextStartedActivity());
    }
}
