/*
 * Stands in for Twitter's sign-in service, which TwitterSignInActivity shows in its WebView
 * (app.TwitterAuth): the authorize page and code -> token with the user's name. It lives on the
 * app-server stand-in (AppServer.route) under /twitter and knows one registered client: the app's
 * own (TwitterAuth.clientId/clientSecret, placeholders).
 *
 * API:
 *   Twitter twitter = Twitter.on(server);  adds the routes and points TwitterAuth.oauthUrl at them
 *   twitter.signedIn(name)                 the user signed in on the sign-in page (in the WebView)
 *
 * Paths:
 *   GET  /twitter/oauth/authorize?response_type=code&client_id=&redirect_uri=
 *        with a signed-in user: the app is authorized at once, 302 to redirect_uri?code= ;
 *        without one: 200, a sign-in page (no redirect) ; unknown client 400
 *   POST /twitter/oauth/token  client_id, client_secret, grant_type=authorization_code, code, redirect_uri
 *        -> 200 {"access_token":,"token_type":"bearer","screen_name":} ; a code is good once; else 400
 */
package com.bravolix.hub.standin;

import com.bravolix.hub.app.TwitterAuth;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Twitter {

    private final String clientId = TwitterAuth.clientId, clientSecret = TwitterAuth.clientSecret;
    private final Map<String, String[]> codes = new HashMap<>();     // code -> {user, redirect_uri}
    private String user;

    public static Twitter on(AppServer server) {
        Twitter t = new Twitter();
        server.route("/twitter/oauth/authorize", t::authorize);
        server.route("/twitter/oauth/token", t::token);
        TwitterAuth.oauthUrl = "http://127.0.0.1:" + server.port + "/twitter/oauth";
        return t;
    }

    public synchronized void signedIn(String name) {
        user = name;
    }

    private synchronized void authorize(HttpExchange x) throws IOException {
        Map<String, String> q = AppServer.query(x);
        if (!clientId.equals(q.get("client_id")) || !"code".equals(q.get("response_type")) || q.get("redirect_uri") == null) {
            AppServer.reply(x, 400, "{\"error\":\"invalid_request\"}");
            return;
        }
        if (user == null) {
            x.getResponseHeaders().set("Content-Type", "text/html");
            byte[] page = "<html><body><form>Sign in to Twitter</form></body></html>".getBytes("UTF-8");
            x.sendResponseHeaders(200, page.length);
            x.getResponseBody().write(page);
            return;
        }
        String code = UUID.randomUUID().toString();
        codes.put(code, new String[] {user, q.get("redirect_uri")});
        x.getResponseHeaders().set("Location", q.get("redirect_uri") + "?code=" + code);
        x.sendResponseHeaders(302, -1);
    }

    private synchronized void token(HttpExchange x) throws IOException {
        Map<String, String> f = AppServer.form(x);
        String[] grant = codes.remove(String.valueOf(f.get("code")));
        if (!clientId.equals(f.get("client_id")) || !clientSecret.equals(f.get("client_secret"))
                || !"authorization_code".equals(f.get("grant_type")) || grant == null || !grant[1].equals(f.get("redirect_uri"))) {
            AppServer.reply(x, 400, "{\"error\":\"invalid_grant\"}");
            return;
        }
        AppServer.reply(x, 200, "{\"access_token\":\"" + UUID.randomUUID() + "\",\"token_type\":\"bearer\",\"screen_name\":\""
                + grant[0] + "\"}");
    }
}
