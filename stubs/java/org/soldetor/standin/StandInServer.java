/*
 * Stand-in for the SoldeTor server, for tests and the local start. The real server signs users
 * in, keeps their devices, favorites and the state channel directory, and brokers commands to the
 * users' own TV devices (tuners and DVR). This plain HTTPS server on 127.0.0.1 keeps all of that in
 * memory, seeded from stubs/standin-seed.json, and plays the devices' part too: it answers stream
 * offers with an SDP that names a generated MPEG-TS source, runs DVR commands, and serves the
 * state flags, channel logos and the published TV release manifest. A second, plain HTTP port on
 * 127.0.0.1 (setting standin.lanPort, free by default) is the LAN device's live endpoint: as the
 * JVM's HTTP proxy (pointLanUrlsHere) it answers the player's LAN live URLs, whose private hosts
 * this machine never calls, with generated live MPEG-TS for any GET under /phase22/.
 */
package org.soldetor.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {
    static final String COOKIE_NAME = "SOLDETORSESSID";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** One endpoint of the API; it runs while holding the state lock. */
    interface Endpoint {
        Reply handle(Call call) throws Exception;
    }

    /** A parsed API request: its JSON body, query, signed-in user and the cookies to set. */
    static final class Call {
        final JSONObject body;
        final Map<String, String> query;
        final String username;
        final List<String> setCookies = new ArrayList<>();

        Call(JSONObject body, Map<String, String> query, String username) {
            this.body = body;
            this.query = query;
            this.username = username;
        }
    }

    static final class Reply {
        final int status;
        final JSONObject body;

        Reply(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }

    private final HttpsServer server;
    private final HttpServer lan;
    private final ExecutorService executor;
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final String baseUrl;
    final StandInState state;
    final StandInStreams streams;
    final StandInDvr dvr;
    final StandInMedia media;

    private StandInServer(HttpsServer server, HttpServer lan, ExecutorService executor, StandInState state) {
        this.server = server;
        this.lan = lan;
        this.executor = executor;
        this.state = state;
        this.baseUrl = "https://127.0.0.1:" + server.getAddress().getPort();
        this.streams = new StandInStreams(this);
        this.dvr = new StandInDvr(this);
        this.media = new StandInMedia(this);
        endpoints.put("/api/v1/auth/login.php", this::login);
        endpoints.put("/api/v1/auth/me.php", this::me);
        endpoints.put("/api/v1/auth/remember/create.php", signedIn(this::createRememberToken));
        endpoints.put("/api/v1/auth/remember/resume.php", this::resumeRememberToken);
        endpoints.put("/api/v1/auth/remember/revoke.php", this::revokeRememberToken);
        state.register(this);
        streams.register();
        dvr.register();
    }

    /** Starts on 127.0.0.1; port 0 takes a free port. */
    public static StandInServer start(int port) {
        try {
            StandInState state = StandInState.load(System.getProperty("standin.seed", "stubs/standin-seed.json"));
            InetAddress loopback = InetAddress.getByName("127.0.0.1");
            HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, port), 0);
            HttpServer lan = HttpServer.create(new InetSocketAddress(loopback, Integer.getInteger("standin.lanPort", 0)), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "standin-server");
                thread.setDaemon(true);
                return thread;
            });
            https.setExecutor(executor);
            lan.setExecutor(executor);
            StandInServer standIn = new StandInServer(https, lan, executor, state);
            https.createContext("/", standIn::handle);
            lan.createContext("/", StandInServer::handleLan);
            https.start();
            lan.start();
            return standIn;
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        } catch (Exception exception) {
            throw new IllegalStateException("Could not start the SoldeTor stand-in: " + exception.getMessage(), exception);
        }
    }

    public String baseUrl() {
        return baseUrl;
    }

    /** The plain HTTP port that stands in for the LAN device's live endpoint. */
    public int lanProxyPort() {
        return lan.getAddress().getPort();
    }

    /** Sets the JVM's HTTP proxy to this server, so LAN URLs reach it; loopback hosts stay direct. */
    public void pointLanUrlsHere() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(lanProxyPort()));
    }

    public void stop() {
        server.stop(0);
        lan.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        int port = 8443;
        for (int index = 0; index + 1 < args.length; index++) {
            if ("--port".equals(args[index])) {
                port = Integer.parseInt(args[index + 1]);
            } else if ("--lan-port".equals(args[index])) {
                System.setProperty("standin.lanPort", args[index + 1]);
            } else if ("--session-seconds".equals(args[index])) {
                System.setProperty("standin.sessionSeconds", args[index + 1]);
            }
        }
        StandInServer standIn = start(port);
        System.out.println("SoldeTor server stand-in listening on " + standIn.baseUrl());
        System.out.println("LAN live endpoint (HTTP proxy) on port " + standIn.lanProxyPort()
                + ": run the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + standIn.lanProxyPort());
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("standin.password", "standin").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("standin.keystore", "target/standin/server.p12"))) {
            keyStore.load(input, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** A proxied GET (absolute URI) or a plain one, under /phase22/, gets live MPEG-TS. */
    private static void handleLan(HttpExchange exchange) throws IOException {
        try {
            if ("GET".equals(exchange.getRequestMethod()) && exchange.getRequestURI().getPath().startsWith("/phase22/")) {
                StandInMedia.sendLive(exchange, exchange.getRequestURI().toString());
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    void route(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
    }

    /** A missing, unknown or ended session cookie gets the 401 that starts the client's silent renewal. */
    static Endpoint signedIn(Endpoint endpoint) {
        return call -> call.username == null
                ? fail(401, "auth_required", "Authentication is required.")
                : endpoint.handle(call);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (path.startsWith("/standin/ts/") || path.startsWith("/assets/") || path.equals("/downloads/current.json")) {
                media.serve(exchange, path, query);
                return;
            }
            Endpoint endpoint = endpoints.get(path);
            if (endpoint == null) {
                send(exchange, fail(404, "not_found", "No such SoldeTor endpoint: " + path), List.of());
                return;
            }
            String requestText = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            JSONObject body;
            try {
                body = requestText.isEmpty() ? new JSONObject() : new JSONObject(requestText);
            } catch (Exception notJson) {
                send(exchange, fail(400, "invalid_json", "Request body must be a JSON object."), List.of());
                return;
            }
            Reply reply;
            Call call;
            synchronized (state) {
                call = new Call(body, query, state.sessionUser(sessionCookie(exchange)));
                reply = endpoint.handle(call);
            }
            send(exchange, reply, call.setCookies);
        } catch (Exception exception) {
            send(exchange, fail(500, "server_error", "Stand-in failure: " + exception), List.of());
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, Reply reply, List<String> cookies) throws IOException {
        byte[] bytes = reply.body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        for (String cookie : cookies) {
            exchange.getResponseHeaders().add("Set-Cookie", cookie);
        }
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private static String sessionCookie(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && COOKIE_NAME.equals(pair[0])) {
                    return pair[1];
                }
            }
        }
        return "";
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String part : rawQuery.split("&")) {
            String[] pair = part.split("=", 2);
            query.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                    pair.length == 2 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private Reply login(Call call) throws Exception {
        String username = call.body.optString("username", "").trim();
        JSONObject user = state.users.get(username);
        if (user == null || !user.optString("password").equals(call.body.optString("password", ""))) {
            return fail(401, "invalid_credentials", "Invalid username or password.");
        }
        startSession(call, username);
        return ok(json("data", json("user", state.userJson(username))));
    }

    private Reply me(Call call) throws Exception {
        if (call.username == null) {
            return ok(json("data", json("loggedIn", false)));
        }
        return ok(json("data", json("loggedIn", true, "user", state.userJson(call.username))));
    }

    private Reply createRememberToken(Call call) throws Exception {
        int days = Math.max(1, Math.min(365, call.body.optInt("remember_days", 31)));
        String token = randomHex(32);
        long expires = nowSeconds() + days * 86_400L;
        state.rememberTokens.put(token, new StandInState.RememberToken(call.username, expires));
        return ok(json("data", json("remember_token", token, "expires_at", iso(expires), "remember_days", days)));
    }

    private Reply resumeRememberToken(Call call) throws Exception {
        StandInState.RememberToken token = state.rememberTokens.get(call.body.optString("remember_token", "").trim());
        if (token == null || token.revoked || token.expiresEpochSeconds <= nowSeconds()) {
            return fail(401, "invalid_remember_token", "Stay-signed-in session is expired or revoked.");
        }
        startSession(call, token.username);
        return ok(json("data", json("session_restored", true, "loggedIn", true,
                "user", state.userJson(token.username), "expires_at", iso(token.expiresEpochSeconds))));
    }

    private Reply revokeRememberToken(Call call) throws Exception {
        StandInState.RememberToken token = state.rememberTokens.get(call.body.optString("remember_token", "").trim());
        if (token != null) {
            token.revoked = true;
        }
        return ok(json("data", json("revoked", token != null)));
    }

    private void startSession(Call call, String username) {
        String sessionId = randomHex(24);
        state.sessions.put(sessionId, username);
        state.sessionStarts.put(sessionId, nowSeconds());
        call.setCookies.add(COOKIE_NAME + "=" + sessionId + "; Path=/; Secure; HttpOnly");
    }

    static Reply ok(JSONObject body) {
        return new Reply(200, put(body, "success", true));
    }

    static Reply fail(int status, String code, String message) {
        return new Reply(status, json("success", false, "error_code", code, "error", code, "message", message));
    }

    /** Builds an object from name, value pairs. */
    static JSONObject json(Object... pairs) {
        JSONObject object = new JSONObject();
        for (int index = 0; index + 1 < pairs.length; index += 2) {
            put(object, (String) pairs[index], pairs[index + 1]);
        }
        return object;
    }

    static JSONObject put(JSONObject object, String name, Object value) {
        try {
            return object.put(name, value);
        } catch (JSONException exception) {
            throw new IllegalArgumentException(exception);
        }
    }

    static long nowSeconds() {
        return System.currentTimeMillis() / 1000L;
    }

    static String iso(long epochSeconds) {
        return Instant.ofEpochSecond(epochSeconds).toString();
    }

    static String randomHex(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        StringBuilder out = new StringBuilder(bytes * 2);
        for (byte item : value) {
            out.append(String.format("%02x", item));
        }
        return out.toString();
    }
}
