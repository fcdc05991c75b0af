/*
 * Part of the SoldeTor server stand-in (see StandInServer): the DVR command broker and the user's
 * DVR devices it commands. A request queues a command; each status call moves it one step, from
 * queued to claimed, then the device runs it and the command is completed with the inventory,
 * guide, schedule, cancel or delete payload (or failed with an error).
 */
package org.soldetor.standin;

import static org.soldetor.standin.StandInServer.fail;
import static org.soldetor.standin.StandInServer.iso;
import static org.soldetor.standin.StandInServer.json;
import static org.soldetor.standin.StandInServer.nowSeconds;
import static org.soldetor.standin.StandInServer.ok;
import static org.soldetor.standin.StandInServer.put;
import static org.soldetor.standin.StandInServer.randomHex;
import static org.soldetor.standin.StandInServer.signedIn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class StandInDvr {
    private static final String[] KINDS = {"recording_now", "scheduled", "finished", "failed"};

    private static final class Command {
        final String uuid = UUID.randomUUID().toString();
        final String type;
        final String username;
        final long deviceId;
        final JSONObject request;
        String status = "queued";
        JSONObject payload;
        JSONObject error;

        Command(String type, String username, long deviceId, JSONObject request) {
            this.type = type;
            this.username = username;
            this.deviceId = deviceId;
            this.request = request;
        }
    }

    private final StandInServer server;
    private final Map<String, Command> commands = new HashMap<>();

    StandInDvr(StandInServer server) {
        this.server = server;
    }

    void register() {
        for (String type : new String[]{"inventory", "guide", "schedule", "cancel", "delete"}) {
            server.route("/api/v1/user/dvr/request-" + type + ".php", signedIn(call -> request(type, call)));
            server.route("/api/v1/user/dvr/" + type + "-status.php", signedIn(call -> status(type, call)));
        }
        server.route("/api/v1/user/dvr/request-playback.php", signedIn(this::requestPlayback));
    }

    /** The broker and privacy flags each kind of command reports, on its request and its status. */
    private static JSONObject envelope(String type) {
        switch (type) {
            case "inventory":
                return json("transient_broker", true, "dvr_catalog_stored_on_server", false);
            case "guide":
                return json("transient_broker", true, "private_epg_catalog_stored_on_server", false);
            case "schedule":
                return json("transient_broker", true, "one_off_event_only", true,
                        "dvr_schedule_catalog_stored_on_server", false,
                        "tvheadend_config_uuid_exposed", false, "recording_uuid_exposed", false);
            case "cancel":
                return json("transient_broker", true, "scheduled_only", true,
                        "active_recording_stop_allowed", false, "finished_recording_remove_allowed", false,
                        "dvr_cancel_catalog_stored_on_server", false, "recording_uuid_exposed", false);
            default:
                return json("transient_broker", true, "finished_only", true,
                        "active_recording_stop_allowed", false, "scheduled_recording_cancel_allowed", false,
                        "recording_file_remove_allowed", true, "confirmation_required", true,
                        "dvr_delete_catalog_stored_on_server", false, "recording_uuid_exposed", false);
        }
    }

    private List<JSONObject> dvrDevices(String username) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject device : server.state.ownedDevices(username)) {
            if (device.has("dvr")) {
                out.add(device);
            }
        }
        return out;
    }

    private static JSONObject deviceJson(JSONObject device) throws Exception {
        boolean online = StandInState.online(device);
        return json("device_id", device.getLong("device_id"),
                "device_uuid", device.getString("device_uuid"),
                "display_name", device.getString("display_name"),
                "hostname", device.getString("hostname"),
                "access_role", "owner",
                "device_status", "active",
                "current_status", online ? "online" : "offline",
                "tvheadend_status", online ? "running" : "unknown",
                "eligible_for_dvr", true,
                "last_seen_at", iso(nowSeconds() - (online ? 5 : 86_400)));
    }

    /**
     * The DVR device named by device_id, or the only one the user has; otherwise a 409 result
     * that the client parses (selection required, unavailable or offline).
     */
    private Object resolveDevice(String type, StandInServer.Call call) throws Exception {
        List<JSONObject> owned = dvrDevices(call.username);
        JSONArray listed = new JSONArray();
        for (JSONObject device : owned) {
            listed.put(deviceJson(device));
        }
        JSONObject device = null;
        String code = "";
        String message = "";
        if (call.body.has("device_id")) {
            for (JSONObject candidate : owned) {
                if (candidate.getLong("device_id") == call.body.optLong("device_id", -1L)) {
                    device = candidate;
                }
            }
            if (device == null) {
                code = "DVR_DEVICE_UNAVAILABLE";
                message = "That device is not one of your DVR devices.";
            }
        } else if (owned.size() == 1) {
            device = owned.get(0);
        } else {
            code = owned.isEmpty() ? "DVR_DEVICE_UNAVAILABLE" : "DVR_DEVICE_SELECTION_REQUIRED";
            message = owned.isEmpty() ? "You have no DVR device." : "Choose which DVR device to use.";
        }
        if (device != null && !StandInState.online(device)) {
            code = "DVR_DEVICE_OFFLINE";
            message = device.getString("display_name") + " is offline.";
        }
        if (!code.isEmpty()) {
            JSONObject body = put(put(put(envelope(type), "success", false), "error_code", code), "message", message);
            return new StandInServer.Reply(409, put(body, "devices", listed));
        }
        return device;
    }

    private StandInServer.Reply request(String type, StandInServer.Call call) throws Exception {
        if ("delete".equals(type) && !call.body.optBoolean("confirm_delete", false)) {
            return fail(422, "confirmation_required", "Deleting a recording must be confirmed.");
        }
        Object resolved = resolveDevice(type, call);
        if (resolved instanceof StandInServer.Reply reply) {
            return reply;
        }
        JSONObject device = (JSONObject) resolved;
        Command command = new Command(type, call.username, device.getLong("device_id"), call.body);
        commands.put(command.uuid, command);
        JSONObject body = put(envelope(type), "command", json("command_uuid", command.uuid, "status", command.status));
        put(body, "device", deviceJson(device));
        if ("guide".equals(type)) {
            put(body, "window_hours", windowHours(call.body));
        }
        return ok(body);
    }

    private static int windowHours(JSONObject request) {
        return Math.max(1, Math.min(24, request.optInt("window_hours", 24)));
    }

    private StandInServer.Reply status(String type, StandInServer.Call call) throws Exception {
        Command command = commands.get(call.body.optString("command_uuid", "").trim());
        if (command == null || !command.type.equals(type) || !command.username.equals(call.username)) {
            return fail(404, "command_not_found", "DVR command not found.");
        }
        JSONObject device = server.state.devices.get(command.deviceId);
        if ("queued".equals(command.status)) {
            command.status = "claimed";
        } else if ("claimed".equals(command.status)) {
            run(command, device.getJSONObject("dvr"));
        }
        JSONObject body = put(envelope(type), "command", json("command_uuid", command.uuid, "status", command.status));
        put(body, "device", deviceJson(device));
        if (command.payload != null) {
            put(body, type, command.payload);
        }
        if (command.error != null) {
            put(body, "error", command.error);
        }
        return ok(body);
    }

    /** The device's part: it carries out the command on its own DVR. */
    private void run(Command command, JSONObject dvr) throws Exception {
        long now = nowSeconds();
        JSONObject target = null;
        String failure = "";
        switch (command.type) {
            case "inventory":
                command.payload = inventory(dvr);
                break;
            case "guide":
                command.payload = guide(dvr, windowHours(command.request));
                break;
            case "schedule":
                target = event(dvr, command.request.optString("event_id", ""));
                if (target == null || eventStop(target) <= now) {
                    failure = "That Guide event is no longer available to record.";
                    break;
                }
                boolean already = recordingForEvent(dvr, target.getString("event_id")) != null;
                if (!already) {
                    dvr.getJSONArray("recordings").put(json("recording_uuid", randomHex(16),
                            "kind", eventStart(target) <= now ? "recording_now" : "scheduled",
                            "event_id", target.getString("event_id"),
                            "channel", target.getInt("channel"),
                            "title", target.getString("title"),
                            "subtitle", target.optString("subtitle", ""),
                            "description", target.optString("description", ""),
                            "start_minutes", target.getLong("start_minutes"),
                            "duration_minutes", target.getLong("duration_minutes")));
                }
                command.payload = result("soldetor.dvr_schedule.v1", "scheduled", json("one_off_event_only", true,
                        "series_rule_created", false, "manual_timer_created", false, "recording_uuid_exposed", false,
                        "config_uuid_exposed", false, "tvheadend_url_exposed", false, "tvheadend_credentials_exposed", false));
                put(put(put(command.payload, "already_scheduled", already), "event_revalidated", true), "config_selected", true);
                put(command.payload, "mutation_attempted", !already);
                break;
            case "cancel":
                String eventId = command.request.optString("event_id", "");
                JSONObject event = eventId.isEmpty() ? null : event(dvr, eventId);
                target = event != null ? recordingForEvent(dvr, event.getString("event_id"))
                        : recording(dvr, command.request.optString("recording_uuid", ""));
                if (target == null || !"scheduled".equals(target.getString("kind"))) {
                    failure = "Only a scheduled recording can be cancelled.";
                    break;
                }
                remove(dvr, target);
                command.payload = result("soldetor.dvr_cancel.v1", "cancelled", json("scheduled_only", true,
                        "active_recording_stop_allowed", false, "finished_recording_remove_allowed", false,
                        "recording_file_removed", false, "recording_uuid_exposed", false,
                        "tvheadend_url_exposed", false, "tvheadend_credentials_exposed", false));
                put(put(command.payload, "target_type", eventId.isEmpty() ? "recording" : "event"), "target_revalidated", true);
                break;
            default:
                target = recording(dvr, command.request.optString("recording_uuid", ""));
                if (target == null || !"finished".equals(target.getString("kind"))) {
                    failure = "Only a finished recording can be deleted.";
                    break;
                }
                remove(dvr, target);
                command.payload = result("soldetor.dvr_delete.v1", "deleted", json("finished_only", true,
                        "active_recording_stop_allowed", false, "scheduled_recording_cancel_allowed", false,
                        "recording_file_remove_allowed", true, "confirmation_required", true,
                        "recording_uuid_exposed", false, "filename_exposed", false,
                        "tvheadend_url_exposed", false, "tvheadend_credentials_exposed", false));
                put(command.payload, "target_revalidated", true);
                break;
        }
        if (failure.isEmpty()) {
            command.status = "completed";
        } else {
            command.status = "failed";
            command.error = json("code", "DVR_TARGET_UNAVAILABLE", "message", failure);
        }
    }

    /** A successful schedule, cancel or delete result: done flag, verification and guardrails. */
    private static JSONObject result(String schema, String doneFlag, JSONObject guardrails) {
        return json("schema", schema, "ok", true, doneFlag, true, "mutation_attempted", true,
                "verification_performed", true, "error_code", "", "error_message", "", "guardrails", guardrails);
    }

    private StandInServer.Reply requestPlayback(StandInServer.Call call) throws Exception {
        Object resolved = resolveDevice("inventory", call);
        if (resolved instanceof StandInServer.Reply reply) {
            return reply;
        }
        JSONObject device = (JSONObject) resolved;
        JSONObject recording = recording(device.getJSONObject("dvr"), call.body.optString("recording_uuid", ""));
        if (recording == null || !"finished".equals(recording.getString("kind"))) {
            return fail(409, "DVR_RECORDING_UNAVAILABLE", "That recording is not available for playback.");
        }
        StandInStreams.StreamSession session = server.streams.open(call.username, "dvr",
                device.getLong("device_id"), recording.getString("recording_uuid"), "", -1);
        return ok(json("data", json("stream_session", StandInStreams.sessionJson(session), "stream_token_present", true)));
    }

    /** A finished recording, for the MPEG-TS the device sends; null when there is none. */
    JSONObject finishedRecording(long deviceId, String recordingUuid) throws Exception {
        JSONObject device = server.state.devices.get(deviceId);
        JSONObject recording = device == null || !device.has("dvr") ? null : recording(device.getJSONObject("dvr"), recordingUuid);
        return recording == null || !"finished".equals(recording.getString("kind")) ? null : recording;
    }

    private long seconds(JSONObject item, String minutesKey) throws Exception {
        return server.state.startEpochSeconds + item.getLong(minutesKey) * 60L;
    }

    private long eventStart(JSONObject event) throws Exception {
        return seconds(event, "start_minutes");
    }

    private long eventStop(JSONObject event) throws Exception {
        return eventStart(event) + event.getLong("duration_minutes") * 60L;
    }

    private static JSONObject event(JSONObject dvr, String eventId) throws Exception {
        for (JSONObject event : StandInState.objects(dvr.getJSONArray("events"))) {
            if (eventId.matches("[0-9]+") && Long.parseLong(event.getString("event_id")) == Long.parseLong(eventId)) {
                return event;
            }
        }
        return null;
    }

    private static JSONObject recording(JSONObject dvr, String recordingUuid) throws Exception {
        for (JSONObject recording : StandInState.objects(dvr.getJSONArray("recordings"))) {
            if (recording.getString("recording_uuid").equalsIgnoreCase(recordingUuid.trim())) {
                return recording;
            }
        }
        return null;
    }

    /** The scheduled or running recording made for a Guide event. */
    private static JSONObject recordingForEvent(JSONObject dvr, String eventId) throws Exception {
        for (JSONObject recording : StandInState.objects(dvr.getJSONArray("recordings"))) {
            String kind = recording.getString("kind");
            if (eventId.equals(recording.optString("event_id", ""))
                    && ("scheduled".equals(kind) || "recording_now".equals(kind))) {
                return recording;
            }
        }
        return null;
    }

    private static void remove(JSONObject dvr, JSONObject recording) throws Exception {
        JSONArray recordings = dvr.getJSONArray("recordings");
        for (int index = 0; index < recordings.length(); index++) {
            if (recordings.getJSONObject(index) == recording) {
                recordings.remove(index);
                return;
            }
        }
    }

    private static String channelName(JSONObject dvr, JSONObject item) throws Exception {
        JSONArray channels = dvr.getJSONArray("channels");
        int index = item.optInt("channel", -1);
        return index >= 0 && index < channels.length() ? channels.getJSONObject(index).getString("name") : "";
    }

    private JSONObject inventory(JSONObject dvr) throws Exception {
        Map<String, JSONArray> lists = new HashMap<>();
        for (String kind : KINDS) {
            lists.put(kind, new JSONArray());
        }
        long used = 0;
        for (JSONObject recording : StandInState.objects(dvr.getJSONArray("recordings"))) {
            String kind = recording.getString("kind");
            long start = seconds(recording, "start_minutes");
            long duration = recording.getLong("duration_minutes") * 60L;
            boolean done = "finished".equals(kind) || "failed".equals(kind);
            long fileSize = recording.optLong("filesize", 0L);
            used += fileSize;
            lists.get(kind).put(json("recording_uuid", recording.getString("recording_uuid"),
                    "state", done ? ("finished".equals(kind) ? "completed" : "failed") : ("scheduled".equals(kind) ? "scheduled" : "recording"),
                    "status", "finished".equals(kind) ? "Completed OK" : "failed".equals(kind) ? "Recording failed"
                            : "scheduled".equals(kind) ? "Scheduled for recording" : "Running",
                    "sched_status", "finished".equals(kind) ? "completed" : "failed".equals(kind) ? "completedError" : kind,
                    "title", recording.getString("title"),
                    "subtitle", recording.optString("subtitle", ""),
                    "summary", recording.optString("summary", ""),
                    "description", recording.optString("description", ""),
                    "channel_name", channelName(dvr, recording),
                    "start", start,
                    "stop", start + duration,
                    "start_real", "scheduled".equals(kind) ? 0 : start,
                    "stop_real", done ? start + duration : 0,
                    "duration", duration,
                    "filesize", fileSize,
                    "error_count", recording.optLong("error_count", 0L),
                    "data_error_count", 0,
                    "file_removed", false,
                    "playback_available", "finished".equals(kind)));
        }
        long total = dvr.getLong("storage_total_bytes");
        long free = Math.max(0L, total - used);
        JSONObject counts = new JSONObject();
        int returned = 0;
        JSONObject inventory = json("schema", "soldetor.dvr_inventory.v1", "generated_at_utc", iso(nowSeconds()),
                "ok", true, "partial", false,
                "recording_storage", json("available", true, "total_bytes", total, "free_bytes", free,
                        "free_percent", Math.round(free * 1000.0 / total) / 10.0, "multiple_filesystems", false),
                "guardrails", json("filename_exposed", false, "tvheadend_url_exposed", false,
                        "tvheadend_credentials_exposed", false, "recording_storage_path_exposed", false));
        for (String kind : KINDS) {
            put(counts, kind, lists.get(kind).length());
            put(inventory, kind, lists.get(kind));
            returned += lists.get(kind).length();
        }
        return put(inventory, "counts", put(counts, "returned_total", returned));
    }

    private JSONObject guide(JSONObject dvr, int hours) throws Exception {
        long now = nowSeconds();
        long windowStop = now + hours * 3600L;
        List<JSONObject> events = StandInState.objects(dvr.getJSONArray("events"));
        events.sort((left, right) -> Long.compare(left.optLong("start_minutes"), right.optLong("start_minutes")));
        JSONArray channels = dvr.getJSONArray("channels");
        JSONArray channelsOut = new JSONArray();
        JSONArray eventsOut = new JSONArray();
        boolean[] withEpg = new boolean[channels.length()];
        for (JSONObject event : events) {
            if (eventStop(event) <= now || eventStart(event) >= windowStop) {
                continue;
            }
            int channelIndex = event.getInt("channel");
            JSONObject channel = channels.getJSONObject(channelIndex);
            withEpg[channelIndex] = true;
            String next = "";
            for (JSONObject later : events) {
                if (next.isEmpty() && later.getInt("channel") == channelIndex && eventStart(later) >= eventStop(event)) {
                    next = later.getString("event_id");
                }
            }
            JSONObject recording = recordingForEvent(dvr, event.getString("event_id"));
            eventsOut.put(json("event_id", event.getString("event_id"),
                    "channel_uuid", channel.getString("channel_uuid"),
                    "channel_name", channel.getString("name"),
                    "channel_number", channel.getString("number"),
                    "title", event.getString("title"),
                    "subtitle", event.optString("subtitle", ""),
                    "summary", event.optString("summary", ""),
                    "description", event.optString("description", ""),
                    "start", eventStart(event),
                    "stop", eventStop(event),
                    "is_current", eventStart(event) <= now,
                    "next_event_id", next,
                    "recording_scheduled", recording != null,
                    "dvr_state", recording == null ? "" : "scheduled".equals(recording.getString("kind")) ? "scheduled" : "recording"));
        }
        int channelsWithEpg = 0;
        for (int index = 0; index < channels.length(); index++) {
            JSONObject channel = channels.getJSONObject(index);
            channelsWithEpg += withEpg[index] ? 1 : 0;
            channelsOut.put(json("channel_uuid", channel.getString("channel_uuid"),
                    "channel_name", channel.getString("name"),
                    "channel_number", channel.getString("number"),
                    "enabled", true,
                    "logo", StandInMedia.logoJson(StandInMedia.guideLogoPath(channel.getString("channel_uuid")), "channel_name")));
        }
        return json("schema", "soldetor.dvr_epg.v1", "generated_at_utc", iso(now), "ok", true,
                "window", json("hours", hours, "start", now, "stop", windowStop),
                "counts", json("tvheadend_reported_total", events.size(), "tvheadend_rows_retrieved", events.size(),
                        "events_in_window", eventsOut.length(), "channels_total", channels.length(),
                        "channels_with_epg", channelsWithEpg, "channels_without_epg", channels.length() - channelsWithEpg),
                "errors", new JSONArray(),
                "channels", channelsOut,
                "events", eventsOut,
                "guardrails", json("read_only", true, "persistent_server_cache_required", false,
                        "tvheadend_url_exposed", false, "tvheadend_credentials_exposed", false,
                        "recording_uuid_exposed", false));
    }
}
