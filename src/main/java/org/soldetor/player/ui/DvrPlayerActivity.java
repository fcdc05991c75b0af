/*
 * Plays one DVR recording on Android TV. It asks the server API for a stream session, sets up a
 * WebRTC data channel through polled signaling, and writes the MPEG-TS chunks that arrive on that
 * channel into a local loopback server, which a libVLC player reads by URI. Control runs from
 * onCreate to requestDvrPlayback, then through the local offer, sendDvrOffer and pollSignalingOnce
 * until an answer is applied; chunk callbacks then start the decoder once enough bytes have
 * arrived. A seek rebuilds the whole transport at the new start position inside the same activity,
 * while a decoder stall replaces only the VLC player on the existing loopback stream. The flags
 * destroyed, leaving, controlSeekInProgress and recoveryInProgress gate nearly every callback.
 * Resources are detached from their fields before background threads release them, and the
 * on-screen controls live in a separate Dialog window that key handling reveals, refreshes or
 * hides.
 */
package org.soldetor.player.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.util.Locale;

import org.soldetor.player.R;
import org.soldetor.player.api.ApiCallback;
import org.soldetor.player.api.SoldeTorApiClient;
import org.soldetor.player.nativeplayer.DataChannelLoopbackTsServer;
import org.soldetor.player.nativeplayer.VlcPassThroughPlayer;
import org.soldetor.player.util.AppPrefs;
import org.soldetor.player.util.TvExitTraceStore;
import org.soldetor.player.webrtc.WebRtcPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;
import org.webrtc.IceCandidate;
import org.webrtc.SurfaceViewRenderer;

/**
 * The release threads started in this class work only on references captured before the matching
 * fields are cleared. Any follow-up that touches views or replaces a player is posted back through
 * mainHandler.
 */
public final class DvrPlayerActivity extends Activity {
    /**
     * Every recovery, seek and overlay trace is written under this tag as key=value flags, and the
     * flags state which identifiers or contents were left out of the line.
     */
    private static final String DVR_RECOVERY_LOG_TAG = "SoldeTorDvrRecovery";
    /**
     * The public extras are read once in onCreate. The device id must be positive, and the
     * recording UUID, after trimming and lowercasing, must be exactly 32 hex characters, or the
     * activity only shows an error.
     */
    public static final String EXTRA_DEVICE_ID = "org.soldetor.player.extra.DVR_DEVICE_ID";
    public static final String EXTRA_RECORDING_UUID = "org.soldetor.player.extra.DVR_RECORDING_UUID";
    public static final String EXTRA_RECORDING_TITLE = "org.soldetor.player.extra.DVR_RECORDING_TITLE";
    public static final String EXTRA_RECORDING_DURATION_SECONDS = "org.soldetor.player.extra.DVR_RECORDING_DURATION_SECONDS";
    /**
     * These private extras let the activity start at a given recording offset and record an
     * attempt count; both are clamped to zero or more when read.
     */
    private static final String EXTRA_RECOVERY_START_SECONDS = "org.soldetor.player.extra.DVR_RECOVERY_START_SECONDS";
    private static final String EXTRA_RECOVERY_ATTEMPT = "org.soldetor.player.extra.DVR_RECOVERY_ATTEMPT";
    /**
     * Each pollSignalingOnce call counts toward this limit, including calls that follow a failed
     * request. With the 2 s delay, the 46th call fails playback after at least about 90 s without
     * an answer.
     */
    private static final int MAX_SIGNALING_POLLS = 45;
    /**
     * This is the time allowed between applying the remote answer and the decoder reporting
     * vlc_playing. It is armed in pollSignalingOnce and cancelled in handleVlcState, on seek, on
     * failure and on exit.
     */
    private static final long POST_ANSWER_PLAYBACK_TIMEOUT_MS = 120_000L;
    private static final long SIGNALING_POLL_DELAY_MS = 2_000L;
    /**
     * This must match the threshold_bytes value in the seek log line.
     */
    private static final long DVR_PLAYBACK_START_BYTES = 512L * 1024L;
    /**
     * The skip length is shared by the rewind and forward buttons and the media rewind and
     * fast-forward keys; for example, a position of 2:10 rewinds to 1:40.
     */
    private static final long DVR_SKIP_SECONDS = 30L;
    /**
     * The progress tick reschedules itself at this interval for as long as vlcStarted holds.
     */
    private static final long DVR_PROGRESS_UPDATE_INTERVAL_MS = 1_000L;

    /**
     * Every timer in this class is posted here, and background threads post back here, so the
     * state changes after a release run on the main looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private View playerRoot;
    private View playbackHeader;
    private View playbackControls;
    private SurfaceViewRenderer remoteRenderer;
    private WebRtcPlayer webRtcPlayer;
    private TextView titleTextView;
    private TextView statusTextView;
    private TextView elapsedTextView;
    private TextView totalTextView;
    private ProgressBar playbackProgressBar;
    private ImageButton rewindButton;
    private ImageButton playPauseButton;
    private ImageButton forwardButton;
    /**
     * This is true from showPlaybackOverlay until dismissPlaybackOverlay. It decides whether Back
     * closes the overlay or leaves the player, and whether the hide timer may run.
     */
    private boolean overlayVisible;
    /**
     * The Runnables are held as fields so that each one is always the same object, which lets
     * removeCallbacks cancel a pending post before a new one is scheduled.
     */
    private final Runnable signalingPollRunnable = this::pollSignalingOnce;
    private final Runnable postAnswerPlaybackTimeoutRunnable = this::onPostAnswerPlaybackTimeout;

    private SoldeTorApiClient api;
    /**
     * Once set, signaling polls stop and further poll results are ignored. It is reset when a seek
     * starts a new session.
     */
    private boolean answerApplied;
    /**
     * Set at the start of onDestroy. Async callbacks and posted work check it and return early
     * instead of touching released resources.
     */
    private boolean destroyed;
    /**
     * Set once by leaveDvrPlayer, which uses it to make the exit idempotent. Callbacks treat it
     * like destroyed.
     */
    private boolean leaving;
    /**
     * The counter is reset to zero when the server accepts an offer and when a seek starts, so
     * each offer gets the full poll budget.
     */
    private int signalingPollCount;
    private long deviceId;
    private String recordingUuid = "";
    private String recordingTitle = "";
    /**
     * An empty value means there is no live server session. It is cleared whenever resources are
     * detached, so only the captured copy is ended.
     */
    private String streamSessionUuid = "";
    /**
     * The timeout Runnable checks this flag as well, so a post that is already queued when the
     * timer is cancelled still does nothing.
     */
    private boolean postAnswerPlaybackPending;

    /**
     * The stall restart budget covers the time between seeks, because only
     * restartDvrForControlSeek resets localDecoderRestartAttempts; the fourth stall after a seek
     * fails playback.
     */
    private static final int MAX_DVR_LOCAL_DECODER_RESTART_ATTEMPTS = 3;
    private static final long DVR_LOCAL_DECODER_RESTART_DELAY_MS = 250L;

    private int recoveryAttempt;
    /**
     * True from a detected stall until the replacement decoder reports vlc_playing. While it is
     * set, seeks, pause toggles and further stall handling are refused.
     */
    private boolean recoveryInProgress;

    private int localDecoderRestartAttempts;
    /**
     * This is the recording offset in seconds sent with each offer. A seek overwrites it with the
     * clamped target before the new offer is made.
     */
    private long dvrStartSeconds;
    private long recordingDurationSeconds;
    /**
     * A value of -1 means the current decoder's clock origin is not yet latched. It is reset
     * whenever a decoder starts or is replaced, and set by the first progress tick.
     */
    private long vlcClockOriginMs = -1L;
    /**
     * True once a decoder has been told to play the loopback URI. Progress ticks, seeks and pause
     * toggles all require it, and a seek clears it so the replacement data can start a new
     * decoder.
     */
    private boolean vlcStarted;
    /**
     * Mirrors the user's pause state for the overlay: while paused, the auto-hide timer is not
     * armed and hidePlaybackOverlay returns without dismissing.
     */
    private boolean dvrPlaybackPaused;
    private final Runnable playbackProgressRunnable = this::updatePlaybackProgress;
    private VLCVideoLayout nativeVlcVideoLayout;
    private DataChannelLoopbackTsServer loopbackServer;
    private VlcPassThroughPlayer vlcPlayer;
    private final Runnable hideOverlayRunnable = this::hidePlaybackOverlay;
    private static final long DVR_OVERLAY_HIDE_DELAY_MS = 4_000L;
    /**
     * This is the absolute recording second at which the current decoder's clock origin sits. It
     * is set to the seek target and advanced by the stalled decoder's elapsed time during stall
     * recovery.
     */
    private long playbackTimelineBaseSeconds;
    /**
     * Carries a pause across a seek. It is captured when the seek begins and re-applied when the
     * new decoder reports vlc_playing; an explicit pause, resume or failure clears it.
     */
    private boolean restorePauseAfterSeek;
    /**
     * The seek runs in phases. controlSeekInProgress covers the whole seek,
     * controlSeekNeedsDecoderSwap means the frozen decoder has not been replaced yet, and
     * controlSeekDecoderSwapInProgress covers its background release.
     */
    private boolean controlSeekInProgress;
    private boolean controlSeekNeedsDecoderSwap;
    private boolean controlSeekDecoderSwapInProgress;
    /**
     * Each of these log-once flags is cleared at the start of every seek, so each trace event is
     * written at most once per seek.
     */
    private boolean controlSeekFirstDataLogged;
    private boolean controlSeekPlaybackThresholdLogged;
    /**
     * Set only after the replacement transport has been built. Offer, ICE and first-data traces
     * are gated on it, so events from a transport that is still shutting down are not counted.
     */
    private boolean controlSeekReplacementTransportActive;
    private boolean controlSeekFirstIceCandidateLogged;
    private boolean controlSeekHostIceCandidateLogged;
    private boolean controlSeekSrflxIceCandidateLogged;
    private boolean controlSeekRelayIceCandidateLogged;
    private boolean controlSeekOfferTimeoutLogged;
    private boolean controlSeekIceCompleteLogged;
    /**
     * Holds the D-pad key whose press revealed the hidden overlay, so that key's repeats and
     * release are swallowed; 0 means no key is being held back.
     */
    private int overlayRevealConsumedKeyCode = 0;
    /**
     * A separate Dialog window holds the header and controls above the video surface;
     * initializePlaybackOverlayWindow creates it once.
     */
    private Dialog playbackOverlayDialog;

    private OnBackInvokedCallback systemBackInvokedCallback;

    /**
     * Prevents the API 33 back callback from being registered twice and makes
     * unregisterSystemBackHandler a no-op when nothing was registered.
     */
    private boolean systemBackInvokedCallbackRegistered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dvr_player);
        playerRoot = findViewById(R.id.dvrPlayerRoot);
        playbackHeader = findViewById(R.id.dvrPlaybackHeader);
        playbackControls = findViewById(R.id.dvrPlaybackControls);
        playerRoot.requestFocus();
        // The screen stays awake during playback; failure, the end of the recording and exit clear
        // this flag again.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        remoteRenderer = findViewById(R.id.dvrRemoteRenderer);
        nativeVlcVideoLayout = findViewById(R.id.dvrNativeVlcVideoLayout);
        titleTextView = findViewById(R.id.dvrPlayerTitleTextView);
        statusTextView = findViewById(R.id.dvrPlayerStatusTextView);
        elapsedTextView = findViewById(R.id.dvrPlayerElapsedTextView);
        totalTextView = findViewById(R.id.dvrPlayerTotalTextView);
        playbackProgressBar = findViewById(R.id.dvrPlayerProgressBar);
        rewindButton = findViewById(R.id.dvrRewindButton);
        playPauseButton = findViewById(R.id.dvrPlayPauseButton);
        forwardButton = findViewById(R.id.dvrForwardButton);
        // The focus visuals are installed before the buttons are disabled, so
        // setPlaybackControlsEnabled can restyle them; they stay disabled until the decoder first
        // reports vlc_playing.
        installPlaybackButtonFocus(rewindButton, "Rewind 30 seconds");
        installPlaybackButtonFocus(playPauseButton, "Pause or resume");
        installPlaybackButtonFocus(forwardButton, "Forward 30 seconds");
        setPlaybackControlsEnabled(false);
        rewindButton.setOnClickListener(view -> seekRelative(-DVR_SKIP_SECONDS));
        playPauseButton.setOnClickListener(view -> togglePauseResume());
        forwardButton.setOnClickListener(view -> seekRelative(DVR_SKIP_SECONDS));
        Intent incoming = getIntent();
        // With no intent, the id becomes 0 and the UUID becomes empty, and both are rejected by
        // the validation below.
        deviceId = incoming == null ? 0L : incoming.getLongExtra(EXTRA_DEVICE_ID, 0L);
        // Lowercasing lets an uppercase hex UUID pass the lowercase-only pattern below; a dashed
        // 36-character UUID still fails it.
        recordingUuid = clean(incoming == null ? "" : incoming.getStringExtra(EXTRA_RECORDING_UUID)).toLowerCase(Locale.US);
        recordingTitle = clean(incoming == null ? "" : incoming.getStringExtra(EXTRA_RECORDING_TITLE));
        // A negative or missing duration becomes 0, which the rest of the class treats as unknown:
        // no progress bar position, no seek cap, and "--:--" as the total.
        recordingDurationSeconds = Math.max(0L, incoming == null ? 0L : incoming.getLongExtra(EXTRA_RECORDING_DURATION_SECONDS, 0L));
        dvrStartSeconds = Math.max(0L, incoming == null ? 0L : incoming.getLongExtra(EXTRA_RECOVERY_START_SECONDS, 0L));
        playbackTimelineBaseSeconds = dvrStartSeconds;
        recoveryAttempt = Math.max(0, incoming == null ? 0 : incoming.getIntExtra(EXTRA_RECOVERY_ATTEMPT, 0));
        if (recordingTitle.isEmpty()) {
            recordingTitle = "DVR recording";
        }
        titleTextView.setText(recordingTitle);
        // This must run after the duration and start position are read, since it derives the bar
        // maximum and the first elapsed text from them.
        initializePlaybackControls();
        // The overlay window takes the header and controls out of the activity layout, so this
        // must run after their views are found.
        initializePlaybackOverlayWindow();
        registerSystemBackHandler();
        if (deviceId <= 0L || !recordingUuid.matches("^[0-9a-f]{32}$")) {
            showFailure("This recording could not be opened.");
            return;
        }
        if (!AppPrefs.hasSessionMarker(this) || AppPrefs.isMockMode(this)) {
            showFailure("A real SoldeTor login is required for DVR playback.");
            return;
        }
        api = new SoldeTorApiClient(
                AppPrefs.getServerUrl(this),
                AppPrefs.getSessionMarker(this)
        );
        // The loopback server gets a message sink that does nothing and the lossless backpressure
        // mode. If it cannot start, no player or WebRTC object is created.
        loopbackServer = new DataChannelLoopbackTsServer(message -> {
        }, DataChannelLoopbackTsServer.BufferMode.DVR_LOSSLESS_BACKPRESSURE);
        if (!loopbackServer.start()) {
            showFailure("The local DVR playback path could not be started.");
            return;
        }
        // The VLC player is created before the WebRTC transport, because chunk callbacks post
        // startVlcPlayback and it returns early while vlcPlayer is null.
        initializeDvrVlcPlayer();
        webRtcPlayer = new WebRtcPlayer(this);
        // callbackOwner pins this transport instance, so its listener can tell when webRtcPlayer
        // has since been replaced by a seek or cleared by failure or exit.
        WebRtcPlayer callbackOwner = webRtcPlayer;
        webRtcPlayer.initialize(
                remoteRenderer,
                new WebRtcPlayer.Listener() {
                    @Override
                    public void onDiagnostic(String line) {
                        handleControlSeekWebRtcDiagnostic(line);
                    }

                    @Override
                    public void onConnectionStateChanged(String state) {
                    }

                    @Override
                    public void onRemoteVideoTrack() {
                    }

                    @Override
                    public void onRemoteDescriptionSet() {
                    }

                    @Override
                    public void onFirstFrameRendered() {
                    }

                    @Override
                    public void onStatsReport(String statsSummary) {
                    }

                    @Override
                    public void onLocalOfferCreated(String localDescription) {
                        if (controlSeekInProgress) {
                            Log.i(DVR_RECOVERY_LOG_TAG, "dvr_control_seek_offer_ready=true sdp_printed=false");
                        }
                        // A new local offer is always forwarded. During a seek it also writes the
                        // offer-ready trace; sendDvrOffer itself drops the offer if no session has
                        // been authorized yet.
                        sendDvrOffer(localDescription);
                    }

                    @Override
                    public void onLocalIceCandidate(IceCandidate candidate) {
                        markControlSeekIceCandidate(candidate);
                    }

                    @Override
                    public void onDataChannelState(String state) {
                    }

                    @Override
                    public void onDataChannelMessage(String message) {
                    }

                    @Override
                    public void onDataChannelFileTransferEvent(String message) {
                        // Messages from a transport that is no longer the active one are ignored
                        // here, so a retired transport cannot fail a seek that has already moved
                        // on.
                        if (destroyed || leaving || callbackOwner != webRtcPlayer || message == null) {
                            return;
                        }
                        // Only this fixed marker in the transfer event fails playback. Any other
                        // file-transfer event is ignored.
                        if (message.contains("known_message=pi_live_abort_phase22_7a")) {
                            Log.w(
                                    DVR_RECOVERY_LOG_TAG,
                                    "dvr_worker_abort_received=true active_transport=true recording_contents_printed=false stream_identifiers_printed=false"
                            );
                            failActivePlayback("The DVR device could not open this recording. Press Back to return to My DVR.");
                        }
                    }

                    @Override
                    public void onDataChannelMpegTsSampleComplete(File file, long bytes, int chunks) {
                    }

                    @Override
                    public void onDataChannelMpegTsLiveProgress(File file, long bytes, int chunks, boolean endSeen) {
                        if (destroyed || leaving) {
                            return;
                        }
                        // Outside a seek, any byte at all is enough to start the decoder, while a
                        // seek waits for the full 512 KiB threshold before the replacement decoder
                        // starts.
                        boolean enoughPlaybackData = controlSeekInProgress
                                ? bytes >= DVR_PLAYBACK_START_BYTES
                                : bytes > 0L;
                        if ((!vlcStarted && enoughPlaybackData) || endSeen) {
                            if (!vlcStarted && enoughPlaybackData) {
                                // The start is posted to the main looper. Several chunks can post
                                // before the first post runs, and startVlcPlayback's vlcStarted
                                // check drops the extra posts.
                                mainHandler.post(() -> startVlcPlayback());
                            }
                            // When the sender reports the end of the stream, the loopback server
                            // is told that no more data follows, whether or not the decoder has
                            // started.
                            if (endSeen && loopbackServer != null) {
                                loopbackServer.markEnd();
                            }
                        }
                    }

                    @Override
                    public void onDataChannelMpegTsLiveChunk(byte[] data, long totalBytes, int chunks) {
                        if (destroyed || leaving || data == null || data.length == 0) {
                            return;
                        }
                        // The field is read once into a local, so a concurrent seek or cleanup
                        // that nulls it cannot change the reference between the running check and
                        // offerChunk.
                        DataChannelLoopbackTsServer localLoopback = loopbackServer;
                        if (localLoopback != null && localLoopback.isRunning()) {
                            localLoopback.offerChunk(data);
                            // The first-data and threshold traces are written only for the
                            // replacement transport of an active seek, and each only once per
                            // seek.
                            if (controlSeekInProgress && controlSeekReplacementTransportActive) {
                                if (!controlSeekFirstDataLogged && totalBytes > 0L) {
                                    controlSeekFirstDataLogged = true;
                                    Log.i(DVR_RECOVERY_LOG_TAG, "dvr_control_seek_first_data=true byte_count_printed=false");
                                }
                                if (!controlSeekPlaybackThresholdLogged && totalBytes >= DVR_PLAYBACK_START_BYTES) {
                                    controlSeekPlaybackThresholdLogged = true;
                                    Log.i(DVR_RECOVERY_LOG_TAG, "dvr_control_seek_playback_threshold=true threshold_bytes=524288");
                                }
                            }
                            // At 524288 cumulative bytes (512 × 1024) the decoder start is
                            // requested, even if the progress callback has not triggered it yet.
                            if (!vlcStarted && totalBytes >= DVR_PLAYBACK_START_BYTES) {
                                mainHandler.post(() -> startVlcPlayback());
                            }
                        }
                    }
                }
        );
        setStatus("Authorizing private DVR playback...");
        // This starts the chain: the session result triggers the local offer, the offer callback
        // sends it, and a successful send starts signaling polls.
        requestDvrPlayback();
    }

    /**
     * Builds the seek replacement: a new loopback server and a new WebRTC player whose listener
     * behaves like the one in onCreate, except that no renderer is attached. It returns false,
     * with loopbackServer left null, when the server cannot start, and in that case no WebRTC
     * object is created.
     */
    private boolean initializeSeekTransportResources(WebRtcPlayer reusableWebRtc) {
        loopbackServer = new DataChannelLoopbackTsServer(
                message -> {
                },
                DataChannelLoopbackTsServer.BufferMode.DVR_LOSSLESS_BACKPRESSURE
        );
        if (!loopbackServer.start()) {
            loopbackServer = null;
            return false;
        }
        // The field is assigned before initialize, so the captured callbackOwner already matches
        // webRtcPlayer when the first callbacks arrive.
        webRtcPlayer = new WebRtcPlayer(this);
        WebRtcPlayer callbackOwner = webRtcPlayer;
        webRtcPlayer.initialize(
                null,
                new WebRtcPlayer.Listener() {
                    @Override
                    public void onDiagnostic(String line) {
                        handleControlSeekWebRtcDiagnostic(line);
                    }

                    @Override
                    public void onConnectionStateChanged(String state) {
                    }

                    @Override
                    public void onRemoteVideoTrack() {
                    }

                    @Override
                    public void onRemoteDescriptionSet() {
                    }

                    @Override
                    public void onFirstFrameRendered() {
                    }

                    @Override
                    public void onStatsReport(String statsSummary) {
                    }

                    @Override
                    public void onLocalOfferCreated(String localDescription) {
                        if (controlSeekInProgress) {
                            Log.i(DVR_RECOVERY_LOG_TAG, "dvr_control_seek_offer_ready=true sdp_printed=false");
                        }
                        sendDvrOffer(localDescription);
                    }

                    @Override
                    public void onLocalIceCandidate(IceCandidate candidate) {
                        markControlSeekIceCandidate(candidate);
                    }

                    @Override
                    public void onDataChannelState(String state) {
                    }

                    @Override
                    public void onDataChannelMessage(String message) {
                    }

                    @Override
                    public void onDataChannelFileTransferEvent(String message) {
                        if (destroyed || leaving || callbackOwner != webRtcPlayer || message == null) {
                            return;
                        }
                        if (message.contains("known_message=pi_live_abort_phase22_7a")) {
                            Log.w(
                                    DVR_RECOVERY_LOG_TAG,
                                    "dvr_worker_abort_received=true active_transport=true recording_contents_printed=false stream_identifiers_printed=false"
                            );
                            failActivePlayback("The DVR device could not open this recording. Press Back to return to My DVR.");
                        }
                    }

                    @Override
                    public void onDataChannelMpegTsSampleComplete(File file, long bytes, int chunks) {
                    }

                    @Override
                    public void onDataChannelMpegTsLiveProgress(File file, long bytes, int chunks, boolean endSeen) {
                        if (destroyed || leaving) {
                            return;
                        }
                        boolean enoughPlaybackData = controlSeekInProgress
                                ? bytes >= DVR_PLAYBACK_START_BYTES
                                : bytes > 0L;
                        if ((!vlcStarted && enoughPlaybackData) || endSeen) {
                            if (!vlcStarted && enoughPlaybackData) {
                                mainHandler.post(() -> startVlcPlayback());
                            }
                            if (endSeen && loopbackServer != null) {
                                loopbackServer.markEnd();
                            }
                        }
                    }

                    @Override
                    public void onDataChannelMpegTsLiveChunk(byte[] data, long totalBytes, int chunks) {
                        if (destroyed || leaving || data == null || data.length == 0) {
                            return;
                        }
                        DataChannelLoopbackTsServer localLoopback = loopbackServer;
                        if (localLoopback != null && localLoopback.isRunning()) {
                            localLoopback.offerChunk(data);
                            if (controlSeekInProgress && controlSeekReplacementTransportActive) {
                                if (!controlSeekFirstDataLogged && totalBytes > 0L) {
                                    controlSeekFirstDataLogged = true;
                                    Log.i(DVR_RECOVERY_LOG_TAG, "dvr_control_seek_first_data=true byte_count_printed=false");
                                }
                                if (!controlSeekPlaybackThresholdLogged && totalBytes >= DVR_PLAYBACK_START_BYTES) {
                                    controlSeekPlaybackThresholdLogged = true;
                                    Log.i(DVR_RECOVERY_LOG_TAG, "dvr_control_seek_playback_threshold=true threshold_bytes=524288");
                                }
                            }
                            if (!vlcStarted && totalBytes >= DVR_PLAYBACK_START_BYTES) {
                                mainHandler.post(() -> startVlcPlayback());
                            }
                        }
                    }
                }
        );
        // Each seek builds a fresh WebRTC transport instead of reusing the retired one.
        Log.i(
                DVR_RECOVERY_LOG_TAG,
                "dvr_control_seek_webrtc_reused=false factory_recreated=true renderer_reinitialized=false"
        );
        return true;
    }

    /**
     * Creates a player bound to the native video layout and routes its state and stall callbacks
     * into handleVlcState and handleDvrVideoStallDetected. It is used at start-up, after a seek
     * decoder swap, and for stall recovery, and the field is assigned only after initializeDvr
     * returns.
     */
    private void initializeDvrVlcPlayer() {
        VlcPassThroughPlayer replacement = new VlcPassThroughPlayer(this);
        replacement.initializeDvr(nativeVlcVideoLayout, new VlcPassThroughPlayer.Listener() {
            @Override
            public void onDiagnostic(String line) {
            }

            @Override
            public void onNativePlayerState(String state) {
                handleVlcState(state);
            }

            @Override
            public void onDvrVideoStallDetected(long playerTimeMs) {
                handleDvrVideoStallDetected(playerTimeMs);
            }
        });
        vlcPlayer = replacement;
    }

    /**
     * Asks the server to authorize playback of this recording on this device. It runs once from
     * onCreate and again for every seek, using the device id as a decimal string.
     */
    private void requestDvrPlayback() {
        if (api == null || destroyed || leaving) {
            return;
        }
        api.requestDvrPlayback(
                Long.toString(deviceId),
                recordingUuid,
                new ApiCallback<SoldeTorApiClient.StreamSessionResult>() {
                    @Override
                    public void onSuccess(SoldeTorApiClient.StreamSessionResult result) {
                        if (destroyed || leaving) {
                            // If the activity is gone or leaving when authorization returns, the
                            // new session is ended on the server instead of being left open.
                            endUnexpectedSession(result);
                            return;
                        }
                        if (result == null || clean(result.streamSessionUuid).isEmpty()) {
                            showFailure("The DVR playback session could not be created.");
                            return;
                        }
                        // The trimmed UUID becomes the live session; the empty check above
                        // compared a trimmed copy, so a whitespace-only id is rejected.
                        streamSessionUuid = result.streamSessionUuid.trim();
                        if (controlSeekInProgress) {
                            Log.i(DVR_RECOVERY_LOG_TAG, "dvr_control_seek_session_authorized=true session_uuid_printed=false");
                        } else {
                            setStatus("Connecting to your DVR...");
                        }
                        // The offer is created only after the session exists, because sendDvrOffer
                        // drops offers while streamSessionUuid is empty.
                        webRtcPlayer.createControlledDvrDataChannelOffer();
                    }

                    @Override
                    public void onError(String message) {
                        if (!destroyed && !leaving) {
                            // Authorization errors fail playback only while the activity is
                            // active; a late error after exit is dropped.
                            failActivePlayback("This recording is not currently available for playback.");
                        }
                    }
                }
        );
    }

    /**
     * Ends a session that was authorized after the user left. The callback that receives the
     * result is ignored, and an empty id sends nothing.
     */
    private void endUnexpectedSession(SoldeTorApiClient.StreamSessionResult result) {
        if (api == null || result == null) {
            return;
        }
        String uuid = clean(result.streamSessionUuid);
        if (!uuid.isEmpty()) {
            api.endStream(uuid, "android_tv_dvr_stale_authorization", noOpStreamEndCallback());
        }
    }

    private void sendDvrOffer(String localDescription) {
        // The offer is dropped without a session, with blank SDP, or while the activity is ending;
        // no error is shown in those cases.
        if (api == null || destroyed || leaving || streamSessionUuid.isEmpty() || clean(localDescription).isEmpty()) {
            return;
        }
        if (!controlSeekInProgress) {
            setStatus("Starting recording...");
        }
        Log.i(
                DVR_RECOVERY_LOG_TAG,
                "dvr_offer_position=true seek_in_progress=" + controlSeekInProgress
                        + " offer_start_seconds=" + dvrStartSeconds
                        + " duration_seconds=" + recordingDurationSeconds
                        + " recording_identifiers_printed=false"
        );
        // The offer carries dvrStartSeconds, so the server side starts the recording at that
        // offset, for example 600 after a seek to 10:00.
        api.sendDvrOffer(
                streamSessionUuid,
                localDescription,
                dvrStartSeconds,
                new ApiCallback<SoldeTorApiClient.SignalingSendResult>() {
                    @Override
                    public void onSuccess(SoldeTorApiClient.SignalingSendResult result) {
                        if (destroyed || leaving) {
                            return;
                        }
                        // The server has accepted this offer, so the poll budget starts again for
                        // its answer.
                        signalingPollCount = 0;
                        if (controlSeekInProgress) {
                            Log.i(DVR_RECOVERY_LOG_TAG, "dvr_control_seek_offer_accepted=true");
                        }
                        // The first poll is posted with no delay; later polls are spaced by
                        // SIGNALING_POLL_DELAY_MS.
                        mainHandler.post(signalingPollRunnable);
                    }

                    @Override
                    public void onError(String message) {
                        if (!destroyed && !leaving) {
                            failActivePlayback("The DVR playback connection could not be started.");
                        }
                    }
                }
        );
    }

    private void armPostAnswerPlaybackTimeout() {
        // Removing any earlier post first keeps at most one timeout pending, so re-arming restarts
        // the 120 s window.
        mainHandler.removeCallbacks(postAnswerPlaybackTimeoutRunnable);
        postAnswerPlaybackPending = true;
        mainHandler.postDelayed(postAnswerPlaybackTimeoutRunnable, POST_ANSWER_PLAYBACK_TIMEOUT_MS);
    }

    private void cancelPostAnswerPlaybackTimeout() {
        postAnswerPlaybackPending = false;
        mainHandler.removeCallbacks(postAnswerPlaybackTimeoutRunnable);
    }

    /**
     * The timeout fails playback only if it is still pending and the activity is active; otherwise
     * it does nothing.
     */
    private void onPostAnswerPlaybackTimeout() {
        if (!postAnswerPlaybackPending || destroyed || leaving) {
            return;
        }
        postAnswerPlaybackPending = false;
        Log.w(
                DVR_RECOVERY_LOG_TAG,
                "dvr_post_answer_playback_timeout=true recording_contents_printed=false stream_identifiers_printed=false"
        );
        failActivePlayback("Recording playback timed out. Press Back to return to My DVR.");
    }

    private void pollSignalingOnce() {
        // Polling stops once an answer has been applied or the session is gone. This check also
        // drops polls that were queued before a seek cleared the session.
        if (destroyed || leaving || answerApplied || api == null || streamSessionUuid.isEmpty()) {
            return;
        }
        signalingPollCount++;
        // The count rises before the request is made, so both successful and failed requests use
        // up the 45-poll budget.
        if (signalingPollCount > MAX_SIGNALING_POLLS) {
            failActivePlayback("Timed out waiting for the DVR playback connection.");
            return;
        }
        api.pollSignaling(
                streamSessionUuid,
                new ApiCallback<SoldeTorApiClient.SignalingPollResult>() {
                    @Override
                    public void onSuccess(SoldeTorApiClient.SignalingPollResult result) {
                        if (destroyed || leaving || answerApplied || result == null) {
                            return;
                        }
                        // The terminal status is read now but acted on only after the messages, so
                        // a batch that carries an answer still applies it even if the session is
                        // marked ended.
                        boolean terminal = isTerminalStatus(result.sessionStatus);
                        for (SoldeTorApiClient.SignalingMessage message : result.messages) {
                            if (message == null) {
                                continue;
                            }
                            String type = clean(message.messageType).toLowerCase(Locale.US);
                            if ("ice_candidate".equals(type)) {
                                // The candidate fields accept both camelCase and snake_case keys,
                                // with sdpMid defaulting to "0" and the m-line index to 0; blank
                                // candidates are skipped.
                                String candidate = message.messagePayload.optString("candidate", "");
                                String sdpMid = message.messagePayload.optString(
                                        "sdpMid",
                                        message.messagePayload.optString("sdp_mid", "0")
                                );
                                int sdpMLineIndex = message.messagePayload.optInt(
                                        "sdpMLineIndex",
                                        message.messagePayload.optInt("sdp_mline_index", 0)
                                );
                                if (webRtcPlayer != null && !clean(candidate).isEmpty()) {
                                    webRtcPlayer.addRemoteIceCandidate(sdpMid, sdpMLineIndex, candidate);
                                }
                            } else if ("answer".equals(type)) {
                                String sdp = message.messagePayload.optString("sdp", "");
                                if (!clean(sdp).isEmpty() && webRtcPlayer != null) {
                                    // The flag is set before the answer is applied, which stops
                                    // any later poll from applying a second answer; the 120 s
                                    // playback timeout starts from this point.
                                    answerApplied = true;
                                    if (controlSeekInProgress) {
                                        Log.i(DVR_RECOVERY_LOG_TAG, "dvr_control_seek_answer_applied=true sdp_printed=false");
                                    }
                                    webRtcPlayer.applyRemoteAnswer(sdp);
                                    setStatus("Buffering recording...");
                                    armPostAnswerPlaybackTimeout();
                                }
                            } else if ("error".equals(type)
                                    || "stop".equals(type)) {
                                // An error or stop message fails playback at once, and any
                                // messages after it in the same batch are ignored.
                                failActivePlayback("The DVR stopped the playback session.");
                                return;
                            }
                        }
                        if (answerApplied) {
                            return;
                        }
                        if (terminal) {
                            failActivePlayback("The DVR playback session ended before video started.");
                            return;
                        }
                        // A session that is neither answered nor terminal is polled again after 2
                        // s.
                        mainHandler.postDelayed(signalingPollRunnable, SIGNALING_POLL_DELAY_MS);
                    }

                    @Override
                    public void onError(String message) {
                        if (!destroyed && !leaving && !answerApplied) {
                            // A failed request is retried after the same 2 s delay, unless an
                            // answer has already been applied.
                            mainHandler.postDelayed(signalingPollRunnable, SIGNALING_POLL_DELAY_MS);
                        }
                    }
                }
        );
    }

    private void startVlcPlayback() {
        // The vlcStarted check lets the duplicate posts queued by chunk callbacks return here, so
        // the decoder is started at most once per transport.
        if (destroyed || leaving || vlcStarted || vlcPlayer == null || loopbackServer == null) {
            return;
        }
        Uri playbackUri = loopbackServer.playbackUri();
        if (playbackUri == null) {
            failActivePlayback("The local DVR video path is unavailable.");
            return;
        }
        // During a seek the first start request goes to the decoder swap instead, and the swap
        // sets vlcStarted itself once the replacement player exists.
        if (controlSeekInProgress && controlSeekNeedsDecoderSwap) {
            // After a seek the frozen decoder is released off the UI thread and a fresh
            // decoder starts on the replacement data.
            beginControlSeekDecoderSwap(playbackUri);
            return;
        }
        // The clock origin is reset so the first progress tick latches this decoder's starting
        // time; the tick is scheduled with no delay.
        vlcStarted = true;
        vlcClockOriginMs = -1L;
        vlcPlayer.playSafeApprovedLoopbackDvrUri(playbackUri);
        schedulePlaybackProgressUpdate(0L);
    }

    /**
     * Runs once per seek, when the replacement data first crosses the start threshold. The old
     * player is released on a daemon thread, and a new player is then built and started on the
     * main thread with the same loopback URI.
     */
    private void beginControlSeekDecoderSwap(Uri playbackUri) {
        if (destroyed || leaving || !controlSeekInProgress || !controlSeekNeedsDecoderSwap
                || controlSeekDecoderSwapInProgress || playbackUri == null || vlcPlayer == null) {
            return;
        }
        // The frozen player is captured here and vlcPlayer cleared, so exit or failure cleanup
        // cannot release it a second time; vlcPlayer is replaced on the main thread after the
        // release finishes.
        VlcPassThroughPlayer frozenPlayer = vlcPlayer;
        vlcPlayer = null;
        controlSeekDecoderSwapInProgress = true;
        controlSeekNeedsDecoderSwap = false;
        // release() runs off the main thread, and any exception it throws is swallowed so the swap
        // continues.
        Thread release = new Thread(() -> {
            try {
                frozenPlayer.release();
            } catch (Exception ignored) {
            }
            mainHandler.post(() -> {
                // If the user left or the activity was destroyed during the release, no
                // replacement player is built; the frozen player has already been released by
                // then.
                if (destroyed || leaving) {
                    return;
                }
                vlcPlayer = null;
                initializeDvrVlcPlayer();
                VlcPassThroughPlayer replacement = vlcPlayer;
                if (replacement == null) {
                    controlSeekDecoderSwapInProgress = false;
                    failActivePlayback("The DVR seek could not resume video.");
                    return;
                }
                // The playing state and a fresh clock origin are set before play is requested, as
                // in startVlcPlayback.
                vlcStarted = true;
                vlcClockOriginMs = -1L;
                controlSeekDecoderSwapInProgress = false;
                Log.i(
                        DVR_RECOVERY_LOG_TAG,
                        "dvr_control_seek_decoder_swap=true replacement_data_ready=true same_activity=true"
                );
                replacement.playSafeApprovedLoopbackDvrUri(playbackUri);
                schedulePlaybackProgressUpdate(0L);
            });
        }, "lts-dvr-control-seek-decoder-swap");
        // As a daemon thread, the release does not keep the process alive if the app exits while
        // it is running.
        release.setDaemon(true);
        release.start();
    }

    /**
     * Maps decoder state strings, trimmed and case-insensitive, onto the UI and the recovery and
     * seek state machines; states that are not listed are ignored.
     */
    private void handleVlcState(String state) {
        if (destroyed || leaving) {
            return;
        }
        String safeState = clean(state).toLowerCase(Locale.US);
        if ("vlc_playing".equals(safeState)) {
            // The post-answer timeout is cancelled only once a decoder was actually started for
            // the current transport.
            if (vlcStarted) {
                cancelPostAnswerPlaybackTimeout();
            }
            // vlc_playing is what ends a stall recovery, which re-enables seeking and pausing.
            if (recoveryInProgress) {
                recoveryInProgress = false;
                Log.i(
                        DVR_RECOVERY_LOG_TAG,
                        "local_decoder_restart_playing=true attempt="
                                + localDecoderRestartAttempts
                                + " full_stream_reconnect=false seek_jump=false"
                );
            }
            // The status line is hidden once video is playing; later failures or seeks show it
            // again through setStatus.
            statusTextView.setVisibility(View.GONE);
            if (controlSeekInProgress) {
                controlSeekInProgress = false;
                controlSeekNeedsDecoderSwap = false;
                controlSeekDecoderSwapInProgress = false;
                controlSeekReplacementTransportActive = false;
                Log.i(DVR_RECOVERY_LOG_TAG, "dvr_control_seek_playing=true same_activity=true target_printed=false");
            }
            // A pause captured when a seek began is re-applied here. If the user was paused at
            // 5:00 and skipped forward, the new decoder starts, is paused again, and the overlay
            // stays up at 5:30.
            dvrPlaybackPaused = restorePauseAfterSeek;
            playPauseButton.setImageResource(dvrPlaybackPaused
                    ? android.R.drawable.ic_media_play
                    : android.R.drawable.ic_media_pause);
            setPlaybackControlsEnabled(true);
            if (dvrPlaybackPaused) {
                if (vlcPlayer != null) {
                    vlcPlayer.pauseDvrPlayback();
                }
                showPlaybackOverlay();
            } else if (overlayVisible) {
                showPlaybackOverlay();
            }
            schedulePlaybackProgressUpdate(0L);
        } else if ("vlc_paused".equals(safeState)) {
            if (controlSeekInProgress) {
                // A paused decoder is expected while a seek is in progress; it must not
                // end the seek or show a pause state.
                return;
            }
            // An external pause, for example from the decoder itself, clears any pending pause
            // carried across a seek and keeps the overlay up.
            restorePauseAfterSeek = false;
            dvrPlaybackPaused = true;
            playPauseButton.setImageResource(android.R.drawable.ic_media_play);
            setPlaybackControlsEnabled(true);
            showPlaybackOverlay();
            updatePlaybackProgress();
        } else if ("vlc_end_reached".equals(safeState)) {
            // At the end of the recording the overlay is dismissed, the controls are locked, the
            // screen may sleep, and the position snaps to the full duration when it is known.
            dismissPlaybackOverlay();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setPlaybackControlsEnabled(false);
            if (recordingDurationSeconds > 0L) {
                setDisplayedPlaybackPosition(recordingDurationSeconds);
            }
            setStatus("Recording finished. Press Back to return to My DVR.");
        } else if ("vlc_error".equals(safeState)) {
            // Any decoder error tears down the whole transport; the activity stays open and shows
            // the message.
            failActivePlayback("The recording could not be played.");
        }
    }

    /**
     * With an unknown duration the bar maximum is 1 so the ProgressBar has a valid range.
     * Durations are capped at Integer.MAX_VALUE; for example, 3600 gives a maximum of 3600 and a
     * total of "1:00:00".
     */
    private void initializePlaybackControls() {
        long safeDuration = Math.max(0L, recordingDurationSeconds);
        int progressMax = safeDuration <= 0L
                ? 1
                : (int) Math.min(Integer.MAX_VALUE, safeDuration);
        playbackProgressBar.setMax(progressMax);
        playbackProgressBar.setProgress(0);
        // With a known duration the start time is capped to it.
        elapsedTextView.setText(formatPlaybackTime(Math.min(dvrStartSeconds, safeDuration > 0L ? safeDuration : dvrStartSeconds)));
        totalTextView.setText(safeDuration > 0L ? formatPlaybackTime(safeDuration) : "--:--");
        playPauseButton.setImageResource(android.R.drawable.ic_media_pause);
    }

    /**
     * The focus listener restyles the button on every focus change, and it is also applied once
     * now for the button's current focus.
     */
    private void installPlaybackButtonFocus(ImageButton button, String description) {
        if (button == null) {
            return;
        }
        // Replace the default focus highlight with the custom rounded background drawn below.
        button.setDefaultFocusHighlightEnabled(false);
        button.setBackgroundTintList(null);
        button.setStateListAnimator(null);
        button.setOnFocusChangeListener((view, focused) ->
                applyPlaybackButtonFocus(button, description, focused));
        applyPlaybackButtonFocus(button, description, button.hasFocus());
    }

    /**
     * Draws one of three states: disabled is dim at 50% alpha; focused gets a 3 dp white ring,
     * 1.08× scale and 9 dp elevation; enabled but unfocused is nearly opaque. A new drawable is
     * built on each call, and screen readers hear ", focused" appended to the description.
     */
    private void applyPlaybackButtonFocus(ImageButton button, String description, boolean focused) {
        if (button == null) {
            return;
        }
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(36));
        if (!button.isEnabled()) {
            background.setColor(Color.argb(125, 22, 27, 36));
            button.setAlpha(0.50f);
        } else if (focused) {
            background.setColor(Color.argb(230, 35, 42, 54));
            background.setStroke(dp(3), Color.WHITE);
            button.setAlpha(1.0f);
        } else {
            background.setColor(Color.argb(175, 18, 24, 33));
            button.setAlpha(0.94f);
        }
        float baseScale = 1.0f;
        float targetScale = focused && button.isEnabled() ? 1.08f : baseScale;
        button.setScaleX(targetScale);
        button.setScaleY(targetScale);
        button.setElevation(focused && button.isEnabled() ? dp(9) : 0f);
        button.setColorFilter(Color.WHITE);
        button.setContentDescription(focused ? description + ", focused" : description);
        button.setBackground(background);
    }

    /**
     * Turns WebRTC diagnostic lines into fixed seek trace flags without logging the line itself.
     * Cleanup lines are traced while any seek is in progress, since the retired transport is still
     * shutting down.
     */
    private void handleControlSeekWebRtcDiagnostic(String line) {
        if (!controlSeekInProgress || line == null) {
            return;
        }
        if (line.contains("WebRTC cleanup starting.")) {
            Log.i(DVR_RECOVERY_LOG_TAG, "dvr_control_seek_webrtc_cleanup_start=true");
        }
        if (line.contains("DVR seek PeerConnection close starting.")) {
            Log.i(DVR_RECOVERY_LOG_TAG, "dvr_control_seek_webrtc_peer_connection_close_start=true");
        }
        if (line.contains("DVR seek PeerConnection close complete.")) {
            Log.i(DVR_RECOVERY_LOG_TAG, "dvr_control_seek_webrtc_peer_connection_close_complete=true");
        }
        if (line.contains("DataChannel unregister starting.")) {
            Log.i(DVR_RECOVERY_LOG_TAG, "dvr_control_seek_webrtc_datachannel_unregister_start=true");
        }
        if (line.contains("DataChannel unregister complete.")) {
            Log.i(DVR_RECOVERY_LOG_TAG, "dvr_control_seek_webrtc_datachannel_unregister_complete=true");
        }
        if (line.contains("DataChannel dispose starting.")) {
            Log.i(DVR_RECOVERY_LOG_TAG, "dvr_control_seek_webrtc_datachannel_dispose_start=true");
        }
        if (line.contains("DataChannel dispose complete.")) {
            Log.i(DVR_RECOVERY_LOG_TAG, "dvr_control_seek_webrtc_datachannel_dispose_complete=true");
        }
        if (line.contains("DataChannel proof disposed.")) {
            Log.i(DVR_RECOVERY_LOG_TAG, "dvr_control_seek_webrtc_datachannel_disposed=true");
        }
        if (line.contains("PeerConnection closed/disposed.")) {
            Log.i(DVR_RECOVERY_LOG_TAG, "dvr_control_seek_webrtc_peer_connection_disposed=true");
        }
        if (line.contains("WebRTC cleanup complete.")) {
            Log.i(DVR_RECOVERY_LOG_TAG, "dvr_control_seek_webrtc_cleanup_complete=true");
        }
        if (line.contains("Renderer released.")) {
            Log.i(DVR_RECOVERY_LOG_TAG, "dvr_control_seek_webrtc_renderer_released=true");
        }
        if (line.contains("PeerConnectionFactory disposed.")) {
            Log.i(DVR_RECOVERY_LOG_TAG, "dvr_control_seek_webrtc_factory_disposed=true");
        }
        if (line.contains("EGL base released.")) {
            Log.i(DVR_RECOVERY_LOG_TAG, "dvr_control_seek_webrtc_egl_released=true");
        }
        if (!controlSeekReplacementTransportActive) {
            // Offer and ICE diagnostics only count once the replacement transport is active.
            return;
        }
        if (line.contains("controlled_offer_ready_for_server=true reason=dvr_srflx_ready")) {
            Log.i(DVR_RECOVERY_LOG_TAG, "dvr_control_seek_early_srflx_offer=true sdp_printed=false");
        }
        // Gathering timeout and completion are each traced once per seek; their flags are reset in
        // restartDvrForControlSeek.
        if (!controlSeekOfferTimeoutLogged && line.contains("offer_ice_gathering_timeout=true")) {
            controlSeekOfferTimeoutLogged = true;
            Log.i(DVR_RECOVERY_LOG_TAG, "dvr_control_seek_offer_timeout=true diagnostic_contents_printed=false");
        }
        if (!controlSeekIceCompleteLogged && line.contains("ice_gathering_state=COMPLETE")) {
            controlSeekIceCompleteLogged = true;
            Log.i(DVR_RECOVERY_LOG_TAG, "dvr_control_seek_ice_gathering_complete=true diagnostic_contents_printed=false");
        }
    }

    /**
     * Traces, once per seek, the first local candidate and the first host, srflx and relay
     * candidate by searching the lowercased candidate SDP for " typ <type>". The candidate text
     * itself is never logged.
     */
    private void markControlSeekIceCandidate(IceCandidate candidate) {
        if (!controlSeekInProgress || !controlSeekReplacementTransportActive || candidate == null) {
            return;
        }
        if (!controlSeekFirstIceCandidateLogged) {
            controlSeekFirstIceCandidateLogged = true;
            Log.i(DVR_RECOVERY_LOG_TAG, "dvr_control_seek_first_local_ice_candidate=true candidate_contents_printed=false");
        }
        String sdp = candidate.sdp == null ? "" : candidate.sdp.toLowerCase(Locale.US);
        if (!controlSeekHostIceCandidateLogged && sdp.contains(" typ host")) {
            controlSeekHostIceCandidateLogged = true;
            Log.i(DVR_RECOVERY_LOG_TAG, "dvr_control_seek_ice_candidate_type=host candidate_contents_printed=false");
        }
        if (!controlSeekSrflxIceCandidateLogged && sdp.contains(" typ srflx")) {
            controlSeekSrflxIceCandidateLogged = true;
            Log.i(DVR_RECOVERY_LOG_TAG, "dvr_control_seek_ice_candidate_type=srflx candidate_contents_printed=false");
        }
        if (!controlSeekRelayIceCandidateLogged && sdp.contains(" typ relay")) {
            controlSeekRelayIceCandidateLogged = true;
            Log.i(DVR_RECOVERY_LOG_TAG, "dvr_control_seek_ice_candidate_type=relay candidate_contents_printed=false");
        }
    }

    /**
     * Converts dp to pixels with the display density, rounded; for example, 36 dp at density 2.0
     * gives 72 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Moves the header and controls out of the activity layout into a FrameLayout inside a
     * transparent Dialog, keeping their original layout params. It runs once, and it throws if
     * either view has no parent, because it cannot be moved otherwise.
     */
    private void initializePlaybackOverlayWindow() {
        if (playbackOverlayDialog != null || playbackHeader == null || playbackControls == null) {
            return;
        }
        ViewGroup headerParent = (ViewGroup) playbackHeader.getParent();
        ViewGroup controlsParent = (ViewGroup) playbackControls.getParent();
        if (headerParent == null || controlsParent == null) {
            throw new IllegalStateException("DVR overlay views lack a parent");
        }
        ViewGroup.LayoutParams headerLayout = playbackHeader.getLayoutParams();
        ViewGroup.LayoutParams controlsLayout = playbackControls.getLayoutParams();
        headerParent.removeView(playbackHeader);
        controlsParent.removeView(playbackControls);

        FrameLayout overlayRoot = new FrameLayout(this);
        overlayRoot.setClipChildren(false);
        overlayRoot.setClipToPadding(false);
        overlayRoot.addView(playbackHeader, headerLayout);
        overlayRoot.addView(playbackControls, controlsLayout);
        playbackHeader.setVisibility(View.GONE);
        playbackControls.setVisibility(View.GONE);

        playbackOverlayDialog = new Dialog(this);
        playbackOverlayDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        playbackOverlayDialog.setContentView(overlayRoot);
        playbackOverlayDialog.setCancelable(true);
        playbackOverlayDialog.setCanceledOnTouchOutside(false);
        // A system cancel of the dialog goes through dismissPlaybackOverlay, so overlayVisible,
        // focus and the hide timer stay in step with the window.
        playbackOverlayDialog.setOnCancelListener(dialog -> {
            if (overlayVisible) {
                dismissPlaybackOverlay();
            }
        });
        // While the dialog is showing, it holds key focus, so the activity's dispatchKeyEvent
        // would not see these keys without this listener.
        playbackOverlayDialog.setOnKeyListener((dialog, keyCode, event) -> {
            if (event == null) {
                return false;
            }
            // Every Back event is consumed, but only the first release acts, which matches the
            // activity's own Back handling.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP && event.getRepeatCount() == 0) {
                    handlePlaybackBack("android_tv_overlay_window_back");
                }
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                    || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
                    || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
                    || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND
                    || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                // Media keys are handed to the activity, so they seek or toggle pause the same way
                // whether or not the overlay is up.
                return dispatchKeyEvent(event);
            }
            // Navigation presses only restart the hide timer; returning false leaves focus
            // movement and clicks to the dialog.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0
                    && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                    || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                    || keyCode == KeyEvent.KEYCODE_DPAD_UP
                    || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
                scheduleOverlayHide();
            }
            return false;
        });
        Window window = playbackOverlayDialog.getWindow();
        if (window != null) {
            // The controls live in a transparent, undimmed Dialog window above the video surface.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Clearing the dim flag and setting the dim amount to zero keep the video behind the
            // dialog at full brightness.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.setDimAmount(0.0f);
        }
        Log.i(DVR_RECOVERY_LOG_TAG, "dvr_overlay_render_mode=independent_window");
    }

    /**
     * Makes the header and controls visible, opens the dialog if it is not already showing,
     * focuses play/pause when no control holds focus, and restarts the auto-hide timer.
     */
    private void showPlaybackOverlay() {
        if (destroyed || leaving || playbackHeader == null || playbackControls == null) {
            return;
        }
        playbackHeader.setVisibility(View.VISIBLE);
        playbackControls.setVisibility(View.VISIBLE);
        playbackHeader.setElevation(dp(32));
        playbackControls.setElevation(dp(32));
        playbackHeader.bringToFront();
        playbackControls.bringToFront();
        playbackHeader.invalidate();
        playbackControls.invalidate();
        if (playerRoot != null) {
            playerRoot.invalidate();
        }
        overlayVisible = true;
        if (playbackOverlayDialog != null && !playbackOverlayDialog.isShowing()) {
            playbackOverlayDialog.show();
            Window overlayWindow = playbackOverlayDialog.getWindow();
            if (overlayWindow != null) {
                // The layout is set after show(), so the dialog window covers the full screen like
                // the video beneath it.
                overlayWindow.setLayout(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT
                );
            }
            Log.i(DVR_RECOVERY_LOG_TAG, "dvr_overlay_window_show=true");
        }
        Log.i(
                DVR_RECOVERY_LOG_TAG,
                "dvr_overlay_show=true header_visible="
                        + (playbackHeader.getVisibility() == View.VISIBLE)
                        + " controls_visible="
                        + (playbackControls.getVisibility() == View.VISIBLE)
                        + " controls_z=" + playbackControls.getZ()
        );
        // Focus moves to play/pause only when it is enabled and no transport button has focus, so
        // a focus the user already moved is kept.
        if (playPauseButton != null
                && playPauseButton.isEnabled()
                && !playPauseButton.hasFocus()
                && !rewindButton.hasFocus()
                && !forwardButton.hasFocus()) {
            playPauseButton.requestFocus();
        }
        scheduleOverlayHide();
    }

    private void scheduleOverlayHide() {
        mainHandler.removeCallbacks(hideOverlayRunnable);
        // Each interaction restarts the hide timer; a paused player keeps the overlay visible.
        if (overlayVisible && !dvrPlaybackPaused && !destroyed && !leaving) {
            mainHandler.postDelayed(hideOverlayRunnable, DVR_OVERLAY_HIDE_DELAY_MS);
        }
    }

    /**
     * Runs from the 4 s hide timer.
     */
    private void hidePlaybackOverlay() {
        if (dvrPlaybackPaused) {
            // A paused recording keeps its controls on screen until playback resumes.
            return;
        }
        dismissPlaybackOverlay();
    }

    /**
     * Always clears the timer and the visible flag, even if the dialog is not showing, so repeated
     * calls are harmless.
     */
    private void dismissPlaybackOverlay() {
        mainHandler.removeCallbacks(hideOverlayRunnable);
        overlayVisible = false;
        Log.i(DVR_RECOVERY_LOG_TAG, "dvr_overlay_hide=true");
        if (playbackOverlayDialog != null && playbackOverlayDialog.isShowing()) {
            playbackOverlayDialog.dismiss();
            Log.i(DVR_RECOVERY_LOG_TAG, "dvr_overlay_window_dismiss=true");
        }
        if (playerRoot != null) {
            // Focus goes back to the player root, so the next D-pad press reaches dispatchKeyEvent
            // and reveals the overlay again.
            playerRoot.requestFocus();
        }
        if (playbackControls != null) {
            playbackControls.setVisibility(View.GONE);
        }
        if (playbackHeader != null) {
            playbackHeader.setVisibility(View.GONE);
        }
    }

    /**
     * Pause and resume are refused during recovery, during a seek, and before a decoder has
     * started.
     */
    private void togglePauseResume() {
        if (destroyed || leaving || recoveryInProgress || controlSeekInProgress || !vlcStarted
                || vlcPlayer == null || !playPauseButton.isEnabled()) {
            return;
        }
        // The decision follows the decoder's actual playing state rather than dvrPlaybackPaused,
        // so the two cannot drift apart on a toggle.
        if (vlcPlayer.isDvrPlaybackPlaying()) {
            dvrPlaybackPaused = true;
            // An explicit pause supersedes any pending seek-resume intent.
            restorePauseAfterSeek = false;
            vlcPlayer.pauseDvrPlayback();
            showPlaybackOverlay();
        } else {
            restorePauseAfterSeek = false;
            dvrPlaybackPaused = false;
            vlcPlayer.resumeDvrPlayback();
            showPlaybackOverlay();
        }
    }

    /**
     * The buttons are restyled after the enabled change, because applyPlaybackButtonFocus chooses
     * the disabled look from isEnabled.
     */
    private void setPlaybackControlsEnabled(boolean enabled) {
        if (rewindButton != null) {
            rewindButton.setEnabled(enabled);
        }
        if (playPauseButton != null) {
            playPauseButton.setEnabled(enabled);
        }
        if (forwardButton != null) {
            forwardButton.setEnabled(enabled);
        }
        applyPlaybackButtonFocus(rewindButton, "Rewind 30 seconds", rewindButton != null && rewindButton.hasFocus());
        applyPlaybackButtonFocus(playPauseButton, "Pause or resume", playPauseButton != null && playPauseButton.hasFocus());
        applyPlaybackButtonFocus(forwardButton, "Forward 30 seconds", forwardButton != null && forwardButton.hasFocus());
    }

    /**
     * Seeking rebuilds the transport rather than seeking inside VLC. For example, at 0:10 a rewind
     * clamps to 0; at 0:00 the target equals the current position, so only the display is
     * refreshed.
     */
    private void seekRelative(long deltaSeconds) {
        if (destroyed || leaving || recoveryInProgress || controlSeekInProgress || !vlcStarted
                || vlcPlayer == null) {
            return;
        }
        long currentSeconds = currentAbsolutePlaybackSeconds();
        long target = clampSeekTarget(currentSeconds + deltaSeconds);
        if (target == currentSeconds) {
            setDisplayedPlaybackPosition(currentSeconds);
            return;
        }
        Log.i(
                DVR_RECOVERY_LOG_TAG,
                "dvr_seek_requested_position=true current_seconds=" + currentSeconds
                        + " delta_seconds=" + deltaSeconds
                        + " target_seconds=" + target
                        + " duration_seconds=" + recordingDurationSeconds
                        + " recording_identifiers_printed=false"
        );
        restartDvrForControlSeek(
                target,
                deltaSeconds < 0L ? "skip_back" : "skip_forward"
        );
    }

    /**
     * Computes the absolute position as the timeline base plus the whole seconds this decoder has
     * played since its latched origin. For example, base 600, origin 1200 ms and a reading of
     * 46200 ms give 600 + 45 = 645 s.
     */
    private long currentAbsolutePlaybackSeconds() {
        VlcPassThroughPlayer activePlayer = vlcPlayer;
        long localMs = activePlayer == null ? 0L : activePlayer.getDvrPlaybackTimeMs();
        // Until the clock origin is latched, the current reading is used as the origin, so elapsed
        // time is 0.
        long clockOriginMs = vlcClockOriginMs < 0L ? Math.max(0L, localMs) : vlcClockOriginMs;
        long elapsedOnCurrentDecoderMs = Math.max(0L, localMs - clockOriginMs);
        long absoluteSeconds = Math.max(
                0L,
                playbackTimelineBaseSeconds + (elapsedOnCurrentDecoderMs / 1_000L)
        );
        if (recordingDurationSeconds > 0L) {
            // Never report a position past the known recording duration.
            absoluteSeconds = Math.min(recordingDurationSeconds, absoluteSeconds);
        }
        return absoluteSeconds;
    }

    /**
     * Negative targets become 0. With duration 3600, a request for 3620 gives 3599, and a duration
     * of 1 only allows 0; with no known duration only the lower bound applies.
     */
    private long clampSeekTarget(long requestedSeconds) {
        long requested = Math.max(0L, requestedSeconds);
        if (recordingDurationSeconds <= 0L) {
            return requested;
        }
        // Keep the target at least one second before the end of the recording.
        long maximumTarget = Math.max(0L, recordingDurationSeconds - 1L);
        return Math.min(requested, maximumTarget);
    }

    /**
     * Starts a seek: it records the pause state, resets the per-seek flags, detaches and retires
     * the old transport, starts its cleanup in the background, and builds a new transport at the
     * target. The old decoder is paused and silenced but kept until the replacement data triggers
     * the swap.
     */
    private void restartDvrForControlSeek(long requestedTargetSeconds, String reason) {
        if (destroyed || leaving || recoveryInProgress || controlSeekInProgress) {
            return;
        }
        long target = clampSeekTarget(requestedTargetSeconds);
        cancelPostAnswerPlaybackTimeout();
        // The pause state is saved here, before anything changes, so handleVlcState can restore it
        // on the new decoder.
        restorePauseAfterSeek = dvrPlaybackPaused;
        controlSeekInProgress = true;
        controlSeekNeedsDecoderSwap = true;
        controlSeekDecoderSwapInProgress = false;
        controlSeekFirstDataLogged = false;
        controlSeekPlaybackThresholdLogged = false;
        controlSeekReplacementTransportActive = false;
        controlSeekFirstIceCandidateLogged = false;
        controlSeekHostIceCandidateLogged = false;
        controlSeekSrflxIceCandidateLogged = false;
        controlSeekRelayIceCandidateLogged = false;
        controlSeekOfferTimeoutLogged = false;
        controlSeekIceCompleteLogged = false;
        mainHandler.removeCallbacks(signalingPollRunnable);
        mainHandler.removeCallbacks(playbackProgressRunnable);
        // The controls stay locked and the target is shown at once, until vlc_playing ends the
        // seek.
        setPlaybackControlsEnabled(false);
        setDisplayedPlaybackPosition(target);
        setStatus("Seeking to " + formatPlaybackTime(target) + "...");
        Log.i(
                DVR_RECOVERY_LOG_TAG,
                "dvr_control_seek_begin=true reason=" + safeReason(reason)
                        + " target_printed=false transport_restart=true direct_vlc_seek=false"
                        + " same_activity=true"
        );
        DataChannelLoopbackTsServer oldLoopback = loopbackServer;
        WebRtcPlayer oldWebRtc = webRtcPlayer;
        String oldSession = streamSessionUuid;
        // Detach the old transport first so its late callbacks are recognized as stale;
        // it is then cleaned up in the background.
        loopbackServer = null;
        webRtcPlayer = null;
        streamSessionUuid = "";
        answerApplied = false;
        vlcStarted = false;
        signalingPollCount = 0;
        localDecoderRestartAttempts = 0;
        // The next offer asks the server to start at the target, and new decoder time is counted
        // from the target as well.
        dvrStartSeconds = target;
        playbackTimelineBaseSeconds = target;
        vlcClockOriginMs = -1L;
        // Both calls are guarded, so a failing player cannot stop the seek; the player stays in
        // vlcPlayer for the swap.
        if (vlcPlayer != null) {
            try {
                vlcPlayer.pauseDvrPlayback();
            } catch (Exception ignored) {
            }
            try {
                vlcPlayer.silenceForExit();
            } catch (Exception ignored) {
            }
        }
        if (oldWebRtc != null) {
            try {
                // The live-stop message is sent before retiring, while the old data channel may
                // still deliver it.
                oldWebRtc.sendDataChannelLiveStop();
            } catch (Exception ignored) {
            }
            oldWebRtc.retireForBackgroundCleanup();
        }
        Log.i(
                DVR_RECOVERY_LOG_TAG,
                "dvr_control_seek_old_transport_retired=true callbacks_suppressed=true cleanup_background=true"
        );
        // The old loopback, session and WebRTC objects are released on a daemon thread, so the new
        // transport does not wait for them.
        Thread cleanup = new Thread(() -> cleanupCapturedTransportResourcesForSeek(
                oldLoopback,
                oldWebRtc,
                oldSession,
                "android_tv_dvr_control_seek"
        ), "lts-dvr-control-seek-retired-cleanup");
        cleanup.setDaemon(true);
        cleanup.start();
        restartDvrTransportForSeek(null);
    }

    /**
     * Builds the replacement transport and authorizes a new session. On failure it clears the seek
     * phase flags and then fails playback, which detaches whatever is left.
     */
    private void restartDvrTransportForSeek(WebRtcPlayer reusableWebRtc) {
        if (destroyed || leaving) {
            return;
        }
        if (!initializeSeekTransportResources(reusableWebRtc)) {
            controlSeekInProgress = false;
            controlSeekNeedsDecoderSwap = false;
            controlSeekDecoderSwapInProgress = false;
            failActivePlayback("The local DVR playback path could not be restarted for seeking.");
            return;
        }
        // Set only after the build succeeds, which enables the per-seek traces in the listener
        // callbacks.
        controlSeekReplacementTransportActive = true;
        Log.i(
                DVR_RECOVERY_LOG_TAG,
                "dvr_control_seek_transport_restart=true old_transport_cleanup_complete=false"
                        + " old_transport_cleanup_background=true replacement_webrtc_new=true"
                        + " same_activity=true target_printed=false"
        );
        requestDvrPlayback();
    }

    /**
     * Runs on a background thread. It stops the old loopback, ends the old server session and
     * releases the old WebRTC player, in that order, and it continues past any exception.
     */
    private void cleanupCapturedTransportResourcesForSeek(
            DataChannelLoopbackTsServer oldLoopback,
            WebRtcPlayer oldWebRtc,
            String oldSession,
            String reason
    ) {
        Log.i(DVR_RECOVERY_LOG_TAG, "dvr_control_seek_retired_cleanup_begin=true playback_waits_for_cleanup=false");
        if (oldLoopback != null) {
            try {
                oldLoopback.stop(reason);
            } catch (Exception ignored) {
            }
        }
        if (api != null && oldSession != null && !oldSession.trim().isEmpty()) {
            api.endStream(oldSession.trim(), reason, noOpStreamEndCallback());
        }
        if (oldWebRtc != null) {
            try {
                oldWebRtc.release();
            } catch (Exception ignored) {
            }
        }
        Log.i(DVR_RECOVERY_LOG_TAG, "dvr_control_seek_retired_cleanup_complete=true playback_waits_for_cleanup=false");
    }

    /**
     * Any pending tick is removed first, so at most one progress tick is queued; negative delays
     * are treated as 0.
     */
    private void schedulePlaybackProgressUpdate(long delayMs) {
        mainHandler.removeCallbacks(playbackProgressRunnable);
        if (!destroyed && !leaving && vlcStarted) {
            mainHandler.postDelayed(playbackProgressRunnable, Math.max(0L, delayMs));
        }
    }

    /**
     * Each tick latches the clock origin if needed, updates the position display, and schedules
     * the next tick 1 s later.
     */
    private void updatePlaybackProgress() {
        if (destroyed || leaving || !vlcStarted) {
            return;
        }
        VlcPassThroughPlayer activePlayer = vlcPlayer;
        if (activePlayer != null && vlcClockOriginMs < 0L) {
            // Latch this decoder's first clock reading as its local epoch, so elapsed time
            // is added to the timeline base.
            vlcClockOriginMs = Math.max(0L, activePlayer.getDvrPlaybackTimeMs());
        }
        setDisplayedPlaybackPosition(currentAbsolutePlaybackSeconds());
        schedulePlaybackProgressUpdate(DVR_PROGRESS_UPDATE_INTERVAL_MS);
    }

    /**
     * The elapsed text shows the unclamped value, while the bar position is capped to both the
     * duration and the bar maximum; with no known duration the bar stays at 0.
     */
    private void setDisplayedPlaybackPosition(long absoluteSeconds) {
        long bounded = Math.max(0L, absoluteSeconds);
        elapsedTextView.setText(formatPlaybackTime(bounded));
        if (recordingDurationSeconds <= 0L) {
            playbackProgressBar.setProgress(0);
            return;
        }
        long clamped = Math.min(recordingDurationSeconds, bounded);
        playbackProgressBar.setProgress((int) Math.min(playbackProgressBar.getMax(), clamped));
    }

    /**
     * Formats seconds as m:ss or h:mm:ss; for example, 125 gives "2:05" and 3725 gives "1:02:05".
     * Negative input shows "0:00".
     */
    private static String formatPlaybackTime(long totalSeconds) {
        long safe = Math.max(0L, totalSeconds);
        long hours = safe / 3_600L;
        long minutes = (safe % 3_600L) / 60L;
        long seconds = safe % 60L;
        if (hours > 0L) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * Replaces only the decoder after a video stall, keeping the same loopback stream and session.
     * The old player is released on a daemon thread, and a new one starts 250 ms later; at most
     * three restarts are allowed between seeks.
     */
    private void handleDvrVideoStallDetected(long stalledVlcTimeMs) {
        if (destroyed || leaving || recoveryInProgress) {
            Log.i(
                    DVR_RECOVERY_LOG_TAG,
                    "video_stall_callback_ignored=true reason="
                            + (destroyed ? "destroyed" : (leaving ? "leaving" : "recovery_in_progress"))
                            + " player_time_printed=false"
            );
            return;
        }
        Log.i(DVR_RECOVERY_LOG_TAG, "video_stall_detected=true activity_active=true player_time_printed=false");
        if (localDecoderRestartAttempts >= MAX_DVR_LOCAL_DECODER_RESTART_ATTEMPTS) {
            Log.i(DVR_RECOVERY_LOG_TAG, "video_stall_recovery_not_started=true reason=attempt_limit");
            failActivePlayback("The recording's video could not recover from a damaged segment.");
            return;
        }
        // Recovery needs the running loopback and the current player; without them, playback fails
        // rather than reconnecting.
        DataChannelLoopbackTsServer activeLoopback = loopbackServer;
        VlcPassThroughPlayer oldPlayer = vlcPlayer;
        if (activeLoopback == null || !activeLoopback.isRunning() || oldPlayer == null) {
            Log.i(DVR_RECOVERY_LOG_TAG, "video_stall_recovery_not_started=true reason=playback_resources_unavailable");
            failActivePlayback("The recording's video could not be recovered.");
            return;
        }
        Uri playbackUri = activeLoopback.playbackUri();
        if (playbackUri == null) {
            Log.i(DVR_RECOVERY_LOG_TAG, "video_stall_recovery_not_started=true reason=loopback_uri_unavailable");
            failActivePlayback("The local DVR video path is unavailable.");
            return;
        }
        // Fold this decoder's elapsed time into the absolute timeline base before teardown.
        // Only the decoder is replaced; it reattaches to the same loopback stream, and its
        // clock gets a fresh epoch.
        long localPlaybackMs = Math.max(0L, stalledVlcTimeMs);
        // With no latched origin nothing is added.
        long currentDecoderElapsedMs = vlcClockOriginMs < 0
                ? 0L
                : Math.max(0L, localPlaybackMs - vlcClockOriginMs);
        // For example, base 600, origin 1000 ms and a stall at 31500 ms give 30500 ms elapsed, so
        // the base becomes 630 s. That base is capped to the duration when the duration is known.
        playbackTimelineBaseSeconds = Math.max(
                0L,
                playbackTimelineBaseSeconds + (currentDecoderElapsedMs / 1_000L)
        );
        if (recordingDurationSeconds > 0L) {
            playbackTimelineBaseSeconds = Math.min(recordingDurationSeconds, playbackTimelineBaseSeconds);
        }
        // The replacement decoder begins with an unlatched origin, so its own clock is measured
        // from its first progress tick.
        vlcClockOriginMs = -1L;
        recoveryInProgress = true;
        localDecoderRestartAttempts++;
        setPlaybackControlsEnabled(false);
        setStatus("Recovering video...");
        Log.i(
                DVR_RECOVERY_LOG_TAG,
                "local_decoder_restart_begin=true attempt=" + localDecoderRestartAttempts
                        + " full_stream_reconnect=false seek_jump=false player_time_printed=false"
        );
        // The field is cleared before the release thread starts, so failure or exit cleanup in the
        // meantime cannot release this player a second time.
        vlcPlayer = null;
        Thread playerRelease = new Thread(() -> {
            try {
                oldPlayer.release();
            } catch (Exception ignored) {
            }
            mainHandler.postDelayed(
                    () -> restartDvrDecoderOnExistingStream(playbackUri),
                    DVR_LOCAL_DECODER_RESTART_DELAY_MS
            );
        }, "lts-dvr-local-decoder-restart");
        playerRelease.setDaemon(true);
        playerRelease.start();
    }

    /**
     * Runs on the main thread after the stalled player's release. recoveryInProgress stays set
     * until the new player reports vlc_playing, and it is cleared here only on the failure paths.
     */
    private void restartDvrDecoderOnExistingStream(Uri playbackUri) {
        if (destroyed || leaving) {
            return;
        }
        DataChannelLoopbackTsServer activeLoopback = loopbackServer;
        if (activeLoopback == null || !activeLoopback.isRunning() || playbackUri == null) {
            recoveryInProgress = false;
            failActivePlayback("The local DVR video path is unavailable.");
            return;
        }
        initializeDvrVlcPlayer();
        VlcPassThroughPlayer replacementPlayer = vlcPlayer;
        if (replacementPlayer == null) {
            recoveryInProgress = false;
            failActivePlayback("The recording's video could not be recovered.");
            return;
        }
        Log.i(
                DVR_RECOVERY_LOG_TAG,
                "local_decoder_restart_play_requested=true attempt="
                        + localDecoderRestartAttempts
                        + " same_loopback=true full_stream_reconnect=false seek_jump=false"
        );
        vlcClockOriginMs = -1L;
        replacementPlayer.playSafeApprovedLoopbackDvrUri(playbackUri);
    }

    /**
     * Stops the timers, locks the controls, shows the message and lets the screen sleep. It then
     * detaches the transport, player and session from their fields and releases them on a daemon
     * thread; the activity stays open so the user can read the message and press Back.
     */
    private void failActivePlayback(String message) {
        restorePauseAfterSeek = false;
        cancelPostAnswerPlaybackTimeout();
        dismissPlaybackOverlay();
        mainHandler.removeCallbacks(signalingPollRunnable);
        mainHandler.removeCallbacks(playbackProgressRunnable);
        setPlaybackControlsEnabled(false);
        setStatus(message);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // After these fields are nulled, callbacks from the failed transport find no loopback or
        // owner match and do nothing.
        DataChannelLoopbackTsServer capturedLoopbackServer = loopbackServer;
        WebRtcPlayer capturedWebRtcPlayer = webRtcPlayer;
        VlcPassThroughPlayer capturedVlcPlayer = vlcPlayer;
        String capturedSessionUuid = streamSessionUuid;
        loopbackServer = null;
        webRtcPlayer = null;
        vlcPlayer = null;
        streamSessionUuid = "";
        Thread cleanup = new Thread(
                () -> cleanupCapturedResources(
                        capturedLoopbackServer,
                        capturedWebRtcPlayer,
                        capturedVlcPlayer,
                        capturedSessionUuid,
                        "android_tv_dvr_playback_failure"
                ),
                "lts-dvr-player-failure-cleanup"
        );
        cleanup.setDaemon(true);
        cleanup.start();
    }

    /**
     * Used before any transport exists, so it only updates the status line and lets the screen
     * sleep.
     */
    private void showFailure(String message) {
        setStatus(message);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * The status line is brought to the front so the message sits above both video surfaces.
     */
    private void setStatus(String message) {
        if (statusTextView == null) {
            return;
        }
        statusTextView.setText(message == null ? "" : message);
        statusTextView.setVisibility(View.VISIBLE);
        statusTextView.bringToFront();
    }

    /**
     * Handles remote keys for the activity window: Back closes the overlay or exits, media keys
     * seek or toggle pause, and D-pad keys reveal the overlay before they are allowed to move
     * focus.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event == null) {
            return false;
        }
        int keyCode = event.getKeyCode();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        boolean up = event.getAction() == KeyEvent.ACTION_UP;
        // Back is consumed on press and release, and it acts only on the first release, so one
        // press never both closes the overlay and exits.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (up && event.getRepeatCount() == 0) {
                handlePlaybackBack("android_tv_remote_back");
            }
            return true;
        }
        boolean transportKey = keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
                || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
                || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND
                || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
        if (transportKey) {
            // Media keys act only on their first press and only while the controls are enabled.
            // They are always consumed, so nothing else responds to them.
            if (down && event.getRepeatCount() == 0
                    && playPauseButton != null && playPauseButton.isEnabled()) {
                showPlaybackOverlay();
                if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
                    seekRelative(-DVR_SKIP_SECONDS);
                } else if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                    seekRelative(DVR_SKIP_SECONDS);
                } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                    togglePauseResume();
                } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                    // PLAY only resumes and the final branch, MEDIA_PAUSE, only pauses, so
                    // pressing either one in the matching state does nothing.
                    if (vlcPlayer != null && !vlcPlayer.isDvrPlaybackPlaying()) togglePauseResume();
                } else {
                    if (vlcPlayer != null && vlcPlayer.isDvrPlaybackPlaying()) togglePauseResume();
                }
            }
            return true;
        }
        boolean controlFocusKey = keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
        if (controlFocusKey) {
            // This swallows the repeats and the release of the key that revealed the overlay. A
            // fresh press of the same key clears the marker and is handled normally.
            if (keyCode == overlayRevealConsumedKeyCode) {
                if (up) {
                    overlayRevealConsumedKeyCode = 0;
                    return true;
                }
                if (down && event.getRepeatCount() > 0) {
                    return true;
                }
                overlayRevealConsumedKeyCode = 0;
            }
            boolean overlayVisibleAndFocusable = overlayVisible
                    && playbackHeader != null
                    && playbackHeader.getVisibility() == View.VISIBLE
                    && playbackControls != null
                    && playbackControls.getVisibility() == View.VISIBLE;
            // A press while the overlay is hidden only reveals it; left and right also put focus
            // on rewind and forward, so the next press acts on that button.
            if (down && !overlayVisibleAndFocusable) {
                showPlaybackOverlay();
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    rewindButton.requestFocus();
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    forwardButton.requestFocus();
                }
                overlayRevealConsumedKeyCode = keyCode;
                return true;
            }
            // A first press with the overlay up keeps it open and restarts its hide timer before
            // the default handling moves focus or clicks.
            if (down && overlayVisibleAndFocusable && event.getRepeatCount() == 0) {
                showPlaybackOverlay();
            }
            // A key that reveals a hidden overlay is consumed; while the overlay is visible,
            // focus movement and clicks are left to Android's normal handling.
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Back closes a visible overlay first; a second Back leaves the player.
     */
    private void handlePlaybackBack(String source) {
        if (overlayVisible) {
            dismissPlaybackOverlay();
        } else {
            leaveDvrPlayer(source);
        }
    }

    @Override
    public void onBackPressed() {
        // Fallback path with the same behaviour: close the overlay first, then leave the player.
        handlePlaybackBack("android_back_pressed");
    }

    /**
     * On API 33 and later, back gestures arrive through OnBackInvokedDispatcher, and this callback
     * gives them the same two-stage behaviour. It is registered at most once.
     */
    private void registerSystemBackHandler() {
        if (Build.VERSION.SDK_INT < 33 || systemBackInvokedCallbackRegistered) {
            return;
        }
        systemBackInvokedCallback = () -> handlePlaybackBack("android_system_back");
        getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                systemBackInvokedCallback
        );
        systemBackInvokedCallbackRegistered = true;
    }

    /**
     * Safe to call repeatedly; an exception from the dispatcher is ignored so exit and destroy
     * continue.
     */
    private void unregisterSystemBackHandler() {
        if (Build.VERSION.SDK_INT < 33
                || !systemBackInvokedCallbackRegistered
                || systemBackInvokedCallback == null) {
            return;
        }
        try {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(systemBackInvokedCallback);
        } catch (Exception ignored) {
        }
        systemBackInvokedCallbackRegistered = false;
        systemBackInvokedCallback = null;
    }

    /**
     * Exits the player once: it stops timers, locks the controls, detaches the resources, silences
     * the decoder on the main thread, finishes the activity, and releases everything on a daemon
     * thread.
     */
    private void leaveDvrPlayer(String reason) {
        if (leaving) {
            return;
        }
        leaving = true;
        cancelPostAnswerPlaybackTimeout();
        mainHandler.removeCallbacks(hideOverlayRunnable);
        mainHandler.removeCallbacks(signalingPollRunnable);
        mainHandler.removeCallbacks(playbackProgressRunnable);
        setPlaybackControlsEnabled(false);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        unregisterSystemBackHandler();
        DataChannelLoopbackTsServer capturedLoopbackServer = loopbackServer;
        WebRtcPlayer capturedWebRtcPlayer = webRtcPlayer;
        VlcPassThroughPlayer capturedVlcPlayer = vlcPlayer;
        String capturedSessionUuid = streamSessionUuid;
        loopbackServer = null;
        webRtcPlayer = null;
        vlcPlayer = null;
        streamSessionUuid = "";

        // Audio is silenced synchronously before finish(), so it stops at once; the full release
        // happens later on the cleanup thread, and the trace store marks the start and end of the
        // silence step.
        if (capturedVlcPlayer != null) {
            TvExitTraceStore.mark(this, "DVR_AUDIO_SILENCE_BEGIN");
            capturedVlcPlayer.silenceForExit();
            TvExitTraceStore.mark(this, "DVR_AUDIO_SILENCE_END");
        }
        finish();

        Thread cleanup = new Thread(
                () -> cleanupCapturedResources(
                        capturedLoopbackServer,
                        capturedWebRtcPlayer,
                        capturedVlcPlayer,
                        capturedSessionUuid,
                        safeReason(reason)
                ),
                "lts-dvr-player-exit-cleanup"
        );
        cleanup.setDaemon(true);
        cleanup.start();
    }

    /**
     * Releases detached resources in a fixed order: first the live stop over the still-open data
     * channel, then the loopback server, the WebRTC player, the VLC player and finally the server
     * session. Each step swallows its own exceptions, so later steps still run.
     */
    private void cleanupCapturedResources(
            DataChannelLoopbackTsServer capturedLoopbackServer,
            WebRtcPlayer capturedWebRtcPlayer,
            VlcPassThroughPlayer capturedVlcPlayer,
            String capturedSessionUuid,
            String reason
    ) {
        if (capturedWebRtcPlayer != null) {
            try {
                capturedWebRtcPlayer.sendDataChannelLiveStop();
            } catch (Exception ignored) {
            }
        }
        if (capturedLoopbackServer != null) {
            try {
                capturedLoopbackServer.stop(reason);
            } catch (Exception ignored) {
            }
        }
        if (capturedWebRtcPlayer != null) {
            try {
                capturedWebRtcPlayer.release();
            } catch (Exception ignored) {
            }
        }
        if (capturedVlcPlayer != null) {
            try {
                capturedVlcPlayer.release();
            } catch (Exception ignored) {
            }
        }
        // The session is ended last and only if it has a non-blank id; a session id of "" skips
        // the call.
        if (api != null && capturedSessionUuid != null && !capturedSessionUuid.trim().isEmpty()) {
            api.endStream(capturedSessionUuid.trim(), reason, noOpStreamEndCallback());
        }
    }

    /**
     * The stream-end results are ignored; ending a session is not retried.
     */
    private ApiCallback<SoldeTorApiClient.StreamEndResult> noOpStreamEndCallback() {
        return new ApiCallback<SoldeTorApiClient.StreamEndResult>() {
            @Override
            public void onSuccess(SoldeTorApiClient.StreamEndResult result) {
            }

            @Override
            public void onError(String message) {
            }
        };
    }

    /**
     * Trimmed, case-insensitive match; for example, " Ended " is terminal, while any other or
     * missing status keeps polling.
     */
    private boolean isTerminalStatus(String statusValue) {
        String status = clean(statusValue).toLowerCase(Locale.US);
        return "failed".equals(status)
                || "error".equals(status)
                || "ended".equals(status)
                || "stopped".equals(status);
    }

    /**
     * Stopping without finishing, and not for a configuration change (for example, the user goes
     * Home), is treated as leaving, so the session and players are torn down rather than kept in
     * the background.
     */
    @Override
    protected void onStop() {
        mainHandler.removeCallbacks(hideOverlayRunnable);
        super.onStop();
        if (!leaving && !isFinishing() && !isChangingConfigurations()) {
            leaveDvrPlayer("android_tv_dvr_activity_stopped");
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the activity goes away, so its window is not left
        // attached to a destroyed activity.
        if (playbackOverlayDialog != null && playbackOverlayDialog.isShowing()) {
            playbackOverlayDialog.dismiss();
        }
        destroyed = true;
        cancelPostAnswerPlaybackTimeout();
        mainHandler.removeCallbacks(hideOverlayRunnable);
        mainHandler.removeCallbacks(signalingPollRunnable);
        mainHandler.removeCallbacks(playbackProgressRunnable);
        unregisterSystemBackHandler();
        // If leaveDvrPlayer already ran, it owns the cleanup; otherwise this path detaches and
        // releases the resources itself.
        if (!leaving) {
            DataChannelLoopbackTsServer capturedLoopbackServer = loopbackServer;
            WebRtcPlayer capturedWebRtcPlayer = webRtcPlayer;
            VlcPassThroughPlayer capturedVlcPlayer = vlcPlayer;
            String capturedSessionUuid = streamSessionUuid;
            loopbackServer = null;
            webRtcPlayer = null;
            vlcPlayer = null;
            streamSessionUuid = "";
            Thread cleanup = new Thread(
                    () -> cleanupCapturedResources(
                            capturedLoopbackServer,
                            capturedWebRtcPlayer,
                            capturedVlcPlayer,
                            capturedSessionUuid,
                            "android_tv_dvr_activity_destroyed"
                    ),
                    "lts-dvr-player-destroy-cleanup"
            );
            cleanup.setDaemon(true);
            cleanup.start();
        }
        super.onDestroy();
    }

    /**
     * Replaces newlines, carriage returns and spaces with underscores and caps the length at 80
     * characters; blank or null input becomes "unknown". For example, " a b " gives "a_b".
     */
    private static String safeReason(String value) {
        String clean = clean(value).replace('\n', '_').replace('\r', '_').replace(' ', '_');
        if (clean.isEmpty()) {
            return "unknown";
        }
        return clean.length() > 80 ? clean.substring(0, 80) : clean;
    }

    /**
     * Null becomes ""; otherwise only leading and trailing whitespace is removed.
     */
    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
