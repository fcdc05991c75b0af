/*
 * Wraps a status response for a delete command: the command id and status, the device, the nested
 * delete report and any error, all in one immutable value. fromJson reads the nested command and
 * error objects, using empty strings when they are missing. It hands the device and delete parts
 * to their own parsers, either of which may give null. terminal and safeForClient then test only
 * the stored fields.
 */
package org.soldetor.player.model;

import org.json.JSONObject;

public final class DvrDeleteStatusResult {
    public final boolean success;
    public final String commandUuid;
    public final String commandStatus;
    /**
     * Null when the response has no device object or a device id that is not positive.
     */
    public final DvrDevice device;
    /**
     * Null when the response lacks a delete object, so check it before reading its fields.
     */
    public final DvrDeleteResult delete;
    public final String errorCode;
    public final String errorMessage;
    public final boolean transientBroker;
    public final boolean dvrDeleteCatalogStoredOnServer;
    public final boolean recordingUuidExposed;

    public DvrDeleteStatusResult(
        boolean success,
        String commandUuid,
        String commandStatus,
        DvrDevice device,
        DvrDeleteResult delete,
        String errorCode,
        String errorMessage,
        boolean transientBroker,
        boolean dvrDeleteCatalogStoredOnServer,
        boolean recordingUuidExposed
    ) {
        this.success = success;
        this.commandUuid = clean(commandUuid);
        this.commandStatus = clean(commandStatus);
        this.device = device;
        this.delete = delete;
        this.errorCode = clean(errorCode);
        this.errorMessage = clean(errorMessage);
        this.transientBroker = transientBroker;
        this.dvrDeleteCatalogStoredOnServer = dvrDeleteCatalogStoredOnServer;
        this.recordingUuidExposed = recordingUuidExposed;
    }

    /**
     * True only for "completed", "failed" or "expired"; an empty status from a missing command
     * object counts as not terminal.
     */
    public boolean terminal() {
        return "completed".equals(commandStatus)
            || "failed".equals(commandStatus)
            || "expired".equals(commandStatus);
    }

    public boolean safeForClient() {
        return transientBroker
            && !dvrDeleteCatalogStoredOnServer
            && !recordingUuidExposed;
    }

    public static DvrDeleteStatusResult fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        final JSONObject command = json.optJSONObject("command");
        final JSONObject error = json.optJSONObject("error");
        // The last three fallbacks are the failing values for safeForClient, so omitting any of
        // those flags makes the response unsafe for the client.
        return new DvrDeleteStatusResult(
            json.optBoolean("success", false),
            command == null ? "" : command.optString("command_uuid", ""),
            command == null ? "" : command.optString("status", ""),
            DvrDevice.fromJson(json.optJSONObject("device")),
            DvrDeleteResult.fromJson(json.optJSONObject("delete")),
            error == null ? "" : error.optString("code", ""),
            error == null ? "" : error.optString("message", ""),
            json.optBoolean("transient_broker", false),
            json.optBoolean("dvr_delete_catalog_stored_on_server", true),
            json.optBoolean("recording_uuid_exposed", true)
        );
    }

    /**
     * Null becomes empty and the text is trimmed; "null" in any case reads as missing.
     */
    private static String clean(String value) {
        if (value == null) {
            return "";
        }
        final String clean = value.trim();
        return "null".equalsIgnoreCase(clean) ? "" : clean;
    }
}
