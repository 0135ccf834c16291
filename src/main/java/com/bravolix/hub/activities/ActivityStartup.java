/*
 * Decides at launch which stored account, if any, becomes the current user, then opens
 * ActivityMain. onLayoutReady parses the saved account and sets the user directly or starts a
 * TokenTask transfer. When a transfer starts, it returns and leaves handleEvent to open the main
 * screen once that transfer ends or event 78 arrives. openMain passes a VIEW intent's action and
 * data on to ActivityMain and finishes this activity.
 */
package com.bravolix.hub.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.bravolix.hub.R;
import com.bravolix.hub.account.AccountHelper;
import com.bravolix.hub.activities.base.BaseActivity3;
import com.bravolix.hub.activities.base.RetainedFragment;
import com.bravolix.hub.app.Account2;
import com.bravolix.hub.app.AccountStatus;
import com.bravolix.hub.app.AppUtils.DeviceModes;
import com.bravolix.hub.net.Request;
import com.bravolix.hub.net.tasks.TokenTask;
import com.bravolix.hub.util.IntBitSet;

public class ActivityStartup extends BaseActivity3 {

    public static class StartupState extends BaseAuthState {

        /**
         * Parsed from curr_user_account in onLayoutReady; handleEvent compares its email with the
         * token result.
         */
        Account2 account = null;
    }

    protected StartupState startupState;

    @Override
    protected RetainedFragment createState() {
        return new StartupState();
    }

    @Override
    protected RetainedFragment getState() {
        startupState = (StartupState) super.getState();
        return startupState;
    }

    @Override
    public void handleEvent(IntBitSet type, Object data) {
        super.handleEvent(type, data);

        // Event 78 alone ends startup. Event 79 counts only for this activity's own transfer,
        // matched by identity, once its request state reaches SUCCEEDED or beyond. The user is set
        // only when the state equals SUCCEEDED and the returned token equals the stored email.
        boolean finished = type.contains(78);

        if (type.contains(79) && data != null &&
                startupState.transfer == data) {
            if (startupState.transfer.request.getState() >= Request.SUCCEEDED) {
                finished = true;

                if (startupState.account != null && startupState.transfer.request.getState() == Request.SUCCEEDED) {
                    String token = ((TokenTask) startupState.transfer.request).getToken();
                    if (!TextUtils.isEmpty(token) && token.equals(startupState.account.email))
                        app.service.setCurrentUser(new AccountStatus(startupState.account));
                }
            }
        }

        if (finished)
            openMain();
    }

    @Override
    protected void onLayoutReady() {
        super.onLayoutReady();

        // init and auth
        setRequestedOrientation(DeviceModes.getDeviceConnType(DeviceModes.deviceType));

        boolean sensorValid = !TextUtils.isEmpty(app.service.preferences.getString(DeviceModes.getSensorBtNameKey(), ""));

        startupState.account = null;
        // ready stays true unless an online type 1 account yields a non-empty auth token and a
        // created transfer. Only then does the method return early and wait for handleEvent.
        // Without Bluetooth support no account is read at all.
        boolean ready = true;

        // check bt
        if (app.service.bluetoothManager.supported) {
            // check in store
            String acctString = app.service.preferences.getString("curr_user_account", "");

            boolean valid = !TextUtils.isEmpty(acctString);
            if (valid) {
                startupState.account = Account2.parseAccount(app, acctString);
                if (startupState.account != null) {

                    // Type 5 makes userSession the current user and fills its token, secret and
                    // avatarUrl from three stored preferences.
                    if (startupState.account.type == 5) {
                        app.service.setCurrentUser(app.service.userSession);
                        app.service.currentUser.account.token = app.service.preferences.getString("strava_token", "");
                        app.service.currentUser.account.secret = app.service.preferences.getString("tp_token", "");
                        app.service.currentUser.account.avatarUrl = app.service.preferences.getString("tp_token_refresh", "");
                    }
                    else if (startupState.account.type == 4) {
                        // Type 4 is accepted only if a system account of this type has the stored
                        // email as its name. Without a match no user is set, but startup still
                        // continues.
                        Account[] accounts = AccountManager.get(this).getAccountsByType("com.bravolix.oarpowermeter");

                        // find
                        for (int i = 0; i < accounts.length; i++) {
                            if (startupState.account.email.equals(accounts[i].name)) {
                                app.service.setCurrentUser(new AccountStatus(startupState.account));
                                break;
                            }
                        }
                    }
                    else if (startupState.account.type == 3) {
                        app.service.setCurrentUser(new AccountStatus(startupState.account));
                    }
                    else if (app.service.serverConnection.isOnline()) {
                        // authenticate
                        if (startupState.account.type == 1) {
                            // Types other than 3, 4 and 5 need the server online, and only type 1
                            // authenticates. Offline, or for any other type, no user is set and
                            // main opens.
                            ready = false;

                            startupState.account.name = startupState.account.email;

                            // An empty token, or a null result from createTransfer, means no reply
                            // is awaited, so ready goes back to true and main opens now.
                            String token = AccountHelper.getAuthToken(this, startupState.account.email);
                            if (TextUtils.isEmpty(token))
                                ready = true;
                            else if (createTransfer(new TokenTask(activity, token),
                                    12000, 9000) == null)
                                ready = true;
                        }
                    }
                }
            }

            if (!ready)
                return;
        }

        // open
        openMain();
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP makes an ActivityMain already in the task come to the top, with the
     * activities above it closed. A VIEW intent's data URI is passed on with read permission
     * granted, and this activity finishes either way.
     */
    public void openMain() {
        Intent main = new Intent(activity, ActivityMain.class).setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Intent intent = getIntent();
        String action = intent.getAction();
        if (!TextUtils.isEmpty(action) && action.equals(Intent.ACTION_VIEW)) {
            main.setAction(action);
            main.setData(intent.getData());
            main.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        startActivity(main);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_startup);
    }
}
