/*
 * Wraps the server's reply to a DVR request: success flag, error code and message, the issued
 * command's id and status, and either one device or a list of candidate devices. fromJson flattens
 * the nested command object and builds devices through DvrDevice.fromJson. The three predicates
 * classify the cleaned error code.
 */
package org.soldetor.player.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DvrRequestResult {
    public final boolean success;
    public final String errorCode;
    public final String message;
    public final String commandUuid;
    public final String commandStatus;
    public final DvrDevice device;
    public final List<DvrDevice> devices;
    public final boolean transientBroker;
    public final boolean dvrCatalogStoredOnServer;

    public DvrRequestResult(
            boolean success,
            String errorCode,
            String message,
            String commandUuid,
            String commandStatus,
            DvrDevice device,
            List<DvrDevice> devices,
            boolean transientBroker,
            boolean dvrCatalogStoredOnServer
    ) {
        this.success = success;
        this.errorCode = clean(errorCode);
        this.message = clean(message);
        this.commandUuid = clean(commandUuid);
        this.commandStatus = clean(commandStatus);
        this.device = device;
        // Unmodifiable copy; List.copyOf rejects null elements, which fromJson filters out
        // beforehand.
        this.devices = devices == null ? Collections.emptyList() : List.copyOf(devices);
        this.transientBroker = transientBroker;
        this.dvrCatalogStoredOnServer = dvrCatalogStoredOnServer;
    }

    /**
     * Matches only the exact upper-case code after trimming, so " DVR_DEVICE_SELECTION_REQUIRED "
     * matches but a lower-case spelling does not; the two checks below work the same way.
     */
    public boolean selectionRequired() {
        return "DVR_DEVICE_SELECTION_REQUIRED".equals(this.errorCode);
    }

    public boolean deviceUnavailable() {
        return "DVR_DEVICE_UNAVAILABLE".equals(this.errorCode);
    }

    public boolean deviceOffline() {
        return "DVR_DEVICE_OFFLINE".equals(this.errorCode);
    }

    public static DvrRequestResult fromJson(JSONObject root) {
        if (root == null) return null;
        JSONObject command = root.optJSONObject("command");
        // Entries for which DvrDevice.fromJson returns null are left out, so devices may be
        // shorter than the JSON array, or empty when the key is missing.
        List<DvrDevice> devices = new ArrayList<>();
        JSONArray array = root.optJSONArray("devices");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                DvrDevice device = DvrDevice.fromJson(array.optJSONObject(i));
                if (device != null) devices.add(device);
            }
        }
        // A missing command object leaves both the command id and status empty.
        return new DvrRequestResult(
                root.optBoolean("success", false),
                root.optString("error_code", ""),
                root.optString("message", ""),
                command == null ? "" : command.optString("command_uuid", ""),
                command == null ? "" : command.optString("status", ""),
                DvrDevice.fromJson(root.optJSONObject("device")),
                devices,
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
