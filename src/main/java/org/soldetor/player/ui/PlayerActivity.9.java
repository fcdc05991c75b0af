package org.soldetor.player.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.soldetor.player.api.ApiCallback;
import org.soldetor.player.api.SoldeTorApiClient;
import org.soldetor.player.nativeplayer.VlcPassThroughPlayer;
import org.soldetor.player.webrtc.WebRtcPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;
import org.webrtc.SurfaceViewRenderer;

public class PlayerActivity extends Activity {
    private WebRtcPlayer webRtcPlayer;
    private VlcPassThroughPlayer vlcPassThroughPlayer;
    private SurfaceViewRenderer remoteRenderer;
    private VLCVideoLayout nativeVlcVideoLayout;
    private TextView overlayTextView;

    private SoldeTorApiClient apiClient;
    /**
     * An empty string means no current stream session. The failure paths check for blank values,
     * not null.
     */
    private String currentStreamSessionUuid = "";

    private boolean stopRequested;

    private boolean offerPosted;
    private boolean answerApplied;
    private boolean destroyed;
    private boolean streamSessionRequested;
    private boolean directDataChannelProofActive;
    private boolean directDataChannelOpenSeen;

    private boolean directDataChannelPongSeen;
    private boolean directDataChannelSampleProofActive;
    private boolean directDataChannelSampleCompleteSeen;
    private boolean directDataChannelLivePlaybackStarted;
    private boolean nativePlaybackActive;
    private boolean liveStopSentForNativeEnd;
    private String nativePlaybackKind = "none";

    private boolean lifecycleRestartPending;
    private boolean networkRestartPending;
    private boolean userExitRequested;
    private boolean lifecycleRecreateInProgress;
    private boolean canonicalFailoverInProgress;
    private boolean canonicalMediaBytesSeen;
    private int canonicalEligibleSourceCount;
    private int canonicalRemainingCandidateCount;
    private int canonicalSelectionAttempt;
    private boolean canonicalPlaybackMode;

    private long streamStartMs;
    private long requestSessionStartMs;
    private long requestSessionDoneMs;
    private long offerCreateStartMs;
    private long offerPostDoneMs;
    private int signalingPollCount;
    /**
     * Holds the distinct uuids of sessions that failed before media, which are counted against the
     * eligible source count and the safety cap.
     */
    private final List<String> canonicalFailedSessionUuids = new ArrayList<>();

    private boolean nativePlaybackHadVout;
    private long nativePlaybackStartMs;

    private String nativePlaybackLastState = "idle";


    /**
     * Bound to the main looper, so the posted runnables run on the UI thread. removeCallbacks
     * cancels pending signaling polls during teardown.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable signalingPollRunnable = new Runnable() {
        @Override
        public void run() {
            pollForAnswer();
        }
    };
    private void transitionToAuthorizedCanonicalNextSource(
            final String previousSessionUuid,
            final SoldeTorApiClient.StreamSessionResult replacement,
            String trigger
    ) {
        mainHandler.removeCallbacks(signalingPollRunnable);
        mainHandler.removeCallbacks(statsSnapshotRunnable);
        stopPeriodicStats();
        setKeepScreenAwake(false, "manual_next_source_transition");
        stopDataChannelLoopbackServer("manual_next_source_transition");
        exitLivePlaybackMode("manual_next_source_transition");

        // Set before player cleanup so that failure callbacks fired during teardown do not trigger
        // a canonical failover.
        stopRequested = true;
        if (webRtcPlayer != null) webRtcPlayer.cleanup();
        if (vlcPassThroughPlayer != null) vlcPassThroughPlayer.cleanup();

        currentStreamSessionUuid = "";
        streamSessionRequested = false;
        offerPosted = false;
        answerApplied = false;
        signalingPollCount = 0;
        directDataChannelOpenSeen = false;
        directDataChannelPongSeen = false;
        directDataChannelSampleCompleteSeen = false;
        directDataChannelLivePlaybackStarted = false;
        nativePlaybackActive = false;
        liveStopSentForNativeEnd = false;
        showCanonicalStatus("Switching source...", true);

        // The old session is ended before the replacement starts. Both callbacks proceed, so a
        // failed end request does not stop the switch.
        apiClient.endStream(
                previousSessionUuid,
                "android_manual_next_source_" + safeReason(trigger),
                new ApiCallback<SoldeTorApiClient.StreamEndResult>() {
                    @Override
                    public void onSuccess(SoldeTorApiClient.StreamEndResult result) {
                        appendDiagnostic("manual_next_source_previous_session_end=PASS already_terminal=" + result.alreadyTerminal);
                        beginAuthorizedCanonicalNextSource(replacement);
                    }

                    @Override
                    public void onError(String message) {
                        appendDiagnostic("manual_next_source_previous_session_end=ERROR contents_printed=false");
                        beginAuthorizedCanonicalNextSource(replacement);
                    }
                }
        );
    }

    private void beginAuthorizedCanonicalNextSource(
            SoldeTorApiClient.StreamSessionResult replacement
    ) {
        // A null replacement or a blank uuid aborts the switch. The flags are reset so that later
        // failures and starts are handled normally.
        final String replacementUuid = replacement != null && replacement.streamSessionUuid != null
                ? replacement.streamSessionUuid.trim()
                : "";
        if (replacementUuid.isEmpty()) {
            canonicalFailoverInProgress = false;
            stopRequested = false;
            showCanonicalOverlay();
            showCanonicalStatus("Source switch failed before playback restart.", true);
            return;
        }
        // A lifecycle, network or exit transition that began while the end request was in flight
        // makes this replacement stale. Its session is ended so that it is not left open.
        if (destroyed || lifecycleRestartPending || networkRestartPending
                || userExitRequested || lifecycleRecreateInProgress) {
            canonicalFailoverInProgress = false;
            stopRequested = false;
            endReplacementSessionQuietly(replacementUuid, "android_manual_next_source_stale_before_restart");
            return;
        }
        if (webRtcPlayer == null) {
            canonicalFailoverInProgress = false;
            stopRequested = false;
            endReplacementSessionQuietly(replacementUuid, "android_manual_next_source_no_webrtc_player");
            showCanonicalOverlay();
            showCanonicalStatus("Source switch failed: player unavailable.", true);
            return;
        }

        // The stop flag is cleared only after every guard has passed.
        stopRequested = false;
        canonicalFailoverInProgress = false;
        canonicalMediaBytesSeen = false;
        resetPerformanceTimings();

        directDataChannelProofActive = true;
        directDataChannelSampleProofActive = true;
        directDataChannelOpenSeen = false;
        directDataChannelPongSeen = false;
        directDataChannelSampleCompleteSeen = false;
        directDataChannelLivePlaybackStarted = false;
        nativePlaybackActive = false;
        liveStopSentForNativeEnd = false;
        if (nativeVlcVideoLayout != null) {
            nativeVlcVideoLayout.setVisibility(View.GONE);
        }
        if (remoteRenderer != null) {
            remoteRenderer.setVisibility(View.VISIBLE);
        }
        stopDataChannelLoopbackServer("manual_next_source_restart");
        exitLivePlaybackMode("manual_next_source_restart");

        // The local loopback server must be running before the offer is created. If it cannot
        // start, the already authorized replacement session is ended.
        boolean loopbackReady = ensureDataChannelLoopbackServerStarted();
        if (!loopbackReady) {
            endReplacementSessionQuietly(replacementUuid, "android_manual_next_source_loopback_failed");
            showCanonicalOverlay();
            showCanonicalStatus("Source switch failed: local playback path unavailable.", true);
            return;
        }

        // The replacement session arrived already created, so the request start and done times
        // equal the stream start and the request phase times as zero.
        streamStartMs = nowMs();
        requestSessionStartMs = streamStartMs;
        requestSessionDoneMs = streamStartMs;
        currentStreamSessionUuid = replacementUuid;
        streamSessionRequested = true;
        offerPosted = false;
        answerApplied = false;
        signalingPollCount = 0;
        canonicalEligibleSourceCount = replacement.eligibleSourceCount;
        canonicalRemainingCandidateCount = replacement.remainingCandidateCount;
        canonicalSelectionAttempt = replacement.selectionAttempt;
        appendDiagnostic("manual_next_source_restart=true");
        appendDiagnostic("canonical_selection_eligible_source_count=" + canonicalEligibleSourceCount);
        appendDiagnostic("canonical_selection_remaining_candidate_count=" + canonicalRemainingCandidateCount);
        appendDiagnostic("canonical_selection_attempt=" + canonicalSelectionAttempt);
        appendDiagnostic("manual_next_source_source_identity_exposed=false");

        setStreamControls(false);
        showCanonicalOverlay();
        showCanonicalStatus("Switching source...", true);
        overlayTextView.setText("Creating replacement DataChannel offer - " + displayChannel());
        offerCreateStartMs = nowMs();
        webRtcPlayer.createControlledDataChannelSampleProofOffer();
    }
    /**
     * Returns true when the failure has been handled here: failover started, a duplicate trigger
     * ignored, or the failure suppressed during a lifecycle or network transition. Returns false
     * when the caller must show the terminal failure. Failover only applies in canonical mode,
     * before any media bytes arrive, and while no stop is in progress.
     */
    private boolean attemptCanonicalSourceFailover(String reason, String technicalMessage) {
        if (!canonicalPlaybackMode || canonicalMediaBytesSeen || destroyed || stopRequested) {
            return false;
        }
        // Returning true here also suppresses the terminal failure UI, because the pending
        // lifecycle or network restart will rebuild playback anyway.
        if (lifecycleRestartPending || networkRestartPending || userExitRequested || lifecycleRecreateInProgress) {
            appendDiagnostic("canonical_failover_suppressed_for_lifecycle_transition=true reason=" + valueOrNull(reason));
            return true;
        }
        if (canonicalFailoverInProgress) {
            appendDiagnostic("canonical_failover_duplicate_trigger_ignored=true reason=" + valueOrNull(reason));
            return true;
        }

        final String failedSessionUuid = currentStreamSessionUuid == null
                ? ""
                : currentStreamSessionUuid.trim();
        if (failedSessionUuid.isEmpty()) {
            appendDiagnostic("canonical_failover_skipped=no_failed_stream_session_uuid reason=" + valueOrNull(reason));
            return false;
        }
        // The list is used as a set, so reporting the same session twice does not count as two
        // failed sources toward exhaustion.
        if (!canonicalFailedSessionUuids.contains(failedSessionUuid)) {
            canonicalFailedSessionUuids.add(failedSessionUuid);
        }
        canonicalFailoverInProgress = true;
        phase24FlowTrace(
                "canonical_source_attempt_failed=YES attempt="
                        + canonicalSelectionAttempt
                        + " reason=" + safeReason(reason)
                        + " media_bytes_seen=false source_identity_printed=false"
        );
        appendDiagnostic("canonical_failover_triggered=true reason=" + valueOrNull(reason));
        appendDiagnostic("canonical_failover_technical_message=" + valueOrNull(technicalMessage));
        appendDiagnostic("canonical_failover_failed_session_count=" + canonicalFailedSessionUuids.size());
        appendDiagnostic("canonical_failover_source_identity_exposed=false");

        // A count of zero or less means the count is unknown, so only the cap applies. With 3
        // eligible sources, the third distinct failure exhausts; with an unknown count, the eighth
        // does.
        final boolean sourceCountKnown = canonicalEligibleSourceCount > 0;
        final boolean exhaustedByKnownCount = sourceCountKnown
                && canonicalFailedSessionUuids.size() >= canonicalEligibleSourceCount;
        // Safety cap on failed source attempts, independent of the reported source count.
        final boolean exhaustedBySafetyCap = canonicalFailedSessionUuids.size() >= 8;
        final boolean retryAllowed = !exhaustedByKnownCount && !exhaustedBySafetyCap;

        mainHandler.removeCallbacks(signalingPollRunnable);
        mainHandler.removeCallbacks(statsSnapshotRunnable);
        stopPeriodicStats();
        setKeepScreenAwake(false, "canonical_source_failover");
        stopDataChannelLoopbackServer("canonical_source_failover");
        exitLivePlaybackMode("canonical_source_failover");

        // Setting this before cleanup makes any failure callback raised by the teardown return
        // false from the failover check instead of starting another failover.
        stopRequested = true;
        if (webRtcPlayer != null) {
            webRtcPlayer.cleanup();
        }
        if (vlcPassThroughPlayer != null) {
            vlcPassThroughPlayer.cleanup();
        }
        currentStreamSessionUuid = "";
        streamSessionRequested = false;
        offerPosted = false;
        answerApplied = false;
        signalingPollCount = 0;
        directDataChannelOpenSeen = false;
        directDataChannelPongSeen = false;
        directDataChannelSampleCompleteSeen = false;
        directDataChannelLivePlaybackStarted = false;
        nativePlaybackActive = false;
        liveStopSentForNativeEnd = false;
        overlayTextView.setText(
                retryAllowed
                        ? "Trying another available source \u00e2\u20ac\u201d " + displayChannel()
                        : "Channel is currently unavailable from all available sources. \u00e2\u20ac\u201d " + displayChannel()
        );
        showCanonicalStatus(
                retryAllowed
                        ? "Trying another available source..."
                        : "Channel is currently unavailable.",
                true
        );

        final boolean finalRetryAllowed = retryAllowed;
        // Both the success and error paths continue the transition, so a failed end request never
        // blocks the retry or the exhausted state.
        apiClient.endStream(
                failedSessionUuid,
                "android_canonical_failover_" + safeReason(reason),
                new ApiCallback<SoldeTorApiClient.StreamEndResult>() {
                    @Override
                    public void onSuccess(SoldeTorApiClient.StreamEndResult result) {
                        appendDiagnostic("canonical_failover_previous_session_end=PASS already_terminal=" + result.alreadyTerminal);
                        completeCanonicalFailoverTransition(finalRetryAllowed);
                    }

                    @Override
                    public void onError(String message) {
                        appendDiagnostic("canonical_failover_previous_session_end=ERROR error_contents_printed=false");
                        completeCanonicalFailoverTransition(finalRetryAllowed);
                    }
                }
        );
        return true;
    }

    private void completeCanonicalFailoverTransition(boolean retryAllowed) {
        if (destroyed) {
            canonicalFailoverInProgress = false;
            return;
        }

        // On exhaustion the controls are re-enabled and the stop flag is cleared, so the user can
        // start again manually.
        if (!retryAllowed) {
            canonicalFailoverInProgress = false;
            stopRequested = false;
            setStreamControls(true);
            phase24FlowTrace(
                    "canonical_failover_exhausted=YES failed_source_count="
                            + canonicalFailedSessionUuids.size()
                            + " source_identity_printed=false"
            );
            appendDiagnostic("canonical_failover_exhausted=true");
            return;
        }

        // The 350 ms delay runs the retry on a later main-loop pass after teardown. The activity
        // can be destroyed during the delay, so that is checked again.
        mainHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        if (destroyed) {
                            canonicalFailoverInProgress = false;
                            return;
                        }
                        stopRequested = false;
                        canonicalFailoverInProgress = false;
                        // Cleared so that the new attempt can itself fail over if it also fails
                        // before media bytes arrive.
                        canonicalMediaBytesSeen = false;
                        phase24FlowTrace("canonical_failover_retry_start=YES excluded_previous_sessions="
                                + canonicalFailedSessionUuids.size()
                                + " source_identity_printed=false");
                        appendDiagnostic("canonical_failover_retry_start=true excluded_previous_sessions="
                                + canonicalFailedSessionUuids.size());
                        startDirectDataChannelMpegTsSampleProof();
                    }
                },
                350L
        );
    }

    /**
     * Failover gets the first chance. The terminal failure UI is shown only when failover
     * declines.
     */
    private void handleTerminalStreamFailure(String source, String technicalMessage) {
        final String safeSource = valueOrNull(source);
        final String safeMessage = valueOrNull(technicalMessage);
        if (attemptCanonicalSourceFailover(safeSource, safeMessage)) {
            return;
        }
        appendDiagnostic("terminal_stream_failure_handled=true source=" + safeSource);
        appendDiagnostic("terminal_stream_failure_message=" + safeMessage);
        appendDiagnostic("terminal_stream_failure_user_message=channel_unavailable_or_weak_signal");
        appendTiming("time_from_offer_posted_to_terminal_failure_ms", offerPostDoneMs, nowMs());

        mainHandler.removeCallbacks(signalingPollRunnable);
        mainHandler.removeCallbacks(statsSnapshotRunnable);
        setKeepScreenAwake(false, "terminal_stream_failure");

        // This snapshot only decides whether an end request is sent. The field itself is cleared
        // below.
        final String uuidBeforeClear = currentStreamSessionUuid == null ? "" : currentStreamSessionUuid.trim();

        // Ask the backend to end the failed session before local cleanup.
        if (!uuidBeforeClear.isEmpty()) {
            requestStreamEnd("android_terminal_failure_" + safeSource);
        } else {
            appendDiagnostic("terminal_stream_failure_end_skipped=no_stream_session_uuid");
        }

        if (webRtcPlayer != null) {
            webRtcPlayer.cleanup();
        }
        if (vlcPassThroughPlayer != null) {
            vlcPassThroughPlayer.cleanup();
        }

        currentStreamSessionUuid = "";
        streamSessionRequested = false;
        offerPosted = false;
        answerApplied = false;
        // Cleared so that the next user-started stream is not treated as a stop in progress.
        stopRequested = false;

        overlayTextView.setText(friendlyTerminalFailureMessage(safeMessage));
        if (canonicalPlaybackMode) {
            showCanonicalStatus(friendlyTerminalFailureMessage(safeMessage), true);
        }

        setStreamControls(true);
    }

    /**
     * Exact matches on the trimmed, lowercased status. A null status becomes empty and is not
     * terminal.
     */
    private boolean isTerminalSessionStatus(String status) {
        String value = lower(status);
        return value.equals("failed")
                || value.equals("error")
                || value.equals("ended")
                || value.equals("stopped")
                || value.equals("closed")
                || value.equals("expired")
                || value.equals("cancelled")
                || value.equals("canceled")
                || value.equals("complete")
                || value.equals("completed")
                || value.equals("stream_failed")
                || value.equals("worker_failed");
    }

    /**
     * Substring matches on the lowercased message, so any text containing one of these fragments
     * counts. A null message matches nothing.
     */
    private boolean isTerminalPollError(String message) {
        String value = lower(message);
        return value.contains("http 409")
                || value.contains("does not allow")
                || value.contains("status does not allow")
                || value.contains("stream session status")
                || value.contains("session status")
                || value.contains("stream_failed")
                || value.contains("worker_nonzero_exit")
                || value.contains("local_media_pump_no_bytes_written_to_ffmpeg")
                || value.contains("no_bytes")
                || value.contains("zero-byte")
                || value.contains("weak_signal")
                || value.contains("channel_no_data");
    }

    /**
     * The weak-signal fragments are checked before remote_stop, so a message containing both gets
     * the weak-signal text.
     */
    private String friendlyTerminalFailureMessage(String technicalMessage) {
        String value = lower(technicalMessage);
        if (value.contains("local_media_pump_no_bytes_written_to_ffmpeg")
                || value.contains("no_bytes")
                || value.contains("zero-byte")
                || value.contains("weak_signal")
                || value.contains("channel_no_data")
                || value.contains("worker_nonzero_exit")
                || value.contains("http 409")
                || value.contains("does not allow")
                || value.contains("session_status=failed")
                || value.contains("stream_failed")) {
            return "Channel unavailable or weak signal. Try another channel or adjust antenna. \u00e2\u20ac\u201d " + displayChannel();
        }
        if (value.contains("remote_stop")) {
            return "Stream stopped before playback connected \u00e2\u20ac\u201d " + displayChannel();
        }
        return "Stream ended before playback connected. Try another channel. \u00e2\u20ac\u201d " + displayChannel();
    }
    /**
     * Returns the first non-blank trimmed value, trying the keys in order. Null keys are skipped,
     * and a null payload or no match gives an empty string.
     */
    private String firstPayloadValue(JSONObject payload, String... keys) {
        if (payload == null || keys == null) {
            return "";
        }
        for (String key : keys) {
            if (key == null) {
                continue;
            }
            String value = payload.optString(key, "");
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return "";
    }

    private boolean isPrivateLanHost(String host) {
        String value = lower(host);
        if (value.equals("localhost") || value.equals("127.0.0.1")) return false;
        if (value.startsWith("192.168.")) return true;
        if (value.startsWith("10.")) return true;
        if (value.startsWith("172.")) {
            String[] parts = value.split("\\.");
            if (parts.length >= 2) {
                try {
                    int second = Integer.parseInt(parts[1]);
                    return second >= 16 && second <= 31;
                } catch (NumberFormatException ignored) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Null-tolerant normalization for all comparisons here. Locale.US keeps the lowercasing
     * independent of the device locale.
     */
    private String lower(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.US);
    }


    /**
     * Any pending status check is removed before the new 10 s check is posted, so at most one is
     * queued.
     */
    private void beginNativePlayback(String kind) {
        nativePlaybackActive = true;
        nativePlaybackHadVout = false;
        nativePlaybackKind = valueOrNull(kind);
        nativePlaybackLastState = "requested";
        nativePlaybackStartMs = nowMs();
        mainHandler.removeCallbacks(nativePlaybackStatusRunnable);
        appendDiagnostic("native_playback_active=true kind=" + valueOrNull(nativePlaybackKind));
        appendDiagnostic("native_playback_start_elapsed_ms=" + nativePlaybackStartMs);
        mainHandler.postDelayed(nativePlaybackStatusRunnable, 10000L);
    }

    /**
     * Skipped only when playback is neither active nor has a recorded start. The duration is -1
     * when no start time is known. All native-playback fields are then returned to their idle
     * values.
     */
    private void endNativePlayback(String reason) {
        if (!nativePlaybackActive && nativePlaybackStartMs <= 0) {
            appendDiagnostic("native_playback_end_skipped=not_active reason=" + valueOrNull(reason));
            return;
        }
        long endMs = nowMs();
        long durationMs = nativePlaybackStartMs > 0 ? (endMs - nativePlaybackStartMs) : -1;
        appendDiagnostic("native_playback_active=false reason=" + valueOrNull(reason));
        appendDiagnostic("native_playback_duration_ms=" + durationMs);
        appendDiagnostic("native_playback_final_state=" + valueOrNull(nativePlaybackLastState));
        appendDiagnostic("native_playback_vout_seen=" + nativePlaybackHadVout);
        mainHandler.removeCallbacks(nativePlaybackStatusRunnable);
        nativePlaybackActive = false;
        nativePlaybackKind = "none";
        nativePlaybackLastState = "idle";
        nativePlaybackStartMs = 0;
        nativePlaybackHadVout = false;
    }
}
