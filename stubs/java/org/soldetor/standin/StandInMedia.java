/*
 * Part of the SoldeTor server stand-in (see StandInServer): the files it serves. State flags and
 * channel logos are small solid PNGs made here, the TV release manifest comes from the seed, and
 * the MPEG-TS that a source device sends for a channel or a recording is generated here: 188-byte
 * packets with the 0x47 sync byte and a PCR, whose payload names the source and the packet's position.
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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONObject;

final class StandInMedia {
    private static final int PACKET_SIZE = 188;
    /** Packets per second of stream time (their PCR keeps to it), so a later DVR start sends fewer bytes. */
    private static final int DVR_PACKETS_PER_SECOND = 8;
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
        int packets = 0;
        long firstPacket = 0;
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
                        long duration = server.dvr.finishedDurationSeconds(deviceId, parts[5]);
                        long start = Math.min(Math.max(0L, Long.parseLong(query.getOrDefault("start", "0"))), Math.max(0L, duration));
                        firstPacket = start * DVR_PACKETS_PER_SECOND;
                        packets = duration < 0 ? 0 : (int) Math.max(256L, Math.min(16_384L, (duration - start) * DVR_PACKETS_PER_SECOND));
                    } else if (device != null && StandInState.deviceChannel(device, Long.parseLong(parts[5])) != null) {
                        packets = "live".equals(parts[3]) ? 12_000 : "sample".equals(parts[3]) ? 4_096 : 2_048;
                    }
                }
            }
        }
        if (packets > 0) {
            exchange.getResponseHeaders().set("Content-Type", "video/mp2t");
            exchange.sendResponseHeaders(200, (long) packets * PACKET_SIZE);
            try (OutputStream output = exchange.getResponseBody()) {
                writeTransportStream(output, path, firstPacket, packets);
            }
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

    /** Payload-only packets on PID 0x100 with a running continuity counter. */
    static void writeTransportStream(OutputStream output, String label, long firstPacket, int packets) throws IOException {
        byte[] packet = new byte[PACKET_SIZE];
        for (int index = 0; index < packets; index++) {
            long number = firstPacket + index;
            packet[0] = 0x47;
            packet[1] = (byte) ((number % 64 == 0 ? 0x40 : 0x00) | 0x01);
            packet[2] = 0x00;
            packet[3] = (byte) (0x30 | (number & 0x0f));
            // An adaptation field carries the PCR (90 kHz), so a player keeps to the stream's time.
            long pcr = number * 90_000L / DVR_PACKETS_PER_SECOND;
            packet[4] = 7;
            packet[5] = 0x10;
            packet[6] = (byte) (pcr >> 25);
            packet[7] = (byte) (pcr >> 17);
            packet[8] = (byte) (pcr >> 9);
            packet[9] = (byte) (pcr >> 1);
            packet[10] = (byte) ((pcr & 1) << 7 | 0x7e);
            packet[11] = 0;
            byte[] text = (label + " packet " + number + "\n").getBytes(StandardCharsets.US_ASCII);
            for (int offset = 12; offset < PACKET_SIZE; offset++) {
                packet[offset] = text[(offset - 12) % text.length];
            }
            output.write(packet);
        }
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
