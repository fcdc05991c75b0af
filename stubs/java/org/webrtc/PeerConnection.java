/*
 * Stand-in for WebRTC for Android (org.webrtc), which runs only on Android devices through native
 * code. It holds only the members that the project calls.
 */
package org.webrtc;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A transport with no network: the offer, one host candidate and the answer are real SDP, and the
 * far end is a {@link StandInDevice} in this process. Every callback runs on this connection's own
 * thread, one at a time; none runs after close.
 */
public class PeerConnection {
    public enum IceGatheringState {
        NEW,
        GATHERING,
        COMPLETE
    }

    public enum IceConnectionState {
        NEW,
        CHECKING,
        CONNECTED,
        FAILED
    }

    public enum SignalingState {
        STABLE,
        HAVE_LOCAL_OFFER
    }

    public enum SdpSemantics {
        UNIFIED_PLAN
    }

    public enum TcpCandidatePolicy {
        DISABLED
    }

    public static class IceServer {
        public static Builder builder(String uri) {
            // The URI is ignored in this stub, unlike WebRTC, whose builder keeps it as the
            // server's address.
            return new Builder();
        }

        public static class Builder {
            public IceServer createIceServer() {
                return new IceServer();
            }
        }
    }

    public static class RTCConfiguration {
        public SdpSemantics sdpSemantics;
        public TcpCandidatePolicy tcpCandidatePolicy;

        /**
         * The ICE servers are dropped here, while WebRTC uses them to gather server-reflexive and
         * relay candidates.
         */
        public RTCConfiguration(List<IceServer> iceServers) {
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    final AtomicLong bytesReceived = new AtomicLong();
    final AtomicLong packetsReceived = new AtomicLong();
    final AtomicLong bytesSent = new AtomicLong();
    final AtomicLong packetsSent = new AtomicLong();
    final AtomicLong mediaBytesReceived = new AtomicLong();
    final AtomicLong mediaPacketsReceived = new AtomicLong();

    private final Observer observer;
    private final ExecutorService thread = Executors.newSingleThreadExecutor(runnable -> {
        Thread worker = new Thread(runnable, "standin-webrtc-connection");
        worker.setDaemon(true);
        return worker;
    });
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private final String iceUfrag = Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36);
    private final String icePwd = Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36) + Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36);
    private volatile boolean closed;
    private volatile SessionDescription localDescription;
    private volatile StandInDevice device;
    private volatile IceConnectionState iceState = IceConnectionState.NEW;
    private DataChannel dataChannel;
    private VideoTrack videoTrack;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        // Each call replaces the one kept channel and Init is ignored, whereas WebRTC lets a
        // connection hold several channels.
        dataChannel = new DataChannel(this, label);
        return dataChannel;
    }

    /**
     * The init's direction is ignored; the offer marks every audio and video section recvonly
     * whatever is passed.
     */
    public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiver.RtpTransceiverInit init) {
        RtpTransceiver transceiver = new RtpTransceiver(mediaType);
        transceivers.add(transceiver);
        return transceiver;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, offerSdp())));
    }

    /** After the offer is set, gathering finds one host candidate and completes. */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        post(() -> {
            // Only a local offer is accepted in this stub; WebRTC also lets the answering side set
            // a local answer.
            if (description == null || description.type != SessionDescription.Type.OFFER) {
                sdpObserver.onSetFailure("only a local offer can be set");
                return;
            }
            localDescription = description;
            observer.onSignalingChange(SignalingState.HAVE_LOCAL_OFFER);
            sdpObserver.onSetSuccess();
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            // One loopback host candidate with a random port is the whole gathering, and no socket
            // is opened, unlike WebRTC, which gathers candidates from the device's network
            // interfaces.
            IceCandidate candidate = new IceCandidate("0", 0, "candidate:" + (RANDOM.nextInt(Integer.MAX_VALUE))
                    + " 1 udp 2122260223 127.0.0.1 " + (49152 + RANDOM.nextInt(16384)) + " typ host generation 0");
            localDescription = new SessionDescription(SessionDescription.Type.OFFER,
                    withCandidateInFirstSection(description.description, candidate.sdp));
            observer.onIceCandidate(candidate);
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        });
    }

    /**
     * The answer must carry the offer's m-lines in the same order. Its a=x-standin-mode and
     * a=x-standin-source lines tell the far end what to play.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        post(() -> {
            SessionDescription offer = localDescription;
            if (offer == null || description == null || description.type != SessionDescription.Type.ANSWER
                    || description.description == null) {
                sdpObserver.onSetFailure("an answer needs a local offer first");
                return;
            }
            if (!mediaKinds(description.description).equals(mediaKinds(offer.description))) {
                sdpObserver.onSetFailure("the answer's m-lines do not match the offer");
                return;
            }
            device = new StandInDevice(this, attribute(description.description, "x-standin-mode"),
                    attribute(description.description, "x-standin-source"));
            observer.onSignalingChange(SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            changeIce(IceConnectionState.CHECKING);
            // ICE reports connected at once, with none of the connectivity checks WebRTC runs
            // against the remote candidates.
            changeIce(IceConnectionState.CONNECTED);
            if (dataChannel != null) {
                dataChannel.changeState(DataChannel.State.OPEN);
                return;
            }
            videoTrack = new VideoTrack("standin-video");
            MediaStream stream = new MediaStream("standin-stream");
            stream.videoTracks.add(videoTrack);
            stream.audioTracks.add(new AudioTrack("standin-audio"));
            observer.onAddTrack(new RtpReceiver(videoTrack), new MediaStream[]{stream});
            observer.onAddTrack(new RtpReceiver(stream.audioTracks.get(0)), new MediaStream[]{stream});
            device.streamToTrack(videoTrack);
        });
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        // The candidate is not used: this returns true whenever an answer has been set and the
        // connection is open, unlike WebRTC, which adds it for connectivity checks.
        return !closed && device != null && candidate != null;
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public void getStats(RTCStatsCollectorCallback callback) {
        post(() -> {
            // The report holds only one candidate-pair entry and, once a video track exists, one
            // inbound-rtp entry, far fewer than WebRTC reports.
            Map<String, RTCStats> stats = new LinkedHashMap<>();
            Map<String, Object> pair = new LinkedHashMap<>();
            boolean connected = iceState == IceConnectionState.CONNECTED;
            pair.put("state", connected ? "succeeded" : iceState == IceConnectionState.FAILED ? "failed" : "in-progress");
            pair.put("selected", connected);
            pair.put("nominated", connected);
            pair.put("bytesReceived", bytesReceived.get());
            pair.put("bytesSent", bytesSent.get());
            pair.put("packetsReceived", packetsReceived.get());
            pair.put("packetsSent", packetsSent.get());
            stats.put("CP-standin", new RTCStats("candidate-pair", pair));
            if (videoTrack != null) {
                Map<String, Object> inbound = new LinkedHashMap<>();
                inbound.put("kind", "video");
                inbound.put("packetsReceived", mediaPacketsReceived.get());
                inbound.put("bytesReceived", mediaBytesReceived.get());
                stats.put("IT-standin-video", new RTCStats("inbound-rtp", inbound));
            }
            callback.onStatsDelivered(new RTCStatsReport(stats));
        });
    }

    public void close() {
        closed = true;
        stopDevice();
        if (dataChannel != null) {
            dataChannel.dispose();
        }
        thread.shutdownNow();
    }

    public void dispose() {
        close();
    }

    void stopDevice() {
        StandInDevice current = device;
        if (current != null) {
            current.stop();
        }
    }

    void deviceReceives(byte[] message, boolean binary) {
        StandInDevice current = device;
        if (current != null && !binary) {
            current.receive(new String(message, StandardCharsets.UTF_8));
        }
    }

    DataChannel dataChannel() {
        return dataChannel;
    }

    /** What a transport does when the far end is lost: the channel closes and ICE fails. */
    void fail() {
        stopDevice();
        post(() -> {
            if (dataChannel != null) {
                dataChannel.changeState(DataChannel.State.CLOSED);
            }
            changeIce(IceConnectionState.FAILED);
        });
    }

    void post(Runnable task) {
        try {
            thread.execute(() -> {
                if (!closed) {
                    task.run();
                }
            });
        } catch (RejectedExecutionException closedAlready) {
            // Nothing is delivered after close.
        }
    }

    /** Runs the task on the connection thread and waits for it; false once the connection is closed. */
    boolean deliverAndWait(Runnable task) {
        try {
            thread.submit(() -> {
                if (!closed) {
                    task.run();
                }
            }).get();
            return !closed;
        } catch (Exception closedOrInterrupted) {
            return false;
        }
    }

    private void changeIce(IceConnectionState next) {
        iceState = next;
        observer.onIceConnectionChange(next);
    }

    private String offerSdp() {
        List<String> kinds = new ArrayList<>();
        for (RtpTransceiver transceiver : transceivers) {
            kinds.add(transceiver.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO ? "video" : "audio");
        }
        if (dataChannel != null) {
            kinds.add("application");
        }
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(RANDOM.nextLong() & Long.MAX_VALUE)
                .append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE");
        for (int mid = 0; mid < kinds.size(); mid++) {
            sdp.append(' ').append(mid);
        }
        sdp.append("\r\n");
        for (int mid = 0; mid < kinds.size(); mid++) {
            String kind = kinds.get(mid);
            if ("application".equals(kind)) {
                sdp.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n");
            } else {
                sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF ").append("video".equals(kind) ? 96 : 111).append("\r\n");
            }
            sdp.append("c=IN IP4 0.0.0.0\r\na=mid:").append(mid)
                    .append("\r\na=ice-ufrag:").append(iceUfrag)
                    .append("\r\na=ice-pwd:").append(icePwd)
                    .append("\r\na=setup:actpass\r\n");
            if ("application".equals(kind)) {
                sdp.append("a=sctp-port:5000\r\n");
            } else if ("video".equals(kind)) {
                sdp.append("a=recvonly\r\na=rtpmap:96 H264/90000\r\n");
            } else {
                sdp.append("a=recvonly\r\na=rtpmap:111 opus/48000/2\r\n");
            }
        }
        return sdp.toString();
    }

    private static String withCandidateInFirstSection(String sdp, String candidate) {
        int first = sdp.indexOf("\r\nm=");
        int second = first < 0 ? -1 : sdp.indexOf("\r\nm=", first + 2);
        int at = second < 0 ? sdp.length() : second + 2;
        return sdp.substring(0, at) + "a=" + candidate + "\r\n" + sdp.substring(at);
    }

    private static List<String> mediaKinds(String sdp) {
        List<String> kinds = new ArrayList<>();
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                kinds.add(line.substring(2).split(" ")[0]);
            }
        }
        return kinds;
    }

    private static String attribute(String sdp, String name) {
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("a=" + name + ":")) {
                return line.substring(name.length() + 3).trim();
            }
        }
        return null;
    }
}
