/*
 * Drives the Twitter sign-in path under Robolectric against a local AppServer with a Twitter
 * handler bound to it, and checks that a stored Twitter account is restored at startup. Each test
 * gets a fresh server and handler in up, and down stops the server, so nothing signed in on the
 * page carries into the next test. The first test moves between screens by clicking, idling and
 * following the started activity. It browses the sign-in page once before and once after the user
 * signs in, then checks the result code, the current account, the stored preference and the
 * drawer.
 */
package com.bravolix.hub.oauth;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.bravolix.hub.AppRun;
import com.bravolix.hub.R;
import com.bravolix.hub.activities.SignInMenuActivity;
import com.bravolix.hub.activities.TwitterSignInActivity;
import com.bravolix.hub.app.Account2;
import com.bravolix.hub.standin.AppServer;
import com.bravolix.hub.standin.Twitter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's Sign in → sign-in menu → Twitter: the service's page, then a Twitter user in the drawer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TwitterSignInTest {

    AppServer server;
    Twitter twitter;

    @Before
    public void up() throws Exception {
        server = OAuthRun.server();
        // The Twitter handler is attached to this test's server, so it must be created after the
        // server and dies with it in down.
        twitter = Twitter.on(server);
    }

    @After
    public void down() {
        server.stop();
    }

    @Test
    public void twitterSignInMakesATwitterUserCurrentAndTheDrawerShowsIt() throws Exception {
        Activity main = AppRun.start();
        main.findViewById(R.id.buSignIn).performClick();
        // Idling before follow lets the click's work run, so the activity it starts is there to
        // follow.
        AppRun.idle();
        Activity menu = AppRun.follow(main);
        assertTrue(menu instanceof SignInMenuActivity);
        menu.findViewById(R.id.lyLoginTwitter).performClick();
        AppRun.idle();
        Activity signIn = AppRun.follow(menu);
        assertTrue(signIn instanceof TwitterSignInActivity);

        OAuthRun.browse(signIn);                          // nobody signed in on the page yet: it stays
        assertFalse(signIn.isFinishing());
        // Same object on both fields means the first browse switched no user.
        assertSame(AppRun.app().service.userSession, AppRun.app().service.currentUser);

        twitter.signedIn("ann_rows");                     // the user signs in on the page
        OAuthRun.browse(signIn);
        OAuthRun.back(signIn, menu);
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        OAuthRun.back(menu, main);

        Account2 user = AppRun.app().service.currentUser.account;
        // After sign-in the current account is a different object from the session's own account.
        assertNotSame(AppRun.app().service.userSession.account, user);
        assertEquals(Account2.TYPE_TWITTER, user.type);
        // Stored as "twitter:" plus the user name, the same form the second test writes before
        // starting.
        assertEquals("twitter:ann_rows", OAuthRun.prefs().getString("curr_user_account", ""));
        main.findViewById(R.id.buMenu).performClick();
        // The bitmap and canvas are made once and reused by every poll, which redraws the whole
        // window into them.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
        assertTrue(AppRun.waitFor(() -> {                 // the drawer slides in while drawn
            main.getWindow().getDecorView().draw(canvas);
            return AppRun.visibleTexts(main).contains("ann_rows");
        }, 5000));
        AppRun.screenshot(main, "oauth-twitter-drawer");
    }

    /** The user signed in with Twitter on an earlier run (the stored account) is signed in at the start. */
    @Test
    public void aStoredTwitterUserIsSignedInAtTheStart() throws Exception {
        // commit writes synchronously, so the value is in place before the app reads it at start.
        OAuthRun.prefs().edit().putString("curr_user_account", "twitter:ann_rows").commit();
        Activity main = AppRun.start();
        // getEmailText gives back the same prefixed form that was stored.
        assertEquals("twitter:ann_rows", AppRun.app().service.currentUser.account.getEmailText());
        // No "Sign in" text means the screen shows a signed-in user.
        assertFalse(AppRun.visibleTexts(main).contains("Sign in"));
        // Starting with a stored user leaves the preference as it was.
        assertEquals("twitter:ann_rows", OAuthRun.prefs().getString("curr_user_account", ""));
    }
}
