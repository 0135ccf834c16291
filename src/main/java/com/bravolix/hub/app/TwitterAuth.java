package com.bravolix.hub.app;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.bravolix.hub.net.http.HttpRequest;
import com.bravolix.hub.util.MiscUtils;

import org.json.JSONObject;

/**
 * Twitter sign-in for TwitterSignInActivity: the authorize page its WebView shows, and the trade
 * of the code in the callback for the user's name. The call blocks, so make it off the UI thread.
 */
public class TwitterAuth {

    /** Where the calls go, and the app's client credentials; a run may point them elsewhere. */
    public static String oauthUrl = "https://api.twitter.com/oauth";
    public static String clientId = "YOUR_TWITTER_CLIENT_ID";
    public static String clientSecret = "YOUR_TWITTER_CLIENT_SECRET";
    public static String callbackUrl = "http://www.twitter-callback.example";

    /** The sign-in page, which redirects to callbackUrl with a code. */
    public static String authorizeUrl() {
        return oauthUrl + "/authorize?response_type=code&client_id=" + Uri.encode(clientId)
                + "&redirect_uri=" + Uri.encode(callbackUrl);
    }

    /** Trades the code of the callback for a token; returns the signed-in user's name, "" on failure. */
    public static String exchangeCode(String code) {
        try {
            HttpRequest rq = new HttpRequest(oauthUrl + "/token", "POST", HttpRequest.CHARSET);
            rq.addFormField("client_id", Uri.encode(clientId));
            rq.addFormField("client_secret", Uri.encode(clientSecret));
            rq.addFormField("grant_type", "authorization_code");
            rq.addFormField("code", Uri.encode(code));
            rq.addFormField("redirect_uri", Uri.encode(callbackUrl));
            Pair<Integer, String> response = rq.getResponse();
            if (response.first == 200) {
                JSONObject json = new JSONObject(response.second);
                if (!TextUtils.isEmpty(json.optString("access_token", "")))
                    return json.optString("screen_name", "");
            }
        } catch (Exception e) {
            MiscUtils.accepts("Twitter code exchange failed: " + e);
        }
        return "";
    }
}
