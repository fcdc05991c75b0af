/*
 * Holds one poll response for a DVR scheduling command: the command id and status, the device, the
 * nested scheduling result and any error. terminal reports whether the command status is final.
 * safeForClient checks the broker and exposure flags of the response itself.
 */
package org.soldetor.player.model;

import org.json.JSONObject;

public final class DvrScheduleStatusResult {
    public final boolean success;
    public final String commandUuid;
    public final String commandStatus;
    public final DvrDevice device;
    /**
     * Null when the response has no schedule object; otherwise built by
     * DvrScheduleResult.fromJson, whose own safeForDisplay check is separate from safeForClient
     * here.
     */
    public final DvrScheduleResult schedule;
    public final String errorCode;
    public final String errorMessage;
    public final boolean transientBroker;
    public final boolean dvrScheduleCatalogStoredOnServer;
    public final boolean recordingUuidExposed;
    public final boolean tvheadendConfigUuidExposed;

    public DvrScheduleStatusResult(
            boolean success,
            String commandUuid,
            String commandStatus,
            DvrDevice device,
            DvrScheduleResult schedule,
            String errorCode,
            String errorMessage,
            boolean transientBroker,
            boolean dvrScheduleCatalogStoredOnServer,
            boolean recordingUuidExposed,
            boolean tvheadendConfigUuidExposed
    ) {
        this.success = success;
        this.commandUuid = clean(commandUuid);
        this.commandStatus = clean(commandStatus);
        this.device = device;
        this.schedule = schedule;
        this.errorCode = clean(errorCode);
        this.errorMessage = clean(errorMessage);
        this.transientBroker = transientBroker;
        this.dvrScheduleCatalogStoredOnServer = dvrScheduleCatalogStoredOnServer;
        this.recordingUuidExposed = recordingUuidExposed;
        this.tvheadendConfigUuidExposed = tvheadendConfigUuidExposed;
    }

    /**
     * Only the exact lower-case statuses completed, failed and expired count as final. Any other
     * value, including the empty status left by a missing command object, returns false.
     */
    public boolean terminal() {
        return "completed".equals(commandStatus)
                || "failed".equals(commandStatus)
                || "expired".equals(commandStatus);
    }

    /**
     * Unlike DvrScheduleRequestResult.safeForClient, success is not required, so a response for a
     * failed command can still pass when the flags are right.
     */
    public boolean safeForClient() {
        return transientBroker
                && !dvrScheduleCatalogStoredOnServer
                && !recordingUuidExposed
                && !tvheadendConfigUuidExposed;
    }

    public static DvrScheduleStatusResult fromJson(JSONObject root) {
        if (root == null) return null;
        JSONObject command = root.optJSONObject("command");
        // The error code and message come from a nested error object with keys code and message,
        // not from top-level keys.
        JSONObject error = root.optJSONObject("error");
        // The stored-on-server and both exposure keys default to true, so a response missing any
        // of them fails safeForClient.
        return new DvrScheduleStatusResult(
                root.optBoolean("success", false),
                command == null ? "" : command.optString("command_uuid", ""),
                command == null ? "" : command.optString("status", ""),
                DvrDevice.fromJson(root.optJSONObject("device")),
                DvrScheduleResult.fromJson(root.optJSONObject("schedule")),
                error == null ? "" : error.optString("code", ""),
                error == null ? "" : error.optString("message", ""),
                root.optBoolean("transient_broker", false),
                root.optBoolean("dvr_schedule_catalog_stored_on_server", true),
                root.optBoolean("recording_uuid_exposed", true),
                root.optBoolean("tvheadend_config_uuid_exposed", true)
        );
    }

    /**
     * Trims and maps null or the literal word null, in any letter case, to an empty string.
     */
    private static String clean(String value) {
        if (value == null) return "";
        String clean = value.trim();
        return "null".equalsIgnoreCase(clean) ? "" : clean;
    }
}
