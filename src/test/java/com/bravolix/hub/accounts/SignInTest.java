/*
 * Drives e-mail sign-up, sign-in, password reset and the system's add-account entry through the
 * real screens under Robolectric, against an AppServer started before each test and stopped after
 * it. Tests move between screens with tap, AccountRun.next and AccountRun.back, type into fields,
 * click buttons and assert the dialog text each step leads to. Accounts that a test needs
 * beforehand are registered directly over the app's server connection, skipping the screens.
 * Success is checked in three places: the current-user preference, AccountManager, and the main
 * screen's footer and menu.
 */
package com.bravolix.hub.accounts;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.bravolix.hub.AppRun;
import com.bravolix.hub.R;
import com.bravolix.hub.WebaApp;
import com.bravolix.hub.account.AccountAuthenticator;
import com.bravolix.hub.account.AccountHelper;
import com.bravolix.hub.activities.CreateAccountActivity;
import com.bravolix.hub.activities.PasswordResetActivity;
import com.bravolix.hub.activities.SignInActivity;
import com.bravolix.hub.net.auth.AuthRequest;
import com.bravolix.hub.standin.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.bravolix.hub.accounts.AccountRun.dialogShows;
import static com.bravolix.hub.accounts.AccountRun.dismissDialog;
import static com.bravolix.hub.accounts.AccountRun.tap;
import static com.bravolix.hub.accounts.AccountRun.text;
import static com.bravolix.hub.accounts.AccountRun.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** E-mail sign-up, sign-in and password reset against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Obtained before each test and stopped after it; the error test also stops it midway to make
     * the server unreachable.
     */
    AppServer server;

    @Before
    public void up() throws Exception {
        server = AccountRun.server();
    }

    @After
    public void down() {
        server.stop();
    }

    /**
     * Registers an account by sending the AuthRequest straight over the app's server connection
     * and waiting up to 15000 ms, so a test starts with a known account without going through the
     * sign-up screens.
     */
    void signedUp(String email, String password) {
        AppRun.send(AppRun.app().service.serverConnection, new AuthRequest(AppRun.app(), email, password), 15000);
    }

    /**
     * The footer's buSignIn opens a menu screen, and buSignIn2 there opens the sign-in form; that
     * form's submit button has the same id, as signIn below relies on.
     */
    Activity signInScreen(Activity main) {
        return tap(tap(main, R.id.buSignIn), R.id.buSignIn2);
    }

    /**
     * Types both fields and submits without waiting; callers assert the dialog the attempt leads
     * to, and each call overwrites the values typed before.
     */
    void signIn(Activity signIn, String email, String password) {
        type(signIn, R.id.etEmail, email);
        type(signIn, R.id.etPassword, password);
        signIn.findViewById(R.id.buSignIn2).performClick();
    }

    @Test
    public void newUserSignsUpAndInFromTheFooter() {
        WebaApp app = AppRun.app();
        Activity main = AppRun.start();
        Activity menu = tap(main, R.id.buSignIn);
        Activity create = tap(menu, R.id.buSignUp);
        type(create, R.id.etEmail, "ann@mail.example");
        type(create, R.id.etPassword, "secret1");
        type(create, R.id.etRePassword, "secret2");
        create.findViewById(R.id.buCreateAccount).performClick();
        // The repeated password differs, so creation is refused; the second click, with matching
        // passwords, goes on.
        assertTrue(dialogShows("The passwords do not match."));
        dismissDialog();
        type(create, R.id.etRePassword, "secret1");
        create.findViewById(R.id.buCreateAccount).performClick();

        // Creation moves on to the sign-in screen with the e-mail already filled in, and clicking
        // its button without typing anything signs in.
        Activity signIn = AccountRun.next(create);
        assertTrue(dialogShows("We have sent an activation e-mail to ann@mail.example."));
        dismissDialog();
        assertEquals("ann@mail.example", text(signIn, R.id.etEmail));
        signIn.findViewById(R.id.buSignIn2).performClick();
        assertTrue(AppRun.waitFor(signIn::isFinishing, 15000));
        // Each back hands the finishing screen's result to the one below, unwinding sign-in,
        // create and menu in that order down to main.
        AccountRun.back(signIn, create);
        AccountRun.back(create, menu);
        AccountRun.back(menu, main);

        // Signing in leaves three traces: the current-user preference with the bravolix: prefix,
        // an AccountManager account of this type named by the e-mail, and a non-empty token. The
        // main screen then drops its Sign in text and shows its menu.
        assertEquals("bravolix:ann@mail.example", app.service.preferences.getString("curr_user_account", ""));
        Account[] stored = AccountManager.get(app).getAccountsByType("com.bravolix.oarpowermeter");
        assertEquals("ann@mail.example", stored[0].name);
        assertFalse(AccountHelper.getAuthToken(app, "ann@mail.example").isEmpty());
        assertFalse(AppRun.visibleTexts(main).contains("Sign in"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.lyMenu).getVisibility());
    }

    @Test
    public void signUpOfAKnownEmailSaysTheAccountExists() {
        AppRun.start();
        signedUp("bob@mail.example", "secret1");
        Activity create = AppRun.open(new Intent(AppRun.app(), CreateAccountActivity.class));
        type(create, R.id.etEmail, "bob@mail.example");
        type(create, R.id.etPassword, "other12");
        type(create, R.id.etRePassword, "other12");
        create.findViewById(R.id.buCreateAccount).performClick();
        // A second sign-up for bob's e-mail is refused, and the create button is enabled again so
        // the user can retry.
        assertTrue(dialogShows("An account for bob@mail.example exists already."));
        assertTrue(create.findViewById(R.id.buCreateAccount).isEnabled());
    }

    @Test
    public void signInErrorsShowTheirMessages() {
        Activity main = AppRun.start();
        signedUp("bob@mail.example", "secret1");
        signedUp("cid@mail.example", "secret1");
        // cid is registered but marked not activated, which gives a different server answer from
        // bob's wrong password.
        server.notActivated("cid@mail.example");
        Activity signIn = signInScreen(main);
        assertEquals("", text(signIn, R.id.etEmail));
        assertEquals("", text(signIn, R.id.etPassword));

        // Each case breaks exactly one thing: the e-mail format, the password length ("short" has
        // five letters, below 6), the password itself, then activation.
        signIn(signIn, "bob", "secret1");
        assertTrue(dialogShows("Please enter a valid e-mail address."));
        signIn(signIn, "bob@mail.example", "short");
        assertTrue(dialogShows("The password must have 6 to 20 characters."));
        signIn(signIn, "bob@mail.example", "wrong12");
        assertTrue(dialogShows("Incorrect e-mail or password."));
        signIn(signIn, "cid@mail.example", "secret1");
        assertTrue(dialogShows("This account is not activated yet."));
        // Both remaining attempts use bob's correct credentials, so the message depends only on
        // the connection state: server stopped, then no network.
        server.stop();
        signIn(signIn, "bob@mail.example", "secret1");
        assertTrue(dialogShows("The server could not be reached."));
        AccountRun.offline();
        signIn(signIn, "bob@mail.example", "secret1");
        assertTrue(dialogShows("No network connection."));
        // After every failure the sign-in screen stays open and no account is stored.
        assertFalse(signIn.isFinishing());
        assertEquals(0, AccountManager.get(AppRun.app()).getAccountsByType("com.bravolix.oarpowermeter").length);
    }

    @Test
    public void forgottenPasswordIsResetAndTheNewOneSignsIn() {
        Activity main = AppRun.start();
        signedUp("bob@mail.example", "secret1");
        Activity signIn = signInScreen(main);
        Activity reset = tap(signIn, R.id.tvForgottenPassword);
        type(reset, R.id.etEmail, "bob@mail.example");
        // A wrong request path makes the reset fail with the generic message; pointManager then
        // points the connection back at the server.
        AppRun.app().service.serverConnection.setPath("no-such-path");
        reset.findViewById(R.id.buReset).performClick();
        assertTrue(dialogShows("Something went wrong. Please try again."));
        dismissDialog();
        server.pointManager(AppRun.app().service.serverConnection);
        type(reset, R.id.etEmail, "nobody@mail.example");
        reset.findViewById(R.id.buReset).performClick();
        assertTrue(dialogShows("Unable to reset the password for nobody@mail.example."));
        dismissDialog();
        type(reset, R.id.etEmail, "bob@mail.example");
        reset.findViewById(R.id.buReset).performClick();
        assertTrue(dialogShows("Your password has been reset."));
        dismissDialog();
        AccountRun.back(reset, signIn);
        assertEquals("bob@mail.example", text(signIn, R.id.etEmail));

        // The server's last mail to bob holds the new password after ": ", and substring takes
        // what follows; that password must then sign in.
        String mail = server.lastMail("bob@mail.example");
        signIn(signIn, "bob@mail.example", mail.substring(mail.indexOf(": ") + 2));
        assertTrue(AppRun.waitFor(signIn::isFinishing, 15000));
        assertEquals("bob@mail.example", AppRun.app().service.currentUser.account.email);
    }

    @Test
    public void accountAddedFromTheSystemOpensSignInWithSignUp() throws Exception {
        AppRun.start();
        // Calls addAccount for this account type as the system would, with a no-op response and no
        // options; the returned bundle's KEY_INTENT is the screen to open.
        Bundle added = new AccountAuthenticator(AppRun.app()).addAccount(
                new AccountAuthenticatorResponse(new IAccountAuthenticatorResponse.Default()),
                "com.bravolix.oarpowermeter", null, null, null);
        Activity signIn = AppRun.open((Intent) added.getParcelable(AccountManager.KEY_INTENT));
        assertTrue(signIn instanceof SignInActivity);
        assertTrue(tap(signIn, R.id.buSignUp) instanceof CreateAccountActivity);
    }
}
