package org.soldetor.player.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.TextView;

import org.json.JSONObject;
import org.soldetor.player.api.ApiCallback;
import org.soldetor.player.api.SoldeTorApiClient;
import org.soldetor.player.nativeplayer.DataChannelLoopbackTsServer;
import org.soldetor.player.nativeplayer.VlcPassThroughPlayer;
import org.soldetor.player.util.TvBrowseReturnStore;
import org.soldetor.player.util.TvDeferredBrowseReturn;
import org.soldetor.player.util.TvExitTraceStore;
import org.soldetor.player.webrtc.WebRtcPlayer;

public class PlayerActivity extends Activity {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private SoldeTorApiClient apiClient;
    private WebRtcPlayer webRtcPlayer;
    private VlcPassThroughPlayer vlcPassThroughPlayer;
    private DataChannelLoopbackTsServer dataChannelLoopbackTsServer;
    private TextView overlayTextView;

    private String currentStreamSessionUuid = "";
    private boolean answerApplied;
    private boolean stopRequested;
    private boolean streamSessionRequested;
    private boolean directDataChannelProofActive;
    private boolean directDataChannelSampleProofActive;
    private int signalingPollCount;
    private long streamStartMs;
    private long offerPostDoneMs;
    private long answerReceivedMs;
    private long remoteDescriptionApplyStartMs;
    private long cleanupStartMs;
    private boolean activityResumed;
    private boolean lifecycleRestartPending;
    private boolean lifecycleRecreateInProgress;
    private boolean destroyed;
    private boolean returnToChannelBrowse;
    private String returnBrowseStateName;
    private String returnFocusCanonicalChannelId;
    private boolean canonicalPlaybackMode;
    private String canonicalChannelId;
    private String canonicalStateCode;
    private boolean directDataChannelLivePlaybackStarted;
    private boolean networkRestartPending;
    private boolean userExitRequested;
    private boolean nativePlaybackActive;
    private final Runnable canonicalOverlayHideRunnable = new Runnable() {
        @Override
        public void run() {
            hideCanonicalOverlay();
        }
    };

    private final Runnable signalingPollRunnable = new Runnable() {
        @Override
        public void run() {
            pollForAnswer();
        }
    };

    private void pollForAnswer() {
        // Polling stops once an answer is applied, when the session id is blank, or during exit,
        // restart or recreate. A runnable that was already queued becomes a no-op.
        if (destroyed || lifecycleRestartPending || networkRestartPending || userExitRequested || lifecycleRecreateInProgress || answerApplied || currentStreamSessionUuid.trim().isEmpty()) {
            return;
        }
        signalingPollCount++;
        // Polls are retried 2000 ms apart, so the timeout arrives after about 45 × 2 s = 90 s of
        // waiting. Failover to another source is tried before the timeout is shown to the user.
        if (signalingPollCount > 45) {
            appendDiagnostic("signaling_poll_timeout=true max_polls=45");
            appendTiming("time_from_offer_posted_to_poll_timeout_ms", offerPostDoneMs, nowMs());
            if (attemptCanonicalSourceFailover("signaling_poll_timeout", "max_polls=45")) {
                return;
            }
            overlayTextView.setText("Timed out waiting for Pi answer — " + displayChannel());
            setStreamControls(true);
            return;
        }
        appendDiagnostic("signaling_poll_attempt=" + signalingPollCount);
        apiClient.pollSignaling(currentStreamSessionUuid, new ApiCallback<SoldeTorApiClient.SignalingPollResult>() {
            @Override
            public void onSuccess(SoldeTorApiClient.SignalingPollResult data) {
                // Responses can arrive after exit or a lifecycle or network restart. They are
                // dropped so they neither touch released players nor schedule another poll.
                if (destroyed || lifecycleRestartPending || networkRestartPending || userExitRequested || lifecycleRecreateInProgress) {
                    appendDiagnostic("phase24_2e_stale_signaling_poll_success_ignored=true");
                    return;
                }
                phase24FlowTrace("signaling_poll status=" + valueOrNull(data.sessionStatus) + " message_count=" + data.messages.size());
                appendDiagnostic("signaling_poll_ok=true status=" + valueOrNull(data.sessionStatus) + " message_count=" + data.messages.size());
                String terminalSessionStatus = data.sessionStatus == null ? "" : data.sessionStatus.trim();
                // A terminal status fails at once only when the batch is empty. Otherwise the
                // messages are processed first, so an answer in the same batch still wins over the
                // terminal status.
                if (isTerminalSessionStatus(terminalSessionStatus) && data.messages.isEmpty() && !answerApplied) {
                    handleTerminalStreamFailure("terminal_session_status_no_messages", "session_status=" + terminalSessionStatus);
                    return;
                }

                for (SoldeTorApiClient.SignalingMessage message : data.messages) {
                    String type = message.messageType == null ? "" : message.messageType.trim().toLowerCase();
                    appendDiagnostic("signaling_message type=" + type + " uuid=" + valueOrNull(message.signalingMessageUuid));
                    if ("answer".equals(type)) {
                        String answerType = message.messagePayload.optString("type", "answer");
                        String sdp = message.messagePayload.optString("sdp", "");
                        answerReceivedMs = nowMs();
                        phase24FlowTrace("answer_received=YES sdp_length=" + sdp.length() + " sdp_printed=false");
                        appendDiagnostic("answer_received_elapsed_ms=" + answerReceivedMs);
                        appendTiming("time_offer_posted_to_answer_received_ms", offerPostDoneMs, answerReceivedMs);
                        appendTiming("time_from_start_to_answer_received_ms", streamStartMs, answerReceivedMs);
                        appendDiagnostic("answer_received=true payload_type=" + answerType + " sdp_length=" + sdp.length());
                        appendDiagnostic("answer_sdp_printed=false");
                        if (!sdp.trim().isEmpty()) {
                            // This is set before the answer is applied, and only for a non-empty
                            // SDP. An answer with a blank SDP is logged and polling goes on.
                            answerApplied = true;
                            remoteDescriptionApplyStartMs = nowMs();
                            appendDiagnostic("remote_description_apply_start_elapsed_ms=" + remoteDescriptionApplyStartMs);
                            webRtcPlayer.applyRemoteAnswer(sdp);
                            overlayTextView.setText("Answer applied. Connecting — " + displayChannel());
                            setStreamControls(true);
                            requestStatsSnapshot("answer_applied");
                            startPeriodicStats();
                            // Returning here leaves any later messages in this batch unhandled. No
                            // further poll is scheduled, and the answerApplied guard stops
                            // pollForAnswer from running again.
                            return;
                        }
                    } else if ("ice_candidate".equals(type)) {
                        JSONObject payload = message.messagePayload;
                        String candidate = payload.optString("candidate", "");
                        // Both camelCase and snake_case keys are accepted. A missing mid defaults
                        // to "0" and a missing index defaults to 0.
                        String sdpMid = payload.optString("sdpMid", payload.optString("sdp_mid", "0"));
                        int sdpMLineIndex = payload.optInt("sdpMLineIndex", payload.optInt("sdp_mline_index", 0));
                        appendDiagnostic("remote_ice_candidate_received=true sdpMid=" + valueOrNull(sdpMid) + " sdpMLineIndex=" + sdpMLineIndex + " candidate_contents_printed=false");
                        webRtcPlayer.addRemoteIceCandidate(sdpMid, sdpMLineIndex, candidate);
                    } else if ("error".equals(type)) {
                        JSONObject payload = message.messagePayload;
                        String errorSummary = firstPayloadValue(payload, "failure_code", "code", "reason", "failure_message", "message", "error");
                        appendDiagnostic("remote_signaling_error_received=true payload_printed=false error_summary=" + valueOrNull(errorSummary));
                        handleTerminalStreamFailure("remote_signaling_error", errorSummary);
                        return;
                    } else if ("stop".equals(type)) {
                        appendDiagnostic("remote_stop_message_received=true");
                        handleTerminalStreamFailure("remote_stop", "remote_stop_message_received");
                        return;
                    }
                }
                // This is reached after the batch was processed without applying an answer, such
                // as a batch holding only ICE candidates. A terminal status ends the stream here.
                if (!answerApplied && isTerminalSessionStatus(terminalSessionStatus)) {
                    handleTerminalStreamFailure("terminal_session_status", "session_status=" + terminalSessionStatus);
                    return;
                }
                if (!answerApplied) {
                    scheduleNextPoll(2000L);
                } else {
                    setStreamControls(true);
                }
            }

            @Override
            public void onError(String message) {
                if (destroyed || lifecycleRestartPending || networkRestartPending || userExitRequested || lifecycleRecreateInProgress) {
                    appendDiagnostic("phase24_2e_stale_signaling_poll_error_ignored=true");
                    return;
                }
                appendDiagnostic("signaling_poll_error=" + message);
                // After an answer is applied, poll errors no longer schedule retries. Before that,
                // only errors judged terminal end the stream, and all others retry in 2000 ms.
                if (!answerApplied && isTerminalPollError(message)) {
                    handleTerminalStreamFailure("signaling_poll_error_terminal", message);
                    return;
                }
                if (!answerApplied) {
                    scheduleNextPoll(2000L);
                }
            }
        });
    }

    private void leavePlayer(String reason) {
        // The trace starts before the re-entry guard, so repeated exit requests are still
        // recorded.
        TvExitTraceStore.begin(this, "leave:" + safeReason(reason));
        TvExitTraceStore.mark(this, "LEAVE_ENTER");
        // Only the first call does the work, and later calls return here.
        if (userExitRequested) {
            return;
        }
        userExitRequested = true;
        lifecycleRestartPending = false;
        networkRestartPending = false;
        stopRequested = true;

        detachDiagnosticsUiForExit();
        // Every scheduled runnable is removed so that nothing polls, reconnects or updates the
        // overlay after the activity finishes.
        mainHandler.removeCallbacks(lifecyclePauseGuardRunnable);
        mainHandler.removeCallbacks(lifecycleReconnectRunnable);
        mainHandler.removeCallbacks(networkReconnectRunnable);
        mainHandler.removeCallbacks(signalingPollRunnable);
        mainHandler.removeCallbacks(statsSnapshotRunnable);
        mainHandler.removeCallbacks(nativePlaybackStatusRunnable);
        mainHandler.removeCallbacks(canonicalOverlayHideRunnable);

        final long playerExitStartMs = SystemClock.elapsedRealtime();
        final String exitReason = safeReason(reason);
        phase24FlowTrace("r8a_player_exit_requested=YES reason=" + exitReason + " navigation_first=YES");

        TvBrowseReturnStore.PendingReturn pendingReturn = TvBrowseReturnStore.loadPendingReturn(this);
        String stateCode = canonicalStateCode == null ? "" : canonicalStateCode.trim();
        String stateName = returnBrowseStateName == null ? "" : returnBrowseStateName.trim();
        String focusCanonicalChannelId = returnFocusCanonicalChannelId == null ? "" : returnFocusCanonicalChannelId.trim();

        boolean shouldReturnToBrowse = returnToChannelBrowse && canonicalPlaybackMode && !stateCode.isEmpty();
        // The stored pending return replaces state code, state name and focus id whenever the
        // activity's own browse state is unusable or lacks a focus channel, even if
        // shouldReturnToBrowse was already true.
        if ((!shouldReturnToBrowse || focusCanonicalChannelId.isEmpty()) && pendingReturn != null && pendingReturn.isUsable()) {
            shouldReturnToBrowse = true;
            stateCode = pendingReturn.stateCode;
            stateName = pendingReturn.stateName;
            focusCanonicalChannelId = pendingReturn.canonicalChannelId;
        }
        // If there is no state name, the state code is used as the display name.
        if (shouldReturnToBrowse && stateName.isEmpty()) {
            stateName = stateCode;
        }
        // If there is no focus id, the channel being played is used as the focus.
        if (shouldReturnToBrowse && focusCanonicalChannelId.isEmpty()) {
            focusCanonicalChannelId = canonicalChannelId == null ? "" : canonicalChannelId.trim();
        }

        // The players, loopback server, client and session id are copied into locals and the
        // fields are cleared right after, so late callbacks and lifecycle methods find nothing to
        // release and hasPlaybackWorkInProgress() returns false. Only the cleanup thread releases
        // the captured copies.
        final DataChannelLoopbackTsServer loopbackToStop = dataChannelLoopbackTsServer;
        final WebRtcPlayer webRtcToRelease = webRtcPlayer;
        final VlcPassThroughPlayer vlcToRelease = vlcPassThroughPlayer;
        final SoldeTorApiClient endApiClient = apiClient;
        final String streamUuidForEnd = currentStreamSessionUuid == null ? "" : currentStreamSessionUuid.trim();

        dataChannelLoopbackTsServer = null;
        webRtcPlayer = null;
        vlcPassThroughPlayer = null;
        currentStreamSessionUuid = "";
        streamSessionRequested = false;
        nativePlaybackActive = false;
        directDataChannelProofActive = false;
        directDataChannelSampleProofActive = false;
        directDataChannelLivePlaybackStarted = false;

        if (shouldReturnToBrowse) {
            TvBrowseReturnStore.savePendingReturn(this, stateCode, stateName, focusCanonicalChannelId);
            TvDeferredBrowseReturn.arm(stateCode, stateName, focusCanonicalChannelId);
            TvExitTraceStore.mark(this, "DEFERRED_RETURN_ARMED");
            Intent intent = new Intent(this, BrowseChannelActivity.class);
            intent.putExtra("org.soldetor.player.BROWSE_STATE_CODE", stateCode);
            intent.putExtra("org.soldetor.player.BROWSE_STATE_NAME", stateName);
            intent.putExtra("org.soldetor.player.RETURN_TO_CHANNEL_BROWSE", true);
            intent.putExtra("org.soldetor.player.RETURN_FOCUS_CANONICAL_CHANNEL_ID", focusCanonicalChannelId);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            phase24FlowTrace("r8a_navigation_first_return=YES state=" + stateCode + " focus_present=" + !focusCanonicalChannelId.isEmpty());
            TvExitTraceStore.mark(this, "START_BROWSE_BEGIN");
            phase24FlowTrace("r13_finish_existing_browse=YES explicit_browse_start_skipped=YES");
            TvExitTraceStore.mark(this, "START_BROWSE_END");
        }
        setKeepScreenAwake(false, "r8a_user_exit_navigation_first");

        unregisterDefaultNetworkCallback();

        TvExitTraceStore.mark(this, "FINISH_BEGIN");
        // finish() runs before any network or release work, so leaving the player is never held up
        // by endStream or by player teardown.
        finish();
        TvExitTraceStore.mark(this, "FINISH_END");
        long playerExitRequestedMs = SystemClock.elapsedRealtime() - playerExitStartMs;
        Log.i("LTS24FLOW", "r8a_navigation_requested_ms=" + playerExitRequestedMs);

        final SoldeTorApiClient apiClientToClose = endApiClient;
        final DataChannelLoopbackTsServer loopbackServerToStop = loopbackToStop;
        final WebRtcPlayer webRtcPlayerToRelease = webRtcToRelease;
        final VlcPassThroughPlayer vlcPassThroughPlayerToRelease = vlcToRelease;
        final String cleanupStreamSessionUuid = streamUuidForEnd;
        final String cleanupReason = exitReason;
        // Ends the stream and releases players off the main thread once navigation has been requested.
        Runnable cleanupRunnable = new Runnable() {
            @Override
            public void run() {
                long cleanupStartedMs = SystemClock.elapsedRealtime();
                // Each cleanup step has its own try block, so a throw in one step does not skip
                // the rest. The order is end stream, then stop loopback, then release WebRTC, then
                // release VLC.
                try {
                    // The stream is ended on the server only when a session id was held at exit
                    // time.
                    if (apiClientToClose != null && !cleanupStreamSessionUuid.isEmpty()) {
                        apiClientToClose.endStream(cleanupStreamSessionUuid, cleanupReason, new ApiCallback<SoldeTorApiClient.StreamEndResult>() {
                            @Override
                            public void onSuccess(SoldeTorApiClient.StreamEndResult data) {
                                Log.i("LTS24FLOW", "r8a_async_stream_end=PASS");
                            }

                            @Override
                            public void onError(String message) {
                                Log.w("LTS24FLOW", "r8a_async_stream_end=ERROR");
                            }
                        });
                    }
                } catch (Throwable t) {
                    Log.w("LTS24FLOW", "r8a_async_stream_end_start_error=" + t.getClass().getSimpleName());
                }
                try {
                    if (loopbackServerToStop != null) {
                        loopbackServerToStop.stop("r8a_navigation_first_async");
                    }
                } catch (Throwable t) {
                    Log.w("LTS24FLOW", "r8a_async_loopback_error=" + t.getClass().getSimpleName());
                }
                try {
                    if (webRtcPlayerToRelease != null) {
                        // The application context is used because this activity has already been
                        // finished.
                        TvExitTraceStore.mark(getApplicationContext(), "WEBRTC_RELEASE_BEGIN");
                        webRtcPlayerToRelease.release();
                        TvExitTraceStore.mark(getApplicationContext(), "WEBRTC_RELEASE_END");
                    }
                } catch (Throwable t) {
                    Log.w("LTS24FLOW", "r8a_async_webrtc_error=" + t.getClass().getSimpleName());
                }
                try {
                    if (vlcPassThroughPlayerToRelease != null) {
                        TvExitTraceStore.mark(getApplicationContext(), "VLC_RELEASE_BEGIN");
                        vlcPassThroughPlayerToRelease.release();
                        TvExitTraceStore.mark(getApplicationContext(), "VLC_RELEASE_END");
                    }
                } catch (Throwable t) {
                    Log.w("LTS24FLOW", "r8a_async_vlc_error=" + t.getClass().getSimpleName());
                }
                Log.i("LTS24FLOW", "r8a_async_cleanup_complete_ms=" + (SystemClock.elapsedRealtime() - cleanupStartedMs));
            }
        };

        Thread cleanupThread = new Thread(cleanupRunnable, "lts-r8a-post-navigation-cleanup");
        // The thread is a daemon, so it does not keep the VM alive if the process shuts down while
        // cleanup is still pending.
        cleanupThread.setDaemon(true);
        cleanupThread.start();
        TvExitTraceStore.mark(this, "LEAVE_EXIT");
    }

    private void prepareCanonicalLifecycleRestart(String reason) {
        // This applies only to canonical playback, and never once the user has exited, a recreate
        // is under way, or the activity is finishing.
        if (!canonicalPlaybackMode || destroyed || userExitRequested || lifecycleRecreateInProgress || isFinishing()) {
            return;
        }
        // The pending state is logged only once, but every call repeats the cleanup below.
        if (!lifecycleRestartPending) {
            lifecycleRestartPending = true;
            phase24FlowTrace("lifecycle_restart_pending=YES reason=" + safeReason(reason) + " source_identity_printed=false");
            appendDiagnostic("phase24_2e_lifecycle_restart_pending=true reason=" + valueOrNull(reason));
        }
        mainHandler.removeCallbacks(signalingPollRunnable);
        mainHandler.removeCallbacks(statsSnapshotRunnable);
        mainHandler.removeCallbacks(nativePlaybackStatusRunnable);
        // A full stop runs only if playback work exists and no stop was requested. Otherwise the
        // players and the loopback server are cleaned up locally without a full stop.
        if (hasPlaybackWorkInProgress() && !stopRequested) {
            stopAndCleanup("android_lifecycle_" + safeReason(reason));
        } else {
            stopDataChannelLoopbackServer("lifecycle_restart_pending");
            setKeepScreenAwake(false, "lifecycle_restart_pending");
            if (webRtcPlayer != null) {
                webRtcPlayer.cleanup();
            }
            if (vlcPassThroughPlayer != null) {
                vlcPassThroughPlayer.cleanup();
            }
        }
        // The background message appears only while the activity is not resumed.
        if (overlayTextView != null && !activityResumed) {
            overlayTextView.setText("Playback paused while SoldeTor is in the background — " + displayChannel());
        }
    }

    /**
     * This is true if a session was requested or is held, or if any data channel proof, live
     * playback or native playback flag is set.
     */
    private boolean hasPlaybackWorkInProgress() {
        return streamSessionRequested
                || (currentStreamSessionUuid != null && !currentStreamSessionUuid.trim().isEmpty())
                || directDataChannelProofActive
                || directDataChannelSampleProofActive
                || directDataChannelLivePlaybackStarted
                || nativePlaybackActive;
    }
}
