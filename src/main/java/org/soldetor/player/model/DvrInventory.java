/*
 * Turns a JSON inventory document into an immutable snapshot of a DVR's recordings and recording
 * storage. fromJson reads the counts, recording_storage and guardrails objects and four recording
 * arrays, then passes everything to the constructor, which trims strings, clamps numbers and
 * freezes the lists. It builds each array through parseRecordings and DvrRecording.fromJson. The
 * guardrail flags are checked once during parsing, and the result is stored as guardrailsVerified,
 * which safeForDisplay combines with a schema check.
 */
package org.soldetor.player.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DvrInventory {
    /**
     * Exact schema string that safeForDisplay requires; any other value, including the empty one
     * left by a missing key, fails that check.
     */
    public static final String SCHEMA = "soldetor.dvr_inventory.v1";

    public final String schema;
    public final String generatedAtUtc;
    public final boolean ok;
    public final boolean partial;
    public final int recordingNowCount;
    public final int scheduledCount;
    public final int finishedCount;
    public final int failedCount;
    /**
     * Taken from counts.returned_total as reported; it is not recomputed from the sizes of the
     * four lists.
     */
    public final int returnedTotal;
    public final boolean recordingStorageAvailable;
    public final long recordingStorageTotalBytes;
    public final long recordingStorageFreeBytes;
    public final double recordingStorageFreePercent;
    public final boolean recordingStorageMultipleFilesystems;
    public final List<DvrRecording> recordingNow;
    public final List<DvrRecording> scheduled;
    public final List<DvrRecording> finished;
    public final List<DvrRecording> failed;
    public final boolean guardrailsVerified;

    /**
     * List.copyOf throws NullPointerException on a null element, so callers must pass lists
     * without nulls; parseRecordings never adds one.
     */
    public DvrInventory(
            String schema,
            String generatedAtUtc,
            boolean ok,
            boolean partial,
            int recordingNowCount,
            int scheduledCount,
            int finishedCount,
            int failedCount,
            int returnedTotal,
            boolean recordingStorageAvailable,
            long recordingStorageTotalBytes,
            long recordingStorageFreeBytes,
            double recordingStorageFreePercent,
            boolean recordingStorageMultipleFilesystems,
            List<DvrRecording> recordingNow,
            List<DvrRecording> scheduled,
            List<DvrRecording> finished,
            List<DvrRecording> failed,
            boolean guardrailsVerified
    ) {
        this.schema = clean(schema);
        this.generatedAtUtc = clean(generatedAtUtc);
        this.ok = ok;
        this.partial = partial;
        this.recordingNowCount = Math.max(0, recordingNowCount);
        this.scheduledCount = Math.max(0, scheduledCount);
        this.finishedCount = Math.max(0, finishedCount);
        this.failedCount = Math.max(0, failedCount);
        this.returnedTotal = Math.max(0, returnedTotal);
        this.recordingStorageAvailable = recordingStorageAvailable;
        this.recordingStorageTotalBytes = Math.max(0, recordingStorageTotalBytes);
        this.recordingStorageFreeBytes = Math.max(0, recordingStorageFreeBytes);
        // Clamps into 0 to 100, so 130.0 becomes 100.0 and -4.5 becomes 0.0.
        this.recordingStorageFreePercent = Math.max(0, Math.min(100, recordingStorageFreePercent));
        this.recordingStorageMultipleFilesystems = recordingStorageMultipleFilesystems;
        this.recordingNow = recordingNow == null ? Collections.emptyList() : List.copyOf(recordingNow);
        this.scheduled = scheduled == null ? Collections.emptyList() : List.copyOf(scheduled);
        this.finished = finished == null ? Collections.emptyList() : List.copyOf(finished);
        this.failed = failed == null ? Collections.emptyList() : List.copyOf(failed);
        this.guardrailsVerified = guardrailsVerified;
    }

    /**
     * Only the schema and the guardrail result decide this; ok and partial are not consulted, so
     * an inventory with ok false can still pass.
     */
    public boolean safeForDisplay() {
        return SCHEMA.equals(this.schema) && this.guardrailsVerified;
    }

    public static DvrInventory fromJson(JSONObject root) {
        if (root == null) return null;
        JSONObject counts = root.optJSONObject("counts");
        JSONObject storage = root.optJSONObject("recording_storage");
        JSONObject guardrails = root.optJSONObject("guardrails");
        // With no recording_storage object this passes. Otherwise guardrails must hold
        // recording_storage_path_exposed read as false, and the default true makes a missing or
        // non-boolean value fail.
        boolean storagePrivacyVerified = storage == null
                || (guardrails != null
                && guardrails.has("recording_storage_path_exposed")
                && !guardrails.optBoolean("recording_storage_path_exposed", true));
        // All three exposure flags must be present and read as false, and storage privacy must
        // hold. For example, if tvheadend_credentials_exposed is absent, the result is false even
        // when the other two are false.
        boolean guardrailsVerified = guardrails != null
                && guardrails.has("filename_exposed")
                && guardrails.has("tvheadend_url_exposed")
                && guardrails.has("tvheadend_credentials_exposed")
                && !guardrails.optBoolean("filename_exposed", true)
                && !guardrails.optBoolean("tvheadend_url_exposed", true)
                && !guardrails.optBoolean("tvheadend_credentials_exposed", true)
                && storagePrivacyVerified;
        // A missing counts or recording_storage object leaves its fields at 0 or false instead of
        // failing the parse.
        return new DvrInventory(
                root.optString("schema", ""),
                root.optString("generated_at_utc", ""),
                root.optBoolean("ok", false),
                root.optBoolean("partial", false),
                counts == null ? 0 : counts.optInt("recording_now", 0),
                counts == null ? 0 : counts.optInt("scheduled", 0),
                counts == null ? 0 : counts.optInt("finished", 0),
                counts == null ? 0 : counts.optInt("failed", 0),
                counts == null ? 0 : counts.optInt("returned_total", 0),
                storage != null && storage.optBoolean("available", false),
                storage == null ? 0 : Math.max(0, storage.optLong("total_bytes", 0)),
                storage == null ? 0 : Math.max(0, storage.optLong("free_bytes", 0)),
                storage == null ? 0 : storage.optDouble("free_percent", 0),
                storage != null && storage.optBoolean("multiple_filesystems", false),
                parseRecordings(root.optJSONArray("recording_now")),
                parseRecordings(root.optJSONArray("scheduled")),
                parseRecordings(root.optJSONArray("finished")),
                parseRecordings(root.optJSONArray("failed")),
                guardrailsVerified
        );
    }

    /**
     * Returns an empty list when the array is absent. Entries that are not JSON objects, or that
     * DvrRecording.fromJson rejects, are dropped, so a three-entry array with one bad id yields
     * two recordings.
     */
    private static List<DvrRecording> parseRecordings(JSONArray array) {
        List<DvrRecording> result = new ArrayList<>();
        if (array == null) return result;
        for (int i = 0; i < array.length(); i++) {
            DvrRecording item = DvrRecording.fromJson(array.optJSONObject(i));
            if (item != null) result.add(item);
        }
        return result;
    }

    /**
     * Trims and maps null or the word null in any letter case to an empty string, so " NULL "
     * becomes "".
     */
    private static String clean(String value) {
        if (value == null) return "";
        String clean = value.trim();
        return "null".equalsIgnoreCase(clean) ? "" : clean;
    }
}
