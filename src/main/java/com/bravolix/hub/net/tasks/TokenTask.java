package com.bravolix.hub.net.tasks;

import android.content.Context;
import android.net.Uri;

import com.bravolix.hub.net.Request;

import org.json.JSONObject;

/**
 * Checks a cached auth token with the server: POST auth/token with the form field token. The
 * server answers {"email": ...} with the address the token belongs to; getToken() returns that
 * address, or "" when the token was refused or the answer could not be read.
 */
public class TokenTask extends Request {

    protected String email = "" ;

    public TokenTask(Context c, String token) {
        super(c) ;
        query = "auth/token" ;
        method = "POST" ;
        contentType = "application/x-www-form-urlencoded" ;
        body = ("token=" + Uri.encode(token)).getBytes() ;
    }

    public String getToken() {
        return email ;
    }

    @Override
    public void onResponse() {
        // Runs once the response is in (see RequestManager).
        try {
            if (responseCode == 200) {
                email = new JSONObject(responseBody).optString("email", "") ;
            }
        }
        catch (Exception e) {
            email = "" ;
        }
    }
}
