package com.bravolix.hub.net.auth;

import android.content.Context;
import android.net.Uri;

import com.bravolix.hub.net.Request;

import org.json.JSONObject;

/**
 * Password reset: POST auth/reset with the form field email. The server answers {"code": c}; 1
 * the password was reset (a mail goes out), 10 it could not be reset (unknown e-mail). code stays
 * 0 when the answer could not be read.
 */
public class ResetPasswordRequest extends Request {

    public int code = 0 ;

    protected String email ;

    public ResetPasswordRequest(Context c, String email) {
        super(c) ;
        this.email = email ;
        query = "auth/reset" ;
        method = "POST" ;
        contentType = "application/x-www-form-urlencoded" ;
        body = ("email=" + Uri.encode(email)).getBytes() ;
    }

    public String getEmail() {
        return email ;
    }

    @Override
    public void onResponse() {
        // Runs once the response is in (see RequestManager).
        try {
            code = new JSONObject(responseBody).optInt("code", 0) ;
        }
        catch (Exception e) {
            code = 0 ;
        }
    }
}
