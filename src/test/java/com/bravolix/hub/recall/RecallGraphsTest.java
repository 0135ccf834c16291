/*
 * Records an 8-second demo session with device mode 7 set before startup, recalls it and checks
 * that the summary contains no negative values. It then checks that the signals graph spans the
 * whole session and that the range tabs set its visible width. The graph's model and the tabs'
 * private rectangles and pressed index are read by reflection. Taps are built as a DOWN event and
 * a final event at a tab's centre 50 ms apart, then idled. A CANCEL as the final event must select
 * nothing.
 */
package com.bravolix.hub.recall;

import android.app.Activity;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.ListView;

import com.bravolix.hub.AppRun;
import com.bravolix.hub.R;
import com.bravolix.hub.activities.RecallSignalsFragment;
import com.bravolix.hub.app.chart.TimeAxis2;
import com.bravolix.hub.views.TabView;
import com.bravolix.hub.views.graph.GraphView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The signals graph of a stored session: its series over time, and the zoom tabs; in device mode 7,
 * whose recall summary shows no value its summary doesn't compute (no "-2.00").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecallGraphsTest {

    @After
    public void down() {
        Workouts.stop();
    }

    /**
     * getDeclaredField sees only fields declared on c itself, so c must be the class that declares
     * the field, not a subclass.
     */
    static Object field(Class<?> c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void tapTab(TabView tabs, int index) throws Exception {
        touchTab(tabs, index, MotionEvent.ACTION_UP);
    }

    /**
     * Both events hit the centre of the tab's stored rectangle; lastAction decides whether the
     * touch is a tap (UP) or cancelled.
     */
    static void touchTab(TabView tabs, int index, int lastAction) throws Exception {
        Rect r = ((Rect[]) field(TabView.class, tabs, "tabRects"))[index];
        long t = SystemClock.uptimeMillis();
        tabs.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY(), 0));
        tabs.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, lastAction, r.exactCenterX(), r.exactCenterY(), 0));
        AppRun.idle();
    }

    @Test
    public void signalsOfAStoredSessionAreDrawnOverItsLengthAndTheTabsZoom() throws Exception {
        Workouts.demoSetup();
        // commit writes synchronously, so the mode is set before the app starts and reads it.
        AppRun.app().getSharedPreferences("app_settings", 0).edit().putInt("device_type_mode", 7).commit();
        Activity main = AppRun.start();
        Workouts.record(8);
        AppRun.tile(main, R.string.WORKOUTS);
        Activity reports = AppRun.follow(main);
        ListView list = (ListView) reports.findViewById(R.id.lvSessions);
        AppRun.waitFor(() -> list.getAdapter().getItem(0) != null, 3000);
        Workouts.tapRow(list, 0);
        assertTrue(AppRun.waitFor(() -> shadowOf(reports).peekNextStartedActivity() != null, 3000));
        Activity recall = AppRun.follow(reports);
        List<String> summary = AppRun.visibleTexts(recall);
        // Matches any text that is a minus sign and digits, optionally with decimals, such as "-2"
        // or "-2.00"; no such text may be shown.
        assertTrue(summary.toString(), summary.stream().noneMatch(t -> t.matches("-\\d+(\\.\\d+)?")));
        ViewPager pager = (ViewPager) recall.findViewById(R.id.vpViewPager);
        pager.setCurrentItem(3);
        // Laying out the pager gives the signals page its size before the graph is read.
        AppRun.layout(pager);

        GraphView graph = (GraphView) ParamChoiceTest.page(recall, RecallSignalsFragment.class).findViewById(R.id.gvGraph);
        TimeAxis2 axis = (TimeAxis2) field(GraphView.class, graph, "model");
        // Ceiling division by 100: 800 samples give 8, 801 give 9.
        int seconds = (AppRun.app().service.eventListener.session.brush.size() + 99) / 100;
        // record(8) should give at least eight whole groups.
        assertTrue(seconds >= 8);
        assertEquals(seconds, axis.groupCount);
        // Before any tab is tapped, the view spans every group.
        assertEquals(seconds, axis.viewport.viewBounds.width(), 0f);
        AppRun.screenshot(recall, "recall-signals");

        TabView tabs = (TabView) recall.findViewById(R.id.vTabRange);
        assertEquals(4, tabs.model.getTabCount());                  // 1, 3, 5, 10 s
        tapTab(tabs, 0);
        // Tab 0 sets a visible width of 1; tab 2 sets 5.
        assertEquals(1f, axis.viewport.contentRect.width(), 0.001f);
        tapTab(tabs, 2);
        assertEquals(5f, axis.viewport.contentRect.width(), 0.001f);

        // A parent that takes the gesture cancels the touch: the tab is neither selected nor left pressed.
        touchTab(tabs, 1, MotionEvent.ACTION_CANCEL);
        // -1 after the cancel means no tab is left pressed.
        assertEquals(-1, field(TabView.class, tabs, "pressedIndex"));
        // Still 5 from tab 2, so the cancelled touch selected nothing.
        assertEquals(5f, axis.viewport.contentRect.width(), 0.001f);
    }
}
