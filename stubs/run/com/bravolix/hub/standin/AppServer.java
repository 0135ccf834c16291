/*
 * Stands in for the app's own server (the backend behind RequestManager: accounts, session
 * uploads, report statistics, firmware). A small HTTP server (JDK com.sun.net.httpserver) on
 * 127.0.0.1 at a free port. It keeps everything in memory and answers from what it was sent; it
 * answers the paths the project's request classes use (net.tasks, net.requests, net.auth).
 *
 * API (stable):
 *   AppServer server = AppServer.start();   listens on 127.0.0.1:server.port
 *   server.stop();                          stops it: the app's requests then fail (FAILED)
 *   server.pointApp(context);               writes server_scheme/host/port/path into the app's
 *                                           preferences (file "app_settings", AppPreferences); call
 *                                           it before the app service starts (ServiceApp reads them
 *                                           once), e.g. before AppRun.start()
 *   server.pointManager(app.service.serverConnection);  the same through RequestManager's setters,
 *                                           for a service that is already running
 *   server.notActivated(email);             sign-in of this e-mail answers 11 (before or after its
 *                                           sign-up) until server.activate(email)
 *   server.lastMail(email);                 the text of the last mail "sent" to the e-mail
 *                                           (activation on sign-up, the new password on reset)
 *   server.sessions(email);                 how many uploaded sessions the e-mail's account holds
 *   server.route(path, handler);            adds a path (a stand-in for another service the app
 *                                           calls can live on the same server)
 *   AppServer.form(exchange), query(exchange), reply(exchange, code, text): helpers for routes
 * Accounts, sessions and firmware come in through the requests the app sends: sign-up
 * (net.auth.AuthRequest), session upload (net.requests.UploadRequest), firmware upload
 * (net.requests.FirmwareUploadRequest), sent through app.service.serverConnection.
 *
 * Paths (relative to the base URL, server_path ""):
 *   POST auth/register  email, password -> {"code":1,"token":t} new account / {"code":10} exists
 *   POST auth/login     email, password -> {"code":1,"token":t} / {"code":10} unknown e-mail or
 *                       wrong password / {"code":11} not activated
 *   POST auth/token     token -> 200 {"email":e} of the account it was given to / 401 {"email":""}
 *   POST auth/reset     email -> {"code":1} a new password is set and mailed / {"code":10} unknown
 *   POST sessions       a session's binary form (Workout.toBytes) -> 200 {"result":1}, 400 unreadable
 *   GET  stats/total?user=id  {"sessions":n,"strokes":,"time":,"calories":} summed over the
 *                       user's sessions (their summaries' scnt, time, cal)
 *   GET  stats/period?user=&period=&group=&from=  {"dates":[ms...]} oldest first: the session times
 *                       from "from" on (period all/week/month/year long), or with group week/month
 *                       the start of each week/month holding sessions
 *   POST firmware?type=&version=&text=  body = the file -> {"result":1}
 *   GET  firmware?type=  {"code":version,"label":text} of the last upload for the type / 404
 *   GET  firmware/file?type=  the uploaded file's bytes / 404
 *   GET  (the site root)  a plain page (the sign-up screen's terms link)
 * A session belongs to the account whose e-mail it carries. Accounts get ids 1, 2, ... in sign-up
 * order; the app never learns one (Account2.id stays -1), so a user id no account has reads every
 * session held.
 */
package com.bravolix.hub.standin;

import android.content.Context;

import com.bravolix.hub.app.AppUtils;
import com.bravolix.hub.app.stroke.Workout;
import com.bravolix.hub.net.RequestManager;
import com.bravolix.hub.util.BinaryCodec.Reader;
import com.bravolix.hub.util.SizedPacketBuffer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppServer {

    public final int port;
    private final HttpServer http;
    private final ExecutorService threads = Executors.newCachedThreadPool();

    private static class Account {
        long id;
        String email, password;
    }

    private static class Session {
        String owner;
        Workout workout;
    }

    private static class Firmware {
        int version;
        String label;
        byte[] data;
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Set<String> inactive = new HashSet<>();
    private final Map<String, String> mails = new HashMap<>();
    private final List<Session> sessions = new ArrayList<>();
    private final Map<Integer, Firmware> firmware = new HashMap<>();

    private AppServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        port = http.getAddress().getPort();
        http.setExecutor(threads);
        route("/auth/register", this::register);
        route("/auth/login", this::login);
        route("/auth/token", this::token);
        route("/auth/reset", this::reset);
        route("/sessions", this::upload);
        route("/stats/total", this::total);
        route("/stats/period", this::period);
        route("/firmware", this::firmware);
        route("/firmware/file", this::firmwareFile);
        route("/", this::site);
    }

    public static AppServer start() throws IOException {
        AppServer s = new AppServer();
        s.http.start();
        return s;
    }

    public void stop() {
        http.stop(0);
        threads.shutdownNow();
    }

    public void pointApp(Context context) {
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                .putString("server_scheme", "http").putString("server_host", "127.0.0.1")
                .putInt("server_port", port).putString("server_path", "").commit();
    }

    public void pointManager(RequestManager manager) {
        manager.setScheme("http");
        manager.setHost("127.0.0.1");
        manager.setPort(port);
        manager.setPath("");
    }

    public synchronized void notActivated(String email) {
        inactive.add(email);
    }

    public synchronized void activate(String email) {
        inactive.remove(email);
    }

    public synchronized String lastMail(String email) {
        return mails.get(email);
    }

    public synchronized int sessions(String email) {
        int n = 0;
        for (Session s : sessions)
            if (email.equals(s.owner))
                n++;
        return n;
    }

    public void route(String path, HttpHandler handler) {
        http.createContext(path, exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                try {
                    reply(exchange, 500, String.valueOf(e));
                } catch (Exception alreadyAnswered) {
                    // the handler had sent its headers
                }
            } finally {
                exchange.close();
            }
        });
    }

    // ---- accounts

    private synchronized void register(HttpExchange x) throws IOException {
        Map<String, String> f = form(x);
        String email = f.get("email");
        if (accounts.containsKey(email)) {
            reply(x, 200, "{\"code\":10}");
            return;
        }
        Account a = new Account();
        a.id = accounts.size() + 1;
        a.email = email;
        a.password = f.get("password");
        accounts.put(email, a);
        mails.put(email, "Activate your account " + email);
        reply(x, 200, "{\"code\":1,\"token\":\"" + newToken(email) + "\"}");
    }

    private synchronized void login(HttpExchange x) throws IOException {
        Map<String, String> f = form(x);
        Account a = accounts.get(f.get("email"));
        if (a == null || !a.password.equals(f.get("password")))
            reply(x, 200, "{\"code\":10}");
        else if (inactive.contains(a.email))
            reply(x, 200, "{\"code\":11}");
        else
            reply(x, 200, "{\"code\":1,\"token\":\"" + newToken(a.email) + "\"}");
    }

    private synchronized void token(HttpExchange x) throws IOException {
        String email = tokens.get(form(x).get("token"));
        if (email == null)
            reply(x, 401, "{\"email\":\"\"}");
        else
            reply(x, 200, "{\"email\":\"" + email + "\"}");
    }

    private synchronized void reset(HttpExchange x) throws IOException {
        Account a = accounts.get(form(x).get("email"));
        if (a == null) {
            reply(x, 200, "{\"code\":10}");
            return;
        }
        a.password = UUID.randomUUID().toString().substring(0, 10);
        mails.put(a.email, "Your new password: " + a.password);
        reply(x, 200, "{\"code\":1}");
    }

    private String newToken(String email) {
        String t = UUID.randomUUID().toString();
        tokens.put(t, email);
        return t;
    }

    // ---- sessions and statistics

    private synchronized void upload(HttpExchange x) throws IOException {
        byte[] body = readAll(x.getRequestBody());
        Session s = new Session();
        try {
            // Header as Workout.writeBinary puts it: the device mode picks the Workout class, and
            // the account's e-mail names the owner.
            SizedPacketBuffer b = new SizedPacketBuffer(-1, body);
            Reader.readUnsignedInt(b);
            Reader.readString(b);
            Reader.readString(b);
            Reader.readUnsignedInt(b);
            int mode = (int) Reader.readUnsignedInt(b);
            Reader.readUnsignedInt(b);
            for (int i = 0; i < 4; i++)
                Reader.readString(b);
            Reader.readUnsignedInt(b);
            s.owner = Reader.readString(b);
            s.workout = AppUtils.DeviceModes.createDeviceSession(mode);
            s.workout.readBinary(new SizedPacketBuffer(-1, body));
        } catch (Exception e) {
            reply(x, 400, "{\"result\":0}");
            return;
        }
        sessions.add(s);
        reply(x, 200, "{\"result\":1}");
    }

    private List<Session> sessionsOf(String user) {
        String owner = null;
        for (Account a : accounts.values())
            if (String.valueOf(a.id).equals(user))
                owner = a.email;
        List<Session> list = new ArrayList<>();
        for (Session s : sessions)
            if (owner == null || owner.equals(s.owner))
                list.add(s);
        return list;
    }

    private synchronized void total(HttpExchange x) throws IOException {
        int n = 0;
        double strokes = 0, time = 0, calories = 0;
        for (Session s : sessionsOf(query(x).get("user"))) {
            n++;
            strokes += s.workout.summary.scnt;
            time += s.workout.summary.time;
            calories += s.workout.summary.cal;
        }
        reply(x, 200, "{\"sessions\":" + n + ",\"strokes\":" + strokes + ",\"time\":" + time
                + ",\"calories\":" + calories + "}");
    }

    private synchronized void period(HttpExchange x) throws IOException {
        Map<String, String> q = query(x);
        GregorianCalendar from = new GregorianCalendar();
        from.setTimeInMillis(Long.parseLong(q.get("from")));
        GregorianCalendar to = (GregorianCalendar) from.clone();
        String period = String.valueOf(q.get("period"));
        if (period.equals("week"))
            to.add(Calendar.WEEK_OF_YEAR, 1);
        else if (period.equals("month"))
            to.add(Calendar.MONTH, 1);
        else if (period.equals("year"))
            to.add(Calendar.YEAR, 1);
        else
            to.setTimeInMillis(Long.MAX_VALUE);
        String group = q.get("group");
        TreeSet<Long> dates = new TreeSet<>();
        for (Session s : sessionsOf(q.get("user"))) {
            long t = s.workout.utcTime;
            if (t < from.getTimeInMillis() || t >= to.getTimeInMillis())
                continue;
            GregorianCalendar c = new GregorianCalendar();
            c.setTimeInMillis(t);
            if ("week".equals(group) || "month".equals(group)) {
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                if (group.equals("week"))
                    c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
                else
                    c.set(Calendar.DAY_OF_MONTH, 1);
            }
            dates.add(c.getTimeInMillis());
        }
        StringBuilder b = new StringBuilder("{\"dates\":[");
        for (Long d : dates)
            b.append(b.charAt(b.length() - 1) == '[' ? "" : ",").append(d);
        reply(x, 200, b.append("]}").toString());
    }

    // ---- firmware

    private synchronized void firmware(HttpExchange x) throws IOException {
        Map<String, String> q = query(x);
        int type = Integer.parseInt(q.get("type"));
        if (x.getRequestMethod().equals("POST")) {
            Firmware f = new Firmware();
            f.version = Integer.parseInt(q.get("version"));
            f.label = q.containsKey("text") ? q.get("text") : "";
            f.data = readAll(x.getRequestBody());
            firmware.put(type, f);
            reply(x, 200, "{\"result\":1}");
            return;
        }
        Firmware f = firmware.get(type);
        if (f == null)
            reply(x, 404, "{}");
        else
            reply(x, 200, "{\"code\":" + f.version + ",\"label\":\"" + f.label.replace("\"", "\\\"") + "\"}");
    }

    private synchronized void firmwareFile(HttpExchange x) throws IOException {
        Firmware f = firmware.get(Integer.parseInt(query(x).get("type")));
        if (f == null) {
            reply(x, 404, "");
            return;
        }
        x.getResponseHeaders().set("Content-Type", "application/octet-stream");
        x.sendResponseHeaders(200, f.data.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(f.data);
        }
    }

    // ---- helpers

    public static Map<String, String> form(HttpExchange x) throws IOException {
        return decode(new String(readAll(x.getRequestBody()), StandardCharsets.UTF_8));
    }

    public static Map<String, String> query(HttpExchange x) {
        return decode(x.getRequestURI().getRawQuery());
    }

    /** The site root, which the sign-up screen's terms link opens: a plain page; other paths 404. */
    private void site(HttpExchange x) throws IOException {
        if (!x.getRequestURI().getPath().equals("/")) {
            reply(x, 404, "");
            return;
        }
        byte[] page = ("<html><body><h1>Terms and conditions</h1>"
                + "<p>The page of the app's server stand-in.</p></body></html>").getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        x.sendResponseHeaders(200, page.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(page);
        }
    }

    public static void reply(HttpExchange x, int code, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0)
            try (OutputStream out = x.getResponseBody()) {
                out.write(b);
            }
    }

    private static Map<String, String> decode(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty())
            return m;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            try {
                m.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"),
                        i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            } catch (Exception e) {
                // skipped
            }
        }
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0)
            out.write(b, 0, n);
        return out.toByteArray();
    }
}
