package com.bravolix.hub.app;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.bravolix.hub.R;
import com.bravolix.hub.app.stroke.Workout;
import com.bravolix.hub.net.http.HttpRequest;
import com.bravolix.hub.util.MiscUtils;

import org.json.JSONObject;

import java.io.File;

/**
 * TrainingPeaks calls: OAuth code exchange, token refresh and file upload. They block, so call them
 * off the UI thread. The access token is kept in AccountStatus.account.secret and the refresh token
 * in account.avatarUrl.
 */
public class TrainingPeaksUploader {

    /** Where the calls go, and the app's client credentials; a run may point them elsewhere. */
    public static String oauthUrl = "https://oauth.trainingpeaks.com/oauth";
    public static String apiUrl = "https://api.trainingpeaks.com/v1";
    public static String clientId = "YOUR_TP_CLIENT_ID";
    public static String clientSecret = "YOUR_TP_CLIENT_SECRET";
    public static String redirectUri = "http://www.oauth-return.example";

    /**
     * Trades the code of the OAuth redirect for tokens and stores them in the account. Returns 1
     * when tokens were stored, 0 otherwise.
     */
    public static int exchangeCode(AccountStatus user, String code) {
        return requestTokens(user, "grant_type=authorization_code&code=" + Uri.encode(code)
                + "&redirect_uri=" + Uri.encode(redirectUri)) == 200 ? 1 : 0;
    }

    /** Gets a new access token with the refresh token. Returns the HTTP status (200 ok, 400 refused). */
    public static int refreshToken(AccountStatus user) {
        return requestTokens(user, "grant_type=refresh_token&refresh_token=" + Uri.encode(user.account.avatarUrl));
    }

    /**
     * Uploads a workout file (base64 in a JSON body). Returns the HTTP status (200 ok, 401 expired
     * token), or -1 when the request could not be made.
     */
    public static int uploadFile(AccountStatus user, Workout workout, File file, Context context) {
        try {
            JSONObject json = new JSONObject();
            json.put("UploadClient", context.getResources().getString(R.string.app_name));
            json.put("Filename", workout.getFileName(context) + ".tcx.gz");
            json.put("Title", workout.getDisplayName(context));
            json.put("Data", Base64.encodeToString(MiscUtils.readBytes(file), Base64.NO_WRAP));
            HttpRequest rq = new HttpRequest(apiUrl + "/file", "POST", HttpRequest.CHARSET);
            rq.setHeader("Authorization", "Bearer " + user.account.secret);
            rq.setHeader("Content-Type", "application/json");
            rq.getWriter().append(json.toString()).flush();
            return rq.getResponse().first;
        } catch (Exception e) {
            MiscUtils.accepts("TrainingPeaks upload failed: " + e);
            return -1;
        }
    }

    /** Posts a token request; on 200 the new tokens go into the account. Returns the HTTP status or -1. */
    protected static int requestTokens(AccountStatus user, String form) {
        try {
            HttpRequest rq = new HttpRequest(oauthUrl + "/token", "POST", HttpRequest.CHARSET);
            rq.addFormField("client_id", Uri.encode(clientId));
            rq.addFormField("client_secret", Uri.encode(clientSecret));
            rq.getWriter().append("&" + form).flush();
            Pair<Integer, String> response = rq.getResponse();
            if (response.first == 200) {
                JSONObject json = new JSONObject(response.second);
                String token = json.optString("access_token", "");
                if (TextUtils.isEmpty(token))
                    return 0;
                user.account.secret = token;
                user.account.avatarUrl = json.optString("refresh_token", user.account.avatarUrl);
            }
            return response.first;
        } catch (Exception e) {
            MiscUtils.accepts("TrainingPeaks token request failed: " + e);
            return -1;
        }
    }
}
