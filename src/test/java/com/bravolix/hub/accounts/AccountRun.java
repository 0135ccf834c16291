package com.bravolix.hub.accounts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import com.bravolix.hub.AppRun;
import com.bravolix.hub.net.Request;
import com.bravolix.hub.net.RequestManager;
import com.bravolix.hub.standin.AppServer;

import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Steps the account tests share: typing, tapping, results back, dialogs, the server. */
final class AccountRun {

    private AccountRun() {
    }

    /** A started server the app is pointed at, with the privacy policy agreed as by an earlier run. */
    static AppServer server() throws Exception {
        AppServer server = AppServer.start();
        server.pointApp(AppRun.app());
        AppRun.app().getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                .putInt("privacy_policy_version_agreed", 1).commit();
        return server;
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Taps the view and opens the screen it starts, if any. */
    static Activity tap(Activity a, int id) {
        a.findViewById(id).performClick();
        AppRun.idle();
        return AppRun.follow(a);
    }

    /** Waits until the screen starts another one, and opens it. */
    static Activity next(Activity a) {
        assertTrue(AppRun.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 15000));
        return AppRun.follow(a);
    }

    /** Hands a finished screen's result to the screen that started it, as Android does. */
    static void back(Activity child, Activity parent) {
        assertTrue(child.isFinishing());
        AppRun.back(child, parent);
    }

    /** Lets time pass drawing the screen (a drawer slides only while drawn) until the condition holds. */
    static boolean drawnUntil(Activity a, BooleanSupplier condition) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
        return AppRun.waitFor(() -> {
            a.getWindow().getDecorView().draw(canvas);
            return condition.getAsBoolean();
        }, 5000);
    }

    /** Waits for a shown dialog holding the text; true when one appeared. */
    static boolean dialogShows(String text) {
        return AppRun.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && AppRun.shows(d.getWindow().getDecorView(), text);
        }, 15000);
    }

    static void dismissDialog() {
        ShadowDialog.getLatestDialog().dismiss();
        AppRun.idle();
    }

    /** Sends a request before the app service runs, through a manager of its own. */
    static <T extends Request> T sendEarly(AppServer server, T request) {
        RequestManager manager = new RequestManager(AppRun.app());
        server.pointManager(manager);
        return AppRun.send(manager, request, 15000);
    }

    static void offline() {
        shadowOf((ConnectivityManager) AppRun.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
