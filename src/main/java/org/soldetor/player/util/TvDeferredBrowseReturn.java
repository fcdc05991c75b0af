/*
 * Holds at most one return target in a static field, for the life of the process only. arm
 * replaces it, consume hands it out once and empties it, and every access is synchronized on the
 * class.
 */
package org.soldetor.player.util;

/**
 * Process-local one-shot return target: armed once, cleared when consumed.
 */
public final class TvDeferredBrowseReturn {

    private static Pending pending;

    private TvDeferredBrowseReturn() {}

    /**
     * An input without a state code or channel id clears any earlier target instead of keeping it.
     * Unlike the preferences store, the state code is trimmed but not upper-cased.
     */
    public static synchronized void arm(String stateCode, String stateName, String canonicalId) {
        Pending next = new Pending(stateCode, stateName, canonicalId);
        pending = next.isUsable() ? next : null;
    }

    /**
     * Returns null when nothing is armed; a second call after a successful one also returns null.
     */
    public static synchronized Pending consume() {
        Pending out = pending;
        pending = null;
        return out;
    }

    public static synchronized void clear() {
        pending = null;
    }

    public static final class Pending {
        public final String stateCode;
        public final String stateName;
        public final String canonicalChannelId;

        Pending(String stateCode, String stateName, String canonicalChannelId) {
            this.stateCode = clean(stateCode);
            this.stateName = clean(stateName);
            this.canonicalChannelId = clean(canonicalChannelId);
        }

        public boolean isUsable() {
            return !stateCode.isEmpty() && !canonicalChannelId.isEmpty();
        }

        private static String clean(String value) {
            return value == null ? "" : value.trim();
        }
    }
}
