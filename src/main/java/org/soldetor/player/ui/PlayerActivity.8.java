package org.soldetor.player.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.List;
import org.soldetor.player.api.ApiCallback;
import org.soldetor.player.api.SoldeTorApiClient;
import org.soldetor.player.nativeplayer.VlcPassThroughPlayer;
import org.soldetor.player.webrtc.WebRtcPlayer;
import org.webrtc.SurfaceViewRenderer;

public class PlayerActivity extends Activity {
    private boolean defaultNetworkCallbackRegistered;
    private android.net.ConnectivityManager connectivityManager;
    private android.net.ConnectivityManager.NetworkCallback defaultNetworkCallback;

    private TextView overlayTextView;
    private TextView playerConsumerStatusTextView;
    private VlcPassThroughPlayer vlcPassThroughPlayer;

    private SurfaceViewRenderer remoteRenderer;
    private WebRtcPlayer webRtcPlayer;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final StringBuilder diagnostics = new StringBuilder();
    private final List<String> canonicalFailedSessionUuids = new ArrayList<>();

    private String currentStreamSessionUuid = "";
    private boolean canonicalPlaybackMode;
    private String canonicalChannelId;
    private String canonicalStateCode;
    private int canonicalSelectionAttempt;
    private int canonicalEligibleSourceCount;
    private int canonicalRemainingCandidateCount;
    private boolean canonicalFailoverInProgress;
    private boolean nativePlaybackActive;
    private boolean canonicalMediaBytesSeen;

    private boolean directDataChannelProofActive;
    private boolean directDataChannelOpenSeen;
    private boolean directDataChannelPongSeen;
    private boolean directDataChannelSampleProofActive;
    private boolean directDataChannelSampleCompleteSeen;
    private boolean directDataChannelLivePlaybackStarted;

    private SoldeTorApiClient apiClient;
    private boolean destroyed;
    private boolean stopRequested;
    private boolean userExitRequested;
    private boolean lifecycleRecreateInProgress;
    private boolean lifecycleRestartPending;
    private boolean networkRestartPending;

    private long streamEndRequestStartMs;
    private long cleanupStartMs;

    /**
     * Registers at most once per activity; if registration throws, the flag stays false, so the
     * unregister call below does nothing.
     */
    private void registerDefaultNetworkCallback() {
        try {
            connectivityManager = (android.net.ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null || defaultNetworkCallbackRegistered) {
                return;
            }
            defaultNetworkCallback = new android.net.ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(android.net.Network network) {
                    // Network callbacks arrive off the main thread, so the work is posted to
                    // mainHandler, where the rest of the activity state is read and written.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (destroyed || userExitRequested) return;
                            appendDiagnostic("phase24_2e_default_network_available=true");
                            // Only resumes when a reconnect is pending; a network coming back
                            // during normal playback does nothing here.
                            if (networkRestartPending || lifecycleRestartPending) {
                                scheduleNetworkReconnectCheck(0L);
                            }
                        }
                    });
                }

                @Override
                public void onLost(android.net.Network network) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Not acted on when playback is not canonical, or when the activity is
                            // closing, being recreated or exited by the user, so nothing is torn
                            // down that will not be restarted.
                            if (!canonicalPlaybackMode || destroyed || userExitRequested || lifecycleRecreateInProgress || isFinishing()) return;
                            // Both pending flags are set; they also block manual Next Source
                            // requests until the reconnect is handled.
                            networkRestartPending = true;
                            lifecycleRestartPending = true;
                            phase24FlowTrace("default_network_lost=YES reconnect_pending=YES source_identity_printed=false");
                            appendDiagnostic("phase24_2e_default_network_lost=true reconnect_pending=true");
                            // Cleanup runs only once per stop: if a stream end was already
                            // requested, the session is not torn down again.
                            if (hasPlaybackWorkInProgress() && !stopRequested) {
                                stopAndCleanup("android_network_change");
                            }
                            if (overlayTextView != null) {
                                overlayTextView.setText("Network changed. Reconnecting \u00e2\u20ac\u201d " + displayChannel());
                                showCanonicalStatus("Network changed. Reconnecting...", true);
                            }
                            // A 1000 ms delay before checking; an onAvailable in the meantime
                            // replaces it with an immediate check.
                            scheduleNetworkReconnectCheck(1000L);
                        }
                    });
                }
            };
            connectivityManager.registerDefaultNetworkCallback(defaultNetworkCallback);
            defaultNetworkCallbackRegistered = true;
            appendDiagnostic("phase24_2e_default_network_callback_registered=true");
        } catch (Exception e) {
            appendDiagnostic("phase24_2e_default_network_callback_registered=false error=" + e.getClass().getSimpleName());
        }
    }

    private void unregisterDefaultNetworkCallback() {
        // Safe to call when never registered or already unregistered.
        if (!defaultNetworkCallbackRegistered || connectivityManager == null || defaultNetworkCallback == null) {
            return;
        }
        try {
            connectivityManager.unregisterNetworkCallback(defaultNetworkCallback);
            appendDiagnostic("phase24_2e_default_network_callback_unregistered=true");
        } catch (Exception e) {
            appendDiagnostic("phase24_2e_default_network_callback_unregistered=false error=" + e.getClass().getSimpleName());
        }
        // Cleared even if unregistering threw, so a later register call can try again.
        defaultNetworkCallbackRegistered = false;
        defaultNetworkCallback = null;
    }

    /**
     * Fails open: returns false only when there is no active network or it lacks INTERNET
     * capability; a missing manager or an exception counts as usable.
     */
    private boolean isUsableNetworkAvailable() {
        try {
            android.net.ConnectivityManager manager = connectivityManager;
            if (manager == null) {
                manager = (android.net.ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            }
            if (manager == null) return true;
            android.net.Network active = manager.getActiveNetwork();
            if (active == null) return false;
            android.net.NetworkCapabilities caps = manager.getNetworkCapabilities(active);
            return caps != null && caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception e) {
            appendDiagnostic("phase24_2e_network_state_check_error=" + e.getClass().getSimpleName());
            return true;
        }
    }

    private void scheduleNetworkReconnectCheck(long delayMs) {
        if (!canonicalPlaybackMode || destroyed || userExitRequested || lifecycleRecreateInProgress) {
            return;
        }
        // The same runnable instance is removed first, so at most one reconnect check is ever
        // pending and the newest delay wins.
        mainHandler.removeCallbacks(networkReconnectRunnable);
        // Negative delays are clamped to 0, meaning run as soon as possible.
        mainHandler.postDelayed(networkReconnectRunnable, Math.max(0L, delayMs));
    }

    private void stopAndCleanup(String reason) {
        phase24FlowTrace("stop_and_cleanup reason=" + safeReason(reason) +
                " datachannel_open_seen=" + directDataChannelOpenSeen +
                " live_playback_started=" + directDataChannelLivePlaybackStarted);
        cleanupStartMs = nowMs();
        stopPeriodicStats();
        // Captured before any teardown so the log shows the state playback was in when cleanup
        // began.
        boolean nativePlaybackActiveBeforeCleanup = nativePlaybackActive;
        appendDiagnostic("native_playback_active_before_cleanup=" + nativePlaybackActiveBeforeCleanup);
        appendDiagnostic("direct_datachannel_proof_active_before_cleanup=" + directDataChannelProofActive);
        appendDiagnostic("direct_datachannel_open_seen=" + directDataChannelOpenSeen);
        appendDiagnostic("direct_datachannel_pong_seen=" + directDataChannelPongSeen);
        appendDiagnostic("direct_datachannel_sample_proof_active_before_cleanup=" + directDataChannelSampleProofActive);
        appendDiagnostic("direct_datachannel_sample_complete_seen=" + directDataChannelSampleCompleteSeen);
        appendDiagnostic("direct_datachannel_live_playback_started_before_cleanup=" + directDataChannelLivePlaybackStarted);
        appendDiagnostic("cleanup_start_elapsed_ms=" + cleanupStartMs);
        appendDiagnostic("===== stop_and_cleanup_requested =====");
        appendDiagnostic("reason=" + reason);
        // Stops any queued signaling poll; this works only because signalingPollRunnable is a
        // single shared instance.
        mainHandler.removeCallbacks(signalingPollRunnable);

        stopDataChannelLoopbackServer("stop_and_cleanup");
        exitLivePlaybackMode("stop_and_cleanup");
        setKeepScreenAwake(false, "stop_and_cleanup");

        // The stream end is sent before the players are cleaned up, while currentStreamSessionUuid
        // still names the session being stopped.
        requestStreamEnd(reason);

        if (webRtcPlayer != null) {
            webRtcPlayer.cleanup();
        }
        if (vlcPassThroughPlayer != null) {
            vlcPassThroughPlayer.cleanup();
        }
        endNativePlayback("stop_and_cleanup");
        setKeepScreenAwake(false, "stop_and_cleanup");
        if (remoteRenderer != null) {
            remoteRenderer.setVisibility(View.VISIBLE);
        }
        appendDiagnostic("local_mpegts_sample_cleanup_attempted=true");
        appendDiagnostic("lan_live_passthrough_cleanup_attempted=true");
        appendDiagnostic("direct_datachannel_cleanup_attempted=true");
        // These flags are reset only after their pre-cleanup values have been logged above.
        directDataChannelProofActive = false;
        directDataChannelSampleProofActive = false;
        directDataChannelLivePlaybackStarted = false;
        appendTiming("time_to_local_webrtc_cleanup_ms", cleanupStartMs, nowMs());

        overlayTextView.setText("Stopped/Cleanup requested \u00e2\u20ac\u201d " + displayChannel());
        setStreamControls(true);
    }

    private void requestStreamEnd(String reason) {
        // Null, empty and whitespace-only UUIDs all mean there is no session to end.
        if (currentStreamSessionUuid == null || currentStreamSessionUuid.trim().isEmpty()) {
            appendDiagnostic("stream_end_skipped=no_stream_session_uuid");
            return;
        }
        if (stopRequested) {
            appendDiagnostic("stream_end_skipped=already_requested");
            return;
        }

        // Set before the async call and never cleared here, so repeated stops send at most one end
        // request per activity state; the callbacks only log, and a failure is not retried.
        stopRequested = true;
        streamEndRequestStartMs = nowMs();
        appendDiagnostic("stream_end_request_start_elapsed_ms=" + streamEndRequestStartMs);
        appendDiagnostic("stream_end_request_started=true");
        appendDiagnostic("endpoint=/api/v1/stream/end.php");
        appendDiagnostic("stream_session_uuid=" + currentStreamSessionUuid);

        apiClient.endStream(currentStreamSessionUuid, reason, new ApiCallback<SoldeTorApiClient.StreamEndResult>() {
            @Override
            public void onSuccess(SoldeTorApiClient.StreamEndResult result) {
                appendTiming("time_to_stream_end_request_ok_ms", streamEndRequestStartMs, nowMs());
                appendDiagnostic("stream_end_request_ok=true previous_status=" + valueOrNull(result.previousStatus) +
                        " new_status=" + valueOrNull(result.newStatus) +
                        " already_terminal=" + result.alreadyTerminal);
            }

            @Override
            public void onError(String message) {
                appendTiming("time_to_stream_end_request_error_ms", streamEndRequestStartMs, nowMs());
                appendDiagnostic("stream_end_request_error=" + message);
            }
        });
    }

    private void copyDiagnosticsToClipboard() {
        String payload = diagnostics.toString();
        // Whitespace-only diagnostics count as empty.
        if (payload.trim().isEmpty()) {
            Toast.makeText(this, "No diagnostics to copy yet", Toast.LENGTH_SHORT).show();
            return;
        }

        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            Toast.makeText(this, "Clipboard unavailable", Toast.LENGTH_SHORT).show();
            appendDiagnostic("copy_diagnostics_result=clipboard_unavailable");
            return;
        }

        ClipData clip = ClipData.newPlainText("SoldeTor diagnostics", payload);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, "Diagnostics copied", Toast.LENGTH_SHORT).show();
        appendDiagnostic("copy_diagnostics_result=copied length=" + payload.length());
    }

    private void shareDiagnostics() {
        appendDiagnostic("share_diagnostics_requested=true");
        String payload = diagnostics.toString();
        if (payload.trim().isEmpty()) {
            Toast.makeText(this, "No diagnostics to share yet", Toast.LENGTH_SHORT).show();
            appendDiagnostic("share_diagnostics_result=empty");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "SoldeTor Android diagnostics");
        intent.putExtra(Intent.EXTRA_TEXT, payload);
        try {
            startActivity(Intent.createChooser(intent, "Share SoldeTor diagnostics"));
            appendDiagnostic("share_diagnostics_result=share_sheet_opened length=" + payload.length());
        } catch (Exception e) {
            Toast.makeText(this, "Share unavailable", Toast.LENGTH_SHORT).show();
            appendDiagnostic("share_diagnostics_result=failed error=" + e.getClass().getSimpleName() + ": " + valueOrNull(e.getMessage()));
        }
    }

    /**
     * True only after media bytes arrived for the current session and no transition is running.
     */
    private boolean hasManualCanonicalNextSourceAvailable() {
        if (!canonicalPlaybackMode || destroyed || stopRequested || canonicalFailoverInProgress || !canonicalMediaBytesSeen) {
            return false;
        }
        String currentUuid = currentStreamSessionUuid == null ? "" : currentStreamSessionUuid.trim();
        if (currentUuid.isEmpty()) {
            return false;
        }
        if (canonicalEligibleSourceCount > 0) {
            // Adds 1 for the current session. For example, with 3 eligible sources and 1 failed, 2
            // have been tried and 2 < 3 means another exists.
            int attemptedCount = canonicalFailedSessionUuids.size() + 1;
            return attemptedCount < canonicalEligibleSourceCount;
        }
        // Without a known eligible count, more than one remaining candidate is needed, since the
        // current source uses one.
        return canonicalRemainingCandidateCount > 1;
    }

    private void updateCanonicalSourceControlStatus() {
        if (!canonicalPlaybackMode || !canonicalMediaBytesSeen || canonicalFailoverInProgress || playerConsumerStatusTextView == null) {
            return;
        }
        // Uses the selection attempt when positive, otherwise failed + 1. It is clamped to
        // 1..sourceCount, so attempt 4 with 3 sources shows "Source 3 of 3".
        int sourceNumber = canonicalSelectionAttempt > 0 ? canonicalSelectionAttempt : (canonicalFailedSessionUuids.size() + 1);
        int sourceCount = canonicalEligibleSourceCount;
        if (sourceNumber < 1) {
            sourceNumber = 1;
        }
        if (sourceCount > 0 && sourceNumber > sourceCount) {
            sourceNumber = sourceCount;
        }
        String status = sourceCount > 0
                ? ("Source " + sourceNumber + " of " + sourceCount)
                : ("Source " + sourceNumber);
        if (hasManualCanonicalNextSourceAvailable()) {
            status += " - Hold OK for Next Source";
        } else if (sourceCount > 1) {
            status += " - Last available source";
        }
        showCanonicalStatus(status, true);
    }

    /**
     * Returns true only when an authorization request was sent, not when the switch has finished.
     */
    private boolean requestManualCanonicalNextSource(String trigger) {
        final String safeTrigger = safeReason(trigger);
        if (!canonicalPlaybackMode || destroyed) {
            appendDiagnostic("manual_next_source_ignored=not_canonical_or_destroyed trigger=" + safeTrigger);
            return false;
        }
        if (!canonicalMediaBytesSeen) {
            showCanonicalOverlay();
            showCanonicalStatus("Next Source is available after playback starts.", true);
            appendDiagnostic("manual_next_source_ignored=media_not_committed trigger=" + safeTrigger);
            return false;
        }
        if (canonicalFailoverInProgress || stopRequested || lifecycleRestartPending || networkRestartPending || userExitRequested || lifecycleRecreateInProgress) {
            appendDiagnostic("manual_next_source_ignored=transition_in_progress trigger=" + safeTrigger);
            return false;
        }
        final String currentUuid = currentStreamSessionUuid == null ? "" : currentStreamSessionUuid.trim();
        if (currentUuid.isEmpty()) {
            appendDiagnostic("manual_next_source_ignored=no_current_stream_session trigger=" + safeTrigger);
            return false;
        }

        // A copy of the failed list plus the current session, with no duplicates; the shared list
        // is not changed until a replacement is authorized.
        List<String> excluded = new ArrayList<>(canonicalFailedSessionUuids);
        if (!excluded.contains(currentUuid)) {
            excluded.add(currentUuid);
        }
        // With 2 eligible sources and 2 excluded sessions, nothing is left to ask for, so no
        // request is made.
        if (canonicalEligibleSourceCount > 0 && excluded.size() >= canonicalEligibleSourceCount) {
            showCanonicalOverlay();
            showCanonicalStatus("No other source is available.", true);
            appendDiagnostic("manual_next_source_ignored=known_sources_exhausted excluded_sessions=" + excluded.size());
            return false;
        }

        // Set before the async call so a second press while waiting is ignored; every failure path
        // below clears it again.
        canonicalFailoverInProgress = true;
        phase24FlowTrace("manual_next_source_request_start=YES excluded_previous_sessions=" + excluded.size() + " source_identity_printed=false");
        appendDiagnostic("manual_next_source_request_start=true trigger=" + safeTrigger);
        appendDiagnostic("manual_next_source_excluded_session_count=" + excluded.size());
        showCanonicalOverlay();
        showCanonicalStatus("Finding another source...", true);

        final String previousUuid = currentUuid;
        apiClient.requestCanonicalStreamSession(
                canonicalChannelId,
                canonicalStateCode,
                "direct_passthrough",
                excluded,
                new ApiCallback<SoldeTorApiClient.StreamSessionResult>() {
                    @Override
                    public void onSuccess(SoldeTorApiClient.StreamSessionResult result) {
                        if (result == null || result.streamSessionUuid == null || result.streamSessionUuid.trim().isEmpty()) {
                            canonicalFailoverInProgress = false;
                            showCanonicalOverlay();
                            showCanonicalStatus("Another source could not be authorized.", true);
                            appendDiagnostic("manual_next_source_authorization=INVALID_EMPTY_SESSION");
                            return;
                        }
                        String replacementUuid = result.streamSessionUuid.trim();
                        // State changed while the request was in flight, so the newly authorized
                        // session is ended on the server instead of being left open.
                        if (destroyed || lifecycleRestartPending || networkRestartPending || userExitRequested || lifecycleRecreateInProgress) {
                            canonicalFailoverInProgress = false;
                            endReplacementSessionQuietly(replacementUuid, "android_manual_next_source_stale_authorization");
                            return;
                        }
                        // The server returned the session being replaced; it is compared
                        // case-insensitively and treated as no new source.
                        if (replacementUuid.equalsIgnoreCase(previousUuid)) {
                            canonicalFailoverInProgress = false;
                            showCanonicalOverlay();
                            showCanonicalStatus("Another source could not be selected.", true);
                            appendDiagnostic("manual_next_source_authorization=REJECTED_SAME_SESSION");
                            return;
                        }
                        phase24FlowTrace("manual_next_source_authorized=YES selection_attempt=" + result.selectionAttempt + " source_identity_printed=false");
                        appendDiagnostic("manual_next_source_authorized=true");
                        // The previous session is marked failed only after a replacement is
                        // authorized, so a failed lookup leaves the list unchanged.
                        // canonicalFailoverInProgress stays set on this path.
                        if (!canonicalFailedSessionUuids.contains(previousUuid)) {
                            canonicalFailedSessionUuids.add(previousUuid);
                        }
                        transitionToAuthorizedCanonicalNextSource(previousUuid, result, safeTrigger);
                    }

                    @Override
                    public void onError(String message) {
                        canonicalFailoverInProgress = false;
                        phase24FlowTrace("manual_next_source_authorized=NO error_contents_printed=false");
                        appendDiagnostic("manual_next_source_authorization_error=true contents_printed=false");
                        showCanonicalOverlay();
                        showCanonicalStatus("No other source is currently available.", true);
                    }
                }
        );
        return true;
    }

    /**
     * Ends a session that was never adopted; currentStreamSessionUuid and stopRequested are left
     * untouched and the outcome is only logged.
     */
    private void endReplacementSessionQuietly(String replacementUuid, String reason) {
        if (replacementUuid == null || replacementUuid.trim().isEmpty()) {
            return;
        }
        apiClient.endStream(replacementUuid.trim(), reason, new ApiCallback<SoldeTorApiClient.StreamEndResult>() {
            @Override
            public void onSuccess(SoldeTorApiClient.StreamEndResult result) {
                appendDiagnostic("manual_next_source_replacement_cleanup=PASS");
            }

            @Override
            public void onError(String message) {
                appendDiagnostic("manual_next_source_replacement_cleanup=ERROR contents_printed=false");
            }
        });
    }

    /**
     * Kept as one field so postDelayed and removeCallbacks refer to the same instance.
     */
    private final Runnable signalingPollRunnable = new Runnable() {
        @Override
        public void run() {
            pollForAnswer();
        }
    };
}
