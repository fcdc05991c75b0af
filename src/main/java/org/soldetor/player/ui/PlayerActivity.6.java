package org.soldetor.player.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Locale;
import org.soldetor.player.api.ApiCallback;
import org.soldetor.player.api.SoldeTorApiClient;
import org.soldetor.player.model.CanonicalChannel;
import org.soldetor.player.nativeplayer.VlcPassThroughPlayer;
import org.soldetor.player.util.AppPrefs;
import org.soldetor.player.webrtc.WebRtcPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;
import org.webrtc.SurfaceViewRenderer;

public class PlayerActivity extends Activity {

    private boolean answerApplied;

    private SoldeTorApiClient apiClient;

    private String canonicalChannelId;

    private boolean canonicalGuideLoaded;

    private boolean canonicalOverlayVisible;

    private boolean canonicalPlaybackMode;

    private String canonicalStateCode;

    private String channelId;

    private boolean channelIsMock = false;

    private String channelName;

    private String channelNumber;

    private boolean destroyed;

    private String deviceId;

    private boolean lifecycleRecreateInProgress;

    private boolean lifecycleRestartPending;

    private long localOfferCreatedMs;

    private VLCVideoLayout nativeVlcVideoLayout;

    private boolean networkRestartPending;

    private long offerCreateStartMs;

    private long offerPostDoneMs;

    private long offerPostStartMs;

    private boolean offerPosted;

    private TextView overlayTextView;

    private View playerConsumerOverlay;

    private TextView playerConsumerStatusTextView;

    private SurfaceViewRenderer remoteRenderer;

    private long requestSessionDoneMs;

    private long requestSessionStartMs;

    private boolean streamSessionRequested;

    private long streamStartMs;

    private boolean userExitRequested = false;

    private VlcPassThroughPlayer vlcPassThroughPlayer;

    private WebRtcPlayer webRtcPlayer;

    private String canonicalProgramTitle = "";

    private String canonicalProgramDescription = "";

    private String canonicalProgramEndUtc = "";

    /**
     * The handler is bound to the main looper, so scheduled polls run on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private String currentStreamSessionUuid = "";

    /**
     * This is kept as one instance so removeCallbacks can find and cancel the queued poll.
     */
    private final Runnable signalingPollRunnable = () -> pollForAnswer();

    // Accepts ISO instants, or falls back to the first 19 characters read as a UTC
    // "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd'T'HH:mm:ss" value.
    private ZonedDateTime parseCanonicalUtc(String raw) {
        if (raw == null) return null;
        String value = raw.trim();
        if (value.isEmpty()) return null;

        try {
            // Instant.parse accepts only ISO-8601 with a zone designator such as a trailing Z. A
            // match is shown in the device's zone.
            return Instant.parse(value).atZone(ZoneId.systemDefault());
        } catch (DateTimeParseException ignored) {
        }

        try {
            if (value.length() >= 19) {
                // The first 19 characters hold exactly date plus seconds, so fractional seconds or
                // an offset suffix after them are dropped before parsing.
                String dbFormat = value.substring(0, 19);
                LocalDateTime localDateTime = LocalDateTime.parse(
                        dbFormat,
                        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US)
                );
                // The value is read as UTC and only then moved to the device zone, so the overlay
                // shows local wall-clock time.
                return localDateTime.atZone(ZoneOffset.UTC).withZoneSameInstant(ZoneId.systemDefault());
            }
        } catch (DateTimeParseException ignored) {
        }

        try {
            if (value.length() >= 19) {
                String isoFormat = value.substring(0, 19);
                LocalDateTime localDateTime = LocalDateTime.parse(
                        isoFormat,
                        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
                );
                return localDateTime.atZone(ZoneOffset.UTC).withZoneSameInstant(ZoneId.systemDefault());
            }
        } catch (DateTimeParseException ignored) {
        }

        // Null is returned for anything unparseable, so callers must treat a missing end time as
        // unknown.
        return null;
    }

    private void refreshCanonicalGuide() {
        if (!canonicalPlaybackMode || apiClient == null) return;

        String stateCode = canonicalStateCode == null ? "" : canonicalStateCode.trim();
        // With no state code there is nothing to fetch. The guide is marked loaded so the overlay
        // does not wait for it.
        if (stateCode.isEmpty()) {
            canonicalGuideLoaded = true;
            updateCanonicalOverlayMetadata();
            return;
        }

        apiClient.fetchBrowseChannels(stateCode, new ApiCallback<List<CanonicalChannel>>() {
            @Override
            public void onSuccess(List<CanonicalChannel> result) {
                // Results that arrive after destroy or user exit are dropped.
                if (destroyed || userExitRequested) return;
                CanonicalChannel match = null;
                if (result != null) {
                    for (CanonicalChannel candidate : result) {
                        // canonicalChannelId is dereferenced here, so it must be set before a
                        // fetch returns candidates.
                        if (candidate != null && canonicalChannelId.equals(candidate.canonicalChannelId)) {
                            match = candidate;
                            break;
                        }
                    }
                }

                // The guide counts as loaded even without a match. With no match, the previous
                // name, number and program stay as they were.
                canonicalGuideLoaded = true;
                if (match != null) {
                    // A blank number or name from the guide never overwrites the current value.
                    if (match.channelNumber != null && !match.channelNumber.trim().isEmpty()) {
                        channelNumber = match.channelNumber.trim();
                    }
                    String canonicalName = match.primaryName();
                    if (canonicalName != null && !canonicalName.trim().isEmpty()) {
                        channelName = canonicalName.trim();
                    }
                    if (match.guide != null && match.guide.hasNow()) {
                        canonicalProgramTitle = match.guide.now.title;
                        canonicalProgramDescription = match.guide.now.description;
                        canonicalProgramEndUtc = match.guide.now.endUtc;
                    } else {
                        canonicalProgramTitle = "";
                        canonicalProgramDescription = "";
                        canonicalProgramEndUtc = "";
                    }
                }
                // The overlay update runs on the UI thread whichever thread delivers the callback.
                runOnUiThread(() -> updateCanonicalOverlayMetadata());
            }

            @Override
            public void onError(String message) {
                if (destroyed || userExitRequested) return;
                canonicalGuideLoaded = true;
                runOnUiThread(() -> updateCanonicalOverlayMetadata());
            }
        });
    }

    private void showCanonicalStatus(String text, boolean visible) {
        if (!canonicalPlaybackMode || playerConsumerStatusTextView == null) return;
        String clean = text == null ? "" : text.trim();
        // Blank text hides the status even when visible is true.
        if (visible && !clean.isEmpty()) {
            playerConsumerStatusTextView.setText(clean);
            playerConsumerStatusTextView.setVisibility(View.VISIBLE);
            playerConsumerStatusTextView.bringToFront();
            // The overlay is raised again after the status, so a visible overlay stays on top of
            // it.
            if (playerConsumerOverlay != null && canonicalOverlayVisible) {
                playerConsumerOverlay.bringToFront();
            }
        } else {
            playerConsumerStatusTextView.setVisibility(View.GONE);
        }
    }

    private void startControlledStream() {
        // Mock channels never request a real session.
        if (channelIsMock) {
            appendDiagnostic("controlled_stream_start_blocked=mock_channel");
            overlayTextView.setText("Mock channel cannot start real stream — " + displayChannel());
            return;
        }

        if (!AppPrefs.hasSessionMarker(this)) {
            appendDiagnostic("controlled_stream_start_blocked=no_session_marker");
            overlayTextView.setText("Login session required — " + displayChannel());
            return;
        }

        // Both the flag and the UUID must be clear. The flag is set before the async request, so
        // repeated taps during the request are ignored.
        if (!streamSessionRequested && currentStreamSessionUuid.trim().isEmpty()) {

            // Playback moves from the VLC surface to the WebRTC renderer, and any VLC playback is
            // released first.
            if (nativeVlcVideoLayout != null) {
                nativeVlcVideoLayout.setVisibility(View.GONE);
            }
            if (remoteRenderer != null) {
                remoteRenderer.setVisibility(View.VISIBLE);
            }
            if (vlcPassThroughPlayer != null) {
                vlcPassThroughPlayer.cleanup();
            }

            // Timings are reset before streamStartMs is taken, so every later delta is measured
            // from this attempt.
            resetPerformanceTimings();

            streamStartMs = nowMs();
            setKeepScreenAwake(true, "stream_start_requested");
            appendDiagnostic("===== controlled_stream_start_requested =====");
            appendDiagnostic("phase=21.7A_android_channel_health_error_ux");
            appendDiagnostic("stream_start_elapsed_ms=" + streamStartMs);
            appendDiagnostic("will_call=/api/v1/stream/request-session.php");
            appendDiagnostic("will_call=/api/v1/stream/signaling/send.php after offer ready");
            appendDiagnostic("will_call=/api/v1/stream/signaling/poll.php after offer send");
            appendDiagnostic("requested_transport=webrtc");
            appendDiagnostic("worker_mode_hint=compat_vp8_opus");
            appendDiagnostic("starts_real_stream_session=true");
            appendDiagnostic("sdp_printed=false token_printed=false ice_candidate_contents_printed=false");
            appendDiagnostic("keep_screen_awake_supported=true while_stream_active=true");

            setStreamControls(false);
            overlayTextView.setText("Requesting stream session — " + displayChannel());

            streamSessionRequested = true;
            requestSessionStartMs = nowMs();
            appendDiagnostic("request_session_start_elapsed_ms=" + requestSessionStartMs);
            apiClient.requestStreamSession(deviceId, channelId, new ApiCallback<SoldeTorApiClient.StreamSessionResult>() {
                @Override
                public void onSuccess(SoldeTorApiClient.StreamSessionResult result) {
                    // The UUID is stored before offer creation because sendOfferToServer refuses
                    // to post without it.
                    currentStreamSessionUuid = result.streamSessionUuid;
                    requestSessionDoneMs = nowMs();
                    appendTiming("time_to_request_session_ms", requestSessionStartMs, requestSessionDoneMs);
                    appendTiming("time_from_start_to_session_authorized_ms", streamStartMs, requestSessionDoneMs);
                    appendDiagnostic("stream_session_authorized=true");
                    appendDiagnostic("stream_session_uuid=" + valueOrNull(result.streamSessionUuid));
                    appendDiagnostic("stream_session_id=" + valueOrNull(result.streamSessionId));
                    appendDiagnostic("stream_session_status=" + valueOrNull(result.status));
                    appendDiagnostic("stream_token_present=" + result.tokenPresent);
                    appendDiagnostic("stream_token_printed=false");
                    appendDiagnostic("expires_at=" + valueOrNull(result.expiresAt));

                    overlayTextView.setText("Creating WebRTC offer — " + displayChannel());
                    offerCreateStartMs = nowMs();
                    appendDiagnostic("offer_create_start_elapsed_ms=" + offerCreateStartMs);
                    webRtcPlayer.createControlledServerOffer();
                }

                @Override
                public void onError(String message) {
                    // The flag is cleared and controls are re-enabled so the user can retry. The
                    // UUID is still blank because it was never set.
                    streamSessionRequested = false;
                    setStreamControls(true);
                    appendDiagnostic("stream_session_authorized=false");
                    appendTiming("time_to_request_session_error_ms", requestSessionStartMs, nowMs());
                    appendDiagnostic("stream_session_request_error=" + message);
                    overlayTextView.setText("Stream session failed — " + displayChannel());
                }
            });
        } else {
            appendDiagnostic("controlled_stream_start_ignored=already_started_or_starting");
        }
    }

    private void sendOfferToServer(String offerSdp) {
        if (destroyed || lifecycleRestartPending || networkRestartPending || userExitRequested || lifecycleRecreateInProgress) {
            appendDiagnostic("send_offer_skipped=activity_or_lifecycle_not_active");
            return;
        }
        // At most one offer is posted per session attempt.
        if (offerPosted) {
            appendDiagnostic("send_offer_skipped=already_posted");
            return;
        }
        // A session UUID is required, and it is stored only when request-session succeeds.
        if (currentStreamSessionUuid.trim().isEmpty()) {
            appendDiagnostic("send_offer_failed=no_stream_session_uuid");
            return;
        }
        if (offerSdp == null || offerSdp.trim().isEmpty()) {
            appendDiagnostic("send_offer_failed=empty_sdp");
            return;
        }

        offerPostStartMs = nowMs();
        // Only the SDP length is logged, never its contents.
        phase24FlowTrace("offer_post_start=YES sdp_length=" + offerSdp.length() + " sdp_printed=false");
        appendDiagnostic("offer_post_start_elapsed_ms=" + offerPostStartMs);
        appendTiming("time_offer_ready_to_post_start_ms", localOfferCreatedMs, offerPostStartMs);
        appendDiagnostic("===== send_offer_to_server =====");
        appendDiagnostic("endpoint=/api/v1/stream/signaling/send.php");
        appendDiagnostic("message_type=offer");
        appendDiagnostic("sdp_printed=false");
        overlayTextView.setText("Sending WebRTC offer — " + displayChannel());

        apiClient.sendOffer(currentStreamSessionUuid, offerSdp, new ApiCallback<SoldeTorApiClient.SignalingSendResult>() {
            @Override
            public void onSuccess(SoldeTorApiClient.SignalingSendResult result) {
                // State can change while the post is in flight. A late result is ignored and
                // offerPosted stays false.
                if (destroyed || lifecycleRestartPending || networkRestartPending || userExitRequested || lifecycleRecreateInProgress) {
                    appendDiagnostic("phase24_2e_stale_offer_post_success_ignored=true");
                    return;
                }
                phase24FlowTrace("offer_post_result=PASS signaling_identifiers_printed=false");
                // This is set only after the server accepts the offer. A failed post leaves it
                // false, so a later offer can still be sent.
                offerPosted = true;
                offerPostDoneMs = nowMs();
                appendDiagnostic("offer_post_done_elapsed_ms=" + offerPostDoneMs);
                appendTiming("time_to_post_offer_ms", offerPostStartMs, offerPostDoneMs);
                appendTiming("time_from_start_to_offer_posted_ms", streamStartMs, offerPostDoneMs);
                appendDiagnostic("offer_posted_to_server=true");
                appendDiagnostic("signaling_message_uuid=" + valueOrNull(result.signalingMessageUuid));
                appendDiagnostic("sequence_number=" + result.sequenceNumber);
                overlayTextView.setText("Waiting for Pi answer — " + displayChannel());
                // The first poll is queued with zero delay, right after the offer is accepted.
                scheduleNextPoll(0L);
            }

            @Override
            public void onError(String message) {
                if (destroyed || lifecycleRestartPending || networkRestartPending || userExitRequested || lifecycleRecreateInProgress) {
                    appendDiagnostic("phase24_2e_stale_offer_post_error_ignored=true");
                    return;
                }
                phase24FlowTrace("offer_post_result=FAIL error_contents_printed=false");
                appendDiagnostic("offer_posted_to_server=false");
                appendTiming("time_to_post_offer_error_ms", offerPostStartMs, nowMs());
                appendDiagnostic("offer_send_error=" + message);
                overlayTextView.setText("Offer send failed — " + displayChannel());
                setStreamControls(true);
            }
        });
    }

    private void scheduleNextPoll(long delayMs) {
        // Any pending poll is removed before the guard, so every stop condition also cancels a
        // queued poll, and at most one poll is ever queued.
        mainHandler.removeCallbacks(signalingPollRunnable);
        // Polling ends once an answer is applied or the session UUID is blank, and stays off
        // during restarts and after exit.
        if (destroyed || lifecycleRestartPending || networkRestartPending || userExitRequested || lifecycleRecreateInProgress || answerApplied || currentStreamSessionUuid.trim().isEmpty()) return;
        mainHandler.postDelayed(signalingPollRunnable, delayMs);
    }

}
