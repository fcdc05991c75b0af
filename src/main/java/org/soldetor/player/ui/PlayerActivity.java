package org.soldetor.player.ui;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.soldetor.player.api.SoldeTorApiClient;
import org.soldetor.player.nativeplayer.DataChannelLoopbackTsServer;
import org.soldetor.player.nativeplayer.VlcPassThroughPlayer;
import org.soldetor.player.webrtc.WebRtcPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;
import org.webrtc.SurfaceViewRenderer;

public class PlayerActivity extends Activity {
    private static final String PHASE24_FLOW_LOG_TAG = "LTS24FLOW";
    private static final String PHASE24_STATS_LOG_TAG = "LTS24STATS";
    private static final String DEFAULT_PHASE22_4B_LAN_URL = "http://192.168.50.70:8090/phase22/live/thenest.ts";

    private static final long SIGNALING_POLL_DELAY_MS = 2000L;
    private static final long STATS_SNAPSHOT_INTERVAL_MS = 5000L;
    private static final long NATIVE_PLAYBACK_STATUS_INTERVAL_MS = 10000L;
    private static final long DATACHANNEL_CACHE_PLAYBACK_DELAY_MS = 750L;
    private static final long LIFECYCLE_PAUSE_GRACE_MS = 1500L;
    private static final long LIFECYCLE_RECONNECT_DELAY_MS = 750L;
    private static final long NETWORK_RECONNECT_RETRY_MS = 1000L;
    private static final long CANONICAL_OVERLAY_HIDE_MS = 4000L;
    /**
     * 45 polls spaced SIGNALING_POLL_DELAY_MS apart span 45 x 2000 ms = 90 s.
     */
    private static final int MAX_SIGNALING_POLLS = 45;
    private static final int MAX_CANONICAL_SOURCE_ATTEMPTS = 8;
    private static final long CANONICAL_FAILOVER_RETRY_DELAY_MS = 350L;
    private static final long DATACHANNEL_CACHE_PLAYBACK_RETRY_AFTER_MS = 12000L;
    /**
     * 512 x 1024 = 524288 bytes.
     */
    private static final long DATACHANNEL_LIVE_PROGRESSIVE_PLAYBACK_MIN_BYTES = 512L * 1024L;
    private static final int MAX_DIAGNOSTIC_CHARS = 32768;
    /**
     * The two diagnostic limits differ by 32768 - 24576 = 8192 chars.
     */
    private static final int DIAGNOSTIC_TRIM_TARGET_CHARS = 24576;
    private static final int REQUEST_PICK_MPEG_TS_SAMPLE = 2203;

    private boolean activityStarted;
    private boolean activityResumed;
    private ConnectivityManager.NetworkCallback defaultNetworkCallback;
    private OnBackInvokedCallback systemBackInvokedCallback;
    private ConnectivityManager connectivityManager;
    private boolean systemBackInvokedCallbackRegistered;
    private boolean defaultNetworkCallbackRegistered;
    private boolean destroyed;
    private boolean stopRequested;
    private boolean answerApplied;
    private boolean offerPosted;
    private int signalingPollCount;
    private long offerCreateStartMs;
    private long offerPostStartMs;
    private long offerPostDoneMs;
    private long answerReceivedMs;
    private long remoteDescriptionApplyStartMs;
    private long remoteDescriptionAppliedMs;
    private long firstRemoteVideoTrackMs;
    private long firstRenderedFrameMs;
    private long localOfferCreatedMs;
    private long requestSessionStartMs;
    private long requestSessionDoneMs;
    private long streamStartMs;
    private long cleanupStartMs;
    private long streamEndRequestStartMs;

    private SoldeTorApiClient apiClient;
    private WebRtcPlayer webRtcPlayer;
    private VlcPassThroughPlayer vlcPassThroughPlayer;
    private DataChannelLoopbackTsServer dataChannelLoopbackTsServer;
    private SurfaceViewRenderer remoteRenderer;
    private VLCVideoLayout nativeVlcVideoLayout;

    private Button backButton;
    private Button cleanupButton;
    private Button copyDiagnosticsButton;
    private Button directDataChannelProofButton;
    private Button directDataChannelSampleButton;
    private Button nativeProofButton;
    private Button pickMpegTsSampleButton;
    private Button playLanLiveProofButton;
    private Button shareDiagnosticsButton;
    private Button startStreamButton;
    private Button statsSnapshotButton;
    private Button toggleDiagnosticsButton;
    private EditText lanLiveUrlEditText;
    private ScrollView diagnosticsScrollView;
    private TextView diagnosticsTextView;
    private TextView overlayTextView;
    private TextView playerConsumerBackTextView;
    private TextView playerConsumerChannelTextView;
    private TextView playerConsumerDescriptionTextView;
    private TextView playerConsumerProgramTextView;
    private TextView playerConsumerStatusTextView;
    private View playerConsumerOverlay;
    private View playerDataChannelProofControlsLayout;
    private View playerLanLiveProofControlsLayout;
    private View playerNativeProofControlsLayout;
    private View playerPrimaryControlsLayout;
    private View playerSecondaryControlsLayout;
    private View playerVideoTapSurface;

    private String canonicalChannelId;
    private int canonicalEligibleSourceCount;
    private boolean canonicalFailoverInProgress;
    private boolean canonicalGuideLoaded;
    private boolean canonicalMediaBytesSeen;
    private boolean canonicalOverlayVisible;
    private boolean canonicalPlaybackMode;
    private int canonicalRemainingCandidateCount;
    private int canonicalSelectionAttempt;
    private String canonicalStateCode;
    private String channelId;
    private boolean channelIsMock;
    private String channelName;
    private String channelNumber;
    private String deviceChannelUuid;
    private String deviceId;
    private String deviceName;
    private String deviceUuid;
    private String tvhChannelUuid;
    private String returnBrowseStateName;
    private String returnFocusCanonicalChannelId;
    private boolean returnToChannelBrowse;

    private boolean dataChannelNativePlaybackRetryAttempted;
    private boolean directDataChannelLivePlaybackStarted;
    private boolean directDataChannelOpenSeen;
    private boolean directDataChannelPongSeen;
    private boolean directDataChannelProofActive;
    private boolean directDataChannelSampleCompleteSeen;
    private boolean directDataChannelSampleProofActive;
    private File lastDataChannelNativePlaybackFile;
    private boolean keepScreenAwakeEnabled;
    private boolean lifecycleRecreateInProgress;
    private boolean lifecycleRestartPending;
    private boolean livePlaybackModeActive;
    private boolean liveStopSentForNativeEnd;
    private boolean nativePlaybackActive;
    private boolean nativePlaybackHadVout;
    private long nativePlaybackStartMs;
    private boolean networkRestartPending;
    private boolean streamSessionRequested;
    private boolean userExitRequested;

    private String canonicalProgramTitle = "";
    private String canonicalProgramDescription = "";
    private String canonicalProgramEndUtc = "";
    /**
     * Bound to the main looper, so every runnable below runs on the UI thread and may touch views
     * directly.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final StringBuilder diagnostics = new StringBuilder();
    private boolean diagnosticsVisible = true;
    private String nativePlaybackKind = "none";
    private String nativePlaybackLastState = "idle";
    private final List<String> canonicalFailedSessionUuids = new ArrayList<>();
    private String currentStreamSessionUuid = "";

    // Restarts canonical playback when the activity stays paused past the grace period.
    private final Runnable lifecyclePauseGuardRunnable = new Runnable() {
        @Override
        public void run() {
            // Checked when the runnable fires: a resumed activity, an exit, a destroyed activity
            // or a recreate already underway each cancel the restart.
            if (canonicalPlaybackMode && !destroyed && !userExitRequested && !lifecycleRecreateInProgress
                    && !activityResumed && !isFinishing()) {
                prepareCanonicalLifecycleRestart("pause_grace_expired");
            }
        }
    };

    // Recreates the activity to reconnect once it is visible again and the network is usable.
    private final Runnable lifecycleReconnectRunnable = new Runnable() {
        @Override
        public void run() {
            // Any of these means the activity is leaving or a recreate is already underway, so no
            // second reconnect is started.
            if (!canonicalPlaybackMode || destroyed || userExitRequested || lifecycleRecreateInProgress
                    || isFinishing()) {
                return;
            }
            // No recreate happens while the activity is not in the foreground; the runnable just
            // ends here and does not re-post itself.
            if (!activityStarted || !activityResumed) {
                return;
            }
            // Marks the restart as waiting on the network, so networkReconnectRunnable keeps
            // polling instead of returning at its pending check.
            if (!isUsableNetworkAvailable()) {
                networkRestartPending = true;
                if (overlayTextView != null) {
                    overlayTextView.setText("Waiting for network \u2014 " + displayChannel());
                }
                scheduleNetworkReconnectCheck(NETWORK_RECONNECT_RETRY_MS);
                return;
            }
            lifecycleRestartPending = false;
            networkRestartPending = false;
            // Set before recreate() because the pause guard and the network poller both check this
            // flag, so neither schedules another restart.
            lifecycleRecreateInProgress = true;
            phase24FlowTrace("lifecycle_recreate_for_reconnect=YES source_identity_printed=false");
            appendDiagnostic("phase24_2e_lifecycle_recreate_for_reconnect=true");
            if (overlayTextView != null) {
                overlayTextView.setText("Reconnecting \u2014 " + displayChannel());
            }
            recreate();
        }
    };

    // Polls until a usable network appears, then hands over to the reconnect runnable.
    private final Runnable networkReconnectRunnable = new Runnable() {
        @Override
        public void run() {
            if (!canonicalPlaybackMode || destroyed || userExitRequested || lifecycleRecreateInProgress
                    || isFinishing()) {
                return;
            }
            // Once lifecycleReconnectRunnable has cleared both flags, nothing is pending and this
            // polling loop ends.
            if (!networkRestartPending && !lifecycleRestartPending) {
                return;
            }
            // The loop stops here while the activity is not in the foreground, and this path does
            // not re-post it.
            if (!activityStarted || !activityResumed) {
                return;
            }
            if (isUsableNetworkAvailable()) {
                // Removing first keeps at most one reconnect queued when this poller and other
                // paths both schedule it.
                mainHandler.removeCallbacks(lifecycleReconnectRunnable);
                mainHandler.postDelayed(lifecycleReconnectRunnable, LIFECYCLE_RECONNECT_DELAY_MS);
            } else {
                if (overlayTextView != null) {
                    overlayTextView.setText("Waiting for network \u2014 " + displayChannel());
                }
                // Re-posts itself every 1000 ms until the network returns or one of the guards
                // above ends the loop.
                mainHandler.postDelayed(this, NETWORK_RECONNECT_RETRY_MS);
            }
        }
    };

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

    private final Runnable statsSnapshotRunnable = new Runnable() {
        @Override
        public void run() {
            // The chain ends once a stop is requested or the session UUID is blank. Because of
            // trim(), a UUID of only whitespace counts as blank. Nothing here restarts the chain
            // after it ends.
            if (!destroyed && !stopRequested && !currentStreamSessionUuid.trim().isEmpty()) {
                requestStatsSnapshot("periodic");
                mainHandler.postDelayed(this, STATS_SNAPSHOT_INTERVAL_MS);
            }
        }
    };

    private final Runnable nativePlaybackStatusRunnable = new Runnable() {
        @Override
        public void run() {
            if (!destroyed && nativePlaybackActive) {
                long elapsedMs;
                // Zero means no start time was recorded. In that case -1 is logged and passed to
                // the retry check instead of the raw clock value.
                if (nativePlaybackStartMs > 0L) {
                    elapsedMs = nowMs() - nativePlaybackStartMs;
                } else {
                    elapsedMs = -1L;
                }
                appendDiagnostic("native_playback_status kind=" + valueOrNull(nativePlaybackKind)
                        + " elapsed_ms=" + elapsedMs
                        + " state=" + valueOrNull(nativePlaybackLastState)
                        + " vout_seen=" + nativePlaybackHadVout
                        + " keep_screen_awake_enabled=" + keepScreenAwakeEnabled);
                maybeRetryDataChannelCachePlayback(elapsedMs);
                // Reschedules every 10000 ms only while native playback is active. Clearing
                // nativePlaybackActive or destroying the activity ends the loop.
                mainHandler.postDelayed(this, NATIVE_PLAYBACK_STATUS_INTERVAL_MS);
            }
        }
    };
}
