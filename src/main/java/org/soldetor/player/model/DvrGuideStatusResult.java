/*
 * Holds a status reply for a guide command: command UUID and status, a device, an optional parsed
 * guide, error code and message, and two boolean flags. fromJson builds it from nested command,
 * error and guide objects, and terminal tells whether the status is one of three final values.
 */
package org.soldetor.player.model;

import org.json.JSONObject;

public final class DvrGuideStatusResult {

    public final boolean success;
    public final String commandUuid;
    public final String commandStatus;
    public final DvrDevice device;
    public final DvrGuide guide;
    public final String errorCode;
    public final String errorMessage;
    public final boolean transientBroker;
    public final boolean privateEpgCatalogStoredOnServer;

    public DvrGuideStatusResult(final boolean success,
                                final String commandUuid,
                                final String commandStatus,
                                final DvrDevice device,
                                final DvrGuide guide,
                                final String errorCode,
                                final String errorMessage,
                                final boolean transientBroker,
                                final boolean privateEpgCatalogStoredOnServer) {
        this.success = success;
        this.commandUuid = clean(commandUuid);
        this.commandStatus = clean(commandStatus);
        this.device = device;
        this.guide = guide;
        this.errorCode = clean(errorCode);
        this.errorMessage = clean(errorMessage);
        this.transientBroker = transientBroker;
        this.privateEpgCatalogStoredOnServer = privateEpgCatalogStoredOnServer;
    }

    /**
     * Exact lowercase match only; any other status, including the empty one from a reply without a
     * command object, is not terminal.
     */
    public boolean terminal() {
        return "completed".equals(commandStatus)
                || "failed".equals(commandStatus)
                || "expired".equals(commandStatus);
    }

    /**
     * guide is null when the "guide" key is missing or not an object, independent of success; a
     * missing error object leaves both error fields empty.
     */
    public static DvrGuideStatusResult fromJson(final JSONObject json) {
        if (json == null) return null;
        final JSONObject command = json.optJSONObject("command");
        final JSONObject error = json.optJSONObject("error");
        return new DvrGuideStatusResult(
                json.optBoolean("success", false),
                command == null ? "" : command.optString("command_uuid", ""),
                command == null ? "" : command.optString("status", ""),
                DvrDevice.fromJson(json.optJSONObject("device")),
                DvrGuide.fromJson(json.optJSONObject("guide")),
                error == null ? "" : error.optString("code", ""),
                error == null ? "" : error.optString("message", ""),
                json.optBoolean("transient_broker", false),
                json.optBoolean("private_epg_catalog_stored_on_server", false));
    }

    /**
     * Maps null or the text null in any letter case to "", so status comparisons never see null.
     */
    private static String clean(final String value) {
        if (value == null) return "";
        final String clean = value.trim();
        return "null".equalsIgnoreCase(clean) ? "" : clean;
    }
}
