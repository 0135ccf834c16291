/*
 * Stands in for Strava, the sign-in service and activity host the app connects to
 * (ActivityStravaConnect) and uploads sessions to (StravaUploader): OAuth authorize page, code ->
 * token, deauthorize, activity upload. It lives on the app-server stand-in (AppServer.route) under
 * /strava and knows one registered client: the app's own (StravaUploader.clientId/clientSecret,
 * the placeholders the code has). It keeps what it was sent.
 *
 * API:
 *   Strava strava = Strava.on(server);   adds the routes and points StravaUploader's base URLs at them
 *   strava.tokens()                      the access tokens valid now
 *   strava.revoke()                      the athlete takes the app's access back on the site: no token is valid
 *   strava.uploads                       what the app uploaded (token, name, data_type, file name, file bytes)
 *
 * Paths:
 *   GET  /strava/oauth/authorize?client_id=&response_type=code&redirect_uri=&scope=&state=
 *        the athlete approves at once: 302 to redirect_uri?state=&code=&scope= ; unknown client 400
 *   POST /strava/oauth/token       client_id, client_secret, code, grant_type=authorization_code
 *        -> 200 {"token_type":"Bearer","access_token":,"refresh_token":} ; a code is good once; else 400
 *   POST /strava/oauth/deauthorize access_token -> 200 {"access_token":} and the token is revoked / 401
 *   POST /strava/api/v3/uploads    Authorization: Bearer <token>, multipart data_type, name, file
 *        -> 201 {"id":n,"status":"Your activity is still being processed."} / 401 bad token / 400 no file
 */
package com.bravolix.hub.standin;

import com.bravolix.hub.app.StravaUploader;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Strava {

    public static class Upload {
        public String token, name, dataType, fileName;
        public byte[] file;
    }

    public final List<Upload> uploads = Collections.synchronizedList(new ArrayList<Upload>());

    private final String clientId = StravaUploader.clientId, clientSecret = StravaUploader.clientSecret;
    private final Set<String> codes = new HashSet<>();
    private final Set<String> tokens = new HashSet<>();

    public static Strava on(AppServer server) {
        Strava s = new Strava();
        server.route("/strava/oauth/authorize", s::authorize);
        server.route("/strava/oauth/token", s::token);
        server.route("/strava/oauth/deauthorize", s::deauthorize);
        server.route("/strava/api/v3/uploads", s::upload);
        String base = "http://127.0.0.1:" + server.port + "/strava";
        StravaUploader.oauthUrl = base + "/oauth";
        StravaUploader.apiUrl = base + "/api/v3";
        return s;
    }

    public synchronized Set<String> tokens() {
        return new HashSet<>(tokens);
    }

    private synchronized String grant() {
        String t = UUID.randomUUID().toString();
        tokens.add(t);
        return t;
    }

    public synchronized void revoke() {
        tokens.clear();
    }

    private synchronized void authorize(HttpExchange x) throws IOException {
        Map<String, String> q = AppServer.query(x);
        if (!clientId.equals(q.get("client_id")) || !"code".equals(q.get("response_type")) || q.get("redirect_uri") == null) {
            AppServer.reply(x, 400, "{\"message\":\"Bad Request\"}");
            return;
        }
        String code = UUID.randomUUID().toString();
        codes.add(code);
        redirect(x, q.get("redirect_uri") + "?state=" + q.get("state") + "&code=" + code + "&scope=" + q.get("scope"));
    }

    private synchronized void token(HttpExchange x) throws IOException {
        Map<String, String> f = AppServer.form(x);
        if (!clientId.equals(f.get("client_id")) || !clientSecret.equals(f.get("client_secret"))
                || !"authorization_code".equals(f.get("grant_type")) || !codes.remove(f.get("code"))) {
            AppServer.reply(x, 400, "{\"message\":\"Bad Request\"}");
            return;
        }
        String t = grant();
        AppServer.reply(x, 200, "{\"token_type\":\"Bearer\",\"access_token\":\"" + t + "\",\"refresh_token\":\""
                + UUID.randomUUID() + "\"}");
    }

    private synchronized void deauthorize(HttpExchange x) throws IOException {
        String t = AppServer.form(x).get("access_token");
        if (!tokens.remove(t))
            AppServer.reply(x, 401, "{\"message\":\"Authorization Error\"}");
        else
            AppServer.reply(x, 200, "{\"access_token\":\"" + t + "\"}");
    }

    private void upload(HttpExchange x) throws IOException {
        String auth = String.valueOf(x.getRequestHeaders().getFirst("Authorization"));
        String token = auth.startsWith("Bearer ") ? auth.substring(7) : "";
        Map<String, Part> parts = multipart(x);
        synchronized (this) {
            if (!tokens.contains(token)) {
                AppServer.reply(x, 401, "{\"message\":\"Authorization Error\"}");
                return;
            }
        }
        Part file = parts.get("file");
        if (file == null || file.data.length == 0) {
            AppServer.reply(x, 400, "{\"error\":\"file is empty\"}");
            return;
        }
        Upload u = new Upload();
        u.token = token;
        u.name = parts.containsKey("name") ? parts.get("name").text() : null;
        u.dataType = parts.containsKey("data_type") ? parts.get("data_type").text() : null;
        u.fileName = file.fileName;
        u.file = file.data;
        uploads.add(u);
        AppServer.reply(x, 201, "{\"id\":" + uploads.size() + ",\"status\":\"Your activity is still being processed.\"}");
    }

    private static void redirect(HttpExchange x, String location) throws IOException {
        x.getResponseHeaders().set("Location", location);
        x.sendResponseHeaders(302, -1);
    }

    // ---- multipart/form-data, as sent

    static class Part {
        String fileName;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    static Map<String, Part> multipart(HttpExchange x) throws IOException {
        Map<String, Part> parts = new LinkedHashMap<>();
        String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
        int b = type.indexOf("boundary=");
        byte[] body = readAll(x.getRequestBody());
        if (b < 0)
            return parts;
        byte[] delimiter = ("--" + type.substring(b + 9)).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
                break;
            start += 2;                                             // CRLF after the delimiter
            int next = indexOf(body, delimiter, start);
            if (next < 0)
                break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int end = next - 2;                                     // the CRLF before the delimiter
            Part p = new Part();
            p.data = java.util.Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, end));
            Map<String, String> disposition = new HashMap<>();
            for (String line : headers.split("\r\n"))
                if (line.toLowerCase().startsWith("content-disposition:"))
                    for (String item : line.split(";")) {
                        int eq = item.indexOf('=');
                        if (eq > 0)
                            disposition.put(item.substring(0, eq).trim(), item.substring(eq + 1).trim().replace("\"", ""));
                    }
            p.fileName = disposition.get("filename");
            parts.put(disposition.get("name"), p);
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] a, byte[] what, int from) {
        outer:
        for (int i = from; i <= a.length - what.length; i++) {
            for (int j = 0; j < what.length; j++)
                if (a[i + j] != what[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0)
            out.write(b, 0, n);
        return out.toByteArray();
    }
}
