package com.bravolix.hub.recall;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import com.bravolix.hub.AppRun;
import com.bravolix.hub.R;
import com.bravolix.hub.app.DeviceManager;
import com.bravolix.hub.app.SessionRecorder;
import com.bravolix.hub.app.stroke.Workout;
import com.bravolix.hub.database.DbTables;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Steps the recall and workouts tests share: stored workouts recorded by the app, taps, dialogs. */
final class Workouts {

    private Workouts() {
    }

    /**
     * Demo mode (the app's own demo device), no countdown, no privacy prompt, permissions granted,
     * and shared storage laid out as on a device (Documents inside the external storage root,
     * which the FileProvider's external-path counts from).
     */
    static void demoSetup() {
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getParentFile().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean("exam_mode", true)
                .putInt("session_countdown_seconds", 0).putInt("privacy_policy_version_agreed", 1).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    /**
     * Records a workout from the demo device through the recorder as the session screen does
     * (create, count down, record, end) and keeps it as recall's save does; returns it.
     */
    static Workout record(int strokes) {
        DeviceManager dm = AppRun.app().service.eventListener;
        SessionRecorder rec = dm.session;
        dm.connectDemoDevice();
        rec.createSession();
        rec.beginCountdown();
        assertTrue("the demo device recorded no strokes",
                AppRun.waitFor(() -> rec.session.currentSplit.items.size() >= strokes, 20000));
        rec.endSession(false, false, true);
        rec.nextAction = 3;
        rec.finishSession(false);
        AppRun.idle();
        return rec.session;
    }

    /**
     * On the session screen: play, the demo device records some strokes, stop; returns the recall
     * screen the session screen opens at the end.
     */
    static Activity recordOnSessionScreen(Activity session, int strokes) {
        session.findViewById(R.id.lyBu0).performClick();
        SessionRecorder rec = AppRun.app().service.eventListener.session;
        assertTrue("the demo device recorded no strokes", AppRun.waitFor(
                () -> rec.isRecording() && rec.session.currentSplit.items.size() >= strokes, 20000));
        session.findViewById(R.id.lyBu1).performClick();
        AppRun.waitFor(() -> shadowOf(session).peekNextStartedActivity() != null, 5000);
        return AppRun.follow(session);
    }

    /** Hands the finished activity's result to the one that started it, as Android does. */
    static void returnResult(Activity from, Activity to) {
        assertTrue(from.isFinishing());
        AppRun.back(from, to);
    }

    /** Stops the demo device's sample timer, which runs on a thread of its own past the test's end. */
    static void stop() {
        if (AppRun.app().service != null)
            AppRun.app().service.eventListener.cancelTimer1002();
    }

    /** Stores the recorded workout again as taken an hour earlier each time, the way the recorder inserts it. */
    static void storeCopies(Workout w, int copies) {
        for (int i = 1; i <= copies; i++) {
            w.rowId = -1;
            w.setUtcTime(w.utcTime - 3600000L);
            DbTables.SessionDao.insertSession(AppRun.app().service.dataStore, w.account.account.getTypeEmail(), w);
        }
    }

    static ArrayList<Workout> stored() {
        ArrayList<Workout> list = new ArrayList<>();
        DbTables.SessionDao.loadSessions(AppRun.app().service.dataStore, 0, 1000, list, new Object());
        return list;
    }

    /** A finger down and up on the list or grid item at this position. */
    static void tapRow(AbsListView list, int position) {
        list.setSelection(position);
        AppRun.layout(list);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppRun.idle();
    }

    /** Clicks the button of the dialog on top that shows this id. */
    static void dialogButton(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("no dialog open", d != null && d.isShowing());
        d.findViewById(id).performClick();
        AppRun.idle();
    }
}
