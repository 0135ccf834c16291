package com.bravolix.hub.session;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.bravolix.hub.AppRun;
import com.bravolix.hub.R;
import com.bravolix.hub.app.AppUtils;
import com.bravolix.hub.app.SessionRecorder;
import com.bravolix.hub.views.widget.FragmentTagPagerAdapter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Steps the session tests share: the phone's setup, the main screen's START, the pages, signal files. */
final class SessionRun {

    private SessionRun() {
    }

    /**
     * Stops the demo device's sample timer and the signal replay, which run on threads of their own
     * past the test's end and would feed the next test's screens.
     */
    static void quiet() {
        if (AppRun.app().service != null) {
            AppRun.app().service.eventListener.cancelTimer1002();
            AppRun.app().service.eventListener.signalTestLoader.stop();
        }
    }

    static SessionRecorder rec() {
        return AppRun.app().service.eventListener.session;
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    /** Device mode, countdown seconds, storage and permissions as a user has them before START. */
    static void phone(int mode, int countdown) {
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getParentFile().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        prefs().edit().putInt("device_type_mode", mode).putInt("device_type", AppUtils.DeviceModes.getPortForType(mode))
                .putInt("session_countdown_seconds", countdown).putInt("privacy_policy_version_agreed", 1).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    /** The settings page's "use location" switch (a default preference). */
    static void useLocation(boolean on) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_key_use_location_settings", on).commit();
    }

    /** Starts the app and taps START on the main screen; returns the session screen. */
    static Activity start() {
        return start(AppRun.start());
    }

    /** Taps START on the main screen; returns the session screen. */
    static Activity start(Activity main) {
        GridView tiles = (GridView) main.findViewById(R.id.gvButtons);
        for (int i = 0; i < tiles.getAdapter().getCount(); i++)
            if (tiles.getAdapter().getItemId(i) == R.string.START)
                tiles.performItemClick(null, i, R.string.START);
        AppRun.idle();
        return AppRun.follow(main);
    }

    /** Play/pause is the footer's first button, stop the second. */
    static void play(Activity session) {
        session.findViewById(R.id.lyBu0).performClick();
        AppRun.idle();
    }

    static void stop(Activity session) {
        session.findViewById(R.id.lyBu1).performClick();
        AppRun.idle();
    }

    /** Taps tab i of the tab strip (tabs share its width evenly). */
    static void tapTab(Activity session, int id, int i) {
        draw(session);
        View tabs = session.findViewById(id);
        int count = ((ViewPager) session.findViewById(id == R.id.tbTabMain ? R.id.vViewPagerMain : R.id.vViewPagerBottom))
                .getAdapter().getCount();
        float x = tabs.getWidth() * (i + 0.5f) / count, y = tabs.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        tabs.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        tabs.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppRun.idle();
    }

    static int pageShown(Activity session, int pagerId) {
        return ((ViewPager) session.findViewById(pagerId)).getCurrentItem();
    }

    /** Swipes the main (or bottom) pager to the page and returns the texts that page shows. */
    static List<String> page(Activity session, boolean main, int index) {
        ViewPager pager = (ViewPager) session.findViewById(main ? R.id.vViewPagerMain : R.id.vViewPagerBottom);
        pager.setCurrentItem(index, false);
        AppRun.idle();
        return AppRun.visibleTexts(((FragmentTagPagerAdapter) pager.getAdapter()).findFragment(index).getView());
    }

    /** Draws the screen as the display would (measure, layout, draw into a bitmap). */
    static void draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        root.draw(new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)));
    }

    /** The text shown right after the label on the page (a value under its title). */
    static String value(List<String> page, String label) {
        int i = page.indexOf(label);
        return i < 0 || i + 1 >= page.size() ? null : page.get(i + 1);
    }

    static String header(Activity session, int id) {
        return ((TextView) session.findViewById(id)).getText().toString();
    }

    /**
     * A signal file in the layout SignalTestLoader and the hub stand-in read: two header lines,
     * then tab-separated rows whose columns 6..9 are the raw values v0..v3 of one 1/100 s sample.
     */
    static File signal(File dir, int[][]... parts) throws IOException {
        File f = new File(dir, "signal.txt");
        try (PrintWriter w = new PrintWriter(f)) {
            w.print("Signal\r\nTime\t\t\t\t\t\tv0\tv1\tv2\tv3\r\n");
            int t = 0;
            for (int[][] part : parts)
                for (int[] row : part)
                    w.print(t++ + "\t0\t0\t0\t0\t0\t" + row[0] + "\t" + row[1] + "\t" + row[2] + "\t" + row[3] + "\r\n");
        }
        return f;
    }

    /** n rows of the same sample. */
    static int[][] rows(int n, int[] row) {
        int[][] r = new int[n][];
        java.util.Arrays.fill(r, row);
        return r;
    }

    /** n strokes: each {@code drive} rows of driveRow, then {@code rest} rows of restRow. */
    static int[][] strokes(int n, int drive, int[] driveRow, int rest, int[] restRow) {
        int[][] r = new int[n * (drive + rest)][];
        for (int i = 0; i < r.length; i++)
            r[i] = i % (drive + rest) < drive ? driveRow : restRow;
        return r;
    }
}
