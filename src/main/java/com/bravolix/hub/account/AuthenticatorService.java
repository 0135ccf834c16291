package com.bravolix.hub.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Hands the system the app's account authenticator (manifest, xml/authenticator). */
public class AuthenticatorService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new AccountAuthenticator(this).getIBinder();
    }
}
