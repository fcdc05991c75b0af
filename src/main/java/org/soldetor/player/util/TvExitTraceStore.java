/*
 * Every method is an empty body or returns a constant: false, or "".
 */
package org.soldetor.player.util;

import android.content.Context;
import android.widget.TextView;

/**
 * TV exit diagnostics; every operation is a no-op.
 */
public final class TvExitTraceStore {

    private TvExitTraceStore() {}

    /**
     * Always false, so callers that branch on an active trace never take that branch.
     */
    public static boolean isActive(Context ctx) {
        return false;
    }

    public static void begin(Context ctx, String reason) {}

    public static void beginIfInactive(Context ctx, String reason) {}

    public static void mark(Context ctx, String message) {}

    public static void markOnce(Context ctx, String message) {}

    public static String compactSummary(Context ctx) {
        return "";
    }

    public static String rawEvents(Context ctx) {
        return "";
    }

    public static void publishToStatus(Context ctx, TextView traceView, String resumeTarget) {}
}
