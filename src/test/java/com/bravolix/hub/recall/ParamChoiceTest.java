/*
 * Records a demo session, recalls it from the workouts list, changes what the summary page and the
 * strokes graph show, and checks that a second recall shows the same choice. The helpers find a
 * page by fragment class across every fragment of the recall activity and read only the visible
 * text views among fixed ids. So the counts reflect what is shown, and a change of choice changes
 * the lists. choose opens the select dialog, picks its first entry and confirms. recallFirstRow
 * waits for the list and then for the started activity before following it.
 */
package com.bravolix.hub.recall;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravolix.hub.AppRun;
import com.bravolix.hub.R;
import com.bravolix.hub.activities.ParamSelectFragment;
import com.bravolix.hub.activities.RecallStrokesFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the recall summary and strokes graph show: chosen in the record dialog, kept per device type, read back on the next recall. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ParamChoiceTest {

    @After
    public void down() {
        Workouts.stop();
    }

    /**
     * Returns the view of the first fragment of that class, wherever the pager has it; throws
     * AssertionError naming the class when none exists.
     */
    static View page(Activity recall, Class<? extends Fragment> kind) {
        for (Fragment f : ((FragmentActivity) recall).getSupportFragmentManager().getFragments())
            if (kind.isInstance(f))
                return f.getView();
        throw new AssertionError("no " + kind.getSimpleName());
    }

    /**
     * Keeps ids in the given order and skips hidden views, so list size counts only shown values;
     * each id must be a TextView present on the page.
     */
    static List<String> texts(View page, int... ids) {
        List<String> t = new ArrayList<>();
        for (int id : ids) {
            TextView v = (TextView) page.findViewById(id);
            if (v.getVisibility() == View.VISIBLE)
                t.add(v.getText().toString());
        }
        return t;
    }

    /**
     * Twelve header ids, so a size of 12 means every header is visible.
     */
    static List<String> summary(Activity recall) {
        return texts(page(recall, ParamSelectFragment.class), R.id.tvHeader0, R.id.tvHeader1, R.id.tvHeader2, R.id.tvHeader3,
                R.id.tvHeader4, R.id.tvHeader5, R.id.tvHeader6, R.id.tvHeader7, R.id.tvHeader8, R.id.tvHeader9,
                R.id.tvHeader10, R.id.tvHeader11);
    }

    /**
     * Three legend ids, so a size of 3 means all three are visible.
     */
    static List<String> legend(Activity recall) {
        return texts(page(recall, RecallStrokesFragment.class), R.id.tvParam0, R.id.tvParam1, R.id.tvParam2);
    }

    /** Taps "select" on the page, then the first entry of the dialog's list, then Done. */
    static void choose(Activity recall, Class<? extends Fragment> kind) {
        page(recall, kind).findViewById(R.id.lySelectParams).performClick();
        AppRun.idle();
        // The select dialog is taken as the most recent one shown after the idle.
        Dialog d = ShadowDialog.getLatestDialog();
        Workouts.tapRow((GridView) d.findViewById(R.id.gvParams), 0);
        d.findViewById(R.id.lyBu0).performClick();
        AppRun.idle();
    }

    static Activity recallFirstRow(Activity reports) {
        ListView list = (ListView) reports.findViewById(R.id.lvSessions);
        // The result of this wait is not checked; if the row never loads, the tap below still
        // runs.
        AppRun.waitFor(() -> list.getAdapter().getItem(0) != null, 3000);
        Workouts.tapRow(list, 0);
        // Follows only once the tap has started an activity, waiting up to 3000 ms.
        assertTrue(AppRun.waitFor(() -> shadowOf(reports).peekNextStartedActivity() != null, 3000));
        return AppRun.follow(reports);
    }

    @Test
    public void chosenSummaryAndGraphValuesStayForTheNextRecall() {
        Workouts.demoSetup();
        Activity main = AppRun.start();
        Workouts.record(2);
        AppRun.tile(main, R.string.WORKOUTS);
        Activity reports = AppRun.follow(main);
        Activity recall = recallFirstRow(reports);
        List<String> summary = summary(recall), legend = legend(recall);
        assertEquals(12, summary.size());
        assertEquals(3, legend.size());

        choose(recall, ParamSelectFragment.class);
        List<String> chosenSummary = summary(recall);
        // Picking the first entry must change the visible summary headers.
        assertNotEquals(summary, chosenSummary);
        ((android.support.v4.view.ViewPager) recall.findViewById(R.id.vpViewPager)).setCurrentItem(2);
        // The pager is moved to item 2 and idled before the strokes page's select button is used.
        AppRun.idle();
        choose(recall, RecallStrokesFragment.class);
        List<String> chosenLegend = legend(recall);
        assertNotEquals(legend, chosenLegend);

        recall.onBackPressed();
        // Back, then the result is handed to the reports screen, which is then used for the second
        // recall.
        Workouts.returnResult(recall, reports);
        Activity again = recallFirstRow(reports);
        // The new recall activity shows the summary and legend chosen in the first one.
        assertEquals(chosenSummary, summary(again));
        assertEquals(chosenLegend, legend(again));
    }
}
