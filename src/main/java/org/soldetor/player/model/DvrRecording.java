/*
 * Holds one recording entry parsed from JSON, accepted only when it carries a 32-digit hexadecimal
 * id. fromJson validates and lowercases that id, reads text fields as given and numeric fields
 * through safeLong. The constructor then trims the text and raises every number below 0 to 0.
 */
package org.soldetor.player.model;

import org.json.JSONObject;

public final class DvrRecording {
    public final String recordingUuid;
    public final String state;
    public final String status;
    public final String schedStatus;
    public final String title;
    public final String subtitle;
    public final String summary;
    public final String description;
    public final String channelName;
    public final long startEpochSeconds;
    public final long stopEpochSeconds;
    public final long startRealEpochSeconds;
    public final long stopRealEpochSeconds;
    public final long durationSeconds;
    public final long fileSizeBytes;
    public final long errorCount;
    public final long dataErrorCount;
    public final boolean fileRemoved;
    public final boolean playbackAvailable;

    /**
     * Strings are cleaned and each long field is floored at 0; start and stop values are not
     * checked against each other.
     */
    public DvrRecording(
            String recordingUuid,
            String state,
            String status,
            String schedStatus,
            String title,
            String subtitle,
            String summary,
            String description,
            String channelName,
            long startEpochSeconds,
            long stopEpochSeconds,
            long startRealEpochSeconds,
            long stopRealEpochSeconds,
            long durationSeconds,
            long fileSizeBytes,
            long errorCount,
            long dataErrorCount,
            boolean fileRemoved,
            boolean playbackAvailable
    ) {
        this.recordingUuid = clean(recordingUuid);
        this.state = clean(state);
        this.status = clean(status);
        this.schedStatus = clean(schedStatus);
        this.title = clean(title);
        this.subtitle = clean(subtitle);
        this.summary = clean(summary);
        this.description = clean(description);
        this.channelName = clean(channelName);
        this.startEpochSeconds = Math.max(0, startEpochSeconds);
        this.stopEpochSeconds = Math.max(0, stopEpochSeconds);
        this.startRealEpochSeconds = Math.max(0, startRealEpochSeconds);
        this.stopRealEpochSeconds = Math.max(0, stopRealEpochSeconds);
        this.durationSeconds = Math.max(0, durationSeconds);
        this.fileSizeBytes = Math.max(0, fileSizeBytes);
        this.errorCount = Math.max(0, errorCount);
        this.dataErrorCount = Math.max(0, dataErrorCount);
        this.fileRemoved = fileRemoved;
        this.playbackAvailable = playbackAvailable;
    }

    public static DvrRecording fromJson(JSONObject object) {
        if (object == null) return null;
        String uuid = clean(object.optString("recording_uuid", ""));
        // The whole trimmed id must be exactly 32 hex digits, so a 36-character form with hyphens,
        // or an empty id, returns null. Callers such as DvrInventory.parseRecordings then skip the
        // entry.
        if (!uuid.matches("^[0-9a-fA-F]{32}$")) return null;
        // Lowercasing the id makes ids that differ only in letter case compare equal.
        return new DvrRecording(
                uuid.toLowerCase(),
                object.optString("state", ""),
                object.optString("status", ""),
                object.optString("sched_status", ""),
                object.optString("title", ""),
                object.optString("subtitle", ""),
                object.optString("summary", ""),
                object.optString("description", ""),
                object.optString("channel_name", ""),
                safeLong(object.opt("start")),
                safeLong(object.opt("stop")),
                safeLong(object.opt("start_real")),
                safeLong(object.opt("stop_real")),
                safeLong(object.opt("duration")),
                safeLong(object.opt("filesize")),
                safeLong(object.opt("error_count")),
                safeLong(object.opt("data_error_count")),
                object.optBoolean("file_removed", false),
                object.optBoolean("playback_available", false)
        );
    }

    /**
     * Numbers are truncated toward zero, so 12.9 gives 12. Text is trimmed and parsed, so " 42 "
     * gives 42. Null, JSON null, booleans, decimal text such as "12.5" and other unparsable text
     * give 0.
     */
    private static long safeLong(Object value) {
        if (value instanceof Number number) return number.longValue();
        if (value == null) return 0;
        try {
            return Long.parseLong(String.valueOf(value).trim());
        } catch (Exception ignored) {
            return 0;
        }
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
