/*
 * Wraps the server's JSON API for an Android player: sign-in and stay-signed-in tokens, device and
 * channel lists, state and favorite browsing, stream sessions with signaling, and DVR commands
 * with matching status lookups. Each public method trims and checks its input, builds a JSON body,
 * and hands it to requestWithFallback or postDvrRequestJson. Those two run the OkHttp call, parse
 * the reply, may start one silent renewal through SessionRenewalCoordinator, and report through
 * succeed or fail. Replies are read loosely: most fields are tried under several keys, at the top
 * level and inside a "data" object. The only state shared between instances is the static cookie
 * store behind the shared cookie jar.
 */
package org.soldetor.player.api;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.soldetor.player.model.BrowseState;
import org.soldetor.player.model.CanonicalChannel;
import org.soldetor.player.model.Channel;
import org.soldetor.player.model.Device;
import org.soldetor.player.model.DvrCancelRequestResult;
import org.soldetor.player.model.DvrCancelStatusResult;
import org.soldetor.player.model.DvrDeleteRequestResult;
import org.soldetor.player.model.DvrDeleteStatusResult;
import org.soldetor.player.model.DvrGuideRequestResult;
import org.soldetor.player.model.DvrGuideStatusResult;
import org.soldetor.player.model.DvrRequestResult;
import org.soldetor.player.model.DvrScheduleRequestResult;
import org.soldetor.player.model.DvrScheduleStatusResult;
import org.soldetor.player.model.DvrStatusResult;

/**
 * HTTP client for the SoldeTor PHP API. Every call is asynchronous and reports through its
 * callback on the main thread. Session state is the PHP cookie in the static cookie store; the
 * session marker only decides which calls may be attempted.
 */
public final class SoldeTorApiClient {
    /**
     * Sent as client_type, together with client_platform and client_app_version. It goes in every
     * body built by clientMetadataBody and in the login, device list, channel list and device
     * stream bodies, which add the same three keys themselves.
     */
    public static final String CLIENT_TYPE = "android_webrtc";
    /**
     * Sent as client_app_version in request bodies. It is also appended to the User-Agent header
     * that both request paths set on every call, so the server sees it even on the signaling poll
     * GET, which has no body.
     */
    public static final String APP_VERSION = "0.1.32-phase25b-player-description";
    /**
     * This constant is the marker verifyCurrentSession puts into LoginResult. The text itself is
     * never sent to the server; the cookie jar carries the session. hasSessionMarker only checks
     * that the instance's marker is not blank.
     */
    public static final String SESSION_MARKER = "php_session_cookie";

    /**
     * Media type given to RequestBody.create for every POST body, in both the generic path and the
     * DVR path.
     */
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * Guards COOKIE_STORE for both jar callbacks and for clearInMemorySessionCookies. OkHttp runs
     * enqueued calls on its dispatcher threads, so several requests can save or load cookies at
     * the same moment.
     */
    private static final Object COOKIE_LOCK = new Object();
    /**
     * Static, so every SoldeTorApiClient instance shares it. Entries are keyed by URL host and
     * are only touched while holding COOKIE_LOCK.
     */
    private static final Map<String, List<Cookie>> COOKIE_STORE = new HashMap<>();
    /**
     * A single jar shared by the OkHttpClient of every instance. A cookie saved from a login
     * response made by one client is therefore sent by clients created later for the same server.
     * Cookies stay in process memory only; nothing here writes them to storage.
     */
    private static final CookieJar SESSION_COOKIE_JAR = new CookieJar() {
        // Merges incoming cookies into the list for the response host. A stored cookie with the
        // same name, domain and path is removed first. The incoming one is added back only if it
        // has not expired, so a server that expires a cookie deletes it. Example: "sid" for path
        // "/" is stored and a new "sid" for the same domain and path arrives with an expiry an
        // hour ahead; the old one is dropped and the new one added. If the new one is already past
        // its expiry, the list ends up with no "sid".
        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            // Returns before taking the lock, so a response that sets no cookies leaves the store
            // unchanged and creates no empty entry for its host.
            if (url == null || cookies == null || cookies.isEmpty()) {
                return;
            }
            synchronized (COOKIE_LOCK) {
                List<Cookie> existing = COOKIE_STORE.get(url.host());
                // The merge works on a copy. The finished list replaces the old entry in one put
                // at the end.
                List<Cookie> updated = existing == null ? new ArrayList<>() : new ArrayList<>(existing);
                for (Cookie incoming : cookies) {
                    Iterator<Cookie> iterator = updated.iterator();
                    while (iterator.hasNext()) {
                        Cookie old = iterator.next();
                        if (old.name().equals(incoming.name())
                                && old.domain().equals(incoming.domain())
                                && old.path().equals(incoming.path())) {
                            iterator.remove();
                        }
                    }
                    // OkHttp gives a cookie without Expires or Max-Age a far-future expiresAt, so
                    // ordinary session cookies pass this test. Only cookies that are already
                    // expired fail it.
                    if (incoming.expiresAt() > System.currentTimeMillis()) {
                        updated.add(incoming);
                    }
                }
                // Entries are filed under the host that sent the response, not under the cookie's
                // domain attribute. loadForRequest scans every host's list, so a cookie for a
                // parent domain is still found.
                COOKIE_STORE.put(url.host(), updated);
            }
        }

        // Scans the lists of all hosts, not only url.host(). Cookie.matches then decides by
        // domain, path and the secure flag, so a domain cookie saved from one host can go to
        // another host that the domain covers. During the scan, expired cookies are pruned from
        // every entry, so the store shrinks as requests run. A host whose list becomes empty keeps
        // its entry with an empty list.
        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            // A null URL gets an empty mutable list, never null.
            if (url == null) {
                return new ArrayList<>();
            }
            // One timestamp is taken for the whole scan, so every cookie is judged against the
            // same instant.
            long now = System.currentTimeMillis();
            List<Cookie> matching = new ArrayList<>();
            synchronized (COOKIE_LOCK) {
                for (Map.Entry<String, List<Cookie>> entry : COOKIE_STORE.entrySet()) {
                    List<Cookie> kept = new ArrayList<>();
                    for (Cookie cookie : entry.getValue()) {
                        if (cookie.expiresAt() <= now) {
                            continue;
                        }
                        kept.add(cookie);
                        if (cookie.matches(url)) {
                            matching.add(cookie);
                        }
                    }
                    // Replacing an entry's value through setValue does not change the map's
                    // structure, so this is allowed while iterating entrySet. A put inside the
                    // loop could throw ConcurrentModificationException.
                    entry.setValue(kept);
                }
            }
            return matching;
        }
    };

    /**
     * Already trimmed and stripped of trailing slashes. It is empty when none was given; login
     * then fails at once and buildUrl returns null for every other call.
     */
    private final String serverUrl;
    /**
     * Trimmed, with null stored as empty. Only hasSessionMarker reads it. It decides which calls
     * may be sent, but nothing here checks it against the cookie store.
     */
    private final String sessionMarker;
    /**
     * Each instance has its own OkHttpClient, but all of them use SESSION_COOKIE_JAR. The timeouts
     * are 15 s to connect and 20 s to read or write, and they apply to every request, the DVR path
     * included.
     */
    private final OkHttpClient httpClient;
    /**
     * Every result and error, including a validation failure found before any request is made, is
     * posted through this handler and never delivered inline. A caller therefore never receives a
     * callback before the method it called has returned.
     */
    private final Handler mainHandler;

    /**
     * Safe to call from any thread, because Looper.getMainLooper does not need a looper on the
     * current thread. The constructor does not contact the server and does not check the URL; a
     * bad URL appears as an error from the first call.
     */
    public SoldeTorApiClient(String serverUrl, String sessionMarker) {
        this.serverUrl = cleanServerUrl(serverUrl);
        this.sessionMarker = sessionMarker == null ? "" : sessionMarker.trim();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.httpClient = new OkHttpClient.Builder()
                .cookieJar(SESSION_COOKIE_JAR)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Checks the server URL, then the username, then the password, and reports only the first
     * problem. The username is trimmed but the password is sent exactly as given, so leading or
     * trailing spaces count. A successful login response is not the end: the final result comes
     * from verifyCurrentSession, which confirms the session cookie the login should have set.
     */
    public void login(String username, String password, ApiCallback<LoginResult> callback) {
        final String cleanUsername = username == null ? "" : username.trim();
        final String cleanPassword = password == null ? "" : password;
        if (serverUrl.isEmpty()) {
            fail(callback, "Server URL is required.");
            return;
        }
        if (cleanUsername.isEmpty()) {
            fail(callback, "Username is required.");
            return;
        }
        if (cleanPassword.isEmpty()) {
            fail(callback, "Password is required.");
            return;
        }

        JSONObject body = new JSONObject();
        try {
            body.put("username", cleanUsername);
            body.put("password", cleanPassword);
            body.put("client_type", CLIENT_TYPE);
            body.put("client_platform", "android");
            body.put("client_app_version", APP_VERSION);
            body.put("diagnostics_requested", true);
        } catch (JSONException exception) {
            fail(callback, "Could not build login request JSON: " + exception.getMessage());
            return;
        }

        List<String> endpoints = new ArrayList<>();
        endpoints.add("/api/v1/auth/login.php");

        // Passing false for silent renewal means the login request skips the session marker check,
        // so it can run before any marker exists. A rejected login is also never retried through
        // SessionRenewalCoordinator.
        postJsonWithFallback(endpoints, body, false, new JsonApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                if (!isSuccess(json)) {
                    fail(callback, errorMessage(json, "Login was rejected by the server."));
                    return;
                }

                // Names are resolved from the response before the session check. The display name
                // comes from user.display_name, then user.username. The username comes from
                // user.username, then the trimmed input. If both are still blank, the data-level
                // display_name and username are tried, then the username. Example: input " viewer1
                // " and a reply with no user object and no name fields give "viewer1" for both.
                JSONObject data = payloadObject(json);
                JSONObject user = data.optJSONObject("user");
                String displayName = "";
                String responseUsername = cleanUsername;
                if (user != null) {
                    displayName = firstNonEmpty(user.optString("display_name"), user.optString("username"));
                    responseUsername = firstNonEmpty(user.optString("username"), responseUsername);
                }
                displayName = firstNonEmpty(displayName, data.optString("display_name"), data.optString("username"), responseUsername);
                // These names are only fallbacks; verifyCurrentSession prefers any user object
                // returned by the session-check endpoint.
                verifyCurrentSession(responseUsername, displayName, callback);
            }

            @Override
            public void onError(String message) {
                fail(callback, message);
            }
        });
    }


    /**
     * Runs without the session marker check and with renewal disabled, so it depends on the cookie
     * already in the store. If the session has expired, that shows up as an HTTP error, not as a
     * renewal attempt. The returned token must not be blank.
     */
    public void createRememberToken(int rememberDays, ApiCallback<RememberTokenResult> callback) {
        JSONObject body = clientMetadataBody();
        try {
            // Zero or a negative count becomes 31: 0 gives 31, 14 stays 14. No upper limit is
            // applied here.
            body.put("remember_days", rememberDays <= 0 ? 31 : rememberDays);
        } catch (JSONException exception) {
            fail(callback, "Could not build stay-signed-in request JSON: " + exception.getMessage());
            return;
        }

        List<String> endpoints = new ArrayList<>();
        endpoints.add("/api/v1/auth/remember/create.php");

        postJsonWithFallback(endpoints, body, false, new JsonApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                if (!isSuccess(json)) {
                    fail(callback, errorMessage(json, "Could not enable Stay signed in."));
                    return;
                }

                JSONObject data = payloadObject(json);
                // Reads data first, then the top level. When the reply has no data object,
                // payloadObject returns the top-level object itself, so both lookups read the same
                // fields.
                String rememberToken = firstNonEmpty(data.optString("remember_token"), json.optString("remember_token"));
                String expiresAt = firstNonEmpty(data.optString("expires_at"), json.optString("expires_at"));
                // firstInt returns 0 when a key is missing or does not parse. If neither level has
                // a usable remember_days, returnedDays stays 0 and is passed on as 0, not replaced
                // by the requested count.
                int returnedDays = firstInt(data, "remember_days");
                if (returnedDays <= 0) {
                    returnedDays = firstInt(json, "remember_days");
                }
                // A success flag without a token is still a failure, because resumeRememberSession
                // rejects a blank token and the result could never be used.
                if (rememberToken.isEmpty()) {
                    fail(callback, "Stay-signed-in response did not include the opaque remember token.");
                    return;
                }
                // The username and display name are blank in this result; only
                // resumeRememberSession fills them from the reply.
                succeed(callback, new RememberTokenResult(rememberToken, expiresAt, returnedDays, "", ""));
            }

            @Override
            public void onError(String message) {
                fail(callback, message);
            }
        });
    }

    /**
     * Posts the token with renewal disabled and without the session marker check, so it can run
     * before any login in this process. The reply must report both session_restored and a
     * logged-in flag; a plain success flag is not enough.
     */
    public void resumeRememberSession(String rememberToken, ApiCallback<RememberTokenResult> callback) {
        final String cleanToken = rememberToken == null ? "" : rememberToken.trim();
        if (cleanToken.isEmpty()) {
            fail(callback, "No stay-signed-in token is available.");
            return;
        }

        JSONObject body = clientMetadataBody();
        try {
            body.put("remember_token", cleanToken);
        } catch (JSONException exception) {
            fail(callback, "Could not build stay-signed-in restore JSON: " + exception.getMessage());
            return;
        }

        List<String> endpoints = new ArrayList<>();
        endpoints.add("/api/v1/auth/remember/resume.php");

        postJsonWithFallback(endpoints, body, false, new JsonApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                if (!isSuccess(json)) {
                    fail(callback, errorMessage(json, "Stay-signed-in session could not be restored."));
                    return;
                }

                JSONObject data = payloadObject(json);
                boolean sessionRestored = data.optBoolean("session_restored", json.optBoolean("session_restored", false));
                // The logged-in flag is looked up in this order: data.loggedIn, data.loggedin,
                // top-level loggedIn, top-level loggedin. The first key present decides; if none
                // is present the flag is false.
                boolean loggedIn = data.optBoolean("loggedIn", data.optBoolean("loggedin", json.optBoolean("loggedIn", json.optBoolean("loggedin", false))));
                if (!sessionRestored || !loggedIn) {
                    fail(callback, "Server did not confirm the restored PHP session.");
                    return;
                }

                JSONObject user = data.optJSONObject("user");
                if (user == null) {
                    user = json.optJSONObject("user");
                }
                String username = user == null ? "" : firstNonEmpty(user.optString("username"));
                String displayName = user == null ? "" : firstNonEmpty(user.optString("display_name"), user.optString("username"));
                String expiresAt = firstNonEmpty(data.optString("expires_at"), json.optString("expires_at"));
                // The result carries the token that was passed in, not one from the reply, and its
                // day count is fixed at 31 because the resume reply is not read for one.
                succeed(callback, new RememberTokenResult(cleanToken, expiresAt, 31, username, displayName));
            }

            @Override
            public void onError(String message) {
                fail(callback, message);
            }
        });
    }

    /**
     * A blank or null token succeeds at once with TRUE and sends no request. A reply whose success
     * check fails is reported as an error, not as FALSE, so the callback only ever receives TRUE.
     */
    public void revokeRememberToken(String rememberToken, ApiCallback<Boolean> callback) {
        final String cleanToken = rememberToken == null ? "" : rememberToken.trim();
        if (cleanToken.isEmpty()) {
            succeed(callback, Boolean.TRUE);
            return;
        }

        JSONObject body = clientMetadataBody();
        try {
            body.put("remember_token", cleanToken);
        } catch (JSONException exception) {
            fail(callback, "Could not build sign-out token revocation JSON: " + exception.getMessage());
            return;
        }

        List<String> endpoints = new ArrayList<>();
        endpoints.add("/api/v1/auth/remember/revoke.php");

        postJsonWithFallback(endpoints, body, false, new JsonApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                if (!isSuccess(json)) {
                    fail(callback, errorMessage(json, "Persistent session token revocation failed."));
                    return;
                }
                succeed(callback, Boolean.TRUE);
            }

            @Override
            public void onError(String message) {
                fail(callback, message);
            }
        });
    }

    /**
     * Empties the store for every host and every instance. It does not touch the session markers
     * of existing clients, so hasSessionMarker still passes and later calls are sent without a
     * cookie.
     */
    public static void clearInMemorySessionCookies() {
        synchronized (COOKIE_LOCK) {
            COOKIE_STORE.clear();
        }
    }

    /**
     * The device id must be a positive integer string. The recording UUID must be 32 hex digits
     * with no hyphens after lowercasing, so upper-case hex is accepted but a hyphenated UUID is
     * not. This goes through the generic POST path with renewal allowed, not postDvrRequestJson,
     * so an HTTP 409 here is an error.
     */
    public void requestDvrPlayback(String deviceId, String recordingUuid, ApiCallback<StreamSessionResult> callback) {
        if (!hasSessionMarker()) {
            fail(callback, "Not logged in. Missing SoldeTor session marker.");
            return;
        }
        final String cleanDeviceId = deviceId == null ? "" : deviceId.trim();
        final String cleanRecordingUuid = recordingUuid == null ? "" : recordingUuid.trim().toLowerCase(Locale.US);
        if (!isPositiveIntegerString(cleanDeviceId)) {
            fail(callback, "A valid owned device_id is required for DVR playback.");
            return;
        }
        if (!cleanRecordingUuid.matches("^[0-9a-f]{32}$")) {
            fail(callback, "A valid DVR recording UUID is required for playback.");
            return;
        }

        JSONObject body = clientMetadataBody();
        try {
            // Long.parseLong can still throw for an id too long for a long, such as twenty digits,
            // even though the digit check passed. The broad catch turns that into a request-build
            // error.
            body.put("device_id", Long.parseLong(cleanDeviceId));
            body.put("recording_uuid", cleanRecordingUuid);
            body.put("requested_transport", "direct_passthrough");
        } catch (Exception exception) {
            fail(callback, "Could not build DVR playback request JSON: " + exception.getMessage());
            return;
        }

        List<String> endpoints = new ArrayList<>();
        endpoints.add("/api/v1/user/dvr/request-playback.php");
        postJsonWithFallback(endpoints, body, true, new JsonApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                if (!isSuccess(json)) {
                    fail(callback, errorMessage(json, "DVR playback authorization was rejected by the server."));
                    return;
                }
                JSONObject data = payloadObject(json);
                JSONObject session = data.optJSONObject("stream_session");
                if (session == null) {
                    session = json.optJSONObject("stream_session");
                }
                if (session == null) {
                    fail(callback, "DVR playback response did not include stream_session.");
                    return;
                }
                String streamSessionUuid = firstNonEmpty(session.optString("stream_session_uuid"), data.optString("stream_session_uuid"), json.optString("stream_session_uuid"));
                if (streamSessionUuid.isEmpty()) {
                    fail(callback, "DVR playback response did not include stream_session_uuid.");
                    return;
                }
                // The status defaults to "authorized" when the session has none, and ttl is 0 when
                // missing. The four source-selection counts are fixed at 1, 0, 1 and 1 and are not
                // read from the reply.
                succeed(callback, new StreamSessionResult(
                        firstNonEmpty(session.optString("stream_session_id"), data.optString("stream_session_id"), json.optString("stream_session_id")),
                        streamSessionUuid,
                        firstNonEmpty(session.optString("status"), "authorized"),
                        firstNonEmpty(session.optString("expires_at")),
                        firstInt(session, "ttl_seconds"),
                        data.optBoolean("stream_token_present", json.optBoolean("stream_token_present", false)),
                        1,
                        0,
                        1,
                        1));
            }

            @Override
            public void onError(String message) {
                fail(callback, message);
            }
        });
    }

    /**
     * Same as passing an empty device id, which leaves device_id out of the body.
     */
    public void requestDvrInventory(ApiCallback<DvrRequestResult> callback) {
        requestDvrInventory("", callback);
    }

    /**
     * The device id is optional, but if given it must be a positive integer string. The request
     * goes through postDvrRequestJson to the inventory endpoint, so a 409 reply reaches
     * DvrRequestResult.fromJson just like a 2xx. No isSuccess check is made here; a null from
     * fromJson is the only thing treated as an unusable reply.
     */
    public void requestDvrInventory(String deviceId, ApiCallback<DvrRequestResult> callback) {
        if (!hasSessionMarker()) {
            fail(callback, "Not logged in. Missing SoldeTor session marker.");
            return;
        }

        final String cleanDeviceId = deviceId == null ? "" : deviceId.trim();
        if (!cleanDeviceId.isEmpty() && !isPositiveIntegerString(cleanDeviceId)) {
            fail(callback, "device_id must be a positive integer.");
            return;
        }

        JSONObject body = clientMetadataBody();
        try {
            if (!cleanDeviceId.isEmpty()) {
                body.put("device_id", Long.parseLong(cleanDeviceId));
            }
        } catch (Exception exception) {
            fail(callback, "Could not build DVR inventory request JSON: " + exception.getMessage());
            return;
        }

        postDvrRequestJson(body, false, new JsonApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                DvrRequestResult result = DvrRequestResult.fromJson(json);
                if (result == null) {
                    fail(callback, "DVR request response could not be interpreted.");
                    return;
                }
                succeed(callback, result);
            }

            @Override
            public void onError(String message) {
                fail(callback, message);
            }
        });
    }

    /**
     * The command UUID must be in hyphenated 8-4-4-4-12 form, with a version digit 1 to 5 and a
     * variant digit of 8, 9, a or b. Input is lowercased first, so upper case passes; a bare
     * 32-hex string fails. Unlike the request calls, status calls use the generic path with
     * renewal allowed, so a 409 here is an HTTP error, not a result.
     */
    public void fetchDvrInventoryStatus(String commandUuid, ApiCallback<DvrStatusResult> callback) {
        if (!hasSessionMarker()) {
            fail(callback, "Not logged in. Missing SoldeTor session marker.");
            return;
        }

        final String cleanCommandUuid = commandUuid == null ? "" : commandUuid.trim().toLowerCase(Locale.US);
        if (!cleanCommandUuid.matches("^[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$")) {
            fail(callback, "A valid DVR command UUID is required.");
            return;
        }

        JSONObject body = clientMetadataBody();
        try {
            body.put("command_uuid", cleanCommandUuid);
            body.put("wait_seconds", 0);
        } catch (JSONException exception) {
            fail(callback, "Could not build DVR status request JSON: " + exception.getMessage());
            return;
        }

        List<String> endpoints = new ArrayList<>();
        endpoints.add("/api/v1/user/dvr/inventory-status.php");

        postJsonWithFallback(endpoints, body, true, new JsonApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                DvrStatusResult result = DvrStatusResult.fromJson(json);
                if (result == null) {
                    fail(callback, "DVR status response could not be interpreted.");
                    return;
                }
                succeed(callback, result);
            }

            @Override
            public void onError(String message) {
                fail(callback, message);
            }
        });
    }

    /**
     * Window hours are clamped to 1 through 24: 0 or -5 gives 1, 6 stays 6, 48 gives 24. The
     * device id is optional, as for inventory.
     */
    public void requestDvrGuide(String deviceId, int windowHours, ApiCallback<DvrGuideRequestResult> callback) {
        if (!hasSessionMarker()) {
            fail(callback, "Not logged in. Missing SoldeTor session marker.");
            return;
        }

        final String cleanDeviceId = deviceId == null ? "" : deviceId.trim();
        if (!cleanDeviceId.isEmpty() && !isPositiveIntegerString(cleanDeviceId)) {
            fail(callback, "device_id must be a positive integer.");
            return;
        }

        final int safeWindowHours = Math.max(1, Math.min(24, windowHours));
        JSONObject body = clientMetadataBody();
        try {
            if (!cleanDeviceId.isEmpty()) {
                body.put("device_id", Long.parseLong(cleanDeviceId));
            }
            body.put("window_hours", safeWindowHours);
        } catch (Exception exception) {
            fail(callback, "Could not build DVR guide request JSON: " + exception.getMessage());
            return;
        }

        // Goes through postDvrRequestJson with the guide endpoint, so the same 2xx-or-409 handling
        // and single renewal apply.
        postDvrRequestJson("/api/v1/user/dvr/request-guide.php", body, false, new JsonApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                DvrGuideRequestResult result = DvrGuideRequestResult.fromJson(json);
                if (result == null) {
                    fail(callback, "DVR guide request response could not be interpreted.");
                    return;
                }
                succeed(callback, result);
            }

            @Override
            public void onError(String message) {
                fail(callback, message);
            }
        });
    }

    /**
     * Uses the same UUID rule as the inventory status call; only the error text and the parser
     * differ.
     */
    public void fetchDvrGuideStatus(String commandUuid, ApiCallback<DvrGuideStatusResult> callback) {
        if (!hasSessionMarker()) {
            fail(callback, "Not logged in. Missing SoldeTor session marker.");
            return;
        }

        final String cleanCommandUuid = commandUuid == null ? "" : commandUuid.trim().toLowerCase(Locale.US);
        if (!cleanCommandUuid.matches("^[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$")) {
            fail(callback, "A valid DVR guide command UUID is required.");
            return;
        }

        JSONObject body = clientMetadataBody();
        try {
            body.put("command_uuid", cleanCommandUuid);
            body.put("wait_seconds", 0);
        } catch (JSONException exception) {
            fail(callback, "Could not build DVR guide status request JSON: " + exception.getMessage());
            return;
        }

        List<String> endpoints = new ArrayList<>();
        endpoints.add("/api/v1/user/dvr/guide-status.php");

        postJsonWithFallback(endpoints, body, true, new JsonApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                DvrGuideStatusResult result = DvrGuideStatusResult.fromJson(json);
                if (result == null) {
                    fail(callback, "DVR guide status response could not be interpreted.");
                    return;
                }
                succeed(callback, result);
            }

            @Override
            public void onError(String message) {
                fail(callback, message);
            }
        });
    }

    /**
     * The device id must be a positive integer string. The event id must be digits only (leading
     * zeros allowed), parse as a long, and lie between 1 and 4294967295, the largest unsigned
     * 32-bit value. Examples: "4294967296" and "0" are rejected, while "0042" is accepted.
     */
    public void requestDvrSchedule(String deviceId, String eventId, ApiCallback<DvrScheduleRequestResult> callback) {
        if (!hasSessionMarker()) {
            fail(callback, "Not logged in. Missing SoldeTor session marker.");
            return;
        }

        final String cleanDeviceId = deviceId == null ? "" : deviceId.trim();
        final String cleanEventId = eventId == null ? "" : eventId.trim();
        if (!isPositiveIntegerString(cleanDeviceId)) {
            fail(callback, "A valid owned device_id is required for DVR scheduling.");
            return;
        }
        if (!cleanEventId.matches("^[0-9]+$")) {
            fail(callback, "A valid Guide event_id is required for DVR scheduling.");
            return;
        }
        final long numericEventId;
        try {
            numericEventId = Long.parseLong(cleanEventId);
        } catch (Exception exception) {
            fail(callback, "A valid Guide event_id is required for DVR scheduling.");
            return;
        }
        if (numericEventId <= 0L || numericEventId > 4_294_967_295L) {
            fail(callback, "A valid Guide event_id is required for DVR scheduling.");
            return;
        }

        JSONObject body = clientMetadataBody();
        try {
            body.put("device_id", Long.parseLong(cleanDeviceId));
            // event_id is sent as the trimmed digit string, leading zeros included, while
            // device_id is sent as a number.
            body.put("event_id", cleanEventId);
        } catch (Exception exception) {
            fail(callback, "Could not build DVR schedule request JSON: " + exception.getMessage());
            return;
        }

        postDvrRequestJson("/api/v1/user/dvr/request-schedule.php", body, false, new JsonApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                DvrScheduleRequestResult result = DvrScheduleRequestResult.fromJson(json);
                if (result == null) {
                    fail(callback, "DVR schedule request response could not be interpreted.");
                    return;
                }
                succeed(callback, result);
            }

            @Override
            public void onError(String message) {
                fail(callback, message);
            }
        });
    }

    /**
     * Same UUID rule and generic path as the other DVR status calls.
     */
    public void fetchDvrScheduleStatus(String commandUuid, ApiCallback<DvrScheduleStatusResult> callback) {
        if (!hasSessionMarker()) {
            fail(callback, "Not logged in. Missing SoldeTor session marker.");
            return;
        }

        final String cleanCommandUuid = commandUuid == null ? "" : commandUuid.trim().toLowerCase(Locale.US);
        if (!cleanCommandUuid.matches("^[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$")) {
            fail(callback, "A valid DVR schedule command UUID is required.");
            return;
        }

        JSONObject body = clientMetadataBody();
        try {
            body.put("command_uuid", cleanCommandUuid);
            body.put("wait_seconds", 0);
        } catch (JSONException exception) {
            fail(callback, "Could not build DVR schedule status request JSON: " + exception.getMessage());
            return;
        }

        List<String> endpoints = new ArrayList<>();
        endpoints.add("/api/v1/user/dvr/schedule-status.php");
        postJsonWithFallback(endpoints, body, true, new JsonApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                DvrScheduleStatusResult result = DvrScheduleStatusResult.fromJson(json);
                if (result == null) {
                    fail(callback, "DVR schedule status response could not be interpreted.");
                    return;
                }
                succeed(callback, result);
            }

            @Override
            public void onError(String message) {
                fail(callback, message);
            }
        });
    }

    /**
     * Passes a blank recording UUID, because requestDvrCancel accepts exactly one non-blank
     * selector.
     */
    public void requestDvrCancelByEvent(String deviceId, String eventId, ApiCallback<DvrCancelRequestResult> callback) {
        requestDvrCancel(deviceId, eventId, "", callback);
    }

    /**
     * Passes a blank event id, so the recording UUID is the single selector.
     */
    public void requestDvrCancelByRecording(String deviceId, String recordingUuid, ApiCallback<DvrCancelRequestResult> callback) {
        requestDvrCancel(deviceId, "", recordingUuid, callback);
    }

    /**
     * Checks the device id first, then the selector count, then the chosen selector. useEvent ==
     * useRecording is true both when neither selector is given and when both are, so both cases
     * are rejected. Event ids follow the same 1 to 4294967295 rule as scheduling; the recording
     * UUID must be 32 hex digits with no hyphens. The body holds device_id and exactly one
     * selector.
     */
    private void requestDvrCancel(String deviceId,
                                  String eventId,
                                  String recordingUuid,
                                  ApiCallback<DvrCancelRequestResult> callback) {
        if (!hasSessionMarker()) {
            fail(callback, "Not logged in. Missing SoldeTor session marker.");
            return;
        }

        final String cleanDeviceId = deviceId == null ? "" : deviceId.trim();
        final String cleanEventId = eventId == null ? "" : eventId.trim();
        final String cleanRecordingUuid = recordingUuid == null
                ? "" : recordingUuid.trim().toLowerCase(Locale.US);

        if (!isPositiveIntegerString(cleanDeviceId)) {
            fail(callback, "A valid owned device_id is required for DVR cancellation.");
            return;
        }

        final boolean useEvent = !cleanEventId.isEmpty();
        final boolean useRecording = !cleanRecordingUuid.isEmpty();
        if (useEvent == useRecording) {
            fail(callback, "Exactly one scheduled DVR selector is required for cancellation.");
            return;
        }

        if (useEvent) {
            if (!cleanEventId.matches("^[0-9]+$")) {
                fail(callback, "A valid Guide event_id is required for DVR cancellation.");
                return;
            }
            try {
                final long numericEventId = Long.parseLong(cleanEventId);
                if (numericEventId <= 0L || numericEventId > 4_294_967_295L) {
                    fail(callback, "A valid Guide event_id is required for DVR cancellation.");
                    return;
                }
            } catch (Exception exception) {
                fail(callback, "A valid Guide event_id is required for DVR cancellation.");
                return;
            }
        }

        if (useRecording && !cleanRecordingUuid.matches("^[0-9a-f]{32}$")) {
            fail(callback, "A valid scheduled DVR recording UUID is required for cancellation.");
            return;
        }

        JSONObject body = clientMetadataBody();
        try {
            body.put("device_id", Long.parseLong(cleanDeviceId));
            if (useEvent) {
                body.put("event_id", cleanEventId);
            } else {
                body.put("recording_uuid", cleanRecordingUuid);
            }
        } catch (Exception exception) {
            fail(callback, "Could not build DVR cancellation request JSON: " + exception.getMessage());
            return;
        }

        postDvrRequestJson("/api/v1/user/dvr/request-cancel.php", body, false, new JsonApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                DvrCancelRequestResult result = DvrCancelRequestResult.fromJson(json);
                if (result == null) {
                    fail(callback, "DVR cancellation request response could not be interpreted.");
                    return;
                }
                succeed(callback, result);
            }

            @Override
            public void onError(String message) {
                fail(callback, message);
            }
        });
    }

    /**
     * Same UUID rule and generic path as the other DVR status calls.
     */
    public void fetchDvrCancelStatus(String commandUuid, ApiCallback<DvrCancelStatusResult> callback) {
        if (!hasSessionMarker()) {
            fail(callback, "Not logged in. Missing SoldeTor session marker.");
            return;
        }

        final String cleanCommandUuid = commandUuid == null ? "" : commandUuid.trim().toLowerCase(Locale.US);
        if (!cleanCommandUuid.matches("^[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$")) {
            fail(callback, "A valid DVR cancellation command UUID is required.");
            return;
        }

        JSONObject body = clientMetadataBody();
        try {
            body.put("command_uuid", cleanCommandUuid);
            body.put("wait_seconds", 0);
        } catch (JSONException exception) {
            fail(callback, "Could not build DVR cancellation status request JSON: " + exception.getMessage());
            return;
        }

        List<String> endpoints = new ArrayList<>();
        endpoints.add("/api/v1/user/dvr/cancel-status.php");
        postJsonWithFallback(endpoints, body, true, new JsonApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                DvrCancelStatusResult result = DvrCancelStatusResult.fromJson(json);
                if (result == null) {
                    fail(callback, "DVR cancellation status response could not be interpreted.");
                    return;
                }
                succeed(callback, result);
            }

            @Override
            public void onError(String message) {
                fail(callback, message);
            }
        });
    }

    /**
     * The device id must be a positive integer string and the recording UUID 32 hex digits after
     * lowercasing. The body always carries confirm_delete true; this method adds no confirmation
     * step of its own.
     */
    public void requestDvrDeleteRecording(String deviceId, String recordingUuid, ApiCallback<DvrDeleteRequestResult> callback) {
        if (!hasSessionMarker()) {
            fail(callback, "Not logged in. Missing SoldeTor session marker.");
            return;
        }

        final String cleanDeviceId = deviceId == null ? "" : deviceId.trim();
        final String cleanRecordingUuid = recordingUuid == null ? "" : recordingUuid.trim().toLowerCase(Locale.US);
        if (!isPositiveIntegerString(cleanDeviceId)) {
            fail(callback, "A valid owned device_id is required for DVR deletion.");
            return;
        }
        if (!cleanRecordingUuid.matches("^[0-9a-f]{32}$")) {
            fail(callback, "A valid finished DVR recording UUID is required for deletion.");
            return;
        }

        JSONObject body = clientMetadataBody();
        try {
            body.put("device_id", Long.parseLong(cleanDeviceId));
            body.put("recording_uuid", cleanRecordingUuid);
            body.put("confirm_delete", true);
        } catch (Exception exception) {
            fail(callback, "Could not build DVR deletion request JSON: " + exception.getMessage());
            return;
        }

        postDvrRequestJson("/api/v1/user/dvr/request-delete.php", body, false, new JsonApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                DvrDeleteRequestResult result = DvrDeleteRequestResult.fromJson(json);
                if (result == null) {
                    fail(callback, "DVR deletion request response could not be interpreted.");
                    return;
                }
                succeed(callback, result);
            }

            @Override
            public void onError(String message) {
                fail(callback, message);
            }
        });
    }

    /**
     * Same UUID rule and generic path as the other DVR status calls.
     */
    public void fetchDvrDeleteStatus(String commandUuid, ApiCallback<DvrDeleteStatusResult> callback) {
        if (!hasSessionMarker()) {
            fail(callback, "Not logged in. Missing SoldeTor session marker.");
            return;
        }

        final String cleanCommandUuid = commandUuid == null ? "" : commandUuid.trim().toLowerCase(Locale.US);
        if (!cleanCommandUuid.matches("^[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$")) {
            fail(callback, "A valid DVR deletion command UUID is required.");
            return;
        }

        JSONObject body = clientMetadataBody();
        try {
            body.put("command_uuid", cleanCommandUuid);
            body.put("wait_seconds", 0);
        } catch (JSONException exception) {
            fail(callback, "Could not build DVR deletion status request JSON: " + exception.getMessage());
            return;
        }

        List<String> endpoints = new ArrayList<>();
        endpoints.add("/api/v1/user/dvr/delete-status.php");
        postJsonWithFallback(endpoints, body, true, new JsonApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                DvrDeleteStatusResult result = DvrDeleteStatusResult.fromJson(json);
                if (result == null) {
                    fail(callback, "DVR deletion status response could not be interpreted.");
                    return;
                }
                succeed(callback, result);
            }

            @Override
            public void onError(String message) {
                fail(callback, message);
            }
        });
    }

    /**
     * Posts an empty object to the session-check endpoint with renewal disabled. Both isSuccess
     * and a logged-in flag must hold; isSuccess itself can pass on loggedIn alone when no success
     * or ok key is present. Names returned here override those from the login reply. A transport
     * or HTTP failure is reported with a prefix saying login itself succeeded.
     */
    private void verifyCurrentSession(String expectedUsername, String fallbackDisplayName, ApiCallback<LoginResult> callback) {
        List<String> endpoints = new ArrayList<>();
        endpoints.add("/api/v1/auth/me.php");

        postJsonWithFallback(endpoints, new JSONObject(), false, new JsonApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                JSONObject data = payloadObject(json);
                boolean loggedIn = data.optBoolean(
                        "loggedIn",
                        data.optBoolean("loggedin", json.optBoolean("loggedIn", json.optBoolean("loggedin", false)))
                );

                if (!isSuccess(json) || !loggedIn) {
                    fail(callback, "Login response succeeded, but /api/v1/auth/me.php did not confirm the PHP session cookie.");
                    return;
                }

                JSONObject user = data.optJSONObject("user");
                String username = expectedUsername;
                String displayName = fallbackDisplayName;
                if (user != null) {
                    username = firstNonEmpty(user.optString("username"), username);
                    displayName = firstNonEmpty(user.optString("display_name"), user.optString("username"), displayName);
                }

                // The result carries the cleaned server URL, the SESSION_MARKER constant and a
                // fixed verification label, not anything read from the reply.
                succeed(callback, new LoginResult(
                        serverUrl,
                        username,
                        SESSION_MARKER,
                        displayName,
                        "session_cookie_verified"
                ));
            }

            @Override
            public void onError(String message) {
                fail(callback, "Login succeeded, but session verification failed: " + message);
            }
        });
    }

    /**
     * Sends include_revoked false and the client metadata. With renewal allowed, an expired
     * session can be renewed once before the list is read. An empty array gives an empty list and
     * a success.
     */
    public void fetchDevices(ApiCallback<List<Device>> callback) {
        if (!hasSessionMarker()) {
            fail(callback, "Not logged in. Missing SoldeTor session marker.");
            return;
        }

        JSONObject body = new JSONObject();
        try {
            body.put("include_revoked", false);
            body.put("client_type", CLIENT_TYPE);
            body.put("client_platform", "android");
            body.put("client_app_version", APP_VERSION);
        } catch (JSONException exception) {
            fail(callback, "Could not build device request JSON: " + exception.getMessage());
            return;
        }

        List<String> endpoints = new ArrayList<>();
        endpoints.add("/api/v1/user/devices/list.php");

        postJsonWithFallback(endpoints, body, true, new JsonApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                if (!isSuccess(json)) {
                    fail(callback, errorMessage(json, "Device list was rejected by the server."));
                    return;
                }

                // Looks for the list under devices, items, entries, or a top-level array named
                // data, then under the same names inside a data object; the first array found
                // wins.
                JSONArray devicesJson = firstArray(json, "devices", "items", "entries", "data");
                if (devicesJson == null) {
                    fail(callback, "Device response did not include a devices array.");
                    return;
                }

                List<Device> devices = new ArrayList<>();
                // Entries that are not objects are skipped, and so are objects parseDevice rejects
                // for having no id. A malformed entry never fails the whole list.
                for (int index = 0; index < devicesJson.length(); index++) {
                    JSONObject item = devicesJson.optJSONObject(index);
                    if (item != null) {
                        Device device = parseDevice(item);
                        if (device != null) {
                            devices.add(device);
                        }
                    }
                }
                succeed(callback, devices);
            }

            @Override
            public void onError(String message) {
                fail(callback, message);
            }
        });
    }

    /**
     * Shorthand for the device-id-only form.
     */
    public void fetchChannels(String deviceId, ApiCallback<List<Channel>> callback) {
        fetchChannels(deviceId, "", callback);
    }

    /**
     * At least one identifier is needed; if both are given, only device_id is sent. Unlike the
     * stream and DVR calls, device_id is not checked as numeric and is sent as a string.
     */
    public void fetchChannels(String deviceId, String deviceUuid, ApiCallback<List<Channel>> callback) {
        if (!hasSessionMarker()) {
            fail(callback, "Not logged in. Missing SoldeTor session marker.");
            return;
        }

        final String cleanDeviceId = deviceId == null ? "" : deviceId.trim();
        final String cleanDeviceUuid = deviceUuid == null ? "" : deviceUuid.trim();
        if (cleanDeviceId.isEmpty() && cleanDeviceUuid.isEmpty()) {
            fail(callback, "Device ID or device UUID is required to fetch channels.");
            return;
        }

        JSONObject body = new JSONObject();
        try {
            if (!cleanDeviceId.isEmpty()) {
                body.put("device_id", cleanDeviceId);
            } else {
                body.put("device_uuid", cleanDeviceUuid);
            }
            body.put("include_deleted", false);
            body.put("include_logos", false);
            body.put("client_type", CLIENT_TYPE);
            body.put("client_platform", "android");
            body.put("client_app_version", APP_VERSION);
        } catch (JSONException exception) {
            fail(callback, "Could not build channel request JSON: " + exception.getMessage());
            return;
        }

        List<String> endpoints = new ArrayList<>();
        endpoints.add("/api/v1/user/devices/channels.php");

        postJsonWithFallback(endpoints, body, true, new JsonApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                if (!isSuccess(json)) {
                    fail(callback, errorMessage(json, "Channel list was rejected by the server."));
                    return;
                }

                JSONArray channelsJson = firstArray(json, "channels", "items", "entries", "data");
                if (channelsJson == null) {
                    fail(callback, "Channel response did not include a channels array.");
                    return;
                }

                List<Channel> channels = new ArrayList<>();
                // Entries that are not objects, and channels parseChannel rejects for lacking an
                // id or a name, are skipped without failing the list.
                for (int index = 0; index < channelsJson.length(); index++) {
                    JSONObject item = channelsJson.optJSONObject(index);
                    if (item != null) {
                        Channel channel = parseChannel(item);
                        if (channel != null) {
                            channels.add(channel);
                        }
                    }
                }
                succeed(callback, channels);
            }

            @Override
            public void onError(String message) {
                fail(callback, message);
            }
        });
    }

    /**
     * The body carries only the client metadata. Entries without a state code or name are dropped
     * by parseBrowseState.
     */
    public void fetchBrowseStates(ApiCallback<List<BrowseState>> callback) {
        if (!hasSessionMarker()) {
            fail(callback, "Not logged in. Missing SoldeTor session marker.");
            return;
        }

        JSONObject body = clientMetadataBody();

        List<String> endpoints = new ArrayList<>();
        endpoints.add("/api/v1/browse/states.php");

        postJsonWithFallback(endpoints, body, true, new JsonApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                if (!isSuccess(json)) {
                    fail(callback, errorMessage(json, "State directory request was rejected by the server."));
                    return;
                }

                JSONArray statesJson = firstArray(json, "states", "items", "entries", "data");
                if (statesJson == null) {
                    fail(callback, "State directory response did not include a states array.");
                    return;
                }

                List<BrowseState> states = new ArrayList<>();
                for (int index = 0; index < statesJson.length(); index++) {
                    JSONObject item = statesJson.optJSONObject(index);
                    if (item != null) {
                        BrowseState state = parseBrowseState(item);
                        if (state != null) {
                            states.add(state);
                        }
                    }
                }
                succeed(callback, states);
            }

            @Override
            public void onError(String message) {
                fail(callback, message);
            }
        });
    }

    /**
     * The state code is trimmed and upper-cased ("ca" becomes "CA"), but its format is not checked
     * here, unlike in requestCanonicalStreamSession. Logos and guide data are requested, and
     * parseCanonicalChannel reads them into the logo and guide objects.
     */
    public void fetchBrowseChannels(String stateCode, ApiCallback<List<CanonicalChannel>> callback) {
        if (!hasSessionMarker()) {
            fail(callback, "Not logged in. Missing SoldeTor session marker.");
            return;
        }

        final String cleanStateCode = stateCode == null ? "" : stateCode.trim().toUpperCase(Locale.US);
        if (cleanStateCode.isEmpty()) {
            fail(callback, "State code is required to browse channels.");
            return;
        }

        JSONObject body = clientMetadataBody();
        try {
            body.put("state_code", cleanStateCode);
            body.put("include_logos", true);
            body.put("include_guide", true);
        } catch (JSONException exception) {
            fail(callback, "Could not build state channel request JSON: " + exception.getMessage());
            return;
        }

        List<String> endpoints = new ArrayList<>();
        endpoints.add("/api/v1/browse/channels.php");

        postJsonWithFallback(endpoints, body, true, new JsonApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                if (!isSuccess(json)) {
                    fail(callback, errorMessage(json, "State channel directory request was rejected by the server."));
                    return;
                }

                JSONArray channelsJson = firstArray(json, "channels", "items", "entries", "data");
                if (channelsJson == null) {
                    fail(callback, "State channel directory response did not include a channels array.");
                    return;
                }

                List<CanonicalChannel> channels = new ArrayList<>();
                for (int index = 0; index < channelsJson.length(); index++) {
                    JSONObject item = channelsJson.optJSONObject(index);
                    if (item != null) {
                        CanonicalChannel channel = parseCanonicalChannel(item);
                        if (channel != null) {
                            channels.add(channel);
                        }
                    }
                }
                succeed(callback, channels);
            }

            @Override
            public void onError(String message) {
                fail(callback, message);
            }
        });
    }

    /**
     * Entries are parsed as canonical channels, so a favorite without a canonical id is dropped.
     */
    public void fetchFavorites(ApiCallback<List<CanonicalChannel>> callback) {
        if (!hasSessionMarker()) {
            fail(callback, "Not logged in. Missing SoldeTor session marker.");
            return;
        }

        List<String> endpoints = new ArrayList<>();
        endpoints.add("/api/v1/user/favorites/list.php");

        postJsonWithFallback(endpoints, clientMetadataBody(), true, new JsonApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                if (!isSuccess(json)) {
                    fail(callback, errorMessage(json, "Favorites request was rejected by the server."));
                    return;
                }

                // Checks favorites before channels, so a reply that holds both arrays yields the
                // favorites one.
                JSONArray favoritesJson = firstArray(json, "favorites", "channels", "items", "entries", "data");
                if (favoritesJson == null) {
                    fail(callback, "Favorites response did not include a favorites/channels array.");
                    return;
                }

                List<CanonicalChannel> channels = new ArrayList<>();
                for (int index = 0; index < favoritesJson.length(); index++) {
                    JSONObject item = favoritesJson.optJSONObject(index);
                    if (item != null) {
                        CanonicalChannel channel = parseCanonicalChannel(item);
                        if (channel != null) {
                            channels.add(channel);
                        }
                    }
                }
                succeed(callback, channels);
            }

            @Override
            public void onError(String message) {
                fail(callback, message);
            }
        });
    }

    /**
     * The state code is required here, though canonical playback treats it as optional. Both the
     * id and the state are sent as trimmed strings, with the state upper-cased.
     */
    public void setFavorite(String canonicalChannelId, String stateCode, boolean favorite, ApiCallback<FavoriteMutationResult> callback) {
        if (!hasSessionMarker()) {
            fail(callback, "Not logged in. Missing SoldeTor session marker.");
            return;
        }

        final String cleanCanonicalId = canonicalChannelId == null ? "" : canonicalChannelId.trim();
        final String cleanStateCode = stateCode == null ? "" : stateCode.trim().toUpperCase(Locale.US);
        if (cleanCanonicalId.isEmpty()) {
            fail(callback, "canonical_channel_id is required to update a favorite.");
            return;
        }
        if (cleanStateCode.isEmpty()) {
            fail(callback, "state_code is required to update a favorite.");
            return;
        }

        JSONObject body = clientMetadataBody();
        try {
            body.put("canonical_channel_id", cleanCanonicalId);
            body.put("state_code", cleanStateCode);
            body.put("favorite", favorite);
        } catch (JSONException exception) {
            fail(callback, "Could not build favorite request JSON: " + exception.getMessage());
            return;
        }

        List<String> endpoints = new ArrayList<>();
        endpoints.add("/api/v1/user/favorites/set.php");

        postJsonWithFallback(endpoints, body, true, new JsonApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                if (!isSuccess(json)) {
                    fail(callback, errorMessage(json, "Favorite update was rejected by the server."));
                    return;
                }

                JSONObject data = payloadObject(json);
                // The server's echo is preferred and the request values fill any gap. The favorite
                // flag comes from favorite or is_favorite through firstBoolean, defaulting to the
                // requested value. Example: a request for true answered with {"is_favorite":"0"}
                // reports false.
                succeed(callback, new FavoriteMutationResult(
                        firstNonEmpty(data.optString("canonical_channel_id"), cleanCanonicalId),
                        firstNonEmpty(data.optString("state_code"), cleanStateCode),
                        firstBoolean(data, favorite, "favorite", "is_favorite")
                ));
            }

            @Override
            public void onError(String message) {
                fail(callback, message);
            }
        });
    }

    /**
     * Shorthand with an empty exclusion list, so no exclude key is sent.
     */
    public void requestCanonicalStreamSession(String canonicalChannelId, String stateCode, String requestedTransport, ApiCallback<StreamSessionResult> callback) {
        requestCanonicalStreamSession(canonicalChannelId, stateCode, requestedTransport, new ArrayList<>(), callback);
    }

    /**
     * The canonical id is lowercased. The state is upper-cased and optional, but if given it must
     * be exactly two letters: "ny" becomes "NY" and passes, "N1" fails. A null or blank transport
     * becomes direct_passthrough; only webrtc or direct_passthrough is accepted after lowercasing,
     * so "WebRTC" passes as "webrtc".
     */
    public void requestCanonicalStreamSession(String canonicalChannelId, String stateCode, String requestedTransport, List<String> excludeStreamSessionUuids, ApiCallback<StreamSessionResult> callback) {
        if (!hasSessionMarker()) {
            fail(callback, "Not logged in. Missing SoldeTor session marker.");
            return;
        }

        final String cleanCanonicalId = canonicalChannelId == null ? "" : canonicalChannelId.trim().toLowerCase(Locale.US);
        final String cleanStateCode = stateCode == null ? "" : stateCode.trim().toUpperCase(Locale.US);
        final String cleanRequestedTransport = firstNonEmpty(requestedTransport, "direct_passthrough").trim().toLowerCase(Locale.US);

        if (cleanCanonicalId.isEmpty()) {
            fail(callback, "canonical_channel_id is required for canonical playback.");
            return;
        }
        if (!cleanStateCode.isEmpty() && !cleanStateCode.matches("^[A-Z]{2}$")) {
            fail(callback, "state_code must be a two-letter state code.");
            return;
        }
        if (!"webrtc".equals(cleanRequestedTransport) && !"direct_passthrough".equals(cleanRequestedTransport)) {
            fail(callback, "requested_transport must be webrtc or direct_passthrough.");
            return;
        }

        JSONObject body = clientMetadataBody();
        try {
            body.put("canonical_channel_id", cleanCanonicalId);
            if (!cleanStateCode.isEmpty()) {
                body.put("state_code", cleanStateCode);
            }
            body.put("requested_transport", cleanRequestedTransport);

            // A null list or blank entries are ignored; other entries are trimmed and lowercased,
            // and duplicates are kept. The key is left out of the body when nothing remains.
            JSONArray excluded = new JSONArray();
            if (excludeStreamSessionUuids != null) {
                for (String uuid : excludeStreamSessionUuids) {
                    String cleanUuid = uuid == null ? "" : uuid.trim().toLowerCase(Locale.US);
                    if (!cleanUuid.isEmpty()) {
                        excluded.put(cleanUuid);
                    }
                }
            }
            if (excluded.length() > 0) {
                body.put("exclude_stream_session_uuids", excluded);
            }
        } catch (JSONException exception) {
            fail(callback, "Could not build canonical stream session request JSON: " + exception.getMessage());
            return;
        }

        List<String> endpoints = new ArrayList<>();
        endpoints.add("/api/v1/stream/request-canonical-session.php");

        postJsonWithFallback(endpoints, body, true, new JsonApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                if (!isSuccess(json)) {
                    fail(callback, errorMessage(json, "Canonical stream session request was rejected by the server."));
                    return;
                }

                JSONObject data = payloadObject(json);
                JSONObject session = data.optJSONObject("stream_session");
                if (session == null) {
                    session = json.optJSONObject("stream_session");
                }
                if (session == null) {
                    fail(callback, "Canonical stream session response did not include stream_session.");
                    return;
                }

                String streamSessionUuid = firstNonEmpty(
                        session.optString("stream_session_uuid"),
                        data.optString("stream_session_uuid"),
                        json.optString("stream_session_uuid")
                );
                String streamSessionId = firstNonEmpty(
                        session.optString("stream_session_id"),
                        data.optString("stream_session_id"),
                        json.optString("stream_session_id")
                );
                String expiresAt = firstNonEmpty(
                        session.optString("expires_at"),
                        data.optString("expires_at"),
                        json.optString("expires_at")
                );
                String status = firstNonEmpty(
                        session.optString("status"),
                        data.optString("status"),
                        json.optString("status")
                );
                // ttl_seconds is read only from the session object; the other fields fall back
                // from session to data to the top level.
                int ttlSeconds = firstInt(session, "ttl_seconds");
                // The token counts as present if the stream_token_present flag is true, or if a
                // stream_token object under data or the top level has a non-blank token or
                // token_prefix.
                boolean tokenPresent = data.optBoolean("stream_token_present", json.optBoolean("stream_token_present", false));
                JSONObject token = data.optJSONObject("stream_token");
                if (token == null) {
                    token = json.optJSONObject("stream_token");
                }
                if (token != null) {
                    tokenPresent = tokenPresent || !firstNonEmpty(token.optString("token"), token.optString("token_prefix")).isEmpty();
                }

                // The UUID is checked only after the other fields are gathered. Apart from a
                // missing session object, a blank UUID is the only reply that fails here.
                if (streamSessionUuid.isEmpty()) {
                    fail(callback, "Canonical stream session response did not include stream_session_uuid.");
                    return;
                }

                // firstInt returns 0 for a null object, so a reply without source_selection gives
                // zeros for all four counts.
                JSONObject selection = data.optJSONObject("source_selection");
                if (selection == null) {
                    selection = json.optJSONObject("source_selection");
                }

                succeed(callback, new StreamSessionResult(
                        streamSessionId,
                        streamSessionUuid,
                        status,
                        expiresAt,
                        ttlSeconds,
                        tokenPresent,
                        firstInt(selection, "eligible_source_count"),
                        firstInt(selection, "excluded_source_count"),
                        firstInt(selection, "remaining_candidate_count"),
                        firstInt(selection, "selection_attempt")
                ));
            }

            @Override
            public void onError(String message) {
                fail(callback, message);
            }
        });
    }

    /**
     * Defaults the transport to webrtc, unlike the canonical request, which defaults to
     * direct_passthrough.
     */
    public void requestStreamSession(String deviceId, String deviceChannelId, ApiCallback<StreamSessionResult> callback) {
        requestStreamSession(deviceId, deviceChannelId, "webrtc", callback);
    }

    /**
     * Both ids must be positive integer strings, and the error text shows the rejected value or
     * NULL when it is blank. The transport is checked inside the try, after the ids. Both ids are
     * sent as strings.
     */
    public void requestStreamSession(String deviceId, String deviceChannelId, String requestedTransport, ApiCallback<StreamSessionResult> callback) {
        if (!hasSessionMarker()) {
            fail(callback, "Not logged in. Missing SoldeTor session marker.");
            return;
        }

        final String cleanDeviceId = deviceId == null ? "" : deviceId.trim();
        final String cleanDeviceChannelId = deviceChannelId == null ? "" : deviceChannelId.trim();
        if (!isPositiveIntegerString(cleanDeviceId)) {
            fail(callback, "Real stream start requires numeric device_id. value=" + valueOrNull(cleanDeviceId));
            return;
        }
        if (!isPositiveIntegerString(cleanDeviceChannelId)) {
            fail(callback, "Real stream start requires numeric device_channel_id. value=" + valueOrNull(cleanDeviceChannelId));
            return;
        }

        JSONObject body = new JSONObject();
        try {
            final String cleanRequestedTransport = firstNonEmpty(requestedTransport, "webrtc").trim().toLowerCase(Locale.US);
            final boolean isDirectPassThrough = "direct_passthrough".equals(cleanRequestedTransport);
            final boolean isWebRtc = "webrtc".equals(cleanRequestedTransport);
            if (!isWebRtc && !isDirectPassThrough) {
                fail(callback, "requested_transport must be webrtc or direct_passthrough. requested_transport=" + valueOrNull(cleanRequestedTransport));
                return;
            }

            body.put("device_id", cleanDeviceId);
            body.put("device_channel_id", cleanDeviceChannelId);
            body.put("requested_transport", cleanRequestedTransport);
            body.put("client_type", CLIENT_TYPE);
            body.put("client_platform", "android");
            body.put("client_app_version", APP_VERSION);
            // The worker mode and every phase22 flag follow the transport alone.
            // direct_passthrough sets each flag true and picks the handshake mode; webrtc sets
            // them false and picks the other mode.
            body.put("requested_worker_mode", isDirectPassThrough ? "webrtc_datachannel_mpegts_handshake_proof" : "compat_vp8_opus");
            body.put("phase22_native_player_proof_available", true);
            body.put("phase22_direct_passthrough_request_enabled", isDirectPassThrough);
            body.put("phase22_5a_datachannel_handshake_proof", isDirectPassThrough);
            body.put("phase22_5b_datachannel_mpegts_sample_proof", isDirectPassThrough);
            body.put("phase22_5b_no_live_tvheadend_stream", isDirectPassThrough);
            body.put("phase22_5a_no_tvheadend_stream", isDirectPassThrough);
            body.put("diagnostics_requested", true);
        } catch (JSONException exception) {
            fail(callback, "Could not build stream session request JSON: " + exception.getMessage());
            return;
        }

        List<String> endpoints = new ArrayList<>();
        endpoints.add("/api/v1/stream/request-session.php");

        postJsonWithFallback(endpoints, body, true, new JsonApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                if (!isSuccess(json)) {
                    fail(callback, errorMessage(json, "Stream session request was rejected by the server."));
                    return;
                }

                // The session and token are looked up at the top level first. Only when no
                // top-level session exists are both re-read from data, so the token comes from the
                // same level as the session.
                JSONObject session = json.optJSONObject("stream_session");
                JSONObject token = json.optJSONObject("stream_token");
                if (session == null) {
                    JSONObject data = json.optJSONObject("data");
                    if (data != null) {
                        session = data.optJSONObject("stream_session");
                        token = data.optJSONObject("stream_token");
                    }
                }

                if (session == null) {
                    fail(callback, "Stream session response did not include stream_session.");
                    return;
                }

                String streamSessionUuid = firstNonEmpty(session.optString("stream_session_uuid"), json.optString("stream_session_uuid"));
                String streamSessionId = firstNonEmpty(session.optString("stream_session_id"), json.optString("stream_session_id"));
                String expiresAt = firstNonEmpty(session.optString("expires_at"), json.optString("expires_at"));
                String status = firstNonEmpty(session.optString("status"), json.optString("status"));
                int ttlSeconds = firstInt(session, "ttl_seconds");
                // Here token presence depends only on a non-blank token or token_prefix; the
                // stream_token_present flag is not read. The six-argument result constructor sets
                // all selection counts to 0.
                boolean hasToken = token != null && !firstNonEmpty(token.optString("token"), token.optString("token_prefix")).isEmpty();

                if (streamSessionUuid.isEmpty()) {
                    fail(callback, "Stream session response did not include stream_session_uuid.");
                    return;
                }

                succeed(callback, new StreamSessionResult(
                        streamSessionId,
                        streamSessionUuid,
                        status,
                        expiresAt,
                        ttlSeconds,
                        hasToken
                ));
            }

            @Override
            public void onError(String message) {
                fail(callback, message);
            }
        });
    }


    /**
     * Wraps the SDP in a payload with type "offer" and sends it as an "offer" message.
     */
    public void sendOffer(String streamSessionUuid, String sdp, ApiCallback<SignalingSendResult> callback) {
        sendSignalingMessage(streamSessionUuid, "offer", buildSdpPayload("offer", sdp), callback);
    }

    /**
     * A start of 0 is allowed and a negative start is rejected before any request. The position is
     * added as dvr_start_seconds to the same payload sendOffer would build.
     */
    public void sendDvrOffer(String streamSessionUuid,
                             String sdp,
                             long startSeconds,
                             ApiCallback<SignalingSendResult> callback) {
        if (startSeconds < 0L) {
            fail(callback, "DVR start position must be zero or greater.");
            return;
        }

        final JSONObject payload = buildSdpPayload("offer", sdp);
        try {
            payload.put("dvr_start_seconds", startSeconds);
        } catch (JSONException exception) {
            fail(callback, "Could not build DVR offer signaling payload: " + exception.getMessage());
            return;
        }
        sendSignalingMessage(streamSessionUuid, "offer", payload, callback);
    }

    /**
     * A blank or null reason becomes android_stop_requested.
     */
    public void sendStopMessage(String streamSessionUuid, String reason, ApiCallback<SignalingSendResult> callback) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("reason", firstNonEmpty(reason, "android_stop_requested"));
        } catch (JSONException exception) {
            fail(callback, "Could not build stop signaling payload: " + exception.getMessage());
            return;
        }
        sendSignalingMessage(streamSessionUuid, "stop", payload, callback);
    }

    /**
     * The message type is trimmed and lowercased; the stream session UUID is only trimmed, so its
     * case is sent as given. A null payload is sent as an empty object. The result prefers the
     * server's echo and falls back to the request values; the sequence number is 0 when missing.
     */
    public void sendSignalingMessage(String streamSessionUuid, String messageType, JSONObject messagePayload, ApiCallback<SignalingSendResult> callback) {
        if (!hasSessionMarker()) {
            fail(callback, "Not logged in. Missing SoldeTor session marker.");
            return;
        }

        final String cleanStreamSessionUuid = streamSessionUuid == null ? "" : streamSessionUuid.trim();
        final String cleanMessageType = messageType == null ? "" : messageType.trim().toLowerCase(Locale.US);
        if (cleanStreamSessionUuid.isEmpty()) {
            fail(callback, "stream_session_uuid is required for signaling send.");
            return;
        }
        if (cleanMessageType.isEmpty()) {
            fail(callback, "message_type is required for signaling send.");
            return;
        }

        JSONObject body = new JSONObject();
        try {
            body.put("stream_session_uuid", cleanStreamSessionUuid);
            body.put("message_type", cleanMessageType);
            body.put("message_payload", messagePayload == null ? new JSONObject() : messagePayload);
        } catch (JSONException exception) {
            fail(callback, "Could not build signaling send JSON: " + exception.getMessage());
            return;
        }

        List<String> endpoints = new ArrayList<>();
        endpoints.add("/api/v1/stream/signaling/send.php");

        postJsonWithFallback(endpoints, body, true, new JsonApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                if (!isSuccess(json)) {
                    fail(callback, errorMessage(json, "Signaling send was rejected by the server."));
                    return;
                }
                succeed(callback, new SignalingSendResult(
                        firstNonEmpty(json.optString("stream_session_uuid"), cleanStreamSessionUuid),
                        firstNonEmpty(json.optString("signaling_message_uuid")),
                        firstNonEmpty(json.optString("message_type"), cleanMessageType),
                        firstInt(json, "sequence_number")
                ));
            }

            @Override
            public void onError(String message) {
                fail(callback, message);
            }
        });
    }

    /**
     * Sends a GET with the UUID in the query string. A reply without a messages array gives an
     * empty list and a success, not an error.
     */
    public void pollSignaling(String streamSessionUuid, ApiCallback<SignalingPollResult> callback) {
        if (!hasSessionMarker()) {
            fail(callback, "Not logged in. Missing SoldeTor session marker.");
            return;
        }

        final String cleanStreamSessionUuid = streamSessionUuid == null ? "" : streamSessionUuid.trim();
        if (cleanStreamSessionUuid.isEmpty()) {
            fail(callback, "stream_session_uuid is required for signaling poll.");
            return;
        }

        List<String> endpoints = new ArrayList<>();
        endpoints.add("/api/v1/stream/signaling/poll.php");

        List<QueryParam> query = new ArrayList<>();
        query.add(new QueryParam("stream_session_uuid", cleanStreamSessionUuid));

        // Calls the seven-argument form directly because this is a GET with query parameters and
        // no body; renewal is allowed.
        requestWithFallback("GET", endpoints, query, null, true, 0, new JsonApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                if (!isSuccess(json)) {
                    fail(callback, errorMessage(json, "Signaling poll was rejected by the server."));
                    return;
                }

                JSONArray messagesJson = firstArray(json, "messages");
                List<SignalingMessage> messages = new ArrayList<>();
                if (messagesJson != null) {
                    for (int index = 0; index < messagesJson.length(); index++) {
                        JSONObject item = messagesJson.optJSONObject(index);
                        if (item != null) {
                            // parseSignalingMessage never returns null, so every object entry
                            // becomes a message and only entries that are not objects are skipped.
                            messages.add(parseSignalingMessage(item));
                        }
                    }
                }

                // message_count is the server's number, not messages.size(). Example: a count of 3
                // with one entry that is not an object yields 3 and a two-item list.
                succeed(callback, new SignalingPollResult(
                        firstNonEmpty(json.optString("stream_session_uuid"), cleanStreamSessionUuid),
                        firstNonEmpty(json.optString("session_status")),
                        firstInt(json, "message_count"),
                        messages
                ));
            }

            @Override
            public void onError(String message) {
                fail(callback, message);
            }
        });
    }

    /**
     * A blank or null reason becomes android_user_requested_end. already_terminal is false when
     * missing.
     */
    public void endStream(String streamSessionUuid, String reason, ApiCallback<StreamEndResult> callback) {
        if (!hasSessionMarker()) {
            fail(callback, "Not logged in. Missing SoldeTor session marker.");
            return;
        }

        final String cleanStreamSessionUuid = streamSessionUuid == null ? "" : streamSessionUuid.trim();
        if (cleanStreamSessionUuid.isEmpty()) {
            fail(callback, "stream_session_uuid is required for stream end.");
            return;
        }

        JSONObject body = new JSONObject();
        try {
            body.put("stream_session_uuid", cleanStreamSessionUuid);
            body.put("reason", firstNonEmpty(reason, "android_user_requested_end"));
        } catch (JSONException exception) {
            fail(callback, "Could not build stream end JSON: " + exception.getMessage());
            return;
        }

        List<String> endpoints = new ArrayList<>();
        endpoints.add("/api/v1/stream/end.php");

        postJsonWithFallback(endpoints, body, true, new JsonApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                if (!isSuccess(json)) {
                    fail(callback, errorMessage(json, "Stream end was rejected by the server."));
                    return;
                }
                succeed(callback, new StreamEndResult(
                        firstNonEmpty(json.optString("stream_session_uuid"), cleanStreamSessionUuid),
                        firstNonEmpty(json.optString("previous_status")),
                        firstNonEmpty(json.optString("new_status")),
                        json.optBoolean("already_terminal", false)
                ));
            }

            @Override
            public void onError(String message) {
                fail(callback, message);
            }
        });
    }

    /**
     * A null type becomes "offer" and a null SDP becomes an empty string, so both keys are always
     * present.
     */
    private static JSONObject buildSdpPayload(String type, String sdp) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("type", firstNonEmpty(type, "offer"));
            payload.put("sdp", sdp == null ? "" : sdp);
        } catch (JSONException ignored) {
            // Keys and values are always valid here.
        }
        return payload;
    }

    /**
     * The payload is taken from message_payload, then payload, then an empty object. The timestamp
     * is created_at, or expires_at when created_at is blank.
     */
    private static SignalingMessage parseSignalingMessage(JSONObject json) {
        JSONObject payload = json.optJSONObject("message_payload");
        if (payload == null) {
            payload = json.optJSONObject("payload");
        }
        if (payload == null) {
            payload = new JSONObject();
        }
        return new SignalingMessage(
                firstNonEmpty(json.optString("signaling_message_uuid")),
                firstNonEmpty(json.optString("sender_role")),
                firstNonEmpty(json.optString("recipient_role")),
                firstNonEmpty(json.optString("message_type")),
                payload,
                firstInt(json, "sequence_number"),
                firstNonEmpty(json.optString("created_at"), json.optString("expires_at"))
        );
    }

    /**
     * Only checks that some marker text was given; it says nothing about whether the cookie store
     * holds a live session.
     */
    private boolean hasSessionMarker() {
        return !sessionMarker.trim().isEmpty();
    }

    /**
     * Defaults to the inventory endpoint.
     */
    private void postDvrRequestJson(JSONObject requestJson, boolean renewalAttempted, JsonApiCallback callback) {
        postDvrRequestJson("/api/v1/user/dvr/request-inventory.php", requestJson, renewalAttempted, callback);
    }

    /**
     * Differs from requestWithFallback in four ways. It has a single endpoint with no 404
     * fallback. It passes both 2xx and 409 replies on as JSON. It always requires the session
     * marker. It allows one renewal whenever renewalAttempted is false, with no separate opt-in.
     */
    private void postDvrRequestJson(String endpoint,
                                    JSONObject requestJson,
                                    boolean renewalAttempted,
                                    JsonApiCallback callback) {
        if (!hasSessionMarker()) {
            fail(callback, "This API request requires a SoldeTor PHP session marker.");
            return;
        }
        HttpUrl url = buildUrl(endpoint, null);
        if (url == null) {
            fail(callback, "Invalid server URL or DVR endpoint.");
            return;
        }

        // null becomes an empty object. The same payload object is reused for the retry after
        // renewal.
        JSONObject payload = requestJson == null ? new JSONObject() : requestJson;
        RequestBody body = RequestBody.create(payload.toString(), JSON_MEDIA_TYPE);
        Request request = new Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("User-Agent", "SoldeTor-Android-Player/" + APP_VERSION)
                .header("Content-Type", "application/json")
                .post(body)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException exception) {
                // Network failures are reported as they are; unlike the generic path, there is no
                // next endpoint to try.
                fail(callback, "DVR request failed: " + exception.getClass().getSimpleName() + ": " + exception.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the response on every path, including the early
                // returns and the renewal branch.
                try (Response closeableResponse = response) {
                    String responseBody = "";
                    try {
                        if (closeableResponse.body() != null) {
                            responseBody = closeableResponse.body().string();
                        }
                        final int responseCode = closeableResponse.code();
                        JSONObject responseJson = null;
                        // The body is parsed whatever the status, so a JSON error body can supply
                        // the server's message; a body that does not parse leaves null.
                        try {
                            responseJson = new JSONObject(responseBody);
                        } catch (Exception ignored) {
                            responseJson = null;
                        }

                        // && binds tighter than ||, so this means a 2xx reply or a 409. Example: a
                        // 409 with a JSON body reaches onSuccess; a 409 with an HTML body fails as
                        // unparseable.
                        if (responseCode >= 200 && responseCode < 300 || responseCode == 409) {
                            if (responseJson == null) {
                                fail(callback, "Could not parse JSON from " + endpoint + ". " + preview(responseBody));
                                return;
                            }
                            succeed(callback, responseJson);
                            return;
                        }

                        final String serverMessage = responseJson == null ? "" : errorMessage(responseJson, "");
                        // Produces text such as "HTTP 401 from <endpoint>. " followed by the
                        // server's message or, failing that, up to 240 characters of the body.
                        final String requestFailureMessage = "HTTP " + responseCode
                                + " from " + endpoint + ". "
                                + firstNonEmpty(serverMessage, preview(responseBody));

                        // SessionRenewalCoordinator judges from the code, body and message whether
                        // the expiry can be recovered. The retry passes true, so a second expiry
                        // on the retry is reported instead of renewing again.
                        if (!renewalAttempted
                                && SessionRenewalCoordinator.isRecoverableSessionExpiry(responseCode, responseBody, serverMessage)) {
                            SessionRenewalCoordinator.renew(serverUrl, new SessionRenewalCoordinator.RenewalListener() {
                                @Override
                                public void onRenewalFinished(boolean success, boolean terminalFailure, String message) {
                                    // On success the request is repeated once. A terminal failure
                                    // asks the user to sign in again. Any other failure adds the
                                    // coordinator's message, or a note that the saved token was
                                    // kept.
                                    if (success) {
                                        postDvrRequestJson(endpoint, payload, true, callback);
                                    } else if (terminalFailure) {
                                        fail(callback, requestFailureMessage + " Stay signed in is no longer valid; please sign in again.");
                                    } else {
                                        fail(callback, requestFailureMessage + " Silent session renewal was unavailable. " + firstNonEmpty(message, "The saved Stay signed in token was preserved."));
                                    }
                                }
                            });
                            return;
                        }
                        fail(callback, requestFailureMessage);
                    } catch (Exception exception) {
                        fail(callback, "Could not process DVR response: " + exception.getClass().getSimpleName() + ": " + exception.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Starts at the first endpoint with no renewal attempted yet.
     */
    private void postJsonWithFallback(List<String> endpoints, JSONObject requestJson, boolean allowSilentRenewal, JsonApiCallback callback) {
        requestWithFallback("POST", endpoints, null, requestJson, allowSilentRenewal, 0, callback);
    }

    /**
     * Same as the full form, with renewalAttempted false.
     */
    private void requestWithFallback(String method,
                                     List<String> endpoints,
                                     List<QueryParam> query,
                                     JSONObject requestJson,
                                     boolean allowSilentRenewal,
                                     int endpointIndex,
                                     JsonApiCallback callback) {
        requestWithFallback(method, endpoints, query, requestJson, allowSilentRenewal, endpointIndex, false, callback);
    }

    /**
     * Tries the endpoints in order. A network failure, or a 404 while further endpoints remain,
     * moves on to the next one. Any other non-2xx reply may trigger one silent renewal, after
     * which the same endpoint is retried. A 2xx body must parse as a JSON object before it reaches
     * the callback. Every outcome ends in exactly one succeed or fail.
     */
    private void requestWithFallback(String method,
                                     List<String> endpoints,
                                     List<QueryParam> query,
                                     JSONObject requestJson,
                                     boolean allowSilentRenewal,
                                     int endpointIndex,
                                     boolean renewalAttempted,
                                     JsonApiCallback callback) {
        // Reached when the index is past the last endpoint; an empty list gives this error
        // straight away.
        if (endpointIndex >= endpoints.size()) {
            fail(callback, "No compatible SoldeTor API endpoint responded.");
            return;
        }

        // The marker check is tied to allowSilentRenewal, so calls that pass false, such as login,
        // the remember-token calls and the session check, skip it.
        if (allowSilentRenewal && !hasSessionMarker()) {
            fail(callback, "This API request requires a SoldeTor PHP session marker.");
            return;
        }

        String endpoint = endpoints.get(endpointIndex);
        HttpUrl url = buildUrl(endpoint, query);
        if (url == null) {
            fail(callback, "Invalid server URL or endpoint: " + endpoint);
            return;
        }

        Request.Builder builder = new Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("User-Agent", "SoldeTor-Android-Player/" + APP_VERSION);

        // Any method other than POST, compared without case, becomes a GET and requestJson is
        // ignored. A POST with a null body sends "{}".
        if ("POST".equalsIgnoreCase(method)) {
            RequestBody body = RequestBody.create(requestJson == null ? "{}" : requestJson.toString(), JSON_MEDIA_TYPE);
            builder.header("Content-Type", "application/json");
            builder.post(body);
        } else {
            builder.get();
        }

        httpClient.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException exception) {
                // Timeouts and refused connections move to the next endpoint with the same renewal
                // state. Only the exception from the last endpoint is reported.
                if (endpointIndex + 1 < endpoints.size()) {
                    requestWithFallback(method, endpoints, query, requestJson, allowSilentRenewal, endpointIndex + 1, renewalAttempted, callback);
                    return;
                }
                fail(callback, "Request failed: " + exception.getClass().getSimpleName() + ": " + exception.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response closeableResponse = response) {
                    String responseBody = "";
                    try {
                        if (closeableResponse.body() != null) {
                            responseBody = closeableResponse.body().string();
                        }

                        final int responseCode = closeableResponse.code();
                        // Only 404 moves on to the next endpoint. Other error codes are handled
                        // against the current one.
                        if (responseCode == 404 && endpointIndex + 1 < endpoints.size()) {
                            requestWithFallback(method, endpoints, query, requestJson, allowSilentRenewal, endpointIndex + 1, renewalAttempted, callback);
                            return;
                        }

                        JSONObject json = null;
                        try {
                            json = new JSONObject(responseBody);
                        } catch (Exception ignored) {
                            json = null;
                        }

                        if (responseCode < 200 || responseCode >= 300) {
                            final String serverMessage = json == null ? "" : errorMessage(json, "");
                            final String requestFailureMessage = "HTTP " + responseCode
                                    + " from " + endpoint + ". "
                                    + firstNonEmpty(serverMessage, preview(responseBody));

                            // Renewal needs both the opt-in and no earlier attempt. On success it
                            // retries the same endpoint index rather than starting the list again.
                            if (allowSilentRenewal && !renewalAttempted
                                    && SessionRenewalCoordinator.isRecoverableSessionExpiry(responseCode, responseBody, serverMessage)) {
                                SessionRenewalCoordinator.renew(serverUrl, new SessionRenewalCoordinator.RenewalListener() {
                                    @Override
                                    public void onRenewalFinished(boolean success, boolean terminalFailure, String message) {
                                        if (success) {
                                            requestWithFallback(method, endpoints, query, requestJson, allowSilentRenewal, endpointIndex, true, callback);
                                        } else if (terminalFailure) {
                                            fail(callback, requestFailureMessage + " Stay signed in is no longer valid; please sign in again.");
                                        } else {
                                            fail(callback, requestFailureMessage + " Silent session renewal was unavailable. " + firstNonEmpty(message, "The saved Stay signed in token was preserved."));
                                        }
                                    }
                                });
                                return;
                            }

                            fail(callback, requestFailureMessage);
                            return;
                        }

                        // A 2xx body that is not a JSON object, such as an empty body, HTML or a
                        // JSON array, fails here.
                        if (json == null) {
                            fail(callback, "Could not parse JSON from " + endpoint + ". " + preview(responseBody));
                            return;
                        }

                        succeed(callback, json);
                    } catch (Exception exception) {
                        // responseBody may still be empty if reading the body itself threw.
                        fail(callback, "Could not process response from " + endpoint + ": " + exception.getClass().getSimpleName() + ": " + exception.getMessage() + ". " + preview(responseBody));
                    }
                }
            }
        });
    }

    /**
     * Joins the base URL and the endpoint, then adds query parameters. It returns null when the
     * base is blank or the joined text does not parse.
     */
    private HttpUrl buildUrl(String endpoint, List<QueryParam> query) {
        String cleanBase = cleanServerUrl(serverUrl);
        if (cleanBase.isEmpty()) {
            return null;
        }
        String path = endpoint.replaceFirst("^/+", "");
        String joined = cleanBase + "/" + path;
        // HttpUrl.parse returns null for text that is not an http or https URL, such as a host
        // name with no scheme.
        HttpUrl parsed = HttpUrl.parse(joined);
        if (parsed == null) {
            return null;
        }

        HttpUrl.Builder builder = parsed.newBuilder();
        if (query != null) {
            for (QueryParam param : query) {
                // Parameters with a null name or value are skipped. addQueryParameter
                // percent-encodes each name and value.
                if (param != null && param.name != null && param.value != null) {
                    builder.addQueryParameter(param.name, param.value);
                }
            }
        }
        return builder.build();
    }

    private static String cleanServerUrl(String value) {
        String clean = value == null ? "" : value.trim();
        while (clean.endsWith("/")) {
            clean = clean.substring(0, clean.length() - 1);
        }
        return clean;
    }

    /**
     * The order of checks decides the result. {"success":false,"loggedIn":true} is false because
     * success is present. {"status":"OK"} is true after lowercasing. {} is false.
     */
    private static boolean isSuccess(JSONObject json) {
        if (json == null) {
            return false;
        }
        // Accept whichever explicit flag is present before falling back to login status fields.
        if (json.has("success")) {
            return json.optBoolean("success", false);
        }
        if (json.has("ok")) {
            return json.optBoolean("ok", false);
        }
        if (json.optBoolean("loggedIn", false) || json.optBoolean("loggedin", false)) {
            return true;
        }

        String status = json.optString("status", "").toLowerCase(Locale.US);
        return status.equals("success") || status.equals("ok") || status.equals("authenticated");
    }

    /**
     * Returns the data object if there is one, else the reply itself, so callers reading "data"
     * fall back to top-level fields. null gives an empty object.
     */
    private static JSONObject payloadObject(JSONObject json) {
        if (json == null) {
            return new JSONObject();
        }
        JSONObject data = json.optJSONObject("data");
        return data == null ? json : data;
    }

    /**
     * Each name is tried at the top level first, then inside a data object. A name such as "data"
     * therefore matches a top-level array before any nested lookup. Returns null when nothing
     * matches or json is null.
     */
    private static JSONArray firstArray(JSONObject json, String... names) {
        if (json == null) {
            return null;
        }
        for (String name : names) {
            JSONArray array = json.optJSONArray(name);
            if (array != null) {
                return array;
            }
        }
        JSONObject data = json.optJSONObject("data");
        if (data != null) {
            for (String name : names) {
                JSONArray array = data.optJSONArray(name);
                if (array != null) {
                    return array;
                }
            }
        }
        return null;
    }

    /**
     * Returns a new object on every call, so callers can add keys without affecting other
     * requests.
     */
    private JSONObject clientMetadataBody() {
        JSONObject body = new JSONObject();
        try {
            body.put("client_type", CLIENT_TYPE);
            body.put("client_platform", "android");
            body.put("client_app_version", APP_VERSION);
        } catch (JSONException ignored) {
            // Keys and values are always valid here.
        }
        return body;
    }

    /**
     * An entry needs a state code or a state name, each tried under alternative keys. Counts are 0
     * when missing; the flag URL and hash default to "".
     */
    private static BrowseState parseBrowseState(JSONObject item) {
        String stateCode = firstNonEmpty(item.optString("state_code"), item.optString("code"), item.optString("state"));
        String stateName = firstNonEmpty(item.optString("state_name"), item.optString("name"));
        if (stateCode.isEmpty() && stateName.isEmpty()) {
            return null;
        }
        return new BrowseState(
                stateCode,
                stateName,
                firstInt(item, "channel_count", "channels_count"),
                firstInt(item, "available_channel_count", "available_channels_count"),
                item.optString("flag_url", ""),
                item.optString("flag_sha256", "")
        );
    }

    /**
     * An entry needs a canonical id under one of three keys. Flat keys win over the nested state,
     * market and names objects. The display name falls back through name fields to the callsign
     * and then the network name.
     */
    private static CanonicalChannel parseCanonicalChannel(JSONObject item) {
        String id = firstNonEmpty(item.optString("canonical_channel_id"), item.optString("canonical_id"), item.optString("channel_key"));
        if (id.isEmpty()) {
            return null;
        }

        JSONObject stateObject = item.optJSONObject("state");
        JSONObject marketObject = item.optJSONObject("market");
        JSONObject namesObject = item.optJSONObject("names");

        String stateCode = firstNonEmpty(item.optString("state_code"), stateObject == null ? "" : stateObject.optString("code"));
        String stateName = firstNonEmpty(item.optString("state_name"), stateObject == null ? "" : stateObject.optString("name"));
        String marketId = firstNonEmpty(item.optString("market_id"), marketObject == null ? "" : marketObject.optString("id"));
        String marketName = firstNonEmpty(item.optString("market_name"), marketObject == null ? "" : marketObject.optString("name"));
        String channelNumber = firstNonEmpty(item.optString("channel_number"), item.optString("number"), item.optString("major_minor"));
        String callsign = firstNonEmpty(item.optString("callsign"), namesObject == null ? "" : namesObject.optString("callsign"));
        String networkName = firstNonEmpty(item.optString("network_name"), namesObject == null ? "" : namesObject.optString("network_name"));
        String displayName = firstNonEmpty(
                item.optString("display_name"),
                item.optString("name"),
                namesObject == null ? "" : namesObject.optString("display_name"),
                callsign,
                networkName
        );

        // A missing logo or guide object becomes the unresolved or unavailable default, never
        // null.
        CanonicalChannel.LogoInfo logo = parseCanonicalLogo(item.optJSONObject("logo"));
        CanonicalChannel.GuideInfo guide = parseCanonicalGuide(item.optJSONObject("guide"));

        return new CanonicalChannel(
                id,
                stateCode,
                stateName,
                marketId,
                marketName,
                channelNumber,
                callsign,
                networkName,
                displayName,
                firstInt(item, "source_count", "sources_count"),
                firstInt(item, "available_source_count", "available_sources_count"),
                firstBoolean(item, false, "favorite", "is_favorite"),
                logo,
                guide
        );
    }

    /**
     * Negative widths or heights become 0. fallback_required defaults to the opposite of resolved,
     * so an unresolved logo without the flag needs a fallback.
     */
    private static CanonicalChannel.LogoInfo parseCanonicalLogo(JSONObject logo) {
        if (logo == null) {
            return CanonicalChannel.LogoInfo.unresolved();
        }

        boolean resolved = logo.optBoolean("resolved", false);
        String publicPath = firstNonEmpty(logo.optString("public_path"));
        String mimeType = firstNonEmpty(logo.optString("mime_type"));
        int width = Math.max(0, logo.optInt("width_px", 0));
        int height = Math.max(0, logo.optInt("height_px", 0));
        String matchMethod = firstNonEmpty(logo.optString("match_method"));
        boolean fallbackRequired = logo.optBoolean("fallback_required", !resolved);

        return new CanonicalChannel.LogoInfo(resolved, publicPath, mimeType, width, height, matchMethod, fallbackRequired);
    }

    /**
     * A missing status becomes program_information_unavailable. now and next may each be null.
     */
    private static CanonicalChannel.GuideInfo parseCanonicalGuide(JSONObject guide) {
        if (guide == null) {
            return CanonicalChannel.GuideInfo.unavailable();
        }

        String status = firstNonEmpty(guide.optString("status"), "program_information_unavailable");
        CanonicalChannel.ProgramInfo now = parseCanonicalProgram(guide.optJSONObject("now"));
        CanonicalChannel.ProgramInfo next = parseCanonicalProgram(guide.optJSONObject("next"));
        return new CanonicalChannel.GuideInfo(status, now, next);
    }

    /**
     * A program without a non-blank title is treated as absent, so guides never show an untitled
     * entry.
     */
    private static CanonicalChannel.ProgramInfo parseCanonicalProgram(JSONObject program) {
        if (program == null) {
            return null;
        }

        String title = firstNonEmpty(program.optString("title"));
        if (title.isEmpty()) {
            return null;
        }

        return new CanonicalChannel.ProgramInfo(
                title,
                firstNonEmpty(program.optString("subtitle")),
                firstNonEmpty(program.optString("description")),
                firstNonEmpty(program.optString("category")),
                nullableInteger(program, "season_number"),
                nullableInteger(program, "episode_number"),
                firstNonEmpty(program.optString("episode_title")),
                firstNonEmpty(program.optString("original_air_date")),
                firstNonEmpty(program.optString("rating")),
                firstNonEmpty(program.optString("start_utc")),
                firstNonEmpty(program.optString("end_utc"))
        );
    }

    /**
     * Unlike firstInt, this keeps "absent" apart from 0. A number is truncated (2.9 gives 2), "12"
     * gives 12, and "12.0", a boolean or JSON null give null.
     */
    private static Integer nullableInteger(JSONObject object, String name) {
        if (object == null || name == null || !object.has(name) || object.isNull(name)) {
            return null;
        }
        Object value = object.opt(name);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            String clean = ((String) value).trim();
            if (clean.isEmpty()) {
                return null;
            }
            try {
                return Integer.parseInt(clean);
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * The id falls back from device_id and id to the UUID keys, so it can be a UUID;
     * requestStreamSession's numeric check rejects such ids. A missing name becomes "Device "
     * followed by the id. Entries with no id at all give null.
     */
    private static Device parseDevice(JSONObject item) {
        String deviceId = firstNonEmpty(item.optString("device_id"), item.optString("id"), item.optString("device_uuid"), item.optString("uuid"));
        if (deviceId.isEmpty()) {
            return null;
        }

        String deviceUuid = firstNonEmpty(item.optString("device_uuid"), item.optString("uuid"));
        String name = firstNonEmpty(item.optString("display_name"), item.optString("name"), item.optString("device_name"), item.optString("hostname"), "Device " + deviceId);
        JSONObject dashboardStatus = item.optJSONObject("dashboard_status");
        JSONObject access = item.optJSONObject("access");
        JSONObject currentStatus = item.optJSONObject("current_status");
        String statusLabel = dashboardStatus == null ? "" : firstNonEmpty(dashboardStatus.optString("label"), dashboardStatus.optString("canonical_status"));
        String canonicalStatus = dashboardStatus == null ? "" : dashboardStatus.optString("canonical_status");
        String deviceStatus = firstNonEmpty(item.optString("status"), item.optString("device_status"));
        String trustState = firstNonEmpty(item.optString("trust_state"), dashboardStatus == null ? "" : dashboardStatus.optString("trust_state"));
        String currentTvhStatus = currentStatus == null ? "" : firstNonEmpty(currentStatus.optString("status"), currentStatus.optString("tvheadend_status"));
        String canStream = access == null ? "can_stream=unknown" : "can_stream=" + access.optInt("can_stream", 0);
        // Example: label "Online", device status "active", no trust state, no current_status and
        // can_stream 1 give "status=Online / device=active / trust=unknown / current=unknown /
        // can_stream=1".
        String statusText = "status=" + firstNonEmpty(statusLabel, canonicalStatus, deviceStatus, "unknown")
                + " / device=" + firstNonEmpty(deviceStatus, "unknown")
                + " / trust=" + firstNonEmpty(trustState, "unknown")
                + " / current=" + firstNonEmpty(currentTvhStatus, "unknown")
                + " / " + canStream;
        int channelCount = firstInt(item, "channel_count", "channels_count", "available_channel_count");
        // A count of 0 or less on the item falls back to current_status.channel_count.
        if (channelCount <= 0 && currentStatus != null) {
            channelCount = firstInt(currentStatus, "channel_count");
        }
        JSONArray reasons = dashboardStatus == null ? null : dashboardStatus.optJSONArray("reasons");
        // Only the first of the dashboard reasons is kept; an empty or missing array gives "".
        String availabilityReason = reasons == null || reasons.length() == 0 ? "" : reasons.optString(0, "");
        return new Device(deviceId, deviceUuid, name, statusText, channelCount, canonicalStatus, availabilityReason);
    }

    /**
     * The number and name each fall back through several flat keys, and the nested channel_number,
     * names and tvheadend objects take precedence over the flat values when present. A channel
     * without a name is dropped.
     */
    private static Channel parseChannel(JSONObject item) {
        String deviceChannelId = firstNonEmpty(item.optString("device_channel_id"), item.optString("channel_id"), item.optString("id"), item.optString("device_channel_uuid"), item.optString("uuid"));
        JSONObject numberObject = item.optJSONObject("channel_number");
        String number = firstNonEmpty(item.optString("channel_number"), item.optString("number"), item.optString("major_minor"));
        if (numberObject != null) {
            number = firstNonEmpty(numberObject.optString("display"), numberObject.optString("raw"), number);
        }

        JSONObject namesObject = item.optJSONObject("names");
        String name = firstNonEmpty(item.optString("display_name"), item.optString("name"), item.optString("channel_name"), item.optString("raw_name"));
        if (namesObject != null) {
            name = firstNonEmpty(namesObject.optString("display_name"), namesObject.optString("raw_name"), namesObject.optString("normalized_name"), name);
        }
        name = firstNonEmpty(name, item.optString("canonical_name"), item.optString("network_name"), item.optString("callsign"));

        JSONObject tvheadendObject = item.optJSONObject("tvheadend");
        String deviceChannelUuid = firstNonEmpty(item.optString("device_channel_uuid"), item.optString("uuid"));
        String tvhChannelUuid = firstNonEmpty(item.optString("tvh_channel_uuid"), item.optString("tvheadend_channel_uuid"), item.optString("tvh_uuid"));
        if (tvheadendObject != null) {
            tvhChannelUuid = firstNonEmpty(tvheadendObject.optString("channel_uuid"), tvheadendObject.optString("tvh_channel_uuid"), tvhChannelUuid);
        }
        // When no id key is present, the device channel UUID is used, then the tvheadend UUID,
        // then number and name joined with a colon. Example: number "7.1" and name "News" give
        // "7.1:News"; an empty number gives ":News".
        if (deviceChannelId.isEmpty()) {
            deviceChannelId = firstNonEmpty(deviceChannelUuid, tvhChannelUuid, number + ":" + name);
        }
        if (deviceChannelId.isEmpty() || name.isEmpty()) {
            return null;
        }
        return new Channel(deviceChannelId, number, name, tvhChannelUuid, deviceChannelUuid);
    }

    /**
     * Names are tried in order, and absent keys are skipped. Booleans are used as they are;
     * numbers mean true when non-zero. The texts true, yes, 1 and false, no, 0 are recognised
     * without case. Any other value, for example "maybe" or a JSON null, moves on to the next
     * name, and then to the default.
     */
    private static boolean firstBoolean(JSONObject object, boolean defaultValue, String... names) {
        if (object == null) {
            return defaultValue;
        }
        for (String name : names) {
            if (!object.has(name)) {
                continue;
            }
            Object value = object.opt(name);
            if (value instanceof Boolean) {
                return (Boolean) value;
            }
            if (value instanceof Number) {
                return ((Number) value).intValue() != 0;
            }
            String text = value == null ? "" : String.valueOf(value).trim().toLowerCase(Locale.US);
            if (text.equals("true") || text.equals("yes") || text.equals("1")) {
                return true;
            }
            if (text.equals("false") || text.equals("no") || text.equals("0")) {
                return false;
            }
        }
        return defaultValue;
    }

    /**
     * Each value is turned into text and parsed as an int. "12" gives 12, while "12.5" or a double
     * fails and moves on to the next name. Absent or unparseable values give 0, so 0 also means
     * "missing".
     */
    private static int firstInt(JSONObject object, String... names) {
        if (object == null) {
            return 0;
        }
        for (String name : names) {
            if (!object.has(name)) {
                continue;
            }
            try {
                return Integer.parseInt(String.valueOf(object.opt(name)).trim());
            } catch (Exception ignored) {
                // Try next field.
            }
        }
        return 0;
    }

    /**
     * "12" passes; "012", "0", "-3" and " 5" fail, which is why callers trim first. There is no
     * length limit, so later parsing can still overflow.
     */
    private static boolean isPositiveIntegerString(String value) {
        return value != null && value.matches("^[1-9][0-9]*$");
    }

    /**
     * Returns the first value that is not blank, trimmed, treating the text "null" in any case as
     * blank. Example: (" ", "NULL", " x ") gives "x"; all blank gives "".
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (value == null) {
                continue;
            }
            String clean = value.trim();
            if (!clean.isEmpty() && !clean.equalsIgnoreCase("null")) {
                return clean;
            }
        }
        return "";
    }

    /**
     * Used only in error texts, so a blank value is shown as NULL instead of vanishing.
     */
    private static String valueOrNull(String value) {
        return value == null || value.trim().isEmpty() ? "NULL" : value.trim();
    }

    /**
     * Collects an error code from error_code, code or error.code. Then returns the first message
     * found in message, error_message, error.message or error.code, or in a plain error value. If
     * none is found, it returns the fallback.
     */
    private static String errorMessage(JSONObject json, String fallback) {
        if (json == null) {
            return fallback;
        }
        String errorCode = firstNonEmpty(json.optString("error_code"), json.optString("code"));
        JSONObject errorObject = json.optJSONObject("error");
        if (errorObject != null) {
            errorCode = firstNonEmpty(errorCode, errorObject.optString("code"));
        }
        // This one code is replaced by fixed user-facing text, before any message in the reply is
        // looked at.
        if ("ACTIVE_CONTRIBUTOR_REQUIRED".equalsIgnoreCase(errorCode)) {
            return "Watching shared channels requires at least one device you own to be online and actively sharing channels. Check My Devices, then try again.";
        }
        String message = firstNonEmpty(json.optString("message"), json.optString("error_message"));
        if (!message.isEmpty()) {
            return message;
        }
        Object error = json.opt("error");
        if (error instanceof JSONObject) {
            JSONObject errorJson = (JSONObject) error;
            message = firstNonEmpty(errorJson.optString("message"), errorJson.optString("code"));
            if (!message.isEmpty()) {
                return message;
            }
        } else if (error != null) {
            message = String.valueOf(error).trim();
            if (!message.isEmpty() && !message.equalsIgnoreCase("null")) {
                return message;
            }
        }
        return fallback;
    }

    /**
     * Line breaks become spaces and the text is cut to 240 characters plus "..." so long HTML
     * bodies stay readable in error messages.
     */
    private static String preview(String value) {
        if (value == null) {
            return "";
        }
        String clean = value.replace('\n', ' ').replace('\r', ' ').trim();
        if (clean.length() > 240) {
            return clean.substring(0, 240) + "...";
        }
        return clean;
    }

    /**
     * Posts to the main looper; the callback runs later, never on the caller's stack.
     */
    private <T> void succeed(ApiCallback<T> callback, T result) {
        mainHandler.post(() -> callback.onSuccess(result));
    }

    private void succeed(JsonApiCallback callback, JSONObject result) {
        mainHandler.post(() -> callback.onSuccess(result));
    }

    /**
     * A null message becomes "Unknown error", so callers always receive some text.
     */
    private void fail(ApiCallback<?> callback, String message) {
        mainHandler.post(() -> callback.onError(message == null ? "Unknown error" : message));
    }

    private void fail(JsonApiCallback callback, String message) {
        mainHandler.post(() -> callback.onError(message == null ? "Unknown error" : message));
    }

    /**
     * Raw-JSON callback used inside the class. Each public method wraps one to turn the parsed
     * reply into its typed result or error.
     */
    private interface JsonApiCallback {
        void onSuccess(JSONObject json);

        void onError(String message);
    }

    /**
     * A name and value pair for GET query strings; buildUrl skips entries with a null name or
     * value.
     */
    private static final class QueryParam {
        final String name;
        final String value;

        QueryParam(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * The four selection counts are read from the reply only by the canonical request. The DVR
     * playback request sets them to fixed values, and the device stream request leaves them at 0.
     */
    public static final class StreamSessionResult {
        public final String streamSessionId;
        public final String streamSessionUuid;
        public final String status;
        public final String expiresAt;
        public final int ttlSeconds;
        public final boolean tokenPresent;
        public final int eligibleSourceCount;
        public final int excludedSourceCount;
        public final int remainingCandidateCount;
        public final int selectionAttempt;

        /**
         * Leaves all four selection counts at 0.
         */
        StreamSessionResult(String streamSessionId, String streamSessionUuid, String status, String expiresAt, int ttlSeconds, boolean tokenPresent) {
            this(streamSessionId, streamSessionUuid, status, expiresAt, ttlSeconds, tokenPresent, 0, 0, 0, 0);
        }

        /**
         * Null strings are stored as "" so readers never need null checks.
         */
        StreamSessionResult(String streamSessionId, String streamSessionUuid, String status, String expiresAt, int ttlSeconds, boolean tokenPresent, int eligibleSourceCount, int excludedSourceCount, int remainingCandidateCount, int selectionAttempt) {
            this.streamSessionId = streamSessionId == null ? "" : streamSessionId;
            this.streamSessionUuid = streamSessionUuid == null ? "" : streamSessionUuid;
            this.status = status == null ? "" : status;
            this.expiresAt = expiresAt == null ? "" : expiresAt;
            this.ttlSeconds = ttlSeconds;
            this.tokenPresent = tokenPresent;
            this.eligibleSourceCount = eligibleSourceCount;
            this.excludedSourceCount = excludedSourceCount;
            this.remainingCandidateCount = remainingCandidateCount;
            this.selectionAttempt = selectionAttempt;
        }
    }

    /**
     * Result of ending a stream; the statuses are "" when the reply omits them.
     */
    public static final class StreamEndResult {
        public final String streamSessionUuid;
        public final String previousStatus;
        public final String newStatus;
        public final boolean alreadyTerminal;

        /**
         * Null strings are stored as "".
         */
        StreamEndResult(String streamSessionUuid, String previousStatus, String newStatus, boolean alreadyTerminal) {
            this.streamSessionUuid = streamSessionUuid == null ? "" : streamSessionUuid;
            this.previousStatus = previousStatus == null ? "" : previousStatus;
            this.newStatus = newStatus == null ? "" : newStatus;
            this.alreadyTerminal = alreadyTerminal;
        }
    }

    /**
     * Result of a signaling send; the sequence number is 0 when the reply omits it.
     */
    public static final class SignalingSendResult {
        public final String streamSessionUuid;
        public final String signalingMessageUuid;
        public final String messageType;
        public final int sequenceNumber;

        /**
         * Null strings are stored as "".
         */
        SignalingSendResult(String streamSessionUuid, String signalingMessageUuid, String messageType, int sequenceNumber) {
            this.streamSessionUuid = streamSessionUuid == null ? "" : streamSessionUuid;
            this.signalingMessageUuid = signalingMessageUuid == null ? "" : signalingMessageUuid;
            this.messageType = messageType == null ? "" : messageType;
            this.sequenceNumber = sequenceNumber;
        }
    }

    /**
     * serverMessageCount is the count the server reported and can differ from messages.size().
     */
    public static final class SignalingPollResult {
        public final String streamSessionUuid;
        public final String sessionStatus;
        public final int serverMessageCount;
        public final List<SignalingMessage> messages;

        SignalingPollResult(String streamSessionUuid, String sessionStatus, int serverMessageCount, List<SignalingMessage> messages) {
            this.streamSessionUuid = streamSessionUuid == null ? "" : streamSessionUuid;
            this.sessionStatus = sessionStatus == null ? "" : sessionStatus;
            this.serverMessageCount = serverMessageCount;
            // The list is stored as given, not copied; null becomes a new empty list.
            this.messages = messages == null ? new ArrayList<>() : messages;
        }
    }

    /**
     * One polled signaling message. The payload is never null, and timestamp holds created_at or
     * else expires_at.
     */
    public static final class SignalingMessage {
        public final String signalingMessageUuid;
        public final String senderRole;
        public final String recipientRole;
        public final String messageType;
        public final JSONObject messagePayload;
        public final int sequenceNumber;
        public final String timestamp;

        /**
         * Null strings become "" and a null payload becomes an empty object.
         */
        SignalingMessage(String signalingMessageUuid, String senderRole, String recipientRole, String messageType, JSONObject messagePayload, int sequenceNumber, String timestamp) {
            this.signalingMessageUuid = signalingMessageUuid == null ? "" : signalingMessageUuid;
            this.senderRole = senderRole == null ? "" : senderRole;
            this.recipientRole = recipientRole == null ? "" : recipientRole;
            this.messageType = messageType == null ? "" : messageType;
            this.messagePayload = messagePayload == null ? new JSONObject() : messagePayload;
            this.sequenceNumber = sequenceNumber;
            this.timestamp = timestamp == null ? "" : timestamp;
        }
    }

    /**
     * Result of a favorite change; empty fields were already filled from the request values by
     * setFavorite.
     */
    public static final class FavoriteMutationResult {
        public final String canonicalChannelId;
        public final String stateCode;
        public final boolean favorite;

        /**
         * Null strings are stored as "".
         */
        FavoriteMutationResult(String canonicalChannelId, String stateCode, boolean favorite) {
            this.canonicalChannelId = canonicalChannelId == null ? "" : canonicalChannelId;
            this.stateCode = stateCode == null ? "" : stateCode;
            this.favorite = favorite;
        }
    }
}
