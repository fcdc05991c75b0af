/*
 * Unit tests for the DVR model parsers. Each test builds an org.json payload and passes it through
 * DvrGuide.fromJson, DvrInventory.fromJson or DvrRecording.fromJson, then checks safeForDisplay or
 * which parsed recordings survive. The builders produce a valid baseline that each assertion
 * changes in exactly one place, so every failing case isolates one rule.
 */
package org.soldetor.player.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class DvrModelsTest {

    /**
     * Baseline guide guardrails have read_only true and every other flag false; the tests flip or
     * remove one key to show each must be present with exactly this value.
     */
    private static JSONObject guideGuardrails() throws Exception {
        return new JSONObject()
                .put("read_only", true)
                .put("persistent_server_cache_required", false)
                .put("tvheadend_url_exposed", false)
                .put("tvheadend_credentials_exposed", false)
                .put("recording_uuid_exposed", false);
    }

    /**
     * Wraps the guardrails in a guide root with the expected schema, ok true and a 24-hour window
     * whose start and stop are chosen per case.
     */
    private static JSONObject guide(long start, long stop, JSONObject guardrails) throws Exception {
        return new JSONObject()
                .put("schema", DvrGuide.SCHEMA)
                .put("ok", true)
                .put("window", new JSONObject().put("hours", 24).put("start", start).put("stop", stop))
                .put("guardrails", guardrails);
    }

    @Test
    public void guideIsSafeOnlyWithSchemaGuardrailsAndADayWindow() throws Exception {
        // Stop minus start is 86,400, which is 24 hours counted in seconds, so this baseline is
        // expected to pass; the next line adds one second and is expected to fail.
        assertTrue(DvrGuide.fromJson(guide(1_000L, 87_400L, guideGuardrails())).safeForDisplay());
        assertFalse(DvrGuide.fromJson(guide(1_000L, 87_401L, guideGuardrails())).safeForDisplay());
        assertFalse(DvrGuide.fromJson(guide(1_000L, 87_400L, guideGuardrails().put("tvheadend_url_exposed", true))).safeForDisplay());
        // A removed key counts as unsafe rather than defaulting to false.
        JSONObject missingKey = guideGuardrails();
        missingKey.remove("recording_uuid_exposed");
        assertFalse(DvrGuide.fromJson(guide(1_000L, 87_400L, missingKey)).safeForDisplay());
        // Any schema other than DvrGuide.SCHEMA is rejected even when the guardrails are all
        // correct.
        assertFalse(DvrGuide.fromJson(guide(1_000L, 87_400L, guideGuardrails()).put("schema", "soldetor.dvr_epg.v2")).safeForDisplay());
    }

    private static JSONObject inventory(JSONObject guardrails) throws Exception {
        return new JSONObject()
                .put("schema", DvrInventory.SCHEMA)
                .put("ok", true)
                .put("guardrails", guardrails);
    }

    private static JSONObject inventoryGuardrails() throws Exception {
        return new JSONObject()
                .put("filename_exposed", false)
                .put("tvheadend_url_exposed", false)
                .put("tvheadend_credentials_exposed", false);
    }

    @Test
    public void inventoryIsSafeOnlyWithEveryGuardrailKeyFalse() throws Exception {
        assertTrue(DvrInventory.fromJson(inventory(inventoryGuardrails())).safeForDisplay());
        assertFalse(DvrInventory.fromJson(inventory(inventoryGuardrails().put("filename_exposed", true))).safeForDisplay());
        assertFalse(DvrInventory.fromJson(inventory(inventoryGuardrails()).put("schema", "other")).safeForDisplay());
        // A storage block needs its own path guardrail.
        JSONObject storage = new JSONObject().put("available", true).put("total_bytes", 100);
        assertFalse(DvrInventory.fromJson(inventory(inventoryGuardrails()).put("recording_storage", storage)).safeForDisplay());
        // Adding recording_storage_path_exposed false to the guardrails makes the same storage
        // block acceptable.
        assertTrue(DvrInventory.fromJson(inventory(inventoryGuardrails().put("recording_storage_path_exposed", false))
                .put("recording_storage", storage)).safeForDisplay());
    }

    @Test
    public void recordingWithABadUuidIsDropped() throws Exception {
        // Thirty-two hex digits in mixed case; the parser is expected to trim the surrounding
        // spaces and keep the lowercase form.
        String good = "0123456789abcdef0123456789ABCDEF";
        assertEquals(good.toLowerCase(), DvrRecording.fromJson(new JSONObject().put("recording_uuid", " " + good + " ")).recordingUuid);
        // Sixteen hex digits are too short, so the whole recording parses to null; replacing F
        // with g keeps the length but adds a non-hex digit, which is also null.
        assertNull(DvrRecording.fromJson(new JSONObject().put("recording_uuid", "0123456789abcdef")));
        assertNull(DvrRecording.fromJson(new JSONObject().put("recording_uuid", good.replace('F', 'g'))));

        // Inside the finished list, a recording that fails the UUID check is dropped while its
        // valid neighbour is kept in place.
        JSONObject root = inventory(inventoryGuardrails()).put("finished", new JSONArray()
                .put(new JSONObject().put("recording_uuid", good).put("title", "Kept"))
                .put(new JSONObject().put("recording_uuid", "not-a-uuid").put("title", "Dropped")));
        DvrInventory parsed = DvrInventory.fromJson(root);
        assertEquals(1, parsed.finished.size());
        assertEquals("Kept", parsed.finished.get(0).title);
    }
}
