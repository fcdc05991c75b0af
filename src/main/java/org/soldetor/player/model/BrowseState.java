/*
 * Immutable browse-list entry whose strings are trimmed, with null turned into empty, and whose
 * counts are clamped to zero or more.
 */
package org.soldetor.player.model;

/** A state available for browsing, with its channel counts and optional flag image. */
public final class BrowseState {
    public final String code;
    public final String name;
    public final int channelCount;
    public final int availableChannelCount;
    public final String flagUrl;
    public final String flagSha256;

    public BrowseState(
            String code,
            String name,
            int channelCount,
            int availableChannelCount
    ) {
        // Without flag data, both flag fields end up empty.
        this(code, name, channelCount, availableChannelCount, "", "");
    }

    public BrowseState(
            String code,
            String name,
            int channelCount,
            int availableChannelCount,
            String flagUrl,
            String flagSha256
    ) {
        this.code = clean(code);
        this.name = clean(name);
        this.channelCount = Math.max(0, channelCount);
        this.availableChannelCount = Math.max(0, availableChannelCount);
        this.flagUrl = clean(flagUrl);
        this.flagSha256 = clean(flagSha256);
    }

    public String displayName() {
        // Falls back to the state code when the name is blank.
        return name.isEmpty() ? code : name;
    }

    /**
     * Prefers the available count and falls back to the total. Example: name "Ohio" with available
     * 0 and total 12 gives "Ohio (12)"; with both 0 it gives just "Ohio".
     */
    public String displayLabel() {
        int count = availableChannelCount > 0
                ? availableChannelCount : channelCount;
        return count <= 0
                ? displayName()
                : displayName() + " (" + count + ")";
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
