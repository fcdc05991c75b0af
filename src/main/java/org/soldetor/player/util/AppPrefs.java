/*
 * Keeps the app's server address, sign-in session and stay-signed-in settings in one private
 * SharedPreferences file, through static helpers that each open that file from the application
 * context. Signing in writes either placeholder values with mock mode on or a real API session
 * with mock mode off. Signing out removes the marker and display name but keeps the server URL and
 * username. The stay-signed-in flag and its expiry are written with commit, which finishes before
 * returning, while session writes use apply, which returns before the disk write completes.
 */
package org.soldetor.player.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class AppPrefs {
    /**
     * All keys below live in this one file, so renaming it or any key leaves values saved earlier
     * unreadable.
     */
    private static final String PREFS = "soldetor_player_prefs";
    private static final String KEY_SERVER_URL = "server_url";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_SESSION_MARKER = "session_marker";
    private static final String KEY_USER_DISPLAY_NAME = "user_display_name";
    private static final String KEY_STAY_SIGNED_IN = "stay_signed_in";
    private static final String KEY_REMEMBER_EXPIRES_AT = "remember_expires_at";
    private static final String KEY_MOCK_MODE = "mock_mode";

    private AppPrefs() {}

    public static String getServerUrl(Context context) {
        // Uses the same default that cleanServerUrl returns for blank input, so an unsaved URL and
        // a saved blank one read the same.
        return prefs(context).getString(KEY_SERVER_URL, "https://tv-server.example");
    }

    public static String getUsername(Context context) {
        return prefs(context).getString(KEY_USERNAME, "");
    }

    public static String getSessionMarker(Context context) {
        return prefs(context).getString(KEY_SESSION_MARKER, "");
    }

    public static String getUserDisplayName(Context context) {
        return prefs(context).getString(KEY_USER_DISPLAY_NAME, "");
    }

    public static boolean isMockMode(Context context) {
        return prefs(context).getBoolean(KEY_MOCK_MODE, false);
    }

    public static boolean hasSessionMarker(Context context) {
        // A marker made only of whitespace counts as absent; for example, "  " trims to empty and
        // the method returns false.
        String sessionMarker = getSessionMarker(context);
        return sessionMarker != null && !sessionMarker.trim().isEmpty();
    }

    public static boolean isStaySignedIn(Context context) {
        // Defaults to true, so stay signed in stays on until something writes false.
        return prefs(context).getBoolean(KEY_STAY_SIGNED_IN, true);
    }

    public static String getRememberExpiresAt(Context context) {
        return prefs(context).getString(KEY_REMEMBER_EXPIRES_AT, "");
    }

    public static void setStaySignedIn(Context context, boolean enabled) {
        prefs(context).edit()
                .putBoolean(KEY_STAY_SIGNED_IN, enabled)
                .commit();
    }

    public static void saveRememberMetadata(Context context, boolean enabled, String expiresAt) {
        // A null expiry is stored as empty, the same as the getter's default, so a cleared value
        // and a value never saved cannot be told apart.
        prefs(context).edit()
                .putBoolean(KEY_STAY_SIGNED_IN, enabled)
                .putString(KEY_REMEMBER_EXPIRES_AT, expiresAt == null ? "" : expiresAt.trim())
                .commit();
    }

    public static void clearRememberMetadata(Context context) {
        // The flag is set to false rather than removed, because a missing key would make
        // isStaySignedIn fall back to true.
        prefs(context).edit()
                .putBoolean(KEY_STAY_SIGNED_IN, false)
                .remove(KEY_REMEMBER_EXPIRES_AT)
                .commit();
    }

    public static void saveLoginPlaceholders(Context context, String serverUrl, String username) {
        // Writes the same URL and username fields as saveApiSession but leaves any existing
        // session marker untouched, and turns mock mode on.
        prefs(context).edit()
                .putString(KEY_SERVER_URL, cleanServerUrl(serverUrl))
                .putString(KEY_USERNAME, username == null ? "" : username.trim())
                .putBoolean(KEY_MOCK_MODE, true)
                .apply();
    }

    public static void saveApiSession(Context context, String serverUrl, String username, String markerOrSessionId, String userDisplayName) {
        prefs(context).edit()
                .putString(KEY_SERVER_URL, cleanServerUrl(serverUrl))
                .putString(KEY_USERNAME, username == null ? "" : username.trim())
                .putString(KEY_SESSION_MARKER, markerOrSessionId == null ? "" : markerOrSessionId.trim())
                .putString(KEY_USER_DISPLAY_NAME, userDisplayName == null ? "" : userDisplayName.trim())
                .putBoolean(KEY_MOCK_MODE, false)
                .apply();
    }

    public static void setMockMode(Context context, boolean mockMode) {
        prefs(context).edit().putBoolean(KEY_MOCK_MODE, mockMode).apply();
    }

    public static void clearApiSession(Context context) {
        // The server URL and username are kept, so they are still there after the session is
        // cleared.
        prefs(context).edit()
                .remove(KEY_SESSION_MARKER)
                .remove(KEY_USER_DISPLAY_NAME)
                .putBoolean(KEY_MOCK_MODE, false)
                .apply();
    }

    private static SharedPreferences prefs(Context context) {
        // Every accessor goes through here, so all keys share one private file whichever Context
        // the caller passes.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String cleanServerUrl(String value) {
        String clean = value == null ? "" : value.trim();
        if (clean.isEmpty()) {
            return "https://tv-server.example";
        }
        while (clean.endsWith("/")) clean = clean.substring(0, clean.length() - 1);
        return clean;
    }
}
