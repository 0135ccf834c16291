package com.bravolix.hub.net.auth;

import android.content.Context;

/**
 * Sign-up: the sign-in request sent to POST auth/register instead. Same form and answer; code 1
 * means the account was created (an activation mail goes out) and token is its auth token, 10
 * that an account with this e-mail exists already.
 */
public class AuthRequest extends com.bravolix.hub.net.requests.AuthRequest {

    public AuthRequest(Context c, String email, String password) {
        super(c, email, password) ;
        query = "auth/register" ;
    }
}
