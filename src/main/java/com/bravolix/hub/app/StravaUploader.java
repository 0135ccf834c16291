package com.bravolix.hub.app;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.bravolix.hub.app.stroke.Workout;
import com.bravolix.hub.net.http.HttpRequest;
import com.bravolix.hub.net.http.MultipartFileUpload;
import com.bravolix.hub.util.MiscUtils;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Strava calls: OAuth code exchange, deauthorization and activity upload. They block, so call them
 * off the UI thread. The access token is kept in AccountStatus.account.token.
 */
public class StravaUploader {

    /** Where the calls go, and the app's client credentials; a run may point them elsewhere. */
    public static String oauthUrl = "https://www.strava.com/oauth";
    public static String apiUrl = "https://www.strava.com/api/v3";
    public static String clientId = "YOUR_STRAVA_CLIENT_ID";
    public static String clientSecret = "YOUR_STRAVA_CLIENT_SECRET";

    /**
     * Trades the code of the OAuth redirect for an access token and stores it in the account.
     * Returns 1 when a token was stored, 0 otherwise.
     */
    public static int exchangeCode(AccountStatus user, String code) {
        try {
            HttpRequest rq = new HttpRequest(oauthUrl + "/token", "POST", HttpRequest.CHARSET);
            rq.addFormField("client_id", Uri.encode(clientId));
            rq.addFormField("client_secret", Uri.encode(clientSecret));
            rq.addFormField("code", Uri.encode(code));
            rq.addFormField("grant_type", "authorization_code");
            Pair<Integer, String> response = rq.getResponse();
            if (response.first == 200) {
                String token = new JSONObject(response.second).optString("access_token", "");
                if (!TextUtils.isEmpty(token)) {
                    user.account.token = token;
                    return 1;
                }
            }
        } catch (Exception e) {
            MiscUtils.accepts("Strava code exchange failed: " + e);
        }
        return 0;
    }

    /** Revokes the app's access to the account; the caller forgets the token. */
    public static void deauthorize(AccountStatus user) {
        try {
            HttpRequest rq = new HttpRequest(oauthUrl + "/deauthorize", "POST", HttpRequest.CHARSET);
            rq.addFormField("access_token", Uri.encode(user.account.token));
            rq.getResponse();
        } catch (Exception e) {
            MiscUtils.accepts("Strava deauthorize failed: " + e);
        }
    }

    /**
     * Uploads a gzip TCX file as a new activity. Returns the HTTP status (201 = created) and the
     * response text, or (-1, message) when the request could not be made.
     */
    public static Pair<Integer, String> uploadActivity(AccountStatus user, Workout workout, final File file, Context context) {
        try {
            ArrayList<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
            headers.add(new Pair<String, String>("Authorization", "Bearer " + user.account.token));
            MultipartFileUpload rq = new MultipartFileUpload(apiUrl + "/uploads", headers, HttpRequest.CHARSET);
            rq.addTextPart("data_type", "tcx.gz");
            rq.addTextPart("name", workout.getDisplayName(context));
            // addFilePart appends ".gz" to the name.
            rq.addFilePart("file", workout.getFileName(context) + ".tcx", new MultipartFileUpload.StreamWriter() {
                @Override
                public void write(OutputStream stream) throws IOException {
                    stream.write(MiscUtils.readBytes(file));
                }
            });
            return rq.readResponse();
        } catch (Exception e) {
            return new Pair<Integer, String>(-1, String.valueOf(e.getMessage()));
        }
    }
}
