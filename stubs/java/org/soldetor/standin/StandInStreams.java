/*
 * Part of the SoldeTor server stand-in (see StandInServer): stream sessions and their signaling.
 * It plays the source device's side: an offer gets the device's answer SDP, which names the mode
 * and the https URL of the generated MPEG-TS for the WebRTC stand-in to read, or, when the
 * source device is offline, an error message, so the player fails over.
 */
package org.soldetor.standin;

import static org.soldetor.standin.StandInServer.fail;
import static org.soldetor.standin.StandInServer.iso;
import static org.soldetor.standin.StandInServer.json;
import static org.soldetor.standin.StandInServer.nowSeconds;
import static org.soldetor.standin.StandInServer.ok;
import static org.soldetor.standin.StandInServer.randomHex;
import static org.soldetor.standin.StandInServer.signedIn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class StandInStreams {
    private static final int TTL_SECONDS = 300;

    static final class StreamSession {
        final String uuid = UUID.randomUUID().toString();
        final long id;
        final String username;
        /** media, sample, live or dvr: what the source device sends. */
        final String mode;
        final long deviceId;
        /** The device channel id, or the recording UUID in dvr mode. */
        final String sourceKey;
        final String canonicalChannelId;
        final int sourceIndex;
        final long expiresEpochSeconds = nowSeconds() + TTL_SECONDS;
        final List<JSONObject> outbox = new ArrayList<>();
        String status = "authorized";
        int sequence;

        StreamSession(long id, String username, String mode, long deviceId, String sourceKey,
                      String canonicalChannelId, int sourceIndex) {
            this.id = id;
            this.username = username;
            this.mode = mode;
            this.deviceId = deviceId;
            this.sourceKey = sourceKey;
            this.canonicalChannelId = canonicalChannelId;
            this.sourceIndex = sourceIndex;
        }
    }

    private final StandInServer server;
    private final Map<String, StreamSession> sessions = new HashMap<>();
    private long nextSessionId = 5000;

    StandInStreams(StandInServer server) {
        this.server = server;
    }

    void register() {
        server.route("/api/v1/stream/request-session.php", signedIn(this::requestSession));
        server.route("/api/v1/stream/request-canonical-session.php", signedIn(this::requestCanonicalSession));
        server.route("/api/v1/stream/signaling/send.php", signedIn(this::send));
        server.route("/api/v1/stream/signaling/poll.php", signedIn(this::poll));
        server.route("/api/v1/stream/end.php", signedIn(this::end));
    }

    StreamSession open(String username, String mode, long deviceId, String sourceKey, String canonicalChannelId, int sourceIndex) {
        StreamSession session = new StreamSession(++nextSessionId, username, mode, deviceId, sourceKey, canonicalChannelId, sourceIndex);
        sessions.put(session.uuid, session);
        return session;
    }

    static JSONObject sessionJson(StreamSession session) {
        return json("stream_session_id", String.valueOf(session.id),
                "stream_session_uuid", session.uuid,
                "status", session.status,
                "expires_at", iso(session.expiresEpochSeconds),
                "ttl_seconds", TTL_SECONDS);
    }

    private static boolean validTransport(String transport) {
        return "webrtc".equals(transport) || "direct_passthrough".equals(transport);
    }

    private static long number(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException notNumber) {
            return 0L;
        }
    }

    private StandInServer.Reply requestSession(StandInServer.Call call) throws Exception {
        String transport = call.body.optString("requested_transport", "webrtc").trim().toLowerCase(Locale.US);
        if (!validTransport(transport)) {
            return fail(422, "invalid_transport", "requested_transport must be webrtc or direct_passthrough.");
        }
        long deviceId = number(call.body.optString("device_id", ""));
        JSONObject device = server.state.ownedDevice(call.username, deviceId);
        if (device == null) {
            return fail(404, "device_not_found", "Device not found.");
        }
        long channelId = number(call.body.optString("device_channel_id", ""));
        if (StandInState.deviceChannel(device, channelId) == null) {
            return fail(404, "channel_not_found", "That channel is not on this device.");
        }
        StreamSession session = open(call.username, "webrtc".equals(transport) ? "media" : "sample",
                deviceId, String.valueOf(channelId), "", -1);
        return ok(json("stream_session", sessionJson(session),
                "stream_token", json("token_prefix", randomHex(4)),
                "requested_transport", transport));
    }

    /** Picks the first source of the channel that none of the excluded sessions used. */
    private StandInServer.Reply requestCanonicalSession(StandInServer.Call call) throws Exception {
        String id = call.body.optString("canonical_channel_id", "").trim().toLowerCase(Locale.US);
        String code = call.body.optString("state_code", "").trim().toUpperCase(Locale.US);
        JSONObject channel = server.state.channels.get(id);
        JSONObject state = server.state.channelStates.get(id);
        if (channel == null || (!code.isEmpty() && !state.getString("code").equals(code))) {
            return fail(404, "channel_not_found", "That channel is not listed.");
        }
        if (!validTransport(call.body.optString("requested_transport", "direct_passthrough").trim().toLowerCase(Locale.US))) {
            return fail(422, "invalid_transport", "requested_transport must be webrtc or direct_passthrough.");
        }
        Set<Integer> excluded = new LinkedHashSet<>();
        JSONArray excludedUuids = call.body.optJSONArray("exclude_stream_session_uuids");
        for (int index = 0; excludedUuids != null && index < excludedUuids.length(); index++) {
            StreamSession previous = sessions.get(excludedUuids.getString(index));
            if (previous != null && previous.username.equals(call.username) && id.equals(previous.canonicalChannelId)) {
                excluded.add(previous.sourceIndex);
            }
        }
        List<JSONObject> sources = StandInState.objects(channel.getJSONArray("sources"));
        List<Integer> candidates = new ArrayList<>();
        for (int index = 0; index < sources.size(); index++) {
            if (!excluded.contains(index)) {
                candidates.add(index);
            }
        }
        if (candidates.isEmpty()) {
            return fail(409, "no_remaining_source", "No other source is available for this channel.");
        }
        JSONObject source = sources.get(candidates.get(0));
        StreamSession session = open(call.username, "live", source.getLong("device_id"),
                String.valueOf(source.getLong("device_channel_id")), id, candidates.get(0));
        return ok(json("data", json("stream_session", sessionJson(session),
                "stream_token_present", true,
                "source_selection", json("eligible_source_count", sources.size(),
                        "excluded_source_count", excluded.size(),
                        "remaining_candidate_count", candidates.size(),
                        "selection_attempt", excluded.size() + 1))));
    }

    private StreamSession ownedSession(StandInServer.Call call, String uuid) {
        StreamSession session = sessions.get(uuid.trim());
        return session != null && session.username.equals(call.username) ? session : null;
    }

    private static boolean terminal(String status) {
        return "ended".equals(status) || "stopped".equals(status) || "failed".equals(status);
    }

    private StandInServer.Reply send(StandInServer.Call call) throws Exception {
        StreamSession session = ownedSession(call, call.body.optString("stream_session_uuid", ""));
        if (session == null) {
            return fail(404, "stream_session_not_found", "Stream session not found.");
        }
        if (terminal(session.status)) {
            return fail(409, "stream_session_not_active", "Stream session is no longer active.");
        }
        String type = call.body.optString("message_type", "").trim().toLowerCase(Locale.US);
        JSONObject payload = call.body.optJSONObject("message_payload");
        payload = payload == null ? new JSONObject() : payload;
        if ("offer".equals(type) && payload.optString("sdp", "").trim().isEmpty()) {
            return fail(422, "sdp_required", "An SDP offer is required.");
        }
        int sequence = ++session.sequence;
        if ("offer".equals(type)) {
            answerOffer(session, payload);
        } else if ("stop".equals(type)) {
            session.status = "stopped";
        }
        return ok(json("stream_session_uuid", session.uuid,
                "signaling_message_uuid", UUID.randomUUID().toString(),
                "message_type", type,
                "sequence_number", sequence));
    }

    /** The source device's reply to an offer, queued for the client's next poll. */
    private void answerOffer(StreamSession session, JSONObject offer) throws Exception {
        JSONObject device = server.state.devices.get(session.deviceId);
        if (!StandInState.online(device)) {
            session.status = "failed";
            post(session, "error", json("failure_code", "SOURCE_DEVICE_OFFLINE",
                    "failure_message", device.getString("display_name") + " is offline."));
            return;
        }
        String source = server.media.sourceUrl(session.mode, session.deviceId, session.sourceKey,
                Math.max(0L, offer.optLong("dvr_start_seconds", 0L)));
        session.status = "answered";
        post(session, "answer", json("type", "answer", "sdp", answerSdp(offer.getString("sdp"), session, source)));
    }

    private void post(StreamSession session, String type, JSONObject payload) {
        session.outbox.add(json("signaling_message_uuid", UUID.randomUUID().toString(),
                "sender_role", "device",
                "recipient_role", "client",
                "message_type", type,
                "message_payload", payload,
                "sequence_number", ++session.sequence,
                "created_at", iso(nowSeconds())));
    }

    /**
     * The offer's lines with this side's ICE credentials, fingerprint, DTLS role and directions,
     * one host candidate per media section, and the two lines the WebRTC stand-in reads.
     */
    private String answerSdp(String offer, StreamSession session, String source) {
        String candidate = "a=candidate:1 1 udp 2122260223 127.0.0.1 " + server.baseUrl().replaceAll(".*:", "") + " typ host";
        StringBuilder fingerprint = new StringBuilder();
        // The fingerprint is 32 random bytes written as colon-separated hex, not the SHA-256 of a
        // DTLS certificate as in a real WebRTC answer, so no DTLS handshake could check it. The
        // ice-ufrag and ice-pwd lines below are random in the same way.
        String hex = randomHex(32).toUpperCase(Locale.US);
        for (int index = 0; index < hex.length(); index += 2) {
            fingerprint.append(index == 0 ? "" : ":").append(hex, index, index + 2);
        }
        List<String> out = new ArrayList<>();
        boolean inMedia = false;
        for (String line : offer.split("\r?\n")) {
            if (line.isBlank() || line.startsWith("a=candidate:") || line.startsWith("a=end-of-candidates")) {
                continue;
            }
            if (line.startsWith("m=")) {
                if (inMedia) {
                    out.add(candidate);
                }
                inMedia = true;
                out.add(line);
            } else if (line.startsWith("o=")) {
                out.add("o=- " + session.id + " 2 IN IP4 127.0.0.1");
            } else if (line.startsWith("a=ice-ufrag:")) {
                out.add("a=ice-ufrag:" + randomHex(4));
            } else if (line.startsWith("a=ice-pwd:")) {
                out.add("a=ice-pwd:" + randomHex(12));
            } else if (line.startsWith("a=fingerprint:")) {
                out.add("a=fingerprint:sha-256 " + fingerprint);
            } else if (line.equals("a=setup:actpass")) {
                out.add("a=setup:active");
            } else if (line.equals("a=recvonly") || line.equals("a=sendonly")) {
                out.add(line.equals("a=recvonly") ? "a=sendonly" : "a=recvonly");
            } else {
                out.add(line);
            }
        }
        if (inMedia) {
            out.add(candidate);
        }
        out.add("a=x-standin-mode:" + session.mode);
        out.add("a=x-standin-source:" + source);
        return String.join("\r\n", out) + "\r\n";
    }

    private StandInServer.Reply poll(StandInServer.Call call) {
        StreamSession session = ownedSession(call, call.query.getOrDefault("stream_session_uuid", ""));
        if (session == null) {
            return fail(404, "stream_session_not_found", "Stream session not found.");
        }
        JSONArray messages = new JSONArray(session.outbox);
        session.outbox.clear();
        return ok(json("stream_session_uuid", session.uuid,
                "session_status", session.status,
                "message_count", messages.length(),
                "messages", messages));
    }

    private StandInServer.Reply end(StandInServer.Call call) {
        StreamSession session = ownedSession(call, call.body.optString("stream_session_uuid", ""));
        if (session == null) {
            return fail(404, "stream_session_not_found", "Stream session not found.");
        }
        String previous = session.status;
        session.status = "ended";
        return ok(json("stream_session_uuid", session.uuid,
                "previous_status", previous,
                "new_status", session.status,
                "already_terminal", terminal(previous)));
    }
}
