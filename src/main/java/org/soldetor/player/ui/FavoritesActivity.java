/*
 * Fetches the user's favorite channels from the API and rebuilds the card list on each load, using
 * the card builder and player intent from BrowseChannelActivity. Without a session marker, or in
 * mock mode, no request is made. Removing a favorite calls setFavorite with false and edits the
 * list in place instead of fetching again. After onCreate, only Refresh reloads the list.
 */
package org.soldetor.player.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.soldetor.player.R;
import org.soldetor.player.api.ApiCallback;
import org.soldetor.player.api.SoldeTorApiClient;
import org.soldetor.player.model.CanonicalChannel;
import org.soldetor.player.util.AppPrefs;

/**
 * Lists the user's favorite channels as cards. A card plays its channel in the player's canonical
 * mode, and its star or a long press removes it from Favorites.
 */
public class FavoritesActivity extends Activity {
    private TextView favoritesStatusTextView;
    private LinearLayout favoritesListContainer;
    private Button refreshFavoritesButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);

        favoritesStatusTextView = findViewById(R.id.favoritesStatusTextView);
        favoritesListContainer = findViewById(R.id.favoritesListContainer);
        refreshFavoritesButton = findViewById(R.id.refreshFavoritesButton);

        refreshFavoritesButton.setOnClickListener(view -> loadFavorites());
        AppNavigation.bind(this, AppNavigation.Tab.FAVORITES);
        loadFavorites();
    }

    private void loadFavorites() {
        // Unlike the device list, this screen has no mock data to fall back on, so it shows only a
        // notice and an empty list.
        if (!AppPrefs.hasSessionMarker(this) || AppPrefs.isMockMode(this)) {
            favoritesStatusTextView.setText("A real SoldeTor login is required to use Favorites.");
            favoritesListContainer.removeAllViews();
            return;
        }

        favoritesStatusTextView.setText("Loading favorites...");
        // The old cards are cleared so they cannot be used mid-load. Refresh stays disabled until
        // either callback re-enables it, so repeated presses do not overlap requests.
        favoritesListContainer.removeAllViews();
        refreshFavoritesButton.setEnabled(false);

        apiClient().fetchFavorites(new ApiCallback<List<CanonicalChannel>>() {
            @Override
            public void onSuccess(List<CanonicalChannel> channels) {
                refreshFavoritesButton.setEnabled(true);
                favoritesListContainer.removeAllViews();

                if (channels == null || channels.isEmpty()) {
                    favoritesStatusTextView.setText("No favorites yet. Use the star on a channel in Browse to add one.");
                    return;
                }

                favoritesStatusTextView.setText("Select a channel to play. Hold OK or use the star to remove it.");
                for (CanonicalChannel channel : channels) {
                    // Everything listed here is a favorite, whatever flag the entry carries.
                    // Favorites is not channel browsing, so the player's exit comes back here.
                    BrowseChannelActivity.addChannelCard(FavoritesActivity.this, favoritesListContainer, channel, true,
                            () -> startActivity(BrowseChannelActivity.canonicalPlayerIntent(
                                    FavoritesActivity.this, channel, channel.stateCode, channel.stateName, false)),
                            card -> removeFavorite(card, channel));
                }
                // The empty case has already returned, so child 0 exists here.
                favoritesListContainer.getChildAt(0).requestFocus();
            }

            @Override
            public void onError(String message) {
                // The list was cleared when the load began, so a failure leaves it empty with only
                // the message.
                refreshFavoritesButton.setEnabled(true);
                favoritesStatusTextView.setText("Could not load favorites.\n" + message);
            }
        });
    }

    /**
     * The star is disabled while the call runs. On success the card goes, and focus moves to the
     * card that takes its place, or to Refresh when none is left.
     */
    private void removeFavorite(CanonicalChannelCardView card, CanonicalChannel channel) {
        card.setFavoriteEnabled(false);

        apiClient().setFavorite(channel.canonicalChannelId, channel.stateCode, false, new ApiCallback<SoldeTorApiClient.FavoriteMutationResult>() {
            @Override
            public void onSuccess(SoldeTorApiClient.FavoriteMutationResult result) {
                // The index is read before the removal, because the card that then fills that slot
                // is the one after the removed card. For example, removing index 2 of 4 focuses
                // the new index 2, which was the fourth card. Removing index 3 of 4 gives min(3,
                // 2) = 2, the new last card. Math.max covers indexOfChild returning -1 when the
                // card has already left the list, such as after a reload.
                int index = favoritesListContainer.indexOfChild(card);
                favoritesListContainer.removeView(card);
                int count = favoritesListContainer.getChildCount();
                if (count == 0) {
                    favoritesStatusTextView.setText("No favorites left. Use the star on a channel in Browse to add one.");
                    refreshFavoritesButton.requestFocus();
                } else {
                    favoritesListContainer.getChildAt(Math.min(Math.max(index, 0), count - 1)).requestFocus();
                }
            }

            @Override
            public void onError(String message) {
                // The card stays and its star is re-enabled, so the removal can be tried again.
                card.setFavoriteEnabled(true);
                favoritesStatusTextView.setText("Could not remove the favorite.\n" + message);
            }
        });
    }

    /**
     * A new client is built for each call from the stored server URL and session marker, so a
     * changed login applies to the next request.
     */
    private SoldeTorApiClient apiClient() {
        return new SoldeTorApiClient(AppPrefs.getServerUrl(this), AppPrefs.getSessionMarker(this));
    }
}
