package com.bravolix.hub.net.requests;

import android.content.Context;
import android.net.Uri;

import com.bravolix.hub.net.Request;

import org.json.JSONObject;

/**
 * E-mail sign-in: POST auth/login with the form fields email and password. The server answers
 * {"code": c, "token": t}; code 1 signed in (t is the auth token), 10 wrong e-mail or password,
 * 11 account not activated yet. code stays 0 when the answer could not be read.
 */
public class AuthRequest extends Request {

    public int code = 0 ;

    protected String email, password, token = "" ;

    public AuthRequest(Context c, String email, String password) {
        super(c) ;
        this.email = email ;
        this.password = password ;
        query = "auth/login" ;
        method = "POST" ;
        contentType = "application/x-www-form-urlencoded" ;
        body = ("email=" + Uri.encode(email) + "&password=" + Uri.encode(password)).getBytes() ;
    }

    public String getEmail() {
        return email ;
    }

    /** The password that was sent. */
    public String getPassword() {
        return password ;
    }

    /** The auth token the server returned. */
    public String getToken() {
        return token ;
    }

    @Override
    public void onResponse() {
        // Runs once the response is in (see RequestManager).
        try {
            JSONObject json = new JSONObject(responseBody) ;
            code = json.optInt("code", 0) ;
            token = json.optString("token", "") ;
        }
        catch (Exception e) {
            code = 0 ;
        }
    }
}
