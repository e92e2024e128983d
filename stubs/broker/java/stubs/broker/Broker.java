// Stand-in for the document server ("broker") that the app talks to. It is not the real server:
// a small in-memory server for the tests and for running the app locally, seeded from
// stubs/broker/broker-data.json.
package stubs.broker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The stand-in server. It answers {@code ServiceToBroker.svc/Json/{Method}} and the few other
 * addresses the app uses, on 127.0.0.1 only. All data lives in one JSON object, {@link #state()}:
 * the seed data plus "sessions" and "idpTokens". Tests may read and change it (for example
 * settings.deviceRegistration or settings.idpLogin) while holding the Broker's monitor.
 * With -Dbroker.log=true it prints each JSON call and its reply.
 */
public final class Broker {
    static final String DOWNLOAD = "/dalmetec/mobile/runtime/getdocument/httpservicehandler.ashx";
    static final String UPLOAD = "/dalmetec/mobile/runtime/upload/httpservicehandler.ashx";

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Calls calls = new Calls(this);
    private JSONObject state;

    private Broker(int port) throws IOException {
        reset();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts a stand-in on 127.0.0.1; port 0 picks a free port. */
    public static Broker start(int port) {
        try {
            return new Broker(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The server address as the app's "broker" setting takes it, e.g. http://127.0.0.1:8085/. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Drops all sessions and changes and reloads the seed data. */
    public synchronized void reset() {
        try {
            File file = new File(System.getProperty("broker.data", "stubs/broker/broker-data.json"));
            state = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            state.put("sessions", new JSONObject());
            state.put("idpTokens", new JSONObject());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The live data; synchronize on this Broker while reading or changing it. */
    public synchronized JSONObject state() {
        return state;
    }

    public static void main(String[] args) {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("broker.port", "8085"));
        System.out.println("Broker stand-in listening at " + start(port).url());
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().toLowerCase(Locale.ROOT);
            if (path.startsWith("/servicetobroker.svc/json/")) {
                json(ex, ex.getRequestURI().getPath().substring("/servicetobroker.svc/json/".length()));
            } else if (path.equals("/servicetobroker.svc")) {
                synchronized (this) {
                    // Without the Basic header, 401 tells the app that device registration is on.
                    reply(ex, setting("deviceRegistration") ? 401 : 200, "application/json", "{}");
                }
            } else if (path.equals("/registration.ashx")) {
                registration(ex);
            } else if (path.equals(DOWNLOAD)) {
                download(ex);
            } else if (path.equals(UPLOAD)) {
                upload(ex);
            } else if (path.equals("/idp/login")) {
                idpLogin(ex);
            } else if (path.equals("/forms/submit")) {
                formSubmit(ex);
            } else {
                reply(ex, 404, "text/plain", "Not found");
            }
        } catch (Exception e) {
            reply(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void json(HttpExchange ex, String method) throws IOException, JSONException {
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        synchronized (this) {
            if (setting("deviceRegistration") && !deviceKnown(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"broker\"");
                reply(ex, 401, "text/plain", "Device not registered");
                return;
            }
            JSONObject out;
            try {
                out = calls.call(method, body.trim().isEmpty() ? new JSONObject() : new JSONObject(body), ex);
            } catch (Fail f) {
                out = obj("errorInfo", obj("errorMessage", f.getMessage(), "reAuth", f.reAuth));
            } catch (JSONException | NumberFormatException e) {
                out = obj("errorInfo", obj("errorMessage", "Bad request: " + e.getMessage(), "reAuth", false));
            }
            if (Boolean.getBoolean("broker.log")) {
                System.out.println("broker: " + method + " " + body + " -> " + out);
            }
            if (out == null) {
                reply(ex, 404, "text/plain", "Unknown method " + method);
            } else {
                reply(ex, 200, "application/json; charset=utf-8", out.toString());
            }
        }
    }

    private boolean deviceKnown(String auth) throws JSONException {
        if (auth == null || !auth.startsWith("Basic ")) {
            return false;
        }
        String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        JSONArray devices = state.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            JSONObject d = devices.getJSONObject(i);
            if (pair.equals(d.getString("DeviceId") + ":" + d.getString("DeviceToken"))) {
                return true;
            }
        }
        return false;
    }

    /** The JSON probe (200 when registration is on) and the registration form post. */
    private void registration(HttpExchange ex) throws IOException, JSONException {
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        synchronized (this) {
            if (!setting("deviceRegistration")) {
                reply(ex, 404, "text/plain", "Device registration is off");
                return;
            }
            Map<String, String> form = form(body);
            if (!"requestRegistration".equals(form.get("requestType"))) {
                reply(ex, 200, "application/json", "{}");
                return;
            }
            String token = form.getOrDefault("deviceToken", "");
            if (token.isEmpty() || form.getOrDefault("username", "").isEmpty()) {
                reply(ex, 400, "text/plain", "A user name and a device token are required");
                return;
            }
            JSONArray devices = state.getJSONArray("devices");
            String id = "DEV-" + (devices.length() + 1);
            devices.put(obj("DeviceId", id, "DeviceToken", token, "UserName", form.get("username"),
                    "FirstName", form.get("firstname"), "LastName", form.get("lastname"),
                    "Email", form.get("email"), "DeviceType", form.get("deviceType")));
            reply(ex, 200, "application/json", obj("Device ID", id).toString());
        }
    }

    /** Streams a page prepared by GetScaledPageData for the session named by mobileguid. */
    private void download(HttpExchange ex) throws IOException, JSONException {
        byte[] data = null;
        synchronized (this) {
            JSONObject s = state.getJSONObject("sessions").optJSONObject(query(ex).getOrDefault("mobileguid", ""));
            JSONArray prepared = s == null ? null : s.optJSONArray("Prepared");
            if (prepared != null && prepared.length() > 0) {
                data = Base64.getDecoder().decode(prepared.getString(0));
                prepared.remove(0);
            }
        }
        if (data == null) {
            reply(ex, 404, "text/plain", "No page prepared for this session");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
        ex.getResponseBody().write(data);
    }

    /** The streamed multipart upload: keeps the file (part "0") for the session's FinishUpload. */
    private void upload(HttpExchange ex) throws IOException, JSONException {
        byte[] body = readAll(ex.getRequestBody());
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int b = type.indexOf("boundary=");
        synchronized (this) {
            JSONObject s = state.getJSONObject("sessions").optJSONObject(query(ex).getOrDefault("mobileguid", ""));
            JSONObject file = b < 0 ? null : multipartFile(body, type.substring(b + 9).replace("\"", ""));
            if (s == null || file == null) {
                reply(ex, s == null ? 401 : 400, "text/plain", s == null ? "Unknown session" : "No file part");
                return;
            }
            s.put("Upload", file);
            reply(ex, 200, "text/plain", "OK");
        }
    }

    /** Finds the first part with a file name; returns {FileName, MimeType (when sent), Data (Base64)}. */
    private static JSONObject multipartFile(byte[] body, String boundary) throws JSONException {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headEnd);
            if (headEnd < 0 || next < 0) {
                return null;
            }
            String head = new String(body, at, headEnd - at, StandardCharsets.UTF_8);
            int fn = head.indexOf("filename=\"");
            if (fn >= 0) {
                String name = head.substring(fn + 10, head.indexOf('"', fn + 10));
                String mime = null;
                for (String line : head.split("\r\n")) {
                    if (line.toLowerCase(Locale.ROOT).startsWith("content-type:")) {
                        mime = line.substring(13).trim();
                    }
                }
                byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, next);
                return obj("FileName", name, "MimeType", mime, "Data", Base64.getEncoder().encodeToString(data));
            }
            at = next + 2;
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** The IdP login page; a correct post ends on the page carrying login-authToken. */
    private void idpLogin(HttpExchange ex) throws IOException, JSONException {
        Map<String, String> form = form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
        synchronized (this) {
            if (!setting("idpLogin")) {
                reply(ex, 404, "text/plain", "IdP login is off");
                return;
            }
            String message = "";
            if ("POST".equals(ex.getRequestMethod())) {
                JSONObject u = calls.userByName(form.get("username"));
                if (u == null || !u.getString("Password").equals(form.get("password"))) {
                    message = "Invalid user name or password.";
                } else if (u.optBoolean("Locked")) {
                    message = "This account is locked.";
                } else {
                    String token = java.util.UUID.randomUUID().toString();
                    state.getJSONObject("idpTokens").put(token, u.getString("UserName"));
                    reply(ex, 200, "text/html; charset=utf-8", "<html><body><p>Signed in as " + esc(u.getString("DisplayName"))
                            + "</p><div id=\"login-authToken\" data-authtoken=\"" + token + "\"></div></body></html>");
                    return;
                }
            }
            reply(ex, 200, "text/html; charset=utf-8", "<html><body><h3>Sign in</h3><p id=\"login-error\">" + esc(message) + "</p>"
                    + "<form method=\"post\" action=\"Login\"><input id=\"login-username\" name=\"username\"><br>"
                    + "<input id=\"login-password\" name=\"password\" type=\"password\"><br>"
                    + "<input type=\"submit\" value=\"Sign in\"></form></body></html>");
        }
    }

    /** Posts from the stand-in's HTML pages (new forms, HTML custom query, workflow form). */
    private void formSubmit(HttpExchange ex) throws IOException, JSONException {
        Map<String, String> form = form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
        String cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
        int at = cookie.indexOf("BrokerSession=");
        if (!form.containsKey("mobileguid") && at >= 0) {
            form.put("mobileguid", cookie.substring(at + 14).split(";")[0].trim());
        }
        synchronized (this) {
            try {
                reply(ex, 200, "application/json", calls.formPost(form).toString());
            } catch (Fail f) {
                reply(ex, 400, "text/plain", f.getMessage());
            }
        }
    }

    // ---------------------------------------------------------------- helpers

    /** An error answered as errorInfo; reAuth tells the app to log in again. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final boolean reAuth;

        Fail(String message, boolean reAuth) {
            super(message);
            this.reAuth = reAuth;
        }
    }

    static Fail fail(String message) {
        return new Fail(message, false);
    }

    static <T> T need(T value, String message) {
        if (value == null) {
            throw fail(message);
        }
        return value;
    }

    /** A JSON object from key/value pairs; null values are left out. */
    static JSONObject obj(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) {
                o.put((String) kv[i], kv[i + 1]);
            }
        }
        return o;
    }

    /** The object in arr whose key equals id, or null. */
    static JSONObject find(JSONArray arr, String key, long id) throws JSONException {
        for (int i = 0; arr != null && i < arr.length(); i++) {
            if (arr.getJSONObject(i).optLong(key, Long.MIN_VALUE) == id) {
                return arr.getJSONObject(i);
            }
        }
        return null;
    }

    static boolean contains(JSONArray arr, long id) throws JSONException {
        for (int i = 0; arr != null && i < arr.length(); i++) {
            if (arr.getLong(i) == id) {
                return true;
            }
        }
        return false;
    }

    boolean setting(String name) throws JSONException {
        return state.getJSONObject("settings").optBoolean(name);
    }

    static Map<String, String> form(String body) {
        Map<String, String> map = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    static Map<String, String> query(HttpExchange ex) {
        String q = ex.getRequestURI().getRawQuery();
        return form(q == null ? "" : q);
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    static void reply(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
