/*
 * Turns the JSON report of a DVR cancel into an immutable value and judges whether it may be
 * displayed. fromJson reads the flat fields with fallbacks that read as "not done" and collapses
 * the nested guardrails object into the single guardrailsVerified flag. It then hands everything
 * to the constructor, which trims every string through clean. safeForDisplay combines the schema
 * tag, the target kind and that flag.
 */
package org.soldetor.player.model;

import org.json.JSONObject;

public final class DvrCancelResult {
    /**
     * Exact tag that schema must equal, after trimming, for safeForDisplay to pass; the comparison
     * is case-sensitive.
     */
    public static final String SCHEMA = "soldetor.dvr_cancel.v1";

    public final String schema;
    public final boolean ok;
    public final boolean cancelled;
    public final String targetType;
    public final boolean targetRevalidated;
    public final boolean mutationAttempted;
    public final boolean verificationPerformed;
    public final String errorCode;
    public final String errorMessage;
    /**
     * Not read from JSON directly; it is the summary that fromJson computes from the guardrails
     * object.
     */
    public final boolean guardrailsVerified;

    public DvrCancelResult(
        String schema,
        boolean ok,
        boolean cancelled,
        String targetType,
        boolean targetRevalidated,
        boolean mutationAttempted,
        boolean verificationPerformed,
        String errorCode,
        String errorMessage,
        boolean guardrailsVerified
    ) {
        this.schema = clean(schema);
        this.ok = ok;
        this.cancelled = cancelled;
        this.targetType = clean(targetType);
        this.targetRevalidated = targetRevalidated;
        this.mutationAttempted = mutationAttempted;
        this.verificationPerformed = verificationPerformed;
        this.errorCode = clean(errorCode);
        this.errorMessage = clean(errorMessage);
        this.guardrailsVerified = guardrailsVerified;
    }

    /**
     * Checks the shape of the report, not its outcome: a result with ok or cancelled false still
     * passes when the schema matches, targetType is exactly "event" or "recording"
     * (case-sensitive), and the guardrails held.
     */
    public boolean safeForDisplay() {
        return SCHEMA.equals(schema)
            && ("event".equals(targetType) || "recording".equals(targetType))
            && guardrailsVerified;
    }

    public static DvrCancelResult fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        final JSONObject guardrails = json.optJSONObject("guardrails");
        // Each key must both exist and carry its required value. The has checks stop a missing key
        // from passing, and each fallback is the failing value, so a key holding a non-boolean
        // also fails. For example, "recording_file_removed": "no" yields the fallback true, which
        // is negated to false.
        final boolean verified = guardrails != null
            && guardrails.has("scheduled_only")
            && guardrails.has("active_recording_stop_allowed")
            && guardrails.has("finished_recording_remove_allowed")
            && guardrails.has("recording_file_removed")
            && guardrails.has("recording_uuid_exposed")
            && guardrails.has("tvheadend_url_exposed")
            && guardrails.has("tvheadend_credentials_exposed")
            && guardrails.optBoolean("scheduled_only", false)
            && !guardrails.optBoolean("active_recording_stop_allowed", true)
            && !guardrails.optBoolean("finished_recording_remove_allowed", true)
            && !guardrails.optBoolean("recording_file_removed", true)
            && !guardrails.optBoolean("recording_uuid_exposed", true)
            && !guardrails.optBoolean("tvheadend_url_exposed", true)
            && !guardrails.optBoolean("tvheadend_credentials_exposed", true);

        // Missing flags fall back to false and missing strings to empty, so an absent field reads
        // as a step that did not happen.
        return new DvrCancelResult(
            json.optString("schema", ""),
            json.optBoolean("ok", false),
            json.optBoolean("cancelled", false),
            json.optString("target_type", ""),
            json.optBoolean("target_revalidated", false),
            json.optBoolean("mutation_attempted", false),
            json.optBoolean("verification_performed", false),
            json.optString("error_code", ""),
            json.optString("error_message", ""),
            verified
        );
    }

    /**
     * Maps null to empty and trims the rest; text spelled "null" in any case also becomes empty,
     * so "  NULL " and a missing field both end as "".
     */
    private static String clean(String value) {
        if (value == null) {
            return "";
        }
        final String clean = value.trim();
        return "null".equalsIgnoreCase(clean) ? "" : clean;
    }
}
