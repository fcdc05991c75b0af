/*
 * Screen tests that need no server. Each activity is built and set up with Robolectric, its views
 * are clicked, and the intent it started is read back from its shadow. open() checks that intent's
 * target and builds the next activity from it, so extras pass from screen to screen as they do in
 * the app. Mock mode, saved sessions and browse return state are seeded before activities start.
 */
package org.soldetor.player.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.soldetor.player.R;
import org.soldetor.player.model.CanonicalChannel;
import org.soldetor.player.util.AppPrefs;
import org.soldetor.player.util.TvBrowseReturnStore;
import org.soldetor.player.util.TvDeferredBrowseReturn;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void mockLoginLeadsThroughHomeAndDevicesToThePlayer() {
        // Mock login supplies fixed data: two devices, and six channels on the first device.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.mockButton).performClick();

        HomeActivity home = open(login, HomeActivity.class);
        assertTrue(text(home, R.id.homeStatusTextView).startsWith("Mock mode is on"));
        home.findViewById(R.id.myDevicesButton).performClick();

        DeviceListActivity devices = open(home, DeviceListActivity.class);
        LinearLayout deviceList = devices.findViewById(R.id.deviceListContainer);
        assertEquals(2, deviceList.getChildCount());
        deviceList.getChildAt(0).performClick();

        ChannelListActivity channels = open(devices, ChannelListActivity.class);
        assertEquals("mock-device-1", channels.getIntent().getStringExtra("org.soldetor.player.DEVICE_ID"));
        LinearLayout channelList = channels.findViewById(R.id.channelListContainer);
        assertEquals(6, channelList.getChildCount());
        // The second channel row opens the player, and the extras show that the device and mock
        // channel ids survived both hops.
        channelList.getChildAt(1).performClick();

        PlayerActivity player = open(channels, PlayerActivity.class);
        Intent extras = player.getIntent();
        assertEquals("mock-device-1", extras.getStringExtra("org.soldetor.player.DEVICE_ID"));
        assertEquals("mock-channel-2", extras.getStringExtra(ChannelListActivity.EXTRA_CHANNEL_ID));
        assertEquals("mock-tvh-channel-nbc", extras.getStringExtra(ChannelListActivity.EXTRA_TVH_CHANNEL_UUID));
        assertTrue(extras.getBooleanExtra(ChannelListActivity.EXTRA_CHANNEL_IS_MOCK, false));
        assertTrue(text(player, R.id.playerOverlayTextView).endsWith("Basement Pi \u2014 11.1 NBC Mock"));
    }

    @Test
    public void eachHomeButtonOpensItsScreen() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Buttons and screens are parallel arrays, so entry i must open screen i.
        // getNextStartedActivity takes each intent off the queue, so every pass sees only the
        // start from its own click.
        int[] buttons = {R.id.browseChannelsButton, R.id.favoritesButton, R.id.myDevicesButton, R.id.settingsButton};
        Class<?>[] screens = {BrowseStateActivity.class, FavoritesActivity.class, DeviceListActivity.class, SettingsActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void favoritesAndChannelBrowsingNeedARealLogin() {
        // A session marker left from an earlier login does not count while mock mode is on.
        AppPrefs.saveApiSession(context, "https://tv-server.example", "viewer", "marker", "Viewer");
        AppPrefs.setMockMode(context, true);

        FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        assertTrue(text(favorites, R.id.favoritesStatusTextView).startsWith("A real SoldeTor login is required"));

        BrowseChannelActivity browse = Robolectric.buildActivity(BrowseChannelActivity.class,
                browseIntent("NY", "New York")).setup().get();
        assertTrue(text(browse, R.id.browseChannelStatusTextView).startsWith("A real SoldeTor login is required"));
        // No channel rows are built when the login check fails.
        assertEquals(0, ((LinearLayout) browse.findViewById(R.id.browseChannelListContainer)).getChildCount());
    }

    @Test
    public void returnFromThePlayerShowsTheSnapshotAndFocusesThePlayedChannel() {
        // Nothing listens on this port, so the fresh load fails and the snapshot stays on screen.
        AppPrefs.saveApiSession(context, "https://127.0.0.1:9", "viewer", "marker", "Viewer");
        TvBrowseReturnStore.saveSnapshot(context, "NY", "New York",
                Arrays.asList(channel("ch-1"), channel("ch-2")), Collections.singleton("ch-2"));

        // The intent uses ny while the snapshot was saved under NY, and the two snapshot rows are
        // still expected to appear.
        ActivityController<BrowseChannelActivity> controller =
                Robolectric.buildActivity(BrowseChannelActivity.class, browseIntent("ny", "New York")).setup();
        // Idling lets the failed load settle before the rows are counted.
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout list = controller.get().findViewById(R.id.browseChannelListContainer);
        assertEquals(2, list.getChildCount());

        // What the player's exit leaves behind when it finishes back onto this screen.
        TvBrowseReturnStore.savePendingReturn(context, "NY", "New York", "ch-2");
        TvDeferredBrowseReturn.arm("NY", "New York", "ch-2");
        // Pausing and resuming makes the screen apply the pending return.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();

        // Row 1 holds ch-2, the played channel, and both return markers are expected to be used up
        // afterwards, so the focus jump happens only once.
        assertTrue(list.getChildAt(1).isFocused());
        assertNull(TvDeferredBrowseReturn.consume());
        assertFalse(TvBrowseReturnStore.loadPendingReturn(context).isUsable());
    }

    /**
     * Fails unless the last started activity targets the expected screen, then builds that screen
     * from the same intent.
     */
    private <T extends Activity> T open(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private Intent browseIntent(String stateCode, String stateName) {
        return new Intent(context, BrowseChannelActivity.class)
                .putExtra(BrowseStateActivity.EXTRA_STATE_CODE, stateCode)
                .putExtra(BrowseStateActivity.EXTRA_STATE_NAME, stateName);
    }

    /**
     * Only the id varies; every other field is fixed, and state NY matches the snapshot used by
     * the return test.
     */
    private static CanonicalChannel channel(String id) {
        return new CanonicalChannel(id, "NY", "New York", "m1", "Market", "7.1", "WSEV", "ABC", id, 1, 1, false);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
