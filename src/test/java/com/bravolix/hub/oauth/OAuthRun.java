package com.bravolix.hub.oauth;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bravolix.hub.AppRun;
import com.bravolix.hub.R;
import com.bravolix.hub.activities.master_detail.ActivityMDList;
import com.bravolix.hub.app.DeviceManager;
import com.bravolix.hub.app.SessionRecorder;
import com.bravolix.hub.standin.AppServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Steps the sign-in and upload tests share: the user's moves, the web view as Android drives it. */
final class OAuthRun {

    private OAuthRun() {
    }

    /**
     * A started server the app is pointed at; as left by an earlier run: the guest signed in, the
     * privacy policy agreed, demo mode on without a countdown, permissions granted, storage mounted.
     */
    static AppServer server() throws Exception {
        AppServer server = AppServer.start();
        server.pointApp(AppRun.app());
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getParentFile().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        prefs().edit().putString("curr_user_account", "offline_guest:").putInt("privacy_policy_version_agreed", 1)
                .putBoolean("exam_mode", true).putInt("session_countdown_seconds", 0)
                .putBoolean("reports_not_workouts", false).commit();
        return server;
    }

    static android.content.SharedPreferences prefs() {
        return AppRun.app().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    /** Taps the main screen's tile with this title and opens the screen it starts. */
    static Activity tile(Activity main, int titleRes) {
        AppRun.tile(main, titleRes);
        return AppRun.follow(main);
    }

    /** Settings, then the User page (category 2). */
    static Activity userPage(Activity main) {
        Activity list = tile(main, R.string.SETTINGS);
        ListView lv = ((android.app.ListFragment) list.getFragmentManager().findFragmentById(R.id.item_list)).getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (lv.getAdapter().getItemId(i) == 2)
                lv.performItemClick(lv.getChildAt(i), i, 2);
        AppRun.idle();
        return AppRun.follow(list);
    }

    /** The button of a preference row (Strava, TrainingPeaks) on the User page. */
    static TextView prefButton(Activity page, String key) {
        ActivityMDList.DetailFragment f = (ActivityMDList.DetailFragment) page.getFragmentManager().findFragmentById(R.id.item_detail_container);
        ListView lv = (ListView) f.getView().findViewById(android.R.id.list);
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (lv.getAdapter().getItem(i) == f.findPreference(key))
                return (TextView) lv.getChildAt(i - lv.getFirstVisiblePosition()).findViewById(R.id.buButton);
        throw new AssertionError("no row " + key);
    }

    static WebView webView(Activity screen) {
        return (WebView) ((FrameLayout) screen.findViewById(R.id.lyWebView)).getChildAt(0);
    }

    /**
     * Does what the WebView does with the page the screen loaded: the page starts, the service
     * answers (over HTTP, from the stand-in); a redirect goes through shouldOverrideUrlLoading and,
     * when not taken over, starts loading the next page; a page without one finishes.
     */
    static void browse(Activity screen) throws Exception {
        WebView wv = webView(screen);
        assertTrue("no page loaded", AppRun.waitFor(() -> shadowOf(wv).getLastLoadedUrl() != null, 5000));
        WebViewClient client = shadowOf(wv).getWebViewClient();
        String url = shadowOf(wv).getLastLoadedUrl();
        client.onPageStarted(wv, url, null);
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        c.getResponseCode();
        String location = c.getHeaderField("Location");
        c.disconnect();
        if (location == null)
            client.onPageFinished(wv, url);
        else if (!client.shouldOverrideUrlLoading(wv, location))
            client.onPageStarted(wv, location, null);
        AppRun.idle();
    }

    /** Hands a finished screen's result to the screen that started it, as Android does. */
    static void back(Activity from, Activity to) {
        assertTrue("still open", AppRun.waitFor(from::isFinishing, 10000));
        AppRun.back(from, to);
    }

    /** Records a short session with the demo device as the session screen does, and stores it. */
    static void recordSession() {
        DeviceManager dm = AppRun.app().service.eventListener;
        SessionRecorder rec = dm.session;
        dm.connectDemoDevice();
        rec.createSession();
        rec.beginCountdown();
        assertTrue("the demo device recorded no strokes", AppRun.waitFor(() -> rec.session.currentSplit.items.size() >= 3, 20000));
        rec.endSession(false, false, true);
        rec.nextAction = 3;
        rec.finishSession(false);
        AppRun.idle();
    }

    /** Workouts, then a tap on the newest session: its recall screen. */
    static Activity openNewestWorkout(Activity main) {
        Activity reports = tile(main, R.string.WORKOUTS);
        ListView list = (ListView) reports.findViewById(R.id.lvSessions);
        assertTrue(AppRun.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 5000));
        AppRun.layout(list);
        View row = list.getChildAt(0);
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue(AppRun.waitFor(() -> shadowOf(reports).peekNextStartedActivity() != null
                && AppRun.app().service.eventListener.bindingController.state == 3, 5000));
        return AppRun.follow(reports);
    }

    /** The open dialog showing this text, waited for; null when none appears. */
    static Dialog dialog(String text) {
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && AppRun.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text), 15000);
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && AppRun.shows(d.getWindow().getDecorView(), text) ? d : null;
    }

    static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
        AppRun.idle();
    }

    /** A finger down and up on the link with this text in a text view (laid out first). */
    static void tapLink(TextView tv, String linkText) {
        AppRun.layout(tv);
        int at = tv.getText().toString().indexOf(linkText) + 1;
        android.text.Layout l = tv.getLayout();
        int line = l.getLineForOffset(at);
        float x = tv.getTotalPaddingLeft() + l.getPrimaryHorizontal(at);
        float y = tv.getTotalPaddingTop() + (l.getLineTop(line) + l.getLineBottom(line)) / 2f;
        long t = SystemClock.uptimeMillis();
        tv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        tv.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppRun.idle();
    }
}
