/*
 * Opens the sign-up screen from the sign-in menu and follows both links in its "by continuing"
 * text into the web viewer. The helper checks that each link sends a VIEW intent that the package
 * manager resolves to ActivityWebView, then starts that activity itself. The terms link must load
 * the server's base URL, which is fetched over HTTP to confirm it serves HTML. The content stays
 * invisible until onPageFinished is called. The privacy link must load the bundled asset as data,
 * with no URL.
 */
package com.bravolix.hub.oauth;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.bravolix.hub.AppRun;
import com.bravolix.hub.R;
import com.bravolix.hub.activities.ActivityWebView;
import com.bravolix.hub.activities.CreateAccountActivity;
import com.bravolix.hub.standin.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web viewer, opened by the links of the sign-up screen: the server's site (terms) and the bundled privacy policy. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebViewerTest {

    AppServer server;

    @Before
    public void up() throws Exception {
        server = OAuthRun.server();
    }

    @After
    public void down() {
        server.stop();
    }

    /** Taps the link and opens the screen the system picks for the VIEW intent it sends. */
    static Activity follow(Activity from, TextView text, String link) {
        // Robolectric records started activities instead of launching them, so the intent is read
        // back from the shadow.
        OAuthRun.tapLink(text, link);
        Intent view = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        ResolveInfo handler = from.getPackageManager().resolveActivity(view, 0);
        assertNotNull("nothing handles " + view.getData(), handler);
        assertEquals(ActivityWebView.class.getName(), handler.activityInfo.name);
        // setClassName makes the intent explicit, so AppRun.open starts exactly the resolved
        // viewer.
        return AppRun.open(view.setClassName(handler.activityInfo.packageName, handler.activityInfo.name));
    }

    @Test
    public void theSignUpScreensLinksOpenTheServersTermsAndTheBundledPolicy() throws Exception {
        Activity main = AppRun.start();
        main.findViewById(R.id.buSignIn).performClick();
        AppRun.idle();
        Activity menu = AppRun.follow(main);
        menu.findViewById(R.id.buSignUp).performClick();
        AppRun.idle();
        Activity signUp = AppRun.follow(menu);
        assertTrue(signUp instanceof CreateAccountActivity);
        TextView byContinuing = (TextView) signUp.findViewById(R.id.tvByContinuing);

        Activity viewer = follow(signUp, byContinuing, "terms and conditions");
        WebView web = OAuthRun.webView(viewer);
        // buildUrl("") gives the server's base address, which is what the terms link loads.
        assertEquals(AppRun.app().service.serverConnection.buildUrl(""), shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://127.0.0.1:" + server.port));
        // A real HTTP request to the local server confirms that the loaded page is served: 200
        // with an HTML content type.
        HttpURLConnection site = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        assertEquals(200, site.getResponseCode());
        assertTrue(site.getContentType().startsWith("text/html"));
        assertEquals(View.INVISIBLE, viewer.findViewById(R.id.lyWebView).getVisibility());
        // Robolectric's WebView loads nothing, so the client's page-finished callback is called by
        // hand to make the content show.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        AppRun.idle();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.lyWebView).getVisibility());

        viewer = follow(signUp, byContinuing, "privacy policy");
        String policy;
        try (InputStream in = viewer.getAssets().open("privacy_policy.html")) {
            // The "\A" delimiter matches only at the start of input, so next() returns the whole
            // asset as one string.
            policy = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        }
        // The privacy page is loaded from the asset's text, not from a URL.
        assertEquals(policy, shadowOf(OAuthRun.webView(viewer)).getLastLoadData().data);
        assertNull("no site loaded", shadowOf(OAuthRun.webView(viewer)).getLastLoadedUrl());
    }
}
