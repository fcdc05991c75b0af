/*
 * Wraps a status response for a cancel command, gathering the command's id and status, the device,
 * the nested cancel report and any error into one immutable value. fromJson reads the nested
 * command and error objects and falls back to empty strings when they are absent. It passes the
 * device and cancel parts to their own parsers, either of which may yield null. terminal and
 * safeForClient are pure checks on the stored fields.
 */
package org.soldetor.player.model;

import org.json.JSONObject;

public final class DvrCancelStatusResult {
    public final boolean success;
    public final String commandUuid;
    public final String commandStatus;
    /**
     * Null when the response has no device object or its device id is not positive.
     */
    public final DvrDevice device;
    /**
     * Null when the response has no cancel object, so read it only after a null check.
     */
    public final DvrCancelResult cancel;
    public final String errorCode;
    public final String errorMessage;
    public final boolean transientBroker;
    public final boolean dvrCancelCatalogStoredOnServer;
    public final boolean recordingUuidExposed;

    public DvrCancelStatusResult(
        boolean success,
        String commandUuid,
        String commandStatus,
        DvrDevice device,
        DvrCancelResult cancel,
        String errorCode,
        String errorMessage,
        boolean transientBroker,
        boolean dvrCancelCatalogStoredOnServer,
        boolean recordingUuidExposed
    ) {
        this.success = success;
        this.commandUuid = clean(commandUuid);
        this.commandStatus = clean(commandStatus);
        this.device = device;
        this.cancel = cancel;
        this.errorCode = clean(errorCode);
        this.errorMessage = clean(errorMessage);
        this.transientBroker = transientBroker;
        this.dvrCancelCatalogStoredOnServer = dvrCancelCatalogStoredOnServer;
        this.recordingUuidExposed = recordingUuidExposed;
    }

    /**
     * Only the three listed statuses end the command. Any other status gives false, including the
     * empty one left when the command object was missing.
     */
    public boolean terminal() {
        return "completed".equals(commandStatus)
            || "failed".equals(commandStatus)
            || "expired".equals(commandStatus);
    }

    public boolean safeForClient() {
        return transientBroker
            && !dvrCancelCatalogStoredOnServer
            && !recordingUuidExposed;
    }

    public static DvrCancelStatusResult fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        final JSONObject command = json.optJSONObject("command");
        final JSONObject error = json.optJSONObject("error");
        // The last three fallbacks are the failing side for safeForClient, so a response missing
        // any of those flags is never safe for the client.
        return new DvrCancelStatusResult(
            json.optBoolean("success", false),
            command == null ? "" : command.optString("command_uuid", ""),
            command == null ? "" : command.optString("status", ""),
            DvrDevice.fromJson(json.optJSONObject("device")),
            DvrCancelResult.fromJson(json.optJSONObject("cancel")),
            error == null ? "" : error.optString("code", ""),
            error == null ? "" : error.optString("message", ""),
            json.optBoolean("transient_broker", false),
            json.optBoolean("dvr_cancel_catalog_stored_on_server", true),
            json.optBoolean("recording_uuid_exposed", true)
        );
    }

    /**
     * Null becomes empty and the text is trimmed; "null" in any case is treated as missing.
     */
    private static String clean(String value) {
        if (value == null) {
            return "";
        }
        final String clean = value.trim();
        return "null".equalsIgnoreCase(clean) ? "" : clean;
    }
}
