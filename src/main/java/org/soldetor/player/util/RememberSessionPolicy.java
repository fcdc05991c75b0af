/*
 * Pure decision helpers for restoring a remembered sign-in: one says whether a restore should be
 * tried at all, and the other says whether a failure message marks the restore as terminal.
 */
package org.soldetor.player.util;

import java.util.Locale;

/**
 * Client-side rules for the "stay signed in" lifecycle.
 */
public final class RememberSessionPolicy {
    private RememberSessionPolicy() {}

    public static boolean shouldAttemptRestore(boolean mockMode, String rememberToken) {
        // A restore is never tried in mock mode, and a token made only of spaces counts as
        // missing.
        return !mockMode
                && rememberToken != null
                && !rememberToken.trim().isEmpty();
    }

    public static boolean isTerminalRestoreFailure(String statusMessage) {
        // Matching is a case-insensitive substring search, so "HTTP 401 Unauthorized" counts; a
        // null or blank message is never terminal.
        String status = statusMessage == null ? "" : statusMessage.trim().toLowerCase(Locale.US);
        if (status.isEmpty()) return false;
        boolean unauthorizedRestore = status.contains("http 401");
        boolean invalidRestoreToken = status.contains("http 422");
        boolean staleServerResponse = status.contains("remember_session_expired")
                || status.contains("invalid_remember_token")
                || status.contains("stay-signed-in session is expired or revoked")
                || status.contains("stay-signed-in token is invalid");
        return unauthorizedRestore || invalidRestoreToken || staleServerResponse;
    }
}
