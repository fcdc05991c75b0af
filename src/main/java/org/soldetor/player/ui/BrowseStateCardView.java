/*
 * Builds a focusable horizontal card for one BrowseState, with a flag box, the name over a
 * channel-count line, and a chevron. The flag box stacks a text fallback holding the upper-case
 * state code under an image. refreshFlagFromCache picks a cached bitmap, then a bundled drawable,
 * then the fallback, and can be called again after StateFlagCache gains new images. A focus
 * listener recolors the same background drawable, count text and chevron and rewrites the content
 * description, so focus is both visible and spoken.
 */
package org.soldetor.player.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.soldetor.player.R;
import org.soldetor.player.model.BrowseState;
import org.soldetor.player.util.StateFlagCache;

public final class BrowseStateCardView extends LinearLayout {
    private static final int COLOR_CARD = 0xFFFFFFFF;
    private static final int COLOR_CARD_FOCUSED = 0xFFEFF6FF;
    private static final int COLOR_BORDER = 0xFFD8DEE8;
    private static final int COLOR_FOCUS_BORDER = 0xFF2563EB;
    private static final int COLOR_PRIMARY = 0xFF1E2A38;
    private static final int COLOR_SECONDARY = 0xFF546270;
    private static final int COLOR_SECONDARY_FOCUSED = 0xFF1E3A8A;
    /**
     * Fill of the flag box, visible behind the fallback text and around any image that does not
     * cover it.
     */
    private static final int COLOR_FLAG_FALLBACK = 0xFFEEF2F7;

    private final BrowseState browseState;
    /**
     * Both views are checked for null in refreshFlagFromCache, which is first called from the
     * constructor once both exist.
     */
    private ImageView cachedFlagImage;
    private TextView cachedFlagFallback;

    public BrowseStateCardView(Context context, final BrowseState browseState) {
        super(context);
        // Rejecting null here lets every other member read browseState directly; its code field
        // may still be null and is handled where it is read.
        if (browseState == null) {
            throw new IllegalArgumentException("state is required");
        }
        this.browseState = browseState;

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(dp(12), dp(10), dp(12), dp(10));
        setMinimumHeight(dp(76));
        setClickable(true);
        setFocusable(true);
        setDefaultFocusHighlightEnabled(false);
        // With no state-list animator and the scale fixed at 1.0, the platform adds no focus
        // animation; the focus look comes only from the listener below.
        setStateListAnimator(null);
        setScaleX(1.0f);
        setScaleY(1.0f);

        final GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(COLOR_CARD);
        cardBg.setCornerRadius(dp(12));
        cardBg.setStroke(dp(1), COLOR_BORDER);
        setBackground(cardBg);
        setElevation(dp(1));

        FrameLayout flagFrame = new FrameLayout(context);
        GradientDrawable flagFrameBg = new GradientDrawable();
        flagFrameBg.setColor(COLOR_FLAG_FALLBACK);
        flagFrameBg.setCornerRadius(dp(8));
        flagFrameBg.setStroke(dp(1), COLOR_BORDER);
        flagFrame.setBackground(flagFrameBg);
        // Clipping to the outline makes a flag image follow the rounded corners of the frame's
        // background.
        flagFrame.setClipToOutline(true);

        LinearLayout.LayoutParams flagParams = new LinearLayout.LayoutParams(dp(72), dp(48));
        flagParams.setMargins(0, 0, dp(14), 0);

        cachedFlagFallback = new TextView(context);
        cachedFlagFallback.setGravity(Gravity.CENTER);
        cachedFlagFallback.setText(stateCode(browseState));
        cachedFlagFallback.setTextColor(COLOR_SECONDARY);
        cachedFlagFallback.setTextSize(16);
        cachedFlagFallback.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        flagFrame.addView(cachedFlagFallback, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // The image is added after the fallback, so it draws on top; refreshFlagFromCache also
        // toggles the visibility of both.
        cachedFlagImage = new ImageView(context);
        cachedFlagImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cachedFlagImage.setContentDescription(browseState.displayName() + " flag");
        refreshFlagFromCache();
        flagFrame.addView(cachedFlagImage, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        addView(flagFrame, flagParams);

        LinearLayout textColumn = new LinearLayout(context);
        textColumn.setOrientation(VERTICAL);
        textColumn.setGravity(Gravity.CENTER_VERTICAL);
        // Zero width with weight 1 lets the text column take all the width left between the flag
        // box and the chevron.
        LinearLayout.LayoutParams textColumnParams = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.0f
        );

        TextView nameView = new TextView(context);
        nameView.setText(browseState.displayName());
        nameView.setTextSize(18);
        nameView.setTextColor(COLOR_PRIMARY);
        nameView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        nameView.setMaxLines(1);
        textColumn.addView(nameView);

        final TextView countView = new TextView(context);
        String countText = buildCountText(browseState);
        countView.setText(countText);
        countView.setTextSize(13);
        countView.setTextColor(COLOR_SECONDARY);
        LinearLayout.LayoutParams countParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        countParams.topMargin = dp(2);
        textColumn.addView(countView, countParams);

        addView(textColumn, textColumnParams);

        final TextView chevron = new TextView(context);
        chevron.setText(">");
        chevron.setTextSize(28);
        chevron.setTextColor(COLOR_SECONDARY);
        chevron.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams chevronParams = new LinearLayout.LayoutParams(dp(36), dp(48));
        chevronParams.setMargins(dp(8), 0, 0, 0);
        addView(chevron, chevronParams);

        setContentDescription(browseState.displayName() + ", " + countText);

        // The listener mutates the same cardBg drawable and then sets it again, so no new drawable
        // is created per focus change.
        setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    cardBg.setColor(COLOR_CARD_FOCUSED);
                    cardBg.setStroke(dp(4), COLOR_FOCUS_BORDER);
                    countView.setTextColor(COLOR_SECONDARY_FOCUSED);
                    chevron.setTextColor(COLOR_FOCUS_BORDER);
                    setElevation(dp(7));
                    setContentDescription(browseState.displayName() + ", focused, " + buildCountText(browseState));
                } else {
                    cardBg.setColor(COLOR_CARD);
                    cardBg.setStroke(dp(1), COLOR_BORDER);
                    countView.setTextColor(COLOR_SECONDARY);
                    chevron.setTextColor(COLOR_SECONDARY);
                    setElevation(dp(1));
                    setContentDescription(browseState.displayName() + ", " + buildCountText(browseState));
                }
                setBackground(cardBg);
            }
        });
    }

    /**
     * Zero or fewer channels gives "No channels currently listed". With 1 of 1 available the
     * result is "1 channel available", with 5 of 5 it is "5 channels available", and with 3 of 5
     * it is "3 of 5 channels available".
     */
    private static String buildCountText(BrowseState state) {
        if (state.channelCount <= 0) {
            return "No channels currently listed";
        }
        if (state.availableChannelCount == state.channelCount) {
            return state.channelCount + (state.channelCount == 1 ? " channel available" : " channels available");
        }
        return state.availableChannelCount + " of " + state.channelCount + " channels available";
    }

    public void refreshFlagFromCache() {
        if (cachedFlagImage == null || cachedFlagFallback == null) {
            return;
        }

        // A cached bitmap for the state code wins over the bundled drawable.
        Bitmap cached = StateFlagCache.readCached(getContext(), browseState.code);
        if (cached != null) {
            cachedFlagImage.setImageBitmap(cached);
            cachedFlagImage.setVisibility(VISIBLE);
            cachedFlagFallback.setVisibility(GONE);
            return;
        }

        // A return value of 0 means no bundled drawable exists for this code.
        int bundledFlag = flagDrawableForState(browseState.code);
        if (bundledFlag != 0) {
            cachedFlagImage.setImageResource(bundledFlag);
            cachedFlagImage.setVisibility(VISIBLE);
            cachedFlagFallback.setVisibility(GONE);
            return;
        }

        // When neither source has an image, the code text is shown instead.
        cachedFlagImage.setVisibility(GONE);
        cachedFlagFallback.setVisibility(VISIBLE);
    }


    private static int flagDrawableForState(String stateCode) {
        // Trimming and upper-casing with Locale.US lets " md" match; only the code MD has a
        // bundled drawable.
        String code = stateCode == null ? "" : stateCode.trim().toUpperCase(Locale.US);
        if ("MD".equals(code)) {
            return R.drawable.flag_md;
        }
        return 0;
    }

    /**
     * A blank or null code falls back to the first two letters of the display name, so "Texas"
     * becomes "TE"; a name shorter than two characters is used whole.
     */
    private static String stateCode(BrowseState state) {
        String code = state.code == null ? "" : state.code.trim().toUpperCase(Locale.US);
        if (!code.isEmpty()) {
            return code;
        }
        String name = state.displayName();
        return name.length() >= 2
                ? name.substring(0, 2).toUpperCase(Locale.US)
                : name.toUpperCase(Locale.US);
    }

    /**
     * Uses the same rounding as the activity's helper, so 12 dp at density 1.5 becomes 18 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
