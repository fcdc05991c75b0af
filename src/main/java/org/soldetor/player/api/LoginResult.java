/*
 * Immutable holder for the fields that a login request returns, kept as public final strings so
 * callers read them directly.
 */
package org.soldetor.player.api;

/**
 * Result of a login request. Null values are stored as empty strings.
 */
public final class LoginResult {
    public final String serverUrl;
    public final String username;
    public final String sessionMarker;
    public final String userDisplayName;
    public final String rawStatus;

    public LoginResult(
            String serverUrl,
            String username,
            String sessionMarker,
            String userDisplayName,
            String rawStatus
    ) {
        this.serverUrl = serverUrl == null ? "" : serverUrl;
        this.username = username == null ? "" : username;
        this.sessionMarker = sessionMarker == null ? "" : sessionMarker;
        this.userDisplayName = userDisplayName == null ? "" : userDisplayName;
        this.rawStatus = rawStatus == null ? "" : rawStatus;
    }

    /**
     * True only when the marker holds at least one non-whitespace character; a marker made only of
     * spaces counts as absent.
     */
    public boolean hasSessionMarker() {
        return sessionMarker != null && !sessionMarker.trim().isEmpty();
    }
}
