/*
 * Plays one channel chosen by intent extras, either as a server-picked canonical channel or as a
 * given device channel, and carries a panel of proof and diagnostic controls. onCreate reads the
 * extras and wires a WebRtcPlayer listener. A start method asks the API client for a stream
 * session, the listener hands back the local offer, sendOfferToServer posts it, and pollForAnswer
 * polls signaling until an answer is applied. Live MPEG-TS chunks from the DataChannel are offered
 * to a DataChannelLoopbackTsServer, whose playback URI the VLC pass-through player opens once
 * enough bytes are buffered. In canonical mode, a failure before the first media bytes ends that
 * session and retries with an exclusion list, and pause, stop or network loss tear playback down
 * for a later recreate(). leavePlayer finishes the activity first and then ends the stream and
 * releases the players on a daemon thread.
 */
package org.soldetor.player.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.json.JSONObject;
import org.soldetor.player.R;
import org.soldetor.player.api.ApiCallback;
import org.soldetor.player.api.SoldeTorApiClient;
import org.soldetor.player.model.CanonicalChannel;
import org.soldetor.player.nativeplayer.DataChannelLoopbackTsServer;
import org.soldetor.player.nativeplayer.VlcPassThroughPlayer;
import org.soldetor.player.util.AppPrefs;
import org.soldetor.player.util.TvBrowseReturnStore;
import org.soldetor.player.util.TvDeferredBrowseReturn;
import org.soldetor.player.util.TvExitTraceStore;
import org.soldetor.player.webrtc.WebRtcPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;
import org.webrtc.IceCandidate;
import org.webrtc.SurfaceViewRenderer;

/**
 * Full-screen player that reads its channel from intent extras. It streams over WebRTC, including
 * a DataChannel MPEG-TS path, and also has a VLC pass-through player and a set of proof/diagnostic
 * controls. In canonical channel mode it hides those controls behind consumer chrome and an
 * auto-hiding overlay and starts playback on its own; device/channel mode keeps the diagnostic
 * proof controls visible.
 *
 * Playback and lifecycle state lives on the main thread: all Runnables go through mainHandler,
 * which is bound to the main Looper, so these flags are never read from a background thread here.
 */
public class PlayerActivity extends Activity {
    /**
     * flowTrace writes to this tag only in canonical mode, one line per call. logSafeStats writes
     * only the chosen stats lines under STATS_LOG_TAG.
     */
    private static final String FLOW_LOG_TAG = "LTS24FLOW";
    private static final String STATS_LOG_TAG = "LTS24STATS";
    private static final String DEFAULT_LAN_URL = "http://192.168.50.70:8090/phase22/live/thenest.ts";

    /**
     * Gap between signaling polls. The first poll runs with no delay once the offer is posted.
     * Each later one is scheduled this long after the previous response. With MAX_SIGNALING_POLLS
     * at 45, the timeout branch runs on the 46th call, after 45 gaps of 2000 ms: at least 90 s
     * plus request time.
     */
    private static final long SIGNALING_POLL_DELAY_MS = 2000L;
    /**
     * Used by statsSnapshotRunnable, which reposts itself at this interval. startPeriodicStats
     * queues the first run one interval after the answer is applied, so the first periodic
     * snapshot comes about 5 s later.
     */
    private static final long STATS_SNAPSHOT_INTERVAL_MS = 5000L;
    /**
     * Period of nativePlaybackStatusRunnable. Each tick logs status and gives
     * maybeRetryDataChannelCachePlayback a chance to act, so retry timing is rounded up to these
     * ticks.
     */
    private static final long NATIVE_PLAYBACK_STATUS_INTERVAL_MS = 10000L;
    /**
     * Pause between cleaning up WebRTC and handing a cache file to libVLC. The completed-cache
     * retry after a live no-vout start uses the same delay.
     */
    private static final long DATACHANNEL_CACHE_PLAYBACK_DELAY_MS = 750L;
    /**
     * onPause arms lifecyclePauseGuardRunnable with this delay. onResume within 1.5 s cancels it.
     * Otherwise the guard tears playback down as a lifecycle restart.
     */
    private static final long LIFECYCLE_PAUSE_GRACE_MS = 1500L;
    /**
     * Delay between seeing a usable network in networkReconnectRunnable and running
     * lifecycleReconnectRunnable, which calls recreate().
     */
    private static final long LIFECYCLE_RECONNECT_DELAY_MS = 750L;
    /**
     * Retry period while waiting for a usable network. Both reconnect runnables and the onLost
     * handler reschedule at this rate.
     */
    private static final long NETWORK_RECONNECT_RETRY_MS = 1000L;
    /**
     * showCanonicalOverlay resets the hide timer to this value each time, so the overlay stays up
     * until 4 s after the last show.
     */
    private static final long CANONICAL_OVERLAY_HIDE_MS = 4000L;
    /**
     * Upper bound on answer polls per session; signalingPollCount is compared against it and reset
     * to 0 whenever a new session starts.
     */
    private static final int MAX_SIGNALING_POLLS = 45;
    /**
     * Failover stops once this many distinct failed session uuids have been collected, even when
     * the server reports more eligible sources or reports 0 (unknown).
     */
    private static final int MAX_CANONICAL_SOURCE_ATTEMPTS = 8;
    /**
     * Wait between the end call for a failed session returning and requesting the next canonical
     * session.
     */
    private static final long CANONICAL_FAILOVER_RETRY_DELAY_MS = 350L;
    /**
     * maybeRetryDataChannelCachePlayback acts only once elapsed time reaches this. Status ticks
     * come every 10000 ms, so the first tick (about 10 s) is too early and the second (about 20 s)
     * is the earliest retry.
     */
    private static final long DATACHANNEL_CACHE_PLAYBACK_RETRY_AFTER_MS = 12000L;
    /**
     * 512 * 1024 = 524288 bytes as a long, the same figure as PRE_BUFFER_BYTES. The live progress
     * handler compares against PRE_BUFFER_BYTES.
     */
    private static final long DATACHANNEL_LIVE_PROGRESSIVE_PLAYBACK_MIN_BYTES = 512L * 1024L;
    /**
     * Live pre-buffer size in bytes (524288). It is compared with the long byte total in
     * handleDataChannelMpegTsLiveProgress.
     */
    private static final int PRE_BUFFER_BYTES = 512 * 1024;
    /**
     * trimDiagnosticsBuffer acts once the buffer grows past this many characters and cuts it back
     * to about DIAGNOSTIC_TRIM_TARGET_CHARS, at a line boundary where it can find one.
     */
    private static final int MAX_DIAGNOSTIC_CHARS = 32768;
    private static final int DIAGNOSTIC_TRIM_TARGET_CHARS = 24576;
    private static final int REQUEST_PICK_MPEG_TS_SAMPLE = 2203;

    /**
     * Set in onStart and cleared in onStop. With activityResumed it gates both reconnect
     * runnables, so recreate() only happens while the activity is in the foreground.
     */
    private boolean activityStarted;
    /**
     * Set in onResume and cleared in onPause. The pause guard also checks it when it fires, and
     * prepareCanonicalLifecycleRestart uses it to pick the background overlay text.
     */
    private boolean activityResumed;
    /**
     * Registered only in canonical mode. It is kept so unregisterDefaultNetworkCallback can pass
     * the same instance back to ConnectivityManager.
     */
    private ConnectivityManager.NetworkCallback defaultNetworkCallback;
    /**
     * Registered only on API 33 and above; null on older versions and after unregistering.
     */
    private OnBackInvokedCallback systemBackInvokedCallback;
    private ConnectivityManager connectivityManager;
    /**
     * These two flags make register and unregister idempotent: a second register returns early,
     * and unregister does nothing unless a registration is recorded.
     */
    private boolean systemBackInvokedCallbackRegistered;
    private boolean defaultNetworkCallbackRegistered;
    /**
     * Set first in onDestroy, before teardown. Late API callbacks and queued runnables check it
     * and drop their work.
     */
    private boolean destroyed;
    /**
     * Set by requestStreamEnd, leavePlayer and the source-switch paths. It stops a second end
     * request, live chunk handling, periodic stats and failover. resetPerformanceTimings and the
     * end of a switch clear it.
     */
    private boolean stopRequested;
    /**
     * Once true, scheduleNextPoll and pollForAnswer stop polling, and poll errors no longer count
     * as terminal.
     */
    private boolean answerApplied;
    /**
     * Stops a second offer post for the same session; cleared by resetPerformanceTimings and the
     * source-switch paths.
     */
    private boolean offerPosted;
    /**
     * Incremented before each poll request and compared with MAX_SIGNALING_POLLS.
     */
    private int signalingPollCount;
    /**
     * Timing marks below hold SystemClock.elapsedRealtime() values, and 0 means not yet recorded.
     * appendTiming prints UNAVAILABLE for any pair with a zero or reversed value, and
     * resetPerformanceTimings zeroes them for each new start.
     */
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
    /**
     * Created in onCreate. leavePlayer nulls this field and releases the instance on its cleanup
     * thread, so every later use null-checks it.
     */
    private WebRtcPlayer webRtcPlayer;
    /**
     * Also created on demand by ensureNativePlayerInitialized. Like webRtcPlayer, leavePlayer
     * nulls it and releases it off the main thread.
     */
    private VlcPassThroughPlayer vlcPassThroughPlayer;
    /**
     * Created lazily by ensureDataChannelLoopbackServerStarted. stopDataChannelLoopbackServer
     * stops it and nulls it, so the next start builds a new instance.
     */
    private DataChannelLoopbackTsServer dataChannelLoopbackTsServer;
    private SurfaceViewRenderer remoteRenderer;
    private VLCVideoLayout nativeVlcVideoLayout;

    /**
     * Views below are bound once in onCreate. Many uses null-check them, since some ids may be
     * absent from a given layout.
     */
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

    /**
     * A non-blank value turns on canonical mode in onCreate. It is also the id that the guide
     * lookup matches against.
     */
    private String canonicalChannelId;
    /**
     * Eligible source count from the last authorized canonical session. 0 means the server gave no
     * count, and the source-count checks then use other limits.
     */
    private int canonicalEligibleSourceCount;
    /**
     * True while an automatic failover or a manual next-source switch is in flight. New failover
     * triggers are logged and ignored, and the source status line is not redrawn.
     */
    private boolean canonicalFailoverInProgress;
    private boolean canonicalGuideLoaded;
    /**
     * Set by the first non-empty live chunk. Once media bytes have arrived, neither a FAILED
     * connection state nor a DataChannel close triggers source failover.
     */
    private boolean canonicalMediaBytesSeen;
    /**
     * Tracks the consumer overlay so showCanonicalStatus keeps the overlay above the status text
     * while it is shown.
     */
    private boolean canonicalOverlayVisible;
    private boolean canonicalPlaybackMode;
    /**
     * Used by hasManualCanonicalNextSourceAvailable only when canonicalEligibleSourceCount is 0.
     */
    private int canonicalRemainingCandidateCount;
    /**
     * Server-reported attempt number; updateCanonicalSourceControlStatus shows it as the source
     * number.
     */
    private int canonicalSelectionAttempt;
    /**
     * Passed with canonical session requests, used to fetch the guide, and written into the
     * return-to-browse data on exit.
     */
    private String canonicalStateCode;
    /**
     * Device-mode identity fields. In canonical mode onCreate blanks them, so requests go through
     * the canonical endpoint instead.
     */
    private String channelId;
    private boolean channelIsMock;
    private String channelName;
    private String channelNumber;
    private String deviceChannelUuid;
    private String deviceId;
    private String deviceName;
    private String deviceUuid;
    private String tvhChannelUuid;
    /**
     * Return-to-browse data from the intent. leavePlayer combines it with any stored pending
     * return.
     */
    private String returnBrowseStateName;
    private String returnFocusCanonicalChannelId;
    private boolean returnToChannelBrowse;

    /**
     * Limits the no-vout cache replay to one attempt per playback file. It is cleared whenever a
     * new file is chosen.
     */
    private boolean dataChannelNativePlaybackRetryAttempted;
    /**
     * Set once the live pre-buffer is met and loopback playback is requested. Later progress
     * events then take the already-started branch.
     */
    private boolean directDataChannelLivePlaybackStarted;
    private boolean directDataChannelOpenSeen;
    private boolean directDataChannelPongSeen;
    private boolean directDataChannelProofActive;
    private boolean directDataChannelSampleCompleteSeen;
    private boolean directDataChannelSampleProofActive;
    /**
     * File that the cache retry paths replay: the sample playback copy, or the live cache file
     * once live playback starts.
     */
    private File lastDataChannelNativePlaybackFile;
    /**
     * Mirrors FLAG_KEEP_SCREEN_ON so setKeepScreenAwake changes the window flag only on a real
     * change.
     */
    private boolean keepScreenAwakeEnabled;
    /**
     * Set just before recreate(). From then on pause, stop, network and failover handlers all
     * return early.
     */
    private boolean lifecycleRecreateInProgress;
    /**
     * Set when playback was torn down for a lifecycle reason. onResume and onAvailable then
     * schedule a reconnect check, and stale API results are dropped while it is set.
     */
    private boolean lifecycleRestartPending;
    /**
     * Guards exitLivePlaybackMode, so the proof layouts are shown again only after
     * enterLivePlaybackMode hid them.
     */
    private boolean livePlaybackModeActive;
    /**
     * Makes sure only one live-stop message goes out per live start. The live start marker and
     * source switches clear it.
     */
    private boolean liveStopSentForNativeEnd;
    private boolean nativePlaybackActive;
    private boolean nativePlaybackHadVout;
    /**
     * elapsedRealtime at beginNativePlayback, or 0 when idle; the status and end logs use it for
     * elapsed time and duration.
     */
    private long nativePlaybackStartMs;
    /**
     * Set when the network is lost or missing at start. networkReconnectRunnable keeps polling
     * while this or lifecycleRestartPending is set.
     */
    private boolean networkRestartPending;
    /**
     * True from the moment a session is requested until it fails or is cleaned up. With a
     * non-empty currentStreamSessionUuid it blocks a second start.
     */
    private boolean streamSessionRequested;
    /**
     * Set once by leavePlayer. Every reconnect, failover and stale-callback guard checks it.
     */
    private boolean userExitRequested;

    /**
     * Current guide entry for the channel, filled by refreshCanonicalGuide. Empty strings make the
     * overlay show that program information is unavailable.
     */
    private String canonicalProgramTitle = "";
    private String canonicalProgramDescription = "";
    private String canonicalProgramEndUtc = "";
    /**
     * Bound to the main looper, so every runnable below (overlay hide, signaling polls and the
     * rest) runs on the UI thread, after the current lifecycle callback returns, and may touch
     * views directly. removeCallbacks cancels pending signaling polls during teardown.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Plain-text diagnostics log, shown in the panel and used by copy and share.
     * trimDiagnosticsBuffer caps its size.
     */
    private final StringBuilder diagnostics = new StringBuilder();
    /**
     * applyCanonicalPlayerChrome and enterLivePlaybackMode set this false. In canonical mode
     * appendDiagnostic then drops every line until the panel is toggled back on.
     */
    private boolean diagnosticsVisible = true;
    /**
     * Label of the current native playback ("none" when idle). Retry and live-stop logic compare
     * it against the DataChannel kinds.
     */
    private String nativePlaybackKind = "none";
    /**
     * Last state string from the native player; "idle" when nothing is playing and "requested"
     * right after beginNativePlayback.
     */
    private String nativePlaybackLastState = "idle";
    /**
     * The distinct uuids of sessions that already failed in canonical mode before media; they are
     * sent with each canonical request so the next attempt can pick another source, and are counted
     * against the eligible source count and the safety cap.
     */
    private final List<String> canonicalFailedSessionUuids = new ArrayList<>();
    /**
     * Empty string means no session. Most start paths and setStreamControls test it with
     * trim().isEmpty().
     */
    private String currentStreamSessionUuid = "";

    // Restarts canonical playback when the activity stays paused past the grace period.
    private final Runnable lifecyclePauseGuardRunnable = new Runnable() {
        @Override
        public void run() {
            // The flags are read again when the guard runs, since 1.5 s may have passed. A resume
            // or an exit in that time makes it do nothing.
            if (canonicalPlaybackMode && !destroyed && !userExitRequested && !lifecycleRecreateInProgress
                    && !activityResumed && !isFinishing()) {
                // Tears playback down and marks a restart as pending. The reconnect itself waits
                // until onResume schedules networkReconnectRunnable.
                prepareCanonicalLifecycleRestart("pause_grace_expired");
            }
        }
    };

    // Recreates the activity to reconnect once it is visible again and the network is usable.
    private final Runnable lifecycleReconnectRunnable = new Runnable() {
        @Override
        public void run() {
            if (!canonicalPlaybackMode || destroyed || userExitRequested || lifecycleRecreateInProgress
                    || isFinishing()) {
                return;
            }
            // A foreground check. The runnable can be queued while the activity goes to the
            // background, and then it waits for the next onResume.
            if (!activityStarted || !activityResumed) {
                return;
            }
            // With no usable network the restart stays pending. The overlay says so and
            // networkReconnectRunnable checks again in 1 s.
            if (!isUsableNetworkAvailable()) {
                networkRestartPending = true;
                if (overlayTextView != null) {
                    overlayTextView.setText("Waiting for network \u2014 " + displayChannel());
                }
                scheduleNetworkReconnectCheck(NETWORK_RECONNECT_RETRY_MS);
                return;
            }
            // The pending flags are cleared and lifecycleRecreateInProgress set before recreate(),
            // so no handler starts another teardown or failover during the rebuild.
            lifecycleRestartPending = false;
            networkRestartPending = false;
            lifecycleRecreateInProgress = true;
            flowTrace("lifecycle_recreate_for_reconnect=YES source_identity_printed=false");
            appendDiagnostic("phase24_2e_lifecycle_recreate_for_reconnect=true");
            if (overlayTextView != null) {
                overlayTextView.setText("Reconnecting \u2014 " + displayChannel());
            }
            // recreate() rebuilds the activity with the same intent, so onCreate reads the same
            // canonical channel extras and starts playback again.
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
            // Nothing to reconnect unless one of the pending flags is set; leavePlayer clears
            // both.
            if (!networkRestartPending && !lifecycleRestartPending) {
                return;
            }
            if (!activityStarted || !activityResumed) {
                return;
            }
            if (isUsableNetworkAvailable()) {
                // The pending reconnect is removed first, so a repeated network check never queues
                // two recreate() calls.
                mainHandler.removeCallbacks(lifecycleReconnectRunnable);
                mainHandler.postDelayed(lifecycleReconnectRunnable, LIFECYCLE_RECONNECT_DELAY_MS);
            } else {
                if (overlayTextView != null) {
                    overlayTextView.setText("Waiting for network \u2014 " + displayChannel());
                }
                // Reposts itself every NETWORK_RECONNECT_RETRY_MS until a network appears or a
                // guard above stops it.
                mainHandler.postDelayed(this, NETWORK_RECONNECT_RETRY_MS);
            }
        }
    };

    /**
     * A single instance, so showCanonicalOverlay can cancel and restart the same hide timer.
     */
    private final Runnable canonicalOverlayHideRunnable = new Runnable() {
        @Override
        public void run() {
            hideCanonicalOverlay();
        }
    };

    /**
     * Kept as one field so postDelayed and removeCallbacks refer to the same instance, and
     * removeCallbacks can find and cancel the queued poll.
     */
    private final Runnable signalingPollRunnable = new Runnable() {
        @Override
        public void run() {
            pollForAnswer();
        }
    };

    /**
     * Stops itself when its conditions fail, because it reposts only inside the if.
     * stopPeriodicStats also removes it from the queue.
     */
    private final Runnable statsSnapshotRunnable = new Runnable() {
        @Override
        public void run() {
            if (!destroyed && !stopRequested && !currentStreamSessionUuid.trim().isEmpty()) {
                requestStatsSnapshot("periodic");
                mainHandler.postDelayed(this, STATS_SNAPSHOT_INTERVAL_MS);
            }
        }
    };

    /**
     * Reposts itself every 10 s while native playback is active. endNativePlayback removes it from
     * the queue.
     */
    private final Runnable nativePlaybackStatusRunnable = new Runnable() {
        @Override
        public void run() {
            if (!destroyed && nativePlaybackActive) {
                long elapsedMs;
                // If no start time was recorded, elapsed time is reported as -1. That value is
                // always below the retry threshold, so no retry is tried.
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
                mainHandler.postDelayed(this, NATIVE_PLAYBACK_STATUS_INTERVAL_MS);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById below, or each lookup returns null.
        setContentView(R.layout.activity_player);
        // Registered first so a back gesture during the rest of setup still reaches leavePlayer on
        // API 33 and above.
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

        // stringExtra returns the fallback when the extra is missing or blank. With no extras,
        // device mode runs against the mock ids.
        deviceId = stringExtra("org.soldetor.player.DEVICE_ID", "mock-device");
        deviceUuid = stringExtra("org.soldetor.player.DEVICE_UUID", "");
        deviceName = stringExtra("org.soldetor.player.DEVICE_NAME", "Device");
        channelId = stringExtra("org.soldetor.player.CHANNEL_ID", "mock-channel");
        deviceChannelUuid = stringExtra("org.soldetor.player.DEVICE_CHANNEL_UUID", "");
        channelNumber = stringExtra("org.soldetor.player.CHANNEL_NUMBER", "");
        channelName = stringExtra("org.soldetor.player.CHANNEL_NAME", "Channel");
        tvhChannelUuid = stringExtra("org.soldetor.player.TVH_CHANNEL_UUID", "");
        // Mock channels block every start method that would request a real session.
        channelIsMock = getIntent().getBooleanExtra("org.soldetor.player.CHANNEL_IS_MOCK", false);
        canonicalChannelId = stringExtra("org.soldetor.player.CANONICAL_CHANNEL_ID", "");
        canonicalStateCode = stringExtra("org.soldetor.player.CANONICAL_STATE_CODE", "");
        returnToChannelBrowse = getIntent().getBooleanExtra("org.soldetor.player.RETURN_TO_CHANNEL_BROWSE", false);
        returnBrowseStateName = stringExtra("org.soldetor.player.RETURN_STATE_NAME", "");
        // If no focus id was passed, the channel being played is used.
        returnFocusCanonicalChannelId = stringExtra("org.soldetor.player.RETURN_FOCUS_CANONICAL_CHANNEL_ID", canonicalChannelId);
        // A whitespace-only canonical id counts as absent, which leaves device mode on.
        canonicalPlaybackMode = !canonicalChannelId.trim().isEmpty();
        if (canonicalPlaybackMode) {
            // Canonical mode drops the device identity: requestDirectPassThroughSession then uses
            // the canonical endpoint, and the diagnostics below show only that the source is
            // unknown.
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
            // Pre-fills the LAN proof field. playLanLiveProof checks whatever text is there when
            // the button is pressed.
            lanLiveUrlEditText.setText("http://203.0.113.70:8090/phase22/live/channel.ts");
        }
        copyDiagnosticsButton.setText("Copy Diagnostics");
        shareDiagnosticsButton.setText("Share Diagnostics");
        toggleDiagnosticsButton.setText("Hide Diagnostics");
        overlayTextView.setText("Phase 22.6B DataChannel cache playback fix \u2014 " + deviceName + " \u2014 " + displayChannel());

        // These header lines are recorded in both modes, since diagnosticsVisible is still true
        // until applyCanonicalPlayerChrome runs further down.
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
        appendDiagnostic("sdp_printed=false token_printed=false ice_candidate_contents_printed=false");
        appendDiagnostic("keep_screen_awake_supported=true while_stream_active=true");

        // The client takes the stored server URL and session marker. A missing marker blocks the
        // start methods through AppPrefs.hasSessionMarker.
        apiClient = new SoldeTorApiClient(AppPrefs.getServerUrl(this), AppPrefs.getSessionMarker(this));
        // Only canonical mode listens for default network changes; device mode never reconnects on
        // its own.
        if (canonicalPlaybackMode) {
            registerDefaultNetworkCallback();
        }
        // All WebRTC events come back through this listener. Each method logs and then hands off
        // to the handlers further down the class.
        webRtcPlayer = new WebRtcPlayer(this);
        webRtcPlayer.initialize(remoteRenderer, new WebRtcPlayer.Listener() {
            @Override
            public void onDiagnostic(String line) {
                appendDiagnostic(line);
            }

            @Override
            public void onConnectionStateChanged(String state) {
                flowTrace("connection_state=" + valueOrNull(state));
                appendDiagnostic("connection_state_timeline=" + valueOrNull(state));
                overlayTextView.setText("WebRTC state: " + state + " \u2014 " + displayChannel());
                // The state is trimmed and upper-cased with Locale.US before the check, so
                // "failed" and " Failed " both become "FAILED".
                String normalizedState = state == null ? "" : state.trim().toUpperCase(Locale.US);
                // An automatic source switch only happens in canonical mode, before any media
                // bytes, with no other switch running and no stop requested. After the first chunk
                // a failed connection only updates the overlay.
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
                // Timing is recorded for the first track only. A later track still updates the
                // overlay but keeps the first timestamp.
                if (firstRemoteVideoTrackMs == 0) {
                    firstRemoteVideoTrackMs = nowMs();
                    appendTiming("time_to_first_remote_video_track_ms", streamStartMs, firstRemoteVideoTrackMs);
                    appendTiming("time_remote_description_to_track_ms", remoteDescriptionAppliedMs, firstRemoteVideoTrackMs);
                }
                overlayTextView.setText("Remote video track attached \u2014 " + displayChannel());
                appendDiagnostic("remote_video_track_seen=true");
            }

            @Override
            public void onRemoteDescriptionSet() {
                flowTrace("remote_description_callback=PASS");
                // Overwritten on every callback; the first-track timing uses whatever value was
                // set last.
                remoteDescriptionAppliedMs = nowMs();
                appendTiming("time_to_set_remote_description_ms", remoteDescriptionApplyStartMs, remoteDescriptionAppliedMs);
                appendTiming("time_from_start_to_remote_description_set_ms", streamStartMs, remoteDescriptionAppliedMs);
            }

            @Override
            public void onFirstFrameRendered() {
                // Only the first frame sets the timestamp, so later calls just log the flag.
                if (firstRenderedFrameMs == 0) {
                    firstRenderedFrameMs = nowMs();
                    appendTiming("time_to_first_rendered_frame_ms", streamStartMs, firstRenderedFrameMs);
                    appendTiming("time_track_to_first_rendered_frame_ms", firstRemoteVideoTrackMs, firstRenderedFrameMs);
                }
                appendDiagnostic("first_rendered_frame_seen=true");
            }

            @Override
            public void onStatsReport(String report) {
                // In canonical mode, raw stats reach the diagnostics panel only while it is
                // visible. logSafeStats runs in every case.
                if (!canonicalPlaybackMode || diagnosticsVisible) {
                    appendDiagnostic(report);
                }
                logSafeStats(report);
            }

            @Override
            public void onLocalOfferCreated(String sdp) {
                flowTrace("local_offer_callback=YES sdp_length=" + (sdp == null ? 0 : sdp.length()) + " sdp_printed=false");
                localOfferCreatedMs = nowMs();
                appendDiagnostic("controlled_offer_callback_received=true");
                appendTiming("time_to_create_offer_ms", offerCreateStartMs, localOfferCreatedMs);
                appendTiming("time_from_start_to_offer_ready_ms", streamStartMs, localOfferCreatedMs);
                // Raw SDP is not logged; only its length and whether it carries candidates.
                appendDiagnostic("offer_sdp_length=" + (sdp == null ? 0 : sdp.length()));
                appendDiagnostic("offer_has_candidate=" + (sdp != null && sdp.contains("a=candidate")));
                appendDiagnostic("offer_sdp_printed=false");
                // sendOfferToServer makes its own checks, so an offer that arrives after exit, or
                // after an offer was already posted, is dropped there.
                sendOfferToServer(sdp);
            }

            @Override
            public void onLocalIceCandidate(IceCandidate candidate) {
                // The listener may pass a null candidate. It is logged without fields and the
                // method returns before reading sdpMid.
                if (candidate == null) {
                    appendDiagnostic("local_ice_candidate_created=true candidate_object=NULL candidate_contents_printed=false");
                    return;
                }
                appendDiagnostic("local_ice_candidate_created=true sdpMid=" + valueOrNull(candidate.sdpMid) + " sdpMLineIndex=" + candidate.sdpMLineIndex + " candidate_contents_printed=false");
                // Local candidates are only counted here; this class never posts them to signaling
                // on their own.
                appendDiagnostic("local_ice_candidate_trickle_posted=false offer_sdp_bundle_expected=true");
            }

            @Override
            public void onDataChannelState(String state) {
                // The DataChannel callbacks below only forward to the matching handle methods,
                // which hold the logic.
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

        // Device-mode proof and stream controls. Canonical mode hides these buttons and starts
        // playback itself.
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
            // The tap surface takes D-pad focus and keeps it, since all four next-focus ids point
            // back to itself.
            playerVideoTapSurface.setFocusable(true);
            // Not focusable in touch mode, so a touch tap fires the click listener at once instead
            // of first moving focus.
            playerVideoTapSurface.setFocusableInTouchMode(false);
            playerVideoTapSurface.setDefaultFocusHighlightEnabled(false);
            playerVideoTapSurface.setNextFocusLeftId(R.id.playerVideoTapSurface);
            playerVideoTapSurface.setNextFocusRightId(R.id.playerVideoTapSurface);
            playerVideoTapSurface.setNextFocusUpId(R.id.playerVideoTapSurface);
            playerVideoTapSurface.setNextFocusDownId(R.id.playerVideoTapSurface);
            playerVideoTapSurface.setOnClickListener(v -> showCanonicalOverlay());
            playerVideoTapSurface.setOnKeyListener((v, keyCode, event) -> {
                // In device mode the surface passes every key on.
                if (!canonicalPlaybackMode || event == null) {
                    return false;
                }
                // Overlay remote keys on the video surface are consumed and bring up the overlay.
                if (isCanonicalOverlayRemoteKey(keyCode)) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                        showCanonicalOverlay();
                    }
                    return true;
                }
                return false;
            });
        }
        if (playerConsumerOverlay != null) {
            // Tapping the overlay hides it at once instead of waiting for the 4 s timer.
            playerConsumerOverlay.setOnClickListener(v -> hideCanonicalOverlay());
        }
        if (playerConsumerBackTextView != null) {
            playerConsumerBackTextView.setOnClickListener(v -> leavePlayer("android_consumer_overlay_back"));
        }
        // Canonical startup order: hide the proof UI, fit the overlay to cutouts, go fullscreen,
        // show channel info, fetch the guide, then start playback or wait for a network.
        if (canonicalPlaybackMode) {
            flowTrace("canonical_player_open=YES channel=" + safePublicChannelLabel());
            applyCanonicalPlayerChrome();
            installCanonicalOverlayInsets();
            applyCanonicalFullscreen();
            showCanonicalOverlay();
            refreshCanonicalGuide();
            if (isUsableNetworkAvailable()) {
                showCanonicalStatus("Connecting...", true);
                overlayTextView.setText("Connecting \u2014 " + displayChannel());
                // The start is posted so it runs after onCreate returns, on the main thread,
                // instead of inside layout setup.
                mainHandler.post(this::startDirectDataChannelMpegTsSampleProof);
            } else {
                // With no network both flags are set. onResume then schedules
                // networkReconnectRunnable, which recreates the activity once a network is usable.
                networkRestartPending = true;
                lifecycleRestartPending = true;
                showCanonicalStatus("Waiting for network...", true);
                overlayTextView.setText("Waiting for network \u2014 " + displayChannel());
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        activityStarted = true;
        flowTrace("player_onStart=YES lifecycle_restart_pending=" + lifecycleRestartPending + " network_restart_pending=" + networkRestartPending);
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityResumed = true;
        // Coming back within the grace period cancels the pause guard, so a short pause never
        // tears playback down.
        mainHandler.removeCallbacks(lifecyclePauseGuardRunnable);
        flowTrace("player_onResume=YES lifecycle_restart_pending=" + lifecycleRestartPending + " network_restart_pending=" + networkRestartPending);
        if (canonicalPlaybackMode) {
            applyCanonicalFullscreen();
            showCanonicalOverlay();
            // Retries the guide fetch on resume until one attempt has completed.
            if (!canonicalGuideLoaded) refreshCanonicalGuide();
        }
        // A zero delay makes the reconnect check the next main-thread task after onResume.
        if (canonicalPlaybackMode && !userExitRequested && !lifecycleRecreateInProgress && (lifecycleRestartPending || networkRestartPending)) {
            scheduleNetworkReconnectCheck(0L);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Fullscreen flags are applied again each time the window regains focus, unless the user
        // is leaving.
        if (hasFocus && canonicalPlaybackMode && !userExitRequested) applyCanonicalFullscreen();
    }

    @Override
    protected void onPause() {
        TvExitTraceStore.mark(this, "PLAYER_ON_PAUSE");
        activityResumed = false;
        // The overlay hide timer is dropped while paused; showCanonicalOverlay in onResume starts
        // a new one.
        mainHandler.removeCallbacks(canonicalOverlayHideRunnable);
        // Arm a delayed guard; onResume cancels it if the player comes back quickly.
        if (canonicalPlaybackMode && !destroyed && !userExitRequested && !lifecycleRecreateInProgress && !isFinishing()) {
            // Any earlier guard is removed first, so only one countdown is ever queued.
            mainHandler.removeCallbacks(lifecyclePauseGuardRunnable);
            mainHandler.postDelayed(lifecyclePauseGuardRunnable, LIFECYCLE_PAUSE_GRACE_MS);
            flowTrace("player_onPause=YES lifecycle_pause_guard_armed=YES");
        }
        super.onPause();
        TvExitTraceStore.mark(this, "PLAYER_ON_PAUSE_END");
    }

    @Override
    protected void onStop() {
        TvExitTraceStore.mark(this, "PLAYER_ON_STOP");
        activityStarted = false;
        // Unlike onPause, a stop tears playback down right away, with no grace period.
        if (canonicalPlaybackMode && !destroyed && !userExitRequested && !lifecycleRecreateInProgress && !isFinishing()) {
            prepareCanonicalLifecycleRestart("activity_stopped");
        }
        super.onStop();
        TvExitTraceStore.mark(this, "PLAYER_ON_STOP_END");
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // In canonical mode BACK is consumed on both down and up. Only the first up event leaves
        // the player, so one press does not trigger two exits.
        if (canonicalPlaybackMode && event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP && event.getRepeatCount() == 0) {
                flowTrace("player_tv_remote_back_intercepted=YES");
                leavePlayer("android_tv_remote_back_key");
                TvExitTraceStore.mark(this, "BACK_HANDLER_AFTER_LEAVE");
            }
            return true;
        }
        // Select-type keys are consumed whenever they reach the activity in canonical mode. Repeat
        // count 1 means the key is being held, and that fires once per hold.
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

    /**
     * The five keys treated as OK/select on TV remotes and gamepads.
     */
    private boolean isCanonicalOverlayRemoteKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_BUTTON_A || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                || keyCode == KeyEvent.KEYCODE_BUTTON_SELECT;
    }

    private void registerSystemBackHandler() {
        // OnBackInvokedDispatcher exists only from API 33. Older versions reach leavePlayer
        // through onBackPressed or dispatchKeyEvent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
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
        flowTrace("player_modern_back_handler_registered=YES api=" + Build.VERSION.SDK_INT);
    }

    private void unregisterSystemBackHandler() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (!systemBackInvokedCallbackRegistered || systemBackInvokedCallback == null) return;
        try {
            // An unregister failure is only logged; the fields below are cleared either way.
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(systemBackInvokedCallback);
        } catch (Throwable t) {
            Log.w(FLOW_LOG_TAG, "player_modern_back_handler_unregister_error=" + t.getClass().getSimpleName());
        }
        systemBackInvokedCallbackRegistered = false;
        systemBackInvokedCallback = null;
    }

    @Override
    @Deprecated
    public void onBackPressed() {
        // Used on API levels where the back callback is not registered; leavePlayer ignores a
        // second call.
        leavePlayer("android_system_back_legacy");
    }

    @Override
    protected void onDestroy() {
        TvExitTraceStore.mark(this, "PLAYER_ON_DESTROY");
        unregisterSystemBackHandler();
        flowTrace("player_onDestroy=YES stop_requested=" + stopRequested + " datachannel_open_seen=" + directDataChannelOpenSeen);
        // Set before teardown so any API callback or queued runnable that arrives later returns
        // early.
        destroyed = true;
        setKeepScreenAwake(false, "activity_destroyed");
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
        // After leavePlayer the uuid is already empty and the stream end runs on the cleanup
        // thread, so this only fires when the activity is destroyed some other way.
        if (!currentStreamSessionUuid.trim().isEmpty() && !stopRequested) {
            requestStreamEnd("android_activity_destroy");
        }
        // Both fields are null after leavePlayer, so here release only runs for instances still
        // held.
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
        overlayTextView.setText("Running native player init proof \u2014 no stream \u2014 " + displayChannel());

        if (vlcPassThroughPlayer == null) {
            appendDiagnostic("native_player_proof_failed=no_player_instance");
            overlayTextView.setText("Native player proof failed: no player instance \u2014 " + displayChannel());
            return;
        }

        // This listener only logs state. Later playback paths call ensureNativePlayerInitialized,
        // which sets a listener that reaches handleNativePlayerState.
        vlcPassThroughPlayer.initialize(nativeVlcVideoLayout, new VlcPassThroughPlayer.Listener() {
            @Override
            public void onDiagnostic(String line) {
                appendDiagnostic(line);
            }

            @Override
            public void onNativePlayerState(String state) {
                appendDiagnostic("native_player_state=" + valueOrNull(state));
                if (state != null && state.contains("init_proof_passed")) {
                    overlayTextView.setText("Native player proof passed \u2014 no stream started \u2014 " + displayChannel());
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

        // A LAN proof cannot start while a WebRTC session exists or is being requested;
        // Stop/Cleanup must run first.
        if (streamSessionRequested || !currentStreamSessionUuid.trim().isEmpty()) {
            appendDiagnostic("lan_live_passthrough_blocked=webrtc_stream_active_or_starting");
            Toast.makeText(this, "Stop/Cleanup current stream before LAN live proof", Toast.LENGTH_SHORT).show();
            return;
        }

        // A missing field or null text counts as an empty URL.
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

        // lower() trims and lowercases with Locale.US and maps null to "". getPort() returns -1
        // when the URL gives no port.
        String scheme = lower(uri.getScheme());
        String host = lower(uri.getHost());
        int port = uri.getPort();
        String path = lower(uri.getPath());
        String lowerUrl = lower(rawValue);
        appendDiagnostic("lan_live_uri_scheme=" + valueOrNull(scheme));
        appendDiagnostic("lan_live_uri_host_printed=false");
        appendDiagnostic("lan_live_uri_port=" + port);
        appendDiagnostic("lan_live_uri_path_printed=false");
        appendDiagnostic("lan_live_uri_full_printed=false");

        // Checks run in order and the first failure returns: scheme, host, user info, private
        // host, blocked ports, blocked markers, then the path prefix.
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
        // Ports 9981 and 9982 are rejected outright. The marker check below also catches them
        // anywhere in the URL text.
        if (port == 9981 || port == 9982) {
            appendDiagnostic("lan_live_passthrough_blocked=tvheadend_port");
            Toast.makeText(this, "Direct TVHeadend ports are blocked", Toast.LENGTH_SHORT).show();
            return;
        }
        if (lowerUrl.contains("tvheadend") || lowerUrl.contains(":9981") || lowerUrl.contains(":9982") || lowerUrl.contains("/stream/channel") || lowerUrl.contains("/stream/service")) {
            appendDiagnostic("lan_live_passthrough_blocked=forbidden_tvheadend_marker");
            Toast.makeText(this, "TVHeadend URLs are blocked", Toast.LENGTH_SHORT).show();
            return;
        }
        // The path is compared after lower(), so the prefix test ignores case.
        if (!path.startsWith("/phase22/")) {
            appendDiagnostic("lan_live_passthrough_blocked=path_not_phase22_test_endpoint");
            Toast.makeText(this, "Use the /phase22/ temporary proof endpoint", Toast.LENGTH_SHORT).show();
            return;
        }

        // Re-initializing attaches the listener that routes player states to
        // handleNativePlayerState.
        ensureNativePlayerInitialized("lan_live_passthrough_playback");
        if (vlcPassThroughPlayer == null) {
            appendDiagnostic("lan_live_passthrough_failed=no_native_player_instance");
            overlayTextView.setText("LAN live proof failed: no native player \u2014 " + displayChannel());
            return;
        }

        // The WebRTC renderer and the VLC layout share the screen, so one is hidden whenever the
        // other is shown.
        if (remoteRenderer != null) remoteRenderer.setVisibility(View.GONE);
        if (nativeVlcVideoLayout != null) nativeVlcVideoLayout.setVisibility(View.VISIBLE);
        beginNativePlayback("lan_live_passthrough");
        setKeepScreenAwake(true, "lan_live_passthrough_playback");

        vlcPassThroughPlayer.playSafeApprovedUri(uri);
        overlayTextView.setText("Playing LAN live pass-through proof with libVLC \u2014 " + displayChannel());
        // Disables the start and proof buttons while this proof plays; Stop/Cleanup stays enabled.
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

        // Same block as the LAN proof: local file playback must not overlap an active or pending
        // WebRTC session.
        if (streamSessionRequested || !currentStreamSessionUuid.trim().isEmpty()) {
            appendDiagnostic("pick_mpegts_sample_blocked=webrtc_stream_active_or_starting");
            Toast.makeText(this, "Stop/Cleanup current stream before local sample playback", Toast.LENGTH_SHORT).show();
            return;
        }

        ensureNativePlayerInitialized("local_file_picker");
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"video/mp2t", "video/mpeg", "video/*", "application/octet-stream"});
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Asks for a persistable grant; onActivityResult tries to take it, and a failure there
        // does not stop playback.
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

        try {
            // The request code must match the one checked in onActivityResult, or the result is
            // ignored.
            startActivityForResult(intent, REQUEST_PICK_MPEG_TS_SAMPLE);
            overlayTextView.setText("Pick the Phase 22.3B .ts sample file \u2014 " + displayChannel());
            appendDiagnostic("mpegts_file_picker_started=true");
        } catch (Exception e) {
            appendDiagnostic("mpegts_file_picker_failed=" + e.getClass().getSimpleName() + ": " + valueOrNull(e.getMessage()));
            Toast.makeText(this, "File picker unavailable", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes pass through untouched.
        if (requestCode != REQUEST_PICK_MPEG_TS_SAMPLE) return;

        appendDiagnostic("===== phase22_3b_mpegts_sample_picker_result =====");
        appendDiagnostic("result_ok=" + (resultCode == Activity.RESULT_OK));
        appendDiagnostic("uri_printed=false");
        appendDiagnostic("tvheadend_url_known_by_android=false");
        appendDiagnostic("tvheadend_credentials_known_by_android=false");
        appendDiagnostic("server_db_writes=false");
        appendDiagnostic("pi_changes=false");

        // A cancelled picker, or a result with no URI, ends here with no playback.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            appendDiagnostic("mpegts_sample_pick_cancelled_or_missing=true");
            overlayTextView.setText("MPEG-TS sample not selected \u2014 " + displayChannel());
            return;
        }

        Uri uri = data.getData();
        try {
            // Only the read grant is kept from the returned flags before taking the persistable
            // permission.
            int flags = data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION;
            // If the permission cannot be persisted, the note is logged and the file is still
            // copied and played.
            getContentResolver().takePersistableUriPermission(uri, flags);
            appendDiagnostic("mpegts_sample_persistable_permission_taken=true");
        } catch (Exception e) {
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
            overlayTextView.setText("Local MPEG-TS playback failed: no native player \u2014 " + displayChannel());
            return;
        }

        // The picked content is copied to app-private cache first, so libVLC gets a plain local
        // file instead of a content URI.
        File copied = copyPickedMpegTsToPrivateCache(uri);
        if (copied == null) {
            overlayTextView.setText("Local MPEG-TS playback failed before libVLC \u2014 " + displayChannel());
            return;
        }

        if (remoteRenderer != null) remoteRenderer.setVisibility(View.GONE);
        if (nativeVlcVideoLayout != null) nativeVlcVideoLayout.setVisibility(View.VISIBLE);
        beginNativePlayback("local_mpegts_file");
        setKeepScreenAwake(true, "local_mpegts_sample_playback");

        vlcPassThroughPlayer.playSafeApprovedLocalFile(copied);
        overlayTextView.setText("Playing copied MPEG-TS sample with libVLC \u2014 " + displayChannel());
        setStreamControls(false);
        appendDiagnostic("phase22_4b_local_mpegts_playback_requested=true");
    }

    private File copyPickedMpegTsToPrivateCache(Uri uri) {
        appendDiagnostic("===== phase22_3b_r1_copy_mpegts_sample_to_private_cache =====");
        appendDiagnostic("source_uri_printed=false");
        appendDiagnostic("target_cache_path_printed=false");
        appendDiagnostic("tvheadend_url_known_by_android=false");
        appendDiagnostic("tvheadend_credentials_known_by_android=false");
        if (uri == null) {
            appendDiagnostic("mpegts_cache_copy_failed=missing_uri");
            return null;
        }
        // Fixed directory and file name, so each pick overwrites the previous copy (append is
        // false).
        File dir = new File(getCacheDir(), "soldetor_phase22_3b");
        if (!dir.exists() && !dir.mkdirs()) {
            appendDiagnostic("mpegts_cache_copy_failed=cache_dir_create_failed");
            return null;
        }
        File outFile = new File(dir, "phase22_3b_selected_sample.ts");
        long copied = 0L;
        // The output file is opened even when the input stream is null; close failures count as copy failures.
        try (InputStream in = getContentResolver().openInputStream(uri);
             FileOutputStream out = new FileOutputStream(outFile, false)) {
            if (in == null) {
                appendDiagnostic("mpegts_cache_copy_failed=open_input_stream_returned_null");
                return null;
            }
            // Copies in 64 KiB blocks and counts bytes, so the log can compare the copied total
            // with the final file length.
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                copied += n;
            }
            out.flush();
        } catch (Exception e) {
            appendDiagnostic("mpegts_cache_copy_failed=" + e.getClass().getSimpleName() + ": " + valueOrNull(e.getMessage()));
            return null;
        }
        appendDiagnostic("mpegts_cache_copy_complete=true");
        appendDiagnostic("mpegts_cache_bytes_copied=" + copied);
        appendDiagnostic("mpegts_cache_file_exists=" + outFile.exists());
        appendDiagnostic("mpegts_cache_file_size_bytes=" + outFile.length());
        appendDiagnostic("mpegts_cache_file_readable=" + outFile.canRead());
        return outFile;
    }

    private void ensureNativePlayerInitialized(String source) {
        // Creates the player if leavePlayer or some other path left the field null. initialize
        // runs again on every call either way.
        if (vlcPassThroughPlayer == null) {
            vlcPassThroughPlayer = new VlcPassThroughPlayer(this);
        }
        appendDiagnostic("native_player_initialize_requested=true reason=" + valueOrNull(source));
        vlcPassThroughPlayer.initialize(nativeVlcVideoLayout, new VlcPassThroughPlayer.Listener() {
            @Override
            public void onDiagnostic(String line) {
                appendDiagnostic(line);
            }

            @Override
            public void onNativePlayerState(String state) {
                handleNativePlayerState(state);
            }
        });
    }

    private void startDirectDataChannelHandshakeProof() {
        // Gate order: mock channel, then login marker, then an existing or pending session. The
        // first failure returns.
        if (channelIsMock) {
            appendDiagnostic("direct_datachannel_start_blocked=mock_channel");
            overlayTextView.setText("Mock channel cannot start direct DataChannel proof \u2014 " + displayChannel());
            return;
        }
        if (!AppPrefs.hasSessionMarker(this)) {
            appendDiagnostic("direct_datachannel_start_blocked=no_session_marker");
            overlayTextView.setText("Login session required \u2014 " + displayChannel());
            return;
        }
        if (streamSessionRequested || !currentStreamSessionUuid.trim().isEmpty()) {
            appendDiagnostic("direct_datachannel_start_ignored=already_started_or_starting");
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
        // Timings and the per-session flags (including stopRequested) are reset before the new
        // request.
        resetPerformanceTimings();
        directDataChannelProofActive = true;
        directDataChannelOpenSeen = false;
        directDataChannelPongSeen = false;
        streamStartMs = nowMs();
        appendDiagnostic("===== phase22_5a_direct_datachannel_handshake_requested =====");
        appendDiagnostic("phase=22.5A_android_webrtc_datachannel_handshake_proof");
        appendDiagnostic("requested_transport=direct_passthrough");
        appendDiagnostic("selected_transport_expected=webrtc_datachannel_mpegts");
        appendDiagnostic("server_changes=allowlist_only_expected");
        appendDiagnostic("server_db_writes=session_and_signaling_only");
        appendDiagnostic("starts_tvheadend_stream=false");
        appendDiagnostic("uses_ffmpeg=false");
        appendDiagnostic("uses_webrtc_media_transcode=false");
        appendDiagnostic("datachannel_media_bytes_sent=false");
        appendDiagnostic("tvheadend_url_known_by_android=false");
        appendDiagnostic("tvheadend_credentials_known_by_android=false");
        appendDiagnostic("sdp_printed=false token_printed=false ice_candidate_contents_printed=false");
        appendDiagnostic("ip_address_exposure_between_authorized_peers_allowed=true");
        appendDiagnostic("router_ports_opened=false");
        String requestEndpoint = canonicalPlaybackMode ? "/api/v1/stream/request-canonical-session.php" : "/api/v1/stream/request-session.php";
        appendDiagnostic("will_call=" + requestEndpoint + " requested_transport=direct_passthrough");
        appendDiagnostic("will_call=/api/v1/stream/signaling/send.php after DataChannel offer ready");
        appendDiagnostic("will_call=/api/v1/stream/signaling/poll.php after offer send");
        setStreamControls(false);
        overlayTextView.setText("Requesting direct DataChannel proof session \u2014 " + displayChannel());
        // Set before the async request, so a second tap is ignored until the callback clears it.
        streamSessionRequested = true;
        requestSessionStartMs = nowMs();
        flowTrace("canonical_session_request_start=YES channel=" + safePublicChannelLabel());
        appendDiagnostic("request_session_start_elapsed_ms=" + requestSessionStartMs);
        requestDirectPassThroughSession(new ApiCallback<SoldeTorApiClient.StreamSessionResult>() {
            @Override
            public void onSuccess(SoldeTorApiClient.StreamSessionResult result) {
                // A result that arrives after exit or destroy is dropped.
                if (destroyed || userExitRequested) {
                    // A session authorized after exit or destroy is not used. This path does not
                    // end it on the server.
                    streamSessionRequested = false;
                    return;
                }
                flowTrace("canonical_session_authorized=YES status=" + valueOrNull(result.status) + " token_present=" + result.tokenPresent + " session_identifiers_printed=false");
                currentStreamSessionUuid = result.streamSessionUuid;
                requestSessionDoneMs = nowMs();
                appendTiming("time_to_request_session_ms", requestSessionStartMs, requestSessionDoneMs);
                appendTiming("time_from_start_to_session_authorized_ms", streamStartMs, requestSessionDoneMs);
                appendDiagnostic("direct_datachannel_stream_session_authorized=true");
                appendDiagnostic("stream_session_uuid=" + valueOrNull(result.streamSessionUuid));
                appendDiagnostic("stream_session_id=" + valueOrNull(result.streamSessionId));
                appendDiagnostic("stream_session_status=" + valueOrNull(result.status));
                appendDiagnostic("stream_token_present=" + result.tokenPresent);
                appendDiagnostic("stream_token_printed=false");
                appendDiagnostic("expires_at=" + valueOrNull(result.expiresAt));
                overlayTextView.setText("Creating DataChannel offer \u2014 " + displayChannel());
                offerCreateStartMs = nowMs();
                appendDiagnostic("offer_create_start_elapsed_ms=" + offerCreateStartMs);
                // The resulting local offer arrives through onLocalOfferCreated, which posts it
                // with sendOfferToServer.
                webRtcPlayer.createControlledDataChannelProofOffer();
            }
            @Override
            public void onError(String message) {
                flowTrace("canonical_session_authorized=NO error_contents_printed=false");
                streamSessionRequested = false;
                directDataChannelProofActive = false;
                setStreamControls(true);
                appendDiagnostic("direct_datachannel_stream_session_authorized=false");
                appendTiming("time_to_request_session_error_ms", requestSessionStartMs, nowMs());
                appendDiagnostic("direct_datachannel_session_request_error=" + message);
                overlayTextView.setText("Direct DataChannel session failed \u2014 " + displayChannel());
            }
        });
    }

    /**
     * Runs from the device-mode button, from the canonical auto-start in onCreate and from the
     * delayed failover retry, so all three share these gates and this setup.
     */
    private void startDirectDataChannelMpegTsSampleProof() {
        if (channelIsMock) {
            appendDiagnostic("direct_datachannel_sample_start_blocked=mock_channel");
            overlayTextView.setText("Mock channel cannot start direct DataChannel sample proof \u2014 " + displayChannel());
            return;
        }

        if (!AppPrefs.hasSessionMarker(this)) {
            appendDiagnostic("direct_datachannel_sample_start_blocked=no_session_marker");
            overlayTextView.setText("Login session required \u2014 " + displayChannel());
            return;
        }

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

        resetPerformanceTimings();

        directDataChannelProofActive = true;
        directDataChannelSampleProofActive = true;
        directDataChannelOpenSeen = false;
        directDataChannelPongSeen = false;
        directDataChannelSampleCompleteSeen = false;

        directDataChannelLivePlaybackStarted = false;
        // A new attempt starts uncommitted, so failures before its first chunk can again trigger
        // failover.
        canonicalMediaBytesSeen = false;
        liveStopSentForNativeEnd = false;
        // Any old loopback server is stopped and a new one started, so stale chunks from a prior
        // session cannot reach the player.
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

        setStreamControls(false);

        overlayTextView.setText("Requesting DataChannel MPEG-TS sample session \u2014 " + displayChannel());

        streamSessionRequested = true;
        requestSessionStartMs = nowMs();
        flowTrace(
                "canonical_live_session_request_start=YES channel="
                        + safePublicChannelLabel()
        );
        appendDiagnostic("request_session_start_elapsed_ms=" + requestSessionStartMs);

        requestDirectPassThroughSession(new ApiCallback<SoldeTorApiClient.StreamSessionResult>() {
            @Override
            public void onSuccess(SoldeTorApiClient.StreamSessionResult result) {
                // Lifecycle flags are checked too: a session authorized while a restart is pending
                // belongs to the torn-down attempt.
                if (
                        destroyed
                                || lifecycleRestartPending
                                || networkRestartPending
                                || userExitRequested
                                || lifecycleRecreateInProgress
                ) {
                    streamSessionRequested = false;
                    appendDiagnostic("phase24_2e_stale_session_authorization_ignored=true");

                    if (
                            result != null
                                    && result.streamSessionUuid != null
                                    && !result.streamSessionUuid.trim().isEmpty()
                    ) {
                        // The server already created this session, so it is ended right away
                        // instead of being left open.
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
                    flowTrace("stale_session_authorization_ignored=YES session_identifiers_printed=false");

                    return;
                }

                flowTrace(
                        "canonical_live_session_authorized=YES status="
                                + valueOrNull(result.status)
                                + " token_present="
                                + result.tokenPresent
                                + " session_identifiers_printed=false"
                );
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
                // Selection counts from the server drive the failover exhaustion checks and the
                // "Source N of M" status line.
                canonicalEligibleSourceCount = result.eligibleSourceCount;
                canonicalRemainingCandidateCount = result.remainingCandidateCount;
                canonicalSelectionAttempt = result.selectionAttempt;
                // A successful authorization ends any failover that led to this request.
                canonicalFailoverInProgress = false;
                appendDiagnostic("canonical_selection_eligible_source_count=" + canonicalEligibleSourceCount);
                appendDiagnostic("canonical_selection_remaining_candidate_count=" + canonicalRemainingCandidateCount);
                appendDiagnostic("canonical_selection_attempt=" + canonicalSelectionAttempt);
                appendDiagnostic("canonical_selection_excluded_source_count=" + result.excludedSourceCount);
                appendDiagnostic("canonical_selection_source_identity_exposed=false");
                flowTrace(
                        "canonical_source_attempt_authorized="
                                + canonicalSelectionAttempt
                                + " eligible_sources="
                                + canonicalEligibleSourceCount
                                + " excluded_sources="
                                + result.excludedSourceCount
                                + " source_identity_printed=false"
                );
                appendDiagnostic("expires_at=" + valueOrNull(result.expiresAt));

                overlayTextView.setText("Creating DataChannel MPEG-TS sample/live offer \u2014 " + displayChannel());

                offerCreateStartMs = nowMs();
                appendDiagnostic("offer_create_start_elapsed_ms=" + offerCreateStartMs);

                // The offer returns through onLocalOfferCreated and then follows the same
                // send-and-poll path as the other starts.
                webRtcPlayer.createControlledDataChannelSampleProofOffer();
            }

            @Override
            public void onError(String message) {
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

                flowTrace(
                        "canonical_live_session_authorized=NO error_contents_printed=false"
                );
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
                // A non-empty failed list means this request followed a failover, so the message
                // says the remaining sources are unavailable, not the channel as a whole.
                if (canonicalPlaybackMode && !canonicalFailedSessionUuids.isEmpty()) {
                    flowTrace("canonical_failover_request_result=NO_ADDITIONAL_SOURCE error_contents_printed=false");
                    overlayTextView.setText("Channel is currently unavailable from the remaining sources. \u2014 " + displayChannel());
                    showCanonicalStatus("Channel is currently unavailable from the remaining sources.", true);
                } else {
                    overlayTextView.setText("Direct DataChannel sample session failed \u2014 " + displayChannel());
                    showCanonicalStatus("Channel is currently unavailable.", true);
                }
            }
        });
    }

    private void requestDirectPassThroughSession(
            ApiCallback<SoldeTorApiClient.StreamSessionResult> callback
    ) {
        // The failed list is copied, so later changes to canonicalFailedSessionUuids cannot alter
        // the exclusions of a request already sent.
        if (canonicalPlaybackMode) {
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
        if (!canonicalPlaybackMode) return;

        // With diagnosticsVisible false, appendDiagnostic drops lines in canonical mode, so the
        // log stops growing from here on.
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

        // The tap surface goes on top and takes focus in a posted call, after this layout pass, so
        // remote keys reach its key listener.
        if (playerVideoTapSurface != null) {
            playerVideoTapSurface.setVisibility(View.VISIBLE);
            playerVideoTapSurface.bringToFront();
            playerVideoTapSurface.post(playerVideoTapSurface::requestFocus);
        }
        // The status text is raised first and the overlay second, so the overlay ends up on top
        // when both are shown.
        if (playerConsumerStatusTextView != null) playerConsumerStatusTextView.bringToFront();
        if (playerConsumerOverlay != null) playerConsumerOverlay.bringToFront();

        updateCanonicalOverlayMetadata();
    }

    private void applyCanonicalFullscreen() {
        if (!canonicalPlaybackMode) return;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // On API 28 and above the window may draw into the short-edge cutout area;
        // installCanonicalOverlayInsets pads the overlay away from it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(params);
        }

        // Legacy system-UI flags hide the status and navigation bars. With IMMERSIVE_STICKY the
        // bars come back only briefly when the user swipes.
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

        // Base padding is read once, so every insets pass computes base plus cutout instead of
        // adding to padding that was already grown. For example, base left 24 with a cutout of 80
        // gives 104 each time.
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
            // Bottom padding stays at its base value, because only top, left and right cutout
            // insets are applied.
            view.setPadding(baseLeft + left, baseTop + top, baseRight + right, baseBottom);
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
        // The source line is redrawn only after media has arrived and no switch is running, so
        // connection status text is not overwritten.
        if (canonicalMediaBytesSeen && !canonicalFailoverInProgress) updateCanonicalSourceControlStatus();
        playerConsumerOverlay.requestApplyInsets();
        // Cancelling before posting means each show restarts the full 4 s countdown.
        mainHandler.removeCallbacks(canonicalOverlayHideRunnable);
        mainHandler.postDelayed(canonicalOverlayHideRunnable, CANONICAL_OVERLAY_HIDE_MS);
    }

    private void hideCanonicalOverlay() {
        if (!canonicalPlaybackMode || playerConsumerOverlay == null) return;

        canonicalOverlayVisible = false;
        mainHandler.removeCallbacks(canonicalOverlayHideRunnable);
        playerConsumerOverlay.setVisibility(View.GONE);
        // The status line is hidden with the overlay, even though showCanonicalStatus may have
        // shown it on its own.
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
            String description = canonicalProgramDescription == null
                    ? ""
                    : canonicalProgramDescription.trim();
            // The description appears only after the guide has loaded and only when it is not
            // blank; otherwise the view is cleared and hidden.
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
        // Three results: a loading message before the fetch completes, an unavailable message when
        // the title is blank, else the title, with "until" and the end time when that parses.
        if (!canonicalGuideLoaded) return "Loading program information...";

        String title = canonicalProgramTitle == null ? "" : canonicalProgramTitle.trim();
        if (title.isEmpty()) return "Program information unavailable";

        String endTime = formatCanonicalProgramEndTime(canonicalProgramEndUtc);
        if (endTime.isEmpty()) return title;

        return title + "  \u2022  until " + endTime;
    }

    private String formatCanonicalProgramEndTime(String utcValue) {
        ZonedDateTime value = parseCanonicalUtc(utcValue);
        if (value == null) return "";
        // Uses a 12-hour pattern in the device locale on a time already moved to the system zone,
        // so the result looks like "9:30 PM".
        return DateTimeFormatter.ofPattern("h:mm a", Locale.getDefault()).format(value);
    }

    // Accepts ISO instants, or falls back to the first 19 characters read as a UTC
    // "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd'T'HH:mm:ss" value.
    private ZonedDateTime parseCanonicalUtc(String raw) {
        if (raw == null) return null;
        String value = raw.trim();
        if (value.isEmpty()) return null;

        try {
            // Instant.parse takes ISO text with a zone marker such as "Z". Text without one throws
            // and falls through to the fixed patterns.
            return Instant.parse(value).atZone(ZoneId.systemDefault());
        } catch (DateTimeParseException ignored) {
        }

        try {
            if (value.length() >= 19) {
                // Only the first 19 characters are parsed, so fractional seconds or a suffix after
                // the seconds field are dropped first.
                String dbFormat = value.substring(0, 19);
                LocalDateTime localDateTime = LocalDateTime.parse(
                        dbFormat,
                        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US)
                );
                // The zone-less value is taken as UTC and then moved to the device zone for
                // display.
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

        return null;
    }

    private void refreshCanonicalGuide() {
        if (!canonicalPlaybackMode || apiClient == null) return;

        String stateCode = canonicalStateCode == null ? "" : canonicalStateCode.trim();
        // With no state code there is nothing to fetch. The guide is marked loaded, so the overlay
        // shows the unavailable message instead of loading text.
        if (stateCode.isEmpty()) {
            canonicalGuideLoaded = true;
            updateCanonicalOverlayMetadata();
            return;
        }

        apiClient.fetchBrowseChannels(stateCode, new ApiCallback<List<CanonicalChannel>>() {
            @Override
            public void onSuccess(List<CanonicalChannel> result) {
                if (destroyed || userExitRequested) return;
                CanonicalChannel match = null;
                if (result != null) {
                    for (CanonicalChannel candidate : result) {
                        // The channel is matched by canonical id. With no match the stored program
                        // strings stay as they were, empty on first load.
                        if (candidate != null && canonicalChannelId.equals(candidate.canonicalChannelId)) {
                            match = candidate;
                            break;
                        }
                    }
                }

                // Marked loaded even without a match, so the overlay leaves the loading state on
                // every success.
                canonicalGuideLoaded = true;
                if (match != null) {
                    if (match.channelNumber != null && !match.channelNumber.trim().isEmpty()) {
                        channelNumber = match.channelNumber.trim();
                    }
                    String canonicalName = match.primaryName();
                    if (canonicalName != null && !canonicalName.trim().isEmpty()) {
                        channelName = canonicalName.trim();
                    }
                    // A guide without a current entry clears the program strings, so an old title
                    // does not stay on screen.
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
                // The view update is queued on the UI thread instead of touching views from inside
                // the callback.
                runOnUiThread(() -> updateCanonicalOverlayMetadata());
            }

            @Override
            public void onError(String message) {
                if (destroyed || userExitRequested) return;
                // On failure the guide still counts as loaded, so the overlay shows "unavailable"
                // and onResume does not fetch again.
                canonicalGuideLoaded = true;
                runOnUiThread(() -> updateCanonicalOverlayMetadata());
            }
        });
    }

    private void showCanonicalStatus(String text, boolean visible) {
        if (!canonicalPlaybackMode || playerConsumerStatusTextView == null) return;
        String clean = text == null ? "" : text.trim();
        // Blank text hides the line. Visible text is raised, and a visible overlay is raised again
        // above it.
        if (visible && !clean.isEmpty()) {
            playerConsumerStatusTextView.setText(clean);
            playerConsumerStatusTextView.setVisibility(View.VISIBLE);
            playerConsumerStatusTextView.bringToFront();
            if (playerConsumerOverlay != null && canonicalOverlayVisible) {
                playerConsumerOverlay.bringToFront();
            }
        } else {
            playerConsumerStatusTextView.setVisibility(View.GONE);
        }
    }

    private void startControlledStream() {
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

        // A stream starts only when nothing is requested and no session exists; otherwise the tap
        // is only logged.
        if (!streamSessionRequested && currentStreamSessionUuid.trim().isEmpty()) {

            if (nativeVlcVideoLayout != null) {
                nativeVlcVideoLayout.setVisibility(View.GONE);
            }
            if (remoteRenderer != null) {
                remoteRenderer.setVisibility(View.VISIBLE);
            }
            if (vlcPassThroughPlayer != null) {
                vlcPassThroughPlayer.cleanup();
            }

            resetPerformanceTimings();

            streamStartMs = nowMs();
            // Keep-awake is turned on as soon as the request starts. stopAndCleanup or a terminal
            // failure turns it off.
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
                    // A result that arrives after exit or destroy is dropped.
                    if (destroyed || userExitRequested) {
                        streamSessionRequested = false;
                        return;
                    }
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
                    // Creates a media offer instead of the DataChannel offer used by the
                    // direct-passthrough starts; the signaling path after that is the same.
                    webRtcPlayer.createControlledServerOffer();
                }

                @Override
                public void onError(String message) {
                    // Unlike the success path, this error path does not check destroyed or
                    // userExitRequested.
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
        // Stale offers are dropped when the activity is gone, exiting or between lifecycle
        // restarts.
        if (destroyed || lifecycleRestartPending || networkRestartPending || userExitRequested || lifecycleRecreateInProgress) {
            appendDiagnostic("send_offer_skipped=activity_or_lifecycle_not_active");
            return;
        }
        if (offerPosted) {
            appendDiagnostic("send_offer_skipped=already_posted");
            return;
        }
        // An offer must belong to a session; a start path sets currentStreamSessionUuid before
        // asking for the offer.
        if (currentStreamSessionUuid.trim().isEmpty()) {
            appendDiagnostic("send_offer_failed=no_stream_session_uuid");
            return;
        }
        if (offerSdp == null || offerSdp.trim().isEmpty()) {
            appendDiagnostic("send_offer_failed=empty_sdp");
            return;
        }

        offerPostStartMs = nowMs();
        flowTrace("offer_post_start=YES sdp_length=" + offerSdp.length() + " sdp_printed=false");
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
                if (destroyed || lifecycleRestartPending || networkRestartPending || userExitRequested || lifecycleRecreateInProgress) {
                    appendDiagnostic("phase24_2e_stale_offer_post_success_ignored=true");
                    return;
                }
                flowTrace("offer_post_result=PASS signaling_identifiers_printed=false");
                // offerPosted is set only on success, so a failed post can be followed by a fresh
                // start that posts again.
                offerPosted = true;
                offerPostDoneMs = nowMs();
                appendDiagnostic("offer_post_done_elapsed_ms=" + offerPostDoneMs);
                appendTiming("time_to_post_offer_ms", offerPostStartMs, offerPostDoneMs);
                appendTiming("time_from_start_to_offer_posted_ms", streamStartMs, offerPostDoneMs);
                appendDiagnostic("offer_posted_to_server=true");
                appendDiagnostic("signaling_message_uuid=" + valueOrNull(result.signalingMessageUuid));
                appendDiagnostic("sequence_number=" + result.sequenceNumber);
                overlayTextView.setText("Waiting for Pi answer — " + displayChannel());
                // The first poll is queued with no delay; later ones wait SIGNALING_POLL_DELAY_MS.
                scheduleNextPoll(0L);
            }

            @Override
            public void onError(String message) {
                if (destroyed || lifecycleRestartPending || networkRestartPending || userExitRequested || lifecycleRecreateInProgress) {
                    appendDiagnostic("phase24_2e_stale_offer_post_error_ignored=true");
                    return;
                }
                flowTrace("offer_post_result=FAIL error_contents_printed=false");
                appendDiagnostic("offer_posted_to_server=false");
                appendTiming("time_to_post_offer_error_ms", offerPostStartMs, nowMs());
                appendDiagnostic("offer_send_error=" + message);
                overlayTextView.setText("Offer send failed — " + displayChannel());
                // The session and its connection are dropped, so a new start requests a fresh one.
                if (webRtcPlayer != null) webRtcPlayer.cleanup();
                // Clearing the uuid and the request flag lets setStreamControls re-enable the
                // start buttons.
                currentStreamSessionUuid = "";
                streamSessionRequested = false;
                setStreamControls(true);
            }
        });
    }

    private void scheduleNextPoll(long delayMs) {
        // The queued poll is always removed first, so at most one is pending, even when the guards
        // below stop a new one.
        mainHandler.removeCallbacks(signalingPollRunnable);
        if (destroyed || lifecycleRestartPending || networkRestartPending || userExitRequested || lifecycleRecreateInProgress || answerApplied || currentStreamSessionUuid.trim().isEmpty()) return;
        mainHandler.postDelayed(signalingPollRunnable, delayMs);
    }

    private void pollForAnswer() {
        if (destroyed || lifecycleRestartPending || networkRestartPending || userExitRequested || lifecycleRecreateInProgress || answerApplied || currentStreamSessionUuid.trim().isEmpty()) {
            return;
        }
        // The count rises before the request, so on a limit of 45 the 46th call goes to the
        // timeout branch without a request.
        signalingPollCount++;
        if (signalingPollCount > MAX_SIGNALING_POLLS) {
            appendDiagnostic("signaling_poll_timeout=true max_polls=45");
            appendTiming("time_from_offer_posted_to_poll_timeout_ms", offerPostDoneMs, nowMs());
            // In canonical mode a timeout hands over to failover; device mode shows the timeout
            // and re-enables the controls.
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
                if (destroyed || lifecycleRestartPending || networkRestartPending || userExitRequested || lifecycleRecreateInProgress) {
                    appendDiagnostic("phase24_2e_stale_signaling_poll_success_ignored=true");
                    return;
                }
                flowTrace("signaling_poll status=" + valueOrNull(data.sessionStatus) + " message_count=" + data.messages.size());
                appendDiagnostic("signaling_poll_ok=true status=" + valueOrNull(data.sessionStatus) + " message_count=" + data.messages.size());
                String sessionStatus = data.sessionStatus == null ? "" : data.sessionStatus.trim();
                // A terminal status with no messages and no applied answer ends the attempt now.
                // An answer or error message in the same batch would still be handled first.
                if (isTerminalSessionStatus(sessionStatus) && data.messages.isEmpty() && !answerApplied) {
                    handleTerminalStreamFailure("terminal_session_status_no_messages", "session_status=" + sessionStatus);
                    return;
                }

                for (SoldeTorApiClient.SignalingMessage message : data.messages) {
                    // The type is trimmed and lowercased, so "Answer" and "ANSWER" match too.
                    String type = message.messageType == null ? "" : message.messageType.trim().toLowerCase();
                    appendDiagnostic("signaling_message type=" + type + " uuid=" + valueOrNull(message.signalingMessageUuid));
                    if ("answer".equals(type)) {
                        String answerType = message.messagePayload.optString("type", "answer");
                        String sdp = message.messagePayload.optString("sdp", "");
                        answerReceivedMs = nowMs();
                        flowTrace("answer_received=YES sdp_length=" + sdp.length() + " sdp_printed=false");
                        appendDiagnostic("answer_received_elapsed_ms=" + answerReceivedMs);
                        appendTiming("time_offer_posted_to_answer_received_ms", offerPostDoneMs, answerReceivedMs);
                        appendTiming("time_from_start_to_answer_received_ms", streamStartMs, answerReceivedMs);
                        appendDiagnostic("answer_received=true payload_type=" + answerType + " sdp_length=" + sdp.length());
                        appendDiagnostic("answer_sdp_printed=false");
                        // An answer with a blank SDP is logged but not applied, so polling
                        // continues after this batch.
                        if (!sdp.trim().isEmpty()) {
                            answerApplied = true;
                            remoteDescriptionApplyStartMs = nowMs();
                            appendDiagnostic("remote_description_apply_start_elapsed_ms=" + remoteDescriptionApplyStartMs);
                            webRtcPlayer.applyRemoteAnswer(sdp);
                            overlayTextView.setText("Answer applied. Connecting — " + displayChannel());
                            setStreamControls(true);
                            requestStatsSnapshot("answer_applied");
                            startPeriodicStats();
                            // Later messages in this batch, such as remote ICE candidates, are
                            // still handled. No further poll is scheduled, and the answerApplied
                            // guard stops pollForAnswer from running again.
                        }
                    } else if ("ice_candidate".equals(type)) {
                        JSONObject payload = message.messagePayload;
                        String candidate = payload.optString("candidate", "");
                        // Accepts both camelCase and snake_case keys, falling back to mid "0" and
                        // line index 0 when neither is present.
                        String sdpMid = payload.optString("sdpMid", payload.optString("sdp_mid", "0"));
                        int sdpMLineIndex = payload.optInt("sdpMLineIndex", payload.optInt("sdp_mline_index", 0));
                        appendDiagnostic("remote_ice_candidate_received=true sdpMid=" + valueOrNull(sdpMid) + " sdpMLineIndex=" + sdpMLineIndex + " candidate_contents_printed=false");
                        webRtcPlayer.addRemoteIceCandidate(sdpMid, sdpMLineIndex, candidate);
                    } else if ("error".equals(type)) {
                        JSONObject payload = message.messagePayload;
                        // The first non-blank field in this order becomes the summary; the full
                        // payload is never logged.
                        String errorSummary = firstPayloadValue(payload, "failure_code", "code", "reason", "failure_message", "message", "error");
                        appendDiagnostic("remote_signaling_error_received=true payload_printed=false error_summary=" + valueOrNull(errorSummary));
                        // A remote error or stop ends the batch right away; messages after it are
                        // not read.
                        handleTerminalStreamFailure("remote_signaling_error", errorSummary);
                        return;
                    } else if ("stop".equals(type)) {
                        appendDiagnostic("remote_stop_message_received=true");
                        handleTerminalStreamFailure("remote_stop", "remote_stop_message_received");
                        return;
                    }
                }
                // A terminal status without an answer in this batch also fails the attempt.
                if (!answerApplied && isTerminalSessionStatus(sessionStatus)) {
                    handleTerminalStreamFailure("terminal_session_status", "session_status=" + sessionStatus);
                    return;
                }
                // Keeps polling until an answer is applied; after that, polling stops and only the
                // controls are updated.
                if (!answerApplied) {
                    scheduleNextPoll(SIGNALING_POLL_DELAY_MS);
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
                // Poll errors whose text matches a known terminal pattern end the attempt; other
                // errors count as passing and polling retries after the usual delay.
                if (!answerApplied && isTerminalPollError(message)) {
                    handleTerminalStreamFailure("signaling_poll_error_terminal", message);
                    return;
                }
                if (!answerApplied) {
                    scheduleNextPoll(SIGNALING_POLL_DELAY_MS);
                }
            }
        });
    }

    private void leavePlayer(String reason) {
        // The exit trace starts before the duplicate check, so a second call is still traced even
        // though it does nothing else.
        TvExitTraceStore.begin(this, "leave:" + safeReason(reason));
        TvExitTraceStore.mark(this, "LEAVE_ENTER");
        if (userExitRequested) {
            return;
        }
        // These flags go up first, so every queued runnable and late callback sees the exit and
        // stops.
        userExitRequested = true;
        lifecycleRestartPending = false;
        networkRestartPending = false;
        stopRequested = true;

        // Clearing the log and hiding the panel also sets diagnosticsVisible false, so
        // canonical-mode appendDiagnostic calls made during exit are dropped.
        detachDiagnosticsUiForExit();
        mainHandler.removeCallbacks(lifecyclePauseGuardRunnable);
        mainHandler.removeCallbacks(lifecycleReconnectRunnable);
        mainHandler.removeCallbacks(networkReconnectRunnable);
        mainHandler.removeCallbacks(signalingPollRunnable);
        mainHandler.removeCallbacks(statsSnapshotRunnable);
        mainHandler.removeCallbacks(nativePlaybackStatusRunnable);
        mainHandler.removeCallbacks(canonicalOverlayHideRunnable);

        final long playerExitStartMs = SystemClock.elapsedRealtime();
        final String exitReason = safeReason(reason);
        flowTrace("r8a_player_exit_requested=YES reason=" + exitReason + " navigation_first=YES");

        TvBrowseReturnStore.PendingReturn pendingReturn = TvBrowseReturnStore.loadPendingReturn(this);
        String stateCode = canonicalStateCode == null ? "" : canonicalStateCode.trim();
        String stateName = returnBrowseStateName == null ? "" : returnBrowseStateName.trim();
        String focusCanonicalChannelId = returnFocusCanonicalChannelId == null ? "" : returnFocusCanonicalChannelId.trim();

        boolean shouldReturnToBrowse = returnToChannelBrowse && canonicalPlaybackMode && !stateCode.isEmpty();
        // A usable stored pending return fills in when the intent gave no browse return or no
        // focus id. The stored state then replaces the intent values.
        if ((!shouldReturnToBrowse || focusCanonicalChannelId.isEmpty()) && pendingReturn != null && pendingReturn.isUsable()) {
            shouldReturnToBrowse = true;
            stateCode = pendingReturn.stateCode;
            stateName = pendingReturn.stateName;
            focusCanonicalChannelId = pendingReturn.canonicalChannelId;
        }
        // A missing state name falls back to the state code.
        if (shouldReturnToBrowse && stateName.isEmpty()) {
            stateName = stateCode;
        }
        if (shouldReturnToBrowse && focusCanonicalChannelId.isEmpty()) {
            focusCanonicalChannelId = canonicalChannelId == null ? "" : canonicalChannelId.trim();
        }

        // References are copied into finals and then the fields are nulled, so onDestroy and other
        // paths find nothing left to release, and the cleanup thread owns these instances.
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
            // Return data is written to TvBrowseReturnStore and armed in TvDeferredBrowseReturn
            // before finish(), for the browse screen to pick up.
            TvBrowseReturnStore.savePendingReturn(this, stateCode, stateName, focusCanonicalChannelId);
            TvDeferredBrowseReturn.arm(stateCode, stateName, focusCanonicalChannelId);
            TvExitTraceStore.mark(this, "DEFERRED_RETURN_ARMED");
            Intent intent = new Intent(this, BrowseChannelActivity.class);
            intent.putExtra("org.soldetor.player.BROWSE_STATE_CODE", stateCode);
            intent.putExtra("org.soldetor.player.BROWSE_STATE_NAME", stateName);
            intent.putExtra("org.soldetor.player.RETURN_TO_CHANNEL_BROWSE", true);
            intent.putExtra("org.soldetor.player.RETURN_FOCUS_CANONICAL_CHANNEL_ID", focusCanonicalChannelId);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            flowTrace("r8a_navigation_first_return=YES state=" + stateCode + " focus_present=" + !focusCanonicalChannelId.isEmpty());
            TvExitTraceStore.mark(this, "START_BROWSE_BEGIN");
            flowTrace("r13_finish_existing_browse=YES explicit_browse_start_skipped=YES");
            TvExitTraceStore.mark(this, "START_BROWSE_END");
        }
        setKeepScreenAwake(false, "r8a_user_exit_navigation_first");

        unregisterDefaultNetworkCallback();

        TvExitTraceStore.mark(this, "FINISH_BEGIN");
        // The activity finishes before any server call or release, so the player closes without
        // waiting on network or native teardown.
        finish();
        TvExitTraceStore.mark(this, "FINISH_END");
        long playerExitRequestedMs = SystemClock.elapsedRealtime() - playerExitStartMs;
        Log.i(FLOW_LOG_TAG, "r8a_navigation_requested_ms=" + playerExitRequestedMs);

        // Ends the stream and releases players off the main thread once navigation has been requested.
        Runnable cleanupRunnable = new Runnable() {
            @Override
            public void run() {
                long cleanupStartedMs = SystemClock.elapsedRealtime();
                try {
                    if (endApiClient != null && !streamUuidForEnd.isEmpty()) {
                        endApiClient.endStream(streamUuidForEnd, exitReason, new ApiCallback<SoldeTorApiClient.StreamEndResult>() {
                            @Override
                            public void onSuccess(SoldeTorApiClient.StreamEndResult data) {
                                Log.i(FLOW_LOG_TAG, "r8a_async_stream_end=PASS");
                            }

                            @Override
                            public void onError(String message) {
                                Log.w(FLOW_LOG_TAG, "r8a_async_stream_end=ERROR");
                            }
                        });
                    }
                } catch (Throwable t) {
                    Log.w(FLOW_LOG_TAG, "r8a_async_stream_end_start_error=" + t.getClass().getSimpleName());
                }
                try {
                    if (loopbackToStop != null) {
                        loopbackToStop.stop("r8a_navigation_first_async");
                    }
                } catch (Throwable t) {
                    Log.w(FLOW_LOG_TAG, "r8a_async_loopback_error=" + t.getClass().getSimpleName());
                }
                try {
                    if (webRtcToRelease != null) {
                        TvExitTraceStore.mark(getApplicationContext(), "WEBRTC_RELEASE_BEGIN");
                        webRtcToRelease.release();
                        TvExitTraceStore.mark(getApplicationContext(), "WEBRTC_RELEASE_END");
                    }
                } catch (Throwable t) {
                    Log.w(FLOW_LOG_TAG, "r8a_async_webrtc_error=" + t.getClass().getSimpleName());
                }
                try {
                    if (vlcToRelease != null) {
                        TvExitTraceStore.mark(getApplicationContext(), "VLC_RELEASE_BEGIN");
                        vlcToRelease.release();
                        TvExitTraceStore.mark(getApplicationContext(), "VLC_RELEASE_END");
                    }
                } catch (Throwable t) {
                    Log.w(FLOW_LOG_TAG, "r8a_async_vlc_error=" + t.getClass().getSimpleName());
                }
                Log.i(FLOW_LOG_TAG, "r8a_async_cleanup_complete_ms=" + (SystemClock.elapsedRealtime() - cleanupStartedMs));
            }
        };

        // A daemon thread does not keep the process alive. Each step has its own try, so a failure
        // in one does not skip the others.
        Thread cleanupThread = new Thread(cleanupRunnable, "lts-r8a-post-navigation-cleanup");
        cleanupThread.setDaemon(true);
        cleanupThread.start();
        TvExitTraceStore.mark(this, "LEAVE_EXIT");
    }

    private void prepareCanonicalLifecycleRestart(String reason) {
        if (!canonicalPlaybackMode || destroyed || userExitRequested || lifecycleRecreateInProgress || isFinishing()) {
            return;
        }
        // The pending flag and its log line are set only once per restart, while the teardown
        // below runs on every call.
        if (!lifecycleRestartPending) {
            lifecycleRestartPending = true;
            flowTrace("lifecycle_restart_pending=YES reason=" + safeReason(reason) + " source_identity_printed=false");
            appendDiagnostic("phase24_2e_lifecycle_restart_pending=true reason=" + valueOrNull(reason));
        }
        mainHandler.removeCallbacks(signalingPollRunnable);
        mainHandler.removeCallbacks(statsSnapshotRunnable);
        mainHandler.removeCallbacks(nativePlaybackStatusRunnable);
        // With a session or player active the full stop runs, which also ends the server session.
        // Otherwise only local resources are released.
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
        // The background message is set only when the activity is not resumed, for example when
        // onStop calls this.
        if (overlayTextView != null && !activityResumed) {
            overlayTextView.setText("Playback paused while SoldeTor is in the background — " + displayChannel());
        }
    }

    private boolean hasPlaybackWorkInProgress() {
        // True if any session, proof or native playback is active, which means a lifecycle event
        // must stop it.
        return streamSessionRequested
                || (currentStreamSessionUuid != null && !currentStreamSessionUuid.trim().isEmpty())
                || directDataChannelProofActive
                || directDataChannelSampleProofActive
                || directDataChannelLivePlaybackStarted
                || nativePlaybackActive;
    }

    private void registerDefaultNetworkCallback() {
        try {
            // The manager is kept for isUsableNetworkAvailable and unregistering. A second call
            // returns before registering again.
            connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null || defaultNetworkCallbackRegistered) {
                return;
            }
            defaultNetworkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(android.net.Network network) {
                    // Network callbacks arrive off the main thread, so each one posts to
                    // mainHandler before touching the activity's flags.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (destroyed || userExitRequested) return;
                            appendDiagnostic("phase24_2e_default_network_available=true");
                            // A network returning only matters if a restart is pending; otherwise
                            // it is just logged.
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
                            // Losing the default network marks both restart flags, stops playback,
                            // and starts polling once a second for a network.
                            if (!canonicalPlaybackMode || destroyed || userExitRequested || lifecycleRecreateInProgress || isFinishing()) return;
                            networkRestartPending = true;
                            lifecycleRestartPending = true;
                            flowTrace("default_network_lost=YES reconnect_pending=YES source_identity_printed=false");
                            appendDiagnostic("phase24_2e_default_network_lost=true reconnect_pending=true");
                            if (hasPlaybackWorkInProgress() && !stopRequested) {
                                stopAndCleanup("android_network_change");
                            }
                            if (overlayTextView != null) {
                                overlayTextView.setText("Network changed. Reconnecting \u2014 " + displayChannel());
                                showCanonicalStatus("Network changed. Reconnecting...", true);
                            }
                            scheduleNetworkReconnectCheck(NETWORK_RECONNECT_RETRY_MS);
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
        if (!defaultNetworkCallbackRegistered || connectivityManager == null || defaultNetworkCallback == null) {
            return;
        }
        try {
            connectivityManager.unregisterNetworkCallback(defaultNetworkCallback);
            appendDiagnostic("phase24_2e_default_network_callback_unregistered=true");
        } catch (Exception e) {
            appendDiagnostic("phase24_2e_default_network_callback_unregistered=false error=" + e.getClass().getSimpleName());
        }
        defaultNetworkCallbackRegistered = false;
        defaultNetworkCallback = null;
    }

    private boolean isUsableNetworkAvailable() {
        try {
            ConnectivityManager manager = connectivityManager;
            if (manager == null) {
                manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            }
            // A missing ConnectivityManager counts as a usable network, and so does an exception
            // below. Only a definite no-network answer makes the callers wait.
            if (manager == null) return true;
            android.net.Network active = manager.getActiveNetwork();
            if (active == null) return false;
            android.net.NetworkCapabilities caps = manager.getNetworkCapabilities(active);
            // Requires the INTERNET capability on the active network; whether that network is
            // validated is not checked.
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
        mainHandler.removeCallbacks(networkReconnectRunnable);
        // Negative delays are clamped to 0. The queued check is replaced, so only one is ever
        // pending.
        mainHandler.postDelayed(networkReconnectRunnable, Math.max(0L, delayMs));
    }

    private void stopAndCleanup(String reason) {
        flowTrace("stop_and_cleanup reason=" + safeReason(reason) +
                " datachannel_open_seen=" + directDataChannelOpenSeen +
                " live_playback_started=" + directDataChannelLivePlaybackStarted);
        cleanupStartMs = nowMs();
        stopPeriodicStats();
        // The native flag is read before cleanup, so the log shows whether native playback was
        // running when the stop began.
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
        mainHandler.removeCallbacks(signalingPollRunnable);

        stopDataChannelLoopbackServer("stop_and_cleanup");
        exitLivePlaybackMode("stop_and_cleanup");
        setKeepScreenAwake(false, "stop_and_cleanup");

        // The server is asked to end the session before local players are cleaned up.
        // requestStreamEnd itself skips when there is no uuid or when an end was already
        // requested.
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
        directDataChannelProofActive = false;
        directDataChannelSampleProofActive = false;
        directDataChannelLivePlaybackStarted = false;
        appendTiming("time_to_local_webrtc_cleanup_ms", cleanupStartMs, nowMs());

        overlayTextView.setText("Stopped/Cleanup requested \u2014 " + displayChannel());
        // Cleanup is always enabled; the start buttons come back only if no session uuid remains.
        setStreamControls(true);
    }

    private void requestStreamEnd(String reason) {
        if (currentStreamSessionUuid == null || currentStreamSessionUuid.trim().isEmpty()) {
            appendDiagnostic("stream_end_skipped=no_stream_session_uuid");
            return;
        }
        // Only one end request per session; stopRequested is cleared only when a new start resets
        // timings or a switch completes.
        if (stopRequested) {
            appendDiagnostic("stream_end_skipped=already_requested");
            return;
        }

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
        // A blank log is not copied. In canonical mode the log holds mostly the lines recorded
        // before the consumer chrome hid it.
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
            // The chooser is wrapped in try, so a missing share target shows a toast instead of
            // crashing.
            startActivity(Intent.createChooser(intent, "Share SoldeTor diagnostics"));
            appendDiagnostic("share_diagnostics_result=share_sheet_opened length=" + payload.length());
        } catch (Exception e) {
            Toast.makeText(this, "Share unavailable", Toast.LENGTH_SHORT).show();
            appendDiagnostic("share_diagnostics_result=failed error=" + e.getClass().getSimpleName() + ": " + valueOrNull(e.getMessage()));
        }
    }

    private boolean hasManualCanonicalNextSourceAvailable() {
        if (!canonicalPlaybackMode || destroyed || stopRequested || canonicalFailoverInProgress || !canonicalMediaBytesSeen) {
            return false;
        }
        String currentUuid = currentStreamSessionUuid == null ? "" : currentStreamSessionUuid.trim();
        if (currentUuid.isEmpty()) {
            return false;
        }
        // Counts the current session plus the failed ones. For example, eligible 3 with 1 failed
        // gives 2 attempted, fewer than 3, so another source is offered.
        if (canonicalEligibleSourceCount > 0) {
            int attemptedCount = canonicalFailedSessionUuids.size() + 1;
            return attemptedCount < canonicalEligibleSourceCount;
        }
        // With no eligible count, another source is offered only when the server reported more
        // than one remaining candidate.
        return canonicalRemainingCandidateCount > 1;
    }

    private void updateCanonicalSourceControlStatus() {
        if (!canonicalPlaybackMode || !canonicalMediaBytesSeen || canonicalFailoverInProgress || playerConsumerStatusTextView == null) {
            return;
        }
        // Uses the server's attempt number, or failed count + 1 if that is 0, then clamps it to at
        // least 1 and at most the eligible count. For example, attempt 4 with 3 eligible shows
        // "Source 3 of 3".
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
        // The hint for holding OK shows only while hasManualCanonicalNextSourceAvailable is true.
        // With more than one known source and none left, the line says this is the last one.
        if (hasManualCanonicalNextSourceAvailable()) {
            status += " - Hold OK for Next Source";
        } else if (sourceCount > 1) {
            status += " - Last available source";
        }
        showCanonicalStatus(status, true);
    }

    private boolean requestManualCanonicalNextSource(String trigger) {
        final String safeTrigger = safeReason(trigger);
        if (!canonicalPlaybackMode || destroyed) {
            appendDiagnostic("manual_next_source_ignored=not_canonical_or_destroyed trigger=" + safeTrigger);
            return false;
        }
        // Switching is allowed only after media is committed; before that, automatic failover
        // handles source problems.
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

        // The current session is added to the failed ones so the server will not pick it again.
        // For example, 1 failed plus current gives 2 exclusions.
        List<String> excluded = new ArrayList<>(canonicalFailedSessionUuids);
        if (!excluded.contains(currentUuid)) {
            excluded.add(currentUuid);
        }
        // With 3 eligible and 3 excluded, no request is sent and the overlay says no other source
        // is available.
        if (canonicalEligibleSourceCount > 0 && excluded.size() >= canonicalEligibleSourceCount) {
            showCanonicalOverlay();
            showCanonicalStatus("No other source is available.", true);
            appendDiagnostic("manual_next_source_ignored=known_sources_exhausted excluded_sessions=" + excluded.size());
            return false;
        }

        // Set before the async call, so a repeated hold or an automatic failover trigger is
        // ignored until the result returns.
        canonicalFailoverInProgress = true;
        flowTrace("manual_next_source_request_start=YES excluded_previous_sessions=" + excluded.size() + " source_identity_printed=false");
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
                        // A replacement authorized after exit or during a lifecycle transition is
                        // ended on the server at once instead of being played.
                        if (destroyed || lifecycleRestartPending || networkRestartPending || userExitRequested || lifecycleRecreateInProgress) {
                            canonicalFailoverInProgress = false;
                            endReplacementSessionQuietly(replacementUuid, "android_manual_next_source_stale_authorization");
                            return;
                        }
                        // If the server returns the current session again, the switch is rejected
                        // and playback continues unchanged.
                        if (replacementUuid.equalsIgnoreCase(previousUuid)) {
                            canonicalFailoverInProgress = false;
                            showCanonicalOverlay();
                            showCanonicalStatus("Another source could not be selected.", true);
                            appendDiagnostic("manual_next_source_authorization=REJECTED_SAME_SESSION");
                            return;
                        }
                        flowTrace("manual_next_source_authorized=YES selection_attempt=" + result.selectionAttempt + " source_identity_printed=false");
                        appendDiagnostic("manual_next_source_authorized=true");
                        // The previous session joins the failed list only after a distinct
                        // replacement is authorized, so failed requests do not use up the
                        // exclusion count.
                        if (!canonicalFailedSessionUuids.contains(previousUuid)) {
                            canonicalFailedSessionUuids.add(previousUuid);
                        }
                        // Return value: true means a request was sent, false means nothing was
                        // requested.
                        transitionToAuthorizedCanonicalNextSource(previousUuid, result, safeTrigger);
                    }

                    @Override
                    public void onError(String message) {
                        canonicalFailoverInProgress = false;
                        flowTrace("manual_next_source_authorized=NO error_contents_printed=false");
                        appendDiagnostic("manual_next_source_authorization_error=true contents_printed=false");
                        showCanonicalOverlay();
                        showCanonicalStatus("No other source is currently available.", true);
                    }
                }
        );
        return true;
    }

    /**
     * Ends a replacement session that will not be used. The result is only logged, and a blank
     * uuid is skipped.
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

        // stopRequested goes up during the switch, so live chunks are ignored and failover cannot
        // start while the old session ends.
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

        // The replacement starts whether ending the previous session succeeds or fails; the end
        // result is only logged.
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
        final String replacementUuid = replacement != null && replacement.streamSessionUuid != null
                ? replacement.streamSessionUuid.trim()
                : "";
        // Each failure branch clears both in-progress flags, so a later switch or failover can run
        // again.
        if (replacementUuid.isEmpty()) {
            canonicalFailoverInProgress = false;
            stopRequested = false;
            showCanonicalOverlay();
            showCanonicalStatus("Source switch failed before playback restart.", true);
            return;
        }
        if (destroyed || lifecycleRestartPending || networkRestartPending
                || userExitRequested || lifecycleRecreateInProgress) {
            canonicalFailoverInProgress = false;
            stopRequested = false;
            endReplacementSessionQuietly(replacementUuid, "android_manual_next_source_stale_before_restart");
            return;
        }
        // A null WebRtcPlayer (after leavePlayer) means no offer can be made, so the authorized
        // replacement is ended.
        if (webRtcPlayer == null) {
            canonicalFailoverInProgress = false;
            stopRequested = false;
            endReplacementSessionQuietly(replacementUuid, "android_manual_next_source_no_webrtc_player");
            showCanonicalOverlay();
            showCanonicalStatus("Source switch failed: player unavailable.", true);
            return;
        }

        stopRequested = false;
        canonicalFailoverInProgress = false;
        // The replacement starts uncommitted, so automatic failover applies again until its first
        // chunk arrives.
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

        // Playback needs a running loopback server. If none can start, the replacement session is
        // ended and the switch stops here.
        boolean loopbackReady = ensureDataChannelLoopbackServerStarted();
        if (!loopbackReady) {
            endReplacementSessionQuietly(replacementUuid, "android_manual_next_source_loopback_failed");
            showCanonicalOverlay();
            showCanonicalStatus("Source switch failed: local playback path unavailable.", true);
            return;
        }

        streamStartMs = nowMs();
        // The session was authorized before this point, so both request timings are set to the
        // restart time instead of being measured.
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
        // The offer flows through onLocalOfferCreated and sendOfferToServer, which now send for
        // the replacement uuid.
        webRtcPlayer.createControlledDataChannelSampleProofOffer();
    }

    private boolean attemptCanonicalSourceFailover(String reason, String technicalMessage) {
        // False when failover does not apply (not canonical, media already seen, destroyed or
        // already stopping); the caller then runs its own failure handling. True below means the
        // event was handled or deliberately suppressed.
        if (!canonicalPlaybackMode || canonicalMediaBytesSeen || destroyed || stopRequested) {
            return false;
        }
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
        // The list holds distinct uuids, so a second trigger for the same session does not count
        // twice toward exhaustion.
        if (!canonicalFailedSessionUuids.contains(failedSessionUuid)) {
            canonicalFailedSessionUuids.add(failedSessionUuid);
        }
        canonicalFailoverInProgress = true;
        flowTrace(
                "canonical_source_attempt_failed=YES attempt="
                        + canonicalSelectionAttempt
                        + " reason=" + safeReason(reason)
                        + " media_bytes_seen=false source_identity_printed=false"
        );
        appendDiagnostic("canonical_failover_triggered=true reason=" + valueOrNull(reason));
        appendDiagnostic("canonical_failover_technical_message=" + valueOrNull(technicalMessage));
        appendDiagnostic("canonical_failover_failed_session_count=" + canonicalFailedSessionUuids.size());
        appendDiagnostic("canonical_failover_source_identity_exposed=false");

        // Exhaustion examples: eligible 3 with 3 failed stops by count; eligible 0 (unknown) with
        // 8 failed stops by the safety cap.
        final boolean sourceCountKnown = canonicalEligibleSourceCount > 0;
        final boolean exhaustedByKnownCount = sourceCountKnown
                && canonicalFailedSessionUuids.size() >= canonicalEligibleSourceCount;
        // Safety cap on failed source attempts, independent of the reported source count.
        final boolean exhaustedBySafetyCap = canonicalFailedSessionUuids.size() >= MAX_CANONICAL_SOURCE_ATTEMPTS;
        final boolean retryAllowed = !exhaustedByKnownCount && !exhaustedBySafetyCap;

        mainHandler.removeCallbacks(signalingPollRunnable);
        mainHandler.removeCallbacks(statsSnapshotRunnable);
        stopPeriodicStats();
        setKeepScreenAwake(false, "canonical_source_failover");
        stopDataChannelLoopbackServer("canonical_source_failover");
        exitLivePlaybackMode("canonical_source_failover");

        // Local teardown happens at once. The session end and the retry decision run only after
        // the server answers.
        stopRequested = true;
        if (webRtcPlayer != null) {
            webRtcPlayer.cleanup();
        }
        if (vlcPassThroughPlayer != null) {
            vlcPassThroughPlayer.cleanup();
        }
        // Session fields are cleared before the end call, which uses the copied failedSessionUuid.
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
                        ? "Trying another available source \u2014 " + displayChannel()
                        : "Channel is currently unavailable from all available sources. \u2014 " + displayChannel()
        );
        showCanonicalStatus(
                retryAllowed
                        ? "Trying another available source..."
                        : "Channel is currently unavailable.",
                true
        );

        apiClient.endStream(
                failedSessionUuid,
                "android_canonical_failover_" + safeReason(reason),
                new ApiCallback<SoldeTorApiClient.StreamEndResult>() {
                    @Override
                    public void onSuccess(SoldeTorApiClient.StreamEndResult result) {
                        appendDiagnostic("canonical_failover_previous_session_end=PASS already_terminal=" + result.alreadyTerminal);
                        // Both the success and the error result continue the transition, so a
                        // failed end call does not block the next source.
                        completeCanonicalFailoverTransition(retryAllowed);
                    }

                    @Override
                    public void onError(String message) {
                        appendDiagnostic("canonical_failover_previous_session_end=ERROR error_contents_printed=false");
                        completeCanonicalFailoverTransition(retryAllowed);
                    }
                }
        );
        return true;
    }

    private void completeCanonicalFailoverTransition(boolean retryAllowed) {
        // A destroyed activity only clears the in-progress flag and takes no further step.
        if (destroyed) {
            canonicalFailoverInProgress = false;
            return;
        }

        // When sources are exhausted, the controls are re-enabled and the status line keeps the
        // unavailable message.
        if (!retryAllowed) {
            canonicalFailoverInProgress = false;
            stopRequested = false;
            setStreamControls(true);
            flowTrace(
                    "canonical_failover_exhausted=YES failed_source_count="
                            + canonicalFailedSessionUuids.size()
                            + " source_identity_printed=false"
            );
            appendDiagnostic("canonical_failover_exhausted=true");
            return;
        }

        // The retry re-enters the normal start path, which sends canonicalFailedSessionUuids as
        // exclusions.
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
                        canonicalMediaBytesSeen = false;
                        flowTrace("canonical_failover_retry_start=YES excluded_previous_sessions="
                                + canonicalFailedSessionUuids.size()
                                + " source_identity_printed=false");
                        appendDiagnostic("canonical_failover_retry_start=true excluded_previous_sessions="
                                + canonicalFailedSessionUuids.size());
                        startDirectDataChannelMpegTsSampleProof();
                    }
                },
                CANONICAL_FAILOVER_RETRY_DELAY_MS
        );
    }

    private void handleTerminalStreamFailure(String source, String technicalMessage) {
        final String safeSource = valueOrNull(source);
        final String safeMessage = valueOrNull(technicalMessage);
        // Canonical-mode failures before media go to failover first. This method continues only if
        // failover did not take the event.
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

        final String uuidBeforeClear = currentStreamSessionUuid == null ? "" : currentStreamSessionUuid.trim();

        // Ask the backend to end the failed session before local cleanup.
        if (!uuidBeforeClear.isEmpty()) {
            // requestStreamEnd uses currentStreamSessionUuid, so the end must be requested before
            // the uuid is cleared below.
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
        // requestStreamEnd set stopRequested; it is cleared here so a later session can send its
        // own end request.
        stopRequested = false;

        overlayTextView.setText(friendlyTerminalFailureMessage(safeMessage));
        if (canonicalPlaybackMode) {
            showCanonicalStatus(friendlyTerminalFailureMessage(safeMessage), true);
        }

        setStreamControls(true);
    }

    /**
     * Exact matches after trimming and lowercasing; "" and unknown statuses count as live.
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
     * Substring matches on the lowercased error text. For example, an error that contains "HTTP
     * 409" is terminal and stops polling.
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
     * The first matching group wins: weak-signal patterns, then a remote stop, then a generic
     * ended message.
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
            return "Channel unavailable or weak signal. Try another channel or adjust antenna. \u2014 " + displayChannel();
        }
        if (value.contains("remote_stop")) {
            return "Stream stopped before playback connected \u2014 " + displayChannel();
        }
        return "Stream ended before playback connected. Try another channel. \u2014 " + displayChannel();
    }

    /**
     * Returns the first key whose value is non-blank, trimmed, or "" when none is.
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
        // Loopback names are rejected before the prefix checks.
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
     * Null-safe, trimmed and Locale.US lowercasing, so comparisons do not depend on the device
     * locale.
     */
    private String lower(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.US);
    }

    private void beginNativePlayback(String kind) {
        nativePlaybackActive = true;
        nativePlaybackHadVout = false;
        nativePlaybackKind = valueOrNull(kind);
        nativePlaybackLastState = "requested";
        nativePlaybackStartMs = nowMs();
        // Any queued status tick is removed before a new one is queued, so each native playback
        // has a single ten-second status loop.
        mainHandler.removeCallbacks(nativePlaybackStatusRunnable);
        appendDiagnostic("native_playback_active=true kind=" + valueOrNull(nativePlaybackKind));
        appendDiagnostic("native_playback_start_elapsed_ms=" + nativePlaybackStartMs);
        mainHandler.postDelayed(nativePlaybackStatusRunnable, NATIVE_PLAYBACK_STATUS_INTERVAL_MS);
    }

    private void endNativePlayback(String reason) {
        // Skipped when playback was never started; otherwise logs the duration and resets all
        // native tracking fields to idle.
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

    private void handleNativePlayerState(String state) {

        String safeState = valueOrNull(state);

        appendDiagnostic("native_player_state=" + safeState);

        nativePlaybackLastState = safeState;

        // A state starting with "vlc_vout_" means a video output appeared. The no-vout retry paths
        // check the flag set here.
        if (safeState.startsWith("vlc_vout_")) {
            nativePlaybackHadVout = true;

            appendDiagnostic("native_playback_vout_seen=true");
        }

        // Playing or vout clears the canonical status line; an error state shows a retry hint
        // instead.
        if (safeState.contains("playing") || safeState.startsWith("vlc_vout_")) {

            overlayTextView.setText("Native/libVLC playback active \u2014 " + displayChannel());

            if (canonicalPlaybackMode) {
                showCanonicalStatus("", false);
            }

        } else if (safeState.contains("error")) {

            overlayTextView.setText("Native/libVLC playback error \u2014 " + displayChannel());

            if (canonicalPlaybackMode) {
                showCanonicalStatus("Playback error. Try another channel.", true);
            }

        } else if (
                safeState.contains("stopped")
                        || safeState.contains("end_reached")
                        || safeState.contains("cleaned_up")
        ) {

            if (
                    nativePlaybackActive
                            && (
                            safeState.contains("end_reached")
                                    || safeState.contains("stopped")
                                    || safeState.contains("error")
                    )
            ) {

                // If libVLC stops during a live DataChannel run before the end marker, the source
                // is told to stop instead of the player being replaced.
                if (
                        "datachannel_mpegts_live".equals(nativePlaybackKind)
                                && directDataChannelSampleProofActive
                                && !directDataChannelSampleCompleteSeen
                ) {

                    appendDiagnostic("phase22_7b_live_vlc_terminal_before_datachannel_end=true state=" + safeState);

                    overlayTextView.setText(
                            "libVLC live playback stopped before DataChannel end; sending graceful stop \u2014 "
                                    + displayChannel()
                    );

                    gracefullyStopLiveDataChannelDueToNativePlayer(safeState);
                    return;
                }

                // At the natural end of playback, native tracking is reset, keep-awake turned off
                // and the proof controls restored.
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

        flowTrace("datachannel_state=" + safeState);

        appendDiagnostic("datachannel_state_timeline=" + safeState);

        // OPEN is matched ignoring case. Whether the overlay waits for a pong depends on which
        // proof started the channel.
        if ("OPEN".equalsIgnoreCase(safeState)) {

            directDataChannelOpenSeen = true;

            appendDiagnostic("phase22_5a_datachannel_open_seen=true");

            if (directDataChannelSampleProofActive) {

                appendDiagnostic("phase22_5b_datachannel_open_seen=true");
                appendDiagnostic("phase22_7a_datachannel_live_capable_open_seen=true");

                overlayTextView.setText(
                        "DataChannel open. Receiving MPEG-TS sample/live TV \u2014 "
                                + displayChannel()
                );

            } else {

                overlayTextView.setText("DataChannel open. Waiting for Pi pong \u2014 "
                        + displayChannel());
            }

        } else if ("CLOSED".equalsIgnoreCase(safeState) || "CLOSING".equalsIgnoreCase(safeState)) {

            appendDiagnostic("phase22_5a_datachannel_terminal_state=" + safeState);

            stopPeriodicStats();

            if (dataChannelLoopbackTsServer != null) {

                // Marks the end of the loopback stream when the channel closes, so the local
                // server's reader is not left waiting for more data.
                dataChannelLoopbackTsServer.markEnd();
            }

            // A close triggers failover only if the channel had opened and no media bytes came.
            // CLOSING alone never does.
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

        // Markers are matched as substrings of the summary; the pong sets the handshake-passed
        // flag.
        if (summary != null && summary.contains("known_message=pi_pong_phase22_5a")) {

            directDataChannelPongSeen = true;

            appendDiagnostic("phase22_5a_datachannel_pong_seen=true");
            appendDiagnostic("PHASE_22_5A_ANDROID_DATACHANNEL_HANDSHAKE=PASS");

            overlayTextView.setText("DataChannel ping/pong PASS \u2014 " + displayChannel());

        } else if (summary != null && summary.contains("known_message=pi_hello_phase22_5a")) {

            appendDiagnostic("phase22_5a_pi_hello_seen=true");
        }
    }

    private void handleDataChannelFileTransferEvent(String summary) {

        appendDiagnostic("phase22_5b_datachannel_file_transfer_event=" + valueOrNull(summary));

        // These checks are separate ifs, so one summary can match several markers.
        if (summary != null && summary.contains("pi_sample_start_phase22_5b")) {

            overlayTextView.setText(
                    "Receiving MPEG-TS sample over DataChannel \u2014 "
                            + displayChannel()
            );
        }

        if (summary != null && summary.contains("pi_sample_end_phase22_5b")) {

            appendDiagnostic("phase22_5b_sample_end_marker_seen=true");
        }

        if (summary != null && summary.contains("pi_live_start_phase22_7a")) {

            overlayTextView.setText(
                    "Receiving live TVHeadend MPEG-TS over DataChannel \u2014 "
                            + displayChannel()
            );

            appendDiagnostic("phase22_7a_live_start_marker_seen=true");

            // A new live start allows one more live-stop message, and the loopback server is
            // started if needed before the chunks arrive.
            liveStopSentForNativeEnd = false;

            ensureDataChannelLoopbackServerStarted();
        }

        if (summary != null && summary.contains("phase22_7a_live_base64_chunk_received=true")) {

            overlayTextView.setText(
                    "Receiving live TV over DataChannel. Buffering for progressive libVLC \u2014 "
                            + displayChannel()
            );
        }

        if (summary != null && summary.contains("pi_live_end_phase22_7a")) {

            appendDiagnostic("phase22_7a_live_end_marker_seen=true");
        }

        if (summary != null && summary.contains("pi_live_abort_phase22_7a")) {

            appendDiagnostic("phase22_7a_live_abort_marker_seen=true");

            // Abort before media triggers failover. After media, attemptCanonicalSourceFailover
            // returns at once and the abort is only logged.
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

        // A missing or unreadable cache file, or zero bytes, skips playback. Nothing is retried.
        if (cacheFile == null || !cacheFile.exists() || !cacheFile.canRead() || bytes <= 0L) {

            appendDiagnostic("phase22_6b_sample_playback_skipped=invalid_cache_file");

            overlayTextView.setText(
                    "DataChannel sample received but cache file invalid \u2014 "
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

        // MPEG-TS packets are 188 bytes, so a whole-packet file has a length divisible by 188, for
        // example 188000 = 1000 packets.
        appendDiagnostic(
                "datachannel_sample_size_multiple_of_188="
                        + (
                        fileLength > 0L
                                && fileLength % 188L == 0L
                )
        );

        String syncProbe = probeMpegTsSync(cacheFile);

        appendDiagnostic("datachannel_sample_ts_sync_probe=" + syncProbe);

        // Playback uses a separate copy, so libVLC never reads the file that the DataChannel path
        // wrote.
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
                    "DataChannel sample received but playback cache failed \u2014 "
                            + displayChannel()
            );

            return;
        }

        lastDataChannelNativePlaybackFile = playbackFile;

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

        // Stats are stopped and WebRTC is cleaned up before libVLC starts, and the start waits
        // DATACHANNEL_CACHE_PLAYBACK_DELAY_MS.
        stopPeriodicStats();

        if (webRtcPlayer != null) {

            appendDiagnostic("phase22_6b_webrtc_cleanup_before_native_playback=true");

            webRtcPlayer.cleanup();
        }

        overlayTextView.setText(
                "DataChannel sample received. Preparing libVLC playback \u2014 "
                        + displayChannel()
        );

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
                DATACHANNEL_CACHE_PLAYBACK_DELAY_MS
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

        // An end marker counts as complete and marks the end of the loopback stream, whether or
        // not playback has started.
        if (endSeen) {

            directDataChannelSampleCompleteSeen = true;

            appendDiagnostic("phase22_7a_live_end_seen=true");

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

        if (directDataChannelLivePlaybackStarted) {

            appendDiagnostic("phase22_7a_live_progressive_playback_already_started=true");

            // One fallback for a live loopback run that produced no video by the end marker: the
            // finished cache file is replayed once, after a short delay.
            if (
                    endSeen
                            && "datachannel_mpegts_live".equals(nativePlaybackKind)
                            && !nativePlaybackHadVout
                            && !dataChannelNativePlaybackRetryAttempted
                            && liveCacheFile.exists()
                            && liveCacheFile.canRead()
                            && liveCacheFile.length() > 0L
            ) {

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

                                playDataChannelPlaybackCacheFile(
                                        lastDataChannelNativePlaybackFile,
                                        "phase22_7b_completed_cache_after_loopback_live_no_vout"
                                );
                            }
                        },
                        DATACHANNEL_CACHE_PLAYBACK_DELAY_MS
                );
            }

            return;
        }

        // Live playback waits for at least PRE_BUFFER_BYTES (512 KiB), unless the end marker has
        // already arrived, so a stream shorter than the pre-buffer still plays.
        boolean enoughPreBufferReceived =
                bytes >= PRE_BUFFER_BYTES;

        // Waits for 524288 bytes unless the end arrived. For example, 300000 bytes with no end
        // waits, 600000 starts, and 200000 with the end marker starts too.
        if (!enoughPreBufferReceived && !endSeen) {

            appendDiagnostic(
                    "phase22_7b_live_prebuffer_waiting_for_more_bytes=true target_bytes="
                            + PRE_BUFFER_BYTES
            );

            return;
        }

        // Set before the checks below, so a failed start here is not tried again on later progress
        // events.
        directDataChannelLivePlaybackStarted = true;
        lastDataChannelNativePlaybackFile = liveCacheFile;
        dataChannelNativePlaybackRetryAttempted = false;

        if (!ensureDataChannelLoopbackServerStarted()) {

            appendDiagnostic(
                    "phase22_7b_loopback_live_playback_start_failed=server_not_available"
            );

            overlayTextView.setText(
                    "DataChannel live playback failed: local loopback server unavailable \u2014 "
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
                    "DataChannel live playback failed: local loopback URI unavailable \u2014 "
                            + displayChannel()
            );

            return;
        }

        if (remoteRenderer != null) {

            remoteRenderer.setVisibility(View.GONE);
        }

        if (nativeVlcVideoLayout != null) {

            nativeVlcVideoLayout.setVisibility(View.VISIBLE);
        }

        // Proof controls are hidden while live loopback playback runs; exitLivePlaybackMode brings
        // them back.
        enterLivePlaybackMode("datachannel_loopback_live_start");

        ensureNativePlayerInitialized("datachannel_mpegts_live_loopback_phase22_7b");

        if (vlcPassThroughPlayer == null) {

            appendDiagnostic(
                    "phase22_7b_loopback_live_playback_start_failed=no_native_player_instance"
            );

            overlayTextView.setText(
                    "DataChannel live playback failed: no native player \u2014 "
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

        // Unlike the sample path, the WebRTC connection stays up, because chunks keep arriving
        // over the DataChannel during playback.
        appendDiagnostic("phase22_7a_webrtc_cleanup_before_native_playback=false");

        appendDiagnostic(
                "phase22_7b_playback_source_is_android_localhost_loopback_http=true"
        );

        appendDiagnostic(
                "phase22_7b_playback_loopback_uri_printed=false"
        );

        overlayTextView.setText(
                "Playing DataChannel live TV through Android-local VLC loopback \u2014 "
                        + displayChannel()
        );
    }

    private boolean ensureDataChannelLoopbackServerStarted() {

        // A running server is reused, so repeated calls from progress, chunk and marker handlers
        // do not create new ones.
        if (
                dataChannelLoopbackTsServer != null
                        && dataChannelLoopbackTsServer.isRunning()
        ) {

            return true;
        }

        // A new server replaces a missing or stopped one. Its diagnostics go through
        // appendDiagnosticFromAnyThread, since the listener may be called off the main thread.
        dataChannelLoopbackTsServer =
                new DataChannelLoopbackTsServer(
                        new DataChannelLoopbackTsServer.Listener() {
                            @Override
                            public void onDiagnostic(String line) {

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

        // Empty chunks are ignored and do not count as the first media bytes.
        if (decodedBytes == null || decodedBytes.length == 0) {

            return;
        }

        // The first non-empty chunk commits the source: from then on no failover, and the status
        // line change is posted to the main thread.
        if (canonicalPlaybackMode && !canonicalMediaBytesSeen) {

            canonicalMediaBytesSeen = true;
            canonicalFailoverInProgress = false;

            flowTrace("canonical_first_mpegts_bytes_received=YES attempt="
                    + canonicalSelectionAttempt + " source_identity_printed=false");

            appendDiagnostic("canonical_first_mpegts_bytes_received=true total_bytes=" + bytes);
            appendDiagnostic("canonical_source_attempt_committed=true attempt=" + canonicalSelectionAttempt);

            mainHandler.post(this::updateCanonicalSourceControlStatus);
        }

        if (stopRequested || destroyed) {

            // Logs only chunks 1 to 5 and every 5000th chunk, so a long stream does not flood the
            // diagnostics.
            if (chunks <= 5 || chunks % 5000 == 0) {

                appendDiagnosticFromAnyThread(
                        "phase22_7b_loopback_live_chunk_ignored_after_stop=true chunk="
                                + chunks
                );
            }

            return;
        }

        // Chunks that arrive when no server can run are dropped, with the same throttled logging.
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

        // The field is nulled after stop, so the next ensure call builds a new server instead of
        // reusing a stopped one.
        if (dataChannelLoopbackTsServer != null) {

            dataChannelLoopbackTsServer.stop(reason);

            dataChannelLoopbackTsServer = null;
        }
    }

    private void gracefullyStopLiveDataChannelDueToNativePlayer(String playerState) {

        // Sends at most one live stop per live start; a later terminal state is only logged.
        if (liveStopSentForNativeEnd) {

            appendDiagnostic("phase22_7b_live_graceful_stop_already_sent=true state=" + valueOrNull(playerState));

            return;
        }

        liveStopSentForNativeEnd = true;

        appendDiagnostic("phase22_7b_live_graceful_stop_due_to_native_player=true state=" + valueOrNull(playerState));

        stopPeriodicStats();

        stopDataChannelLoopbackServer("native_player_terminal_before_datachannel_end");

        if (webRtcPlayer != null) {

            webRtcPlayer.sendDataChannelLiveStop();

            appendDiagnostic("phase22_7b_live_stop_message_sent_to_pi=true known_message=android_live_stop_phase22_7a contents_printed=false");
        }

        endNativePlayback("native_player_terminal_before_datachannel_end");

        setKeepScreenAwake(false, "native_player_terminal_before_datachannel_end");

        // After 1500 ms the server session is ended and WebRTC cleaned up, giving the stop message
        // time to go out first.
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

    // ----------------------------------------------------------------------
    // Clean live playback UI shell
    // ----------------------------------------------------------------------

    private void enterLivePlaybackMode(String reason) {
        livePlaybackModeActive = true;
        appendDiagnostic("phase22_7b_live_playback_mode_enter=true reason=" + valueOrNull(reason));

        // In device mode lines are still stored while hidden; in canonical mode appendDiagnostic
        // drops them once this is false.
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
        if (!livePlaybackModeActive) return;
        livePlaybackModeActive = false;
        appendDiagnostic("phase22_7b_live_playback_mode_exit=true reason=" + valueOrNull(reason));

        if (playerNativeProofControlsLayout != null) playerNativeProofControlsLayout.setVisibility(View.VISIBLE);
        if (playerLanLiveProofControlsLayout != null) playerLanLiveProofControlsLayout.setVisibility(View.VISIBLE);
        if (playerDataChannelProofControlsLayout != null) playerDataChannelProofControlsLayout.setVisibility(View.VISIBLE);
        if (playerSecondaryControlsLayout != null) playerSecondaryControlsLayout.setVisibility(View.VISIBLE);
        if (startStreamButton != null) startStreamButton.setVisibility(View.VISIBLE);
        if (statsSnapshotButton != null) statsSnapshotButton.setVisibility(View.VISIBLE);

        // Exiting shows the proof layouts, so canonical mode hides them again right away.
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

        File targetDir = new File(getCacheDir(), "soldetor_phase22_6b_playback");
        if (!targetDir.exists() && !targetDir.mkdirs()) {
            appendDiagnostic("phase22_6b_playback_cache_copy_failed=cache_dir_create_failed");
            return null;
        }

        // A fixed target name: each completed sample overwrites the previous playback copy.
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
            // One read of up to five packets (940 bytes) may return less. For example, a 600-byte
            // read checks offsets 0, 188 and 376.
            byte[] buffer = new byte[188 * 5];
            int read = in.read(buffer);
            // Under 188 bytes there is no whole packet to check.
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

        // A missing, unreadable or empty file aborts before any view or player change.
        if (playbackFile == null || !playbackFile.exists() || !playbackFile.canRead() || playbackFile.length() <= 0L) {
            appendDiagnostic("phase22_6b_playback_start_failed=invalid_playback_cache_file");
            overlayTextView.setText("DataChannel sample playback cache invalid — " + displayChannel());
            return;
        }

        if (remoteRenderer != null) remoteRenderer.setVisibility(View.GONE);
        if (nativeVlcVideoLayout != null) nativeVlcVideoLayout.setVisibility(View.VISIBLE);

        // Rebinding the listener means this playback's states reach handleNativePlayerState.
        ensureNativePlayerInitialized("datachannel_mpegts_sample_playback_phase22_6b");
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

    private void maybeRetryDataChannelCachePlayback(long elapsedMs) {
        // Only a DataChannel sample playback that is still active, has shown no video, has not
        // been retried and is at least 12 s old qualifies.
        if (!nativePlaybackActive) return;
        if (!"datachannel_mpegts_sample".equals(nativePlaybackKind)) return;
        if (nativePlaybackHadVout) return;
        if (dataChannelNativePlaybackRetryAttempted) return;
        if (elapsedMs < DATACHANNEL_CACHE_PLAYBACK_RETRY_AFTER_MS) return;

        if (lastDataChannelNativePlaybackFile == null || !lastDataChannelNativePlaybackFile.exists() ||
                !lastDataChannelNativePlaybackFile.canRead()) {
            appendDiagnostic("phase22_6b_datachannel_cache_playback_retry_skipped=missing_file");
            // A missing file still uses up the single retry, so the check is not repeated on every
            // tick.
            dataChannelNativePlaybackRetryAttempted = true;
            return;
        }

        dataChannelNativePlaybackRetryAttempted = true;
        appendDiagnostic("phase22_6b_datachannel_cache_playback_retry=true elapsed_ms=" + elapsedMs +
                " prior_state=" + valueOrNull(nativePlaybackLastState));
        if (vlcPassThroughPlayer != null) {
            vlcPassThroughPlayer.cleanup();
        }
        // The player is cleaned up first, and playback restarts 500 ms later from the stored file.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                playDataChannelPlaybackCacheFile(lastDataChannelNativePlaybackFile, "retry_after_no_vout");
            }
        }, 500L);
    }

    private void toggleDiagnosticsPanel() {
        // Turning the panel on in canonical mode makes appendDiagnostic record lines again; the
        // line below is logged after the flip.
        diagnosticsVisible = !diagnosticsVisible;
        if (diagnosticsScrollView != null) {
            diagnosticsScrollView.setVisibility(diagnosticsVisible ? View.VISIBLE : View.GONE);
        }
        if (toggleDiagnosticsButton != null) {
            toggleDiagnosticsButton.setText(diagnosticsVisible ? "Hide Diagnostics" : "Show Diagnostics");
        }
        appendDiagnostic("diagnostics_panel_visible=" + diagnosticsVisible);
    }

    private void setKeepScreenAwake(boolean enabled, String reason) {
        // No change in state means no window call, only a log line.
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

    private void setStreamControls(boolean enabled) {
        if (startStreamButton != null) {
            // Start and proof controls need both enabled and no session uuid; cleanup and stats
            // stay enabled in every case.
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
        // webRtcPlayer is null after leavePlayer, so requests then are only logged.
        if (webRtcPlayer == null) {
            appendDiagnostic("stats_snapshot_skipped=no_webrtc_player reason=" + valueOrNull(reason));
            return;
        }
        appendDiagnostic("stats_snapshot_requested=true reason=" + valueOrNull(reason));
        webRtcPlayer.requestStatsSnapshot(reason);
    }

    private void startPeriodicStats() {
        // Any queued snapshot is removed first, so only one periodic loop runs.
        stopPeriodicStats();
        mainHandler.postDelayed(statsSnapshotRunnable, STATS_SNAPSHOT_INTERVAL_MS);
        appendDiagnostic("periodic_stats_started=true interval_ms=5000");
    }

    private void stopPeriodicStats() {
        mainHandler.removeCallbacks(statsSnapshotRunnable);
        // Only removes the queued snapshot; the branches below just log which state was active.
        if (nativePlaybackActive) {
            appendDiagnostic("periodic_stats_stopped_native_playback_active_keep_awake_preserved=true");
            return;
        }
        if (currentStreamSessionUuid == null || currentStreamSessionUuid.trim().isEmpty()) {
            appendDiagnostic("periodic_stats_stopped_no_webrtc_stream_no_native_playback=true");
        }
    }

    /**
     * Beyond timings, this also clears the poll count, the offer and answer flags and
     * stopRequested, so each new start begins a fresh signaling cycle.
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

    private void flowTrace(String message) {
        if (!canonicalPlaybackMode) {
            return;
        }
        // Line breaks become underscores, so each trace stays one logcat line.
        String safe = message == null ? "" : message.replace('\n', '_').replace('\r', '_');
        Log.i(FLOW_LOG_TAG, safe);
    }

    private void logSafeStats(String statsReport) {
        if (!canonicalPlaybackMode) {
            return;
        }
        if (statsReport == null || statsReport.trim().isEmpty()) {
            return;
        }
        // Only candidate-pair, transport and object-count lines are logged; all other report lines
        // are dropped.
        String[] lines = statsReport.split("\n");
        for (String line : lines) {
            String clean = line == null ? "" : line.trim();
            if (clean.startsWith("stats candidate_pair") ||
                    clean.startsWith("stats transport") ||
                    clean.startsWith("stats_objects_total=") ||
                    clean.startsWith("stats_objects_reported=")) {
                Log.i(STATS_LOG_TAG, clean);
            }
        }
    }

    private String safePublicChannelLabel() {
        // Keeps digits and dots in the number; other name characters become "_", and the name is
        // capped at 48. For example, "7.1" and "News & Weather" give "7.1_News _ Weather".
        String number = channelNumber == null ? "" : channelNumber.trim().replaceAll("[^0-9.]", "");
        String name = channelName == null ? "" : channelName.trim().replaceAll("[^A-Za-z0-9 !._-]", "_");
        if (name.length() > 48) {
            name = name.substring(0, 48);
        }
        return (number + "_" + name).trim();
    }

    /**
     * Blank input gives "unspecified"; other characters outside letters, digits, "_", "." and "-"
     * become "_", so "android back" gives "android_back".
     */
    private String safeReason(String reason) {
        if (reason == null || reason.trim().isEmpty()) {
            return "unspecified";
        }
        return reason.trim().replaceAll("[^A-Za-z0-9_.-]", "_");
    }

    private long nowMs() {
        // elapsedRealtime keeps counting through deep sleep and is not changed by wall-clock
        // changes, so the timing differences stay valid.
        return SystemClock.elapsedRealtime();
    }

    private void appendTiming(String key, long startMs, long endMs) {
        if (key == null || key.trim().isEmpty()) {
            return;
        }
        // A zero start or end, or an end before the start, prints UNAVAILABLE. For example, start
        // 1000 and end 1450 prints 450.
        if (startMs <= 0L || endMs <= 0L || endMs < startMs) {
            appendDiagnostic(key + "=UNAVAILABLE");
            return;
        }
        appendDiagnostic(key + "=" + (endMs - startMs));
    }

    private String displayChannel() {
        // With no channel number only the name is shown, for example "Channel".
        if (channelNumber == null || channelNumber.trim().isEmpty()) return channelName;
        return channelNumber + " " + channelName;
    }

    private String stringExtra(String key, String fallback) {
        String value = getIntent().getStringExtra(key);
        // Blank extras count as missing and get the fallback.
        return value == null || value.trim().isEmpty() ? fallback : value;
    }

    private String valueOrNull(String value) {
        // Blank or null becomes "NULL"; other text is trimmed.
        return value == null || value.trim().isEmpty() ? "NULL" : value.trim();
    }

    private void appendDiagnosticFromAnyThread(final String line) {
        if (canonicalPlaybackMode && !diagnosticsVisible) {
            return;
        }
        // On the main thread it appends at once; from any other thread it posts to mainHandler, so
        // the buffer and views are only touched on the main thread.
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

    private void appendDiagnostic(String line) {
        if (canonicalPlaybackMode && !diagnosticsVisible) {
            return;
        }
        // In device mode lines are stored even while the panel is hidden; the view is refreshed
        // only while the panel is visible.
        diagnostics.append(line == null ? "" : line).append('\n');
        trimDiagnosticsBuffer();
        if (!diagnosticsVisible || diagnosticsTextView == null || diagnosticsScrollView == null ||
                diagnosticsScrollView.getVisibility() != View.VISIBLE) {
            return;
        }
        diagnosticsTextView.setText(diagnostics.toString());
        // Scrolling is posted so it runs after the new text is laid out.
        diagnosticsScrollView.post(() -> diagnosticsScrollView.fullScroll(View.FOCUS_DOWN));
    }

    private void trimDiagnosticsBuffer() {
        if (diagnostics.length() <= MAX_DIAGNOSTIC_CHARS) {
            return;
        }
        // For example, length 33000 gives desiredTrim 8424. Deleting through the first newline at
        // or after that index leaves at most 24576 characters and starts the buffer on a whole
        // line.
        int desiredTrim = diagnostics.length() - DIAGNOSTIC_TRIM_TARGET_CHARS;
        int lineBreak = diagnostics.indexOf("\n", Math.max(0, desiredTrim));
        // With no later newline, or one that is the last character, the cut is made at the exact
        // index instead.
        if (lineBreak < 0 || lineBreak + 1 >= diagnostics.length()) {
            diagnostics.delete(0, Math.max(0, desiredTrim));
        } else {
            diagnostics.delete(0, lineBreak + 1);
        }
    }

    private void detachDiagnosticsUiForExit() {
        diagnosticsVisible = false;
        if (diagnosticsScrollView != null) {
            diagnosticsScrollView.setVisibility(View.GONE);
        }
        if (diagnosticsTextView != null) {
            diagnosticsTextView.setText("");
        }
        // Clearing the buffer at exit means nothing from this session can be copied or shared
        // afterwards.
        diagnostics.setLength(0);
    }
}
