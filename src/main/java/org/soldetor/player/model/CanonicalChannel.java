/*
 * Immutable description of one channel across its sources, with nested logo and program-guide
 * details. Strings pass through clean, which trims them and turns null into empty, and counts are
 * clamped to zero or more, so callers read fields without null or negative checks; logo and guide
 * are never null either. primaryName, displayLabel and stationDetail build the text shown for the
 * channel from its display name, callsign, network and number.
 */
package org.soldetor.player.model;

public final class CanonicalChannel {
    /**
     * Logo lookup outcome; publicPath, mimeType and matchMethod are trimmed and never null, and
     * both sizes are at least zero.
     */
    public static final class LogoInfo {
        public final boolean resolved;
        public final String publicPath;
        public final String mimeType;
        public final int widthPx;
        public final int heightPx;
        public final String matchMethod;
        public final boolean fallbackRequired;

        public LogoInfo(
                boolean resolved,
                String publicPath,
                String mimeType,
                int widthPx,
                int heightPx,
                String matchMethod,
                boolean fallbackRequired
        ) {
            this.resolved = resolved;
            this.publicPath = clean(publicPath);
            this.mimeType = clean(mimeType);
            this.widthPx = Math.max(0, widthPx);
            this.heightPx = Math.max(0, heightPx);
            this.matchMethod = clean(matchMethod);
            this.fallbackRequired = fallbackRequired;
        }

        /**
         * Placeholder for a missing logo: not resolved and marked as needing a fallback image.
         */
        public static LogoInfo unresolved() {
            return new LogoInfo(false, "", "", 0, 0, "", true);
        }

        /**
         * A resolved logo with an empty path still counts as unusable.
         */
        public boolean hasUsableImage() {
            return resolved && !publicPath.isEmpty();
        }
    }

    public static final class ProgramInfo {
        public final String title;
        public final String subtitle;
        public final String description;
        public final String category;
        /**
         * Boxed so that a missing season or episode stays null rather than zero; callers must
         * check before unboxing.
         */
        public final Integer seasonNumber;
        public final Integer episodeNumber;
        public final String episodeTitle;
        public final String originalAirDate;
        public final String rating;
        public final String startUtc;
        public final String endUtc;

        public ProgramInfo(
                String title,
                String subtitle,
                String description,
                String category,
                Integer seasonNumber,
                Integer episodeNumber,
                String episodeTitle,
                String originalAirDate,
                String rating,
                String startUtc,
                String endUtc
        ) {
            this.title = clean(title);
            this.subtitle = clean(subtitle);
            this.description = clean(description);
            this.category = clean(category);
            this.seasonNumber = seasonNumber;
            this.episodeNumber = episodeNumber;
            this.episodeTitle = clean(episodeTitle);
            this.originalAirDate = clean(originalAirDate);
            this.rating = clean(rating);
            this.startUtc = clean(startUtc);
            this.endUtc = clean(endUtc);
        }
    }

    /**
     * Guide status plus the current and next programs; either program may be null.
     */
    public static final class GuideInfo {
        public final String status;
        public final ProgramInfo now;
        public final ProgramInfo next;

        public GuideInfo(String status, ProgramInfo now, ProgramInfo next) {
            this.status = clean(status);
            this.now = now;
            this.next = next;
        }

        public static GuideInfo unavailable() {
            // Fallback guide with no programs, used when none is given.
            return new GuideInfo("program_information_unavailable", null, null);
        }

        public boolean hasNow() {
            // A program with an empty title is treated as absent.
            return now != null && !now.title.isEmpty();
        }

        public boolean hasNext() {
            return next != null && !next.title.isEmpty();
        }
    }

    public final String canonicalChannelId;
    public final String stateCode;
    public final String stateName;
    public final String marketId;
    public final String marketName;
    public final String channelNumber;
    public final String callsign;
    public final String networkName;
    public final String displayName;
    /**
     * isAvailable depends only on availableSourceCount, not on sourceCount.
     */
    public final int sourceCount;
    public final int availableSourceCount;
    public final boolean favorite;
    public final LogoInfo logo;
    public final GuideInfo guide;

    public CanonicalChannel(
            String canonicalChannelId,
            String stateCode,
            String stateName,
            String marketId,
            String marketName,
            String channelNumber,
            String callsign,
            String networkName,
            String displayName,
            int sourceCount,
            int availableSourceCount,
            boolean favorite
    ) {
        // Delegates with an unresolved logo and an unavailable guide.
        this(canonicalChannelId, stateCode, stateName, marketId, marketName,
                channelNumber, callsign, networkName, displayName, sourceCount,
                availableSourceCount, favorite, LogoInfo.unresolved(),
                GuideInfo.unavailable());
    }

    public CanonicalChannel(
            String canonicalChannelId,
            String stateCode,
            String stateName,
            String marketId,
            String marketName,
            String channelNumber,
            String callsign,
            String networkName,
            String displayName,
            int sourceCount,
            int availableSourceCount,
            boolean favorite,
            LogoInfo logo,
            GuideInfo guide
    ) {
        this.canonicalChannelId = clean(canonicalChannelId);
        this.stateCode = clean(stateCode);
        this.stateName = clean(stateName);
        this.marketId = clean(marketId);
        this.marketName = clean(marketName);
        this.channelNumber = clean(channelNumber);
        this.callsign = clean(callsign);
        this.networkName = clean(networkName);
        this.displayName = clean(displayName);
        this.sourceCount = Math.max(0, sourceCount);
        this.availableSourceCount = Math.max(0, availableSourceCount);
        this.favorite = favorite;
        // Replacing nulls here lets callers use hasUsableImage, hasNow and hasNext without
        // guarding the holder.
        this.logo = logo == null ? LogoInfo.unresolved() : logo;
        this.guide = guide == null ? GuideInfo.unavailable() : guide;
    }

    public boolean isAvailable() {
        return availableSourceCount > 0;
    }

    /**
     * Picks displayName, else callsign plus network, else whichever of the two is set. Example:
     * empty display name, callsign "WABC" and network "ABC" give "WABC ABC"; if all three are
     * empty it returns an empty string.
     */
    public String primaryName() {
        if (!displayName.isEmpty()) {
            return displayName;
        }
        if (!callsign.isEmpty() && !networkName.isEmpty()) {
            return callsign + " " + networkName;
        }
        return callsign.isEmpty() ? networkName : callsign;
    }

    public String displayLabel() {
        String name = primaryName();
        if (channelNumber.isEmpty()) {
            return name;
        }
        // Number and name are joined by two spaces, for example "7.1  WABC ABC"; without a name
        // only the number is returned.
        return name.isEmpty() ? channelNumber : channelNumber + "  " + name;
    }

    /**
     * Lists the callsign and network that do not already equal the primary name, ignoring case.
     * Example: display name "Eyewitness", callsign "WABC" and network "ABC" give "WABC • ABC";
     * with only a callsign set, it equals the primary name and the result is empty.
     */
    public String stationDetail() {
        String primary = primaryName();
        if (!callsign.isEmpty()
                && !callsign.equalsIgnoreCase(primary)
                && !networkName.isEmpty()
                && !networkName.equalsIgnoreCase(primary)
                && !callsign.equalsIgnoreCase(networkName)) {
            return callsign + " \u2022 " + networkName;
        }
        if (!callsign.isEmpty() && !callsign.equalsIgnoreCase(primary)) {
            return callsign;
        }
        if (!networkName.isEmpty() && !networkName.equalsIgnoreCase(primary)) {
            return networkName;
        }
        return "";
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
