/*
 * Fills storage with 25 workouts, one recorded from the demo device and 24 copies each an hour
 * older. It then drives the workouts list: a first page of 20 rows, a second page after a Loading
 * row, opening a row in recall mode 2, going back, and deleting from recall or from a row's
 * actions. The last test lets the screen close before a held load runs and checks that the
 * recorder keeps its session. Each test starts from up(), and stored keeps the rows in the order
 * the list is expected to show them.
 */
package com.bravolix.hub.recall;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.bravolix.hub.AppRun;
import com.bravolix.hub.R;
import com.bravolix.hub.activities.ActivityRecall;
import com.bravolix.hub.adapters.TouchSelectAdapter;
import com.bravolix.hub.app.stroke.Workout;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The workouts screen: stored sessions in pages of 20, open one, delete one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorkoutsListTest {

    @After
    public void down() {
        Workouts.stop();
    }

    Activity main;
    ArrayList<Workout> stored;

    @Before
    public void up() {
        Workouts.demoSetup();
        main = AppRun.start();
        // One recording plus 24 copies gives the 25 rows, five past the first page of 20.
        Workouts.storeCopies(Workouts.record(2), 24);
        stored = Workouts.stored();
        assertEquals(25, stored.size());
        AppRun.app().getSharedPreferences("app_settings", 0).edit().putBoolean("reports_not_workouts", false).commit();
    }

    /**
     * Counts only non-null items, so the count tells workouts apart from any placeholder row.
     */
    static int workoutRows(ListAdapter a) {
        int n = 0;
        for (int i = 0; i < a.getCount(); i++)
            if (a.getItem(i) != null)
                n++;
        return n;
    }

    Activity openWorkouts() {
        AppRun.tile(main, R.string.WORKOUTS);
        Activity reports = AppRun.follow(main);
        // At least 20 adapter items means the first page has arrived.
        AppRun.waitFor(() -> ((ListView) reports.findViewById(R.id.lvSessions)).getAdapter().getCount() >= 20, 3000);
        return reports;
    }

    @Test
    public void listShowsTwentyThenTheRestAndATappedRowOpensItsSession() throws Exception {
        Activity reports = openWorkouts();
        ListView list = (ListView) reports.findViewById(R.id.lvSessions);
        assertEquals(20, workoutRows(list.getAdapter()));
        // Adapter ids follow the stored order, so position 19 is stored row 19.
        assertEquals(stored.get(19).rowId, list.getAdapter().getItemId(19));

        synchronized (AppRun.app().service.eventListener.deviceListController) {   // the next page's rows wait
            list.setSelection(19);                              // scrolled to the bottom: the next page
            AppRun.layout(list);
            list.setSelection(20);                              // a tap on its "Loading…" row opens nothing
            AppRun.idle();
            // ListView holds children only for visible rows, so a position becomes a child index
            // by subtracting the first visible position.
            View loading = list.getChildAt(20 - list.getFirstVisiblePosition());
            assertTrue(AppRun.shows(loading, "Loading"));
            long t = SystemClock.uptimeMillis();
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, loading.getTop() + 10, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, loading.getTop() + 10, 0));
            AppRun.idle();
            assertNull(shadowOf(reports).peekNextStartedActivity());
        }
        // Once the lock is released the held page arrives, giving all 25 workouts.
        assertTrue(AppRun.waitFor(() -> workoutRows(list.getAdapter()) == 25, 3000));
        assertEquals(stored.get(24).rowId, list.getAdapter().getItemId(24));
        AppRun.screenshot(reports, "workouts-list");

        View row = list.getChildAt(2 - list.getFirstVisiblePosition());   // a swipe to the next page
        long t = SystemClock.uptimeMillis();                                // cancels the press: no row stays lit
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, row.getTop() + 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_CANCEL, 10, row.getTop() + 10, 0));
        // A condition that is never true makes waitFor simply pause 300 ms for the cancel to
        // settle.
        AppRun.waitFor(() -> false, 300);
        // selectedPosition -1 means no row is highlighted after the cancelled press.
        assertEquals(-1, ((TouchSelectAdapter) list.getAdapter()).selectedPosition);

        Workouts.tapRow(list, 2);
        // Recall is followed only after bindingController's state reaches 3.
        AppRun.waitFor(() -> AppRun.app().service.eventListener.bindingController.state == 3, 3000);
        Activity recall = AppRun.follow(reports);
        assertTrue(recall instanceof ActivityRecall);
        assertEquals(2, AppRun.app().service.eventListener.recallMode);
        // The recorder now holds the tapped row: the same row id and start time as stored row 2.
        assertEquals(stored.get(2).rowId, AppRun.app().service.eventListener.session.session.rowId);
        assertEquals(stored.get(2).utcTime, AppRun.app().service.eventListener.session.session.utcTime);
        assertTrue(AppRun.visibleTexts(recall).contains("RATE AVG [spm]"));

        recall.onBackPressed();                                 // back: the list is loaded again
        Workouts.returnResult(recall, reports);
        // After back the list reloads; it is ready again when deviceListController reads 1 and at
        // least 20 rows are shown.
        assertTrue(AppRun.waitFor(() -> AppRun.app().service.eventListener.deviceListController.state == 1
                && workoutRows(list.getAdapter()) >= 20, 3000));
        // The reload starts from the top: position 0 is stored row 0 again.
        assertEquals(stored.get(0).rowId, list.getAdapter().getItemId(0));

        Workouts.tapRow(list, 1);                               // delete the shown workout: the next one follows
        AppRun.waitFor(() -> AppRun.app().service.eventListener.bindingController.state == 3, 3000);
        Activity shown = AppRun.follow(reports);
        shown.findViewById(R.id.lyBu1).performClick();
        Workouts.dialogButton(R.id.buPositive);
        // The wait ends when the recorder's row id moves off the deleted stored row 1 and the
        // binding state is 3 again.
        assertTrue(AppRun.waitFor(() -> AppRun.app().service.eventListener.session.session.rowId != stored.get(1).rowId
                && AppRun.app().service.eventListener.bindingController.state == 3, 3000));
        // The next workout shown is stored row 2, the one after the deleted row.
        assertEquals(stored.get(2).rowId, AppRun.app().service.eventListener.session.session.rowId);
    }

    @Test
    public void deleteAsksThenRemovesExactlyThatRow() throws Exception {
        Activity reports = openWorkouts();
        ListView list = (ListView) reports.findViewById(R.id.lvSessions);
        // Lays out the list so row 3 has a child view whose actions button can be clicked.
        AppRun.layout(list);
        long gone = list.getAdapter().getItemId(3);
        list.getChildAt(3 - list.getFirstVisiblePosition()).findViewById(R.id.lyActions).performClick();
        AppRun.idle();
        Workouts.dialogButton(R.id.buNegative);                 // no: nothing is deleted
        assertEquals(25, Workouts.stored().size());

        list.getChildAt(3 - list.getFirstVisiblePosition()).findViewById(R.id.lyActions).performClick();
        AppRun.idle();
        Workouts.dialogButton(R.id.buPositive);
        assertTrue(AppRun.waitFor(() -> AppRun.app().service.eventListener.pairingController.stage == 3, 3000));
        assertEquals(24, Workouts.stored().size());
        for (Workout w : Workouts.stored())
            assertFalse(w.rowId == gone);
        // Rows below the deleted one move up, so position 3 now carries stored row 4's id.
        assertTrue(AppRun.waitFor(() -> list.getAdapter().getItemId(3) == stored.get(4).rowId, 3000));
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            assertFalse(list.getAdapter().getItemId(i) == gone);
    }
    @Test
    public void aWorkoutLeftBeforeItLoadsIsNotBound() throws Exception {
        Workout shown = AppRun.app().service.eventListener.session.session;
        ArrayList<Runnable> held = new ArrayList<>();
        try {
            // Row 2 is read normally; row 3 gets its data column overwritten with three bytes so
            // that its load fails.
            for (int row : new int[] {2, 3}) {                  // an intact workout, then one whose data can't be read
                Activity reports = openWorkouts();
                ListView list = (ListView) reports.findViewById(R.id.lvSessions);
                if (row == 3) {
                    SQLiteDatabase db = AppRun.app().service.dataStore.getWritableDatabase();
                    db.execSQL("UPDATE sessions SET data = ? WHERE _id = ?", new Object[] {new byte[] {1, 2, 3}, list.getAdapter().getItemId(row)});
                    db.close();
                }
                // Background tasks are collected in held instead of run, so the tapped row's load
                // cannot finish before the screen is left.
                ShadowPausedAsyncTask.overrideExecutor(held::add);  // the load waits until the screen is left
                Workouts.tapRow(list, row);
                reports.onBackPressed();
                // Hands the list's result to the main screen, closing the list before any held
                // load has run.
                AppRun.back(reports, main);
                ShadowPausedAsyncTask.overrideExecutor(null);
                for (Runnable load : held)
                    load.run();
                held.clear();
                AppRun.idle();
                assertEquals(1, AppRun.app().service.eventListener.bindingController.state);
                // Both an intact load and an unreadable one leave binding state 1 and the recorder
                // with the session it had before.
                assertSame(shown, AppRun.app().service.eventListener.session.session);
            }
        } finally {
            // Restoring the executor in finally also covers an assertion failure inside the loop,
            // which would otherwise leave tasks held.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
    }
}
