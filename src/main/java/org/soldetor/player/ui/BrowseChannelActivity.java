package org.soldetor.player.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import org.soldetor.player.R;
import org.soldetor.player.api.ApiCallback;
import org.soldetor.player.api.SoldeTorApiClient;
import org.soldetor.player.model.CanonicalChannel;
import org.soldetor.player.util.AppPrefs;
import org.soldetor.player.util.TvBrowseReturnStore;
import org.soldetor.player.util.TvDeferredBrowseReturn;

/**
 * Lists the shared channels of one state as cards and plays the chosen one in the player's
 * canonical mode. It is also where the player returns to, with focus on the channel that was
 * playing.
 */
public class BrowseChannelActivity extends Activity {
    private TextView browseChannelStatusTextView;
    private ScrollView browseChannelScrollView;
    private LinearLayout browseChannelListContainer;
    private Button refreshBrowseChannelsButton;

    private String stateCode;
    private String stateName;
    /**
     * True while a return from the player is still to be honoured. It is honoured once the card
     * named by focusCanonicalChannelId has taken focus.
     */
    private boolean returnPending;
    private String focusCanonicalChannelId;

    /**
     * The channels on screen and the ids of those that are favorites. Both are saved as the
     * state's snapshot, so a return shows the page at once.
     */
    private List<CanonicalChannel> channels = new ArrayList<CanonicalChannel>();
    private final Set<String> favoriteKeys = new HashSet<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse_channel);
        SystemBarInsets.applyToContent(this);

        TextView browseChannelTitleTextView = findViewById(R.id.browseChannelTitleTextView);
        browseChannelStatusTextView = findViewById(R.id.browseChannelStatusTextView);
        browseChannelScrollView = findViewById(R.id.browseChannelScrollView);
        browseChannelListContainer = findViewById(R.id.browseChannelListContainer);
        refreshBrowseChannelsButton = findViewById(R.id.refreshBrowseChannelsButton);
        Button backFromBrowseChannelsButton = findViewById(R.id.backFromBrowseChannelsButton);

        // These keys are what BrowseStateActivity, LoginActivity and PlayerActivity send. The
        // state code is upper-cased the way TvBrowseReturnStore stores it, and an empty name falls
        // back to the code.
        stateCode = clean(getIntent().getStringExtra(BrowseStateActivity.EXTRA_STATE_CODE)).toUpperCase(Locale.US);
        stateName = clean(getIntent().getStringExtra(BrowseStateActivity.EXTRA_STATE_NAME));
        if (stateName.isEmpty()) {
            stateName = stateCode;
        }
        returnPending = getIntent().getBooleanExtra("org.soldetor.player.RETURN_TO_CHANNEL_BROWSE", false);
        focusCanonicalChannelId = clean(getIntent().getStringExtra("org.soldetor.player.RETURN_FOCUS_CANONICAL_CHANNEL_ID"));

        browseChannelTitleTextView.setText("Channels — " + stateName);
        refreshBrowseChannelsButton.setOnClickListener(view -> loadChannels());
        backFromBrowseChannelsButton.setOnClickListener(view -> leaveChannelBrowse());

        AppNavigation.bind(this, AppNavigation.Tab.BROWSE);
        loadChannels();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The player leaves by finishing back onto this screen and arms a deferred return. It is
        // taken here, so BrowseStateActivity does not open channel browsing a second time once the
        // user goes back to it.
        TvDeferredBrowseReturn.Pending pending = TvDeferredBrowseReturn.consume();
        if (pending != null && pending.isUsable() && pending.stateCode.equalsIgnoreCase(stateCode)) {
            returnPending = true;
            focusCanonicalChannelId = pending.canonicalChannelId;
            focusChannelCard();
        }
    }

    @Override
    @Deprecated
    public void onBackPressed() {
        leaveChannelBrowse();
    }

    /**
     * Without a session marker, or in mock mode, it shows a message and clears the list without
     * any network call.
     */
    private void loadChannels() {
        if (!AppPrefs.hasSessionMarker(this) || AppPrefs.isMockMode(this)) {
            browseChannelStatusTextView.setText("A real SoldeTor login is required to browse shared channels.");
            browseChannelListContainer.removeAllViews();
            return;
        }

        // On first load the saved snapshot is shown at once, and the fresh list replaces it when
        // it arrives.
        if (browseChannelListContainer.getChildCount() == 0) {
            TvBrowseReturnStore.Snapshot snapshot = TvBrowseReturnStore.loadSnapshot(this, stateCode);
            if (snapshot != null) {
                favoriteKeys.clear();
                favoriteKeys.addAll(snapshot.favoriteKeys);
                renderChannels(snapshot.channels);
            }
        }

        browseChannelStatusTextView.setText("Loading channels for " + stateName + "...");
        // Refresh is disabled while a fetch is in flight so repeated presses do not overlap
        // requests. Cards already shown stay usable.
        refreshBrowseChannelsButton.setEnabled(false);

        apiClient().fetchBrowseChannels(stateCode, new ApiCallback<List<CanonicalChannel>>() {
            @Override
            public void onSuccess(List<CanonicalChannel> result) {
                refreshBrowseChannelsButton.setEnabled(true);

                // Null and empty results are treated the same.
                if (result == null || result.isEmpty()) {
                    channels = new ArrayList<CanonicalChannel>();
                    browseChannelListContainer.removeAllViews();
                    browseChannelStatusTextView.setText("No shared channels are listed for " + stateName + " right now. This may happen when participating TV servers are offline. Use Refresh to check again.");
                    return;
                }

                favoriteKeys.clear();
                for (CanonicalChannel channel : result) {
                    if (channel.favorite) {
                        favoriteKeys.add(channel.canonicalChannelId);
                    }
                }
                renderChannels(result);
                browseChannelStatusTextView.setText("Select a channel. Hold OK or use the star to change Favorites.");
                TvBrowseReturnStore.saveSnapshot(BrowseChannelActivity.this, stateCode, stateName, channels, favoriteKeys);
            }

            @Override
            public void onError(String message) {
                // Cards from the snapshot or an earlier load are kept.
                refreshBrowseChannelsButton.setEnabled(true);
                browseChannelStatusTextView.setText("Could not load channels.\n" + message);
            }
        });
    }

    private void renderChannels(List<CanonicalChannel> list) {
        channels = list;
        browseChannelListContainer.removeAllViews();

        for (CanonicalChannel channel : list) {
            // The tag lets focusChannelCard find the card of a channel id. The star follows
            // favoriteKeys, which may differ from the flag the channel came with.
            addChannelCard(this, browseChannelListContainer, channel,
                    favoriteKeys.contains(channel.canonicalChannelId),
                    () -> openPlayer(channel),
                    card -> toggleFavorite(card, channel)
            ).setTag(channel.canonicalChannelId);
        }
        focusChannelCard();
    }

    /**
     * Focuses the card of focusCanonicalChannelId, or the first card when there is none. Posted so
     * it runs after layout. Finding the card honours a pending return, which is then cleared.
     */
    private void focusChannelCard() {
        browseChannelListContainer.post(() -> {
            if (browseChannelListContainer.getChildCount() == 0) {
                return;
            }
            View card = focusCanonicalChannelId.isEmpty()
                    ? null
                    : browseChannelListContainer.findViewWithTag(focusCanonicalChannelId);
            if (card == null) {
                card = browseChannelListContainer.getChildAt(0);
            } else if (returnPending) {
                returnPending = false;
                TvBrowseReturnStore.clearPendingReturn(this);
            }
            browseChannelScrollView.scrollTo(0, browseChannelListContainer.getTop() + card.getTop());
            card.requestFocus();
        });
    }

    /**
     * The star is disabled while the call runs, and then shows what the server answered.
     */
    private void toggleFavorite(CanonicalChannelCardView card, CanonicalChannel channel) {
        boolean favorite = !favoriteKeys.contains(channel.canonicalChannelId);
        card.setFavoriteEnabled(false);

        apiClient().setFavorite(channel.canonicalChannelId, stateCode, favorite, new ApiCallback<SoldeTorApiClient.FavoriteMutationResult>() {
            @Override
            public void onSuccess(SoldeTorApiClient.FavoriteMutationResult result) {
                card.setFavoriteEnabled(true);
                card.setFavorite(result.favorite);
                if (result.favorite) {
                    favoriteKeys.add(channel.canonicalChannelId);
                } else {
                    favoriteKeys.remove(channel.canonicalChannelId);
                }
                TvBrowseReturnStore.saveSnapshot(BrowseChannelActivity.this, stateCode, stateName, channels, favoriteKeys);
            }

            @Override
            public void onError(String message) {
                card.setFavoriteEnabled(true);
                browseChannelStatusTextView.setText("Could not update Favorites.\n" + message);
            }
        });
    }

    private void openPlayer(CanonicalChannel channel) {
        // The page is refocused on this channel if it is still open when the player finishes.
        focusCanonicalChannelId = channel.canonicalChannelId;
        startActivity(canonicalPlayerIntent(this, channel, stateCode, stateName, true));
    }

    /**
     * Adds a card for the channel to the list. A tap opens it; the star and a long press both run
     * onFavorite, since the star takes no D-pad focus and on TV holding OK is the way to reach it.
     */
    static CanonicalChannelCardView addChannelCard(Activity activity, LinearLayout list, CanonicalChannel channel, boolean favorite,
                                                   Runnable onOpen, Consumer<CanonicalChannelCardView> onFavorite) {
        CanonicalChannelCardView card = new CanonicalChannelCardView(activity, channel, AppPrefs.getServerUrl(activity));
        card.setFavorite(favorite);
        card.setOnChannelClickListener(view -> onOpen.run());
        card.setOnFavoriteClickListener(view -> onFavorite.accept(card));
        card.setOnChannelLongClickListener(view -> {
            onFavorite.accept(card);
            return true;
        });

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(0, 0, 0, Math.round(10 * activity.getResources().getDisplayMetrics().density));
        list.addView(card, params);
        return card;
    }

    /**
     * The keys are the ones PlayerActivity reads for canonical playback. With
     * returnToChannelBrowse the player's exit arms a return to this state's channel page.
     */
    static Intent canonicalPlayerIntent(Context context, CanonicalChannel channel, String stateCode,
                                        String stateName, boolean returnToChannelBrowse) {
        Intent intent = new Intent(context, PlayerActivity.class);
        intent.putExtra("org.soldetor.player.CANONICAL_CHANNEL_ID", channel.canonicalChannelId);
        intent.putExtra("org.soldetor.player.CANONICAL_STATE_CODE", stateCode);
        intent.putExtra("org.soldetor.player.CHANNEL_NUMBER", channel.channelNumber);
        intent.putExtra("org.soldetor.player.CHANNEL_NAME", channel.primaryName());
        intent.putExtra("org.soldetor.player.RETURN_TO_CHANNEL_BROWSE", returnToChannelBrowse);
        intent.putExtra("org.soldetor.player.RETURN_STATE_NAME", stateName);
        intent.putExtra("org.soldetor.player.RETURN_FOCUS_CANONICAL_CHANNEL_ID", channel.canonicalChannelId);
        return intent;
    }

    /**
     * Backing out drops any pending return, so a restored launch does not reopen this page again.
     * When nothing is beneath, as after a restored launch, the state list is opened in its place.
     */
    private void leaveChannelBrowse() {
        TvBrowseReturnStore.clearPendingReturn(this);
        if (isTaskRoot()) {
            startActivity(new Intent(this, BrowseStateActivity.class));
        }
        finish();
    }

    private SoldeTorApiClient apiClient() {
        return new SoldeTorApiClient(AppPrefs.getServerUrl(this), AppPrefs.getSessionMarker(this));
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

}
