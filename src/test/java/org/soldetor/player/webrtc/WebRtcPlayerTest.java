/*
 * Runs the data-channel playback path inside one JVM. connect() starts a session, waits for the
 * local offer and answers it with an SDP built from the offer's m= lines plus two a=x-standin
 * lines naming the mode and the source. Each callback a test cares about becomes a text line in
 * events. await polls that list while idling the main looper, so each test reads as a sequence of
 * expected lines. Sample mode hands a finished file to VLC, while live mode passes chunks through
 * the loopback server, whose URI VLC plays.
 */
package org.soldetor.player.webrtc;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.soldetor.player.nativeplayer.DataChannelLoopbackTsServer;
import org.soldetor.player.nativeplayer.VlcPassThroughPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;
import org.webrtc.IceCandidate;
import org.webrtc.SurfaceViewRenderer;

/**
 * WebRtcPlayer, VlcPassThroughPlayer and DataChannelLoopbackTsServer joined as PlayerActivity
 * joins them. The server is not here: each test writes the answer SDP itself and names a file as
 * the source that the device end of the channel reads.
 */
@RunWith(RobolectricTestRunner.class)
public class WebRtcPlayerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Listener callbacks append here while await scans; a CopyOnWriteArrayList lets a scan run
     * while another thread appends.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final WebRtcPlayer webRtc = new WebRtcPlayer(app);
    private final VlcPassThroughPlayer vlc = new VlcPassThroughPlayer(app);
    private final DataChannelLoopbackTsServer loopback = new DataChannelLoopbackTsServer(line -> events.add("loopback " + line));
    /**
     * Set by onLocalOfferCreated and read by connect right after await, so volatile makes the
     * write visible across threads.
     */
    private volatile String offer;
    /**
     * Makes VLC start only on the first live progress report, not on every report.
     */
    private boolean livePlaybackStarted;

    @After
    public void tearDown() {
        webRtc.release();
        vlc.release();
        loopback.stop("test_end");
    }

    @Test
    public void handshakeProofGetsItsPongThoughAnotherOfferIsAskedForMeanwhile() throws Exception {
        connect("sample", "file:/unused.ts", false);
        // connect has already asked for one offer; a second one is requested before awaiting, and
        // the pong for the first must still arrive.
        webRtc.createControlledDataChannelProofOffer();
        await("known_message=pi_pong_phase22_5a");
    }

    @Test
    public void sampleArrivesAsAFileThatVlcPlays() throws Exception {
        connect("sample", mpegTs(100).toURI().toString(), true);
        // 100 packets of 188 bytes give the 18800 bytes reported.
        await("sample_complete bytes=18800");
        await("vlc vlc_playing");
        await("vlc vlc_vout_1");
        await("vlc vlc_end_reached");
    }

    @Test
    public void liveChunksPast512KiBGoThroughTheLoopbackServerToVlc() throws Exception {
        assertTrue(loopback.start());
        // 3200 × 188 = 601600 bytes, more than 512 KiB (524288), so a progress report can arrive
        // before the end of the stream.
        File source = mpegTs(3200);
        connect("live", source.toURI().toString(), true);
        await("vlc vlc_vout_1");
        await("vlc vlc_end_reached");
        String firstProgress = events.stream().filter(e -> e.startsWith("live_progress")).findFirst().orElse("");
        // Splitting "live_progress bytes=N end=false" on spaces and '=' gives [live_progress,
        // bytes, N, end, false], so index 2 is N. The first report must come at 512 KiB or later
        // and before the end.
        assertTrue(firstProgress, firstProgress.endsWith("end=false") && Long.parseLong(firstProgress.split("[ =]")[2]) >= 512 * 1024);
        // The loopback client must have read exactly as many bytes as the source file holds.
        await("phase22_7b_loopback_client_done=true bytes=" + source.length());
    }

    @Test
    public void unreadableSourceEndsInIceFailed() throws Exception {
        // missing.ts is never created, so the source cannot be read; the channel is expected to
        // close and ICE to fail.
        connect("live", new File(folder.getRoot(), "missing.ts").toURI().toString(), true);
        await("datachannel CLOSED");
        await("connection ice=FAILED");
    }

    /** Starts a data channel session, waits for the offer and applies an answer for it. */
    private void connect(String mode, String source, boolean sampleCapable) throws Exception {
        // Each call gets a fresh renderer and a new Wiring, which serves as both the WebRTC and
        // the VLC listener.
        webRtc.initialize(new SurfaceViewRenderer(app, null), new Wiring());
        if (sampleCapable) {
            webRtc.createControlledDataChannelSampleProofOffer();
        } else {
            webRtc.createControlledDataChannelProofOffer();
        }
        await("offer");
        // The answer copies each offer m= line in order, marks each one a=setup:active, and then
        // appends the mode and source lines.
        StringBuilder answer = new StringBuilder("v=0\r\no=- 7 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (String line : offer.split("\r\n")) {
            if (line.startsWith("m=")) {
                answer.append(line).append("\r\na=setup:active\r\n");
            }
        }
        answer.append("a=x-standin-mode:").append(mode).append("\r\na=x-standin-source:").append(source).append("\r\n");
        webRtc.applyRemoteAnswer(answer.toString());
    }

    private void await(String expected) throws Exception {
        long deadline = System.currentTimeMillis() + 20_000L;
        // contains() is used, so the expected text may be any part of a line. On timeout, the
        // failure message lists every event seen.
        while (events.stream().noneMatch(e -> e.contains(expected))) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > deadline) {
                fail("never saw \"" + expected + "\" in " + events);
            }
            Thread.sleep(10L);
        }
    }

    /** 188-byte MPEG-TS packets on one PID, each starting with the 0x47 sync byte. */
    private File mpegTs(int packets) throws Exception {
        // Byte 0 of each packet is the sync byte and byte 1 sets the PID. Byte 3 carries 0x10 plus
        // a continuity counter that cycles through i & 0x0F. All other bytes stay zero.
        byte[] ts = new byte[packets * 188];
        for (int i = 0; i < packets; i++) {
            ts[i * 188] = 0x47;
            ts[i * 188 + 1] = 0x01;
            ts[i * 188 + 3] = (byte) (0x10 | (i & 0x0F));
        }
        // newFile fails if source.ts already exists, so this can run only once per test.
        File file = folder.newFile("source.ts");
        Files.write(file.toPath(), ts);
        return file;
    }

    /** The listener calls PlayerActivity makes, reduced to what passes bytes on. */
    private final class Wiring implements WebRtcPlayer.Listener, VlcPassThroughPlayer.Listener {
        @Override public void onDiagnostic(String line) { }
        @Override public void onLocalOfferCreated(String sdp) { offer = sdp; events.add("offer"); }
        @Override public void onLocalIceCandidate(IceCandidate candidate) { }
        @Override public void onRemoteDescriptionSet() { }
        @Override public void onConnectionStateChanged(String state) { events.add("connection " + state); }
        @Override public void onFirstFrameRendered() { }
        @Override public void onRemoteVideoTrack() { }
        @Override public void onDataChannelState(String state) { events.add("datachannel " + state); }
        @Override public void onDataChannelMessage(String summary) { events.add("message " + summary); }
        @Override public void onStatsReport(String summary) { }
        @Override public void onDataChannelFileTransferEvent(String summary) { }
        @Override public void onNativePlayerState(String state) { events.add("vlc " + state); }

        @Override
        public void onDataChannelMpegTsSampleComplete(File file, long bytes, int chunks) {
            events.add("sample_complete bytes=" + bytes);
            // On the sample path, the WebRTC session is cleaned up before VLC starts on the
            // received file.
            webRtc.cleanup();
            vlc.initialize(new VLCVideoLayout(app, null), this);
            vlc.playSafeApprovedLocalFile(file);
        }

        @Override
        public void onDataChannelMpegTsLiveProgress(File file, long bytes, int chunks, boolean endOfStream) {
            events.add("live_progress bytes=" + bytes + " end=" + endOfStream);
            if (endOfStream) {
                // End of stream is passed on to the loopback server through markEnd.
                loopback.markEnd();
            }
            // VLC starts on the first progress report and from then on plays the loopback URI
            // while more chunks arrive.
            if (!livePlaybackStarted) {
                livePlaybackStarted = true;
                vlc.initialize(new VLCVideoLayout(app, null), this);
                vlc.playSafeApprovedLoopbackLiveUri(loopback.playbackUri());
            }
        }

        @Override
        public void onDataChannelMpegTsLiveChunk(byte[] data, long bytes, int chunks) {
            // Each live chunk is handed to the loopback server.
            loopback.offerChunk(data);
        }
    }
}
