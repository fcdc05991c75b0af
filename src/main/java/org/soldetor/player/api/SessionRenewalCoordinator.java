/*
 * Renews an expired server session from the saved Stay signed in token, using static state that
 * every caller in the process shares under one lock. configure must run first to record the
 * application context; suppress blocks renewals during sign-out until configure runs again. Both
 * calls bump a generation counter, and a renewal that sees a changed counter at any checkpoint
 * discards its outcome instead of saving or wiping stored credentials. Concurrent renew calls for
 * one server are queued as waiters, and finishRenewal hands all of them the single result.
 */
package org.soldetor.player.api;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.soldetor.player.util.AppPrefs;
import org.soldetor.player.util.RememberSessionPolicy;
import org.soldetor.player.util.SecureTokenStore;

/**
 * Process-wide coordinator for Stay signed in session renewal. Only one
 * renewal runs at a time; callers for the same server wait for its result.
 */
public final class SessionRenewalCoordinator {
    /**
     * Called once per renew request with whether the session was restored, whether a rejected
     * token was wiped, and a message that is empty on success.
     */
    public interface RenewalListener {
        void onRenewalFinished(boolean restored, boolean clearedInvalidToken, String message);
    }

    private static final String AUTH_LOG_TAG = "SoldeTorAuth";
    private static final Object LOCK = new Object();
    /**
     * Listeners waiting on the running renewal, including the one that started it; finishRenewal
     * empties the list.
     */
    private static final List<RenewalListener> WAITERS = new ArrayList<>();

    private static Context applicationContext;
    private static boolean renewalInFlight;
    private static boolean suppressed;
    /**
     * Incremented by configure and suppress so that renewals started earlier can tell they were
     * superseded.
     */
    private static long generation;
    /**
     * Server of the running renewal, empty when none runs; a later caller must match it, ignoring
     * case, to join.
     */
    private static String renewalServerUrl = "";

    private SessionRenewalCoordinator() {
    }

    public static void configure(Context context) {
        if (context == null) {
            return;
        }
        synchronized (LOCK) {
            // Keeps the application context rather than the given one, so a short-lived component
            // passed in is not held by static state.
            applicationContext = context.getApplicationContext();
            suppressed = false;
            // Invalidates any renewal already in flight, so its result is discarded rather than
            // stored.
            generation++;
        }
        Log.i(AUTH_LOG_TAG,
                "phase25g_session_renewal_configured=true token_printed=false");
    }

    public static void suppress() {
        synchronized (LOCK) {
            suppressed = true;
            // The bump makes an in-flight renewal discard its outcome, and suppressed stays set
            // until the next configure.
            generation++;
        }
        Log.i(AUTH_LOG_TAG,
                "phase25g_session_renewal_suppressed=true reason=explicit_sign_out");
    }

    public static boolean isRecoverableSessionExpiry(
            int httpCode,
            String responseText,
            String serverMessage
    ) {
        // Only HTTP 401 can qualify; the two texts are then searched case-insensitively for known
        // auth markers. Example: a 401 whose body contains "Login_Required" gives true, while a
        // 403 with the same body gives false.
        if (httpCode != 401) {
            return false;
        }
        String combined = (safe(responseText) + " " + safe(serverMessage))
                .toLowerCase(Locale.US);
        return combined.contains("login_required")
                || combined.contains("auth_required")
                || combined.contains("dashboard_auth_required")
                || combined.contains("you must be logged in")
                || combined.contains("authentication is required")
                || combined.contains(
                "authenticated dashboard session is required");
    }

    /**
     * Starts a session renewal with the saved Stay signed in token, or joins
     * one already running for the same server.
     */
    public static void renew(String serverUrl, RenewalListener listener) {
        if (listener == null) {
            return;
        }
        final Context renewalContext;
        final long requestGeneration;
        synchronized (LOCK) {
            renewalContext = applicationContext;
            // Snapshot of the generation, compared again before starting and on completion to
            // detect a sign-out or reconfigure in between.
            requestGeneration = generation;
            if (suppressed) {
                listener.onRenewalFinished(false, false,
                        "Silent session renewal is disabled because Sign Out is in progress.");
                return;
            }
            if (renewalContext == null) {
                listener.onRenewalFinished(false, false,
                        "Silent session renewal is not configured for this app process.");
                return;
            }
        }

        // The token is read outside the lock, which is why the state is checked a second time
        // below.
        final String rememberToken =
                SecureTokenStore.loadRememberToken(renewalContext);
        if (rememberToken == null || rememberToken.trim().isEmpty()) {
            listener.onRenewalFinished(false, false,
                    "No saved Stay signed in token is available for silent session renewal.");
            return;
        }
        // Null or blank URLs are rejected; joining callers are compared against this trimmed
        // value.
        final String cleanServerUrl =
                serverUrl == null ? "" : serverUrl.trim();
        if (cleanServerUrl.isEmpty()) {
            listener.onRenewalFinished(false, false,
                    "Silent session renewal has no SoldeTor server URL.");
            return;
        }

        synchronized (LOCK) {
            // A suppress or configure that ran while the token was loading cancels this request.
            if (suppressed || requestGeneration != generation) {
                listener.onRenewalFinished(false, false,
                        "Silent session renewal was cancelled before it started.");
                return;
            }
            if (renewalInFlight) {
                if (!renewalServerUrl.equalsIgnoreCase(cleanServerUrl)) {
                    listener.onRenewalFinished(false, false,
                            "A session renewal is already running for a different server.");
                    return;
                }
                // A joiner sends no request of its own; it is notified when the running renewal
                // finishes.
                WAITERS.add(listener);
                Log.i(AUTH_LOG_TAG,
                        "phase25g_session_renewal_joined=true token_printed=false");
                return;
            }
            // Claiming the flag under the lock lets only one caller reach the network request; the
            // starter is queued like any waiter.
            renewalInFlight = true;
            renewalServerUrl = cleanServerUrl;
            WAITERS.add(listener);
        }

        Log.i(AUTH_LOG_TAG,
                "phase25g_session_renewal_start=true token_printed=false");
        SoldeTorApiClient restoreClient =
                new SoldeTorApiClient(cleanServerUrl, "");
        restoreClient.resumeRememberSession(rememberToken,
                new ApiCallback<RememberTokenResult>() {
                    @Override
                    public void onSuccess(RememberTokenResult result) {
                        boolean cancelled;
                        synchronized (LOCK) {
                            cancelled = suppressed
                                    || requestGeneration != generation;
                        }
                        if (cancelled) {
                            // Drops in-memory session cookies, so a renewal overtaken by sign-out
                            // or reconfigure leaves no live session in memory.
                            SoldeTorApiClient.clearInMemorySessionCookies();
                            finishRenewal(false, false,
                                    "Silent session renewal completed after Sign Out began and was discarded.");
                            return;
                        }
                        // A null result still records remembered state, with an empty expiry.
                        AppPrefs.saveRememberMetadata(renewalContext, true,
                                result == null ? "" : result.expiresAt);
                        Log.i(AUTH_LOG_TAG,
                                "phase25g_session_renewal_success=true fresh_php_cookie=true token_printed=false");
                        finishRenewal(true, false, "");
                    }

                    @Override
                    public void onError(String message) {
                        boolean cancelled;
                        synchronized (LOCK) {
                            cancelled = suppressed
                                    || requestGeneration != generation;
                        }
                        // RememberSessionPolicy decides from the message whether a failure is
                        // terminal; a cancelled renewal is never terminal.
                        boolean terminal = !cancelled
                                && RememberSessionPolicy.isTerminalRestoreFailure(message);
                        // Only a terminal failure of a renewal that is still current wipes the
                        // token, metadata and API session; after suppress or configure they may
                        // belong to a new sign-in. Any other failure keeps the token so a later
                        // renewal can retry.
                        if (terminal) {
                            SecureTokenStore.clearRememberToken(renewalContext);
                            AppPrefs.clearRememberMetadata(renewalContext);
                            AppPrefs.clearApiSession(renewalContext);
                            SoldeTorApiClient.clearInMemorySessionCookies();
                            Log.w(AUTH_LOG_TAG,
                                    "phase25g_session_renewal_failure terminal=true token_cleared=true");
                        } else {
                            Log.w(AUTH_LOG_TAG,
                                    "phase25g_session_renewal_failure terminal=false token_preserved=true");
                        }
                        // clearedInvalidToken is true only when the stored credentials were wiped
                        // above.
                        finishRenewal(false, terminal, safe(message));
                    }
                });
    }

    /**
     * Copies and clears the waiter list and resets in-flight state under the lock, then notifies
     * outside it, so a listener can start a new renewal instead of blocking or joining the
     * finished one.
     */
    private static void finishRenewal(boolean restored,
                                      boolean clearedInvalidToken,
                                      String message) {
        List<RenewalListener> listeners;
        synchronized (LOCK) {
            listeners = new ArrayList<>(WAITERS);
            WAITERS.clear();
            renewalInFlight = false;
            renewalServerUrl = "";
        }
        for (RenewalListener listener : listeners) {
            // A listener that throws is logged by exception class only, and the remaining
            // listeners are still notified.
            try {
                listener.onRenewalFinished(restored, clearedInvalidToken,
                        safe(message));
            } catch (RuntimeException listenerFailure) {
                Log.w(AUTH_LOG_TAG, "phase25g_session_renewal_waiter_failure="
                        + listenerFailure.getClass().getSimpleName());
            }
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
