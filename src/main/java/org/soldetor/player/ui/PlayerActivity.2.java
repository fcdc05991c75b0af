package org.soldetor.player.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;
import org.soldetor.player.R;
import org.soldetor.player.api.SoldeTorApiClient;
import org.soldetor.player.nativeplayer.VlcPassThroughPlayer;
import org.soldetor.player.util.AppPrefs;
import org.soldetor.player.webrtc.WebRtcPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;
import org.webrtc.IceCandidate;
import org.webrtc.SurfaceViewRenderer;

/**
 * Full-screen player that reads its channel from intent extras. It streams over WebRTC, including
 * a DataChannel MPEG-TS path, and also has a VLC pass-through player and a set of proof/diagnostic
 * controls. In canonical mode it hides those controls behind a consumer overlay and starts
 * playback on its own.
 */
public class PlayerActivity extends Activity {
    /**
     * Bound to the main looper so posted work runs on the UI thread, after the current lifecycle
     * callback returns.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private WebRtcPlayer webRtcPlayer;
    private VlcPassThroughPlayer vlcPassThroughPlayer;
    private SurfaceViewRenderer remoteRenderer;
    private VLCVideoLayout nativeVlcVideoLayout;
    private TextView overlayTextView;
    private TextView diagnosticsTextView;
    private ScrollView diagnosticsScrollView;
    private Button startStreamButton;
    private Button nativeProofButton;
    private Button pickMpegTsSampleButton;
    private Button playLanLiveProofButton;
    private Button directDataChannelProofButton;
    private Button directDataChannelSampleButton;
    private Button cleanupButton;
    private Button statsSnapshotButton;
    private Button copyDiagnosticsButton;
    private Button shareDiagnosticsButton;
    private Button toggleDiagnosticsButton;
    private Button backButton;
    private View playerPrimaryControlsLayout;
    private View playerVideoTapSurface;
    private View playerConsumerOverlay;
    private TextView playerConsumerBackTextView;
    private TextView playerConsumerChannelTextView;
    private TextView playerConsumerProgramTextView;
    private TextView playerConsumerDescriptionTextView;
    private TextView playerConsumerStatusTextView;
    private View playerNativeProofControlsLayout;
    private View playerLanLiveProofControlsLayout;
    private View playerDataChannelProofControlsLayout;
    private View playerSecondaryControlsLayout;
    private EditText lanLiveUrlEditText;

    private String deviceId;
    private String deviceUuid;
    private String deviceName;
    private String channelId;
    private String deviceChannelUuid;
    private String channelNumber;
    private String channelName;
    private String tvhChannelUuid;
    private boolean channelIsMock;
    private String canonicalChannelId;
    private String canonicalStateCode;
    private boolean canonicalPlaybackMode;
    /**
     * Set while a canonical source failover runs, so a second FAILED connection state does not
     * start another failover on top of it.
     */
    private boolean canonicalFailoverInProgress;
    /**
     * Once media bytes have arrived, a FAILED connection state no longer triggers source failover.
     */
    private boolean canonicalMediaBytesSeen;
    private boolean returnToChannelBrowse;
    private String returnBrowseStateName;
    private String returnFocusCanonicalChannelId;
    private boolean lifecycleRestartPending;
    private boolean networkRestartPending;
    /**
     * Starts true to match the initial "Hide Diagnostics" button label.
     */
    private boolean diagnosticsVisible = true;
    private boolean stopRequested;
    private long streamStartMs;
    private long offerCreateStartMs;
    private long localOfferCreatedMs;
    private long remoteDescriptionApplyStartMs;
    private long remoteDescriptionAppliedMs;
    /**
     * The timing fields use 0 to mean "not yet observed"; the first-event checks below rely on
     * that.
     */
    private long firstRemoteVideoTrackMs;
    private long firstRenderedFrameMs;

    private SoldeTorApiClient apiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        // Registered right after setContentView, before any extras are read or playback starts.
        registerSystemBackHandler();

        remoteRenderer = findViewById(R.id.remoteRenderer);
        nativeVlcVideoLayout = findViewById(R.id.nativeVlcVideoLayout);
        overlayTextView = findViewById(R.id.playerOverlayTextView);
        diagnosticsTextView = findViewById(R.id.diagnosticsTextView);
        diagnosticsScrollView = findViewById(R.id.diagnosticsScrollView);
        startStreamButton = findViewById(R.id.initWebRtcButton);
        cleanupButton = findViewById(R.id.cleanupButton);
        statsSnapshotButton = findViewById(R.id.statsSnapshotButton);
        nativeProofButton = findViewById(R.id.nativePlayerProofButton);
        pickMpegTsSampleButton = findViewById(R.id.pickMpegTsSampleButton);
        lanLiveUrlEditText = findViewById(R.id.lanLiveUrlEditText);
        playLanLiveProofButton = findViewById(R.id.playLanLiveProofButton);
        directDataChannelProofButton = findViewById(R.id.directDataChannelProofButton);
        directDataChannelSampleButton = findViewById(R.id.directDataChannelSampleButton);
        copyDiagnosticsButton = findViewById(R.id.copyDiagnosticsButton);
        shareDiagnosticsButton = findViewById(R.id.shareDiagnosticsButton);
        toggleDiagnosticsButton = findViewById(R.id.toggleDiagnosticsButton);
        backButton = findViewById(R.id.backButton);
        playerPrimaryControlsLayout = findViewById(R.id.playerPrimaryControlsLayout);
        playerVideoTapSurface = findViewById(R.id.playerVideoTapSurface);
        playerConsumerOverlay = findViewById(R.id.playerConsumerOverlay);
        playerConsumerBackTextView = findViewById(R.id.playerConsumerBackTextView);
        playerConsumerChannelTextView = findViewById(R.id.playerConsumerChannelTextView);
        playerConsumerProgramTextView = findViewById(R.id.playerConsumerProgramTextView);
        playerConsumerDescriptionTextView = findViewById(R.id.playerConsumerDescriptionTextView);
        playerConsumerStatusTextView = findViewById(R.id.playerConsumerStatusTextView);
        playerNativeProofControlsLayout = findViewById(R.id.playerNativeProofControlsLayout);
        playerLanLiveProofControlsLayout = findViewById(R.id.playerLanLiveProofControlsLayout);
        playerDataChannelProofControlsLayout = findViewById(R.id.playerDataChannelProofControlsLayout);
        playerSecondaryControlsLayout = findViewById(R.id.playerSecondaryControlsLayout);

        deviceId = stringExtra("org.soldetor.player.DEVICE_ID", "mock-device");
        deviceUuid = stringExtra("org.soldetor.player.DEVICE_UUID", "");
        deviceName = stringExtra("org.soldetor.player.DEVICE_NAME", "Device");
        channelId = stringExtra("org.soldetor.player.CHANNEL_ID", "mock-channel");
        deviceChannelUuid = stringExtra("org.soldetor.player.DEVICE_CHANNEL_UUID", "");
        channelNumber = stringExtra("org.soldetor.player.CHANNEL_NUMBER", "");
        channelName = stringExtra("org.soldetor.player.CHANNEL_NAME", "Channel");
        tvhChannelUuid = stringExtra("org.soldetor.player.TVH_CHANNEL_UUID", "");
        channelIsMock = getIntent().getBooleanExtra("org.soldetor.player.CHANNEL_IS_MOCK", false);
        canonicalChannelId = stringExtra("org.soldetor.player.CANONICAL_CHANNEL_ID", "");
        canonicalStateCode = stringExtra("org.soldetor.player.CANONICAL_STATE_CODE", "");
        returnToChannelBrowse = getIntent().getBooleanExtra("org.soldetor.player.RETURN_TO_CHANNEL_BROWSE", false);
        returnBrowseStateName = stringExtra("org.soldetor.player.RETURN_STATE_NAME", "");
        // Defaults to the canonical channel id, so it must be read after canonicalChannelId is
        // set.
        returnFocusCanonicalChannelId = stringExtra("org.soldetor.player.RETURN_FOCUS_CANONICAL_CHANNEL_ID", canonicalChannelId);
        // Canonical mode is on only when the id has non-whitespace content. In that mode the
        // server picks the source, so any device or channel identity in the extras is cleared and
        // never used.
        canonicalPlaybackMode = !canonicalChannelId.trim().isEmpty();
        if (canonicalPlaybackMode) {
            deviceId = "";
            deviceUuid = "";
            deviceName = "Server-selected source";
            channelId = "";
            deviceChannelUuid = "";
            tvhChannelUuid = "";
            channelIsMock = false;
        }

        startStreamButton.setText("Start Controlled Stream");
        cleanupButton.setText("Stop/Cleanup");
        statsSnapshotButton.setText("Stats Snapshot");
        nativeProofButton.setText("Native Init Proof");
        pickMpegTsSampleButton.setText("Pick MPEG-TS Sample");
        playLanLiveProofButton.setText("LAN Live Stability Proof");
        directDataChannelProofButton.setText("DataChannel Handshake Proof");
        directDataChannelSampleButton.setText("DataChannel Sample/Live Proof");
        if (lanLiveUrlEditText != null) {
            lanLiveUrlEditText.setText("http://203.0.113.70:8090/phase22/live/channel.ts");
        }
        copyDiagnosticsButton.setText("Copy Diagnostics");
        shareDiagnosticsButton.setText("Share Diagnostics");
        toggleDiagnosticsButton.setText("Hide Diagnostics");
        overlayTextView.setText("Phase 22.6B DataChannel cache playback fix \u00e2\u20ac\u201d " + deviceName + " \u00e2\u20ac\u201d " + displayChannel());

        appendDiagnostic("Player opened.");
        appendDiagnostic("phase=22.7B");
        appendDiagnostic("diagnostics_mode=android_webrtc_datachannel_live_loopback_r5c_mpeg2_software_decode_probe");
        appendDiagnostic("webrtc_fallback_preserved=true");
        appendDiagnostic("native_player_proof_available=true");
        appendDiagnostic("local_mpegts_file_playback_proof_available=true");
        appendDiagnostic("lan_live_passthrough_proof_available=true");
        appendDiagnostic("temporary_lan_cleartext_enabled=true");
        appendDiagnostic("lan_live_same_wifi_required=true");
        appendDiagnostic("lan_live_off_lan_failure_expected=true");
        appendDiagnostic("native_playback_keep_awake_fix_enabled=true");
        appendDiagnostic("datachannel_cache_playback_fix_enabled=true");
        appendDiagnostic("datachannel_live_progressive_playback_enabled=true");
        appendDiagnostic("datachannel_live_loopback_vlc_playback_enabled=true");
        appendDiagnostic("datachannel_live_loopback_bind_host=127.0.0.1");
        appendDiagnostic("datachannel_live_loopback_random_port=true");
        appendDiagnostic("datachannel_live_loopback_path_token_printed=false");
        appendDiagnostic("live_playback_mode_hides_debug_controls=true");
        // 524288 bytes is 512 × 1024, the 512 KiB prebuffer named in the next diagnostic.
        appendDiagnostic("datachannel_live_progressive_playback_min_bytes=524288");
        appendDiagnostic("phase22_7b_r5b_restored_player_and_webrtc_512k_trigger=true");
        appendDiagnostic("phase22_7b_r5c_mpeg2_software_decode_probe=true");
        appendDiagnostic("datachannel_live_progress_notify_threshold_aligned_to_prebuffer=true");
        appendDiagnostic("datachannel_cache_playback_delay_ms=750");
        appendDiagnostic("datachannel_cache_playback_retry_after_ms=12000");
        appendDiagnostic("native_playback_status_interval_ms=10000");
        appendDiagnostic("native_player_proof_starts_stream=false");
        appendDiagnostic("direct_passthrough_server_request_enabled=true");
        appendDiagnostic("canonical_playback_mode=" + canonicalPlaybackMode);
        appendDiagnostic("canonical_channel_id=" + valueOrNull(canonicalChannelId));
        appendDiagnostic("canonical_state_code=" + valueOrNull(canonicalStateCode));
        appendDiagnostic("canonical_source_failover_enabled=" + canonicalPlaybackMode);
        appendDiagnostic("canonical_source_failover_max_attempts=8");
        appendDiagnostic("phase24_2e_lifecycle_reconnect_enabled=" + canonicalPlaybackMode);
        appendDiagnostic("phase24_2e_pause_grace_ms=1500");
        appendDiagnostic("phase24_2e_background_releases_stream=true");
        appendDiagnostic("phase24_2e_foreground_reconnect_same_canonical_channel=true");
        appendDiagnostic("phase24_2e_network_change_reconnect=true");
        appendDiagnostic("phase24_2e_phone_state_permission_required=false");
        // Device and channel identities are only logged outside canonical mode, since canonical
        // mode blanked them above.
        if (!canonicalPlaybackMode) {
            appendDiagnostic("device_id=" + valueOrNull(deviceId));
            appendDiagnostic("device_uuid=" + valueOrNull(deviceUuid));
            appendDiagnostic("device_name=" + deviceName);
            appendDiagnostic("device_channel_id=" + valueOrNull(channelId));
            appendDiagnostic("device_channel_uuid=" + valueOrNull(deviceChannelUuid));
        } else {
            appendDiagnostic("source_device_identity_known_by_android=false");
        }
        appendDiagnostic("channel=" + displayChannel());
        appendDiagnostic("tvh_channel_uuid=" + valueOrNull(tvhChannelUuid));
        appendDiagnostic("channel_is_mock=" + channelIsMock);
        appendDiagnostic("server_stream_started=false");
        appendDiagnostic("controlled_stream_button_required=true");
        appendDiagnostic("stats_snapshot_button_available=true");
        appendDiagnostic("copy_diagnostics_button_available=true");
        appendDiagnostic("share_diagnostics_button_available=true");
        appendDiagnostic("hide_diagnostics_button_available=true");
        appendDiagnostic("native_player_proof_button_available=true");
        appendDiagnostic("pick_mpegts_sample_button_available=true");
        appendDiagnostic("lan_live_proof_button_available=true");
        appendDiagnostic("lan_live_url_default_present=" + (lanLiveUrlEditText != null && lanLiveUrlEditText.getText() != null && lanLiveUrlEditText.getText().length() > 0));
        appendDiagnostic("direct_datachannel_proof_button_available=true");
        appendDiagnostic("direct_datachannel_sample_button_available=true");
        appendDiagnostic("direct_datachannel_sample_starts_tvheadend_stream=false");
        appendDiagnostic("direct_datachannel_sample_uses_ffmpeg=false");
        appendDiagnostic("direct_datachannel_sample_source=pi_cached_mpegts_sample");
        appendDiagnostic("direct_datachannel_handshake_starts_tvheadend_stream=false");
        appendDiagnostic("direct_datachannel_handshake_uses_ffmpeg=false");
        appendDiagnostic("direct_datachannel_selected_transport_expected=webrtc_datachannel_mpegts");
        appendDiagnostic("periodic_stats_after_answer=true interval_ms=5000");
        appendDiagnostic("periodic_stats_stop_after_datachannel_sample_complete=true");
        appendDiagnostic("tvheadend_url_known_by_android=false");
        appendDiagnostic("tvheadend_credentials_known_by_android=false");
        // Diagnostics record only lengths and flags for SDP, tokens and ICE candidates, never
        // their contents.
        appendDiagnostic("sdp_printed=false token_printed=false ice_candidate_contents_printed=false");
        appendDiagnostic("keep_screen_awake_supported=true while_stream_active=true");

        // Created before the WebRTC player is initialized, so it already exists when any listener
        // callback runs.
        apiClient = new SoldeTorApiClient(AppPrefs.getServerUrl(this), AppPrefs.getSessionMarker(this));
        if (canonicalPlaybackMode) {
            // The default-network callback is only needed for canonical mode's
            // reconnect-on-network-change behaviour.
            registerDefaultNetworkCallback();
        }
        webRtcPlayer = new WebRtcPlayer(this);
        webRtcPlayer.initialize(remoteRenderer, new WebRtcPlayer.Listener() {
            @Override
            public void onDiagnostic(String line) {
                appendDiagnostic(line);
            }

            @Override
            public void onConnectionStateChanged(String state) {
                phase24FlowTrace("connection_state=" + valueOrNull(state));
                appendDiagnostic("connection_state_timeline=" + valueOrNull(state));
                overlayTextView.setText("WebRTC state: " + state + " \u00e2\u20ac\u201d " + displayChannel());
                // A null state becomes "". Locale.US keeps the upper-casing locale-independent, so
                // the "FAILED" match works on any device locale.
                String normalizedState = state == null ? "" : state.trim().toUpperCase(Locale.US);
                // Failover happens only in canonical mode, before any media bytes, when no
                // failover is already running and the user has not asked to stop.
                if (canonicalPlaybackMode
                        && !canonicalMediaBytesSeen
                        && !canonicalFailoverInProgress
                        && !stopRequested
                        && normalizedState.contains("FAILED")) {
                    attemptCanonicalSourceFailover("webrtc_connection_failed", normalizedState);
                }
            }

            @Override
            public void onRemoteVideoTrack() {
                // Only the first remote track records timing; later track callbacks still update
                // the overlay and log.
                if (firstRemoteVideoTrackMs == 0) {
                    firstRemoteVideoTrackMs = nowMs();
                    appendTiming("time_to_first_remote_video_track_ms", streamStartMs, firstRemoteVideoTrackMs);
                    appendTiming("time_remote_description_to_track_ms", remoteDescriptionAppliedMs, firstRemoteVideoTrackMs);
                }
                overlayTextView.setText("Remote video track attached \u00e2\u20ac\u201d " + displayChannel());
                appendDiagnostic("remote_video_track_seen=true");
            }

            @Override
            public void onRemoteDescriptionSet() {
                phase24FlowTrace("remote_description_callback=PASS");
                // Unlike the first-track and first-frame times, this is overwritten on every
                // callback, so later track timing measures from the latest remote description.
                remoteDescriptionAppliedMs = nowMs();
                appendTiming("time_to_set_remote_description_ms", remoteDescriptionApplyStartMs, remoteDescriptionAppliedMs);
                appendTiming("time_from_start_to_remote_description_set_ms", streamStartMs, remoteDescriptionAppliedMs);
            }

            @Override
            public void onFirstFrameRendered() {
                if (firstRenderedFrameMs == 0) {
                    firstRenderedFrameMs = nowMs();
                    appendTiming("time_to_first_rendered_frame_ms", streamStartMs, firstRenderedFrameMs);
                    // If a frame is rendered before any track callback, firstRemoteVideoTrackMs is
                    // still 0 here.
                    appendTiming("time_track_to_first_rendered_frame_ms", firstRemoteVideoTrackMs, firstRenderedFrameMs);
                }
                appendDiagnostic("first_rendered_frame_seen=true");
            }

            @Override
            public void onStatsReport(String report) {
                // In canonical mode, raw stats reach the diagnostics panel only while it is
                // visible. phase24LogSafeStats runs in every case.
                if (!canonicalPlaybackMode || diagnosticsVisible) {
                    appendDiagnostic(report);
                }
                phase24LogSafeStats(report);
            }

            @Override
            public void onLocalOfferCreated(String sdp) {
                // A null SDP is reported as length 0.
                phase24FlowTrace("local_offer_callback=YES sdp_length=" + (sdp == null ? 0 : sdp.length()) + " sdp_printed=false");
                localOfferCreatedMs = nowMs();
                appendDiagnostic("controlled_offer_callback_received=true");
                appendTiming("time_to_create_offer_ms", offerCreateStartMs, localOfferCreatedMs);
                appendTiming("time_from_start_to_offer_ready_ms", streamStartMs, localOfferCreatedMs);
                // Raw SDP is not logged; only its length and whether it carries candidates.
                appendDiagnostic("offer_sdp_length=" + (sdp == null ? 0 : sdp.length()));
                // "a=candidate" lines in the offer mean candidates were gathered into the SDP
                // itself.
                appendDiagnostic("offer_has_candidate=" + (sdp != null && sdp.contains("a=candidate")));
                appendDiagnostic("offer_sdp_printed=false");
                sendOfferToServer(sdp);
            }

            @Override
            public void onLocalIceCandidate(IceCandidate candidate) {
                // A null candidate is logged and otherwise ignored.
                if (candidate == null) {
                    appendDiagnostic("local_ice_candidate_created=true candidate_object=NULL candidate_contents_printed=false");
                    return;
                }
                appendDiagnostic("local_ice_candidate_created=true sdpMid=" + valueOrNull(candidate.sdpMid) + " sdpMLineIndex=" + candidate.sdpMLineIndex + " candidate_contents_printed=false");
                // Candidates are not posted one by one; the server is expected to get them bundled
                // in the offer SDP.
                appendDiagnostic("local_ice_candidate_trickle_posted=false offer_sdp_bundle_expected=true");
            }

            @Override
            public void onDataChannelState(String state) {
                handleDataChannelState(state);
            }

            @Override
            public void onDataChannelMessage(String summary) {
                handleDataChannelMessage(summary);
            }

            @Override
            public void onDataChannelFileTransferEvent(String summary) {
                handleDataChannelFileTransferEvent(summary);
            }

            @Override
            public void onDataChannelMpegTsSampleComplete(File file, long bytesWritten, int chunkCount) {
                handleDataChannelMpegTsSampleComplete(file, bytesWritten, chunkCount);
            }

            @Override
            public void onDataChannelMpegTsLiveProgress(File file, long bytesWritten, int chunkCount, boolean endMarkerSeen) {
                handleDataChannelMpegTsLiveProgress(file, bytesWritten, chunkCount, endMarkerSeen);
            }

            @Override
            public void onDataChannelMpegTsLiveChunk(byte[] data, long bytesWritten, int chunkCount) {
                handleDataChannelMpegTsLiveChunk(data, bytesWritten, chunkCount);
            }
        });

        vlcPassThroughPlayer = new VlcPassThroughPlayer(this);

        startStreamButton.setOnClickListener(v -> startControlledStream());
        nativeProofButton.setOnClickListener(v -> runNativePlayerProof());
        pickMpegTsSampleButton.setOnClickListener(v -> pickMpegTsSampleFile());
        playLanLiveProofButton.setOnClickListener(v -> playLanLiveProof());
        directDataChannelProofButton.setOnClickListener(v -> startDirectDataChannelHandshakeProof());
        directDataChannelSampleButton.setOnClickListener(v -> startDirectDataChannelMpegTsSampleProof());
        cleanupButton.setOnClickListener(v -> stopAndCleanup("android_stop_cleanup_button"));
        statsSnapshotButton.setOnClickListener(v -> requestStatsSnapshot("manual_button"));
        copyDiagnosticsButton.setOnClickListener(v -> copyDiagnosticsToClipboard());
        shareDiagnosticsButton.setOnClickListener(v -> shareDiagnostics());
        toggleDiagnosticsButton.setOnClickListener(v -> toggleDiagnosticsPanel());
        backButton.setOnClickListener(v -> leavePlayer("android_back_button"));
        if (playerVideoTapSurface != null) {
            // Focusable so a D-pad remote can land on the video. The next-focus ids point back at
            // the surface itself, so arrow keys cannot move focus off it.
            playerVideoTapSurface.setFocusable(true);
            // Not focusable in touch mode, so a touch tap fires the click listener directly
            // instead of first taking focus.
            playerVideoTapSurface.setFocusableInTouchMode(false);
            // Hides the platform's default focus highlight over the video (available from API 26).
            playerVideoTapSurface.setDefaultFocusHighlightEnabled(false);
            playerVideoTapSurface.setNextFocusLeftId(R.id.playerVideoTapSurface);
            playerVideoTapSurface.setNextFocusRightId(R.id.playerVideoTapSurface);
            playerVideoTapSurface.setNextFocusUpId(R.id.playerVideoTapSurface);
            playerVideoTapSurface.setNextFocusDownId(R.id.playerVideoTapSurface);
            playerVideoTapSurface.setOnClickListener(v -> showCanonicalOverlay());
            playerVideoTapSurface.setOnKeyListener((v, keyCode, event) -> {
                // Outside canonical mode, returning false leaves key handling to the default focus
                // behaviour.
                if (!canonicalPlaybackMode || event == null) {
                    return false;
                }
                // Overlay remote keys on the video surface are consumed and bring up the overlay.
                if (isCanonicalOverlayRemoteKey(keyCode)) {
                    // Only the first ACTION_DOWN opens the overlay. Repeats and ACTION_UP for the
                    // same keys are still consumed, so they never reach default handling.
                    if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                        showCanonicalOverlay();
                    }
                    return true;
                }
                return false;
            });
        }
        if (playerConsumerOverlay != null) {
            // A tap anywhere on the overlay dismisses it.
            playerConsumerOverlay.setOnClickListener(v -> hideCanonicalOverlay());
        }
        if (playerConsumerBackTextView != null) {
            playerConsumerBackTextView.setOnClickListener(v -> leavePlayer("android_consumer_overlay_back"));
        }
        if (canonicalPlaybackMode) {
            phase24FlowTrace("canonical_player_open=YES channel=" + safePublicChannelLabel());
            // Chrome, insets and fullscreen are applied before the overlay is shown, so it is laid
            // out against the final window.
            applyCanonicalPlayerChrome();
            installCanonicalOverlayInsets();
            applyCanonicalFullscreen();
            showCanonicalOverlay();
            refreshCanonicalGuide();
            // With no usable network at launch, playback is not attempted now.
            if (isUsableNetworkAvailable()) {
                showCanonicalStatus("Connecting...", true);
                overlayTextView.setText("Connecting \u00e2\u20ac\u201d " + displayChannel());
                // Posted rather than called, so the stream starts after onCreate returns and the
                // activity setup has finished.
                mainHandler.post(this::startDirectDataChannelMpegTsSampleProof);
            } else {
                // Both restart flags are set so a later network or lifecycle event can start the
                // stream that was skipped here.
                networkRestartPending = true;
                lifecycleRestartPending = true;
                showCanonicalStatus("Waiting for network...", true);
                overlayTextView.setText("Waiting for network \u00e2\u20ac\u201d " + displayChannel());
            }
        }
    }

}
