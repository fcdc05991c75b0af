/*
 * Shows the states that have shared channels and opens the channel browser for the one the user
 * picks. onCreate wires the buttons and navigation, then loadStates asks the API client for the
 * list, but only when a session marker exists and mock mode is off. On success each state becomes
 * a card, and the cards are chained into a D-pad focus path between the Refresh button and the
 * navigation row. Flags are refreshed through StateFlagCache, and its callback updates the cards
 * already built. onResume consumes any pending deferred return and, if it is usable, forwards
 * straight to the channel browser with focus hints.
 */
package org.soldetor.player.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.soldetor.player.R;
import org.soldetor.player.api.ApiCallback;
import org.soldetor.player.api.SoldeTorApiClient;
import org.soldetor.player.model.BrowseState;
import org.soldetor.player.util.AppPrefs;
import org.soldetor.player.util.StateFlagCache;
import org.soldetor.player.util.TvDeferredBrowseReturn;
import org.soldetor.player.util.TvExitTraceStore;
import org.soldetor.player.util.TvUpdateChecker;

public class BrowseStateActivity extends Activity {
    /**
     * These keys go on the intent that opens BrowseChannelActivity; onResume writes the same keys
     * as literal strings, so the two must stay identical.
     */
    public static final String EXTRA_STATE_CODE = "org.soldetor.player.BROWSE_STATE_CODE";
    public static final String EXTRA_STATE_NAME = "org.soldetor.player.BROWSE_STATE_NAME";

    private TextView browseStateStatusTextView;
    private LinearLayout browseStateListContainer;
    private Button refreshBrowseStatesButton;
    private Button backFromBrowseStatesButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse_state);
        SystemBarInsets.applyToContent(this);

        browseStateStatusTextView = findViewById(R.id.browseStateStatusTextView);
        browseStateListContainer = findViewById(R.id.browseStateListContainer);
        refreshBrowseStatesButton = findViewById(R.id.refreshBrowseStatesButton);
        backFromBrowseStatesButton = findViewById(R.id.backFromBrowseStatesButton);

        refreshBrowseStatesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadStates();
            }
        });

        backFromBrowseStatesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Only Refresh gets the custom focus visual; Back keeps the layout's own styling.
        installSecondaryButtonFocus(refreshBrowseStatesButton, "Refresh");

        // Runs after setContentView so that the navigation buttons can be found in the inflated
        // layout.
        AppNavigation.bind(this, AppNavigation.Tab.BROWSE);
        loadStates();
        TvUpdateChecker.notifyOnStartup(this);
    }


    @Override
    protected void onResume() {
        super.onResume();
        TvExitTraceStore.publishToStatus(this, browseStateStatusTextView, "STATES_ON_RESUME");
        // Only a non-null entry whose isUsable() returns true triggers forwarding; otherwise the
        // state list simply stays on screen.
        TvDeferredBrowseReturn.Pending pending = TvDeferredBrowseReturn.consume();
        if (pending != null && pending.isUsable()) {
            TvExitTraceStore.mark(this, "STATES_DEFERRED_CHANNEL_RETURN_BEGIN");
            Intent intent = new Intent(this, BrowseChannelActivity.class);
            intent.putExtra("org.soldetor.player.BROWSE_STATE_CODE", pending.stateCode);
            // An empty name falls back to the code, so a pending return with code "XX" and name ""
            // opens a channel screen titled "XX".
            intent.putExtra("org.soldetor.player.BROWSE_STATE_NAME", pending.stateName.isEmpty() ? pending.stateCode : pending.stateName);
            // These two extras ask the channel screen to restore focus to the channel recorded in
            // the pending return.
            intent.putExtra("org.soldetor.player.RETURN_TO_CHANNEL_BROWSE", true);
            intent.putExtra("org.soldetor.player.RETURN_FOCUS_CANONICAL_CHANNEL_ID", pending.canonicalChannelId);
            startActivity(intent);
            TvExitTraceStore.mark(this, "STATES_DEFERRED_CHANNEL_RETURN_END");
        }
    }
    private void loadStates() {
        // Without a session, or in mock mode, no request is made. The list is cleared and the
        // controls are not disabled in this branch.
        if (!AppPrefs.hasSessionMarker(this) || AppPrefs.isMockMode(this)) {
            browseStateStatusTextView.setText("A real SoldeTor login is required to browse shared channels.");
            browseStateListContainer.removeAllViews();
            return;
        }

        browseStateStatusTextView.setText("Loading available states...");
        browseStateListContainer.removeAllViews();
        // Refresh is disabled while the request is in flight, so a second load cannot be started;
        // setControlsEnabled keeps Back enabled.
        setControlsEnabled(false);

        SoldeTorApiClient client = new SoldeTorApiClient(AppPrefs.getServerUrl(this), AppPrefs.getSessionMarker(this));
        client.fetchBrowseStates(new ApiCallback<List<BrowseState>>() {
            @Override
            public void onSuccess(List<BrowseState> states) {
                setControlsEnabled(true);
                // Cleared again before building so the container holds only this response's cards.
                browseStateListContainer.removeAllViews();

                // A null or empty result shows a message and builds no focus graph, so focus stays
                // where the user left it.
                if (states == null || states.isEmpty()) {
                    browseStateStatusTextView.setText("No states currently have shared channels listed. This may happen when participating TV servers are offline. Use Refresh to check again.");
                    return;
                }

                browseStateStatusTextView.setText("Select a state.");
                final List<BrowseStateCardView> stateCards = new ArrayList<BrowseStateCardView>();
                for (final BrowseState state : states) {
                    final BrowseStateCardView stateCard = new BrowseStateCardView(BrowseStateActivity.this, state);
                    // A generated id is needed because the focus links below refer to views by id.
                    stateCard.setId(View.generateViewId());
                    stateCard.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openState(state);
                        }
                    });

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    params.setMargins(0, 0, 0, dp(10));
                    browseStateListContainer.addView(stateCard, params);
                    stateCards.add(stateCard);
                }

                configureTvFocusGraph(stateCards);
                // The refresh may finish after the user has left, so the callback checks
                // isFinishing and isDestroyed before touching the cards captured in stateCards.
                StateFlagCache.refresh(BrowseStateActivity.this, AppPrefs.getServerUrl(BrowseStateActivity.this), states, new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        for (BrowseStateCardView stateCard : stateCards) {
                            stateCard.refreshFlagFromCache();
                        }
                    }
                });
            }

            @Override
            public void onError(String message) {
                setControlsEnabled(true);
                browseStateListContainer.removeAllViews();
                // The server or network message is shown on its own line under the fixed heading.
                browseStateStatusTextView.setText("Could not load states.\n" + message);
            }
        });
    }

    /**
     * With three cards the links are: Refresh down goes to card 0; card 0 goes up to Refresh and
     * down to card 1; card 1 goes up to card 0 and down to card 2; card 2 goes up to card 1 and
     * down to the Browse nav button; every nav button goes up to card 2. Left and right movement
     * is left to the platform.
     */
    private void configureTvFocusGraph(List<BrowseStateCardView> stateCards) {
        if (stateCards == null || stateCards.isEmpty()) {
            return;
        }

        final Button navBrowseButton = findViewById(R.id.navBrowseButton);
        final Button navFavoritesButton = findViewById(R.id.navFavoritesButton);
        final Button navDvrButton = findViewById(R.id.navDvrButton);
        final Button navDevicesButton = findViewById(R.id.navDevicesButton);
        final Button navSettingsButton = findViewById(R.id.navSettingsButton);

        final BrowseStateCardView firstCard = stateCards.get(0);
        final BrowseStateCardView lastCard = stateCards.get(stateCards.size() - 1);

        refreshBrowseStatesButton.setNextFocusDownId(firstCard.getId());

        for (int i = 0; i < stateCards.size(); i++) {
            BrowseStateCardView current = stateCards.get(i);
            int upId = i == 0 ? refreshBrowseStatesButton.getId() : stateCards.get(i - 1).getId();
            // The last card points at the Browse button by its resource id, even if that button is
            // absent from the layout.
            int downId = i == stateCards.size() - 1 ? R.id.navBrowseButton : stateCards.get(i + 1).getId();
            current.setNextFocusUpId(upId);
            current.setNextFocusDownId(downId);
        }

        if (navBrowseButton != null) navBrowseButton.setNextFocusUpId(lastCard.getId());
        if (navFavoritesButton != null) navFavoritesButton.setNextFocusUpId(lastCard.getId());
        if (navDvrButton != null) navDvrButton.setNextFocusUpId(lastCard.getId());
        if (navDevicesButton != null) navDevicesButton.setNextFocusUpId(lastCard.getId());
        if (navSettingsButton != null) navSettingsButton.setNextFocusUpId(lastCard.getId());

        // Posting delays the request until the cards just added are attached, so focus lands on
        // the first card rather than staying on the button that had it.
        firstCard.post(new Runnable() {
            @Override
            public void run() {
                firstCard.requestFocus();
            }
        });
    }

    /**
     * A null button is ignored. The focus listener captures the label so each redraw keeps the
     * same spoken name.
     */
    private void installSecondaryButtonFocus(final Button button, final String label) {
        if (button == null) {
            return;
        }

        button.setFocusable(true);
        button.setDefaultFocusHighlightEnabled(false);
        button.setBackgroundTintList(null);
        button.setStateListAnimator(null);
        applySecondaryButtonVisual(button, label, false);

        button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                applySecondaryButtonVisual(button, label, hasFocus);
            }
        });
    }

    /**
     * The previous animation is cancelled first so a quick focus change cannot let an older scale
     * finish last. Focused buttons grow to 1.08 over 90 ms and shrink back to 1.0 on blur.
     */
    private void applySecondaryButtonVisual(Button button, String label, boolean focused) {
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(10));

        if (focused) {
            bg.setColor(Color.rgb(37, 99, 235));
            bg.setStroke(dp(3), Color.WHITE);
            button.setTextColor(Color.WHITE);
            button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            button.setElevation(dp(8));
            button.animate().cancel();
            button.animate().scaleX(1.08f).scaleY(1.08f).setDuration(90).start();
            button.setContentDescription(label + ", focused");
        } else {
            bg.setColor(Color.rgb(229, 234, 240));
            bg.setStroke(dp(1), Color.rgb(203, 213, 225));
            button.setTextColor(getColor(R.color.lts_dark));
            button.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            button.setElevation(0f);
            button.animate().cancel();
            button.animate().scaleX(1.0f).scaleY(1.0f).setDuration(90).start();
            button.setContentDescription(label);
        }

        button.setBackground(bg);
    }

    /**
     * Only the code and display name are passed; unlike the deferred return, no focus hints are
     * added.
     */
    private void openState(BrowseState state) {
        Intent intent = new Intent(this, BrowseChannelActivity.class);
        intent.putExtra(EXTRA_STATE_CODE, state.code);
        intent.putExtra(EXTRA_STATE_NAME, state.displayName());
        startActivity(intent);
    }

    /**
     * The argument affects Refresh only; Back is set enabled on every call, so the user can always
     * leave.
     */
    private void setControlsEnabled(boolean enabled) {
        refreshBrowseStatesButton.setEnabled(enabled);
        backFromBrowseStatesButton.setEnabled(true);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
