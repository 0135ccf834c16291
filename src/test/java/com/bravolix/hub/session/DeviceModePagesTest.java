package com.bravolix.hub.session;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.bravolix.hub.AppRun;
import com.bravolix.hub.R;
import com.bravolix.hub.app.SessionRecorder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The device modes the hub tests leave out (3 swim, 4 cross-country, 5 rower, 6 and 7 custom), and
 * 1 kayak and 8 grinder: recording from the demo device, every page of the main and bottom pagers
 * opens, shows values the mode computes (no unknown-value placeholder) and draws.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceModePagesTest {

    @After
    public void quiet() {
        SessionRun.quiet();
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "mode {0}")
    public static Collection<Object[]> modes() {
        return Arrays.asList(new Object[][]{{1}, {3}, {4}, {5}, {6}, {7}, {8}});
    }

    final int mode;

    public DeviceModePagesTest(int mode) {
        this.mode = mode;
    }

    @Test
    public void everyPageOpensWhileRecording() {
        SessionRun.phone(mode, 0);
        SessionRun.prefs().edit().putBoolean("exam_mode", true).commit();
        Activity session = SessionRun.start();
        SessionRecorder rec = SessionRun.rec();
        SessionRun.play(session);
        assertTrue(AppRun.waitFor(() -> rec.isRecording() && rec.session.summary.scnt >= 1, 15000));
        for (int id : new int[]{R.id.vViewPagerMain, R.id.vViewPagerBottom}) {
            ViewPager pager = (ViewPager) session.findViewById(id);
            for (int i = 0; i < pager.getAdapter().getCount(); i++) {
                List<String> texts = SessionRun.page(session, id == R.id.vViewPagerMain, i);
                assertFalse("page " + i, texts.isEmpty());
                // a value the mode's sample or summary doesn't compute shows its "unknown" -2 (as -2.00 or -1)
                assertFalse("page " + i + " " + texts, texts.stream().anyMatch(t -> t.matches("-\\d+(\\.\\d+)?")));
                SessionRun.draw(session);
            }
        }
    }
}
