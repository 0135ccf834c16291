package com.bravolix.hub.oauth;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.bravolix.hub.AppRun;
import com.bravolix.hub.R;
import com.bravolix.hub.activities.ActivityStravaConnect;
import com.bravolix.hub.activities.ActivityTPConnect;
import com.bravolix.hub.app.Account2;
import com.bravolix.hub.standin.AppServer;
import com.bravolix.hub.standin.Strava;
import com.bravolix.hub.standin.TrainingPeaks;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;

import static com.bravolix.hub.oauth.OAuthRun.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings → User: the Strava and TrainingPeaks buttons connect through the service's page and disconnect. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1400dp")
public class ConnectServicesTest {

    AppServer server;
    Strava strava;
    TrainingPeaks tp;
    Activity page;

    @Before
    public void up() throws Exception {
        server = OAuthRun.server();
        strava = Strava.on(server);
        tp = TrainingPeaks.on(server);
        page = OAuthRun.userPage(AppRun.start());
    }

    @After
    public void down() {
        server.stop();
    }

    /**
     * Clicks the row's button, runs pending main-thread work, and returns the activity the click
     * started.
     */
    Activity press(String key) {
        OAuthRun.prefButton(page, key).performClick();
        AppRun.idle();
        return AppRun.follow(page);
    }

    Account2 account() {
        return AppRun.app().service.currentUser.account;
    }

    @Test
    public void stravaConnectsThroughItsPageAndTheSameButtonDisconnects() throws Exception {
        Activity connect = press("pref_key_connect_strava");
        assertTrue(connect instanceof ActivityStravaConnect);
        OAuthRun.browse(connect);
        OAuthRun.back(connect, page);
        String token = account().token;
        assertEquals(Collections.singleton(token), strava.tokens());
        assertEquals(token, prefs().getString("strava_token", ""));
        Dialog connected = OAuthRun.dialog("Connected to Strava.");
        assertNotNull(connected);
        connected.dismiss();
        assertEquals("Disconnect Strava", OAuthRun.prefButton(page, "pref_key_connect_strava").getText().toString());
        AppRun.screenshot(page, "oauth-strava-connected");

        connect = press("pref_key_connect_strava");
        OAuthRun.back(connect, page);
        assertTrue("deauthorized at Strava", strava.tokens().isEmpty());
        assertEquals("", account().token);
        assertEquals("", prefs().getString("strava_token", null));
        assertEquals("", OAuthRun.prefButton(page, "pref_key_connect_strava").getText().toString());
    }

    @Test
    public void trainingPeaksKeepsAccessAndRefreshTokensAndDisconnectForgetsThem() throws Exception {
        Activity connect = press("pref_key_connect_tp");
        assertTrue(connect instanceof ActivityTPConnect);
        OAuthRun.browse(connect);
        OAuthRun.back(connect, page);
        // The access token is kept in account.secret and tp_token, the refresh token in
        // account.avatarUrl and tp_token_refresh; the refresh token must be non-empty.
        assertEquals(Collections.singleton(account().secret), tp.tokens());
        assertEquals(account().secret, prefs().getString("tp_token", ""));
        assertFalse(account().avatarUrl.isEmpty());
        assertEquals(account().avatarUrl, prefs().getString("tp_token_refresh", ""));
        Dialog connected = OAuthRun.dialog("Connected to TrainingPeaks.");
        assertNotNull(connected);
        connected.dismiss();
        assertEquals(page.getString(R.string.DisconnectTP), OAuthRun.prefButton(page, "pref_key_connect_tp").getText().toString());

        // Disconnect clears both tokens in the account and in app_settings and restores the
        // ConnectTP label.
        connect = press("pref_key_connect_tp");
        OAuthRun.back(connect, page);
        assertEquals("", account().secret);
        assertEquals("", account().avatarUrl);
        assertEquals("", prefs().getString("tp_token", null));
        assertEquals("", prefs().getString("tp_token_refresh", null));
        assertEquals(page.getString(R.string.ConnectTP), OAuthRun.prefButton(page, "pref_key_connect_tp").getText().toString());
    }

    @Test
    public void withoutNetworkTheConnectScreenSaysSoAndCloses() {
        // With no active network the connect screen must show NoNetMsg, load no page, and finish
        // after the dialog is dismissed without setting a token.
        shadowOf((ConnectivityManager) AppRun.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity connect = press("pref_key_connect_strava");
        Dialog noNet = OAuthRun.dialog(connect.getString(R.string.NoNetMsg));
        assertNotNull(noNet);
        assertNull(shadowOf(OAuthRun.webView(connect)).getLastLoadedUrl());
        noNet.dismiss();
        OAuthRun.back(connect, page);
        assertEquals("", account().token);
    }
}
