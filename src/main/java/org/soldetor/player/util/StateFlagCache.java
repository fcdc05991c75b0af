/*
 * Keeps a local copy of each state's flag image under files/state_flags; flags are fetched on one
 * background daemon thread and read synchronously from disk. refresh copies the state list, then
 * checks each entry: its code must be two letters, its SHA-256 must be 64 hex characters, and its
 * flag path must match a fixed pattern. If the cached file already has that hash, the download is
 * skipped; otherwise the path is fetched over HTTPS from the configured host. A download is kept
 * only if it fits the size cap, starts with the PNG signature, matches the hash and has acceptable
 * dimensions, and it is then written atomically. readCached applies the same size and dimension
 * limits when decoding.
 */
package org.soldetor.player.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.soldetor.player.model.BrowseState;

/** Downloads state flag PNGs and validates SHA-256 before caching. */
public final class StateFlagCache {
    private static final String LOG_TAG = "SoldeTorStateFlags";
    private static final int NETWORK_TIMEOUT_MS = 10_000;
    /**
     * One cap covers downloads, cached files and stream reads: 512 * 1024 = 524288 bytes.
     */
    private static final int MAX_BYTES = 512 * 1024;
    /**
     * The largest width or height, in pixels, accepted from either the network or the cache.
     */
    private static final int MAX_DIMENSION = 2048;
    private static final byte[] PNG_SIGNATURE = new byte[]{
            (byte) 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a};
    /**
     * A single worker runs refreshes one after another, so two refresh calls never write the same
     * file at once; as a daemon, it does not keep the process alive.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "lts-tv-state-flag-cache");
        thread.setDaemon(true);
        return thread;
    });

    private StateFlagCache() {}

    public static void refresh(Context context, String baseUrl, List<BrowseState> states, Runnable onComplete) {
        final Context appContext = context.getApplicationContext();
        // The list is copied so later changes by the caller do not affect the loop; a null list
        // still ends with the callback.
        final List<BrowseState> snapshot = states == null ? new ArrayList<>() : new ArrayList<>(states);
        IO.execute(() -> {
            try {
                for (BrowseState state : snapshot) {
                    // Each state is tried separately, and new URL below throws for a malformed
                    // base, so one bad entry is logged by its exception class and the rest still
                    // run.
                    try {
                        refreshOne(appContext, baseUrl, state);
                    } catch (Exception error) {
                        Log.w(LOG_TAG, "flag_refresh_skipped=" + safeCode(state) + " reason=" + error.getClass().getSimpleName());
                    }
                }
            } finally {
                // The callback is posted to the main thread after every state has been attempted,
                // whether or not any succeeded.
                if (onComplete != null) {
                    new Handler(Looper.getMainLooper()).post(onComplete);
                }
            }
        });
    }

    public static Bitmap readCached(Context context, String code) {
        String normalized = normalizeCode(code);
        if (normalized.isEmpty()) return null;
        // The path must match the one refreshOne writes: " tx " normalizes to "TX", and the file
        // is then tx.png.
        File file = new File(new File(context.getFilesDir(), "state_flags"),
                normalized.toLowerCase(Locale.US) + ".png");
        if (!file.isFile() || file.length() <= 0L || file.length() > MAX_BYTES) return null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // Only the header is read first, so an oversized image is rejected before its pixels
            // are allocated.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
            if (bounds.outWidth < 1 || bounds.outHeight < 1 || bounds.outWidth > MAX_DIMENSION || bounds.outHeight > MAX_DIMENSION) {
                return null;
            }
            // decodeFile also returns null when the bytes cannot be decoded as an image.
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        } catch (Exception ignored) {
            return null;
        }
    }

    private static void refreshOne(Context context, String baseUrl, BrowseState state) throws Exception {
        String code = normalizeCode(state == null ? null : state.code);
        if (code.isEmpty() || state == null) return;
        String expectedSha = state.flagSha256 == null
                ? "" : state.flagSha256.trim().toLowerCase(Locale.US);
        String expectedPath = state.flagUrl == null ? "" : state.flagUrl.trim();
        // The path is fixed by the code itself; for example, code TX requires exactly
        // /assets/flags/states/flag_tx.png, and anything else skips the state.
        if (!expectedSha.matches("[a-f0-9]{64}")
                || !("/assets/flags/states/flag_" + code.toLowerCase(Locale.US) + ".png").equals(expectedPath)) {
            return;
        }
        // Only the scheme, host and port of baseUrl are used, and any path it carries is ignored;
        // a base that is not HTTPS or has no host skips the state.
        URL configuredBase = new URL(baseUrl);
        if (!"https".equalsIgnoreCase(configuredBase.getProtocol())
                || configuredBase.getHost() == null
                || configuredBase.getHost().isEmpty()) {
            return;
        }
        File directory = new File(context.getFilesDir(), "state_flags");
        if (!directory.isDirectory() && !directory.mkdirs()) return;
        File destination = new File(directory, code.toLowerCase(Locale.US) + ".png");
        byte[] current = readFileBounded(destination);
        // A cached file that still matches the expected hash means no download is needed.
        if (current != null && hasPngSignature(current)
                && expectedSha.equals(sha256(current))) {
            return;
        }

        // getPort returns -1 when the base has no explicit port, and passing -1 makes the new URL
        // use the HTTPS default port.
        URL endpoint = new URL("https", configuredBase.getHost(), configuredBase.getPort(), expectedPath);
        HttpURLConnection connection = (HttpURLConnection) endpoint.openConnection();
        try {
            connection.setRequestMethod("GET");
            // Redirects are not followed, so a 3xx reply fails the HTTP_OK check and the state is
            // skipped.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(NETWORK_TIMEOUT_MS);
            connection.setReadTimeout(NETWORK_TIMEOUT_MS);
            connection.setUseCaches(false);
            int status = connection.getResponseCode();
            // getContentLength is -1 when the length is unknown, which passes this check;
            // readBounded then enforces the cap while reading.
            if (status != HttpURLConnection.HTTP_OK || connection.getContentLength() > MAX_BYTES) return;
            byte[] downloaded;
            try (InputStream input = connection.getInputStream()) {
                downloaded = readBounded(input);
            }
            // readBounded returns null when the body goes over the cap, so oversized replies are
            // rejected here along with bad signatures and hashes.
            if (downloaded == null || !hasPngSignature(downloaded)
                    || !expectedSha.equals(sha256(downloaded))) {
                Log.w(LOG_TAG, "flag_integrity_rejected=" + code);
                return;
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(downloaded, 0, downloaded.length, bounds);
            if (bounds.outWidth < 1 || bounds.outHeight < 1
                    || bounds.outWidth > MAX_DIMENSION || bounds.outHeight > MAX_DIMENSION) {
                return;
            }
            // finishWrite commits the new bytes; on an exception, failWrite abandons them and
            // keeps the previous file, and the error is rethrown so refresh logs it.
            AtomicFile atomic = new AtomicFile(destination);
            FileOutputStream output = null;
            try {
                output = atomic.startWrite();
                output.write(downloaded);
                atomic.finishWrite(output);
                Log.i(LOG_TAG, "flag_cached=" + code);
            } catch (Exception error) {
                if (output != null) atomic.failWrite(output);
                throw error;
            }
        } finally {
            // The connection is disconnected on every path, including the early returns above.
            connection.disconnect();
        }
    }

    private static String sha256(byte[] bytes) throws Exception {
        // Each digest byte becomes two lowercase hex digits, high nibble first; for example, byte
        // 0xAB gives "ab", which matches the lowercased expected hash.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
        StringBuilder out = new StringBuilder(64);
        for (byte value : digest) {
            out.append(Character.forDigit((value >>> 4) & 0x0f, 16));
            out.append(Character.forDigit(value & 0x0f, 16));
        }
        return out.toString();
    }

    private static byte[] readFileBounded(File file) throws Exception {
        // A file shorter than the signature or over the cap is treated as absent.
        if (!file.isFile() || file.length() < PNG_SIGNATURE.length || file.length() > MAX_BYTES) return null;
        try (InputStream input = new FileInputStream(file)) {
            return readBounded(input);
        }
    }

    private static byte[] readBounded(InputStream input) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            // Returns null as soon as the total would pass MAX_BYTES, rather than returning a
            // truncated result.
            if (output.size() + read > MAX_BYTES) return null;
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    private static boolean hasPngSignature(byte[] bytes) {
        if (bytes.length < PNG_SIGNATURE.length) return false;
        for (int index = 0; index < PNG_SIGNATURE.length; index++) {
            if (bytes[index] != PNG_SIGNATURE[index]) return false;
        }
        return true;
    }

    private static String normalizeCode(String value) {
        String code = value == null ? "" : value.trim().toUpperCase(Locale.US);
        // Only two ASCII letters pass: " ny " gives "NY", while "N1" or "USA" give empty, which
        // every caller treats as skip.
        return code.matches("[A-Z]{2}") ? code : "";
    }

    /**
     * Used in the skip log, so only a normalized code, or an empty string, is ever logged.
     */
    private static String safeCode(BrowseState state) {
        return normalizeCode(state == null ? null : state.code);
    }
}
