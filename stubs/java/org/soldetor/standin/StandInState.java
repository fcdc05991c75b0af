/*
 * Part of the SoldeTor server stand-in (see StandInServer): the in-memory state seeded from
 * stubs/standin-seed.json, and the account, device, browse and favorites endpoints that read it.
 */
package org.soldetor.standin;

import static org.soldetor.standin.StandInServer.fail;
import static org.soldetor.standin.StandInServer.iso;
import static org.soldetor.standin.StandInServer.json;
import static org.soldetor.standin.StandInServer.nowSeconds;
import static org.soldetor.standin.StandInServer.ok;
import static org.soldetor.standin.StandInServer.signedIn;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class StandInState {
    /** Guide slots of the canonical channels, counted from the server's start. */
    private static final long PROGRAM_SLOT_SECONDS = 1800L;

    static final class RememberToken {
        final String username;
        final long expiresEpochSeconds;
        boolean revoked;

        RememberToken(String username, long expiresEpochSeconds) {
            this.username = username;
            this.expiresEpochSeconds = expiresEpochSeconds;
        }
    }

    final long startEpochSeconds = nowSeconds();
    final JSONObject tvRelease;
    final Map<String, JSONObject> users = new LinkedHashMap<>();
    final Map<Long, JSONObject> devices = new LinkedHashMap<>();
    final Map<Long, String> deviceOwners = new HashMap<>();
    final List<JSONObject> states = new ArrayList<>();
    final Map<String, JSONObject> channels = new LinkedHashMap<>();
    final Map<String, JSONObject> channelStates = new HashMap<>();
    final Map<String, Set<String>> favorites = new HashMap<>();
    final Map<String, String> sessions = new HashMap<>();
    final Map<String, Long> sessionStarts = new HashMap<>();
    /** How long a sign-in session lasts (--session-seconds); 0: it never ends. */
    final long sessionSeconds = Long.getLong("standin.sessionSeconds", 0);
    final Map<String, RememberToken> rememberTokens = new HashMap<>();
    private StandInServer server;

    private StandInState(JSONObject seed) throws Exception {
        tvRelease = seed.getJSONObject("tv_release");
        for (JSONObject user : objects(seed.getJSONArray("users"))) {
            String username = user.getString("username");
            users.put(username, user);
            Set<String> userFavorites = new LinkedHashSet<>();
            JSONArray seeded = user.optJSONArray("favorites");
            for (int index = 0; seeded != null && index < seeded.length(); index++) {
                userFavorites.add(seeded.getString(index));
            }
            favorites.put(username, userFavorites);
            for (JSONObject device : objects(user.getJSONArray("devices"))) {
                devices.put(device.getLong("device_id"), device);
                deviceOwners.put(device.getLong("device_id"), username);
            }
        }
        for (JSONObject state : objects(seed.getJSONArray("states"))) {
            states.add(state);
            for (JSONObject channel : objects(state.getJSONArray("channels"))) {
                channels.put(channel.getString("canonical_channel_id"), channel);
                channelStates.put(channel.getString("canonical_channel_id"), state);
            }
        }
        JSONArray tokens = seed.optJSONArray("remember_tokens");
        for (JSONObject token : objects(tokens == null ? new JSONArray() : tokens)) {
            rememberTokens.put(token.getString("token"), new RememberToken(token.getString("username"),
                    startEpochSeconds + token.getLong("expires_in_seconds")));
        }
    }

    static StandInState load(String seedPath) throws Exception {
        return new StandInState(new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8)));
    }

    void register(StandInServer server) {
        this.server = server;
        server.route("/api/v1/user/devices/list.php", signedIn(this::listDevices));
        server.route("/api/v1/user/devices/channels.php", signedIn(this::listDeviceChannels));
        server.route("/api/v1/browse/states.php", signedIn(this::listStates));
        server.route("/api/v1/browse/channels.php", signedIn(this::listStateChannels));
        server.route("/api/v1/user/favorites/list.php", signedIn(this::listFavorites));
        server.route("/api/v1/user/favorites/set.php", signedIn(this::setFavorite));
    }

    /** The session's user; an ended session counts as none. */
    String sessionUser(String sessionId) {
        Long started = sessionStarts.get(sessionId);
        if (sessionSeconds > 0 && started != null && nowSeconds() - started > sessionSeconds) {
            return null;
        }
        return sessions.get(sessionId);
    }

    JSONObject userJson(String username) {
        return json("username", username, "display_name", users.get(username).optString("display_name"));
    }

    /** The device when the user owns it, else null. */
    JSONObject ownedDevice(String username, long deviceId) {
        return username.equals(deviceOwners.get(deviceId)) ? devices.get(deviceId) : null;
    }

    static boolean online(JSONObject device) {
        return device.optBoolean("online", false);
    }

    static JSONObject deviceChannel(JSONObject device, long deviceChannelId) throws Exception {
        for (JSONObject channel : objects(device.getJSONArray("channels"))) {
            if (channel.getLong("device_channel_id") == deviceChannelId) {
                return channel;
            }
        }
        return null;
    }

    List<JSONObject> ownedDevices(String username) throws Exception {
        return objects(users.get(username).getJSONArray("devices"));
    }

    static List<JSONObject> objects(JSONArray array) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (int index = 0; index < array.length(); index++) {
            out.add(array.getJSONObject(index));
        }
        return out;
    }

    private StandInServer.Reply listDevices(StandInServer.Call call) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject device : ownedDevices(call.username)) {
            boolean online = online(device);
            int channelCount = device.getJSONArray("channels").length();
            out.put(json("device_id", device.getLong("device_id"),
                    "device_uuid", device.getString("device_uuid"),
                    "display_name", device.getString("display_name"),
                    "hostname", device.getString("hostname"),
                    "status", "active",
                    "trust_state", "trusted",
                    "channel_count", channelCount,
                    "dashboard_status", json("label", online ? "Online" : "Offline",
                            "canonical_status", online ? "online" : "offline", "reasons", new JSONArray()),
                    "current_status", json("status", online ? "running" : "unreachable", "channel_count", channelCount),
                    "access", json("can_stream", online ? 1 : 0)));
        }
        return ok(json("data", json("devices", out)));
    }

    private StandInServer.Reply listDeviceChannels(StandInServer.Call call) throws Exception {
        JSONObject device = null;
        String deviceUuid = call.body.optString("device_uuid", "");
        for (JSONObject owned : ownedDevices(call.username)) {
            if (String.valueOf(owned.getLong("device_id")).equals(call.body.optString("device_id", "").trim())
                    || owned.getString("device_uuid").equals(deviceUuid)) {
                device = owned;
            }
        }
        if (device == null) {
            return fail(404, "device_not_found", "Device not found.");
        }
        JSONArray out = new JSONArray();
        for (JSONObject channel : objects(device.getJSONArray("channels"))) {
            out.put(json("device_channel_id", channel.getLong("device_channel_id"),
                    "channel_number", channel.getString("channel_number"),
                    "display_name", channel.getString("name"),
                    "tvh_channel_uuid", channel.getString("tvh_channel_uuid")));
        }
        return ok(json("data", json("channels", out)));
    }

    private StandInServer.Reply listStates(StandInServer.Call call) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject state : states) {
            String code = state.getString("code");
            int available = 0;
            List<JSONObject> stateChannels = objects(state.getJSONArray("channels"));
            for (JSONObject channel : stateChannels) {
                available += availableSources(channel) > 0 ? 1 : 0;
            }
            out.put(json("state_code", code, "state_name", state.getString("name"),
                    "channel_count", stateChannels.size(), "available_channel_count", available,
                    "flag_url", StandInMedia.flagPath(code), "flag_sha256", server.media.flagSha256(code)));
        }
        return ok(json("data", json("states", out)));
    }

    private StandInServer.Reply listStateChannels(StandInServer.Call call) throws Exception {
        String code = call.body.optString("state_code", "").trim().toUpperCase(Locale.US);
        for (JSONObject state : states) {
            if (state.getString("code").equals(code)) {
                JSONArray out = new JSONArray();
                for (JSONObject channel : objects(state.getJSONArray("channels"))) {
                    out.put(channelJson(call.username, channel));
                }
                return ok(json("data", json("channels", out)));
            }
        }
        return fail(404, "state_not_found", "No channels are listed for state " + code + ".");
    }

    private StandInServer.Reply listFavorites(StandInServer.Call call) throws Exception {
        JSONArray out = new JSONArray();
        for (String id : favorites.get(call.username)) {
            if (channels.containsKey(id)) {
                out.put(channelJson(call.username, channels.get(id)));
            }
        }
        return ok(json("data", json("favorites", out)));
    }

    private StandInServer.Reply setFavorite(StandInServer.Call call) throws Exception {
        String id = call.body.optString("canonical_channel_id", "").trim();
        String code = call.body.optString("state_code", "").trim().toUpperCase(Locale.US);
        JSONObject state = channelStates.get(id);
        if (state == null || !state.getString("code").equals(code)) {
            return fail(404, "channel_not_found", "That channel is not listed in state " + code + ".");
        }
        boolean favorite = call.body.optBoolean("favorite", false);
        if (favorite) {
            favorites.get(call.username).add(id);
        } else {
            favorites.get(call.username).remove(id);
        }
        return ok(json("data", json("canonical_channel_id", id, "state_code", code, "favorite", favorite)));
    }

    int availableSources(JSONObject channel) throws Exception {
        int available = 0;
        for (JSONObject source : objects(channel.getJSONArray("sources"))) {
            available += online(devices.get(source.getLong("device_id"))) ? 1 : 0;
        }
        return available;
    }

    private JSONObject channelJson(String username, JSONObject channel) throws Exception {
        String id = channel.getString("canonical_channel_id");
        JSONObject state = channelStates.get(id);
        return json("canonical_channel_id", id,
                "state_code", state.getString("code"),
                "state_name", state.getString("name"),
                "market_id", channel.getString("market_id"),
                "market_name", channel.getString("market_name"),
                "channel_number", channel.getString("channel_number"),
                "callsign", channel.getString("callsign"),
                "network_name", channel.getString("network_name"),
                "display_name", channel.getString("display_name"),
                "source_count", channel.getJSONArray("sources").length(),
                "available_source_count", availableSources(channel),
                "favorite", favorites.get(username).contains(id),
                "logo", StandInMedia.logoJson(StandInMedia.channelLogoPath(id), "callsign"),
                "guide", guideJson(channel.getJSONArray("programs")));
    }

    /** Now and next from the channel's programs, in slots counted from the server's start. */
    private JSONObject guideJson(JSONArray programs) throws Exception {
        long base = startEpochSeconds - startEpochSeconds % PROGRAM_SLOT_SECONDS;
        long slot = (nowSeconds() - base) / PROGRAM_SLOT_SECONDS;
        JSONObject guide = json("status", "available");
        for (int offset = 0; offset < 2; offset++) {
            long start = base + (slot + offset) * PROGRAM_SLOT_SECONDS;
            guide.put(offset == 0 ? "now" : "next", json(
                    "title", programs.getString((int) ((slot + offset) % programs.length())),
                    "category", "General",
                    "start_utc", iso(start),
                    "end_utc", iso(start + PROGRAM_SLOT_SECONDS)));
        }
        return guide;
    }
}
