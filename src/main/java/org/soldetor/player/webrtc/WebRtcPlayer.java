/*
 * Wraps one WebRTC peer connection that either receives audio and video into a SurfaceViewRenderer
 * or carries an ordered data channel over which MPEG-TS bytes arrive, either appended to a cache
 * file or handed straight to the listener. initialize builds the shared factory and EGL context
 * once; one of the create*Offer methods then builds the connection, creates the local offer and,
 * in controlled mode, hands it to the listener only after ICE gathering completes, a timeout
 * fires, or in DVR mode a server-reflexive candidate has settled. The caller sends that offer to
 * the peer and feeds back the answer through applyRemoteAnswer and remote candidates through
 * addRemoteIceCandidate. Library callbacks update shared mode flags and counters, and almost every
 * listener call is posted to the main looper. cleanup tears down the connection so another offer
 * can be made, and release also frees the renderer, factory and EGL context.
 */
package org.soldetor.player.webrtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;
import org.webrtc.RendererCommon;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoTrack;

public final class WebRtcPlayer {
    /**
     * Used only by scheduleDvrSrflxOfferReady; while one settle task is pending, later srflx
     * candidates do not restart this delay.
     */
    private static final long DVR_SRFLX_OFFER_SETTLE_MS = 250L;
    /**
     * Before end of stream, a live progress notification waits until at least this many bytes
     * have arrived.
     */
    private static final long DATACHANNEL_LIVE_PLAYBACK_START_BYTES = 512L * 1024L;
    /**
     * Log tag for trace(), which writes to logcat directly and, unlike emit(), keeps logging after
     * the player has been retired.
     */
    private static final String TRACE_LOG_TAG = "LTS24RTC";

    /**
     * Every method except onDataChannelMpegTsLiveChunk is posted to the main looper; that one is
     * called synchronously on the thread delivering the data-channel message, and any exception it
     * throws is caught and logged.
     */
    public interface Listener extends DiagnosticsSink {
        void onLocalOfferCreated(String sdp);
        void onLocalIceCandidate(IceCandidate candidate);
        void onRemoteDescriptionSet();
        void onConnectionStateChanged(String state);
        void onFirstFrameRendered();
        void onRemoteVideoTrack();
        void onDataChannelState(String state);
        void onDataChannelMessage(String summary);
        void onStatsReport(String summary);
        void onDataChannelFileTransferEvent(String summary);
        void onDataChannelMpegTsSampleComplete(File file, long bytes, int chunks);
        /**
         * file is null in DVR mode, where no cache file is written; endOfStream is true only for
         * the notice triggered by an end control message.
         */
        void onDataChannelMpegTsLiveProgress(File file, long bytes, int chunks, boolean endOfStream);
        /**
         * data is a freshly allocated array for each chunk; bytes and chunks are running totals
         * that already include this chunk.
         */
        void onDataChannelMpegTsLiveChunk(byte[] data, long bytes, int chunks);
    }

    /**
     * Single-method sink for timestamped diagnostic lines; emit() feeds it through the listener.
     */
    public interface DiagnosticsSink {
        void onDiagnostic(String line);
    }

    /**
     * Application context, so the player does not keep an Activity alive; it is used for factory
     * initialization and for the cache directories.
     */
    private final Context appContext;
    /**
     * Main-looper handler: listener posts, the offer timeout, the srflx settle delay and the
     * post-answer snapshots all run on it.
     */
    private final Handler mainHandler;
    private Listener listener;
    private EglBase eglBase;
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private DataChannel proofDataChannel;
    private SurfaceViewRenderer remoteRenderer;
    private boolean factoryInitialized;
    private boolean rendererInitialized;
    private boolean controlledOfferMode;
    private boolean dataChannelProofMode;
    private boolean dataChannelSampleMode;
    private boolean dataChannelDvrMode;
    private boolean dataChannelLiveMode;
    /**
     * Set once the early 512 KiB live-progress notice has gone out, so that notice fires at most
     * once per stream; end-of-stream notices ignore it.
     */
    private boolean dataChannelLiveProgressNotified;
    /**
     * Guards maybeDeliverControlledOffer so the controlled offer reaches the listener only once
     * per connection.
     */
    private boolean offerReadyDelivered;
    /**
     * True only after setLocalDescription succeeded; offer delivery and the DVR srflx shortcut
     * both wait for it.
     */
    private boolean localDescriptionSet;
    private boolean firstFrameRendered;
    /**
     * Once set by retireForBackgroundCleanup, the observers and emit() drop their work; volatile
     * so the write is seen by the library threads running those callbacks. Nothing in this class
     * clears it again.
     */
    private volatile boolean retiredForBackgroundCleanup;
    /**
     * SDP returned by createOffer; used when getLocalDescription() yields nothing or throws, and
     * the shell offer is delivered from here.
     */
    private String fallbackLocalOfferSdp = "";
    /**
     * Last states reported by PeerObserver; traceStateSnapshot and the ICE-complete check read
     * these cached values instead of querying the connection.
     */
    private PeerConnection.IceGatheringState lastIceGatheringState = PeerConnection.IceGatheringState.NEW;
    private PeerConnection.IceConnectionState lastIceConnectionState = PeerConnection.IceConnectionState.NEW;
    private PeerConnection.SignalingState lastSignalingState = PeerConnection.SignalingState.STABLE;
    /**
     * Pending 8-second fallback that delivers the offer even if ICE gathering never reaches
     * COMPLETE.
     */
    private Runnable offerTimeoutRunnable;
    /**
     * Pending DVR srflx settle task; non-null means one is already scheduled, so further srflx
     * candidates do not queue another.
     */
    private Runnable dvrSrflxOfferRunnable;
    /**
     * Data-channel message counts, used only in diagnostics; reset by a new data-channel offer and
     * by cleanup.
     */
    private int dataChannelMessagesReceived;
    private int dataChannelMessagesSent;
    /**
     * Target cache file in sample or non-DVR live mode; null in DVR mode, where chunks go straight
     * to the listener.
     */
    private File dataChannelSampleFile;
    /**
     * Opened lazily in append mode by ensureDataChannelSampleOutputStream and closed on end,
     * abort, write error, a new stream or cleanup.
     */
    private FileOutputStream dataChannelSampleOutputStream;
    /**
     * Decoded payload bytes and chunks of the current stream; reset by the prepare methods and by
     * createDataChannelProofOffer, but not by cleanup.
     */
    private long dataChannelSampleBytesReceived;
    private int dataChannelSampleChunksReceived;
    /**
     * Set when an end message arrives and cleared by the prepare methods and by a new data-channel
     * offer.
     */
    private boolean dataChannelSampleEndSeen;

    public WebRtcPlayer(Context context) {
        this.appContext = context.getApplicationContext();
        // Bound to the main looper regardless of the calling thread, so every post lands there.
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Must run before any create*Offer method. The factory and EGL context are built once and
     * reused by later connections, while the listener and renderer references are replaced on
     * every call. The renderer is initialized only the first time one is supplied, so a different
     * renderer passed later is stored but not initialized.
     */
    public void initialize(SurfaceViewRenderer renderer, Listener listener) {
        this.listener = listener;
        this.remoteRenderer = renderer;

        if (!factoryInitialized) {
            emit("WebRTC factory initialization starting.");
            PeerConnectionFactory.InitializationOptions initializationOptions =
                    PeerConnectionFactory.InitializationOptions.builder(appContext)
                            .setEnableInternalTracer(false)
                            .createInitializationOptions();
            // Global library initialization has to happen before the builder below can create a
            // factory.
            PeerConnectionFactory.initialize(initializationOptions);

            // One EGL context shared by the hardware codec factories and the renderer, so decoded
            // frames and the renderer use the same context.
            eglBase = EglBase.create();

            // The two true flags turn on the encoder factory's optional VP8 and H.264 high-profile
            // support.
            VideoEncoderFactory encoderFactory = new DefaultVideoEncoderFactory(
                    eglBase.getEglBaseContext(),
                    true,
                    true
            );
            VideoDecoderFactory decoderFactory = new DefaultVideoDecoderFactory(eglBase.getEglBaseContext());

            PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
            factory = PeerConnectionFactory.builder()
                    .setOptions(options)
                    .setVideoEncoderFactory(encoderFactory)
                    .setVideoDecoderFactory(decoderFactory)
                    .createPeerConnectionFactory();

            factoryInitialized = true;
            emit("WebRTC factory initialized with hardware encoder/decoder factories where supported.");
        }

        if (!rendererInitialized && remoteRenderer != null) {
            remoteRenderer.init(eglBase.getEglBaseContext(), new RendererCommon.RendererEvents() {
                @Override
                public void onFirstFrameRendered() {
                    // firstFrameRendered is reset by each new offer and by cleanup, so a first
                    // frame is reported once per connection.
                    if (!firstFrameRendered) {
                        firstFrameRendered = true;
                        emit("first_frame_rendered=true");
                        if (listener != null) {
                            mainHandler.post(() -> listener.onFirstFrameRendered());
                        }
                    }
                }

                @Override
                public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
                    emit("frame_resolution_changed width=" + videoWidth + " height=" + videoHeight + " rotation=" + rotation);
                }
            });
            // Aspect-fit keeps the whole frame visible; mirroring is off for a remote feed, and
            // the hardware scaler lets the surface do the scaling.
            remoteRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            remoteRenderer.setMirror(false);
            remoteRenderer.setEnableHardwareScaler(true);

            rendererInitialized = true;
            emit("SurfaceViewRenderer initialized.");
        }
    }

    /**
     * Shell offer: built and handed to the listener right after setLocalDescription, without
     * waiting for ICE candidates.
     */
    public void createReceiveOnlyShellOffer() {
        createReceiveOnlyOffer(false);
    }

    /**
     * Controlled offer: delivered only once ICE gathering completes or the 8-second timeout fires.
     */
    public void createControlledServerOffer() {
        createReceiveOnlyOffer(true);
    }

    /**
     * The three data-channel variants differ in sampleMode, which turns on chunk and
     * control-message handling, and dvrMode, which forwards chunks to the listener instead of a
     * file and lets a srflx candidate release the offer early.
     */
    public void createControlledDataChannelProofOffer() {
        createDataChannelProofOffer(true, false, false);
    }

    public void createControlledDataChannelSampleProofOffer() {
        createDataChannelProofOffer(true, true, false);
    }

    public void createControlledDvrDataChannelOffer() {
        createDataChannelProofOffer(true, true, true);
    }

    /**
     * Builds a data-channel-only connection: resets per-connection state, creates the connection
     * and an ordered channel, registers the observer, then runs createOffer followed by
     * setLocalDescription; maybeDeliverControlledOffer delivers the offer later. All three public
     * callers pass true for controlledServerOffer. Refuses if the factory is missing or a
     * connection already exists.
     */
    private void createDataChannelProofOffer(boolean controlledServerOffer, boolean sampleMode, boolean dvrMode) {
        if (factory == null) {
            emit("Cannot create DataChannel PeerConnection: factory is not initialized.");
            return;
        }
        // A live connection keeps its data channel; the check below then refuses the new offer.
        if (proofDataChannel != null && peerConnection == null) {
            // A channel left over without a connection is torn down first; each step has its own
            // try so a failing unregister still lets dispose run.
            try {
                proofDataChannel.unregisterObserver();
            } catch (Exception exc) {
                emit("DataChannel unregister error=" + exc.getClass().getSimpleName() + ": " + exc.getMessage());
            }
            try {
                proofDataChannel.dispose();
            } catch (Exception exc) {
                emit("DataChannel dispose error=" + exc.getClass().getSimpleName() + ": " + exc.getMessage());
            }
            proofDataChannel = null;
            emit("DataChannel proof disposed.");
        }
        if (peerConnection != null) {
            emit("PeerConnection already exists. Cleanup before creating DataChannel proof.");
            return;
        }

        controlledOfferMode = controlledServerOffer;
        dataChannelProofMode = true;
        dataChannelSampleMode = sampleMode;
        dataChannelDvrMode = dvrMode;
        dataChannelLiveMode = false;
        dataChannelLiveProgressNotified = false;
        // The stream is closed before the file reference is dropped, so buffered bytes still reach
        // the old file.
        closeDataChannelSampleOutputStream();
        dataChannelSampleFile = null;
        dataChannelSampleBytesReceived = 0L;
        dataChannelSampleChunksReceived = 0;
        dataChannelSampleEndSeen = false;
        offerReadyDelivered = false;
        localDescriptionSet = false;
        firstFrameRendered = false;
        fallbackLocalOfferSdp = "";
        // Cancel a srflx task left from an earlier DVR connection so it cannot fire against this
        // one.
        if (dvrSrflxOfferRunnable != null) {
            mainHandler.removeCallbacks(dvrSrflxOfferRunnable);
            dvrSrflxOfferRunnable = null;
        }
        dataChannelMessagesReceived = 0;
        dataChannelMessagesSent = 0;
        lastIceGatheringState = PeerConnection.IceGatheringState.NEW;
        lastIceConnectionState = PeerConnection.IceConnectionState.NEW;
        lastSignalingState = PeerConnection.SignalingState.STABLE;

        // One public STUN server supplies server-reflexive candidates, which the DVR path waits
        // for; no relay server is configured.
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        iceServers.add(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer());

        PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(iceServers);
        // Unified Plan SDP; TCP candidates are disabled, so only UDP candidates are gathered.
        configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        configuration.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;

        emit("Creating controlled DataChannel-only PeerConnection. No media transceivers will be added.");
        emit("datachannel_proof_no_tvheadend=true datachannel_proof_no_ffmpeg=true datachannel_proof_no_media_tracks=true");
        emit("datachannel_sample_mode=" + sampleMode);
        emit("datachannel_dvr_mode=" + dvrMode);
        emit("datachannel_live_phase22_7a_capable=" + sampleMode);
        emit("datachannel_sample_contents_printed=false");
        emit("datachannel_live_contents_printed=false");

        // Observer callbacks can start as soon as the connection exists, which is why every mode
        // flag above is set first.
        peerConnection = factory.createPeerConnection(configuration, new PeerObserver());
        if (peerConnection == null) {
            trace("peer_connection_create=FAIL mode=datachannel");
            emit("DataChannel PeerConnection creation returned null.");
            return;
        }
        trace("peer_connection_create=PASS mode=datachannel");

        DataChannel.Init init = new DataChannel.Init();
        // Ordered delivery keeps MPEG-TS chunks and control messages in send order, which the byte
        // counting and the start/end handling rely on.
        init.ordered = true;
        String dataChannelLabel = sampleMode
                ? "lts_phase22_7a_mpegts_live_or_sample"
                : "lts_phase22_5a_handshake";
        // Creating the channel before the offer puts an application section into the SDP; the
        // check logged below reports whether it is there.
        proofDataChannel = peerConnection.createDataChannel(dataChannelLabel, init);
        trace("datachannel_create label=" + safeTag(dataChannelLabel)
                + " initial_state=" + (proofDataChannel == null || proofDataChannel.state() == null ? "NULL" : proofDataChannel.state().name()));
        // Registered right away so the OPEN state change, which triggers the greeting message, is
        // not missed.
        registerProofDataChannel(proofDataChannel, "local_created");

        MediaConstraints offerConstraints = new MediaConstraints();
        // No constraints: with no transceivers the offer contains only the data-channel section.
        peerConnection.createOffer(new SimpleSdpObserver("createOfferDataChannel", line -> emit(line)) {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                super.onCreateSuccess(sessionDescription);
                // The connection may have been cleaned up while the offer was being created; the
                // result is then dropped.
                if (peerConnection == null) {
                    emit("DataChannel local offer created but PeerConnection is already gone.");
                    return;
                }
                fallbackLocalOfferSdp = sessionDescription.description == null ? "" : sessionDescription.description;
                trace("local_offer_created=YES sdp_length=" + safeLength(fallbackLocalOfferSdp) + " sdp_printed=false");
                emit("DataChannel local offer created. sdp_length=" + safeLength(fallbackLocalOfferSdp) + " sdp_printed=false");
                emit("datachannel_offer_contains_application=" + fallbackLocalOfferSdp.contains("m=application") + " sdp_printed=false");
                peerConnection.setLocalDescription(new SimpleSdpObserver("setLocalDescriptionDataChannel", line -> emit(line)) {
                    @Override
                    public void onSetSuccess() {
                        super.onSetSuccess();
                        localDescriptionSet = true;
                        trace("local_description_set=YES mode=datachannel");
                        emit("DataChannel local description set. Waiting for ICE gathering complete before sending offer.");
                        // Starts the 8-second fallback, then tries delivery at once in case ICE
                        // gathering already completed before this callback ran.
                        scheduleOfferReadyTimeout();
                        maybeDeliverControlledOffer("set_local_description_datachannel");
                    }
                }, sessionDescription);
            }
        }, offerConstraints);
    }

    /**
     * Builds a connection with receive-only video and audio transceivers and creates its offer. In
     * controlled mode the offer waits for ICE like the data-channel variant; in shell mode it is
     * posted to the listener as soon as the local description is set. Refuses if the factory is
     * missing or a connection already exists.
     */
    private void createReceiveOnlyOffer(boolean controlledServerOffer) {
        if (factory == null) {
            emit("Cannot create PeerConnection: factory is not initialized.");
            return;
        }
        if (peerConnection != null) {
            emit("PeerConnection already exists. Cleanup before creating another one.");
            return;
        }

        controlledOfferMode = controlledServerOffer;
        dataChannelProofMode = false;
        dataChannelSampleMode = false;
        dataChannelLiveMode = false;
        dataChannelLiveProgressNotified = false;
        closeDataChannelSampleOutputStream();
        offerReadyDelivered = false;
        localDescriptionSet = false;
        firstFrameRendered = false;
        fallbackLocalOfferSdp = "";
        lastIceGatheringState = PeerConnection.IceGatheringState.NEW;
        lastIceConnectionState = PeerConnection.IceConnectionState.NEW;
        lastSignalingState = PeerConnection.SignalingState.STABLE;

        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        iceServers.add(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer());

        PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(iceServers);
        configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        configuration.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;

        if (controlledServerOffer) {
            emit("Creating controlled receive-only PeerConnection. This offer will be sent to SoldeTor after ICE gathering.");
        } else {
            emit("Creating receive-only PeerConnection shell. This offer is local diagnostics only.");
        }

        peerConnection = factory.createPeerConnection(configuration, new PeerObserver());
        if (peerConnection == null) {
            emit("PeerConnection creation returned null.");
            return;
        }

        // Video first, then audio, which sets the order of the media sections in the offer.
        addReceiveOnlyTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, "video");
        addReceiveOnlyTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, "audio");

        MediaConstraints offerConstraints = new MediaConstraints();
        // Legacy receive constraints, added on top of the receive-only transceivers.
        offerConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        offerConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));

        peerConnection.createOffer(new SimpleSdpObserver("createOffer", line -> emit(line)) {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                super.onCreateSuccess(sessionDescription);
                if (peerConnection == null) {
                    emit("Local offer created but PeerConnection is already gone.");
                    return;
                }
                fallbackLocalOfferSdp = sessionDescription.description == null ? "" : sessionDescription.description;
                emit("Local offer created. sdp_length=" + safeLength(fallbackLocalOfferSdp) + " sdp_printed=false");
                peerConnection.setLocalDescription(new SimpleSdpObserver("setLocalDescription", line -> emit(line)) {
                    @Override
                    public void onSetSuccess() {
                        super.onSetSuccess();
                        localDescriptionSet = true;
                        // Shell mode never waits for ICE, so the delivered SDP is the createOffer
                        // one without gathered candidates; later ICE-complete events do nothing
                        // because controlledOfferMode is false.
                        if (controlledOfferMode) {
                            emit("Local description set. Waiting for ICE gathering complete before sending offer.");
                            scheduleOfferReadyTimeout();
                            maybeDeliverControlledOffer("set_local_description");
                        } else {
                            emit("Local shell offer ready. This is intentionally not posted to SoldeTor.");
                            if (listener != null) {
                                mainHandler.post(() -> listener.onLocalOfferCreated(fallbackLocalOfferSdp));
                            }
                        }
                    }
                }, sessionDescription);
            }
        }, offerConstraints);
    }

    /**
     * Applies the peer's answer to the pending local offer; missing connection or blank SDP is
     * refused with a diagnostic. Success starts a series of delayed state snapshots and posts
     * onRemoteDescriptionSet; failure is only traced, with the error length but not its text.
     */
    public void applyRemoteAnswer(String sdp) {
        if (peerConnection == null) {
            emit("Cannot apply remote answer: PeerConnection missing.");
            return;
        }
        if (sdp == null || sdp.trim().isEmpty()) {
            emit("Cannot apply remote answer: SDP is empty.");
            return;
        }

        trace("remote_answer_apply_start=YES sdp_length=" + sdp.length() + " sdp_printed=false");
        emit("Applying remote answer. answer_sdp_length=" + sdp.length() + " answer_sdp_printed=false");
        SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, sdp);
        peerConnection.setRemoteDescription(new SimpleSdpObserver("setRemoteDescription(answer)", line -> emit(line)) {
            @Override
            public void onSetSuccess() {
                super.onSetSuccess();
                trace("remote_description_set=PASS");
                traceStateSnapshot("after_remote_description");
                scheduleStateSnapshots();
                emit("remote_description_set=true");
                if (listener != null) {
                    mainHandler.post(() -> listener.onRemoteDescriptionSet());
                }
            }

            @Override
            public void onSetFailure(String error) {
                super.onSetFailure(error);
                trace("remote_description_set=FAIL error_length=" + safeLength(error) + " error_contents_printed=false");
                traceStateSnapshot("remote_description_failure");
            }
        }, answer);
    }

    /**
     * Adds one remote candidate; the library's boolean result is logged but not returned, and any
     * throwable from building or adding the candidate is caught and reported as a diagnostic.
     */
    public void addRemoteIceCandidate(String sdpMid, int sdpMLineIndex, String candidateText) {
        if (peerConnection == null) {
            emit("Cannot add remote ICE candidate: PeerConnection missing.");
            return;
        }
        if (candidateText == null || candidateText.trim().isEmpty()) {
            emit("Cannot add remote ICE candidate: candidate is empty.");
            return;
        }
        try {
            IceCandidate candidate = new IceCandidate(sdpMid, sdpMLineIndex, candidateText);
            boolean added = peerConnection.addIceCandidate(candidate);
            emit("remote_ice_candidate_add_attempted=true added=" + added
                    + " sdpMid=" + safeTag(sdpMid)
                    + " sdpMLineIndex=" + sdpMLineIndex
                    + " candidate_contents_printed=false");
        } catch (Throwable t) {
            emit("remote_ice_candidate_add_error=" + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    /**
     * Returns immediately; the stats callback builds a filtered text summary on the library's
     * thread and posts it to onStatsReport. Nothing is produced when there is no connection.
     */
    public void requestStatsSnapshot(String reason) {
        if (peerConnection == null) {
            emit("stats_snapshot_skipped=no_peer_connection reason=" + safeTag(reason));
            return;
        }
        emit("stats_snapshot_start reason=" + safeTag(reason));
        try {
            peerConnection.getStats(report -> {
                String summary = summarizeStatsReport(report, reason);
                if (listener != null) {
                    mainHandler.post(() -> listener.onStatsReport(summary));
                }
            });
        } catch (Throwable t) {
            emit("stats_snapshot_error=" + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    public void cleanup() {
        cleanupInternal(false);
    }

    public void cleanupForDvrSeekReuse() {
        cleanupInternal(true);
    }

    /**
     * Cancels pending offer tasks, tears down channel and connection in one of two orders, then
     * clears the mode flags, message counters and cached states so a new create*Offer can start.
     * With the flag false the channel is unregistered and disposed before the connection is closed
     * and disposed; with true the connection is closed first, then the channel is dropped, then
     * the connection is disposed. The sample file and byte and chunk totals are left as they are.
     */
    private void cleanupInternal(boolean closePeerConnectionBeforeDataChannel) {
        traceStateSnapshot("before_cleanup");
        trace("webrtc_cleanup_start=YES");
        emit("WebRTC cleanup starting.");
        if (offerTimeoutRunnable != null) {
            mainHandler.removeCallbacks(offerTimeoutRunnable);
            offerTimeoutRunnable = null;
        }
        if (dvrSrflxOfferRunnable != null) {
            mainHandler.removeCallbacks(dvrSrflxOfferRunnable);
            dvrSrflxOfferRunnable = null;
        }
        // Captured once so both branches below close and dispose the same instance.
        PeerConnection cleanupPeerConnection = peerConnection;
        if (closePeerConnectionBeforeDataChannel && cleanupPeerConnection != null) {
            emit("DVR seek PeerConnection close starting.");
            try {
                cleanupPeerConnection.close();
            } catch (Exception exc) {
                emit("PeerConnection close error=" + exc.getClass().getSimpleName() + ": " + exc.getMessage());
            }
            emit("DVR seek PeerConnection close complete.");
        }
        // Unregistering before dispose stops the observer from receiving further state or message
        // callbacks during teardown.
        if (proofDataChannel != null) {
            emit("DataChannel unregister starting.");
            try {
                proofDataChannel.unregisterObserver();
            } catch (Exception exc) {
                emit("DataChannel unregister error=" + exc.getClass().getSimpleName() + ": " + exc.getMessage());
            }
            emit("DataChannel unregister complete.");
            emit("DataChannel dispose starting.");
            try {
                proofDataChannel.dispose();
            } catch (Exception exc) {
                emit("DataChannel dispose error=" + exc.getClass().getSimpleName() + ": " + exc.getMessage());
            }
            emit("DataChannel dispose complete.");
            proofDataChannel = null;
            emit("DataChannel proof disposed.");
        }
        if (cleanupPeerConnection != null) {
            if (!closePeerConnectionBeforeDataChannel) {
                try {
                    cleanupPeerConnection.close();
                } catch (Exception exc) {
                    emit("PeerConnection close error=" + exc.getClass().getSimpleName() + ": " + exc.getMessage());
                }
            }
            try {
                cleanupPeerConnection.dispose();
            } catch (Exception exc) {
                emit("PeerConnection dispose error=" + exc.getClass().getSimpleName() + ": " + exc.getMessage());
            }
            peerConnection = null;
            emit("PeerConnection closed/disposed.");
        }
        // Closing flushes any buffered bytes into the cache file before the flags are cleared.
        closeDataChannelSampleOutputStream();
        controlledOfferMode = false;
        dataChannelProofMode = false;
        dataChannelSampleMode = false;
        dataChannelDvrMode = false;
        dataChannelLiveMode = false;
        dataChannelLiveProgressNotified = false;
        dataChannelMessagesReceived = 0;
        dataChannelMessagesSent = 0;
        offerReadyDelivered = false;
        localDescriptionSet = false;
        firstFrameRendered = false;
        fallbackLocalOfferSdp = "";
        lastIceGatheringState = PeerConnection.IceGatheringState.NEW;
        lastIceConnectionState = PeerConnection.IceConnectionState.NEW;
        lastSignalingState = PeerConnection.SignalingState.STABLE;
        emit("WebRTC cleanup complete.");
        trace("webrtc_cleanup_complete=YES");
    }

    /**
     * Full teardown: runs cleanup, then frees the renderer, the factory and finally the EGL
     * context both were created with. initialize must run again before reuse, and it rebuilds the
     * factory because factoryInitialized is cleared.
     */
    public void release() {
        cleanup();
        if (remoteRenderer != null && rendererInitialized) {
            try {
                remoteRenderer.release();
            } catch (Exception exc) {
                emit("Renderer release error=" + exc.getClass().getSimpleName() + ": " + exc.getMessage());
            }
            rendererInitialized = false;
            emit("Renderer released.");
        }
        if (factory != null) {
            try {
                factory.dispose();
            } catch (Exception exc) {
                emit("Factory dispose error=" + exc.getClass().getSimpleName() + ": " + exc.getMessage());
            }
            factory = null;
            factoryInitialized = false;
            emit("PeerConnectionFactory disposed.");
        }
        if (eglBase != null) {
            try {
                eglBase.release();
            } catch (Exception exc) {
                emit("EGL release error=" + exc.getClass().getSimpleName() + ": " + exc.getMessage());
            }
            eglBase = null;
            emit("EGL base released.");
        }
    }

    /**
     * Each callback first returns if the player has been retired, then caches state for snapshots
     * and offer gating, emits diagnostics and posts listener events to the main looper.
     */
    private final class PeerObserver implements PeerConnection.Observer {
        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {
            if (retiredForBackgroundCleanup) {
                return;
            }
            lastSignalingState = signalingState;
            trace("signaling_state=" + signalingState);
            emit("signaling_state=" + signalingState);
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
            if (retiredForBackgroundCleanup) {
                return;
            }
            lastIceConnectionState = iceConnectionState;
            trace("ice_connection_state=" + iceConnectionState);
            traceStateSnapshot("ice_connection_change");
            emit("ice_connection_state=" + iceConnectionState);
            if (listener != null) {
                mainHandler.post(() -> listener.onConnectionStateChanged("ice=" + iceConnectionState));
            }
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
            if (retiredForBackgroundCleanup) {
                return;
            }
            trace("ice_connection_receiving=" + receiving);
            emit("ice_connection_receiving=" + receiving);
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
            if (retiredForBackgroundCleanup) {
                return;
            }
            lastIceGatheringState = iceGatheringState;
            trace("ice_gathering_state=" + iceGatheringState);
            emit("ice_gathering_state=" + iceGatheringState);
            // ICE gathering COMPLETE is one of the three triggers that can release the controlled
            // offer.
            if (iceGatheringState == PeerConnection.IceGatheringState.COMPLETE) {
                maybeDeliverControlledOffer("ice_gathering_complete");
            }
        }

        @Override
        public void onIceCandidate(IceCandidate iceCandidate) {
            if (retiredForBackgroundCleanup) {
                return;
            }
            if (iceCandidate == null) {
                emit("local_ice_candidate_created=true candidate_object=NULL candidate_contents_printed=false");
                return;
            }
            emit("local_ice_candidate_created=true"
                    + " sdpMid=" + safeTag(iceCandidate.sdpMid)
                    + " sdpMLineIndex=" + iceCandidate.sdpMLineIndex
                    + " candidate_contents_printed=false");
            // Lowercased so the srflx test ignores case; a null candidate line becomes empty and
            // never matches.
            String candidateText = iceCandidate.sdp == null ? "" : iceCandidate.sdp.toLowerCase(Locale.US);
            // In DVR mode a server-reflexive candidate can release the offer before gathering
            // finishes.
            if (dataChannelDvrMode && candidateText.contains(" typ srflx")) {
                scheduleDvrSrflxOfferReady();
            }
            // Candidates are also forwarded one by one for trickle signaling, in addition to
            // appearing in the local description.
            if (listener != null) {
                mainHandler.post(() -> listener.onLocalIceCandidate(iceCandidate));
            }
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
            if (retiredForBackgroundCleanup) {
                return;
            }
            emit("ice_candidates_removed_count=" + (iceCandidates == null ? 0 : iceCandidates.length));
        }

        @Override
        public void onAddStream(MediaStream mediaStream) {
            if (retiredForBackgroundCleanup) {
                return;
            }
            emit("onAddStream invoked streamId=" + (mediaStream == null ? "NULL" : mediaStream.getId()));
            if (mediaStream == null) {
                return;
            }
            // Stream-style callback: video tracks go to the renderer and audio tracks are enabled,
            // the same handling onAddTrack gives a single track.
            if (mediaStream.videoTracks != null) {
                for (VideoTrack track : mediaStream.videoTracks) {
                    attachRemoteVideo(track);
                }
            }
            if (mediaStream.audioTracks != null) {
                for (AudioTrack track : mediaStream.audioTracks) {
                    enableRemoteAudio(track);
                }
            }
        }

        @Override
        public void onRemoveStream(MediaStream mediaStream) {
            if (retiredForBackgroundCleanup) {
                return;
            }
            emit("onRemoveStream invoked streamId=" + (mediaStream == null ? "NULL" : mediaStream.getId()));
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
            if (retiredForBackgroundCleanup) {
                return;
            }
            trace("remote_datachannel_received=" + (dataChannel == null ? "NO" : "YES")
                    + " label=" + (dataChannel == null ? "NULL" : safeTag(dataChannel.label())));
            emit("data_channel_received label=" + (dataChannel == null ? "NULL" : safeTag(dataChannel.label())));
            // Only the first channel is adopted; in data-channel mode the locally created channel
            // is already set, so channels opened by the peer are just logged.
            if (proofDataChannel == null && dataChannel != null) {
                proofDataChannel = dataChannel;
                registerProofDataChannel(dataChannel, "remote_received");
            }
        }

        @Override
        public void onRenegotiationNeeded() {
            if (retiredForBackgroundCleanup) {
                return;
            }
            emit("renegotiation_needed=true");
        }

        @Override
        public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
            if (retiredForBackgroundCleanup) {
                return;
            }
            // A null receiver or track logs kind NULL and attaches nothing.
            MediaStreamTrack track = rtpReceiver == null ? null : rtpReceiver.track();
            String kind = track == null ? "NULL" : track.kind();
            emit("onAddTrack kind=" + kind);
            if (track instanceof VideoTrack) {
                attachRemoteVideo((VideoTrack) track);
            } else if (track instanceof AudioTrack) {
                enableRemoteAudio((AudioTrack) track);
            }
        }
    }

    /**
     * Drops the line when retired or when no listener is set; the timestamp is taken when the
     * posted runnable runs on the main looper, not when emit is called.
     */
    private void emit(String line) {
        if (retiredForBackgroundCleanup) {
            return;
        }
        String safe = line == null ? "" : line;
        if (listener != null) {
            mainHandler.post(() -> listener.onDiagnostic(timestampPrefix() + safe));
        }
    }

    /**
     * Reports only four stats types: inbound-rtp, track, candidate-pair (only pairs whose state is
     * succeeded or that are marked selected) and transport. Each reported object becomes one line
     * of listed members that also pass isSafeStatsKey. Example: a report of 12 objects with two
     * inbound-rtp entries and one succeeded pair ends with stats_objects_total=12 and
     * stats_objects_reported=3.
     */
    private String summarizeStatsReport(RTCStatsReport report, String reason) {
        StringBuilder builder = new StringBuilder();
        builder.append("===== webrtc_stats_snapshot reason=").append(safeTag(reason)).append(" =====\n");
        if (report == null || report.getStatsMap() == null) {
            builder.append("stats_report_available=false");
            return builder.toString();
        }

        int reported = 0;
        Map<String, RTCStats> statsMap = report.getStatsMap();
        for (RTCStats stats : statsMap.values()) {
            if (stats == null || stats.getMembers() == null) {
                continue;
            }
            // Types are trimmed and lowercased before matching.
            String type = stats.getType() == null ? "" : stats.getType().trim().toLowerCase(Locale.US);
            Map<String, Object> members = stats.getMembers();
            if ("inbound-rtp".equals(type)) {
                // kind is tried first and mediaType second; if neither is present the value prints
                // as EMPTY.
                String media = firstMember(members, "kind", "mediaType");
                builder.append("stats inbound_rtp")
                        .append(" media=").append(safeStatsValue(media));
                appendMember(builder, members, "packetsReceived");
                appendMember(builder, members, "packetsLost");
                appendMember(builder, members, "bytesReceived");
                appendMember(builder, members, "framesReceived");
                appendMember(builder, members, "framesDecoded");
                appendMember(builder, members, "framesDropped");
                appendMember(builder, members, "framesPerSecond");
                appendMember(builder, members, "keyFramesDecoded");
                appendMember(builder, members, "frameWidth");
                appendMember(builder, members, "frameHeight");
                appendMember(builder, members, "jitter");
                appendMember(builder, members, "jitterBufferDelay");
                appendMember(builder, members, "jitterBufferEmittedCount");
                appendMember(builder, members, "totalDecodeTime");
                appendMember(builder, members, "totalInterFrameDelay");
                builder.append('\n');
                reported++;
            } else if ("track".equals(type)) {
                String media = firstMember(members, "kind", "mediaType");
                builder.append("stats track")
                        .append(" media=").append(safeStatsValue(media));
                appendMember(builder, members, "framesReceived");
                appendMember(builder, members, "framesDecoded");
                appendMember(builder, members, "framesDropped");
                appendMember(builder, members, "framesPerSecond");
                appendMember(builder, members, "frameWidth");
                appendMember(builder, members, "frameHeight");
                appendMember(builder, members, "jitterBufferDelay");
                appendMember(builder, members, "jitterBufferEmittedCount");
                appendMember(builder, members, "audioLevel");
                appendMember(builder, members, "totalSamplesReceived");
                appendMember(builder, members, "concealedSamples");
                builder.append('\n');
                reported++;
            } else if ("candidate-pair".equals(type)) {
                String state = firstMember(members, "state");
                String selected = firstMember(members, "selected");
                // Pairs in any other state are skipped unless their selected member is true.
                if ("succeeded".equalsIgnoreCase(state) || "true".equalsIgnoreCase(selected)) {
                    builder.append("stats candidate_pair")
                            .append(" state=").append(safeStatsValue(state));
                    appendMember(builder, members, "selected");
                    appendMember(builder, members, "nominated");
                    appendMember(builder, members, "bytesReceived");
                    appendMember(builder, members, "bytesSent");
                    appendMember(builder, members, "currentRoundTripTime");
                    appendMember(builder, members, "totalRoundTripTime");
                    appendMember(builder, members, "availableIncomingBitrate");
                    appendMember(builder, members, "availableOutgoingBitrate");
                    builder.append(" candidate_contents_printed=false").append('\n');
                    reported++;
                }
            } else if ("transport".equals(type)) {
                builder.append("stats transport");
                appendMember(builder, members, "bytesReceived");
                appendMember(builder, members, "bytesSent");
                appendMember(builder, members, "packetsReceived");
                appendMember(builder, members, "packetsSent");
                appendMember(builder, members, "dtlsState");
                appendMember(builder, members, "iceRole");
                builder.append(" sensitive_transport_fields_printed=false").append('\n');
                reported++;
            }
        }
        // The total counts every object in the map, including ones skipped above, so the two
        // numbers show how much was filtered.
        builder.append("stats_objects_total=").append(statsMap.size()).append('\n');
        builder.append("stats_objects_reported=").append(reported).append('\n');
        builder.append("sdp_printed=false token_printed=false ice_candidate_contents_printed=false");
        return builder.toString();
    }

    /**
     * Replaces any pending timeout and posts a new one 8000 ms out; its reason contains timeout,
     * which maybeDeliverControlledOffer accepts even without ICE completion.
     */
    private void scheduleOfferReadyTimeout() {
        if (offerTimeoutRunnable != null) {
            mainHandler.removeCallbacks(offerTimeoutRunnable);
        }
        offerTimeoutRunnable = () -> {
            emit("offer_ice_gathering_timeout=true using_current_local_description=true");
            maybeDeliverControlledOffer("ice_timeout");
        };
        mainHandler.postDelayed(offerTimeoutRunnable, 8000L);
    }

    /**
     * Schedules at most one pending settle task; returns at once outside DVR mode, before the
     * local description is set, after delivery, or without a connection.
     */
    private void scheduleDvrSrflxOfferReady() {
        if (!dataChannelDvrMode || offerReadyDelivered || !localDescriptionSet || peerConnection == null || dvrSrflxOfferRunnable != null) {
            return;
        }
        // Give further candidates a short moment to land in the local description before sending the offer.
        dvrSrflxOfferRunnable = () -> {
            // Cleared first so a later srflx candidate can schedule a new attempt if this one
            // finds no srflx line in the SDP.
            dvrSrflxOfferRunnable = null;
            // Rechecked because the offer may have been delivered or the connection cleaned up
            // during the delay.
            if (!dataChannelDvrMode || offerReadyDelivered || !localDescriptionSet || peerConnection == null) {
                return;
            }
            emit("dvr_srflx_offer_settle_complete=true candidate_contents_printed=false");
            maybeDeliverControlledOffer("dvr_srflx_ready");
        };
        mainHandler.postDelayed(dvrSrflxOfferRunnable, DVR_SRFLX_OFFER_SETTLE_MS);
    }

    /**
     * Delivers the controlled offer once, after the local description is set, when one of three
     * triggers holds: gathering state COMPLETE, a reason containing timeout, or the DVR srflx
     * reason. The current local description, which carries gathered candidates, is preferred over
     * the createOffer SDP. Example: in DVR mode a srflx candidate arrives at 0 ms; the task at 250
     * ms finds no srflx line and returns without marking delivery, so a later ICE COMPLETE or the
     * 8 s timeout can still deliver.
     */
    private void maybeDeliverControlledOffer(String reason) {
        if (retiredForBackgroundCleanup) {
            return;
        }
        if (!controlledOfferMode || offerReadyDelivered || !localDescriptionSet || peerConnection == null) {
            return;
        }

        boolean iceComplete = lastIceGatheringState == PeerConnection.IceGatheringState.COMPLETE;
        // Matches ice_timeout from scheduleOfferReadyTimeout; any reason containing timeout
        // counts.
        boolean timeout = reason != null && reason.contains("timeout");
        boolean dvrSrflxReady = dataChannelDvrMode && "dvr_srflx_ready".equals(reason);
        if (!iceComplete && !timeout && !dvrSrflxReady) {
            return;
        }

        String sdp = fallbackLocalOfferSdp;
        try {
            // If the current description is blank or the call throws, the createOffer SDP stays in
            // use.
            SessionDescription currentLocalDescription = peerConnection.getLocalDescription();
            if (currentLocalDescription != null && currentLocalDescription.description != null && !currentLocalDescription.description.trim().isEmpty()) {
                sdp = currentLocalDescription.description;
            }
        } catch (Throwable t) {
            emit("get_local_description_error=" + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
        if (sdp == null || sdp.trim().isEmpty()) {
            emit("controlled_offer_not_delivered_empty_sdp=true");
            return;
        }
        if (dvrSrflxReady) {
            String lowerSdp = sdp.toLowerCase(Locale.US);
            boolean hasCandidate = lowerSdp.contains("a=candidate");
            boolean hasSrflx = lowerSdp.contains(" typ srflx");
            emit("dvr_srflx_offer_check=true has_candidate=" + hasCandidate
                    + " has_srflx=" + hasSrflx
                    + " sdp_printed=false");
            // Returns without setting offerReadyDelivered, leaving the timeout and ICE-complete
            // triggers armed.
            if (!hasCandidate || !hasSrflx) {
                return;
            }
        }

        // Marked before posting so a trigger arriving right after cannot deliver a second time;
        // both pending tasks are then cancelled.
        offerReadyDelivered = true;
        if (offerTimeoutRunnable != null) {
            mainHandler.removeCallbacks(offerTimeoutRunnable);
            offerTimeoutRunnable = null;
        }
        if (dvrSrflxOfferRunnable != null) {
            mainHandler.removeCallbacks(dvrSrflxOfferRunnable);
            dvrSrflxOfferRunnable = null;
        }

        String finalSdp = sdp;
        trace("controlled_offer_ready=YES reason=" + safeTag(reason)
                + " sdp_length=" + finalSdp.length()
                + " has_candidate=" + finalSdp.contains("a=candidate")
                + " sdp_printed=false");
        traceStateSnapshot("offer_ready");
        emit("controlled_offer_ready_for_server=true reason=" + safeTag(reason)
                + " sdp_length=" + finalSdp.length()
                + " has_candidate=" + finalSdp.contains("a=candidate")
                + " datachannel_proof_mode=" + dataChannelProofMode
                + " sdp_printed=false");

        if (listener != null) {
            mainHandler.post(() -> listener.onLocalOfferCreated(finalSdp));
        }
    }

    /**
     * A failure is reported as a diagnostic and does not stop the offer from being created.
     */
    private void addReceiveOnlyTransceiver(MediaStreamTrack.MediaType mediaType, String label) {
        if (peerConnection == null) {
            emit("Cannot add " + label + " transceiver: PeerConnection missing.");
            return;
        }
        try {
            RtpTransceiver.RtpTransceiverInit init = new RtpTransceiver.RtpTransceiverInit(
                    RtpTransceiver.RtpTransceiverDirection.RECV_ONLY
            );
            peerConnection.addTransceiver(mediaType, init);
            emit("Receive-only " + label + " transceiver added.");
        } catch (Throwable t) {
            emit("Receive-only " + label + " transceiver failed: " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    /**
     * Attaches the observer that drives the data-channel protocol: on OPEN it sends a greeting
     * whose text depends on sample mode, and each incoming message is routed by type. Binary
     * frames in sample mode and text frames with one of the two base64 prefixes go to the chunk
     * handlers; other messages are classified, counted, summarized and, in sample mode, checked
     * for control messages.
     */
    private void registerProofDataChannel(DataChannel channel, String origin) {
        if (channel == null) {
            emit("datachannel_register_failed channel=NULL origin=" + safeTag(origin));
            return;
        }
        trace("datachannel_registered=YES label=" + safeTag(channel.label())
                + " origin=" + safeTag(origin)
                + " state=" + (channel.state() == null ? "NULL" : channel.state().name()));
        emit("datachannel_registered=true label=" + safeTag(channel.label()) + " origin=" + safeTag(origin));
        channel.registerObserver(new DataChannel.Observer() {
            @Override
            public void onBufferedAmountChange(long previousAmount) {
                if (retiredForBackgroundCleanup) {
                    return;
                }
                emit("datachannel_buffered_amount_change previous=" + previousAmount);
            }

            @Override
            public void onStateChange() {
                if (retiredForBackgroundCleanup) {
                    return;
                }
                DataChannel.State state = channel.state();
                String stateText = state == null ? "NULL" : state.name();
                trace("datachannel_state=" + stateText);
                traceStateSnapshot("datachannel_state_change");
                emit("datachannel_state=" + stateText);
                if (listener != null) {
                    mainHandler.post(() -> listener.onDataChannelState(stateText));
                }
                // The greeting waits for OPEN because sendProofDataChannelText skips any send
                // while the channel is not open.
                if (state == DataChannel.State.OPEN) {
                    if (dataChannelSampleMode) {
                        sendProofDataChannelText("android_ready_phase22_5b");
                    } else {
                        sendProofDataChannelText("android_ping_phase22_5a");
                    }
                }
            }

            @Override
            public void onMessage(DataChannel.Buffer buffer) {
                if (retiredForBackgroundCleanup) {
                    return;
                }
                boolean binary = buffer != null && buffer.binary;
                int bytes = 0;
                String known = "unknown";
                if (buffer != null && buffer.data != null) {
                    // Read-only view with its own position, so reading from it leaves the original
                    // buffer's position untouched.
                    ByteBuffer copy = buffer.data.asReadOnlyBuffer();
                    bytes = copy.remaining();
                    // Binary chunks return before the message counter, so
                    // dataChannelMessagesReceived does not count them; base64 text chunks are
                    // counted inside their own handler instead.
                    if (binary && dataChannelSampleMode) {
                        byte[] binaryBytes = new byte[bytes];
                        copy.get(binaryBytes);
                        handleDataChannelSampleBinaryChunk(binaryBytes);
                        return;
                    }
                    if (!binary) {
                        byte[] textBytes = new byte[bytes];
                        copy.get(textBytes);
                        String text = new String(textBytes, StandardCharsets.UTF_8);
                        if (dataChannelSampleMode && (text.startsWith("pi_sample_b64_phase22_5b ") || text.startsWith("pi_live_b64_phase22_7a "))) {
                            handleDataChannelSampleBase64Chunk(text, bytes);
                            return;
                        }
                        known = classifyProofMessage(text);
                    }
                }
                dataChannelMessagesReceived++;
                String summary = "known_message=" + safeTag(known)
                        + " binary=" + binary
                        + " bytes=" + bytes
                        + " count=" + dataChannelMessagesReceived;
                emit("datachannel_message_received=true " + summary + " contents_printed=false");
                if (listener != null) {
                    mainHandler.post(() -> listener.onDataChannelMessage(summary));
                }
                // Start, end and abort messages are acted on only in sample mode; outside it they
                // are just summarized.
                if (dataChannelSampleMode) {
                    handleDataChannelSampleTextMessage(known, bytes);
                }
            }
        });
    }

    /**
     * Handles one raw MPEG-TS chunk. In DVR mode nothing is written to disk: totals are updated,
     * the chunk is passed synchronously to onDataChannelMpegTsLiveChunk and a progress check runs.
     * Otherwise the chunk is appended to the lazily opened cache file and only some chunks are
     * reported.
     */
    private void handleDataChannelSampleBinaryChunk(byte[] data) {
        if (retiredForBackgroundCleanup) {
            return;
        }
        if (data == null) {
            emit("datachannel_sample_binary_chunk_skipped=null_data");
            return;
        }
        if (dataChannelDvrMode) {
            dataChannelSampleBytesReceived += data.length;
            dataChannelSampleChunksReceived++;
            if (dataChannelSampleChunksReceived == 1) {
                trace("dvr_binary_first_chunk_received=YES contents_printed=false");
            }
            // True only for the chunk that crosses 524288 bytes: 500000 before plus a 30000-byte
            // chunk gives 530000, so it logs; the next chunk starts from 530000 and does not.
            if (dataChannelSampleBytesReceived >= DATACHANNEL_LIVE_PLAYBACK_START_BYTES && (dataChannelSampleBytesReceived - data.length) < DATACHANNEL_LIVE_PLAYBACK_START_BYTES) {
                trace("dvr_binary_threshold_reached=YES contents_printed=false");
            }
            // Empty chunks still count toward the chunk total but are not forwarded.
            if (!retiredForBackgroundCleanup && listener != null && data.length > 0) {
                try {
                    listener.onDataChannelMpegTsLiveChunk(data, dataChannelSampleBytesReceived, dataChannelSampleChunksReceived);
                } catch (Exception callbackExc) {
                    trace("dvr_binary_callback_error=" + callbackExc.getClass().getSimpleName());
                    emit("dvr_datachannel_binary_chunk_callback_error=" + callbackExc.getClass().getSimpleName());
                }
            }
            // Progress needs dataChannelLiveMode, which only a start control message sets, so
            // chunks before it are counted but trigger no notice.
            maybeNotifyDataChannelLiveProgress(false);
            return;
        }
        try {
            ensureDataChannelSampleOutputStream();
            if (dataChannelSampleOutputStream == null) {
                emit("datachannel_sample_binary_chunk_failed=no_output_stream");
                return;
            }
            dataChannelSampleOutputStream.write(data);
            dataChannelSampleBytesReceived += data.length;
            dataChannelSampleChunksReceived++;
            // Reports chunks 1 to 5, then 50, 100, 150 and so on.
            if (dataChannelSampleChunksReceived <= 5 || dataChannelSampleChunksReceived % 50 == 0) {
                String summary = "phase22_5b_binary_chunk_received=true chunk=" + dataChannelSampleChunksReceived
                        + " bytes=" + data.length
                        + " total_bytes=" + dataChannelSampleBytesReceived
                        + " contents_printed=false";
                emit(summary);
                if (listener != null) {
                    mainHandler.post(() -> listener.onDataChannelFileTransferEvent(summary));
                }
            }
        } catch (Exception exc) {
            emit("datachannel_sample_binary_chunk_error=" + exc.getClass().getSimpleName() + " contents_printed=false");
            // On a write error the stream is closed but the file reference stays, so the next
            // chunk reopens the file in append mode.
            closeDataChannelSampleOutputStream();
        }
    }

    /**
     * Handles one text chunk whose payload follows the first " data=": that text is trimmed and
     * base64-decoded. Live-prefixed chunks go to the listener in any mode, sample-prefixed chunks
     * only in DVR mode, and outside DVR mode the decoded bytes are also appended to the cache
     * file. A decode or write error closes the stream and is reported by exception class only.
     */
    private void handleDataChannelSampleBase64Chunk(String message, int messageBytes) {
        if (retiredForBackgroundCleanup) {
            return;
        }
        // Counted before validation, so malformed chunks still raise dataChannelMessagesReceived.
        dataChannelMessagesReceived++;
        boolean liveChunk = message != null && message.startsWith("pi_live_b64_phase22_7a ");
        if (message == null) {
            emit("phase22_5b_r2_base64_chunk_error=null_message contents_printed=false");
            return;
        }
        int dataIndex = message.indexOf(" data=");
        if (dataIndex < 0) {
            emit((liveChunk ? "phase22_7a_live_base64_chunk_error" : "phase22_5b_r2_base64_chunk_error") + "=missing_data_field message_bytes=" + messageBytes + " contents_printed=false");
            return;
        }
        try {
            // 6 is the length of " data=".
            String encoded = message.substring(dataIndex + 6).trim();
            byte[] decoded = Base64.decode(encoded, Base64.DEFAULT);
            if (!dataChannelDvrMode) {
                ensureDataChannelSampleOutputStream();
                if (dataChannelSampleOutputStream == null) {
                    emit((liveChunk ? "phase22_7a_live_base64_chunk_failed" : "phase22_5b_r2_base64_chunk_failed") + "=no_output_stream");
                    return;
                }
                dataChannelSampleOutputStream.write(decoded);
            }
            dataChannelSampleBytesReceived += decoded.length;
            dataChannelSampleChunksReceived++;
            if (dataChannelDvrMode) {
                if (dataChannelSampleChunksReceived == 1) {
                    trace("dvr_base64_first_chunk_received=YES live_chunk=" + liveChunk + " contents_printed=false");
                }
                if (dataChannelSampleBytesReceived >= DATACHANNEL_LIVE_PLAYBACK_START_BYTES && (dataChannelSampleBytesReceived - decoded.length) < DATACHANNEL_LIVE_PLAYBACK_START_BYTES) {
                    trace("dvr_base64_threshold_reached=YES contents_printed=false");
                }
            }
            if (liveChunk && dataChannelSampleOutputStream != null) {
                // For live chunks written to a file, flush on the first five chunks, every
                // fiftieth, and while the threshold is reached but not yet announced, so readers
                // of the growing file see those bytes.
                if (dataChannelSampleChunksReceived <= 5 || dataChannelSampleChunksReceived % 50 == 0 || (!dataChannelLiveProgressNotified && dataChannelSampleBytesReceived >= DATACHANNEL_LIVE_PLAYBACK_START_BYTES)) {
                    dataChannelSampleOutputStream.flush();
                }
            }
            // Sample chunks are forwarded here only in DVR mode; live chunks are forwarded in the
            // branch below in either mode, so no chunk is forwarded twice.
            if (dataChannelDvrMode && !liveChunk) {
                if (!retiredForBackgroundCleanup && listener != null && decoded.length > 0) {
                    try {
                        listener.onDataChannelMpegTsLiveChunk(decoded, dataChannelSampleBytesReceived, dataChannelSampleChunksReceived);
                    } catch (Exception callbackExc) {
                        emit("dvr_datachannel_sample_chunk_callback_error=" + callbackExc.getClass().getSimpleName());
                    }
                }
                maybeNotifyDataChannelLiveProgress(false);
            }
            if (liveChunk) {
                if (!retiredForBackgroundCleanup && listener != null && decoded.length > 0) {
                    try {
                        listener.onDataChannelMpegTsLiveChunk(decoded, dataChannelSampleBytesReceived, dataChannelSampleChunksReceived);
                    } catch (Exception callbackExc) {
                        emit("phase22_7b_live_chunk_callback_error=" + callbackExc.getClass().getSimpleName());
                    }
                }
                // Live chunks are reported less often (every 500th) than sample chunks (every
                // 100th).
                if (dataChannelSampleChunksReceived <= 5 || dataChannelSampleChunksReceived % 500 == 0) {
                    String summary = "phase22_7a_live_base64_chunk_received=true chunk=" + dataChannelSampleChunksReceived
                            + " message_bytes=" + messageBytes
                            + " decoded_bytes=" + decoded.length
                            + " total_bytes=" + dataChannelSampleBytesReceived
                            + " progressive_file_growing=" + !dataChannelDvrMode
                            + " dvr_direct_forwarding=" + dataChannelDvrMode
                            + " contents_printed=false";
                    emit(summary);
                    if (listener != null) {
                        mainHandler.post(() -> listener.onDataChannelFileTransferEvent(summary));
                    }
                }
                maybeNotifyDataChannelLiveProgress(false);
            } else if (dataChannelSampleChunksReceived <= 5 || dataChannelSampleChunksReceived % 100 == 0) {
                String summary = "phase22_5b_r2_base64_chunk_received=true chunk=" + dataChannelSampleChunksReceived
                        + " message_bytes=" + messageBytes
                        + " decoded_bytes=" + decoded.length
                        + " total_bytes=" + dataChannelSampleBytesReceived
                        + " contents_printed=false";
                emit(summary);
                if (listener != null) {
                    mainHandler.post(() -> listener.onDataChannelFileTransferEvent(summary));
                }
            }
        } catch (Exception exc) {
            emit((liveChunk ? "phase22_7a_live_base64_chunk_error=" : "phase22_5b_r2_base64_chunk_error=") + exc.getClass().getSimpleName() + " contents_printed=false");
            closeDataChannelSampleOutputStream();
        }
    }

    /**
     * Acts on a classified control message: start messages prepare a cache file or DVR forwarding,
     * end messages close the stream and signal completion, and abort messages only close the
     * stream. Live start, sample end and live end also reply over the channel when it is open.
     */
    private void handleDataChannelSampleTextMessage(String known, int bytes) {
        String safeKnown = safeTag(known);
        if (dataChannelDvrMode
                && ("pi_sample_start_phase22_5b".equals(safeKnown)
                || "pi_live_start_phase22_7a".equals(safeKnown)
                || "pi_sample_end_phase22_5b".equals(safeKnown)
                || "pi_live_end_phase22_7a".equals(safeKnown)
                || "pi_live_abort_phase22_7a".equals(safeKnown))) {
            trace("dvr_protocol_control=" + safeKnown + " contents_printed=false");
        }
        String summary = "phase22_5b_text_message_received=true known_message=" + safeKnown
                + " bytes=" + bytes
                + " contents_printed=false";
        emit(summary);
        if (listener != null) {
            mainHandler.post(() -> listener.onDataChannelFileTransferEvent(summary));
        }
        if ("pi_sample_start_phase22_5b".equals(safeKnown)) {
            if (dataChannelDvrMode) {
                prepareDataChannelDvrStream();
            } else {
                // Sample mode writes a complete file and reports once at the end, so live progress
                // is switched off.
                dataChannelLiveMode = false;
                dataChannelLiveProgressNotified = false;
                prepareDataChannelSampleFile();
            }
        } else if ("pi_sample_end_phase22_5b".equals(safeKnown)) {
            dataChannelSampleEndSeen = true;
            closeDataChannelSampleOutputStream();
            sendProofDataChannelText("android_sample_received_phase22_5b");
            if (dataChannelDvrMode) {
                maybeNotifyDataChannelLiveProgress(true);
            } else {
                // Values are copied before posting because a new stream could reset the fields
                // before the runnable runs.
                File completedFile = dataChannelSampleFile;
                long completedBytes = dataChannelSampleBytesReceived;
                int completedChunks = dataChannelSampleChunksReceived;
                emit("phase22_5b_datachannel_sample_complete=true bytes=" + completedBytes
                        + " chunks=" + completedChunks + " cache_path_printed=false");
                if (listener != null) {
                    mainHandler.post(() -> listener.onDataChannelMpegTsSampleComplete(completedFile, completedBytes, completedChunks));
                }
            }
        } else if ("pi_sample_abort_phase22_5b".equals(safeKnown)) {
            // Abort closes the file but sends no reply and reports no completion; the partial file
            // stays in the cache.
            closeDataChannelSampleOutputStream();
            emit("phase22_5b_datachannel_sample_abort_seen=true");
        } else if ("pi_live_start_phase22_7a".equals(safeKnown)) {
            if (dataChannelDvrMode) {
                prepareDataChannelDvrStream();
            } else {
                prepareDataChannelLiveFile();
            }
            sendProofDataChannelText("android_live_started_phase22_7a");
            emit("phase22_7a_datachannel_live_start_seen=true");
        } else if ("pi_live_end_phase22_7a".equals(safeKnown)) {
            dataChannelSampleEndSeen = true;
            closeDataChannelSampleOutputStream();
            sendProofDataChannelText("android_live_received_phase22_7a");
            emit("phase22_7a_datachannel_live_end_seen=true bytes=" + dataChannelSampleBytesReceived
                    + " chunks=" + dataChannelSampleChunksReceived + " cache_path_printed=false");
            // endOfStream true bypasses the one-time and threshold checks, so an end notice goes
            // out even for a stream under 512 KiB.
            maybeNotifyDataChannelLiveProgress(true);
        } else if ("pi_live_abort_phase22_7a".equals(safeKnown)) {
            closeDataChannelSampleOutputStream();
            emit("phase22_7a_datachannel_live_abort_seen=true");
        }
    }

    /**
     * Resets counters and targets a fixed file name, deleting any previous copy so the append-mode
     * stream opened on the first chunk starts from an empty file. If the directory cannot be
     * created the method returns early and dataChannelSampleFile keeps its earlier value.
     */
    private void prepareDataChannelSampleFile() {
        closeDataChannelSampleOutputStream();
        dataChannelSampleBytesReceived = 0L;
        dataChannelSampleChunksReceived = 0;
        dataChannelSampleEndSeen = false;
        File dir = new File(appContext.getCacheDir(), "soldetor_phase22_5b");
        if (!dir.exists() && !dir.mkdirs()) {
            emit("datachannel_sample_cache_dir_create_failed=true");
            return;
        }
        dataChannelSampleFile = new File(dir, "phase22_5b_datachannel_sample.ts");
        if (dataChannelSampleFile.exists() && !dataChannelSampleFile.delete()) {
            emit("datachannel_sample_existing_cache_delete_failed=true");
        }
        emit("datachannel_sample_cache_prepared=true path_printed=false");
    }

    /**
     * Switches to direct forwarding with no cache file; live mode is turned on so progress notices
     * can fire.
     */
    private void prepareDataChannelDvrStream() {
        closeDataChannelSampleOutputStream();
        dataChannelLiveMode = true;
        dataChannelLiveProgressNotified = false;
        dataChannelSampleFile = null;
        dataChannelSampleBytesReceived = 0L;
        dataChannelSampleChunksReceived = 0;
        dataChannelSampleEndSeen = false;
        emit("dvr_datachannel_direct_forwarding_prepared=true cache_file_created=false");
    }

    /**
     * Like prepareDataChannelSampleFile but with its own directory and file name, and with live
     * mode on so a progress notice fires once 512 KiB have arrived.
     */
    private void prepareDataChannelLiveFile() {
        closeDataChannelSampleOutputStream();
        dataChannelLiveMode = true;
        dataChannelLiveProgressNotified = false;
        dataChannelSampleBytesReceived = 0L;
        dataChannelSampleChunksReceived = 0;
        dataChannelSampleEndSeen = false;
        File dir = new File(appContext.getCacheDir(), "soldetor_phase22_7a_live");
        if (!dir.exists() && !dir.mkdirs()) {
            emit("datachannel_live_cache_dir_create_failed=true");
            return;
        }
        dataChannelSampleFile = new File(dir, "phase22_7a_datachannel_live_tvh.ts");
        if (dataChannelSampleFile.exists() && !dataChannelSampleFile.delete()) {
            emit("datachannel_live_existing_cache_delete_failed=true");
        }
        emit("datachannel_live_cache_prepared=true path_printed=false");
        emit("tvheadend_url_known_by_android=false tvheadend_credentials_known_by_android=false");
    }

    /**
     * Posts onDataChannelMpegTsLiveProgress only in live mode with a listener, and outside DVR
     * mode only with a cache file. A non-final notice fires once per stream and only after 524288
     * bytes; a final notice always passes. Example: chunks of 200000 bytes give 200000 and 400000
     * with no notice, then 600000 with one; later chunks are ignored until the end message.
     */
    private void maybeNotifyDataChannelLiveProgress(boolean endOfStream) {
        if (retiredForBackgroundCleanup) {
            return;
        }
        if (!dataChannelLiveMode || listener == null) {
            return;
        }
        if (!dataChannelDvrMode && dataChannelSampleFile == null) {
            return;
        }
        if (!endOfStream && dataChannelLiveProgressNotified) {
            return;
        }
        if (!endOfStream && dataChannelSampleBytesReceived < DATACHANNEL_LIVE_PLAYBACK_START_BYTES) {
            return;
        }
        // Flush first so a reader of the cache file sees every byte counted in the notice; a flush
        // failure is only noted.
        try {
            if (dataChannelSampleOutputStream != null) {
                dataChannelSampleOutputStream.flush();
            }
        } catch (Exception exc) {
            emit("phase22_7a_live_progress_flush_note=" + exc.getClass().getSimpleName());
        }
        // The end notice does not set the flag; only the early notice does.
        if (!endOfStream) {
            dataChannelLiveProgressNotified = true;
        }
        File progressFile = dataChannelSampleFile;
        long progressBytes = dataChannelSampleBytesReceived;
        int progressChunks = dataChannelSampleChunksReceived;
        emit("phase22_7a_live_progress_notify=true bytes=" + progressBytes
                + " chunks=" + progressChunks
                + " end_seen=" + endOfStream
                + " cache_path_printed=false");
        mainHandler.post(() -> listener.onDataChannelMpegTsLiveProgress(progressFile, progressBytes, progressChunks, endOfStream));
    }

    /**
     * Opens the cache file for appending on first use, preparing a sample file if none is chosen
     * yet. Leaves the stream null when no file could be prepared, which callers check.
     */
    private void ensureDataChannelSampleOutputStream() throws IOException {
        if (dataChannelSampleOutputStream != null) {
            return;
        }
        if (dataChannelSampleFile == null) {
            prepareDataChannelSampleFile();
        }
        if (dataChannelSampleFile != null) {
            dataChannelSampleOutputStream = new FileOutputStream(dataChannelSampleFile, true);
        }
    }

    /**
     * The field is cleared even if flush or close fails, so a later ensure call opens a fresh
     * stream.
     */
    private void closeDataChannelSampleOutputStream() {
        if (dataChannelSampleOutputStream != null) {
            try {
                dataChannelSampleOutputStream.flush();
                dataChannelSampleOutputStream.close();
            } catch (Exception exc) {
                emit("datachannel_sample_output_close_note=" + exc.getClass().getSimpleName());
            }
            dataChannelSampleOutputStream = null;
        }
    }

    /**
     * Asks the peer to stop the live stream; skipped with a diagnostic if the channel is missing
     * or not open.
     */
    public void sendDataChannelLiveStop() {
        sendProofDataChannelText("android_live_stop_phase22_7a");
    }


    /**
     * Mutes the player without tearing anything down: emit() and the connection and data-channel
     * observers return early from now on, and both pending offer tasks are cancelled. The
     * connection and channel stay up until cleanup or release runs, and trace() logging continues.
     */
    public void retireForBackgroundCleanup() {
        retiredForBackgroundCleanup = true;
        if (offerTimeoutRunnable != null) {
            mainHandler.removeCallbacks(offerTimeoutRunnable);
            offerTimeoutRunnable = null;
        }
        if (dvrSrflxOfferRunnable != null) {
            mainHandler.removeCallbacks(dvrSrflxOfferRunnable);
            dvrSrflxOfferRunnable = null;
        }
    }

    /**
     * Sends a UTF-8 text frame (binary flag false). The sent counter rises even when send returns
     * false; that result is only logged.
     */
    private void sendProofDataChannelText(String message) {
        if (proofDataChannel == null) {
            emit("datachannel_send_skipped=no_channel");
            return;
        }
        if (proofDataChannel.state() != DataChannel.State.OPEN) {
            emit("datachannel_send_skipped=not_open state=" + proofDataChannel.state());
            return;
        }
        byte[] data = message == null ? new byte[0] : message.getBytes(StandardCharsets.UTF_8);
        boolean sent = proofDataChannel.send(new DataChannel.Buffer(ByteBuffer.wrap(data), false));
        trace("datachannel_known_message_send=" + safeTag(classifyProofMessage(message))
                + " send_return=" + sent
                + " contents_printed=false");
        dataChannelMessagesSent++;
        emit("datachannel_message_sent=true known_message=" + safeTag(classifyProofMessage(message))
                + " bytes=" + data.length
                + " send_return=" + sent
                + " count=" + dataChannelMessagesSent
                + " contents_printed=false");
    }

    /**
     * Maps message text to a fixed token so logs never carry raw content. Some tokens must equal
     * the trimmed text exactly, others only need to be a prefix so the message can carry extra
     * fields; anything else, including null, maps to one fallback token.
     */
    private static String classifyProofMessage(String text) {
        String clean = text == null ? "" : text.trim();
        if ("android_ping_phase22_5a".equals(clean)) return "android_ping_phase22_5a";
        if ("pi_pong_phase22_5a".equals(clean)) return "pi_pong_phase22_5a";
        if ("pi_hello_phase22_5a".equals(clean)) return "pi_hello_phase22_5a";
        if ("android_ready_phase22_5b".equals(clean)) return "android_ready_phase22_5b";
        if ("android_live_started_phase22_7a".equals(clean)) return "android_live_started_phase22_7a";
        if ("android_live_received_phase22_7a".equals(clean)) return "android_live_received_phase22_7a";
        if ("android_live_stop_phase22_7a".equals(clean)) return "android_live_stop_phase22_7a";
        if (clean.startsWith("pi_sample_start_phase22_5b")) return "pi_sample_start_phase22_5b";
        if (clean.startsWith("pi_sample_b64_phase22_5b")) return "pi_sample_b64_phase22_5b";
        if (clean.startsWith("pi_sample_end_phase22_5b")) return "pi_sample_end_phase22_5b";
        if (clean.startsWith("pi_sample_abort_phase22_5b")) return "pi_sample_abort_phase22_5b";
        if (clean.startsWith("pi_live_start_phase22_7a")) return "pi_live_start_phase22_7a";
        if (clean.startsWith("pi_live_b64_phase22_7a")) return "pi_live_b64_phase22_7a";
        if (clean.startsWith("pi_live_end_phase22_7a")) return "pi_live_end_phase22_7a";
        if (clean.startsWith("pi_live_abort_phase22_7a")) return "pi_live_abort_phase22_7a";
        if ("android_sample_received_phase22_5b".equals(clean)) return "android_sample_received_phase22_5b";
        if (clean.startsWith("pi_ack_phase22_5a")) return "pi_ack_phase22_5a";
        return "unrecognized_safe_proof_message";
    }

    /**
     * Enables the track and adds the renderer as a sink; without a renderer the track is enabled
     * but not shown, yet onRemoteVideoTrack is still posted.
     */
    private void attachRemoteVideo(VideoTrack videoTrack) {
        if (videoTrack == null) {
            return;
        }
        videoTrack.setEnabled(true);
        if (remoteRenderer != null) {
            videoTrack.addSink(remoteRenderer);
        }
        emit("Remote video track attached to renderer.");
        if (listener != null) {
            mainHandler.post(() -> listener.onRemoteVideoTrack());
        }
    }

    /**
     * Only enables the track; no volume or routing is set here.
     */
    private void enableRemoteAudio(AudioTrack audioTrack) {
        if (audioTrack == null) {
            return;
        }
        audioTrack.setEnabled(true);
        emit("Remote audio track enabled.");
    }

    /**
     * Appends " key=value" only when the key is present, passes isSafeStatsKey and has a non-null
     * value; absent members leave no trace in the line.
     */
    private static void appendMember(StringBuilder builder, Map<String, Object> members, String key) {
        if (builder == null || members == null || key == null || !members.containsKey(key)) {
            return;
        }
        if (!isSafeStatsKey(key)) {
            return;
        }
        Object value = members.get(key);
        if (value == null) {
            return;
        }
        builder.append(' ').append(key).append('=').append(safeStatsValue(value));
    }

    /**
     * Returns the first key with a non-null value as text, or an empty string when none has one.
     */
    private static String firstMember(Map<String, Object> members, String... keys) {
        if (members == null || keys == null) {
            return "";
        }
        for (String key : keys) {
            if (key != null && members.containsKey(key) && members.get(key) != null) {
                return String.valueOf(members.get(key));
            }
        }
        return "";
    }

    /**
     * Rejects any key whose lowercase form contains one of the listed substrings, so matching is
     * by substring rather than whole word: localCandidateId is rejected because it contains
     * candidate.
     */
    private static boolean isSafeStatsKey(String key) {
        String lower = key == null ? "" : key.toLowerCase(Locale.US);
        return !lower.contains("candidate")
                && !lower.contains("address")
                && !lower.contains("ip")
                && !lower.contains("url")
                && !lower.contains("sdp")
                && !lower.contains("token")
                && !lower.contains("password")
                && !lower.contains("username")
                && !lower.contains("user_name");
    }

    /**
     * Replaces line breaks and tabs with underscores, hides values that look like candidate lines,
     * and caps length: a 120-character value becomes its first 96 characters plus "...", 99 in
     * all; an empty value prints as EMPTY.
     */
    private static String safeStatsValue(Object value) {
        if (value == null) {
            return "NULL";
        }
        String text = String.valueOf(value).replace('\n', '_').replace('\r', '_').replace('\t', '_').trim();
        String lower = text.toLowerCase(Locale.US);
        if (lower.contains("candidate:") || lower.contains(" typ ") || lower.contains(" udp ") || lower.contains(" tcp ")) {
            return "OMITTED";
        }
        if (text.length() > 96) {
            return text.substring(0, 96) + "...";
        }
        return text.isEmpty() ? "EMPTY" : text;
    }

    /**
     * Keeps only letters, digits, underscore, dot and hyphen: "after answer" becomes
     * "after_answer"; null or blank input becomes "unspecified".
     */
    private static String safeTag(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "unspecified";
        }
        return value.trim().replaceAll("[^A-Za-z0-9_.-]", "_");
    }

    /**
     * Wall-clock milliseconds since the epoch, in brackets.
     */
    private static String timestampPrefix() {
        return "[" + System.currentTimeMillis() + "] ";
    }

    /**
     * Writes straight to logcat at info level with line breaks replaced; unlike emit it ignores
     * retirement and needs no listener.
     */
    private void trace(String message) {
        String safe = message == null ? "" : message.replace('\n', '_').replace('\r', '_');
        Log.i(TRACE_LOG_TAG, safe);
    }

    /**
     * Connection states come from the cached last* fields and print NO_PC when there is no
     * connection; the channel state is read live, and any throwable while reading it yields
     * SNAPSHOT_ERROR.
     */
    private void traceStateSnapshot(String reason) {
        String signaling = "NO_PC";
        String gathering = "NO_PC";
        String ice = "NO_PC";
        String datachannel = "NO_CHANNEL";
        if (peerConnection != null) {
            signaling = lastSignalingState == null ? "NULL" : lastSignalingState.name();
            gathering = lastIceGatheringState == null ? "NULL" : lastIceGatheringState.name();
            ice = lastIceConnectionState == null ? "NULL" : lastIceConnectionState.name();
        }
        try {
            if (proofDataChannel != null) {
                DataChannel.State state = proofDataChannel.state();
                datachannel = state == null ? "NULL" : state.name();
            }
        } catch (Throwable ignored) {
            datachannel = "SNAPSHOT_ERROR";
        }
        trace("state_snapshot reason=" + safeTag(reason)
                + " signaling=" + signaling
                + " ice_gathering=" + gathering
                + " ice_connection=" + ice
                + " datachannel=" + datachannel);
    }

    /**
     * Four snapshots at 1, 3, 6 and 10 seconds after the answer is applied; each one is skipped if
     * the connection is gone by the time it runs.
     */
    private void scheduleStateSnapshots() {
        long[] delays = new long[]{1000L, 3000L, 6000L, 10000L};
        for (long delay : delays) {
            mainHandler.postDelayed(() -> {
                if (peerConnection != null) {
                    traceStateSnapshot("after_answer_" + delay + "ms");
                }
            }, delay);
        }
    }

    /**
     * Null counts as length 0, so diagnostics can report a length without printing the text.
     */
    private static int safeLength(String value) {
        return value == null ? 0 : value.length();
    }

}
