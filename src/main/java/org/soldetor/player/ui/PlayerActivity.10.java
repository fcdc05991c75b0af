package org.soldetor.player.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import org.soldetor.player.nativeplayer.DataChannelLoopbackTsServer;
import org.soldetor.player.nativeplayer.VlcPassThroughPlayer;
import org.soldetor.player.webrtc.WebRtcPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;
import org.webrtc.SurfaceViewRenderer;

public class PlayerActivity extends Activity {
    private static final int PRE_BUFFER_BYTES = 512 * 1024;

    private TextView overlayTextView;
    private SurfaceViewRenderer remoteRenderer;
    private VLCVideoLayout nativeVlcVideoLayout;
    private WebRtcPlayer webRtcPlayer;
    private DataChannelLoopbackTsServer dataChannelLoopbackTsServer;
    private VlcPassThroughPlayer vlcPassThroughPlayer;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Checked by the chunk and close handlers so no work starts after the activity is gone.
     */
    private boolean destroyed;

    private boolean directDataChannelOpenSeen;
    private boolean directDataChannelPongSeen;
    private boolean directDataChannelSampleCompleteSeen;

    /**
     * True while a DataChannel sample or live transfer is expected; it gates the graceful-stop
     * path.
     */
    private boolean directDataChannelSampleProofActive;
    private boolean directDataChannelLivePlaybackStarted;
    /**
     * Guards against sending the live-stop message more than once per live session.
     */
    private boolean liveStopSentForNativeEnd;

    /**
     * Allows one completed-cache replay per playback file; reset whenever a new file is chosen.
     */
    private boolean dataChannelNativePlaybackRetryAttempted;
    private File lastDataChannelNativePlaybackFile;

    private String nativePlaybackKind = "none";
    private String nativePlaybackLastState = "idle";
    private boolean nativePlaybackHadVout;
    private boolean nativePlaybackActive;

    private boolean canonicalPlaybackMode;
    private boolean canonicalFailoverInProgress;

    /**
     * Set by the first non-empty live chunk; it blocks failover on a DataChannel close once media
     * has flowed.
     */
    private boolean canonicalMediaBytesSeen;
    private int canonicalSelectionAttempt;

    private boolean stopRequested;

    private void handleNativePlayerState(String state) {

        String safeState = valueOrNull(state);

        appendDiagnostic("native_player_state=" + safeState);

        nativePlaybackLastState = safeState;

        // A vout state proves libVLC created a video output; the completed-cache retry relies on
        // this flag to tell whether the live attempt ever showed video.
        if (safeState.startsWith("vlc_vout_")) {
            nativePlaybackHadVout = true;

            appendDiagnostic("native_playback_vout_seen=true");
        }

        if (safeState.contains("playing") || safeState.startsWith("vlc_vout_")) {

            overlayTextView.setText("Native/libVLC playback active \u00e2\u20ac\u201d " + displayChannel());

            if (canonicalPlaybackMode) {
                showCanonicalStatus("", false);
            }

        } else if (safeState.contains("error")) {

            overlayTextView.setText("Native/libVLC playback error \u00e2\u20ac\u201d " + displayChannel());

            if (canonicalPlaybackMode) {
                showCanonicalStatus("Playback error. Try another channel.", true);
            }

        } else if (
                safeState.contains("stopped")
                        || safeState.contains("end_reached")
                        || safeState.contains("cleaned_up")
        ) {

            // A terminal state counts only while native playback is active. A state containing
            // "stopped" but not "end_reached" is only logged here and does not tear anything down.
            if (
                    nativePlaybackActive
                            && (
                            safeState.contains("end_reached")
                                    || safeState.contains("stopped")
                                    || safeState.contains("error")
                    )
            ) {

                // Graceful stop applies only when live libVLC playback ends while the DataChannel
                // is still delivering. The return skips the end_reached teardown, because the
                // graceful stop does its own cleanup.
                if (
                        "datachannel_mpegts_live".equals(nativePlaybackKind)
                                && directDataChannelSampleProofActive
                                && !directDataChannelSampleCompleteSeen
                ) {

                    appendDiagnostic("phase22_7b_live_vlc_terminal_before_datachannel_end=true state=" + safeState);

                    overlayTextView.setText(
                            "libVLC live playback stopped before DataChannel end; sending graceful stop \u00e2\u20ac\u201d "
                                    + displayChannel()
                    );

                    gracefullyStopLiveDataChannelDueToNativePlayer(safeState);
                    return;
                }

                if (safeState.contains("end_reached")) {

                    endNativePlayback("vlc_end_reached");

                    setKeepScreenAwake(false, "native_playback_end_reached");
                    exitLivePlaybackMode("native_playback_end_reached");
                }
            }
        }
    }

    private void handleDataChannelState(String state) {

        String safeState = valueOrNull(state);

        phase24FlowTrace("datachannel_state=" + safeState);

        appendDiagnostic("datachannel_state_timeline=" + safeState);

        if ("OPEN".equalsIgnoreCase(safeState)) {

            directDataChannelOpenSeen = true;

            appendDiagnostic("phase22_5a_datachannel_open_seen=true");

            // The live-capable path keeps the same sample-proof flag, so its status text differs
            // from the ping/pong-only case.
            if (directDataChannelSampleProofActive) {

                appendDiagnostic("phase22_5b_datachannel_open_seen=true");
                appendDiagnostic("phase22_7a_datachannel_live_capable_open_seen=true");

                overlayTextView.setText(
                        "DataChannel open. Receiving MPEG-TS sample/live TV \u00e2\u20ac\u201d "
                                + displayChannel()
                );

            } else {

                overlayTextView.setText("DataChannel open. Waiting for Pi pong \u00e2\u20ac\u201d "
                        + displayChannel());
            }

        } else if ("CLOSED".equalsIgnoreCase(safeState) || "CLOSING".equalsIgnoreCase(safeState)) {

            appendDiagnostic("phase22_5a_datachannel_terminal_state=" + safeState);

            stopPeriodicStats();

            // Tells the loopback server that no more chunks will come, so its reader can finish.
            if (dataChannelLoopbackTsServer != null) {

                dataChannelLoopbackTsServer.markEnd();
            }

            // Failover happens only on CLOSED, so a CLOSING followed by CLOSED triggers it once.
            // It requires that the channel had opened, that no MPEG-TS bytes arrived, and that no
            // failover, stop or destroy is already under way.
            if (
                    "CLOSED".equalsIgnoreCase(safeState)
                            && canonicalPlaybackMode
                            && directDataChannelOpenSeen
                            && !canonicalMediaBytesSeen
                            && !canonicalFailoverInProgress
                            && !stopRequested
                            && !destroyed
            ) {

                attemptCanonicalSourceFailover(
                        "datachannel_closed_before_media",
                        "datachannel_closed_before_first_mpegts_bytes"
                );
            }
        }
    }

    private void handleDataChannelMessage(String summary) {

        appendDiagnostic("phase22_5a_datachannel_message_summary=" + valueOrNull(summary));

        // Messages are matched by substring of the summary; a null summary is only logged.
        if (summary != null && summary.contains("known_message=pi_pong_phase22_5a")) {

            directDataChannelPongSeen = true;

            appendDiagnostic("phase22_5a_datachannel_pong_seen=true");
            appendDiagnostic("PHASE_22_5A_ANDROID_DATACHANNEL_HANDSHAKE=PASS");

            overlayTextView.setText("DataChannel ping/pong PASS \u00e2\u20ac\u201d " + displayChannel());

        } else if (summary != null && summary.contains("known_message=pi_hello_phase22_5a")) {

            appendDiagnostic("phase22_5a_pi_hello_seen=true");
        }
    }

    private void handleDataChannelFileTransferEvent(String summary) {

        appendDiagnostic("phase22_5b_datachannel_file_transfer_event=" + valueOrNull(summary));

        // These checks are independent ifs, not else-if, so one summary that contains several
        // markers triggers each matching action.
        if (summary != null && summary.contains("pi_sample_start_phase22_5b")) {

            overlayTextView.setText(
                    "Receiving MPEG-TS sample over DataChannel \u00e2\u20ac\u201d "
                            + displayChannel()
            );
        }

        if (summary != null && summary.contains("pi_sample_end_phase22_5b")) {

            appendDiagnostic("phase22_5b_sample_end_marker_seen=true");
        }

        if (summary != null && summary.contains("pi_live_start_phase22_7a")) {

            overlayTextView.setText(
                    "Receiving live TVHeadend MPEG-TS over DataChannel \u00e2\u20ac\u201d "
                            + displayChannel()
            );

            appendDiagnostic("phase22_7a_live_start_marker_seen=true");

            // A new live session re-arms the graceful stop so it can be sent again for this
            // stream.
            liveStopSentForNativeEnd = false;

            ensureDataChannelLoopbackServerStarted();
        }

        if (summary != null && summary.contains("phase22_7a_live_base64_chunk_received=true")) {

            overlayTextView.setText(
                    "Receiving live TV over DataChannel. Buffering for progressive libVLC \u00e2\u20ac\u201d "
                            + displayChannel()
            );
        }

        if (summary != null && summary.contains("pi_live_end_phase22_7a")) {

            appendDiagnostic("phase22_7a_live_end_marker_seen=true");
        }

        if (summary != null && summary.contains("pi_live_abort_phase22_7a")) {

            appendDiagnostic("phase22_7a_live_abort_marker_seen=true");

            // Unlike the close path, no guards are checked here; any guarding on a live abort is
            // left to attemptCanonicalSourceFailover.
            attemptCanonicalSourceFailover(
                    "pi_live_abort",
                    "pi_live_abort_before_first_mpegts_bytes"
            );
        }
    }

    private void handleDataChannelMpegTsSampleComplete(
            File cacheFile,
            long bytes,
            int chunks
    ) {

        directDataChannelSampleCompleteSeen = true;

        appendDiagnostic(
                "===== phase22_6b_datachannel_mpegts_sample_complete_cache_playback_fix ====="
        );

        appendDiagnostic("phase=22.6B_android_datachannel_cache_playback_fix");

        appendDiagnostic("datachannel_sample_complete=true");

        appendDiagnostic("datachannel_sample_bytes_received=" + bytes);

        appendDiagnostic("datachannel_sample_chunks_received=" + chunks);

        appendDiagnostic(
                "datachannel_sample_cache_file_exists="
                        + (cacheFile != null && cacheFile.exists())
        );

        appendDiagnostic(
                "datachannel_sample_cache_file_readable="
                        + (cacheFile != null && cacheFile.canRead())
        );

        appendDiagnostic("datachannel_sample_cache_path_printed=false");

        appendDiagnostic("tvheadend_url_known_by_android=false");

        appendDiagnostic("tvheadend_credentials_known_by_android=false");

        appendDiagnostic("datachannel_sample_contents_printed=false");

        appendDiagnostic("datachannel_cache_playback_fix_enabled=true");

        // A missing, unreadable or empty sample is reported and not played. The size and 188-byte
        // checks below are diagnostic only and do not block playback.
        if (cacheFile == null || !cacheFile.exists() || !cacheFile.canRead() || bytes <= 0L) {

            appendDiagnostic("phase22_6b_sample_playback_skipped=invalid_cache_file");

            overlayTextView.setText(
                    "DataChannel sample received but cache file invalid \u00e2\u20ac\u201d "
                            + displayChannel()
            );

            return;
        }

        long fileLength = cacheFile.length();

        appendDiagnostic("datachannel_sample_cache_file_size_bytes=" + fileLength);

        appendDiagnostic(
                "datachannel_sample_size_matches_expected="
                        + (fileLength == bytes)
        );

        appendDiagnostic(
                "datachannel_sample_size_multiple_of_188="
                        + (
                        fileLength > 0L
                                && fileLength % 188L == 0L
                )
        );

        String syncProbe = probeMpegTsSync(cacheFile);

        appendDiagnostic("datachannel_sample_ts_sync_probe=" + syncProbe);

        // Playback uses a separate copy of the received cache file, which is checked again before
        // use.
        File playbackFile =
                copyDataChannelSampleToNativePlaybackCache(cacheFile, bytes);

        if (
                playbackFile == null
                        || !playbackFile.exists()
                        || !playbackFile.canRead()
                        || playbackFile.length() <= 0L
        ) {

            appendDiagnostic("phase22_6b_sample_playback_skipped=playback_cache_prepare_failed");

            overlayTextView.setText(
                    "DataChannel sample received but playback cache failed \u00e2\u20ac\u201d "
                            + displayChannel()
            );

            return;
        }

        lastDataChannelNativePlaybackFile = playbackFile;

        // A new playback file gets a fresh single retry.
        dataChannelNativePlaybackRetryAttempted = false;

        appendDiagnostic("phase22_6b_playback_cache_file_exists=true");

        appendDiagnostic(
                "phase22_6b_playback_cache_file_readable="
                        + playbackFile.canRead()
        );

        appendDiagnostic(
                "phase22_6b_playback_cache_file_size_bytes="
                        + playbackFile.length()
        );

        appendDiagnostic("phase22_6b_playback_cache_path_printed=false");

        appendDiagnostic("phase22_6b_stop_periodic_stats_before_native_playback=true");

        // Stats are stopped and WebRTC is torn down before libVLC starts; in the sample path the
        // file is already complete, so the DataChannel is no longer needed.
        stopPeriodicStats();

        if (webRtcPlayer != null) {

            appendDiagnostic("phase22_6b_webrtc_cleanup_before_native_playback=true");

            webRtcPlayer.cleanup();
        }

        overlayTextView.setText(
                "DataChannel sample received. Preparing libVLC playback \u00e2\u20ac\u201d "
                        + displayChannel()
        );

        // The 750 ms delay separates WebRTC cleanup from the libVLC start.
        mainHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        playDataChannelPlaybackCacheFile(
                                playbackFile,
                                "initial_after_webrtc_cleanup_delay"
                        );
                    }
                },
                750
        );
    }

    private void handleDataChannelMpegTsLiveProgress(
            File liveCacheFile,
            long bytes,
            int chunks,
            boolean endSeen
    ) {

        appendDiagnostic("===== phase22_7a_datachannel_live_progressive_playback =====");

        appendDiagnostic("phase=22.7B_android_datachannel_live_tvh_loopback_playback");

        appendDiagnostic("datachannel_live_progress_event=true");

        appendDiagnostic("datachannel_live_bytes_received=" + bytes);

        appendDiagnostic("datachannel_live_chunks_received=" + chunks);

        appendDiagnostic("datachannel_live_end_seen=" + endSeen);

        appendDiagnostic(
                "datachannel_live_cache_file_exists="
                        + (liveCacheFile != null && liveCacheFile.exists())
        );

        appendDiagnostic(
                "datachannel_live_cache_file_readable="
                        + (liveCacheFile != null && liveCacheFile.canRead())
        );

        appendDiagnostic("datachannel_live_cache_path_printed=false");

        appendDiagnostic("tvheadend_url_known_by_android=false");

        appendDiagnostic("tvheadend_credentials_known_by_android=false");

        appendDiagnostic("datachannel_live_contents_printed=false");

        // Marking the sample complete here turns off the graceful-stop branch in
        // handleNativePlayerState, because the DataChannel has already ended by itself.
        if (endSeen) {

            directDataChannelSampleCompleteSeen = true;

            appendDiagnostic("phase22_7a_live_end_seen=true");

            // The end is signalled to the loopback server before the file checks, so it is sent
            // even when the cache file is invalid.
            if (dataChannelLoopbackTsServer != null) {

                dataChannelLoopbackTsServer.markEnd();
            }
        }

        if (
                liveCacheFile == null
                        || !liveCacheFile.exists()
                        || !liveCacheFile.canRead()
                        || bytes <= 0L
        ) {

            appendDiagnostic("phase22_7a_live_progress_skipped=invalid_cache_file");

            return;
        }

        appendDiagnostic(
                "datachannel_live_cache_file_size_bytes="
                        + liveCacheFile.length()
        );

        appendDiagnostic(
                "datachannel_live_size_multiple_of_188="
                        + (
                        liveCacheFile.length() > 0L
                                && liveCacheFile.length() % 188L == 0L
                )
        );

        appendDiagnostic(
                "datachannel_live_ts_sync_probe="
                        + probeMpegTsSync(liveCacheFile)
        );

        // After playback has started, progress events only decide on the single completed-cache
        // retry; they never start a second live session.
        if (directDataChannelLivePlaybackStarted) {

            appendDiagnostic("phase22_7a_live_progressive_playback_already_started=true");

            // The retry runs only once per file, only for the live kind, only after the stream has
            // ended, and only if libVLC never reported a video output.
            if (
                    endSeen
                            && "datachannel_mpegts_live".equals(nativePlaybackKind)
                            && !nativePlaybackHadVout
                            && !dataChannelNativePlaybackRetryAttempted
                            && liveCacheFile.exists()
                            && liveCacheFile.canRead()
                            && liveCacheFile.length() > 0L
            ) {

                // Set before the delayed replay so that a later progress event with endSeen cannot
                // queue a second retry.
                dataChannelNativePlaybackRetryAttempted = true;

                appendDiagnostic("phase22_7b_loopback_live_no_vout_completed_cache_retry=true");

                appendDiagnostic(
                        "phase22_7b_loopback_live_no_vout_completed_cache_size_bytes="
                                + liveCacheFile.length()
                );

                appendDiagnostic(
                        "phase22_7b_loopback_live_no_vout_completed_cache_path_printed=false"
                );

                appendDiagnostic(
                        "phase22_7b_loopback_live_no_vout_tvheadend_url_known_by_android=false"
                );

                appendDiagnostic(
                        "phase22_7b_loopback_live_no_vout_tvheadend_credentials_known_by_android=false"
                );

                lastDataChannelNativePlaybackFile = liveCacheFile;

                if (vlcPassThroughPlayer != null) {

                    // The live player is cleaned up and native playback is ended before the
                    // replay, so the retry starts from an idle player.
                    vlcPassThroughPlayer.cleanup();
                }

                endNativePlayback("phase22_7b_loopback_live_no_vout_before_completed_cache_retry");

                setKeepScreenAwake(
                        false,
                        "phase22_7b_loopback_live_no_vout_before_completed_cache_retry"
                );

                mainHandler.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                appendDiagnostic(
                                        "phase22_7b_completed_cache_retry_after_loopback_live_no_vout_start=true"
                                );

                                // Reads the field when the delay runs; it was just set to
                                // liveCacheFile above.
                                playDataChannelPlaybackCacheFile(
                                        lastDataChannelNativePlaybackFile,
                                        "phase22_7b_completed_cache_after_loopback_live_no_vout"
                                );
                            }
                        },
                        750
                );
            }

            return;
        }

        // Live playback waits for at least 512 * 1024 = 524288 bytes (about 2788 TS packets of 188
        // bytes), unless the end marker has already arrived, so a stream shorter than the
        // pre-buffer still plays.
        boolean enoughPreBufferReceived =
                bytes >= PRE_BUFFER_BYTES;

        if (!enoughPreBufferReceived && !endSeen) {

            appendDiagnostic(
                    "phase22_7b_live_prebuffer_waiting_for_more_bytes=true target_bytes="
                            + PRE_BUFFER_BYTES
            );

            return;
        }

        // Set before the server, URI and player checks below, so if one of them returns early,
        // later progress events take the already-started branch instead of trying to start again.
        directDataChannelLivePlaybackStarted = true;
        lastDataChannelNativePlaybackFile = liveCacheFile;
        dataChannelNativePlaybackRetryAttempted = false;

        if (!ensureDataChannelLoopbackServerStarted()) {

            appendDiagnostic(
                    "phase22_7b_loopback_live_playback_start_failed=server_not_available"
            );

            overlayTextView.setText(
                    "DataChannel live playback failed: local loopback server unavailable \u00e2\u20ac\u201d "
                            + displayChannel()
            );

            return;
        }

        Uri loopbackUri =
                dataChannelLoopbackTsServer == null
                        ? null
                        : dataChannelLoopbackTsServer.playbackUri();

        if (loopbackUri == null) {

            appendDiagnostic(
                    "phase22_7b_loopback_live_playback_start_failed=missing_loopback_uri"
            );

            overlayTextView.setText(
                    "DataChannel live playback failed: local loopback URI unavailable \u00e2\u20ac\u201d "
                            + displayChannel()
            );

            return;
        }

        // The WebRTC renderer is hidden and the libVLC layout shown before the player is
        // initialized on it.
        if (remoteRenderer != null) {

            remoteRenderer.setVisibility(View.GONE);
        }

        if (nativeVlcVideoLayout != null) {

            nativeVlcVideoLayout.setVisibility(View.VISIBLE);
        }

        enterLivePlaybackMode("datachannel_loopback_live_start");

        ensureNativePlayerInitialized("datachannel_mpegts_live_loopback_phase22_7b");

        if (vlcPassThroughPlayer == null) {

            appendDiagnostic(
                    "phase22_7b_loopback_live_playback_start_failed=no_native_player_instance"
            );

            overlayTextView.setText(
                    "DataChannel live playback failed: no native player \u00e2\u20ac\u201d "
                            + displayChannel()
            );

            return;
        }

        beginNativePlayback("datachannel_mpegts_live");

        setKeepScreenAwake(true, "datachannel_mpegts_live_loopback_phase22_7b");

        vlcPassThroughPlayer.playSafeApprovedLoopbackLiveUri(loopbackUri);

        appendDiagnostic("phase22_7b_datachannel_live_loopback_playback_requested=true");

        appendDiagnostic(
                "phase22_7b_loopback_prebuffer_bytes=" + PRE_BUFFER_BYTES
        );

        appendDiagnostic("phase22_7a_datachannel_live_progressive_playback_requested=true");

        // Unlike the sample path, WebRTC stays up here, because live chunks keep arriving over the
        // DataChannel during playback.
        appendDiagnostic("phase22_7a_webrtc_cleanup_before_native_playback=false");

        appendDiagnostic(
                "phase22_7b_playback_source_is_android_localhost_loopback_http=true"
        );

        appendDiagnostic(
                "phase22_7b_playback_loopback_uri_printed=false"
        );

        overlayTextView.setText(
                "Playing DataChannel live TV through Android-local VLC loopback \u00e2\u20ac\u201d "
                        + displayChannel()
        );
    }

    /**
     * Reuses a running server. Otherwise a new instance replaces the field even if the old
     * reference was not null, so a non-running old server is dropped without a stop call.
     */
    private boolean ensureDataChannelLoopbackServerStarted() {

        if (
                dataChannelLoopbackTsServer != null
                        && dataChannelLoopbackTsServer.isRunning()
        ) {

            return true;
        }

        dataChannelLoopbackTsServer =
                new DataChannelLoopbackTsServer(
                        new DataChannelLoopbackTsServer.Listener() {
                            @Override
                            public void onDiagnostic(String line) {

                                // Listener lines can come from the server's own threads, so they
                                // go through the thread-safe diagnostic path.
                                appendDiagnosticFromAnyThread(line);
                            }
                        }
                );

        boolean started =
                dataChannelLoopbackTsServer.start();

        appendDiagnosticFromAnyThread(
                "phase22_7b_loopback_server_available=" + started
        );

        appendDiagnosticFromAnyThread(
                "phase22_7b_loopback_server_binds_android_localhost_only=true"
        );

        appendDiagnosticFromAnyThread(
                "phase22_7b_loopback_server_router_ports_opened=false"
        );

        appendDiagnosticFromAnyThread(
                "phase22_7b_loopback_server_lan_accessible=false"
        );

        appendDiagnosticFromAnyThread(
                "phase22_7b_loopback_server_tvh_credentials_known=false"
        );

        appendDiagnosticFromAnyThread(
                "phase22_7b_loopback_server_tvh_url_known=false"
        );

        return started;
    }

    private void handleDataChannelMpegTsLiveChunk(
            byte[] decodedBytes,
            long bytes,
            int chunks
    ) {

        if (decodedBytes == null || decodedBytes.length == 0) {

            return;
        }

        // The first non-empty chunk commits the current source attempt. Once
        // canonicalMediaBytesSeen is set, a later DataChannel close no longer fails over. This
        // runs before the stop check, so bytes arriving after a stop still commit the attempt.
        if (canonicalPlaybackMode && !canonicalMediaBytesSeen) {

            canonicalMediaBytesSeen = true;
            canonicalFailoverInProgress = false;

            phase24FlowTrace("canonical_first_mpegts_bytes_received=YES attempt="
                    + canonicalSelectionAttempt + " source_identity_printed=false");

            appendDiagnostic("canonical_first_mpegts_bytes_received=true total_bytes=" + bytes);
            appendDiagnostic("canonical_source_attempt_committed=true attempt=" + canonicalSelectionAttempt);

            // Posted to the main handler because this method may run off the main thread, as its
            // use of appendDiagnosticFromAnyThread suggests.
            mainHandler.post(this::updateCanonicalSourceControlStatus);
        }

        if (stopRequested || destroyed) {

            // Logging is throttled to chunks 1 to 5 and every 5000th chunk (5000, 10000, ...), so
            // a long stream does not flood the diagnostics.
            if (chunks <= 5 || chunks % 5000 == 0) {

                appendDiagnosticFromAnyThread(
                        "phase22_7b_loopback_live_chunk_ignored_after_stop=true chunk="
                                + chunks
                );
            }

            return;
        }

        // The server is started on demand, so chunks that arrive before the live-start marker or
        // after a restart still have a destination.
        if (!ensureDataChannelLoopbackServerStarted()) {

            if (chunks <= 5 || chunks % 5000 == 0) {

                appendDiagnosticFromAnyThread(
                        "phase22_7b_loopback_live_chunk_dropped=server_unavailable chunk="
                                + chunks
                );
            }

            return;
        }

        dataChannelLoopbackTsServer.offerChunk(decodedBytes);

        if (chunks <= 5 || chunks % 5000 == 0) {

            appendDiagnosticFromAnyThread(
                    "phase22_7b_loopback_live_chunk_offered=true chunk="
                            + chunks
                            + " decoded_bytes="
                            + decodedBytes.length
                            + " total_bytes="
                            + bytes
                            + " contents_printed=false"
            );
        }
    }

    private void stopDataChannelLoopbackServer(String reason) {

        if (dataChannelLoopbackTsServer != null) {

            dataChannelLoopbackTsServer.stop(reason);

            // Cleared after stopping so the next ensureDataChannelLoopbackServerStarted builds a
            // fresh server instead of reusing a stopped one.
            dataChannelLoopbackTsServer = null;
        }
    }

    private void gracefullyStopLiveDataChannelDueToNativePlayer(String playerState) {

        // Idempotent: at most one stop message per live session. The flag is reset when a new
        // live-start marker arrives.
        if (liveStopSentForNativeEnd) {

            appendDiagnostic("phase22_7b_live_graceful_stop_already_sent=true state=" + valueOrNull(playerState));

            return;
        }

        liveStopSentForNativeEnd = true;

        appendDiagnostic("phase22_7b_live_graceful_stop_due_to_native_player=true state=" + valueOrNull(playerState));

        stopPeriodicStats();

        // The loopback server is stopped before libVLC playback ends, so the player does not wait
        // on a stream that will get no more data.
        stopDataChannelLoopbackServer("native_player_terminal_before_datachannel_end");

        if (webRtcPlayer != null) {

            webRtcPlayer.sendDataChannelLiveStop();

            appendDiagnostic("phase22_7b_live_stop_message_sent_to_pi=true known_message=android_live_stop_phase22_7a contents_printed=false");
        }

        endNativePlayback("native_player_terminal_before_datachannel_end");

        setKeepScreenAwake(false, "native_player_terminal_before_datachannel_end");

        // The 1.5 s delay lets the live-stop message go out before WebRTC cleanup tears down the
        // channel that carries it.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                requestStreamEnd("android_live_native_player_terminal_before_datachannel_end");

                if (webRtcPlayer != null) {

                    webRtcPlayer.cleanup();
                }

                exitLivePlaybackMode("native_player_terminal_cleanup_complete");

                setStreamControls(true);
            }
        }, 1500);
    }
}
