/*
 * Fetches a JSON release manifest from the configured server's origin on a background thread. It
 * compares the "tv" entry's version code with the installed one and posts a Result to the main
 * thread. notifyOnStartup runs this check at most once per process and shows a dialog for a newer
 * build. It records the shown build code on dismissal, so each build is announced once.
 */
package org.soldetor.player.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Checks the published Android TV release and shows an informational notice. It never installs code. */
public final class TvUpdateChecker {
    private static final String MANIFEST_PATH = "/downloads/current.json";
    private static final String DOWNLOAD_PAGE_PATH = "/downloads/tv/";
    private static final String PREFS = "lts_tv_update_notices";
    private static final String LAST_NOTIFIED_CODE = "last_notified_version_code";
    /**
     * Callbacks are posted through this main-looper handler, so they always run on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Set on the first notifyOnStartup call and never reset, limiting the startup check to one per
     * process.
     */
    private static boolean startupCheckStarted;

    public interface Callback { void onResult(Result result); }

    /**
     * updateAvailable is false whenever error is non-empty; a failed check has publishedCode -1.
     */
    public static final class Result {
        public final int publishedCode;
        public final String publishedVersion;
        public final boolean updateAvailable;
        public final String error;
        private Result(int code, String version, boolean available, String error) {
            this.publishedCode = code;
            this.publishedVersion = version;
            this.updateAvailable = available;
            this.error = error;
        }
    }

    private TvUpdateChecker() {}

    /**
     * On Android P and later the long version code is cast to int. Any failure returns 0, and then
     * any positive published code compares as newer.
     */
    public static int installedCode(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? (int) pi.getLongVersionCode() : pi.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public static String installedVersion(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pi.versionName != null ? pi.versionName : "Unknown";
        } catch (Exception e) {
            return "Unknown";
        }
    }

    public static void check(Context context, Callback callback) {
        Context app = context.getApplicationContext();
        new Thread(() -> {
            Result result;
            try {
                String configured = AppPrefs.getServerUrl(app);
                Uri server = Uri.parse(configured);
                // A non-HTTPS scheme or blank host becomes an exception here. The catch block
                // turns it into the generic error Result.
                if (!"https".equalsIgnoreCase(server.getScheme())
                        || server.getHost() == null || server.getHost().trim().isEmpty()) {
                    throw new IllegalStateException("The configured server must use HTTPS.");
                }
                String origin = "https://" + server.getAuthority();
                URL url = new URL(origin + MANIFEST_PATH);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                try {
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(8000);
                    conn.setRequestMethod("GET");
                    // Redirects are not followed, so a 3xx response fails the status check below.
                    conn.setInstanceFollowRedirects(false);
                    conn.setUseCaches(false);
                    conn.setRequestProperty("Accept", "application/json");
                    int code = conn.getResponseCode();
                    if (code != 200) throw new IllegalStateException("The download manifest is unavailable.");

                    byte[] body;
                    try (InputStream input = conn.getInputStream();
                         ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[4096];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            // The size check runs before each write, so the body never exceeds
                            // 65536 bytes.
                            if (out.size() + read > 65536) {
                                throw new IllegalStateException("The update manifest is too large.");
                            }
                            out.write(buffer, 0, read);
                        }
                        body = out.toByteArray();
                    }
                    JSONObject tv = new JSONObject(new String(body, StandardCharsets.UTF_8))
                            .optJSONObject("tv");
                    if (tv == null) {
                        throw new IllegalStateException("No Android TV release is listed.");
                    }
                    int published = tv.optInt("versionCode", -1);
                    if (published <= 0) {
                        throw new IllegalStateException("No valid TV version code is published.");
                    }
                    String version = tv.optString("version", "").trim();
                    // If no version name is published, a label is built from the code, for example
                    // "Build 42".
                    if (version.isEmpty()) version = "Build " + published;
                    String path = tv.optString("path", "");
                    // A build is offered only if its path starts with "/rc/" and ends with ".apk".
                    // Otherwise updateAvailable stays false, even when the code is newer.
                    boolean artifactLooksReleaseSafe = path.startsWith("/rc/") && path.endsWith(".apk");
                    boolean available = artifactLooksReleaseSafe && published > installedCode(app);
                    result = new Result(published, version, available, "");
                } finally {
                    conn.disconnect();
                }
            } catch (Exception e) {
                // Every failure, from network to parsing, collapses into this one Result, so the
                // callback always receives exactly one Result.
                result = new Result(-1, "", false, "Cannot check the published version right now.");
            }
            Result delivered = result;
            MAIN.post(() -> callback.onResult(delivered));
        }, "lts-tv-update-check").start();
    }

    public static void notifyOnStartup(Activity activity) {
        if (startupCheckStarted) return;
        startupCheckStarted = true;
        // If the activity is finishing, destroyed or unfocused, nothing is shown or recorded.
        // Because the startup flag is already set, the next try comes only in a new process.
        check(activity, result -> {
            if (!result.updateAvailable || activity.isFinishing() || activity.isDestroyed()
                    || !activity.hasWindowFocus()) return;
            SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            int last = prefs.getInt(LAST_NOTIFIED_CODE, 0);
            // A build already announced, or an older one, is skipped. The stored value is the last
            // publishedCode whose dialog was dismissed.
            if (last >= result.publishedCode) return;
            new AlertDialog.Builder(activity)
                    .setTitle("SoldeTor TV update available")
                    .setMessage("Version " + result.publishedVersion + " (build "
                            + result.publishedCode + ") is available. Your recordings and sign-in are "
                            + "not changed. Updates are never installed automatically.")
                    .setPositiveButton("View downloads", (dialog, which) -> {
                        // The downloads page reuses the server's authority with the fixed path. If
                        // building or launching the view intent throws, a toast with a manual
                        // address is shown instead.
                        try {
                            String configured = AppPrefs.getServerUrl(activity);
                            Uri server = Uri.parse(configured);
                            Uri page = new Uri.Builder()
                                    .scheme("https")
                                    .encodedAuthority(server.getAuthority())
                                    .encodedPath(DOWNLOAD_PAGE_PATH)
                                    .build();
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, page));
                        } catch (Exception e) {
                            Toast.makeText(activity, "Visit streamhub.example/downloads/tv/ to update.",
                                    Toast.LENGTH_LONG).show();
                        }
                    })
                    .setNegativeButton("Later", (dialog, which) -> dialog.dismiss())
                    .setOnDismissListener(dialog -> activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                            .edit().putInt(LAST_NOTIFIED_CODE, result.publishedCode).apply())
                    .show();
        });
    }
}
