package org.soldetor.player.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import org.soldetor.player.nativeplayer.VlcPassThroughPlayer;
import org.soldetor.player.webrtc.WebRtcPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;
import org.webrtc.SurfaceViewRenderer;

public class PlayerActivity extends Activity {

    private boolean nativePlaybackActive;
    private String nativePlaybackKind = "none";
    private String nativePlaybackLastState = "idle";
    private boolean nativePlaybackHadVout;
    private boolean dataChannelNativePlaybackRetryAttempted;
    private File lastDataChannelNativePlaybackFile;

    private Button startStreamButton;
    private Button cleanupButton;
    private Button statsSnapshotButton;
    private Button toggleDiagnosticsButton;
    private Button nativeProofButton;
    private Button pickMpegTsSampleButton;
    private Button playLanLiveProofButton;
    private Button directDataChannelProofButton;
    private Button directDataChannelSampleButton;
    private EditText lanLiveUrlEditText;
    private View playerNativeProofControlsLayout;
    private View playerLanLiveProofControlsLayout;
    private View playerDataChannelProofControlsLayout;
    private View playerSecondaryControlsLayout;
    private boolean livePlaybackModeActive;
    private boolean keepScreenAwakeEnabled;
    private SurfaceViewRenderer remoteRenderer;
    private VLCVideoLayout nativeVlcVideoLayout;
    private TextView overlayTextView;
    private TextView diagnosticsTextView;
    private ScrollView diagnosticsScrollView;

    private WebRtcPlayer webRtcPlayer;
    private VlcPassThroughPlayer vlcPassThroughPlayer;

    private String channelName;
    private String channelNumber;

    private boolean canonicalPlaybackMode;

    private long requestSessionStartMs;
    private long requestSessionDoneMs;
    private long offerCreateStartMs;
    private long localOfferCreatedMs;
    private long offerPostStartMs;
    private long offerPostDoneMs;
    private long answerReceivedMs;
    private long remoteDescriptionApplyStartMs;
    private long remoteDescriptionAppliedMs;
    private long firstRemoteVideoTrackMs;
    private long firstRenderedFrameMs;
    private boolean directDataChannelOpenSeen;
    private boolean directDataChannelPongSeen;
    private long streamEndRequestStartMs;
    private long cleanupStartMs;

    private int signalingPollCount;
    private boolean offerPosted;
    private boolean answerApplied;
    private boolean stopRequested;
    private String currentStreamSessionUuid = "";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final StringBuilder diagnostics = new StringBuilder();
    private boolean diagnosticsVisible = true;

    // ----------------------------------------------------------------------
    // Phase 22.7b clean live playback UI shell
    // ----------------------------------------------------------------------

    private void enterLivePlaybackMode(String reason) {
        livePlaybackModeActive = true;
        appendDiagnostic("phase22_7b_live_playback_mode_enter=true reason=" + valueOrNull(reason));

        // The entry line above is appended before diagnostics are hidden so it is recorded. In
        // canonical mode the line at the end of this method is dropped. Exit does not re-show the
        // panel.
        diagnosticsVisible = false;
        if (diagnosticsScrollView != null) diagnosticsScrollView.setVisibility(View.GONE);
        if (diagnosticsTextView != null) diagnosticsTextView.setText("");
        if (toggleDiagnosticsButton != null) toggleDiagnosticsButton.setText("Show Diagnostics");

        if (playerNativeProofControlsLayout != null) playerNativeProofControlsLayout.setVisibility(View.GONE);
        if (playerLanLiveProofControlsLayout != null) playerLanLiveProofControlsLayout.setVisibility(View.GONE);
        if (playerDataChannelProofControlsLayout != null) playerDataChannelProofControlsLayout.setVisibility(View.GONE);
        if (playerSecondaryControlsLayout != null) playerSecondaryControlsLayout.setVisibility(View.GONE);

        // Start and stats controls stay hidden during playback.
        if (startStreamButton != null) startStreamButton.setVisibility(View.GONE);
        if (statsSnapshotButton != null) statsSnapshotButton.setVisibility(View.GONE);

        appendDiagnostic("phase22_7b_debug_controls_hidden_for_live_playback=true");
    }

    private void exitLivePlaybackMode(String reason) {
        // Exit is a no-op unless entry ran, so repeated calls are harmless; entry has no such
        // guard.
        if (!livePlaybackModeActive) return;
        livePlaybackModeActive = false;
        appendDiagnostic("phase22_7b_live_playback_mode_exit=true reason=" + valueOrNull(reason));

        if (playerNativeProofControlsLayout != null) playerNativeProofControlsLayout.setVisibility(View.VISIBLE);
        if (playerLanLiveProofControlsLayout != null) playerLanLiveProofControlsLayout.setVisibility(View.VISIBLE);
        if (playerDataChannelProofControlsLayout != null) playerDataChannelProofControlsLayout.setVisibility(View.VISIBLE);
        if (playerSecondaryControlsLayout != null) playerSecondaryControlsLayout.setVisibility(View.VISIBLE);
        if (startStreamButton != null) startStreamButton.setVisibility(View.VISIBLE);
        if (statsSnapshotButton != null) statsSnapshotButton.setVisibility(View.VISIBLE);

        if (canonicalPlaybackMode) {
            applyCanonicalPlayerChrome();
        }
    }

    private File copyDataChannelSampleToNativePlaybackCache(File sourceFile, long expectedBytes) {
        appendDiagnostic("===== phase22_6b_copy_datachannel_sample_to_native_playback_cache =====");
        appendDiagnostic("source_cache_path_printed=false");
        appendDiagnostic("target_cache_path_printed=false");
        appendDiagnostic("expected_bytes=" + expectedBytes);
        appendDiagnostic("tvheadend_url_known_by_android=false");
        appendDiagnostic("tvheadend_credentials_known_by_android=false");
        if (sourceFile == null || !sourceFile.exists() || !sourceFile.canRead()) {
            appendDiagnostic("phase22_6b_playback_cache_copy_failed=source_missing_or_unreadable");
            return null;
        }

        // The target name is fixed and the stream opens with append=false, so each call overwrites
        // the previous copy.
        File targetDir = new File(getCacheDir(), "soldetor_phase22_6b_playback");
        if (!targetDir.exists() && !targetDir.mkdirs()) {
            appendDiagnostic("phase22_6b_playback_cache_copy_failed=cache_dir_create_failed");
            return null;
        }

        File targetFile = new File(targetDir, "phase22_6b_datachannel_playback_sample.ts");
        long copied = 0L;
        try (InputStream in = new FileInputStream(sourceFile);
             FileOutputStream out = new FileOutputStream(targetFile, false)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                copied += read;
            }
            out.flush();
        } catch (Exception e) {
            appendDiagnostic("phase22_6b_playback_cache_copy_failed=" +
                    e.getClass().getSimpleName() + ": " + valueOrNull(e.getMessage()));
            return null;
        }
        appendDiagnostic("phase22_6b_playback_cache_copy_complete=true");
        appendDiagnostic("phase22_6b_playback_cache_bytes_copied=" + copied);
        // Size mismatches and a failed sync probe are only logged; the copied file is still
        // returned.
        appendDiagnostic("phase22_6b_playback_cache_size_matches_source=" + (copied == sourceFile.length()));
        appendDiagnostic("phase22_6b_playback_cache_size_matches_expected=" + (copied == expectedBytes));
        appendDiagnostic("phase22_6b_playback_cache_file_exists=" + targetFile.exists());
        appendDiagnostic("phase22_6b_playback_cache_file_readable=" + targetFile.canRead());
        appendDiagnostic("phase22_6b_playback_cache_file_size_bytes=" + targetFile.length());
        appendDiagnostic("phase22_6b_playback_cache_ts_sync_probe=" + probeMpegTsSync(targetFile));
        return targetFile;
    }

    private String probeMpegTsSync(File file) {
        if (file == null || !file.exists() || !file.canRead()) return "missing_or_unreadable";
        try (InputStream in = new FileInputStream(file)) {
            // A single read of up to five 188-byte packets (940 bytes); read may return fewer. A
            // trailing partial packet is ignored. For example, read=500 checks offsets 0 and 188.
            // An empty file gives "too_short read=-1".
            byte[] buffer = new byte[188 * 5];
            int read = in.read(buffer);
            if (read < 188) return "too_short read=" + read;
            boolean ok = true;
            int packets = read / 188;
            // Every 188-byte MPEG-TS packet starts with the 0x47 sync byte.
            for (int i = 0; i < packets; i++) {
                if ((buffer[i * 188] & 0xff) != 0x47) {
                    ok = false;
                    break;
                }
            }
            return "offset0=" + ok + " packets_checked=" + packets + " contents_printed=false";
        } catch (Exception e) {
            return "probe_error=" + e.getClass().getSimpleName();
        }
    }

    private void playDataChannelPlaybackCacheFile(File playbackFile, String reason) {
        appendDiagnostic("===== phase22_6b_play_datachannel_cache_with_libvlc =====");
        appendDiagnostic("reason=" + valueOrNull(reason));
        appendDiagnostic("playback_cache_path_printed=false");
        appendDiagnostic("playback_cache_exists=" + (playbackFile != null && playbackFile.exists()));
        appendDiagnostic("playback_cache_readable=" + (playbackFile != null && playbackFile.canRead()));
        appendDiagnostic("playback_cache_size_bytes=" + (playbackFile != null ? playbackFile.length() : -1));
        appendDiagnostic("tvheadend_url_known_by_android=false");
        appendDiagnostic("tvheadend_credentials_known_by_android=false");

        // A zero-length file is rejected along with missing or unreadable ones, before any view or
        // player state changes.
        if (playbackFile == null || !playbackFile.exists() || !playbackFile.canRead() || playbackFile.length() <= 0L) {
            appendDiagnostic("phase22_6b_playback_start_failed=invalid_playback_cache_file");
            overlayTextView.setText("DataChannel sample playback cache invalid — " + displayChannel());
            return;
        }

        // The WebRTC renderer is hidden and the VLC layout shown before the player is created, so
        // native video has a visible surface.
        if (remoteRenderer != null) remoteRenderer.setVisibility(View.GONE);
        if (nativeVlcVideoLayout != null) nativeVlcVideoLayout.setVisibility(View.VISIBLE);

        ensureNativePlayerInitialized("datachannel_mpegts_sample_playback_phase22_6b");
        // Initialization can leave the player null; nativePlaybackActive and keep-awake are only
        // set past this point.
        if (vlcPassThroughPlayer == null) {
            appendDiagnostic("phase22_6b_playback_start_failed=no_native_player_instance");
            overlayTextView.setText("DataChannel sample playback failed: no native player — " + displayChannel());
            return;
        }

        beginNativePlayback("datachannel_mpegts_sample");
        setKeepScreenAwake(true, "datachannel_mpegts_sample_playback_phase22_6b");
        vlcPassThroughPlayer.playSafeApprovedLocalFile(playbackFile);
        appendDiagnostic("phase22_6b_datachannel_mpegts_sample_playback_requested=true");
        appendDiagnostic("phase22_5b_datachannel_mpegts_sample_playback_requested=true");
        overlayTextView.setText("Playing DataChannel MPEG-TS sample with libVLC — " + displayChannel());
    }

    /**
     * At most one retry per playback, and only for a DataChannel sample that has produced no video
     * output after at least 12000 ms. Every guard must hold, or the method returns.
     */
    private void maybeRetryDataChannelCachePlayback(long elapsedMs) {
        if (!nativePlaybackActive) return;
        if (!"datachannel_mpegts_sample".equals(nativePlaybackKind)) return;
        if (nativePlaybackHadVout) return;
        if (dataChannelNativePlaybackRetryAttempted) return;
        if (elapsedMs < 12000L) return;

        if (lastDataChannelNativePlaybackFile == null || !lastDataChannelNativePlaybackFile.exists() ||
                !lastDataChannelNativePlaybackFile.canRead()) {
            appendDiagnostic("phase22_6b_datachannel_cache_playback_retry_skipped=missing_file");
            // The flag is set even when the retry is skipped, so later ticks don't re-check a
            // missing file.
            dataChannelNativePlaybackRetryAttempted = true;
            return;
        }

        dataChannelNativePlaybackRetryAttempted = true;
        appendDiagnostic("phase22_6b_datachannel_cache_playback_retry=true elapsed_ms=" + elapsedMs +
                " prior_state=" + valueOrNull(nativePlaybackLastState));
        if (vlcPassThroughPlayer != null) {
            // The current player is cleaned up first and replay is delayed 500 ms. The runnable
            // reads lastDataChannelNativePlaybackFile when it runs, not when it is posted.
            vlcPassThroughPlayer.cleanup();
        }
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                playDataChannelPlaybackCacheFile(lastDataChannelNativePlaybackFile, "retry_after_no_vout");
            }
        }, 500L);
    }

    private void toggleDiagnosticsPanel() {
        diagnosticsVisible = !diagnosticsVisible;
        if (diagnosticsScrollView != null) {
            diagnosticsScrollView.setVisibility(diagnosticsVisible ? View.VISIBLE : View.GONE);
        }
        if (toggleDiagnosticsButton != null) {
            toggleDiagnosticsButton.setText(diagnosticsVisible ? "Hide Diagnostics" : "Show Diagnostics");
        }
        // This append also copies the whole buffer into the view when the panel becomes visible.
        // When hiding in canonical mode the line itself is dropped.
        appendDiagnostic("diagnostics_panel_visible=" + diagnosticsVisible);
    }

    private void setKeepScreenAwake(boolean enabled, String reason) {
        // Window flags are touched only on an actual change; duplicate requests are just logged.
        if (keepScreenAwakeEnabled == enabled) {
            appendDiagnostic("keep_screen_awake_unchanged=" + enabled + " reason=" + valueOrNull(reason));
            return;
        }
        keepScreenAwakeEnabled = enabled;
        if (enabled) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        appendDiagnostic("keep_screen_awake=" + enabled + " reason=" + valueOrNull(reason));
    }

    /**
     * Start, proof and URL controls need both enabled and no current session UUID. Cleanup and
     * stats stay enabled in every state.
     */
    private void setStreamControls(boolean enabled) {
        if (startStreamButton != null) {
            startStreamButton.setEnabled(enabled && currentStreamSessionUuid.trim().isEmpty());
        }
        if (cleanupButton != null) {
            cleanupButton.setEnabled(true);
        }
        if (statsSnapshotButton != null) {
            statsSnapshotButton.setEnabled(true);
        }
        if (nativeProofButton != null) {
            nativeProofButton.setEnabled(enabled && currentStreamSessionUuid.trim().isEmpty());
        }
        if (pickMpegTsSampleButton != null) {
            pickMpegTsSampleButton.setEnabled(enabled && currentStreamSessionUuid.trim().isEmpty());
        }
        if (playLanLiveProofButton != null) {
            playLanLiveProofButton.setEnabled(enabled && currentStreamSessionUuid.trim().isEmpty());
        }
        if (directDataChannelProofButton != null) {
            directDataChannelProofButton.setEnabled(enabled && currentStreamSessionUuid.trim().isEmpty());
        }
        if (directDataChannelSampleButton != null) {
            directDataChannelSampleButton.setEnabled(enabled && currentStreamSessionUuid.trim().isEmpty());
        }
        if (lanLiveUrlEditText != null) {
            lanLiveUrlEditText.setEnabled(enabled && currentStreamSessionUuid.trim().isEmpty());
        }
    }

    private void requestStatsSnapshot(String reason) {
        if (webRtcPlayer == null) {
            appendDiagnostic("stats_snapshot_skipped=no_webrtc_player reason=" + valueOrNull(reason));
            return;
        }
        appendDiagnostic("stats_snapshot_requested=true reason=" + valueOrNull(reason));
        webRtcPlayer.requestStatsSnapshot(reason);
    }

    private void startPeriodicStats() {
        // Pending callbacks are removed first so repeated starts never stack duplicate snapshot
        // runnables.
        stopPeriodicStats();
        mainHandler.postDelayed(statsSnapshotRunnable, 5000L);
        appendDiagnostic("periodic_stats_started=true interval_ms=5000");
    }

    /**
     * Only cancels the callback and logs; keep-awake is not changed here in either branch.
     */
    private void stopPeriodicStats() {
        mainHandler.removeCallbacks(statsSnapshotRunnable);
        if (nativePlaybackActive) {
            appendDiagnostic("periodic_stats_stopped_native_playback_active_keep_awake_preserved=true");
            return;
        }
        if (currentStreamSessionUuid == null || currentStreamSessionUuid.trim().isEmpty()) {
            appendDiagnostic("periodic_stats_stopped_no_webrtc_stream_no_native_playback=true");
        }
    }

    /**
     * Zero means "not recorded"; appendTiming reports any zero timestamp as UNAVAILABLE.
     */
    private void resetPerformanceTimings() {
        requestSessionStartMs = 0L;
        requestSessionDoneMs = 0L;
        offerCreateStartMs = 0L;
        localOfferCreatedMs = 0L;
        offerPostStartMs = 0L;
        offerPostDoneMs = 0L;
        answerReceivedMs = 0L;
        remoteDescriptionApplyStartMs = 0L;
        remoteDescriptionAppliedMs = 0L;
        firstRemoteVideoTrackMs = 0L;
        firstRenderedFrameMs = 0L;
        directDataChannelOpenSeen = false;
        directDataChannelPongSeen = false;
        cleanupStartMs = 0L;
        streamEndRequestStartMs = 0L;
        signalingPollCount = 0;
        offerPosted = false;
        answerApplied = false;
        stopRequested = false;
    }

    /**
     * Trace output exists only in canonical mode. CR and LF become underscores so each message
     * stays one logcat line.
     */
    private void phase24FlowTrace(String message) {
        if (!canonicalPlaybackMode) {
            return;
        }
        String safe = message == null ? "" : message.replace('\n', '_').replace('\r', '_');
        Log.i("LTS24FLOW", safe);
    }

    /**
     * Only candidate-pair, transport and object-count lines reach logcat; every other stats line
     * is discarded.
     */
    private void phase24LogSafeStats(String statsReport) {
        if (!canonicalPlaybackMode) {
            return;
        }
        if (statsReport == null || statsReport.trim().isEmpty()) {
            return;
        }
        String[] lines = statsReport.split("\n");
        for (String line : lines) {
            String clean = line == null ? "" : line.trim();
            if (clean.startsWith("stats candidate_pair") ||
                    clean.startsWith("stats transport") ||
                    clean.startsWith("stats_objects_total=") ||
                    clean.startsWith("stats_objects_reported=")) {
                Log.i("LTS24STATS", clean);
            }
        }
    }

    /**
     * The number keeps only digits and dots; other name characters become underscores and the name
     * is capped at 48 chars. For example, "7.1" and "News/24" give "7.1_News_24". Both empty gives
     * "_".
     */
    private String safePublicChannelLabel() {
        String number = channelNumber == null ? "" : channelNumber.trim().replaceAll("[^0-9.]", "");
        String name = channelName == null ? "" : channelName.trim().replaceAll("[^A-Za-z0-9 !._-]", "_");
        if (name.length() > 48) {
            name = name.substring(0, 48);
        }
        return (number + "_" + name).trim();
    }

    /**
     * Null or blank becomes "unspecified"; for example, "user stop" becomes "user_stop".
     */
    private String safeReason(String reason) {
        if (reason == null || reason.trim().isEmpty()) {
            return "unspecified";
        }
        return reason.trim().replaceAll("[^A-Za-z0-9_.-]", "_");
    }

    /**
     * elapsedRealtime is monotonic and counts deep sleep, so intervals are unaffected by
     * wall-clock changes.
     */
    private long nowMs() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * A blank key logs nothing. Missing or reversed stamps log UNAVAILABLE; otherwise the
     * difference is logged. For example, start 1000 and end 1350 give key=350.
     */
    private void appendTiming(String key, long startMs, long endMs) {
        if (key == null || key.trim().isEmpty()) {
            return;
        }
        if (startMs <= 0L || endMs <= 0L || endMs < startMs) {
            appendDiagnostic(key + "=UNAVAILABLE");
            return;
        }
        appendDiagnostic(key + "=" + (endMs - startMs));
    }

    /**
     * With no number this returns channelName as is, which may be null.
     */
    private String displayChannel() {
        if (channelNumber == null || channelNumber.trim().isEmpty()) return channelName;
        return channelNumber + " " + channelName;
    }

    /**
     * A blank extra counts as missing, but a non-blank value is returned untrimmed.
     */
    private String stringExtra(String key, String fallback) {
        String value = getIntent().getStringExtra(key);
        return value == null || value.trim().isEmpty() ? fallback : value;
    }

    /**
     * Returns the trimmed value, or the literal "NULL" for null or blank input.
     */
    private String valueOrNull(String value) {
        return value == null || value.trim().isEmpty() ? "NULL" : value.trim();
    }

    /**
     * Views and the StringBuilder are only touched on the main thread. Background callers are
     * re-posted to mainHandler. The early return avoids posting work that appendDiagnostic would
     * discard anyway.
     */
    private void appendDiagnosticFromAnyThread(final String line) {
        if (canonicalPlaybackMode && !diagnosticsVisible) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            appendDiagnostic(line);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    appendDiagnostic(line);
                }
            });
        }
    }

    /**
     * In canonical mode with the panel hidden the line is dropped entirely, not buffered, so
     * hiding the panel there loses history. Otherwise the line is always buffered, and the view is
     * refreshed only while the panel is actually visible.
     */
    private void appendDiagnostic(String line) {
        if (canonicalPlaybackMode && !diagnosticsVisible) {
            return;
        }
        diagnostics.append(line == null ? "" : line).append('\n');
        trimDiagnosticsBuffer();
        if (!diagnosticsVisible || diagnosticsTextView == null || diagnosticsScrollView == null ||
                diagnosticsScrollView.getVisibility() != View.VISIBLE) {
            return;
        }
        diagnosticsTextView.setText(diagnostics.toString());
        // Scrolling is posted so it runs after the new text has been laid out; scrolling
        // immediately could stop short of the last line.
        diagnosticsScrollView.post(() -> diagnosticsScrollView.fullScroll(View.FOCUS_DOWN));
    }

    /**
     * Once the buffer passes 32768 chars it is cut back to roughly the last 24576, starting at a
     * line boundary. For example, at length 33000 the cut point is 8424, and everything up to and
     * including the first newline at or after 8424 is deleted. If no newline follows, or the only
     * one is the last char, exactly desiredTrim chars go and the first kept line may be partial.
     */
    private void trimDiagnosticsBuffer() {
        int maxChars = 32768;
        int keepChars = 24576;
        if (diagnostics.length() <= maxChars) {
            return;
        }
        int desiredTrim = diagnostics.length() - keepChars;
        int lineBreak = diagnostics.indexOf("\n", Math.max(0, desiredTrim));
        if (lineBreak < 0 || lineBreak + 1 >= diagnostics.length()) {
            diagnostics.delete(0, Math.max(0, desiredTrim));
        } else {
            diagnostics.delete(0, lineBreak + 1);
        }
    }

    /**
     * Clears the buffer too. In canonical mode any later append is dropped because the panel is
     * now hidden.
     */
    private void detachDiagnosticsUiForExit() {
        diagnosticsVisible = false;
        if (diagnosticsScrollView != null) {
            diagnosticsScrollView.setVisibility(View.GONE);
        }
        if (diagnosticsTextView != null) {
            diagnosticsTextView.setText("");
        }
        diagnostics.setLength(0);
    }
}
