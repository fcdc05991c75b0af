/*
 * Part of the SoldeTor server stand-in (see StandInServer): the files it serves. State flags and
 * channel logos are small solid PNGs made here, the TV release manifest comes from the seed, and
 * the MPEG-TS that a source device sends for a channel or a recording is generated here. It runs
 * on a 90 kHz clock as a device's stream does: five ticks a second, each a video packet (PID 0x100,
 * a PES start with stream_id 0xE0, the PCR in its adaptation field) and an audio packet (PID 0x101,
 * a PES start with stream_id 0xC0), continuity counters per PID, PES payload text naming the source
 * and the second. So a player that keeps to the PCR takes N seconds over N seconds of content. A
 * recording's seed "video_gap" {"from_seconds", "seconds"} is a stretch where the device sent only
 * the PCR on the video PID and audio went on, as after a decoder fault during the recording.
 */
package org.soldetor.standin;

import static org.soldetor.standin.StandInServer.json;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONObject;

final class StandInMedia {
    private static final int PACKET_SIZE = 188;
    /** Ticks of content a second, each a video and an audio packet: 1880 bytes a second before a recording's null packets. */
    private static final int TICKS_PER_SECOND = 5;
    private static final long PCR_PER_TICK = 90_000L / TICKS_PER_SECOND;
    private static final int VIDEO_PID = 0x100;
    private static final int AUDIO_PID = 0x101;
    /** Seconds of content a live channel, a sample and a media stream send. */
    private static final long LIVE_SECONDS = 600L;
    private static final long SAMPLE_SECONDS = 60L;
    /**
     * A device sends a recording as it reads it, this many seconds ahead of real time, so the
     * app's buffers hold seconds of it, not the whole file.
     */
    private static final long DVR_LEAD_SECONDS = 10L;
    /**
     * Null packets after each tick of a recording, for a TV-like rate (about 750 kbit/s): the lead
     * then holds the 512 KiB that the DVR player buffers after a seek.
     */
    private static final int DVR_NULL_PACKETS = 98;
    private static final int LOGO_SIZE = 80;

    private final StandInServer server;

    StandInMedia(StandInServer server) {
        this.server = server;
    }

    static String flagPath(String stateCode) {
        return "/assets/flags/states/flag_" + stateCode.toLowerCase(Locale.US) + ".png";
    }

    static String channelLogoPath(String canonicalChannelId) {
        return "/assets/logos/channels/" + canonicalChannelId + ".png";
    }

    static String guideLogoPath(String channelUuid) {
        return "/assets/logos/dvr/" + channelUuid + ".png";
    }

    static JSONObject logoJson(String path, String matchMethod) {
        return json("resolved", true, "public_path", path, "mime_type", "image/png",
                "width_px", LOGO_SIZE, "height_px", LOGO_SIZE, "match_method", matchMethod);
    }

    String flagSha256(String stateCode) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(png(60, 40, flagPath(stateCode)))) {
            out.append(String.format("%02x", value));
        }
        return out.toString();
    }

    /** The URL of the MPEG-TS a source device sends; a recording starts at startSeconds. */
    String sourceUrl(String mode, long deviceId, String sourceKey, long startSeconds) {
        return server.baseUrl() + "/standin/ts/" + mode + "/" + deviceId + "/" + sourceKey
                + ("dvr".equals(mode) ? "?start=" + startSeconds : "");
    }

    void serve(HttpExchange exchange, String path, Map<String, String> query) throws Exception {
        byte[] body = null;
        String type = "image/png";
        long start = 0L;
        long seconds = 0L;
        long gapFrom = 0L;
        long gapSeconds = 0L;
        synchronized (server.state) {
            StandInState state = server.state;
            if (path.equals("/downloads/current.json")) {
                body = json("tv", state.tvRelease).toString().getBytes(StandardCharsets.UTF_8);
                type = "application/json";
            } else if (path.startsWith("/assets/")) {
                if (knownAsset(state, path)) {
                    body = path.startsWith("/assets/flags/") ? png(60, 40, path) : png(LOGO_SIZE, LOGO_SIZE, path);
                }
            } else {
                String[] parts = path.split("/");
                if (parts.length == 6) {
                    long deviceId = Long.parseLong(parts[4]);
                    JSONObject device = state.devices.get(deviceId);
                    if ("dvr".equals(parts[3])) {
                        JSONObject recording = server.dvr.finishedRecording(deviceId, parts[5]);
                        long duration = recording == null ? 0L : recording.getLong("duration_minutes") * 60L;
                        start = Math.max(0L, Math.min(Long.parseLong(query.getOrDefault("start", "0")), duration - 1L));
                        seconds = Math.max(0L, duration - start);
                        JSONObject gap = recording == null ? null : recording.optJSONObject("video_gap");
                        if (gap != null) {
                            gapFrom = gap.getLong("from_seconds");
                            gapSeconds = gap.getLong("seconds");
                        }
                    } else if (device != null && StandInState.deviceChannel(device, Long.parseLong(parts[5])) != null) {
                        seconds = "live".equals(parts[3]) ? LIVE_SECONDS : SAMPLE_SECONDS;
                    }
                }
            }
        }
        if (seconds > 0L) {
            sendTransportStream(exchange, path, start, seconds, gapFrom, gapSeconds, path.startsWith("/standin/ts/dvr/"));
            return;
        }
        int status = body == null ? 404 : 200;
        if (body == null) {
            body = json("success", false, "message", "Not found.").toString().getBytes(StandardCharsets.UTF_8);
            type = "application/json";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private static boolean knownAsset(StandInState state, String path) throws Exception {
        for (JSONObject stateJson : state.states) {
            if (path.equals(flagPath(stateJson.getString("code")))) {
                return true;
            }
        }
        for (String id : state.channels.keySet()) {
            if (path.equals(channelLogoPath(id))) {
                return true;
            }
        }
        for (JSONObject device : state.devices.values()) {
            for (JSONObject channel : device.has("dvr") ? StandInState.objects(device.getJSONObject("dvr").getJSONArray("channels")) : List.<JSONObject>of()) {
                if (path.equals(guideLogoPath(channel.getString("channel_uuid")))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The LAN device's live endpoint: the same live stream, named by the requested URL. */
    static void sendLive(HttpExchange exchange, String label) throws IOException {
        sendTransportStream(exchange, label, 0L, LIVE_SECONDS, 0L, 0L, false);
    }

    /**
     * Seconds of content from startSecond on; video PES pause for gapSeconds from gapFrom. A paced
     * stream keeps DVR_LEAD_SECONDS ahead of real time.
     */
    private static void sendTransportStream(HttpExchange exchange, String label, long startSecond, long seconds,
                                            long gapFrom, long gapSeconds, boolean paced) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "video/mp2t");
        int perTick = 2 + (paced ? DVR_NULL_PACKETS : 0);
        exchange.sendResponseHeaders(200, seconds * TICKS_PER_SECOND * perTick * PACKET_SIZE);
        long gapStart = gapFrom * TICKS_PER_SECOND;
        long gapEnd = (gapFrom + gapSeconds) * TICKS_PER_SECOND;
        byte[] packet = new byte[PACKET_SIZE];
        long began = System.nanoTime();
        try (OutputStream output = exchange.getResponseBody()) {
            for (long tick = startSecond * TICKS_PER_SECOND; tick < (startSecond + seconds) * TICKS_PER_SECOND; tick++) {
                long aheadMs = (tick / TICKS_PER_SECOND - startSecond - DVR_LEAD_SECONDS) * 1000L - (System.nanoTime() - began) / 1_000_000L;
                if (paced && aheadMs > 0L) {
                    output.flush();
                    try {
                        Thread.sleep(aheadMs);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                boolean video = tick < gapStart || tick >= gapEnd;
                long videoPackets = tick - (Math.max(gapStart, Math.min(tick, gapEnd)) - gapStart);
                String text = label + " second " + tick / TICKS_PER_SECOND + "\n";
                // A packet with no payload repeats the counter of the one before it.
                output.write(packet(packet, VIDEO_PID, videoPackets + (video ? 0 : 15), tick * PCR_PER_TICK, true, video ? 0xE0 : 0, text));
                output.write(packet(packet, AUDIO_PID, tick, tick * PCR_PER_TICK, false, 0xC0, text));
                for (int filler = 2; filler < perTick; filler++) {
                    output.write(packet(packet, 0x1FFF, 0, 0, false, 0, text));
                }
            }
        }
    }

    /** One packet at a 90 kHz clock: the PCR in an adaptation field if asked, a PES start unless streamId is 0. */
    private static byte[] packet(byte[] packet, int pid, long continuity, long clock, boolean pcr, int streamId, String text) {
        Arrays.fill(packet, (byte) 0xFF);
        packet[0] = 0x47;
        packet[1] = (byte) ((streamId == 0 ? 0x00 : 0x40) | (pid >> 8));
        packet[2] = (byte) pid;
        packet[3] = (byte) ((!pcr ? 0x10 : streamId == 0 ? 0x20 : 0x30) | (continuity & 0x0F));
        int at = 4;
        if (pcr) {
            packet[4] = (byte) (streamId == 0 ? PACKET_SIZE - 5 : 7);
            packet[5] = 0x10;
            packet[6] = (byte) (clock >> 25);
            packet[7] = (byte) (clock >> 17);
            packet[8] = (byte) (clock >> 9);
            packet[9] = (byte) (clock >> 1);
            packet[10] = (byte) ((clock << 7) | 0x7E);
            packet[11] = 0;
            at = 12;
        }
        if (streamId == 0) {
            return packet;
        }
        // PES header: start code, stream_id, length of the rest, then a PTS half a second past the PCR.
        long pts = clock + 45_000L;
        int length = PACKET_SIZE - at - 6;
        byte[] header = {0, 0, 1, (byte) streamId, (byte) (length >> 8), (byte) length, (byte) 0x80, (byte) 0x80, 5,
                (byte) (0x21 | ((pts >> 29) & 0x0E)), (byte) (pts >> 22), (byte) ((pts >> 14) | 1), (byte) (pts >> 7), (byte) ((pts << 1) | 1)};
        System.arraycopy(header, 0, packet, at, header.length);
        byte[] payload = text.getBytes(StandardCharsets.US_ASCII);
        for (int offset = at + header.length; offset < PACKET_SIZE; offset++) {
            packet[offset] = payload[(offset - at - header.length) % payload.length];
        }
        return packet;
    }

    /** A solid RGB PNG whose colour comes from the name. */
    static byte[] png(int width, int height, String name) throws Exception {
        byte[] colour = MessageDigest.getInstance("SHA-256").digest(name.getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < height; y++) {
                deflater.write(0);
                for (int x = 0; x < width; x++) {
                    deflater.write(colour, 0, 3);
                }
            }
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream headerData = new DataOutputStream(header);
        headerData.writeInt(width);
        headerData.writeInt(height);
        headerData.write(new byte[]{8, 2, 0, 0, 0});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream stream = new DataOutputStream(out);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        stream.writeInt(data.length);
        stream.write(typeBytes);
        stream.write(data);
        stream.writeInt((int) crc.getValue());
    }
}
