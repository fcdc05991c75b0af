/*
 * Reads the result document of a one-off DVR scheduling operation together with the guardrail
 * flags sent with it. fromJson checks the guardrails once and stores the outcome, and the
 * constructor cleans the schema and error strings. safeForDisplay requires both the expected
 * schema and a verified guardrail set.
 */
package org.soldetor.player.model;

import org.json.JSONObject;

public final class DvrScheduleResult {
    /**
     * safeForDisplay rejects any other schema string, including the empty one from a missing key.
     */
    public static final String SCHEMA = "soldetor.dvr_schedule.v1";

    public final String schema;
    public final boolean ok;
    public final boolean scheduled;
    public final boolean alreadyScheduled;
    public final boolean eventRevalidated;
    public final boolean configSelected;
    public final boolean mutationAttempted;
    public final boolean verificationPerformed;
    public final String errorCode;
    public final String errorMessage;
    public final boolean guardrailsVerified;

    public DvrScheduleResult(
            String schema,
            boolean ok,
            boolean scheduled,
            boolean alreadyScheduled,
            boolean eventRevalidated,
            boolean configSelected,
            boolean mutationAttempted,
            boolean verificationPerformed,
            String errorCode,
            String errorMessage,
            boolean guardrailsVerified
    ) {
        this.schema = clean(schema);
        this.ok = ok;
        this.scheduled = scheduled;
        this.alreadyScheduled = alreadyScheduled;
        this.eventRevalidated = eventRevalidated;
        this.configSelected = configSelected;
        this.mutationAttempted = mutationAttempted;
        this.verificationPerformed = verificationPerformed;
        this.errorCode = clean(errorCode);
        this.errorMessage = clean(errorMessage);
        this.guardrailsVerified = guardrailsVerified;
    }

    /**
     * ok, scheduled and the other outcome flags are not consulted, so a failed scheduling result
     * can still pass.
     */
    public boolean safeForDisplay() {
        return SCHEMA.equals(this.schema) && this.guardrailsVerified;
    }

    public static DvrScheduleResult fromJson(JSONObject root) {
        if (root == null) return null;
        JSONObject guardrails = root.optJSONObject("guardrails");
        // All seven keys must be present, with one_off_event_only read as true and the other six
        // as false. A value that can't be read as a boolean takes the default, which fails the
        // check. For example, manual_timer_created true alone makes the result false even if
        // everything else passes.
        boolean guardrailsVerified = guardrails != null
                && guardrails.has("one_off_event_only")
                && guardrails.has("series_rule_created")
                && guardrails.has("manual_timer_created")
                && guardrails.has("recording_uuid_exposed")
                && guardrails.has("config_uuid_exposed")
                && guardrails.has("tvheadend_url_exposed")
                && guardrails.has("tvheadend_credentials_exposed")
                && guardrails.optBoolean("one_off_event_only", false)
                && !guardrails.optBoolean("series_rule_created", true)
                && !guardrails.optBoolean("manual_timer_created", true)
                && !guardrails.optBoolean("recording_uuid_exposed", true)
                && !guardrails.optBoolean("config_uuid_exposed", true)
                && !guardrails.optBoolean("tvheadend_url_exposed", true)
                && !guardrails.optBoolean("tvheadend_credentials_exposed", true);
        return new DvrScheduleResult(
                root.optString("schema", ""),
                root.optBoolean("ok", false),
                root.optBoolean("scheduled", false),
                root.optBoolean("already_scheduled", false),
                root.optBoolean("event_revalidated", false),
                root.optBoolean("config_selected", false),
                root.optBoolean("mutation_attempted", false),
                root.optBoolean("verification_performed", false),
                root.optString("error_code", ""),
                root.optString("error_message", ""),
                guardrailsVerified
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
