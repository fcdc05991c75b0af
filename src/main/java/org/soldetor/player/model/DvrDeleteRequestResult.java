/*
 * Parses the reply to a request to delete a DVR recording into an immutable value holding the
 * queued command's id and status, the device, and the permission flags the server reports.
 * fromJson reads the command id and status from the nested command object, while the error code
 * and message come from the top level. safeForClient accepts the reply only when it succeeded and
 * every permission flag matches the one allowed combination.
 */
package org.soldetor.player.model;

import org.json.JSONObject;

public final class DvrDeleteRequestResult {
    public final boolean success;
    public final String errorCode;
    public final String message;
    public final String commandUuid;
    public final String commandStatus;
    public final DvrDevice device;
    public final boolean finishedOnly;
    public final boolean activeRecordingStopAllowed;
    public final boolean scheduledRecordingCancelAllowed;
    public final boolean recordingFileRemoveAllowed;
    public final boolean confirmationRequired;
    public final boolean transientBroker;
    public final boolean dvrDeleteCatalogStoredOnServer;
    public final boolean recordingUuidExposed;

    public DvrDeleteRequestResult(
        boolean success,
        String errorCode,
        String message,
        String commandUuid,
        String commandStatus,
        DvrDevice device,
        boolean finishedOnly,
        boolean activeRecordingStopAllowed,
        boolean scheduledRecordingCancelAllowed,
        boolean recordingFileRemoveAllowed,
        boolean confirmationRequired,
        boolean transientBroker,
        boolean dvrDeleteCatalogStoredOnServer,
        boolean recordingUuidExposed
    ) {
        this.success = success;
        this.errorCode = clean(errorCode);
        this.message = clean(message);
        this.commandUuid = clean(commandUuid);
        this.commandStatus = clean(commandStatus);
        this.device = device;
        this.finishedOnly = finishedOnly;
        this.activeRecordingStopAllowed = activeRecordingStopAllowed;
        this.scheduledRecordingCancelAllowed = scheduledRecordingCancelAllowed;
        this.recordingFileRemoveAllowed = recordingFileRemoveAllowed;
        this.confirmationRequired = confirmationRequired;
        this.transientBroker = transientBroker;
        this.dvrDeleteCatalogStoredOnServer = dvrDeleteCatalogStoredOnServer;
        this.recordingUuidExposed = recordingUuidExposed;
    }

    /**
     * The one accepted combination is: finished recordings only, no stopping of active recordings,
     * no cancelling of scheduled ones, file removal allowed, confirmation required, a transient
     * broker, nothing stored on the server, and no recording id exposed. Any single mismatch gives
     * false.
     */
    public boolean safeForClient() {
        return success
            && finishedOnly
            && !activeRecordingStopAllowed
            && !scheduledRecordingCancelAllowed
            && recordingFileRemoveAllowed
            && confirmationRequired
            && transientBroker
            && !dvrDeleteCatalogStoredOnServer
            && !recordingUuidExposed;
    }

    public static DvrDeleteRequestResult fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        final JSONObject command = json.optJSONObject("command");
        // Unlike the status results, the error code and message here are top-level fields, not
        // inside an "error" object. Every flag fallback is the value that makes safeForClient
        // fail, so any missing or non-boolean flag rejects the whole reply. For example, an absent
        // "recording_file_remove_allowed" becomes false, and an absent
        // "active_recording_stop_allowed" becomes true.
        return new DvrDeleteRequestResult(
            json.optBoolean("success", false),
            json.optString("error_code", ""),
            json.optString("message", ""),
            command == null ? "" : command.optString("command_uuid", ""),
            command == null ? "" : command.optString("status", ""),
            DvrDevice.fromJson(json.optJSONObject("device")),
            json.optBoolean("finished_only", false),
            json.optBoolean("active_recording_stop_allowed", true),
            json.optBoolean("scheduled_recording_cancel_allowed", true),
            json.optBoolean("recording_file_remove_allowed", false),
            json.optBoolean("confirmation_required", false),
            json.optBoolean("transient_broker", false),
            json.optBoolean("dvr_delete_catalog_stored_on_server", true),
            json.optBoolean("recording_uuid_exposed", true)
        );
    }

    /**
     * Null becomes empty and the text is trimmed; "null" in any case counts as missing, so "
     * Null" gives "".
     */
    private static String clean(String value) {
        if (value == null) {
            return "";
        }
        final String trimmed = value.trim();
        return "null".equalsIgnoreCase(trimmed) ? "" : trimmed;
    }
}
