/*
 * Immutable device record with two labels: a friendly status built from the canonical
 * availability, and a raw one showing status, count and UUID. String fields are never null;
 * availability and its reason are trimmed, while channelCount is stored as given.
 */
package org.soldetor.player.model;

import java.util.Locale;

/**
 * A paired hosting device with its backend UUID and availability.
 */
public final class Device {
    public final String id;
    public final String uuid;
    public final String name;
    public final String status;
    public final int channelCount;
    public final String canonicalAvailability;
    public final String availabilityReason;

    public Device(String id, String name, String status, int channelCount) {
        // The shorter constructors leave uuid, availability and reason empty, which
        // friendlyStatusLabel shows as "Status unavailable".
        this(id, "", name, status, channelCount);
    }

    public Device(String id, String uuid, String name, String status, int channelCount) {
        this(id, uuid, name, status, channelCount, "", "");
    }

    public Device(String id, String uuid, String name, String status, int channelCount,
                  String canonicalAvailability, String availabilityReason) {
        this.id = id == null ? "" : id;
        this.uuid = uuid == null ? "" : uuid;
        this.name = name == null ? "" : name;
        this.status = status == null ? "" : status;
        this.channelCount = channelCount;
        this.canonicalAvailability = canonicalAvailability == null ? "" : canonicalAvailability.trim();
        this.availabilityReason = availabilityReason == null ? "" : availabilityReason.trim();
    }

    public boolean isOffline() {
        return "offline".equalsIgnoreCase(canonicalAvailability);
    }

    /**
     * Matches attention, stale, disabled or revoked, ignoring case; online, offline and unknown
     * values are excluded.
     */
    public boolean needsAttention() {
        return "attention".equalsIgnoreCase(canonicalAvailability)
                || "stale".equalsIgnoreCase(canonicalAvailability)
                || "disabled".equalsIgnoreCase(canonicalAvailability)
                || "revoked".equalsIgnoreCase(canonicalAvailability);
    }

    public String friendlyStatusLabel() {
        // Lower-cased with Locale.US so the switch matches regardless of the input's case and the
        // device locale.
        String availability = canonicalAvailability.toLowerCase(Locale.US);
        String headline;
        switch (availability) {
            case "online": headline = "Online"; break;
            case "offline": headline = "Offline"; break;
            case "stale": headline = "Not checking in regularly"; break;
            case "attention": headline = "Needs attention"; break;
            case "disabled": headline = "Disabled"; break;
            case "revoked": headline = "Access revoked"; break;
            default: headline = "Status unavailable"; break;
        }
        // A reason given by the server always wins; the built-in hints apply only when it is
        // empty. Example: online with no reason and a count of 1 gives three lines: the name,
        // "Online" and "1 channel reported"; a count of 0 adds no detail line.
        String detail = availabilityReason;
        if (detail.isEmpty() && "offline".equals(availability)) {
            detail = "Turn on or reconnect this TV server, then select Refresh.";
        }
        if (detail.isEmpty() && "online".equals(availability) && channelCount > 0) {
            detail = channelCount + (channelCount == 1 ? " channel reported" : " channels reported");
        }
        return name + "\n" + headline + (detail.isEmpty() ? "" : "\n" + detail);
    }

    public String displayLabel() {
        // A count of zero or below shows as unknown, and the uuid line appears only when the uuid
        // is non-blank.
        String countText = channelCount > 0 ? ("channels=" + channelCount) : "channels=unknown";
        String uuidText = (uuid == null || uuid.trim().isEmpty()) ? "" : ("\nuuid=" + uuid);
        return name + "\n" + status + "\n" + countText + uuidText;
    }
}
