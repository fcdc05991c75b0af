/*
 * Runs SoldeTorApiClient against a StandInServer started in-process under Robolectric, one fresh
 * server and login per test, and walks whole flows: losing a session and restoring it by remember
 * token, canonical source failover, device-channel sessions per transport, DVR delete and cancel
 * commands, and DVR playback from a start position. Each API call goes through success or error,
 * which use await to turn the client's callback into a return value by idling the main looper
 * until one callback fires.
 */
package org.soldetor.player.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.soldetor.player.model.Device;
import org.soldetor.player.model.DvrCancelRequestResult;
import org.soldetor.player.model.DvrCancelStatusResult;
import org.soldetor.player.model.DvrDeleteRequestResult;
import org.soldetor.player.model.DvrDeleteStatusResult;
import org.soldetor.player.model.DvrRequestResult;
import org.soldetor.player.model.DvrStatusResult;
import org.soldetor.player.util.RememberSessionPolicy;
import org.soldetor.standin.StandInServer;

/** The API client against the server stand-in, started in-process on a free port. */
@RunWith(RobolectricTestRunner.class)
public class SoldeTorApiClientStandInTest {
    /**
     * A minimal SDP offer with a single data-channel media section; every test sends it unchanged
     * and only reads the answer that comes back.
     */
    private static final String OFFER = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
            + "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 0.0.0.0\r\n"
            + "a=ice-ufrag:offr\r\na=ice-pwd:offerpasswordofferpassword\r\na=setup:actpass\r\na=mid:0\r\n";
    /**
     * The server treats this id as a finished recording: it can be deleted and played back, while
     * the scheduled one below can be cancelled but is refused for playback.
     */
    private static final String FINISHED_RECORDING = "0a1b2c3d4e5f60718293a4b5c6d7e801";
    private static final String SCHEDULED_RECORDING = "0a1b2c3d4e5f60718293a4b5c6d7e804";

    private StandInServer server;
    private SoldeTorApiClient client;

    @Before
    public void startServer() {
        // Session cookies are cleared through a static call, so they live beyond one client;
        // clearing first keeps one test's login from carrying into the next.
        SoldeTorApiClient.clearInMemorySessionCookies();
        // Port 0 lets the system pick a free port, and baseUrl reports the one actually bound.
        server = StandInServer.start(0);
        client = new SoldeTorApiClient(server.baseUrl(), SoldeTorApiClient.SESSION_MARKER);
        // The login runs on a separate client with an empty marker; calls on client succeed
        // afterwards only through the cookie it leaves in memory.
        LoginResult login = success(callback -> new SoldeTorApiClient(server.baseUrl(), "")
                .login("alice", "alice-standin-1", callback));
        assertEquals("Alice Rivera", login.userDisplayName);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void lostSessionAsksForRenewalAndRememberTokenRestoresItUntilRevoked() {
        // The test pins that a request with 0 comes back as a 31-day token.
        RememberTokenResult token = success(callback -> client.createRememberToken(0, callback));
        assertEquals(31, token.rememberDays);

        // Dropping the cookies acts as a lost session: the next call fails with HTTP 401 and says
        // silent renewal was unavailable.
        SoldeTorApiClient.clearInMemorySessionCookies();
        String expired = error(callback -> client.fetchDevices(callback));
        assertTrue(expired, expired.contains("HTTP 401") && expired.contains("Silent session renewal was unavailable"));

        // Resuming with the token restores the session, so fetchDevices works again and returns
        // two devices.
        RememberTokenResult resumed = success(callback -> client.resumeRememberSession(token.rememberToken, callback));
        assertEquals("alice", resumed.username);
        List<Device> devices = success(client::fetchDevices);
        assertEquals(2, devices.size());

        assertTrue(success(callback -> client.revokeRememberToken(token.rememberToken, callback)));
        // Once revoked, the token fails to resume with an error RememberSessionPolicy counts as
        // terminal, the same as for a token the server considers expired.
        assertTrue(RememberSessionPolicy.isTerminalRestoreFailure(
                error(callback -> client.resumeRememberSession(token.rememberToken, callback))));
        assertTrue(RememberSessionPolicy.isTerminalRestoreFailure(
                error(callback -> client.resumeRememberSession("standin-expired-remember-token-alice", callback))));
    }

    @Test
    public void canonicalSessionFailsOverFromTheOfflineSourceUntilNoneRemains() throws Exception {
        // This channel has two eligible sources; the first pick fails after the offer, and the
        // poll reports status failed with an error message.
        SoldeTorApiClient.StreamSessionResult first = success(callback -> client.requestCanonicalStreamSession(
                "TX-KXAS-5-1", "tx", "direct_passthrough", callback));
        assertEquals(2, first.eligibleSourceCount);
        assertEquals(1, first.selectionAttempt);
        success(callback -> client.sendOffer(first.streamSessionUuid, OFFER, callback));
        SoldeTorApiClient.SignalingPollResult offline = success(callback -> client.pollSignaling(first.streamSessionUuid, callback));
        assertEquals("failed", offline.sessionStatus);
        assertEquals("error", offline.messages.get(0).messageType);

        // The retry passes the failed session's id to exclude it; the channel id and state differ
        // in case from the first request and still match, giving attempt 2 with one candidate
        // left.
        List<String> excluded = Collections.singletonList(first.streamSessionUuid);
        SoldeTorApiClient.StreamSessionResult second = success(callback -> client.requestCanonicalStreamSession(
                "tx-kxas-5-1", "TX", "direct_passthrough", excluded, callback));
        assertEquals(2, second.selectionAttempt);
        assertEquals(1, second.remainingCandidateCount);
        String answer = answerSdp(second.streamSessionUuid);
        assertTrue(answer, answer.contains("a=x-standin-mode:live\r\n"));
        // The answer's source line names a live stream, which is fetched whole and checked as
        // MPEG-TS.
        assertMpegTs(fetch(sourceUrl(answer)));

        // With both sessions excluded no source remains, so the request fails.
        String exhausted = error(callback -> client.requestCanonicalStreamSession("tx-kxas-5-1", "TX", "direct_passthrough",
                Arrays.asList(first.streamSessionUuid, second.streamSessionUuid), callback));
        assertTrue(exhausted, exhausted.contains("No other source is available"));

        // Ending the answered session moves it from answered to ended.
        SoldeTorApiClient.StreamEndResult end = success(callback -> client.endStream(second.streamSessionUuid, "", callback));
        assertEquals("answered", end.previousStatus);
        assertEquals("ended", end.newStatus);
    }

    @Test
    public void deviceChannelSessionAnswersPerTransportAndStopsOnTheStopMessage() {
        // Without a transport the session answers in media mode; with direct_passthrough it
        // carries a token and answers in sample mode.
        SoldeTorApiClient.StreamSessionResult media = success(callback -> client.requestStreamSession("11", "101", callback));
        assertTrue(answerSdp(media.streamSessionUuid).contains("a=x-standin-mode:media\r\n"));

        SoldeTorApiClient.StreamSessionResult sample = success(callback -> client.requestStreamSession(
                "11", "101", "direct_passthrough", callback));
        assertTrue(sample.tokenPresent);
        assertTrue(answerSdp(sample.streamSessionUuid).contains("a=x-standin-mode:sample\r\n"));
        // After the stop message the session is closed, so a later offer is refused as no longer
        // active.
        SoldeTorApiClient.SignalingSendResult stop = success(callback -> client.sendStopMessage(sample.streamSessionUuid, "", callback));
        assertEquals("stop", stop.messageType);
        assertTrue(error(callback -> client.sendOffer(sample.streamSessionUuid, OFFER, callback)).contains("no longer active"));

        // A device and channel outside this account's list are refused as not found.
        assertTrue(error(callback -> client.requestStreamSession("21", "201", callback)).contains("Device not found."));
    }

    @Test
    public void dvrDeleteAndCancelByRecordingMoveFromQueuedToCompleted() {
        // Asking for inventory without a device id yields no command, only the two devices to
        // choose from.
        DvrRequestResult discovery = success(client::requestDvrInventory);
        assertTrue(discovery.selectionRequired());
        assertEquals(2, discovery.devices.size());

        DvrDeleteRequestResult delete = success(callback -> client.requestDvrDeleteRecording("11", FINISHED_RECORDING, callback));
        assertTrue(delete.safeForClient());
        assertEquals("queued", delete.commandStatus);
        // Each status fetch moves the command one step, so the first poll sees claimed and the
        // second completed.
        DvrDeleteStatusResult claimed = success(callback -> client.fetchDvrDeleteStatus(delete.commandUuid, callback));
        assertEquals("claimed", claimed.commandStatus);
        DvrDeleteStatusResult deleted = success(callback -> client.fetchDvrDeleteStatus(delete.commandUuid, callback));
        assertEquals("completed", deleted.commandStatus);
        assertTrue(deleted.safeForClient() && deleted.delete.safeForDisplay() && deleted.delete.deleted);

        // Deleting the same recording again is accepted and queued, but its second poll ends as
        // failed with a non-empty error message.
        DvrDeleteRequestResult again = success(callback -> client.requestDvrDeleteRecording("11", FINISHED_RECORDING, callback));
        success(callback -> client.fetchDvrDeleteStatus(again.commandUuid, callback));
        DvrDeleteStatusResult refused = success(callback -> client.fetchDvrDeleteStatus(again.commandUuid, callback));
        assertEquals("failed", refused.commandStatus);
        assertFalse(refused.errorMessage.isEmpty());

        DvrCancelRequestResult cancel = success(callback -> client.requestDvrCancelByRecording("11", SCHEDULED_RECORDING, callback));
        assertTrue(cancel.safeForClient());
        success(callback -> client.fetchDvrCancelStatus(cancel.commandUuid, callback));
        DvrCancelStatusResult cancelled = success(callback -> client.fetchDvrCancelStatus(cancel.commandUuid, callback));
        assertTrue(cancelled.cancel.safeForDisplay() && cancelled.cancel.cancelled);
        assertEquals("recording", cancelled.cancel.targetType);

        // Inventory runs the same two-poll cycle, and the asserted result is one finished
        // recording and none scheduled.
        DvrRequestResult inventoryRequest = success(callback -> client.requestDvrInventory("11", callback));
        success(callback -> client.fetchDvrInventoryStatus(inventoryRequest.commandUuid, callback));
        DvrStatusResult inventory = success(callback -> client.fetchDvrInventoryStatus(inventoryRequest.commandUuid, callback));
        assertTrue(inventory.inventory.safeForDisplay());
        assertEquals(1, inventory.inventory.finished.size());
        assertEquals(0, inventory.inventory.scheduledCount);
    }

    @Test
    public void dvrPlaybackIsForFinishedRecordingsAndStreamsFromTheStartPosition() throws Exception {
        assertTrue(error(callback -> client.requestDvrPlayback("11", SCHEDULED_RECORDING, callback))
                .contains("not available for playback"));
        SoldeTorApiClient.StreamSessionResult playback = success(callback -> client.requestDvrPlayback("11", FINISHED_RECORDING, callback));
        // The offer carries a start position of 600, which the answer's source URL echoes as
        // ?start=600.
        success(callback -> client.sendDvrOffer(playback.streamSessionUuid, OFFER, 600L, callback));
        String answer = pollAnswer(playback.streamSessionUuid);
        assertTrue(answer, answer.contains("a=x-standin-mode:dvr\r\n"));
        String source = sourceUrl(answer);
        assertTrue(source, source.endsWith("?start=600"));
        // A recording streams at its own pace, so only its length and its first second are read.
        HttpURLConnection fromStart = (HttpURLConnection) new URL(source.replace("start=600", "start=0")).openConnection();
        HttpURLConnection fromSeek = (HttpURLConnection) new URL(source).openConnection();
        try (InputStream input = fromSeek.getInputStream()) {
            assertMpegTs(input.readNBytes(10 * 188));
        }
        // fromStart is only opened to read its length header, never its body; the stream from 600
        // must be shorter than the one from 0.
        assertTrue(fromSeek.getContentLengthLong() < fromStart.getContentLengthLong());
        fromStart.disconnect();
    }

    /** Sends the offer, then polls the device's answer SDP. */
    private String answerSdp(String streamSessionUuid) {
        success(callback -> client.sendOffer(streamSessionUuid, OFFER, callback));
        return pollAnswer(streamSessionUuid);
    }

    private String pollAnswer(String streamSessionUuid) {
        SoldeTorApiClient.SignalingPollResult poll = success(callback -> client.pollSignaling(streamSessionUuid, callback));
        assertEquals("answer", poll.messages.get(0).messageType);
        return poll.messages.get(0).messagePayload.optString("sdp");
    }

    /**
     * The answer names its media URL in an a=x-standin-source attribute; a missing line fails the
     * test with the whole SDP.
     */
    private static String sourceUrl(String sdp) {
        for (String line : sdp.split("\r\n")) {
            if (line.startsWith("a=x-standin-source:")) {
                return line.substring("a=x-standin-source:".length());
            }
        }
        throw new AssertionError("No source line in " + sdp);
    }

    private static byte[] fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream input = connection.getInputStream()) {
            return input.readAllBytes();
        }
    }

    /**
     * MPEG-TS is read in 188-byte packets, so the length must be a whole number of packets and
     * each one must start with the 0x47 sync byte.
     */
    private static void assertMpegTs(byte[] bytes) {
        assertTrue(bytes.length > 0 && bytes.length % 188 == 0);
        for (int offset = 0; offset < bytes.length; offset += 188) {
            assertEquals(0x47, bytes[offset]);
        }
    }

    /** An API call under test; the raw callback lets one helper take every result type. */
    @SuppressWarnings("rawtypes")
    private interface Request {
        void send(ApiCallback callback);
    }

    /**
     * The error text, if any, becomes the assertion message, so a failed call shows why it failed.
     */
    private static <T> T success(Request request) {
        String[] error = new String[1];
        T result = await(request, error);
        assertNotNull(error[0], result);
        return result;
    }

    /**
     * Only the message is returned; a success here fails the test.
     */
    private static String error(Request request) {
        String[] error = new String[1];
        await(request, error);
        assertNotNull("expected an error", error[0]);
        return error[0];
    }

    /** Sends the call and idles the main looper, where the client reports, until it answers. */
    @SuppressWarnings("unchecked")
    private static <T> T await(Request request, String[] error) {
        // done is kept apart from result so that a success with a null value still counts as an
        // answer, which success then rejects.
        AtomicReference<Object> done = new AtomicReference<>();
        AtomicReference<Object> result = new AtomicReference<>();
        request.send(new ApiCallback<Object>() {
            @Override
            public void onSuccess(Object value) {
                result.set(value);
                done.set(Boolean.TRUE);
            }

            @Override
            public void onError(String message) {
                error[0] = message;
                done.set(Boolean.TRUE);
            }
        });
        // Each call gets at most 20 seconds before the test fails with no answer.
        long deadline = System.currentTimeMillis() + 20_000L;
        while (done.get() == null && System.currentTimeMillis() < deadline) {
            // idle runs what the client posted to the main looper; without it the callbacks would
            // never run and the loop would wait out its deadline.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep gives the client's network work time to finish between idles.
                Thread.sleep(2L);
            } catch (InterruptedException interrupted) {
                throw new AssertionError(interrupted);
            }
        }
        assertNotNull("no answer from the client", done.get());
        // The cast is unchecked; a wrong type shows up only where the caller uses the result.
        return (T) result.get();
    }
}
