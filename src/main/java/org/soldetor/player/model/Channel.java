/*
 * Immutable channel record whose fields are never null, with two text forms: one for lists and one
 * that carries identifiers for debugging.
 */
package org.soldetor.player.model;

/**
 * A browsable channel returned by the hosting device, with its TVHeadend
 * channel UUID and optional device channel UUID.
 */
public final class Channel {
    public final String id;
    public final String number;
    public final String name;
    public final String tvhChannelUuid;
    public final String deviceChannelUuid;

    public Channel(String id, String number, String name, String tvhChannelUuid) {
        // Leaves the device channel UUID empty.
        this(id, number, name, tvhChannelUuid, "");
    }

    public Channel(
            String id,
            String number,
            String name,
            String tvhChannelUuid,
            String deviceChannelUuid
    ) {
        this.id = id == null ? "" : id;
        this.number = number == null ? "" : number;
        this.name = name == null ? "" : name;
        this.tvhChannelUuid = tvhChannelUuid == null ? "" : tvhChannelUuid;
        this.deviceChannelUuid = deviceChannelUuid == null ? "" : deviceChannelUuid;
    }

    /**
     * A blank number shows the name alone; otherwise two spaces separate number and name, for
     * example "2.1  ABC Mock".
     */
    public String displayName() {
        if (number == null || number.trim().isEmpty()) {
            return name;
        }
        return number + "  " + name;
    }

    /**
     * Adds the id and the TVHeadend UUID on their own lines only when non-blank; the device
     * channel UUID is never included.
     */
    public String debugLabel() {
        StringBuilder out = new StringBuilder();
        out.append(displayName());
        if (id != null && !id.trim().isEmpty()) {
            out.append("\nid=").append(id);
        }
        if (tvhChannelUuid != null && !tvhChannelUuid.trim().isEmpty()) {
            out.append("\ntvh_channel_uuid=").append(tvhChannelUuid);
        }
        return out.toString();
    }
}
