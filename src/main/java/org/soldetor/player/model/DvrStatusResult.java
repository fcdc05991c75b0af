/*
 * Holds one poll response for a DVR status command: command id and status, device, the parsed
 * inventory and any error read from a nested error object. terminal reports whether the command
 * status is final.
 */
package org.soldetor.player.model;

import org.json.JSONObject;

public final class DvrStatusResult {
    public final boolean success;
    public final String commandUuid;
    public final String commandStatus;
    public final DvrDevice device;
    /**
     * Null when the response has no inventory object; the inventory's own safeForDisplay decides
     * whether its contents may be shown.
     */
    public final DvrInventory inventory;
    public final String errorCode;
    public final String errorMessage;
    public final boolean transientBroker;
    public final boolean dvrCatalogStoredOnServer;

    public DvrStatusResult(
            boolean success,
            String commandUuid,
            String commandStatus,
            DvrDevice device,
            DvrInventory inventory,
            String errorCode,
            String errorMessage,
            boolean transientBroker,
            boolean dvrCatalogStoredOnServer
    ) {
        this.success = success;
        this.commandUuid = clean(commandUuid);
        this.commandStatus = clean(commandStatus);
        this.device = device;
        this.inventory = inventory;
        this.errorCode = clean(errorCode);
        this.errorMessage = clean(errorMessage);
        this.transientBroker = transientBroker;
        this.dvrCatalogStoredOnServer = dvrCatalogStoredOnServer;
    }

    /**
     * True only for the exact statuses completed, failed and expired; an empty status from a
     * missing command object is not final.
     */
    public boolean terminal() {
        return "completed".equals(this.commandStatus)
                || "failed".equals(this.commandStatus)
                || "expired".equals(this.commandStatus);
    }

    public static DvrStatusResult fromJson(JSONObject root) {
        if (root == null) return null;
        JSONObject command = root.optJSONObject("command");
        JSONObject error = root.optJSONObject("error");
        // transient_broker and dvr_catalog_stored_on_server both default to false when absent.
        return new DvrStatusResult(
                root.optBoolean("success", false),
                command == null ? "" : command.optString("command_uuid", ""),
                command == null ? "" : command.optString("status", ""),
                DvrDevice.fromJson(root.optJSONObject("device")),
                DvrInventory.fromJson(root.optJSONObject("inventory")),
                error == null ? "" : error.optString("code", ""),
                error == null ? "" : error.optString("message", ""),
                root.optBoolean("transient_broker", false),
                root.optBoolean("dvr_catalog_stored_on_server", false)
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
