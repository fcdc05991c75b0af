/*
 * Immutable holder for a Stay signed in token with its expiry text, its lifetime in days and the
 * account it belongs to.
 */
package org.soldetor.player.api;

/**
 * Stay signed in token and its metadata. Null values are stored as empty strings.
 */
public final class RememberTokenResult {
    public final String rememberToken;
    public final String expiresAt;
    public final int rememberDays;
    public final String username;
    public final String displayName;

    public RememberTokenResult(
            String rememberToken,
            String expiresAt,
            int rememberDays,
            String username,
            String displayName
    ) {
        this.rememberToken = rememberToken == null ? "" : rememberToken;
        this.expiresAt = expiresAt == null ? "" : expiresAt;
        // Stored as given, with no range check, unlike the string fields.
        this.rememberDays = rememberDays;
        this.username = username == null ? "" : username;
        this.displayName = displayName == null ? "" : displayName;
    }
}
