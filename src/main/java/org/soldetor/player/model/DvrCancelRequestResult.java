/*
 * Parses and holds the server's answer to a request to cancel a scheduled recording, so the client
 * can decide whether to act on it. fromJson maps the JSON fields, strings pass through clean, and
 * safeForClient combines success with six policy flags.
 */
package org.soldetor.player.model;

import org.json.JSONObject;

/**
 * Result of a scheduled-only DVR cancel request. Missing safety flags
 * default to the unsafe value, so {@link #safeForClient()} only passes
 * when the server confirms every one of them.
 */
public final class DvrCancelRequestResult {
    public final boolean success;
    public final String errorCode;
    public final String message;
    public final String commandUuid;
    public final String commandStatus;
    public final DvrDevice device;
    public final boolean scheduledOnly;
    public final boolean activeRecordingStopAllowed;
    public final boolean finishedRecordingRemoveAllowed;
    public final boolean transientBroker;
    public final boolean dvrCancelCatalogStoredOnServer;
    public final boolean recordingUuidExposed;

    public DvrCancelRequestResult(
            boolean success,
            String errorCode,
            String message,
            String commandUuid,
            String commandStatus,
            DvrDevice device,
            boolean scheduledOnly,
            boolean activeRecordingStopAllowed,
            boolean finishedRecordingRemoveAllowed,
            boolean transientBroker,
            boolean dvrCancelCatalogStoredOnServer,
            boolean recordingUuidExposed
    ) {
        // success is stored as received; safeForClient adds the flag checks.
        this.success = success;
        this.errorCode = clean(errorCode);
        this.message = clean(message);
        this.commandUuid = clean(commandUuid);
        this.commandStatus = clean(commandStatus);
        // Whatever DvrDevice.fromJson returns is stored unchanged.
        this.device = device;
        this.scheduledOnly = scheduledOnly;
        this.activeRecordingStopAllowed = activeRecordingStopAllowed;
        this.finishedRecordingRemoveAllowed = finishedRecordingRemoveAllowed;
        this.transientBroker = transientBroker;
        this.dvrCancelCatalogStoredOnServer = dvrCancelCatalogStoredOnServer;
        this.recordingUuidExposed = recordingUuidExposed;
    }

    /**
     * Requires success plus every flag in its expected state. Example: success, scheduled_only and
     * transient_broker all true but recording_uuid_exposed omitted makes that flag default to
     * true, so this returns false.
     */
    public boolean safeForClient() {
        return success
                && scheduledOnly
                && !activeRecordingStopAllowed
                && !finishedRecordingRemoveAllowed
                && transientBroker
                && !dvrCancelCatalogStoredOnServer
                && !recordingUuidExposed;
    }

    public static DvrCancelRequestResult fromJson(JSONObject json) {
        // A null object yields null rather than an empty result, so callers must check for it.
        if (json == null) return null;
        // Without a command object, the command UUID and status are both empty.
        JSONObject command = json.optJSONObject("command");
        return new DvrCancelRequestResult(
                json.optBoolean("success", false),
                json.optString("error_code", ""),
                json.optString("message", ""),
                command == null ? "" : command.optString("command_uuid", ""),
                command == null ? "" : command.optString("status", ""),
                DvrDevice.fromJson(json.optJSONObject("device")),
                json.optBoolean("scheduled_only", false),
                json.optBoolean("active_recording_stop_allowed", true),
                json.optBoolean("finished_recording_remove_allowed", true),
                json.optBoolean("transient_broker", false),
                json.optBoolean("dvr_cancel_catalog_stored_on_server", true),
                json.optBoolean("recording_uuid_exposed", true)
        );
    }

    /**
     * Trims the value and treats the literal text null, in any case, as empty, so a value spelled
     * null is not shown as text.
     */
    private static String clean(String value) {
        if (value == null) return "";
        String clean = value.trim();
        return "null".equalsIgnoreCase(clean) ? "" : clean;
    }
}
