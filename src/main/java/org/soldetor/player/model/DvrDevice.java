/*
 * Describes one DVR device parsed from JSON, with its numeric id, identifiers, status strings and
 * DVR eligibility. fromJson returns null for input without a positive device id. Otherwise it
 * builds the object through the constructor, which clamps the id and trims every string through
 * clean. friendlyName then picks a label from the cleaned names.
 */
package org.soldetor.player.model;

import org.json.JSONObject;

public final class DvrDevice {
    public final long deviceId;
    public final String deviceUuid;
    public final String displayName;
    public final String hostname;
    public final String accessRole;
    public final String deviceStatus;
    public final String currentStatus;
    public final String tvheadendStatus;
    public final boolean eligibleForDvr;
    public final String lastSeenAt;

    public DvrDevice(
        long deviceId,
        String deviceUuid,
        String displayName,
        String hostname,
        String accessRole,
        String deviceStatus,
        String currentStatus,
        String tvheadendStatus,
        boolean eligibleForDvr,
        String lastSeenAt
    ) {
        // Clamps negatives to zero, so new DvrDevice(-5, ...) stores 0; fromJson never passes a
        // value below 1.
        this.deviceId = Math.max(0, deviceId);
        this.deviceUuid = clean(deviceUuid);
        this.displayName = clean(displayName);
        this.hostname = clean(hostname);
        this.accessRole = clean(accessRole);
        this.deviceStatus = clean(deviceStatus);
        this.currentStatus = clean(currentStatus);
        this.tvheadendStatus = clean(tvheadendStatus);
        this.eligibleForDvr = eligibleForDvr;
        this.lastSeenAt = clean(lastSeenAt);
    }

    /**
     * Falls back from display name to hostname to a fixed label. A name made only of spaces was
     * trimmed to empty and is skipped.
     */
    public String friendlyName() {
        if (!displayName.isEmpty()) {
            return displayName;
        }
        if (!hostname.isEmpty()) {
            return hostname;
        }
        return "SoldeTor DVR";
    }

    public static DvrDevice fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        // The id may arrive as a number or as text, so it goes through safeLong. Any unreadable id
        // becomes 0, and the device is dropped.
        final long deviceId = safeLong(json.opt("device_id"));
        if (deviceId <= 0) {
            return null;
        }
        return new DvrDevice(
            deviceId,
            json.optString("device_uuid", ""),
            json.optString("display_name", ""),
            json.optString("hostname", ""),
            json.optString("access_role", ""),
            json.optString("device_status", ""),
            json.optString("current_status", ""),
            json.optString("tvheadend_status", ""),
            json.optBoolean("eligible_for_dvr", false),
            json.optString("last_seen_at", "")
        );
    }

    /**
     * Numbers are truncated by longValue, so 3.9 gives 3. Text is trimmed and parsed, so " 42 "
     * gives 42, while "abc" or "4.2" throw inside parseLong and give 0.
     */
    private static long safeLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null) {
            return 0;
        }
        try {
            return Long.parseLong(String.valueOf(value).trim());
        } catch (Exception e) {
            return 0;
        }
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
