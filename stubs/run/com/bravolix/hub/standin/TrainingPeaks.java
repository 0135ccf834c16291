/*
 * Stands in for TrainingPeaks, the sign-in service and training log the app connects to
 * (ActivityTPConnect) and uploads sessions to (TrainingPeaksUploader): OAuth authorize page,
 * code -> tokens, token refresh, file upload. It lives on the app-server stand-in (AppServer.route)
 * under /tp and knows one registered client: the app's own (TrainingPeaksUploader.clientId /
 * clientSecret, the placeholders the code has). It keeps what it was sent.
 *
 * API:
 *   TrainingPeaks tp = TrainingPeaks.on(server);  adds the routes, points TrainingPeaksUploader at them
 *   tp.expire()                the access tokens given out so far expire (as when their hour is up);
 *                              their refresh tokens stay good
 *   tp.tokens()                the access tokens valid now
 *   tp.uploads                 what the app uploaded (token, UploadClient, Filename, Title, the decoded Data)
 *
 * Paths:
 *   GET  /tp/oauth/authorize?response_type=code&client_id=&scope=&redirect_uri=
 *        the athlete approves at once: 302 to redirect_uri?code= ; unknown client 400
 *   POST /tp/oauth/token  client_id, client_secret and
 *          grant_type=authorization_code, code, redirect_uri (the authorize one)   or
 *          grant_type=refresh_token, refresh_token
 *        -> 200 {"access_token":,"token_type":"bearer","expires_in":3600,"refresh_token":,"scope":}
 *           (a refresh replaces both tokens) / 400 {"error":"invalid_grant"}
 *   POST /tp/v1/file  Authorization: Bearer <token>, JSON {UploadClient, Filename, Title, Data (base64)}
 *        -> 200 / 401 unknown or expired token / 400 no data
 */
package com.bravolix.hub.standin;

import com.bravolix.hub.app.TrainingPeaksUploader;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class TrainingPeaks {

    public static class Upload {
        public String token, client, fileName, title;
        public byte[] data;
    }

    public final List<Upload> uploads = Collections.synchronizedList(new ArrayList<Upload>());

    private final String clientId = TrainingPeaksUploader.clientId, clientSecret = TrainingPeaksUploader.clientSecret;
    private final Map<String, String> codes = new HashMap<>();        // code -> redirect_uri
    private final Set<String> access = new HashSet<>(), expired = new HashSet<>(), refresh = new HashSet<>();

    public static TrainingPeaks on(AppServer server) {
        TrainingPeaks t = new TrainingPeaks();
        server.route("/tp/oauth/authorize", t::authorize);
        server.route("/tp/oauth/token", t::token);
        server.route("/tp/v1/file", t::file);
        String base = "http://127.0.0.1:" + server.port + "/tp";
        TrainingPeaksUploader.oauthUrl = base + "/oauth";
        TrainingPeaksUploader.apiUrl = base + "/v1";
        return t;
    }

    public synchronized void expire() {
        expired.addAll(access);
        access.clear();
    }

    private synchronized String[] grant() {
        String a = UUID.randomUUID().toString(), r = UUID.randomUUID().toString();
        access.add(a);
        refresh.add(r);
        return new String[] {a, r};
    }

    public synchronized Set<String> tokens() {
        return new HashSet<>(access);
    }

    private synchronized void authorize(HttpExchange x) throws IOException {
        Map<String, String> q = AppServer.query(x);
        if (!clientId.equals(q.get("client_id")) || !"code".equals(q.get("response_type")) || q.get("redirect_uri") == null) {
            AppServer.reply(x, 400, "{\"error\":\"invalid_request\"}");
            return;
        }
        String code = UUID.randomUUID().toString();
        codes.put(code, q.get("redirect_uri"));
        x.getResponseHeaders().set("Location", q.get("redirect_uri") + "?code=" + code);
        x.sendResponseHeaders(302, -1);
    }

    private synchronized void token(HttpExchange x) throws IOException {
        Map<String, String> f = AppServer.form(x);
        boolean ok = clientId.equals(f.get("client_id")) && clientSecret.equals(f.get("client_secret"));
        if (ok && "authorization_code".equals(f.get("grant_type"))) {
            String redirect = codes.remove(f.get("code"));
            ok = redirect != null && redirect.equals(f.get("redirect_uri"));
        } else if (ok && "refresh_token".equals(f.get("grant_type")))
            ok = refresh.remove(f.get("refresh_token"));
        else
            ok = false;
        if (!ok) {
            AppServer.reply(x, 400, "{\"error\":\"invalid_grant\"}");
            return;
        }
        String[] t = grant();
        AppServer.reply(x, 200, "{\"access_token\":\"" + t[0] + "\",\"token_type\":\"bearer\",\"expires_in\":3600,"
                + "\"refresh_token\":\"" + t[1] + "\",\"scope\":\"file:write\"}");
    }

    private void file(HttpExchange x) throws IOException {
        String auth = String.valueOf(x.getRequestHeaders().getFirst("Authorization"));
        String token = auth.startsWith("Bearer ") ? auth.substring(7) : "";
        String body = new String(Strava.readAll(x.getRequestBody()), StandardCharsets.UTF_8);
        synchronized (this) {
            if (!access.contains(token)) {
                AppServer.reply(x, 401, expired.contains(token) ? "{\"error\":\"token expired\"}" : "{\"error\":\"unauthorized\"}");
                return;
            }
        }
        Upload u = new Upload();
        try {
            JSONObject json = new JSONObject(body);
            u.token = token;
            u.client = json.optString("UploadClient", null);
            u.fileName = json.optString("Filename", null);
            u.title = json.optString("Title", null);
            u.data = Base64.getDecoder().decode(json.getString("Data"));
        } catch (Exception e) {
            AppServer.reply(x, 400, "{\"error\":\"" + e.getMessage() + "\"}");
            return;
        }
        uploads.add(u);
        AppServer.reply(x, 200, "");
    }
}
