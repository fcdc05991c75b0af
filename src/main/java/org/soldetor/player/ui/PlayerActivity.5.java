package org.soldetor.player.ui;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.soldetor.player.api.ApiCallback;
import org.soldetor.player.api.SoldeTorApiClient;
import org.soldetor.player.nativeplayer.VlcPassThroughPlayer;
import org.soldetor.player.util.AppPrefs;
import org.soldetor.player.webrtc.WebRtcPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;
import org.webrtc.SurfaceViewRenderer;

/**
 * Hosts both playback paths: a canonical channel mode with consumer chrome and an auto-hiding
 * overlay, and a device/channel mode that keeps the diagnostic proof controls visible.
 */
public class PlayerActivity extends Activity {
    /**
     * Bound to the main looper so the overlay hide runnable and view updates run on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SoldeTorApiClient apiClient;

    private WebRtcPlayer webRtcPlayer;
    private VlcPassThroughPlayer vlcPassThroughPlayer;

    private Button backButton;
    private Button cleanupButton;
    private Button startStreamButton;
    private Button statsSnapshotButton;
    private ScrollView diagnosticsScrollView;
    private TextView diagnosticsTextView;
    private TextView overlayTextView;
    private VLCVideoLayout nativeVlcVideoLayout;
    private SurfaceViewRenderer remoteRenderer;
    private TextView playerConsumerChannelTextView;
    private TextView playerConsumerProgramTextView;
    private TextView playerConsumerDescriptionTextView;
    private TextView playerConsumerStatusTextView;
    private View playerConsumerOverlay;
    private View playerDataChannelProofControlsLayout;
    private View playerLanLiveProofControlsLayout;
    private View playerNativeProofControlsLayout;
    private View playerPrimaryControlsLayout;
    private View playerSecondaryControlsLayout;
    private View playerVideoTapSurface;
    private boolean diagnosticsVisible = true;

    private String deviceId;
    private String channelId;
    private boolean channelIsMock;
    private String canonicalChannelId;
    private String canonicalStateCode;
    private boolean canonicalPlaybackMode;
    private boolean canonicalGuideLoaded;
    private boolean canonicalMediaBytesSeen;
    private boolean canonicalOverlayVisible;
    private boolean canonicalFailoverInProgress;
    private int canonicalEligibleSourceCount;
    private int canonicalRemainingCandidateCount;
    private int canonicalSelectionAttempt;
    private String canonicalProgramTitle = "";
    private String canonicalProgramDescription = "";
    private String canonicalProgramEndUtc = "";
    /**
     * Sessions that already failed in canonical mode; they are sent with each canonical request so
     * the next attempt can pick another source.
     */
    private final List<String> canonicalFailedSessionUuids = new ArrayList<>();

    private boolean destroyed;
    private boolean lifecycleRecreateInProgress;
    private boolean lifecycleRestartPending;
    private boolean networkRestartPending;
    private boolean userExitRequested;
    private boolean liveStopSentForNativeEnd;

    private boolean directDataChannelLivePlaybackStarted;
    private boolean directDataChannelOpenSeen;
    private boolean directDataChannelPongSeen;
    private boolean directDataChannelProofActive;
    private boolean directDataChannelSampleCompleteSeen;
    private boolean directDataChannelSampleProofActive;

    private boolean streamSessionRequested;
    private long streamStartMs;
    private long requestSessionStartMs;
    private long requestSessionDoneMs;
    private long offerCreateStartMs;

    private String currentStreamSessionUuid = "";

    /**
     * Kept as a single instance so removeCallbacks can cancel a pending hide before a new one is
     * posted.
     */
    private final Runnable canonicalOverlayHideRunnable = new Runnable() {
        @Override
        public void run() {
            hideCanonicalOverlay();
        }
    };

    private void startDirectDataChannelMpegTsSampleProof() {
        if (channelIsMock) {
            appendDiagnostic("direct_datachannel_sample_start_blocked=mock_channel");
            overlayTextView.setText("Mock channel cannot start direct DataChannel sample proof \u00e2\u20ac\u201d " + displayChannel());
            return;
        }

        if (!AppPrefs.hasSessionMarker(this)) {
            appendDiagnostic("direct_datachannel_sample_start_blocked=no_session_marker");
            overlayTextView.setText("Login session required \u00e2\u20ac\u201d " + displayChannel());
            return;
        }

        // Blocks a second start while a request is in flight or a session is still held, so two
        // sessions are never requested for one screen.
        if (streamSessionRequested || !currentStreamSessionUuid.trim().isEmpty()) {
            appendDiagnostic("direct_datachannel_sample_start_ignored=already_started_or_starting");
            return;
        }

        if (nativeVlcVideoLayout != null) {
            nativeVlcVideoLayout.setVisibility(View.GONE);
        }

        if (remoteRenderer != null) {
            remoteRenderer.setVisibility(View.VISIBLE);
        }

        if (vlcPassThroughPlayer != null) {
            vlcPassThroughPlayer.cleanup();
        }

        // Timings are cleared before streamStartMs is set below, so elapsed values measure only
        // this attempt.
        resetPerformanceTimings();

        directDataChannelProofActive = true;
        directDataChannelSampleProofActive = true;
        directDataChannelOpenSeen = false;
        directDataChannelPongSeen = false;
        directDataChannelSampleCompleteSeen = false;

        directDataChannelLivePlaybackStarted = false;
        canonicalMediaBytesSeen = false;
        liveStopSentForNativeEnd = false;
        // The loopback server is stopped and live mode exited before the server is started again,
        // so this attempt does not reuse state from an earlier run.
        stopDataChannelLoopbackServer("new_datachannel_sample_live_proof");
        exitLivePlaybackMode("new_datachannel_sample_live_proof");
        ensureDataChannelLoopbackServerStarted();
        streamStartMs = nowMs();

        appendDiagnostic("===== phase22_5b_direct_datachannel_mpegts_sample_requested =====");
        appendDiagnostic("phase=22.7B_android_webrtc_datachannel_live_tvh_loopback_prebuffer_proof");
        appendDiagnostic("phase22_6b_sample_cache_playback_preserved=true");
        appendDiagnostic("requested_transport=direct_passthrough");
        appendDiagnostic("selected_transport_expected=webrtc_datachannel_mpegts");
        appendDiagnostic("server_changes=direct_passthrough_allowlist_already_expected");
        appendDiagnostic("server_db_writes=session_and_signaling_only");
        appendDiagnostic("starts_tvheadend_stream=pi_local_loopback_only_when_22_7a_worker_runs");
        appendDiagnostic("uses_ffmpeg=false");
        appendDiagnostic("uses_webrtc_media_transcode=false");
        appendDiagnostic("datachannel_media_bytes_sent=true sample_or_live=true live_tv_possible=true transport_encoding=base64_text");
        appendDiagnostic("android_progressive_playback_attempt=true");
        appendDiagnostic("tvheadend_url_known_by_android=false");
        appendDiagnostic("tvheadend_credentials_known_by_android=false");
        appendDiagnostic("sdp_printed=false token_printed=false ice_candidate_contents_printed=false");
        appendDiagnostic("ip_address_exposure_between_authorized_peers_allowed=true");
        appendDiagnostic("router_ports_opened=false");
        appendDiagnostic(
                "will_call="
                        + (canonicalPlaybackMode
                        ? "/api/v1/stream/request-canonical-session.php"
                        : "/api/v1/stream/request-session.php")
                        + " requested_transport=direct_passthrough"
        );
        appendDiagnostic("will_call=/api/v1/stream/signaling/send.php after DataChannel offer ready");
        appendDiagnostic("will_call=/api/v1/stream/signaling/poll.php after offer send");

        // Stream controls stay disabled until the request fails; the error path turns them back
        // on.
        setStreamControls(false);

        overlayTextView.setText("Requesting DataChannel MPEG-TS sample session \u00e2\u20ac\u201d " + displayChannel());

        // Set before the async call so a repeated tap is rejected by the guard above while the
        // request is pending.
        streamSessionRequested = true;
        requestSessionStartMs = nowMs();
        phase24FlowTrace(
                "canonical_live_session_request_start=YES channel="
                        + safePublicChannelLabel()
        );
        appendDiagnostic("request_session_start_elapsed_ms=" + requestSessionStartMs);

        requestDirectPassThroughSession(new ApiCallback<SoldeTorApiClient.StreamSessionResult>() {
            @Override
            public void onSuccess(SoldeTorApiClient.StreamSessionResult result) {
                // The screen may have been torn down, restarted or left while the request was in
                // flight. The result is dropped and streamSessionRequested is cleared so a later
                // start is not blocked.
                if (
                        destroyed
                                || lifecycleRestartPending
                                || networkRestartPending
                                || userExitRequested
                                || lifecycleRecreateInProgress
                ) {
                    streamSessionRequested = false;
                    appendDiagnostic("phase24_2e_stale_session_authorization_ignored=true");

                    // The server-side session is ended only when a non-blank UUID came back,
                    // because otherwise there is nothing to end.
                    if (
                            result != null
                                    && result.streamSessionUuid != null
                                    && !result.streamSessionUuid.trim().isEmpty()
                    ) {
                        apiClient.endStream(
                                result.streamSessionUuid,
                                "android_lifecycle_stale_authorization",
                                new ApiCallback<SoldeTorApiClient.StreamEndResult>() {
                                    @Override
                                    public void onSuccess(SoldeTorApiClient.StreamEndResult value) {
                                        appendDiagnostic("phase24_2e_stale_session_end=PASS");
                                    }

                                    @Override
                                    public void onError(String message) {
                                        appendDiagnostic("phase24_2e_stale_session_end=ERROR contents_printed=false");
                                    }
                                }
                        );
                    }
                    phase24FlowTrace("stale_session_authorization_ignored=YES session_identifiers_printed=false");

                    return;
                }

                phase24FlowTrace(
                        "canonical_live_session_authorized=YES status="
                                + valueOrNull(result.status)
                                + " token_present="
                                + result.tokenPresent
                                + " session_identifiers_printed=false"
                );
                // Holding the UUID keeps the re-entry guard closed until the session is cleared
                // elsewhere.
                currentStreamSessionUuid = result.streamSessionUuid;
                requestSessionDoneMs = nowMs();
                appendTiming(
                        "time_to_request_session_ms",
                        requestSessionStartMs,
                        requestSessionDoneMs
                );
                appendTiming(
                        "time_from_start_to_session_authorized_ms",
                        streamStartMs,
                        requestSessionDoneMs
                );
                appendDiagnostic("direct_datachannel_sample_stream_session_authorized=true");
                appendDiagnostic("stream_session_uuid=" + valueOrNull(result.streamSessionUuid));
                appendDiagnostic("stream_session_id=" + valueOrNull(result.streamSessionId));
                appendDiagnostic("stream_session_status=" + valueOrNull(result.status));
                appendDiagnostic("stream_token_present=" + result.tokenPresent);
                appendDiagnostic("stream_token_printed=false");
                canonicalEligibleSourceCount = result.eligibleSourceCount;
                canonicalRemainingCandidateCount = result.remainingCandidateCount;
                canonicalSelectionAttempt = result.selectionAttempt;
                // A new source was authorized, so any failover that led to this request is over.
                canonicalFailoverInProgress = false;
                appendDiagnostic("canonical_selection_eligible_source_count=" + canonicalEligibleSourceCount);
                appendDiagnostic("canonical_selection_remaining_candidate_count=" + canonicalRemainingCandidateCount);
                appendDiagnostic("canonical_selection_attempt=" + canonicalSelectionAttempt);
                appendDiagnostic("canonical_selection_excluded_source_count=" + result.excludedSourceCount);
                appendDiagnostic("canonical_selection_source_identity_exposed=false");
                phase24FlowTrace(
                        "canonical_source_attempt_authorized="
                                + canonicalSelectionAttempt
                                + " eligible_sources="
                                + canonicalEligibleSourceCount
                                + " excluded_sources="
                                + result.excludedSourceCount
                                + " source_identity_printed=false"
                );
                appendDiagnostic("expires_at=" + valueOrNull(result.expiresAt));

                overlayTextView.setText("Creating DataChannel MPEG-TS sample/live offer \u00e2\u20ac\u201d " + displayChannel());

                offerCreateStartMs = nowMs();
                appendDiagnostic("offer_create_start_elapsed_ms=" + offerCreateStartMs);

                // The offer is created only after authorization, because signaling send and poll
                // need the authorized session.
                webRtcPlayer.createControlledDataChannelSampleProofOffer();
            }

            @Override
            public void onError(String message) {
                // Same stale check as onSuccess. No session exists on error, so only the pending
                // flag is reset.
                if (
                        destroyed
                                || lifecycleRestartPending
                                || networkRestartPending
                                || userExitRequested
                                || lifecycleRecreateInProgress
                ) {
                    streamSessionRequested = false;
                    appendDiagnostic("phase24_2e_stale_session_error_ignored=true");
                    return;
                }

                phase24FlowTrace(
                        "canonical_live_session_authorized=NO error_contents_printed=false"
                );
                // Both proof flags and the pending flag are cleared, and controls re-enabled, so
                // the user can retry.
                streamSessionRequested = false;
                directDataChannelProofActive = false;
                directDataChannelSampleProofActive = false;
                setStreamControls(true);

                appendDiagnostic("direct_datachannel_sample_stream_session_authorized=false");
                appendTiming(
                        "time_to_request_session_error_ms",
                        requestSessionStartMs,
                        nowMs()
                );
                appendDiagnostic("direct_datachannel_sample_session_request_error=" + message);
                canonicalFailoverInProgress = false;
                // In canonical mode, a failure after earlier failed sessions means no remaining
                // source could be selected. That gets its own message instead of the generic one.
                if (canonicalPlaybackMode && !canonicalFailedSessionUuids.isEmpty()) {
                    phase24FlowTrace("canonical_failover_request_result=NO_ADDITIONAL_SOURCE error_contents_printed=false");
                    overlayTextView.setText("Channel is currently unavailable from the remaining sources. \u00e2\u20ac\u201d " + displayChannel());
                } else {
                    overlayTextView.setText("Direct DataChannel sample session failed \u00e2\u20ac\u201d " + displayChannel());
                    showCanonicalStatus("Channel is currently unavailable.", true);
                }
            }
        });
    }


    /**
     * Chooses the canonical request, keyed by canonical channel and state code with the
     * failed-session exclusions, or the device/channel request. Both ask for direct_passthrough.
     */
    private void requestDirectPassThroughSession(
            ApiCallback<SoldeTorApiClient.StreamSessionResult> callback
    ) {
        if (canonicalPlaybackMode) {
            // A copy of the failed list is passed so later additions do not change the list held
            // by this request.
            apiClient.requestCanonicalStreamSession(
                    canonicalChannelId,
                    canonicalStateCode,
                    "direct_passthrough",
                    new ArrayList<>(canonicalFailedSessionUuids),
                    callback
            );
            return;
        }

        apiClient.requestStreamSession(
                deviceId,
                channelId,
                "direct_passthrough",
                callback
        );
    }

    private void applyCanonicalPlayerChrome() {
        // Only canonical mode hides diagnostics and proof controls. Other modes keep them for
        // testing.
        if (!canonicalPlaybackMode) return;

        // Diagnostics text is also cleared, not just hidden, in the consumer view.
        diagnosticsVisible = false;
        if (diagnosticsScrollView != null) diagnosticsScrollView.setVisibility(View.GONE);
        if (diagnosticsTextView != null) diagnosticsTextView.setText("");
        if (overlayTextView != null) overlayTextView.setVisibility(View.GONE);

        if (playerPrimaryControlsLayout != null) playerPrimaryControlsLayout.setVisibility(View.GONE);
        if (playerNativeProofControlsLayout != null) playerNativeProofControlsLayout.setVisibility(View.GONE);
        if (playerLanLiveProofControlsLayout != null) playerLanLiveProofControlsLayout.setVisibility(View.GONE);
        if (playerDataChannelProofControlsLayout != null) playerDataChannelProofControlsLayout.setVisibility(View.GONE);
        if (playerSecondaryControlsLayout != null) playerSecondaryControlsLayout.setVisibility(View.GONE);

        if (startStreamButton != null) startStreamButton.setVisibility(View.GONE);
        if (cleanupButton != null) cleanupButton.setVisibility(View.GONE);
        if (statsSnapshotButton != null) statsSnapshotButton.setVisibility(View.GONE);
        if (backButton != null) backButton.setVisibility(View.GONE);

        // The tap surface is shown and raised so taps and keys reach it and can toggle the
        // overlay. Focus is requested in a post so it runs after the current layout pass.
        if (playerVideoTapSurface != null) {
            playerVideoTapSurface.setVisibility(View.VISIBLE);
            playerVideoTapSurface.bringToFront();
            playerVideoTapSurface.post(playerVideoTapSurface::requestFocus);
        }
        // Raised after the tap surface so the status text and then the overlay sit above it. The
        // overlay is raised last and ends up on top.
        if (playerConsumerStatusTextView != null) playerConsumerStatusTextView.bringToFront();
        if (playerConsumerOverlay != null) playerConsumerOverlay.bringToFront();

        updateCanonicalOverlayMetadata();
    }

    private void applyCanonicalFullscreen() {
        if (!canonicalPlaybackMode) return;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Cutout layout mode exists only from API 28, so older devices just get the fullscreen
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(params);
        }

        // Sticky immersive mode lets a swipe reveal the system bars briefly, after which they hide
        // again without the app re-applying flags.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
    }

    private void installCanonicalOverlayInsets() {
        if (!canonicalPlaybackMode || playerConsumerOverlay == null) return;

        // The padding from layout is captured once so each insets pass adds cutout insets to the
        // same base. Without this, repeated passes would keep growing the padding.
        final int baseLeft = playerConsumerOverlay.getPaddingLeft();
        final int baseTop = playerConsumerOverlay.getPaddingTop();
        final int baseRight = playerConsumerOverlay.getPaddingRight();
        final int baseBottom = playerConsumerOverlay.getPaddingBottom();

        // Keep the overlay clear of display cutouts on top, left and right.
        playerConsumerOverlay.setOnApplyWindowInsetsListener((view, insets) -> {
            int left = 0;
            int top = 0;
            int right = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                DisplayCutout cutout = insets.getDisplayCutout();
                if (cutout != null) {
                    left = cutout.getSafeInsetLeft();
                    top = cutout.getSafeInsetTop();
                    right = cutout.getSafeInsetRight();
                }
            }
            // Bottom padding never gets a cutout inset, only top, left and right.
            view.setPadding(baseLeft + left, baseTop + top, baseRight + right, baseBottom);
            // Insets are returned unconsumed so other views still receive them.
            return insets;
        });
        playerConsumerOverlay.requestApplyInsets();
    }

    private void showCanonicalOverlay() {
        if (!canonicalPlaybackMode || playerConsumerOverlay == null) return;

        updateCanonicalOverlayMetadata();
        canonicalOverlayVisible = true;
        playerConsumerOverlay.setVisibility(View.VISIBLE);
        playerConsumerOverlay.bringToFront();
        // Source status is refreshed only once media has arrived and no failover is running, so a
        // selection in progress is not reported as settled.
        if (canonicalMediaBytesSeen && !canonicalFailoverInProgress) updateCanonicalSourceControlStatus();
        playerConsumerOverlay.requestApplyInsets();
        // Removing before posting restarts the 4-second timer. Repeated shows extend the visible
        // time instead of queuing several hides.
        mainHandler.removeCallbacks(canonicalOverlayHideRunnable);
        mainHandler.postDelayed(canonicalOverlayHideRunnable, 4000L);
    }

    private void hideCanonicalOverlay() {
        if (!canonicalPlaybackMode || playerConsumerOverlay == null) return;

        canonicalOverlayVisible = false;
        // Cancels any pending auto-hide, so a manual hide cannot be followed by a stray timed one.
        mainHandler.removeCallbacks(canonicalOverlayHideRunnable);
        playerConsumerOverlay.setVisibility(View.GONE);
        // The status text is hidden along with the overlay but is not re-shown by
        // showCanonicalOverlay.
        if (playerConsumerStatusTextView != null) playerConsumerStatusTextView.setVisibility(View.GONE);
    }

    private void toggleCanonicalOverlay() {
        if (!canonicalPlaybackMode) return;
        if (canonicalOverlayVisible) {
            hideCanonicalOverlay();
        } else {
            showCanonicalOverlay();
        }
    }

    private void updateCanonicalOverlayMetadata() {
        if (!canonicalPlaybackMode) return;

        if (playerConsumerChannelTextView != null) {
            playerConsumerChannelTextView.setText(displayChannel());
        }
        if (playerConsumerProgramTextView != null) {
            playerConsumerProgramTextView.setText(canonicalProgramDisplay());
        }
        if (playerConsumerDescriptionTextView != null) {
            // A null description counts as empty. The line is shown only after the guide has
            // loaded and the trimmed text is non-blank; otherwise it is cleared and collapsed.
            String description = canonicalProgramDescription == null
                    ? ""
                    : canonicalProgramDescription.trim();
            if (canonicalGuideLoaded && !description.isEmpty()) {
                playerConsumerDescriptionTextView.setText(description);
                playerConsumerDescriptionTextView.setVisibility(View.VISIBLE);
            } else {
                playerConsumerDescriptionTextView.setText("");
                playerConsumerDescriptionTextView.setVisibility(View.GONE);
            }
        }
    }

    private String canonicalProgramDisplay() {
        // Fallbacks in order are: guide not loaded, then blank title, then a title without an end
        // time. With title "News" and an end that formats to "9:30 PM", the result is "News  •
        // until 9:30 PM".
        if (!canonicalGuideLoaded) return "Loading program information...";

        String title = canonicalProgramTitle == null ? "" : canonicalProgramTitle.trim();
        if (title.isEmpty()) return "Program information unavailable";

        String endTime = formatCanonicalProgramEndTime(canonicalProgramEndUtc);
        if (endTime.isEmpty()) return title;

        return title + "  \u2022  until " + endTime;
    }

    private String formatCanonicalProgramEndTime(String utcValue) {
        ZonedDateTime value = parseCanonicalUtc(utcValue);
        // Whenever parseCanonicalUtc returns null, the empty result makes the caller show the
        // title alone.
        if (value == null) return "";
        // The 12-hour pattern is fixed and uses the default locale, so only the AM/PM marker text
        // follows the device locale.
        return DateTimeFormatter.ofPattern("h:mm a", Locale.getDefault()).format(value);
    }

}
