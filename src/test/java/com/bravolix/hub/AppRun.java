package com.bravolix.hub;

import android.app.Activity;
import android.app.ListFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravolix.hub.activities.ActivityStartup;
import com.bravolix.hub.app.ServiceApp;
import com.bravolix.hub.net.Request;
import com.bravolix.hub.net.RequestManager;
import com.bravolix.hub.net.Transfer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app on Robolectric as Android runs it: the application from the manifest, the app
 * service created and bound on request, the launcher intent to ActivityStartup, and each activity
 * that a screen starts. Used by the tests and by the start command (StartApp).
 */
public final class AppRun {

    /** The screens opened here that are started, and those that another covers (stopped). */
    private static final Map<Activity, ActivityController<? extends Activity>> started = new WeakHashMap<>();
    private static final Map<Activity, ActivityController<? extends Activity>> stopped = new WeakHashMap<>();

    private AppRun() {
    }

    public static WebaApp app() {
        return (WebaApp) RuntimeEnvironment.getApplication();
    }

    /**
     * Lets a bind of ServiceApp reach a real ServiceApp instance, as Android's binder would. Unless
     * a run pointed the app's server settings elsewhere (e.g. at the server stand-in), they point
     * at a closed port of this machine, so no run ever calls the fixed default host.
     */
    public static ServiceApp provideService() {
        WebaApp app = app();
        android.content.SharedPreferences settings = app.getSharedPreferences("app_settings", 0);
        if (!settings.contains("server_host"))
            settings.edit().putString("server_scheme", "http").putString("server_host", "127.0.0.1")
                    .putInt("server_port", 9).putString("server_path", "").commit();
        ServiceApp service = Robolectric.buildService(ServiceApp.class).create().get();
        IBinder binder = service.onBind(new Intent(app, ServiceApp.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceApp.class), binder);
        return service;
    }

    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), ActivityStartup.class);
    }

    /**
     * Starts the app from the given intent to ActivityStartup and returns the screen it opens (for
     * a stored user, once the server has answered the startup's token check).
     */
    public static Activity start(Intent intent) {
        provideService();
        Activity startup = open(intent);
        waitFor(() -> shadowOf(startup).peekNextStartedActivity() != null, 15000);
        return follow(startup);
    }

    public static Activity start() {
        return start(launcherIntent());
    }

    /**
     * Opens the activity that {@code from} started last as the system does: pauses {@code from},
     * creates, starts and resumes the new one, then stops {@code from}, or destroys it when it has
     * finished. Null when none was started.
     */
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null)
            return null;
        ActivityController<? extends Activity> covered = started.remove(from);
        if (covered != null && from.isResumed())
            covered.pause();
        Activity a = open(next);
        if (covered != null && from.isFinishing())
            covered.stop().destroy();
        else if (covered != null)
            stopped.put(from, covered.stop());
        idle();
        return a;
    }

    /**
     * Returns from a finished screen to the one it covered, as the system does: pauses it, starts
     * the one below again, hands it the finished screen's result, resumes it, then destroys the
     * finished one.
     */
    public static void back(Activity from, Activity to) {
        ActivityController<? extends Activity> top = started.remove(from);
        if (top != null && from.isResumed())
            top.pause();
        ActivityController<? extends Activity> below = stopped.remove(to);
        if (below != null)
            started.put(to, below.restart());
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        if (below != null)
            below.resume();
        if (top != null)
            top.stop().destroy();
        idle();
    }

    /** Opens the activity an intent names, as the system would after startActivity. */
    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) {
        try {
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, intent).setup();
            started.put(controller.get(), controller);
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /**
     * Lets time pass, 10 ms of the looper's clock for each 10 ms of real time (the app's threads
     * run for real, its clocks read Robolectric's), until the condition holds or the timeout
     * passes.
     */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        for (long waited = 0; ; waited += 10) {
            idle();
            if (condition.getAsBoolean())
                return true;
            if (waited >= timeoutMs)
                return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Sends a request as the app does and waits until its end has been handed on: the worker lets
     * the connection go only after it has announced the end.
     */
    public static <T extends Request> T send(RequestManager manager, T request, long timeoutMs) {
        Transfer t = manager.send(request);
        assertTrue("the request never ended", t != null
                && waitFor(() -> t.connection == null && request.getState() >= Request.SUCCEEDED, timeoutMs));
        return request;
    }

    /** The texts of the visible text views of the activity's window, in layout order. */
    public static List<String> visibleTexts(Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView());
    }

    /** The texts of the visible text views under {@code root} (a dialog's window, a page). */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        if (v == null || v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0)
                texts.add(t.toString().trim());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++)
                collect(g.getChildAt(i), texts);
        }
    }

    /** Taps the visible view that shows exactly this text. */
    public static void tap(Activity a, String text) {
        shown(a, text).performClick();
        idle();
    }

    /** Taps the row of an AdapterView (grid, list, preference list) that shows the text. */
    public static void tapRow(Activity a, String text) {
        View v = shown(a, text);
        while (!(v.getParent() instanceof AdapterView))
            v = (View) v.getParent();
        AdapterView<?> list = (AdapterView<?>) v.getParent();
        int position = list.getPositionForView(v);
        list.performItemClick(v, position, list.getItemIdAtPosition(position));
        idle();
    }

    /** Taps the main screen's tile with this title. */
    public static void tile(Activity main, int titleRes) {
        GridView grid = (GridView) main.findViewById(R.id.gvButtons);
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (grid.getAdapter().getItemId(i) == titleRes) {
                grid.performItemClick(grid.getChildAt(i), i, titleRes);
                idle();
                return;
            }
        throw new AssertionError("no tile " + main.getString(titleRes));
    }

    /** Whether a visible text of the activity's window contains this text. */
    public static boolean shows(Activity a, String text) {
        return shows(a.getWindow().getDecorView(), text);
    }

    /** Whether a visible text under the view contains this text. */
    public static boolean shows(View root, String text) {
        for (String t : visibleTexts(root))
            if (t.contains(text))
                return true;
        return false;
    }

    /** Taps the settings category row with this id and opens the screen it starts (phone layout). */
    public static Activity category(Activity list, int id) {
        ListView lv = ((ListFragment) list.getFragmentManager().findFragmentById(R.id.item_list)).getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (lv.getAdapter().getItemId(i) == id) {
                lv.performItemClick(lv.getChildAt(i), i, id);
                idle();
                return follow(list);
            }
        throw new AssertionError("no category " + id);
    }

    /** Measures and lays out the view's window at phone size. */
    public static void layout(View v) {
        View root = v.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        idle();
    }

    private static View shown(Activity a, String text) {
        View v = viewWithText(a, text);
        if (v == null)
            throw new AssertionError("no \"" + text + "\" on " + a.getClass().getSimpleName() + ": " + visibleTexts(a));
        return v;
    }

    /** Finds the visible view showing exactly this text; null when none. */
    public static View viewWithText(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE)
            return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
            return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * Draws the activity's window into target/NAME.png (real pixels need
     * {@code @GraphicsMode(GraphicsMode.Mode.NATIVE)} on the test).
     */
    public static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        int w = 1080, h = 1920;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File file = new File("target", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
