/*
 * Wraps the server's reply to a request to schedule a DVR recording, flattening the command id and
 * status and parsing the target device. safeForClient accepts the reply only when it succeeded and
 * every scope and exposure flag has the value it requires.
 */
package org.soldetor.player.model;

import org.json.JSONObject;

public final class DvrScheduleRequestResult {
    public final boolean success;
    public final String errorCode;
    public final String message;
    public final String commandUuid;
    public final String commandStatus;
    public final DvrDevice device;
    public final boolean oneOffEventOnly;
    public final boolean transientBroker;
    public final boolean dvrScheduleCatalogStoredOnServer;
    public final boolean tvheadendConfigUuidExposed;
    public final boolean recordingUuidExposed;

    public DvrScheduleRequestResult(
            boolean success,
            String errorCode,
            String message,
            String commandUuid,
            String commandStatus,
            DvrDevice device,
            boolean oneOffEventOnly,
            boolean transientBroker,
            boolean dvrScheduleCatalogStoredOnServer,
            boolean tvheadendConfigUuidExposed,
            boolean recordingUuidExposed
    ) {
        this.success = success;
        this.errorCode = clean(errorCode);
        this.message = clean(message);
        this.commandUuid = clean(commandUuid);
        this.commandStatus = clean(commandStatus);
        this.device = device;
        this.oneOffEventOnly = oneOffEventOnly;
        this.transientBroker = transientBroker;
        this.dvrScheduleCatalogStoredOnServer = dvrScheduleCatalogStoredOnServer;
        this.tvheadendConfigUuidExposed = tvheadendConfigUuidExposed;
        this.recordingUuidExposed = recordingUuidExposed;
    }

    /**
     * All six conditions must hold. For example, a reply with success true and one_off_event_only
     * true but no transient_broker key fails, because that flag defaults to false.
     */
    public boolean safeForClient() {
        return success
                && oneOffEventOnly
                && transientBroker
                && !dvrScheduleCatalogStoredOnServer
                && !tvheadendConfigUuidExposed
                && !recordingUuidExposed;
    }

    public static DvrScheduleRequestResult fromJson(JSONObject root) {
        if (root == null) return null;
        // Without a command object, the command id and status stay empty instead of failing the
        // parse.
        JSONObject command = root.optJSONObject("command");
        // The stored-on-server and both exposure keys default to true, so a reply that omits any
        // of them fails safeForClient.
        return new DvrScheduleRequestResult(
                root.optBoolean("success", false),
                root.optString("error_code", ""),
                root.optString("message", ""),
                command == null ? "" : command.optString("command_uuid", ""),
                command == null ? "" : command.optString("status", ""),
                DvrDevice.fromJson(root.optJSONObject("device")),
                root.optBoolean("one_off_event_only", false),
                root.optBoolean("transient_broker", false),
                root.optBoolean("dvr_schedule_catalog_stored_on_server", true),
                root.optBoolean("tvheadend_config_uuid_exposed", true),
                root.optBoolean("recording_uuid_exposed", true)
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
