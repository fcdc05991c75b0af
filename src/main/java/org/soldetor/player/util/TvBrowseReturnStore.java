/*
 * Keeps two independent records in one private preferences file: a pending return target (state
 * code, state name, channel id) and a snapshot of one state's channel list and favorite keys
 * stored as JSON. The save methods trim and upper-case the state code, and the load methods
 * normalize it the same way, so lookups ignore case and surrounding spaces. A pending return is
 * written with savePendingReturn, read with loadPendingReturn and checked with
 * PendingReturn.isUsable, then dropped with clearPendingReturn. A snapshot written by saveSnapshot
 * is returned by loadSnapshot only for the same state code.
 */
package org.soldetor.player.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.soldetor.player.model.CanonicalChannel;

/**
 * Stores a pending guide-return target and a per-state channel snapshot in
 * shared preferences.
 */
public final class TvBrowseReturnStore {

    /**
     * Both records live in this file under separate keys, so clearing one never touches the other.
     */
    private static final String PREFS = "soldetor_tv_browse_return";

    /**
     * These four keys form the pending return; clearPendingReturn resets the flag to false and
     * removes the other three.
     */
    private static final String KEY_RETURN_PENDING = "return_pending";
    private static final String KEY_RETURN_STATE_CODE = "return_state_code";
    private static final String KEY_RETURN_STATE_NAME = "return_state_name";
    private static final String KEY_RETURN_CANONICAL_ID = "return_canonical_channel_id";

    /**
     * Only one snapshot exists at a time: saving for another state overwrites these keys.
     */
    private static final String KEY_SNAPSHOT_STATE_CODE = "snapshot_state_code";
    private static final String KEY_SNAPSHOT_STATE_NAME = "snapshot_state_name";
    private static final String KEY_SNAPSHOT_JSON = "snapshot_json";

    private TvBrowseReturnStore() {}

    /**
     * Writes nothing and returns false unless both the trimmed state code and channel id are
     * non-empty; the name may be blank. For example, " ca " is stored as "CA". Returns true only
     * when the commit succeeds.
     */
    public static boolean savePendingReturn(
            Context context,
            String stateCode,
            String stateName,
            String canonicalChannelId
    ) {
        if (context == null) return false;

        String state = clean(stateCode).toUpperCase(Locale.US);
        String canonical = clean(canonicalChannelId);
        if (state.isEmpty() || canonical.isEmpty()) return false;

        // commit() writes synchronously, so the flag is stored before this returns.
        return prefs(context).edit()
                .putBoolean(KEY_RETURN_PENDING, true)
                .putString(KEY_RETURN_STATE_CODE, state)
                .putString(KEY_RETURN_STATE_NAME, clean(stateName))
                .putString(KEY_RETURN_CANONICAL_ID, canonical)
                .commit();
    }

    /**
     * Values are returned as stored; PendingReturn's constructor trims and upper-cases them, so
     * callers should test isUsable rather than the pending flag alone.
     */
    public static PendingReturn loadPendingReturn(Context context) {
        if (context == null) {
            // Without a context, the result is a not-pending record whose isUsable is false.
            return new PendingReturn(false, "", "", "");
        }

        SharedPreferences preferences = prefs(context);
        return new PendingReturn(
                preferences.getBoolean(KEY_RETURN_PENDING, false),
                preferences.getString(KEY_RETURN_STATE_CODE, ""),
                preferences.getString(KEY_RETURN_STATE_NAME, ""),
                preferences.getString(KEY_RETURN_CANONICAL_ID, "")
        );
    }

    public static void clearPendingReturn(Context context) {
        if (context == null) return;

        // apply() updates the in-memory preferences at once, so a loadPendingReturn right after
        // this already sees pending as false.
        prefs(context).edit()
                .putBoolean(KEY_RETURN_PENDING, false)
                .remove(KEY_RETURN_STATE_CODE)
                .remove(KEY_RETURN_STATE_NAME)
                .remove(KEY_RETURN_CANONICAL_ID)
                .apply();
    }

    /**
     * Serializes channels, with logo and guide nested, and favorite keys into one JSON string. Any
     * exception is swallowed, and the earlier snapshot stays in place.
     */
    public static void saveSnapshot(
            Context context,
            String stateCode,
            String stateName,
            List<CanonicalChannel> channels,
            Set<String> favoriteKeys
    ) {
        // A null or empty channel list returns early, so it never replaces an existing snapshot.
        if (context == null || channels == null || channels.isEmpty()) return;

        String state = clean(stateCode).toUpperCase(Locale.US);
        if (state.isEmpty()) return;

        try {
            JSONObject root = new JSONObject();
            root.put("version", 1);
            root.put("state_code", state);
            root.put("state_name", clean(stateName));

            JSONArray channelArray = new JSONArray();
            // Null channel entries are skipped, so the stored array can be shorter than the input
            // list.
            for (CanonicalChannel ch : channels) {
                if (ch == null) continue;
                channelArray.put(channelToJson(ch));
            }

            JSONArray favoriteArray = new JSONArray();
            // Favorite keys are trimmed, and blank ones are dropped; a null set stores an empty
            // array.
            if (favoriteKeys != null) {
                for (String key : favoriteKeys) {
                    String cleaned = clean(key);
                    if (!cleaned.isEmpty()) favoriteArray.put(cleaned);
                }
            }

            root.put("channels", channelArray);
            root.put("favorite_keys", favoriteArray);

            // The state code is also kept in its own key, so loadSnapshot can reject a different
            // state before parsing any JSON.
            prefs(context).edit()
                    .putString(KEY_SNAPSHOT_STATE_CODE, state)
                    .putString(KEY_SNAPSHOT_STATE_NAME, clean(stateName))
                    .putString(KEY_SNAPSHOT_JSON, root.toString())
                    .apply();
        } catch (Exception ignored) {
            // Snapshot save failures are ignored.
        }
    }

    /**
     * Returns null when the context is missing, the requested code is blank, the stored state
     * differs, the JSON is absent or unparsable, or no channel decodes.
     */
    public static Snapshot loadSnapshot(Context context, String requestedStateCode) {
        if (context == null) return null;

        String requestedState = clean(requestedStateCode).toUpperCase(Locale.US);
        if (requestedState.isEmpty()) return null;

        SharedPreferences preferences = prefs(context);
        String snapshotState = clean(preferences.getString(KEY_SNAPSHOT_STATE_CODE, ""))
                .toUpperCase(Locale.US);
        // Both sides are trimmed and upper-cased, so a request for "ca" matches a snapshot saved
        // as "CA".
        if (!requestedState.equals(snapshotState)) return null;

        String raw = clean(preferences.getString(KEY_SNAPSHOT_JSON, ""));
        if (raw.isEmpty()) return null;

        try {
            JSONObject root = new JSONObject(raw);
            JSONArray channelArray = root.optJSONArray("channels");
            if (channelArray == null || channelArray.length() == 0) return null;

            List<CanonicalChannel> channels = new ArrayList<>();
            for (int i = 0; i < channelArray.length(); i++) {
                // Malformed or non-object entries come back null from channelFromJson and are
                // skipped instead of failing the whole load.
                CanonicalChannel ch = channelFromJson(channelArray.optJSONObject(i));
                if (ch != null) channels.add(ch);
            }
            // If every entry was dropped, the result is null, never a snapshot with an empty
            // channel list.
            if (channels.isEmpty()) return null;

            Set<String> favorites = new HashSet<>();
            JSONArray favoriteArray = root.optJSONArray("favorite_keys");
            if (favoriteArray != null) {
                for (int i = 0; i < favoriteArray.length(); i++) {
                    String key = clean(favoriteArray.optString(i, ""));
                    if (!key.isEmpty()) favorites.add(key);
                }
            }

            // The name in the JSON wins; the separate name key is used only when the JSON lacks
            // "state_name".
            String stateName = clean(root.optString(
                    "state_name",
                    preferences.getString(KEY_SNAPSHOT_STATE_NAME, "")
            ));

            return new Snapshot(snapshotState, stateName, channels, favorites);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The key names here must match those read in channelFromJson, or the fields will load as
     * their defaults.
     */
    private static JSONObject channelToJson(CanonicalChannel ch) throws Exception {
        JSONObject json = new JSONObject();
        json.put("canonical_channel_id", ch.canonicalChannelId);
        json.put("state_code", ch.stateCode);
        json.put("state_name", ch.stateName);
        json.put("market_id", ch.marketId);
        json.put("market_name", ch.marketName);
        json.put("channel_number", ch.channelNumber);
        json.put("callsign", ch.callsign);
        json.put("network_name", ch.networkName);
        json.put("display_name", ch.displayName);
        json.put("source_count", ch.sourceCount);
        json.put("available_source_count", ch.availableSourceCount);
        json.put("favorite", ch.favorite);
        json.put("logo", logoToJson(ch.logo));
        json.put("guide", guideToJson(ch.guide));
        return json;
    }

    /**
     * Missing keys fall back to empty strings, zero counts and false. If construction throws, the
     * result is null and loadSnapshot skips that channel.
     */
    private static CanonicalChannel channelFromJson(JSONObject json) {
        if (json == null) return null;
        try {
            return new CanonicalChannel(
                    json.optString("canonical_channel_id", ""),
                    json.optString("state_code", ""),
                    json.optString("state_name", ""),
                    json.optString("market_id", ""),
                    json.optString("market_name", ""),
                    json.optString("channel_number", ""),
                    json.optString("callsign", ""),
                    json.optString("network_name", ""),
                    json.optString("display_name", ""),
                    json.optInt("source_count", 0),
                    json.optInt("available_source_count", 0),
                    json.optBoolean("favorite", false),
                    logoFromJson(json.optJSONObject("logo")),
                    guideFromJson(json.optJSONObject("guide"))
            );
        } catch (Exception ignored) {
            return null;
        }
    }

    private static JSONObject logoToJson(CanonicalChannel.LogoInfo logo) throws Exception {
        JSONObject json = new JSONObject();
        // A null logo is written as an empty object. Reading it back builds a LogoInfo from the
        // defaults (resolved false, fallback required true), not LogoInfo.unresolved().
        if (logo == null) return json;
        json.put("resolved", logo.resolved);
        json.put("public_path", logo.publicPath);
        json.put("mime_type", logo.mimeType);
        json.put("width_px", logo.widthPx);
        json.put("height_px", logo.heightPx);
        json.put("match_method", logo.matchMethod);
        json.put("fallback_required", logo.fallbackRequired);
        return json;
    }

    /**
     * Only a missing or non-object "logo" value yields unresolved(). Within an object, an absent
     * "fallback_required" defaults to true.
     */
    private static CanonicalChannel.LogoInfo logoFromJson(JSONObject json) {
        if (json == null) return CanonicalChannel.LogoInfo.unresolved();
        return new CanonicalChannel.LogoInfo(
                json.optBoolean("resolved", false),
                json.optString("public_path", ""),
                json.optString("mime_type", ""),
                json.optInt("width_px", 0),
                json.optInt("height_px", 0),
                json.optString("match_method", ""),
                json.optBoolean("fallback_required", true)
        );
    }

    private static JSONObject guideToJson(CanonicalChannel.GuideInfo guide) throws Exception {
        JSONObject json = new JSONObject();
        // A null guide is written as an empty object. It reads back with status
        // "program_information_unavailable" and with no now or next program.
        if (guide == null) return json;
        json.put("status", guide.status);
        if (guide.now != null) json.put("now", programToJson(guide.now));
        if (guide.next != null) json.put("next", programToJson(guide.next));
        return json;
    }

    private static CanonicalChannel.GuideInfo guideFromJson(JSONObject json) {
        if (json == null) return CanonicalChannel.GuideInfo.unavailable();
        return new CanonicalChannel.GuideInfo(
                json.optString("status", "program_information_unavailable"),
                programFromJson(json.optJSONObject("now")),
                programFromJson(json.optJSONObject("next"))
        );
    }

    /**
     * Season and episode numbers are written only when present, so programFromJson can restore
     * them as null rather than 0.
     */
    private static JSONObject programToJson(CanonicalChannel.ProgramInfo program) throws Exception {
        JSONObject json = new JSONObject();
        json.put("title", program.title);
        json.put("subtitle", program.subtitle);
        json.put("description", program.description);
        json.put("category", program.category);
        if (program.seasonNumber != null) json.put("season_number", program.seasonNumber);
        if (program.episodeNumber != null) json.put("episode_number", program.episodeNumber);
        json.put("episode_title", program.episodeTitle);
        json.put("original_air_date", program.originalAirDate);
        json.put("rating", program.rating);
        json.put("start_utc", program.startUtc);
        json.put("end_utc", program.endUtc);
        return json;
    }

    private static CanonicalChannel.ProgramInfo programFromJson(JSONObject json) {
        if (json == null) return null;
        // Checking both has and isNull keeps an absent or JSON-null number as null. Only a real
        // value reaches optInt.
        Integer season = json.has("season_number") && !json.isNull("season_number")
                ? Integer.valueOf(json.optInt("season_number"))
                : null;
        Integer episode = json.has("episode_number") && !json.isNull("episode_number")
                ? Integer.valueOf(json.optInt("episode_number"))
                : null;
        return new CanonicalChannel.ProgramInfo(
                json.optString("title", ""),
                json.optString("subtitle", ""),
                json.optString("description", ""),
                json.optString("category", ""),
                season,
                episode,
                json.optString("episode_title", ""),
                json.optString("original_air_date", ""),
                json.optString("rating", ""),
                json.optString("start_utc", ""),
                json.optString("end_utc", "")
        );
    }

    /**
     * Uses the application context, so the preferences handle does not hold on to the caller's
     * Activity.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Maps null to "" and trims, so every caller can use isEmpty() as its blank test.
     */
    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Immutable view of the pending return, normalized the same way savePendingReturn normalizes
     * its inputs.
     */
    public static final class PendingReturn {
        public final boolean pending;
        public final String stateCode;
        public final String stateName;
        public final String canonicalChannelId;

        PendingReturn(
                boolean pending,
                String stateCode,
                String stateName,
                String canonicalChannelId
        ) {
            this.pending = pending;
            this.stateCode = clean(stateCode).toUpperCase(Locale.US);
            this.stateName = clean(stateName);
            this.canonicalChannelId = clean(canonicalChannelId);
        }

        /**
         * The state name is optional. For example, pending true with code "CA" and channel id ""
         * is not usable.
         */
        public boolean isUsable() {
            return pending && !stateCode.isEmpty() && !canonicalChannelId.isEmpty();
        }
    }

    /**
     * Decoded snapshot. Its fields are non-null, and its state code is upper-cased.
     */
    public static final class Snapshot {
        public final String stateCode;
        public final String stateName;
        public final List<CanonicalChannel> channels;
        public final Set<String> favoriteKeys;

        Snapshot(
                String stateCode,
                String stateName,
                List<CanonicalChannel> channels,
                Set<String> favoriteKeys
        ) {
            this.stateCode = clean(stateCode).toUpperCase(Locale.US);
            this.stateName = clean(stateName);
            // Null collections become empty ones, so callers can iterate without null checks.
            this.channels = channels == null ? new ArrayList<CanonicalChannel>() : channels;
            this.favoriteKeys = favoriteKeys == null ? new HashSet<String>() : favoriteKeys;
        }
    }
}
