/*
 * Stand-in for WebRTC for Android (org.webrtc), which runs only on Android devices through native
 * code. This class is the far end of the connection: it plays the user's device.
 */
package org.webrtc;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Reads the MPEG-TS bytes at the answer's a=x-standin-source URL and sends them the way the mode
 * in a=x-standin-mode asks: "sample" and "live" as Base64 text chunks between start and end
 * messages, "dvr" as binary chunks between live start and end, "media" to the remote video track.
 * A source that can't be opened ends the transport: the channel closes and ICE fails.
 */
final class StandInDevice {
    /** 256 whole 188-byte MPEG-TS packets a data channel message. */
    private static final int CHUNK_BYTES = 188 * 256;
    /** Seven MPEG-TS packets an RTP packet, as MPEG-TS over RTP carries them. */
    private static final int RTP_PAYLOAD_BYTES = 188 * 7;
    private static final int TIMEOUT_MS = 15_000;

    private final PeerConnection connection;
    private final String mode;
    private final String source;
    private volatile boolean stopped;
    private Thread sender;

    StandInDevice(PeerConnection connection, String mode, String source) {
        this.connection = connection;
        this.mode = mode == null ? "" : mode.trim();
        this.source = source;
    }

    /** A text message from the app. */
    void receive(String message) {
        switch (message.trim()) {
            case "android_ping_phase22_5a":
                connection.post(() -> connection.dataChannel().deliver(text("pi_pong_phase22_5a")));
                break;
            case "android_ready_phase22_5b":
                start(this::streamToChannel);
                break;
            case "android_live_stop_phase22_7a":
                stop();
                break;
            default:
                // Acknowledgements need no reply.
                break;
        }
    }

    void streamToTrack(VideoTrack track) {
        start(() -> {
            try (InputStream in = open()) {
                byte[] packet;
                while (!stopped && (packet = in.readNBytes(RTP_PAYLOAD_BYTES)).length > 0) {
                    ByteBuffer payload = ByteBuffer.wrap(packet);
                    boolean delivered = connection.deliverAndWait(() -> {
                        connection.mediaBytesReceived.addAndGet(payload.remaining());
                        connection.mediaPacketsReceived.incrementAndGet();
                        connection.bytesReceived.addAndGet(payload.remaining());
                        connection.packetsReceived.incrementAndGet();
                        track.deliver(payload);
                    });
                    if (!delivered) {
                        return;
                    }
                }
            } catch (IOException lost) {
                connection.fail();
            }
        });
    }

    synchronized void stop() {
        stopped = true;
        if (sender != null) {
            sender.interrupt();
        }
    }

    private synchronized void start(Runnable work) {
        if (stopped || sender != null) {
            return;
        }
        sender = new Thread(work, "standin-device-" + mode);
        sender.setDaemon(true);
        sender.start();
    }

    private void streamToChannel() {
        boolean sample = "sample".equals(mode);
        boolean binary = "dvr".equals(mode);
        if (!sample && !binary && !"live".equals(mode)) {
            connection.fail();
            return;
        }
        String prefix = sample ? "pi_sample_" : "pi_live_";
        String phase = sample ? "_phase22_5b" : "_phase22_7a";
        InputStream in;
        try {
            in = open();
        } catch (IOException unreadable) {
            connection.fail();
            return;
        }
        try (InputStream input = in) {
            if (!send(text(prefix + "start" + phase))) {
                return;
            }
            long bytes = 0L;
            int chunks = 0;
            byte[] chunk;
            while (!stopped && (chunk = input.readNBytes(CHUNK_BYTES)).length > 0) {
                bytes += chunk.length;
                chunks++;
                DataChannel.Buffer message = binary
                        ? new DataChannel.Buffer(ByteBuffer.wrap(chunk), true)
                        : text(prefix + "b64" + phase + " seq=" + chunks + " data=" + Base64.getEncoder().encodeToString(chunk));
                if (!send(message)) {
                    return;
                }
            }
            if (!stopped) {
                send(text(prefix + "end" + phase + " chunks=" + chunks + " bytes=" + bytes));
            }
        } catch (IOException lost) {
            send(text(prefix + "abort" + phase + " reason=source_read_error"));
        }
    }

    private boolean send(DataChannel.Buffer message) {
        return !stopped && connection.deliverAndWait(() -> connection.dataChannel().deliver(message));
    }

    private InputStream open() throws IOException {
        if (source == null || source.isEmpty()) {
            throw new IOException("the answer names no source");
        }
        try {
            URLConnection opened = URI.create(source).toURL().openConnection();
            opened.setConnectTimeout(TIMEOUT_MS);
            opened.setReadTimeout(TIMEOUT_MS);
            return opened.getInputStream();
        } catch (IllegalArgumentException badUrl) {
            throw new IOException(badUrl);
        }
    }

    private static DataChannel.Buffer text(String message) {
        return new DataChannel.Buffer(ByteBuffer.wrap(message.getBytes(StandardCharsets.UTF_8)), false);
    }
}
