/*
 * Checks TvBrowseReturnStore's two records: a pending return, made of state code, state name and
 * channel id, and a per-state snapshot of channels and favorite keys. A pending return gets a
 * trimmed, upper-cased state code. A save with a blank channel id is refused and leaves the
 * earlier return in place. Once cleared, the return is no longer usable. A snapshot saved as "ny"
 * loads back for "NY" but never for another state.
 */
package org.soldetor.player.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.soldetor.player.model.CanonicalChannel;

@RunWith(RobolectricTestRunner.class)
public class TvBrowseReturnStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void pendingReturnIsSavedLoadedAndCleared() {
        assertTrue(TvBrowseReturnStore.savePendingReturn(context, " ny ", "New York", "ch-7"));
        TvBrowseReturnStore.PendingReturn pending = TvBrowseReturnStore.loadPendingReturn(context);
        assertTrue(pending.isUsable());
        // " ny " was passed in, so the stored code is both trimmed and upper-cased.
        assertEquals("NY", pending.stateCode);
        assertEquals("ch-7", pending.canonicalChannelId);

        // Only the channel id is blank here, yet the whole save is refused.
        assertFalse(TvBrowseReturnStore.savePendingReturn(context, "TX", "Texas", " "));
        assertEquals("NY", TvBrowseReturnStore.loadPendingReturn(context).stateCode);

        TvBrowseReturnStore.clearPendingReturn(context);
        assertFalse(TvBrowseReturnStore.loadPendingReturn(context).isUsable());
    }

    @Test
    public void snapshotRoundTripsForTheSameStateOnly() {
        // Only the channel id and the favorite keys are compared after loading; the other
        // constructor arguments are not checked here.
        CanonicalChannel channel = new CanonicalChannel("ch-7", "NY", "New York", "m1", "Market",
                "7.1", "WSEV", "ABC", "Seven", 2, 1, true);
        List<CanonicalChannel> channels = Collections.singletonList(channel);
        TvBrowseReturnStore.saveSnapshot(context, "ny", "New York", channels, Collections.singleton("ch-7"));

        TvBrowseReturnStore.Snapshot snapshot = TvBrowseReturnStore.loadSnapshot(context, "NY");
        assertNotNull(snapshot);
        assertEquals(1, snapshot.channels.size());
        assertEquals(channel.canonicalChannelId, snapshot.channels.get(0).canonicalChannelId);
        assertTrue(snapshot.favoriteKeys.contains("ch-7"));
        assertNull(TvBrowseReturnStore.loadSnapshot(context, "TX"));
    }
}
