/*
 * Turns the JSON report of a DVR delete into an immutable value and decides whether it may be
 * displayed. fromJson reads the flat fields with fallbacks that mean "not done" and folds the
 * nested guardrails object into the single guardrailsVerified flag. It passes everything to the
 * constructor, which trims the strings through clean. safeForDisplay then requires the schema tag,
 * the three progress flags and that guardrail flag together.
 */
package org.soldetor.player.model;

import org.json.JSONObject;

public final class DvrDeleteResult {
    /**
     * Exact tag that schema must equal after trimming; the comparison is case-sensitive.
     */
    public static final String SCHEMA = "soldetor.dvr_delete.v1";

    public final String schema;
    public final boolean ok;
    public final boolean deleted;
    public final boolean targetRevalidated;
    public final boolean mutationAttempted;
    public final boolean verificationPerformed;
    public final String errorCode;
    public final String errorMessage;
    public final boolean guardrailsVerified;

    public DvrDeleteResult(
        String schema,
        boolean ok,
        boolean deleted,
        boolean targetRevalidated,
        boolean mutationAttempted,
        boolean verificationPerformed,
        String errorCode,
        String errorMessage,
        boolean guardrailsVerified
    ) {
        this.schema = clean(schema);
        this.ok = ok;
        this.deleted = deleted;
        this.targetRevalidated = targetRevalidated;
        this.mutationAttempted = mutationAttempted;
        this.verificationPerformed = verificationPerformed;
        this.errorCode = clean(errorCode);
        this.errorMessage = clean(errorMessage);
        this.guardrailsVerified = guardrailsVerified;
    }

    /**
     * Checks that the delete ran through its steps, not that it succeeded. ok and deleted are not
     * consulted, so a report of a failed delete still passes when revalidation, the attempt,
     * verification and the guardrails all hold.
     */
    public boolean safeForDisplay() {
        return SCHEMA.equals(schema)
            && targetRevalidated
            && mutationAttempted
            && verificationPerformed
            && guardrailsVerified;
    }

    public static DvrDeleteResult fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        final JSONObject guardrails = json.optJSONObject("guardrails");
        // All nine keys must be present, and each must hold its required value. The has checks
        // keep a missing key from slipping through, and every fallback is the failing value, so a
        // non-boolean fails too. For example, "confirmation_required": "yes" reads as the fallback
        // false.
        final boolean verified = guardrails != null
            && guardrails.has("finished_only")
            && guardrails.has("active_recording_stop_allowed")
            && guardrails.has("scheduled_recording_cancel_allowed")
            && guardrails.has("recording_file_remove_allowed")
            && guardrails.has("confirmation_required")
            && guardrails.has("recording_uuid_exposed")
            && guardrails.has("filename_exposed")
            && guardrails.has("tvheadend_url_exposed")
            && guardrails.has("tvheadend_credentials_exposed")
            && guardrails.optBoolean("finished_only", false)
            && !guardrails.optBoolean("active_recording_stop_allowed", true)
            && !guardrails.optBoolean("scheduled_recording_cancel_allowed", true)
            && guardrails.optBoolean("recording_file_remove_allowed", false)
            && guardrails.optBoolean("confirmation_required", false)
            && !guardrails.optBoolean("recording_uuid_exposed", true)
            && !guardrails.optBoolean("filename_exposed", true)
            && !guardrails.optBoolean("tvheadend_url_exposed", true)
            && !guardrails.optBoolean("tvheadend_credentials_exposed", true);

        // Absent flags become false and absent strings empty, so a sparse report cannot pass
        // safeForDisplay.
        return new DvrDeleteResult(
            json.optString("schema", ""),
            json.optBoolean("ok", false),
            json.optBoolean("deleted", false),
            json.optBoolean("target_revalidated", false),
            json.optBoolean("mutation_attempted", false),
            json.optBoolean("verification_performed", false),
            json.optString("error_code", ""),
            json.optString("error_message", ""),
            verified
        );
    }

    /**
     * Null becomes empty and the text is trimmed; "null" in any case counts as missing.
     */
    private static String clean(String value) {
        if (value == null) {
            return "";
        }
        final String clean = value.trim();
        return "null".equalsIgnoreCase(clean) ? "" : clean;
    }
}
