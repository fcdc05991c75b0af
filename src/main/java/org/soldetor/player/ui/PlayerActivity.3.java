package org.soldetor.player.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import org.soldetor.player.nativeplayer.VlcPassThroughPlayer;
import org.soldetor.player.util.TvExitTraceStore;
import org.soldetor.player.webrtc.WebRtcPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;
import org.webrtc.SurfaceViewRenderer;

/**
 * Playback and lifecycle state lives on the main thread: all Runnables go through mainHandler,
 * which is bound to the main Looper, so these flags are never read from a background thread here.
 */
public class PlayerActivity extends Activity {
    private boolean canonicalGuideLoaded = false;
    private SurfaceViewRenderer remoteRenderer;
    private VLCVideoLayout nativeVlcVideoLayout;
    private TextView overlayTextView;
    private boolean canonicalPlaybackMode = false;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private EditText lanLiveUrlEditText;

    private VlcPassThroughPlayer vlcPassThroughPlayer;
    private WebRtcPlayer webRtcPlayer;

    private boolean stopRequested;
    private boolean nativePlaybackActive;
    private boolean directDataChannelOpenSeen;
    private boolean streamSessionRequested;
    private boolean networkRestartPending;
    private boolean lifecycleRestartPending;

    private String currentStreamSessionUuid = "";

    private boolean activityStarted;
    private boolean activityResumed;

    private boolean userExitRequested;

    private boolean destroyed;

    private OnBackInvokedCallback systemBackInvokedCallback;
    private boolean systemBackInvokedCallbackRegistered;
    private boolean lifecycleRecreateInProgress;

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

    @Override
    protected void onStart() {
        super.onStart();
        activityStarted = true;
        phase24FlowTrace("player_onStart=YES lifecycle_restart_pending=" + lifecycleRestartPending + " network_restart_pending=" + networkRestartPending);
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityResumed = true;
        // Cancels the guard armed in onPause; a resume within 1500 ms means the pause never
        // reaches the guard's action.
        mainHandler.removeCallbacks(lifecyclePauseGuardRunnable);
        phase24FlowTrace("player_onResume=YES lifecycle_restart_pending=" + lifecycleRestartPending + " network_restart_pending=" + networkRestartPending);
        if (canonicalPlaybackMode) {
            applyCanonicalFullscreen();
            showCanonicalOverlay();
            if (!canonicalGuideLoaded) refreshCanonicalGuide();
        }
        // Reconnect only if a stop or network drop left a restart pending, and never while the
        // user is leaving or the activity is being recreated. A delay of 0 schedules the check
        // through the handler rather than running it inline.
        if (canonicalPlaybackMode && !userExitRequested && !lifecycleRecreateInProgress && (lifecycleRestartPending || networkRestartPending)) {
            scheduleNetworkReconnectCheck(0L);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && canonicalPlaybackMode && !userExitRequested) applyCanonicalFullscreen();
    }

    @Override
    protected void onPause() {
        TvExitTraceStore.mark(this, "PLAYER_ON_PAUSE");
        activityResumed = false;
        mainHandler.removeCallbacks(canonicalOverlayHideRunnable);
        // Arm a delayed guard; onResume cancels it if the player comes back quickly.
        if (canonicalPlaybackMode && !destroyed && !userExitRequested && !lifecycleRecreateInProgress && !isFinishing()) {
            // Clear any guard that is still pending before re-posting, so one pause leaves only
            // one guard queued, not a stack of them.
            mainHandler.removeCallbacks(lifecyclePauseGuardRunnable);
            mainHandler.postDelayed(lifecyclePauseGuardRunnable, 1500L);
            phase24FlowTrace("player_onPause=YES lifecycle_pause_guard_armed=YES");
        }
        // The guard is armed before super.onPause(), while the flags checked above still reflect
        // this pause.
        super.onPause();
        TvExitTraceStore.mark(this, "PLAYER_ON_PAUSE_END");
    }

    @Override
    protected void onStop() {
        TvExitTraceStore.mark(this, "PLAYER_ON_STOP");
        activityStarted = false;
        // Uses the same conditions as onPause. A stop caused by finishing, user exit or recreation
        // must not queue a restart for an activity that is going away.
        if (canonicalPlaybackMode && !destroyed && !userExitRequested && !lifecycleRecreateInProgress && !isFinishing()) {
            prepareCanonicalLifecycleRestart("activity_stopped");
        }
        super.onStop();
        TvExitTraceStore.mark(this, "PLAYER_ON_STOP_END");
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // BACK is consumed on both DOWN and UP so the framework's own back handling never also
        // runs in canonical mode. leavePlayer runs only on the first UP, so one press leaves once
        // even if the key repeats.
        if (canonicalPlaybackMode && event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP && event.getRepeatCount() == 0) {
                phase24FlowTrace("player_tv_remote_back_intercepted=YES");
                leavePlayer("android_tv_remote_back_key");
                TvExitTraceStore.mark(this, "BACK_HANDLER_AFTER_LEAVE");
            }
            return true;
        }
        // The select and OK keys are consumed here, so views below never get them while in
        // canonical mode.
        if (canonicalPlaybackMode && event != null && isCanonicalOverlayRemoteKey(event.getKeyCode())) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // A short press shows the overlay; holding the key requests the next source.
                if (event.getRepeatCount() == 0) showCanonicalOverlay();
                else if (event.getRepeatCount() == 1) requestManualCanonicalNextSource("android_tv_hold_ok");
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private boolean isCanonicalOverlayRemoteKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_BUTTON_A || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                || keyCode == KeyEvent.KEYCODE_BUTTON_SELECT;
    }

    private void registerSystemBackHandler() {
        // OnBackInvokedDispatcher exists only from API 33 (TIRAMISU). Older devices reach
        // leavePlayer through onBackPressed or the key path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        // Makes repeat calls harmless, so only one callback is registered with the dispatcher.
        if (systemBackInvokedCallbackRegistered) return;
        systemBackInvokedCallback = new OnBackInvokedCallback() {
            @Override
            public void onBackInvoked() {
                leavePlayer("android_on_back_invoked");
            }
        };
        getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                systemBackInvokedCallback
        );
        systemBackInvokedCallbackRegistered = true;
        phase24FlowTrace("player_modern_back_handler_registered=YES api=" + Build.VERSION.SDK_INT);
    }

    private void unregisterSystemBackHandler() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (!systemBackInvokedCallbackRegistered || systemBackInvokedCallback == null) return;
        // Any failure to unregister is only logged. The fields below are reset anyway, so a later
        // register call can start over.
        try {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(systemBackInvokedCallback);
        } catch (Throwable t) {
            Log.w("LTS24FLOW", "player_modern_back_handler_unregister_error=" + t.getClass().getSimpleName());
        }
        systemBackInvokedCallbackRegistered = false;
        systemBackInvokedCallback = null;
    }

    @Override
    @Deprecated
    public void onBackPressed() {
        // Legacy back path. In canonical mode dispatchKeyEvent consumes the BACK key before it
        // gets here.
        leavePlayer("android_system_back_legacy");
    }

    @Override
    protected void onDestroy() {
        TvExitTraceStore.mark(this, "PLAYER_ON_DESTROY");
        unregisterSystemBackHandler();
        phase24FlowTrace("player_onDestroy=YES stop_requested=" + stopRequested + " datachannel_open_seen=" + directDataChannelOpenSeen);
        // Set before the cleanup below, so code that checks destroyed (such as onPause and onStop)
        // stops arming restarts.
        destroyed = true;
        setKeepScreenAwake(false, "activity_destroyed");
        // Every Runnable the handler may hold is removed, so none fires after destroy against
        // released players or views.
        mainHandler.removeCallbacks(signalingPollRunnable);
        mainHandler.removeCallbacks(statsSnapshotRunnable);
        mainHandler.removeCallbacks(nativePlaybackStatusRunnable);
        mainHandler.removeCallbacks(lifecyclePauseGuardRunnable);
        mainHandler.removeCallbacks(lifecycleReconnectRunnable);
        mainHandler.removeCallbacks(networkReconnectRunnable);
        mainHandler.removeCallbacks(canonicalOverlayHideRunnable);
        unregisterDefaultNetworkCallback();
        stopDataChannelLoopbackServer("activity_destroyed");
        nativePlaybackActive = false;
        // Ends the server session only if one is known and no stop was already requested, so a
        // session is not ended twice.
        if (!currentStreamSessionUuid.trim().isEmpty() && !stopRequested) {
            requestStreamEnd("android_activity_destroy");
        }
        // Players are released after callbacks and network listeners are removed, so nothing
        // queued can touch them afterwards.
        if (webRtcPlayer != null) webRtcPlayer.release();
        if (vlcPassThroughPlayer != null) vlcPassThroughPlayer.release();
        super.onDestroy();
    }

    private void runNativePlayerProof() {
        appendDiagnostic("===== native_player_proof_requested =====");
        appendDiagnostic("phase=22.4B_android_libvlc_init_file_lan_live_stability_keepawake_proof");
        appendDiagnostic("requested_transport_changed=false");
        appendDiagnostic("requested_transport_still_webrtc_for_real_start=true");
        appendDiagnostic("server_db_writes=false");
        appendDiagnostic("pi_changes=false");
        appendDiagnostic("stream_started=false");
        appendDiagnostic("tvheadend_url_known_by_android=false");
        appendDiagnostic("tvheadend_credentials_known_by_android=false");
        overlayTextView.setText("Running native player init proof \u00e2\u20ac\u201d no stream \u00e2\u20ac\u201d " + displayChannel());

        // runNoStreamInitProof is never reached without a player instance; the overlay reports the
        // failure instead.
        if (vlcPassThroughPlayer == null) {
            appendDiagnostic("native_player_proof_failed=no_player_instance");
            overlayTextView.setText("Native player proof failed: no player instance \u00e2\u20ac\u201d " + displayChannel());
            return;
        }

        vlcPassThroughPlayer.initialize(nativeVlcVideoLayout, new VlcPassThroughPlayer.Listener() {
            @Override
            public void onDiagnostic(String line) {
                appendDiagnostic(line);
            }

            @Override
            public void onNativePlayerState(String state) {
                appendDiagnostic("native_player_state=" + valueOrNull(state));
                // Only a state containing "init_proof_passed" changes the overlay; other states go
                // to the diagnostic log only.
                if (state != null && state.contains("init_proof_passed")) {
                    overlayTextView.setText("Native player proof passed \u00e2\u20ac\u201d no stream started \u00e2\u20ac\u201d " + displayChannel());
                }
            }
        });
        vlcPassThroughPlayer.runNoStreamInitProof();
    }

    private void playLanLiveProof() {
        appendDiagnostic("===== phase22_4b_lan_live_passthrough_stability_requested =====");
        appendDiagnostic("phase=22.4B_android_lan_live_passthrough_stability_keepawake_proof");
        appendDiagnostic("android_changes=true");
        appendDiagnostic("server_changes=false");
        appendDiagnostic("server_db_writes=false");
        appendDiagnostic("pi_temporary_lan_test_server_required=true");
        appendDiagnostic("starts_live_stream=true");
        appendDiagnostic("uses_ffmpeg=false");
        appendDiagnostic("requested_transport_changed=false");
        appendDiagnostic("requested_transport_still_webrtc_for_server_stream_button=true");
        appendDiagnostic("tvheadend_url_known_by_android=false");
        appendDiagnostic("tvheadend_credentials_known_by_android=false");
        appendDiagnostic("lan_live_url_printed=false");
        appendDiagnostic("lan_live_same_wifi_required=true");
        appendDiagnostic("lan_live_off_lan_failure_expected=true");
        appendDiagnostic("native_keep_screen_awake_should_remain_true_until_stop_cleanup=true");

        // Native proof playback is refused while a WebRTC session is requested or has an id, so
        // both never play at once.
        if (streamSessionRequested || !currentStreamSessionUuid.trim().isEmpty()) {
            appendDiagnostic("lan_live_passthrough_blocked=webrtc_stream_active_or_starting");
            Toast.makeText(this, "Stop/Cleanup current stream before LAN live proof", Toast.LENGTH_SHORT).show();
            return;
        }

        // A missing field or text is treated the same as an empty entry.
        String rawValue = lanLiveUrlEditText == null || lanLiveUrlEditText.getText() == null
                ? ""
                : lanLiveUrlEditText.getText().toString().trim();
        if (rawValue.isEmpty()) {
            appendDiagnostic("lan_live_passthrough_blocked=empty_url");
            Toast.makeText(this, "Enter the temporary LAN proof URL", Toast.LENGTH_SHORT).show();
            return;
        }

        Uri uri;
        try {
            uri = Uri.parse(rawValue);
        } catch (Exception e) {
            appendDiagnostic("lan_live_passthrough_blocked=uri_parse_error " + e.getClass().getSimpleName());
            Toast.makeText(this, "LAN proof URL is not valid", Toast.LENGTH_SHORT).show();
            return;
        }

        String scheme = lower(uri.getScheme());
        String host = lower(uri.getHost());
        int port = uri.getPort();
        String path = lower(uri.getPath());
        // The whole lower-cased text is kept for the marker scan at the substring check below. It
        // also covers the query and fragment, which host, port and path do not.
        String all = lower(rawValue);
        appendDiagnostic("lan_live_uri_scheme=" + valueOrNull(scheme));
        appendDiagnostic("lan_live_uri_host_printed=false");
        appendDiagnostic("lan_live_uri_port=" + port);
        appendDiagnostic("lan_live_uri_path_printed=false");
        appendDiagnostic("lan_live_uri_full_printed=false");

        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            appendDiagnostic("lan_live_passthrough_blocked=unsupported_scheme");
            Toast.makeText(this, "Use the temporary http:// LAN proof URL", Toast.LENGTH_SHORT).show();
            return;
        }
        if (host.isEmpty()) {
            appendDiagnostic("lan_live_passthrough_blocked=missing_host");
            Toast.makeText(this, "LAN proof URL is missing host", Toast.LENGTH_SHORT).show();
            return;
        }
        // A URL with a user part such as "user:pw@host" is refused. A user part that is blank
        // after trimming is let through.
        if (uri.getUserInfo() != null && !uri.getUserInfo().trim().isEmpty()) {
            appendDiagnostic("lan_live_passthrough_blocked=embedded_credentials_present");
            Toast.makeText(this, "URL must not contain credentials", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!isPrivateLanHost(host)) {
            appendDiagnostic("lan_live_passthrough_blocked=not_private_lan_host");
            Toast.makeText(this, "Use a private LAN IP for this proof", Toast.LENGTH_SHORT).show();
            return;
        }
        // This explicit port check blocks the two ports even when the marker scan would not find
        // ":9981" in the raw text.
        if (port == 9981 || port == 9982) {
            appendDiagnostic("lan_live_passthrough_blocked=tvheadend_port");
            Toast.makeText(this, "Direct TVHeadend ports are blocked", Toast.LENGTH_SHORT).show();
            return;
        }
        if (all.contains("tvheadend") || all.contains(":9981") || all.contains(":9982") || all.contains("/stream/channel") || all.contains("/stream/service")) {
            appendDiagnostic("lan_live_passthrough_blocked=forbidden_tvheadend_marker");
            Toast.makeText(this, "TVHeadend URLs are blocked", Toast.LENGTH_SHORT).show();
            return;
        }
        // The path is lower-cased first, so "/Phase22/live.ts" also passes. "/phase22" without the
        // trailing slash does not.
        if (!path.startsWith("/phase22/")) {
            appendDiagnostic("lan_live_passthrough_blocked=path_not_phase22_test_endpoint");
            Toast.makeText(this, "Use the /phase22/ temporary proof endpoint", Toast.LENGTH_SHORT).show();
            return;
        }

        // The method may leave vlcPassThroughPlayer null, which is why the null check follows.
        ensureNativePlayerInitialized("lan_live_passthrough_playback");
        if (vlcPassThroughPlayer == null) {
            appendDiagnostic("lan_live_passthrough_failed=no_native_player_instance");
            overlayTextView.setText("LAN live proof failed: no native player \u00e2\u20ac\u201d " + displayChannel());
            return;
        }

        // The WebRTC renderer is hidden and the libVLC layout shown before playback starts, so the
        // stream draws into the visible surface.
        if (remoteRenderer != null) remoteRenderer.setVisibility(View.GONE);
        if (nativeVlcVideoLayout != null) nativeVlcVideoLayout.setVisibility(View.VISIBLE);
        beginNativePlayback("lan_live_passthrough");
        // The screen is kept awake for the whole playback. onDestroy clears this again with
        // setKeepScreenAwake(false, ...).
        setKeepScreenAwake(true, "lan_live_passthrough_playback");

        vlcPassThroughPlayer.playSafeApprovedUri(uri);
        overlayTextView.setText("Playing LAN live pass-through proof with libVLC \u00e2\u20ac\u201d " + displayChannel());
        setStreamControls(false);
        appendDiagnostic("phase22_4b_lan_live_passthrough_playback_requested=true");
    }

    private void pickMpegTsSampleFile() {
        appendDiagnostic("===== phase22_3b_pick_mpegts_sample_requested =====");
        appendDiagnostic("android_only=true");
        appendDiagnostic("server_changes=false");
        appendDiagnostic("pi_changes=false");
        appendDiagnostic("server_db_writes=false");
        appendDiagnostic("starts_live_stream=false");
        appendDiagnostic("tvheadend_url_known_by_android=false");
        appendDiagnostic("tvheadend_credentials_known_by_android=false");
        appendDiagnostic("file_picker_uri_contents_printed=false");

        if (streamSessionRequested || !currentStreamSessionUuid.trim().isEmpty()) {
            appendDiagnostic("pick_mpegts_sample_blocked=webrtc_stream_active_or_starting");
            Toast.makeText(this, "Stop/Cleanup current stream before local sample playback", Toast.LENGTH_SHORT).show();
            return;
        }

        ensureNativePlayerInitialized("local_file_picker");
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The type must be a wildcard for EXTRA_MIME_TYPES to apply. The extra then narrows the
        // picker to TS, MPEG, video or raw binary.
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"video/mp2t", "video/mpeg", "video/*", "application/octet-stream"});
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

        try {
            // 2203 must match the request code checked in onActivityResult, or the result is
            // ignored.
            startActivityForResult(intent, 2203);
            overlayTextView.setText("Pick the Phase 22.3B .ts sample file \u00e2\u20ac\u201d " + displayChannel());
            appendDiagnostic("mpegts_file_picker_started=true");
        } catch (Exception e) {
            appendDiagnostic("mpegts_file_picker_failed=" + e.getClass().getSimpleName() + ": " + valueOrNull(e.getMessage()));
            Toast.makeText(this, "File picker unavailable", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 2203) return;

        appendDiagnostic("===== phase22_3b_mpegts_sample_picker_result =====");
        appendDiagnostic("result_ok=" + (resultCode == Activity.RESULT_OK));
        appendDiagnostic("uri_printed=false");
        appendDiagnostic("tvheadend_url_known_by_android=false");
        appendDiagnostic("tvheadend_credentials_known_by_android=false");
        appendDiagnostic("server_db_writes=false");
        appendDiagnostic("pi_changes=false");

        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            appendDiagnostic("mpegts_sample_pick_cancelled_or_missing=true");
            overlayTextView.setText("MPEG-TS sample not selected \u00e2\u20ac\u201d " + displayChannel());
            return;
        }

        Uri uri = data.getData();
        try {
            // Only the read grant is kept from the result flags, so no write access is ever
            // requested for the picked document.
            int flags = data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION;
            getContentResolver().takePersistableUriPermission(uri, flags);
            appendDiagnostic("mpegts_sample_persistable_permission_taken=true");
        } catch (Exception e) {
            // A failed persist is only noted, not fatal. Playback goes on because the file is
            // copied right away below.
            appendDiagnostic("mpegts_sample_persistable_permission_note=" + e.getClass().getSimpleName());
        }
        playPickedMpegTsSample(uri);
    }

    private void playPickedMpegTsSample(Uri uri) {
        appendDiagnostic("===== phase22_4b_local_mpegts_libvlc_playback_start =====");
        appendDiagnostic("phase=22.4B_android_local_mpegts_cache_file_keepawake_proof");
        appendDiagnostic("safe_source_type=android_content_uri_copied_to_app_private_cache_file");
        appendDiagnostic("starts_live_stream=false");
        appendDiagnostic("server_db_writes=false");
        appendDiagnostic("pi_changes=false");
        appendDiagnostic("tvheadend_url_known_by_android=false");
        appendDiagnostic("tvheadend_credentials_known_by_android=false");
        appendDiagnostic("uri_scheme=" + valueOrNull(uri == null ? null : uri.getScheme()));
        appendDiagnostic("uri_printed=false");
        appendDiagnostic("cache_file_path_printed=false");

        ensureNativePlayerInitialized("local_mpegts_cache_file_playback");
        if (vlcPassThroughPlayer == null) {
            appendDiagnostic("mpegts_sample_play_failed=no_native_player_instance");
            overlayTextView.setText("Local MPEG-TS playback failed: no native player \u00e2\u20ac\u201d " + displayChannel());
            return;
        }

        // The content is copied into the app's private cache, and libVLC is given that file rather
        // than the content Uri. A null result means the copy failed and nothing is played.
        File copied = copyPickedMpegTsToPrivateCache(uri);
        if (copied == null) {
            overlayTextView.setText("Local MPEG-TS playback failed before libVLC \u00e2\u20ac\u201d " + displayChannel());
            return;
        }

        if (remoteRenderer != null) remoteRenderer.setVisibility(View.GONE);
        if (nativeVlcVideoLayout != null) nativeVlcVideoLayout.setVisibility(View.VISIBLE);
        beginNativePlayback("local_mpegts_file");
        setKeepScreenAwake(true, "local_mpegts_sample_playback");

        vlcPassThroughPlayer.playSafeApprovedLocalFile(copied);
        overlayTextView.setText("Playing copied MPEG-TS sample with libVLC \u00e2\u20ac\u201d " + displayChannel());
        setStreamControls(false);
        appendDiagnostic("phase22_4b_local_mpegts_playback_requested=true");
    }

}
