/*
 * Parses a JSON guide payload into an immutable snapshot. fromJson reads the window, counts,
 * errors, channels and events sections, drops channel and event entries that fail their identifier
 * or time checks, and derives a guardrail flag from five required booleans. The constructor clamps
 * negative numbers to zero, copies the lists and builds a per-channel index of events sorted by
 * start time, which eventsForChannel reads. safeForDisplay folds the schema, ok and guardrail
 * flags and the window bounds into one yes/no check.
 */
package org.soldetor.player.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Validated DVR guide parsed from a JSON response, with events grouped per channel.
 */
public final class DvrGuide {

    /**
     * safeForDisplay requires exactly this string, so any other schema fails that check, including
     * the empty string fromJson substitutes for a missing key.
     */
    public static final String SCHEMA = "soldetor.dvr_epg.v1";

    public final String schema;
    public final String generatedAtUtc;
    public final boolean ok;
    public final int windowHours;
    public final long windowStartEpochSeconds;
    public final long windowStopEpochSeconds;
    public final int tvheadendReportedTotal;
    public final int tvheadendRowsRetrieved;
    public final int eventsInWindow;
    public final int channelsTotal;
    public final int channelsWithEpg;
    public final int channelsWithoutEpg;
    public final List<String> errors;
    public final List<Channel> channels;
    public final List<Event> events;
    public final boolean guardrailsVerified;

    /**
     * Keyed by lowercase channel UUID; each list is unmodifiable and in ascending start order, so
     * callers of eventsForChannel need not sort.
     */
    private final Map<String, List<Event>> eventsByChannel;

    public DvrGuide(
            String schema,
            String generatedAtUtc,
            boolean ok,
            int windowHours,
            long windowStartEpochSeconds,
            long windowStopEpochSeconds,
            int tvheadendReportedTotal,
            int tvheadendRowsRetrieved,
            int eventsInWindow,
            int channelsTotal,
            int channelsWithEpg,
            int channelsWithoutEpg,
            List<String> errors,
            List<Channel> channels,
            List<Event> events,
            boolean guardrailsVerified) {
        // Numbers are clamped rather than rejected, so a count of -5 is stored as 0.
        this.schema = clean(schema);
        this.generatedAtUtc = clean(generatedAtUtc);
        this.ok = ok;
        this.windowHours = Math.max(0, windowHours);
        this.windowStartEpochSeconds = Math.max(0L, windowStartEpochSeconds);
        this.windowStopEpochSeconds = Math.max(0L, windowStopEpochSeconds);
        this.tvheadendReportedTotal = Math.max(0, tvheadendReportedTotal);
        this.tvheadendRowsRetrieved = Math.max(0, tvheadendRowsRetrieved);
        this.eventsInWindow = Math.max(0, eventsInWindow);
        this.channelsTotal = Math.max(0, channelsTotal);
        this.channelsWithEpg = Math.max(0, channelsWithEpg);
        this.channelsWithoutEpg = Math.max(0, channelsWithoutEpg);
        // List.copyOf throws on null elements; the parse helpers only add non-null entries, so
        // input from fromJson never trips it.
        this.errors = errors == null ? Collections.emptyList() : List.copyOf(errors);
        this.channels = channels == null ? Collections.emptyList() : List.copyOf(channels);
        this.events = events == null ? Collections.emptyList() : List.copyOf(events);
        this.guardrailsVerified = guardrailsVerified;

        // Grouping uses the already-lowercased channelUuid; List.sort is stable, so two events
        // starting in the same second keep their input order.
        final Map<String, List<Event>> grouped = new HashMap<>();
        for (final Event event : this.events) {
            grouped.computeIfAbsent(event.channelUuid, ignored -> new ArrayList<>()).add(event);
        }
        for (final List<Event> channelEvents : grouped.values()) {
            channelEvents.sort((left, right) -> Long.compare(left.startEpochSeconds, right.startEpochSeconds));
        }
        // Each group is copied to an unmodifiable list before the map is frozen, so neither the
        // map nor any returned list can be changed by callers.
        final Map<String, List<Event>> immutable = new HashMap<>();
        for (final Map.Entry<String, List<Event>> entry : grouped.entrySet()) {
            immutable.put(entry.getKey(), List.copyOf(entry.getValue()));
        }
        this.eventsByChannel = Map.copyOf(immutable);
    }

    /**
     * Example: hours 1, start 1,700,000,000 and stop 1,700,003,600 passes, while a stop 90,000
     * seconds after start fails the 86,400-second cap.
     */
    public boolean safeForDisplay() {
        return SCHEMA.equals(schema)
                && ok
                && guardrailsVerified
                && windowHours >= 1
                && windowHours <= 24
                && windowStartEpochSeconds > 0L
                && windowStopEpochSeconds > windowStartEpochSeconds
                && windowStopEpochSeconds - windowStartEpochSeconds <= 86_400L;
    }

    /**
     * The key is trimmed and lowercased as Event does, so an uppercase or padded UUID still finds
     * its events; an unknown UUID yields an empty list rather than null.
     */
    public List<Event> eventsForChannel(final String channelUuid) {
        final String key = clean(channelUuid).toLowerCase();
        return eventsByChannel.getOrDefault(key, Collections.emptyList());
    }

    /**
     * Returns null only for a null argument; missing sections fall back to empty strings, zeros
     * and false, so a payload without schema, window or guardrails gives a guide whose
     * safeForDisplay is false.
     */
    public static DvrGuide fromJson(final JSONObject json) {
        if (json == null) return null;
        final JSONObject window = json.optJSONObject("window");
        final JSONObject counts = json.optJSONObject("counts");
        final JSONObject guardrails = json.optJSONObject("guardrails");
        // Every key must be present, and each optBoolean default is the failing value, so a
        // missing or non-boolean entry leaves verified false.
        final boolean verified = guardrails != null
                && guardrails.has("read_only")
                && guardrails.has("persistent_server_cache_required")
                && guardrails.has("tvheadend_url_exposed")
                && guardrails.has("tvheadend_credentials_exposed")
                && guardrails.has("recording_uuid_exposed")
                && guardrails.optBoolean("read_only", false)
                && !guardrails.optBoolean("persistent_server_cache_required", true)
                && !guardrails.optBoolean("tvheadend_url_exposed", true)
                && !guardrails.optBoolean("tvheadend_credentials_exposed", true)
                && !guardrails.optBoolean("recording_uuid_exposed", true);
        return new DvrGuide(
                json.optString("schema", ""),
                json.optString("generated_at_utc", ""),
                json.optBoolean("ok", false),
                window == null ? 0 : window.optInt("hours", 0),
                window == null ? 0L : safeLong(window.opt("start")),
                window == null ? 0L : safeLong(window.opt("stop")),
                counts == null ? 0 : counts.optInt("tvheadend_reported_total", 0),
                counts == null ? 0 : counts.optInt("tvheadend_rows_retrieved", 0),
                counts == null ? 0 : counts.optInt("events_in_window", 0),
                counts == null ? 0 : counts.optInt("channels_total", 0),
                counts == null ? 0 : counts.optInt("channels_with_epg", 0),
                counts == null ? 0 : counts.optInt("channels_without_epg", 0),
                parseStrings(json.optJSONArray("errors")),
                parseChannels(json.optJSONArray("channels")),
                parseEvents(json.optJSONArray("events")),
                verified);
    }

    private static List<Channel> parseChannels(final JSONArray array) {
        final List<Channel> result = new ArrayList<>();
        if (array == null) return result;
        // Non-object entries and those Channel.fromJson rejects both come back null and are
        // skipped, so the result can be shorter than the array.
        for (int i = 0; i < array.length(); i++) {
            final Channel channel = Channel.fromJson(array.optJSONObject(i));
            if (channel != null) result.add(channel);
        }
        return result;
    }

    private static List<Event> parseEvents(final JSONArray array) {
        final List<Event> result = new ArrayList<>();
        if (array == null) return result;
        // Skips nulls the same way, using Event.fromJson's checks.
        for (int i = 0; i < array.length(); i++) {
            final Event event = Event.fromJson(array.optJSONObject(i));
            if (event != null) result.add(event);
        }
        return result;
    }

    private static List<String> parseStrings(final JSONArray array) {
        final List<String> result = new ArrayList<>();
        if (array == null) return result;
        for (int i = 0; i < array.length(); i++) {
            // Whitespace-only, empty and literal null-text entries drop out.
            final String value = clean(array.optString(i, ""));
            if (!value.isBlank()) result.add(value);
        }
        return result;
    }

    /**
     * Numbers are truncated, e.g. 1700000000.9 gives 1700000000; other values are parsed from
     * trimmed text, so " 42 " gives 42, while "4.2", "abc" or null give 0, which later checks
     * treat as missing.
     */
    private static long safeLong(final Object value) {
        if (value instanceof Number) return ((Number) value).longValue();
        if (value == null) return 0L;
        try {
            return Long.parseLong(String.valueOf(value).trim());
        } catch (final Exception ignored) {
            return 0L;
        }
    }

    /**
     * "/assets/logos/a.png" is kept; "/assets/../x.png", "/img/a.png" and "/assets/a.png?v=2" all
     * become empty.
     */
    private static String safePublicLogoPath(final String value) {
        final String clean = clean(value);
        if (clean.isBlank()) return "";
        if (!clean.startsWith("/assets/")) return "";
        if (clean.contains("..") || clean.contains("\\") || clean.contains("?") || clean.contains("#")) return "";
        return clean;
    }

    /**
     * Null and the text null in any letter case become "", so every string field set through it is
     * non-null; " NULL " yields "".
     */
    private static String clean(final String value) {
        if (value == null) return "";
        final String trimmed = value.trim();
        return "null".equalsIgnoreCase(trimmed) ? "" : trimmed;
    }

    public static final class Event {
        public final String eventId;
        public final String channelUuid;
        public final String channelName;
        public final String channelNumber;
        public final String title;
        public final String subtitle;
        public final String summary;
        public final String description;
        public final long startEpochSeconds;
        public final long stopEpochSeconds;
        public final boolean current;
        public final String nextEventId;
        public final boolean recordingScheduled;
        public final String dvrState;

        public Event(
                final String eventId,
                final String channelUuid,
                final String channelName,
                final String channelNumber,
                final String title,
                final String subtitle,
                final String summary,
                final String description,
                final long startEpochSeconds,
                final long stopEpochSeconds,
                final boolean current,
                final String nextEventId,
                final boolean recordingScheduled,
                final String dvrState) {
            this.eventId = clean(eventId);
            this.channelUuid = clean(channelUuid).toLowerCase();
            this.channelName = clean(channelName);
            this.channelNumber = clean(channelNumber);
            this.title = clean(title);
            this.subtitle = clean(subtitle);
            this.summary = clean(summary);
            this.description = clean(description);
            this.startEpochSeconds = Math.max(0L, startEpochSeconds);
            this.stopEpochSeconds = Math.max(0L, stopEpochSeconds);
            this.current = current;
            this.nextEventId = clean(nextEventId);
            this.recordingScheduled = recordingScheduled;
            this.dvrState = clean(dvrState);
        }

        /**
         * Clamped because the public constructor does not require stop after start; events from
         * fromJson always have a positive duration.
         */
        public long durationSeconds() {
            return Math.max(0L, stopEpochSeconds - startEpochSeconds);
        }

        /**
         * Rejects unless event_id is all digits, channel_uuid is 32 hex characters after
         * lowercasing (so uppercase input passes), start is positive and stop is later; start 100
         * with stop 100 is dropped.
         */
        static Event fromJson(final JSONObject json) {
            if (json == null) return null;
            final String eventId = clean(json.optString("event_id", ""));
            final String channelUuid = clean(json.optString("channel_uuid", "")).toLowerCase();
            final long start = safeLong(json.opt("start"));
            final long stop = safeLong(json.opt("stop"));
            if (!eventId.matches("^[0-9]+$")
                    || !channelUuid.matches("^[0-9a-f]{32}$")
                    || start <= 0L
                    || stop <= start) {
                return null;
            }
            return new Event(
                    eventId,
                    channelUuid,
                    json.optString("channel_name", ""),
                    json.optString("channel_number", ""),
                    json.optString("title", ""),
                    json.optString("subtitle", ""),
                    json.optString("summary", ""),
                    json.optString("description", ""),
                    start,
                    stop,
                    json.optBoolean("is_current", false),
                    json.optString("next_event_id", ""),
                    json.optBoolean("recording_scheduled", false),
                    json.optString("dvr_state", ""));
        }
    }

    public static final class Channel {
        public final String channelUuid;
        public final String channelName;
        public final String channelNumber;
        public final boolean enabled;
        public final boolean logoResolved;
        public final String logoPublicPath;
        public final String logoMimeType;
        public final int logoWidthPx;
        public final int logoHeightPx;
        public final String logoMatchMethod;

        public Channel(
                final String channelUuid,
                final String channelName,
                final String channelNumber,
                final boolean enabled,
                final boolean logoResolved,
                final String logoPublicPath,
                final String logoMimeType,
                final int logoWidthPx,
                final int logoHeightPx,
                final String logoMatchMethod) {
            this.channelUuid = clean(channelUuid);
            this.channelName = clean(channelName);
            this.channelNumber = clean(channelNumber);
            this.enabled = enabled;
            this.logoResolved = logoResolved;
            // Filtering again makes directly built channels follow the same /assets/ rule; a path
            // that already passed comes back unchanged.
            this.logoPublicPath = safePublicLogoPath(logoPublicPath);
            this.logoMimeType = clean(logoMimeType);
            this.logoWidthPx = Math.max(0, logoWidthPx);
            this.logoHeightPx = Math.max(0, logoHeightPx);
            this.logoMatchMethod = clean(logoMatchMethod);
        }

        /**
         * Falls back to "Channel " plus the number, e.g. "Channel 5", then to plain "Channel".
         */
        public String displayName() {
            if (!channelName.isBlank()) return channelName;
            if (!channelNumber.isBlank()) return "Channel " + channelNumber;
            return "Channel";
        }

        /**
         * enabled defaults to true when absent; an absent logo object yields empty logo strings
         * and zero dimensions.
         */
        static Channel fromJson(final JSONObject json) {
            if (json == null) return null;
            final String uuid = clean(json.optString("channel_uuid", "")).toLowerCase();
            if (!uuid.matches("^[0-9a-f]{32}$")) return null;
            final JSONObject logo = json.optJSONObject("logo");
            final boolean logoResolved = logo != null && logo.optBoolean("resolved", false);
            final String logoPublicPath = logo == null ? "" : safePublicLogoPath(logo.optString("public_path", ""));
            // logoResolved is true only when the payload says resolved and the path survived the
            // filter, so a resolved logo with a rejected path counts as unresolved.
            return new Channel(
                    uuid,
                    json.optString("channel_name", ""),
                    json.optString("channel_number", ""),
                    json.optBoolean("enabled", true),
                    logoResolved && !logoPublicPath.isBlank(),
                    logoPublicPath,
                    logo == null ? "" : logo.optString("mime_type", ""),
                    logo == null ? 0 : logo.optInt("width_px", 0),
                    logo == null ? 0 : logo.optInt("height_px", 0),
                    logo == null ? "" : logo.optString("match_method", ""));
        }
    }
}
