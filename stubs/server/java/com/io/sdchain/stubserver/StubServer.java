package com.io.sdchain.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Replacement server for the app: every REST endpoint of net/api2 and the market WebSocket, on
 * okhttp's MockWebServer, with its state in memory. Every answer is HTTP 200 with the envelope
 * {code, message, data}. Codes that a real server would send by SMS or email, and captcha answers,
 * go to an outbox that GET /stub/codes?to=... and {@link #lastCode(String)} read, and to the log.
 *
 * Run: {@code java ... com.io.sdchain.stubserver.StubServer [port]} (default 8080, 127.0.0.1);
 * reference data comes from stubs/server/seed.json (or the system property stubserver.seed).
 * Stub-only endpoints (no token): GET stub/codes?to=, stub/user (userName, password[, area]),
 * stub/fund (address, value[, currency[, issuer]]), stub/price (cny[, usd]),
 * stub/release (versionCode[, minVersionCode, desc, url]), stub/news (title, content[, type]),
 * stub/legacy_wallet (userName, account, password, secret[, walletName, isDefault]), stub/feedback
 * (the suggestions filed, with their pictures).
 */
public final class StubServer {

    /** MockWebServer logs every request; kept here so that its level stays set. */
    private static final Logger MOCK_LOG = Logger.getLogger(MockWebServer.class.getName());
    final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    /** Guards all state: one request at a time changes it. */
    final Object lock = new Object();
    final JsonObject seed;
    final Users users;
    final Wallets wallets;
    final Catalog catalog;
    final Ledger ledger;
    private final Map<String, Function<Call, Object>> routes = new HashMap<>();
    private final List<Map<String, Object>> outbox = new ArrayList<>();
    private final MockWebServer http = new MockWebServer();

    public StubServer() {
        this(loadSeed());
    }

    StubServer(JsonObject seed) {
        this.seed = seed;
        catalog = new Catalog(this);
        users = new Users(this);
        wallets = new Wallets(this);
        ledger = new Ledger(this);
        route("stub/codes", c -> codes(c.get("to")));
        route("stub/user", c -> users.create(c.need("userName"), c.need("password"), c.get("area")).id);
        route("stub/fund", c -> ledger.fund(c, c.need("address"), c.get("currency"), c.get("issuer"), c.need("value")));
    }

    void route(String path, Function<Call, Object> handler) {
        routes.put(path, handler);
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(server.url());
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static StubServer startNew() {
        try {
            return new StubServer().start(0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public StubServer start(int port) throws IOException {
        http.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return handle(request);
            }
        });
        MOCK_LOG.setLevel(Level.WARNING);
        http.start(InetAddress.getByName("127.0.0.1"), port);
        return this;
    }

    /** Base URL, e.g. http://127.0.0.1:8080/ (the app's sdchain.server setting). */
    public String url() {
        return "http://127.0.0.1:" + http.getPort() + "/";
    }

    public void shutdown() {
        try {
            http.shutdown();
        } catch (IOException ignored) {
            // already stopped
        }
    }

    /** The last code sent to a phone number or email address, or the answer of a captcha (to = machineId). */
    public String lastCode(String to) {
        List<Map<String, Object>> list = codes(to);
        return list.isEmpty() ? null : (String) list.get(0).get("code");
    }

    /** Creates a user directly (a phone number, or an email address when it has '@'); returns its id. */
    public String addUser(String userName, String password) {
        synchronized (lock) {
            return users.create(userName, password, "86").id;
        }
    }

    /** Pays SDA from the genesis account, or a token from its issuer, to an address (the faucet). */
    public void fund(String address, String currency, String value) {
        synchronized (lock) {
            ledger.fund(new Call(this, null), address, currency, "", value);
        }
    }

    /** Current value of a balance: SDA, or a token of the catalogue; null when there is none. */
    public String balance(String address, String currency) {
        synchronized (lock) {
            return ledger.balance(address, currency);
        }
    }

    void deliver(String kind, String to, String code, String about) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("to", to);
        m.put("kind", kind);
        m.put("code", code);
        m.put("about", about);
        m.put("time", System.currentTimeMillis());
        synchronized (outbox) {
            outbox.add(0, m);
        }
        log(kind + " to " + to + ": " + code + " (" + about + ")");
    }

    List<Map<String, Object>> codes(String to) {
        List<Map<String, Object>> out = new ArrayList<>();
        synchronized (outbox) {
            for (Map<String, Object> m : outbox) {
                if (to == null || to.isEmpty() || to.equalsIgnoreCase((String) m.get("to"))) out.add(m);
            }
        }
        return out;
    }

    static void log(String line) {
        System.out.println("[stub] " + line);
    }

    private MockResponse handle(RecordedRequest request) {
        try {
            while (http.takeRequest(0, TimeUnit.MILLISECONDS) != null) {
                // MockWebServer keeps every request; drop them
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        String path = request.getRequestUrl().encodedPath().substring(1);
        if (path.startsWith("ws/order/market/")) {
            return ledger.upgrade(path);
        }
        if (path.startsWith("static/currency/") || path.startsWith("upload/")) {
            byte[] bytes = path.startsWith("upload/") ? users.upload(path) : catalog.icon(path);
            if (bytes == null) return new MockResponse().setResponseCode(404);
            // Icons are PNG; uploads are what the app sent (labelled image/jpeg), so their bytes tell.
            boolean png = bytes.length > 3 && new String(bytes, 1, 3, StandardCharsets.ISO_8859_1).equals("PNG");
            return new MockResponse().setHeader("Content-Type", png ? "image/png" : "image/jpeg").setBody(new Buffer().write(bytes));
        }
        Function<Call, Object> handler = routes.get(path);
        Call c = new Call(this, request);
        String code = "success";
        String message;
        Object data;
        try {
            if (handler == null) {
                throw new Fail("fail_not_found", "No such endpoint: " + path);
            }
            synchronized (lock) {
                if (!path.contains("/noauth/") && !path.startsWith("stub/")) {
                    c.checkOwner();
                }
                data = handler.apply(c);
            }
            message = c.message != null ? c.message : c.t("success", "成功");
        } catch (Fail f) {
            code = f.code;
            message = f.getMessage();
            data = null;
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = "fail_server";
            message = String.valueOf(e);
            data = null;
        }
        log(request.getMethod() + " " + path + " -> " + code + ("success".equals(code) ? "" : " " + message));
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("code", code);
        body.put("message", message);
        body.put("data", data);
        return new MockResponse().setResponseCode(handler == null ? 404 : 200)
                .setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(body));
    }

    private static JsonObject loadSeed() {
        String path = System.getProperty("stubserver.seed");
        File file = path != null ? new File(path) : null;
        for (File dir = new File("").getAbsoluteFile(); file == null && dir != null; dir = dir.getParentFile()) {
            File f = new File(dir, "stubs/server/seed.json");
            if (f.isFile()) file = f;
        }
        try {
            if (file == null) throw new IOException("stubs/server/seed.json not found");
            return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An error answer: any code but "success", with a message the app shows. */
    static final class Fail extends RuntimeException {
        final String code;

        Fail(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One request: its merged query and form parameters, caller and language. */
    static final class Call {
        final StubServer s;
        final RecordedRequest request;
        final Map<String, String> params = new HashMap<>();
        final String token;
        String message;
        private Users.User user;

        Call(StubServer s, RecordedRequest request) {
            this.s = s;
            this.request = request;
            if (request == null) {
                token = "";
                return;
            }
            HttpUrl url = request.getRequestUrl();
            for (String name : url.queryParameterNames()) params.put(name, url.queryParameter(name));
            String type = request.getHeader("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                for (String pair : request.getBody().clone().readUtf8().split("&")) {
                    int eq = pair.indexOf('=');
                    if (pair.isEmpty()) continue;
                    params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
            String t = request.getHeader("apptoken");
            if (t == null) t = request.getHeader("token");
            String auth = request.getHeader("Authorization");
            if (t == null && auth != null && auth.startsWith("Bearer ")) t = auth.substring(7);
            token = t != null ? t : get("apptoken");
        }

        private static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }

        /** A parameter, "" when absent. */
        String get(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }

        String need(String name) {
            String v = get(name).trim();
            if (v.isEmpty()) throw fail("fail_param", t("Missing parameter: ", "缺少参数：") + name);
            return v;
        }

        boolean has(String name) {
            return params.containsKey(name);
        }

        /** The message in the request's language ("lang": zh, zh_tw or en). */
        String t(String en, String zh) {
            return get("lang").startsWith("zh") ? zh : en;
        }

        Fail fail(String code, String message) {
            return new Fail(code, message);
        }

        /** The user of the token; "fail_auth_check" when it is missing, unknown or revoked. */
        Users.User user() {
            if (user == null) {
                user = s.users.byToken(token);
                if (user == null) throw fail("fail_auth_check", t("Please log in again", "请重新登录"));
            }
            return user;
        }

        /** Logged-in paths: the token must be good and any user id sent must be its user's. */
        void checkOwner() {
            user();
            for (String key : new String[]{"id", "userId"}) {
                if (!get(key).isEmpty() && !get(key).equals(user().id)) {
                    throw fail("fail_user_mismatch", t("This account does not match the login", "账号与登录用户不符"));
                }
            }
        }

        /** Base URL as the caller reached it, for absolute links. */
        String base() {
            String host = request == null ? null : request.getHeader("Host");
            return host == null ? s.url() : "http://" + host + "/";
        }

        byte[] body() {
            return request.getBody().clone().readByteArray();
        }
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
