/*
 * Holds the reply to a guide request: success flag, error code and message, command UUID and
 * status, one device, a list of candidate devices, the window hours and two boolean flags.
 * fromJson fills it from the JSON reply, and three predicates each test errorCode against one
 * fixed code. Strings are cleaned so fields are non-null, and missing keys become empty, zero or
 * false.
 */
package org.soldetor.player.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DvrGuideRequestResult {

    public final boolean success;
    public final String errorCode;
    public final String message;
    public final String commandUuid;
    public final String commandStatus;
    public final DvrDevice device;
    public final List<DvrDevice> devices;
    public final int windowHours;
    public final boolean transientBroker;
    public final boolean privateEpgCatalogStoredOnServer;

    public DvrGuideRequestResult(final boolean success,
                                 final String errorCode,
                                 final String message,
                                 final String commandUuid,
                                 final String commandStatus,
                                 final DvrDevice device,
                                 final List<DvrDevice> devices,
                                 final int windowHours,
                                 final boolean transientBroker,
                                 final boolean privateEpgCatalogStoredOnServer) {
        this.success = success;
        this.errorCode = clean(errorCode);
        this.message = clean(message);
        this.commandUuid = clean(commandUuid);
        this.commandStatus = clean(commandStatus);
        this.device = device;
        // List.copyOf rejects null elements; fromJson only adds non-null devices, and device
        // itself is stored as given.
        this.devices = devices == null ? Collections.emptyList() : List.copyOf(devices);
        this.windowHours = Math.max(0, windowHours);
        this.transientBroker = transientBroker;
        this.privateEpgCatalogStoredOnServer = privateEpgCatalogStoredOnServer;
    }

    /**
     * Exact, case-sensitive comparison after trimming, so a differently cased code matches none of
     * the three predicates.
     */
    public boolean selectionRequired() {
        return "DVR_DEVICE_SELECTION_REQUIRED".equals(errorCode);
    }

    public boolean deviceUnavailable() {
        return "DVR_DEVICE_UNAVAILABLE".equals(errorCode);
    }

    public boolean deviceOffline() {
        return "DVR_DEVICE_OFFLINE".equals(errorCode);
    }

    /**
     * Returns null only for a null argument; a missing command object leaves both command fields
     * empty.
     */
    public static DvrGuideRequestResult fromJson(final JSONObject json) {
        if (json == null) return null;
        final JSONObject command = json.optJSONObject("command");
        final List<DvrDevice> devices = new ArrayList<>();
        final JSONArray deviceArray = json.optJSONArray("devices");
        // Non-object entries and those DvrDevice.fromJson returns null for are skipped, so devices
        // can be shorter than the array.
        if (deviceArray != null) {
            for (int i = 0; i < deviceArray.length(); i++) {
                final DvrDevice device = DvrDevice.fromJson(deviceArray.optJSONObject(i));
                if (device != null) devices.add(device);
            }
        }
        return new DvrGuideRequestResult(
                json.optBoolean("success", false),
                json.optString("error_code", ""),
                json.optString("message", ""),
                command == null ? "" : command.optString("command_uuid", ""),
                command == null ? "" : command.optString("status", ""),
                DvrDevice.fromJson(json.optJSONObject("device")),
                devices,
                json.optInt("window_hours", 0),
                json.optBoolean("transient_broker", false),
                json.optBoolean("private_epg_catalog_stored_on_server", false));
    }

    /**
     * Trims and maps null or the text null in any letter case to "", e.g. " Null " becomes "".
     */
    private static String clean(final String value) {
        if (value == null) return "";
        final String clean = value.trim();
        return "null".equalsIgnoreCase(clean) ? "" : clean;
    }
}
