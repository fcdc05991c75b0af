/*
 * Builds a horizontal channel card in code: a logo tile on the left that shows the channel number
 * until a logo image downloads, a column of title, station detail, current-program and
 * availability text, and a favorite button on the right. The constructor assembles every child
 * view once from the CanonicalChannel it keeps. It then calls setFavorite, installs the focus
 * listener, starts the logo request and sets the card's spoken description. The logo is fetched
 * asynchronously on a shared OkHttp client, results reach the views through posts on the image
 * view, and failures fall back to the number text. Guide end times are parsed as UTC and shown as
 * local clock times in both the visible text and the description.
 */
package org.soldetor.player.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.soldetor.player.model.CanonicalChannel;

public final class CanonicalChannelCardView extends LinearLayout {
    /**
     * One client is shared by every card, so all logo downloads use a single OkHttp connection
     * pool and dispatcher instead of one per card.
     */
    private static final OkHttpClient LOGO_CLIENT = new OkHttpClient();

    /**
     * Palette for the resting and focused states; focus swaps COLOR_CARD for COLOR_CARD_FOCUSED
     * and COLOR_BORDER for COLOR_FOCUS_BORDER on the same drawable.
     */
    private static final int COLOR_CARD = Color.WHITE;
    private static final int COLOR_CARD_FOCUSED = Color.rgb(239, 246, 255);
    private static final int COLOR_BORDER = Color.rgb(216, 222, 232);
    private static final int COLOR_FOCUS_BORDER = Color.rgb(37, 99, 235);
    private static final int COLOR_PRIMARY = Color.rgb(30, 42, 56);
    private static final int COLOR_SECONDARY = Color.rgb(84, 98, 112);
    private static final int COLOR_MUTED = Color.rgb(105, 117, 130);
    private static final int COLOR_TILE_BACKGROUND = Color.rgb(213, 220, 230);
    private static final int COLOR_TILE_BORDER = Color.rgb(203, 213, 225);
    private static final int COLOR_UNAVAILABLE = Color.rgb(154, 48, 48);
    private static final int COLOR_FAVORITE = Color.rgb(190, 128, 0);

    /**
     * Source of every text on the card, and read again later by setFavorite, the focus listener
     * and updateCardContentDescription, so those reflect the channel's fields at the time they
     * run.
     */
    private final CanonicalChannel channel;
    /**
     * Kept as a field so the focus listener can recolor and restroke this same drawable rather
     * than building a new one on each focus change.
     */
    private final GradientDrawable cardBackground;
    private final GradientDrawable logoTileBackground;
    private final FrameLayout logoTileContainer;
    private final ImageView logoImageView;
    private final TextView logoFallbackTextView;
    private final Button favoriteButton;

    public CanonicalChannelCardView(
            Context context,
            CanonicalChannel channel,
            String serverUrl
    ) {
        super(context);

        // Rejected before any view is built because nearly every later step dereferences the
        // channel; the check follows super(context) because Java requires that call first.
        if (channel == null) {
            throw new IllegalArgumentException("channel is required");
        }

        this.channel = channel;

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(dp(14), dp(13), dp(12), dp(13));
        setMinimumHeight(dp(126));
        setClickable(true);
        setFocusable(true);
        // The platform focus highlight and press animator are switched off because focus is drawn
        // by installTvFocusVisuals, which recolors the background and raises the elevation.
        setDefaultFocusHighlightEnabled(false);
        setStateListAnimator(null);

        cardBackground = new GradientDrawable();
        cardBackground.setColor(COLOR_CARD);
        cardBackground.setCornerRadius(dp(14));
        cardBackground.setStroke(dp(1), COLOR_BORDER);
        setBackground(cardBackground);
        setElevation(dp(1));

        logoTileContainer = new FrameLayout(context);

        // An 86dp square logo tile with a 14dp gap before the text column.
        LayoutParams logoContainerParams = new LayoutParams(dp(86), dp(86));
        logoContainerParams.setMargins(0, 0, dp(14), 0);

        logoTileBackground = new GradientDrawable();
        logoTileBackground.setColor(COLOR_TILE_BACKGROUND);
        logoTileBackground.setCornerRadius(dp(12));
        logoTileBackground.setStroke(dp(1), COLOR_TILE_BORDER);
        logoTileContainer.setBackground(logoTileBackground);
        logoTileContainer.setPadding(dp(8), dp(8), dp(8), dp(8));

        // Added to the tile before the image view, so the image view is drawn above it; it shows
        // the channel number and stays visible until a bitmap is applied.
        logoFallbackTextView = new TextView(context);
        logoFallbackTextView.setGravity(Gravity.CENTER);
        logoFallbackTextView.setText(channel.channelNumber);
        logoFallbackTextView.setTextColor(COLOR_SECONDARY);
        logoFallbackTextView.setTextSize(18f);
        logoFallbackTextView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        logoFallbackTextView.setBackgroundColor(Color.TRANSPARENT);
        logoTileContainer.addView(
                logoFallbackTextView,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                )
        );

        logoImageView = new ImageView(context);
        logoImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logoImageView.setAdjustViewBounds(true);
        logoImageView.setPadding(dp(3), dp(3), dp(3), dp(3));
        logoImageView.setBackgroundColor(Color.TRANSPARENT);
        // Starts hidden; only the successful download path in loadLogo makes it visible.
        logoImageView.setVisibility(GONE);
        String label = channel.primaryName();
        // A primary name such as "News One" gives "News One logo"; an empty name gives the generic
        // "Channel logo".
        logoImageView.setContentDescription(label.isEmpty() ? "Channel logo" : label + " logo");
        logoTileContainer.addView(
                logoImageView,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                )
        );

        addView(logoTileContainer, logoContainerParams);

        LinearLayout informationLayout = new LinearLayout(context);
        informationLayout.setOrientation(VERTICAL);
        informationLayout.setGravity(Gravity.CENTER_VERTICAL);

        // Zero width with weight 1 gives the text column all the width left between the 86dp tile
        // and the 46dp favorite button.
        LayoutParams informationParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);

        TextView titleTextView = createTextView(context, 20, COLOR_PRIMARY, true);
        titleTextView.setText(channel.displayLabel());
        titleTextView.setMaxLines(1);
        titleTextView.setEllipsize(TextUtils.TruncateAt.END);
        informationLayout.addView(titleTextView);

        String detail = channel.stationDetail();
        // The detail row is only added when there is text, so a channel without station detail
        // leaves no blank line.
        if (!detail.isEmpty()) {
            TextView detailTextView = createTextView(context, 14, COLOR_SECONDARY, false);
            detailTextView.setText(detail);
            detailTextView.setMaxLines(1);
            detailTextView.setEllipsize(TextUtils.TruncateAt.END);

            LayoutParams detailLayoutParams = new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT
            );
            detailLayoutParams.topMargin = dp(2);
            informationLayout.addView(detailTextView, detailLayoutParams);
        }

        // Called after the title and detail rows and before the unavailable note, which fixes
        // their top-to-bottom order.
        addNowInformation(context, informationLayout);

        if (!channel.isAvailable()) {
            TextView unavailableTextView = createTextView(context, 14, COLOR_UNAVAILABLE, true);
            unavailableTextView.setText("Currently unavailable");

            LayoutParams unavailableParams = new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT
            );
            unavailableParams.topMargin = dp(5);
            informationLayout.addView(unavailableTextView, unavailableParams);

            // Dimmed to 0.72; the focus listener restores this same value when focus leaves and
            // uses 0.90 while focused.
            setAlpha(0.72f);
        }

        addView(informationLayout, informationParams);

        favoriteButton = new Button(context);
        favoriteButton.setAllCaps(false);
        favoriteButton.setMinWidth(0);
        favoriteButton.setMinimumWidth(0);
        favoriteButton.setMinHeight(0);
        favoriteButton.setMinimumHeight(0);
        favoriteButton.setTextSize(28f);
        favoriteButton.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        favoriteButton.setPadding(dp(4), 0, dp(4), 0);
        favoriteButton.setBackgroundColor(Color.TRANSPARENT);
        // Not focusable, so remote D-pad focus stays on the card itself; the button still receives
        // clicks set through setOnFavoriteClickListener.
        favoriteButton.setFocusable(false);

        LayoutParams favoriteParams = new LayoutParams(dp(46), dp(54));
        favoriteParams.setMargins(dp(6), 0, 0, 0);
        addView(favoriteButton, favoriteParams);

        // setFavorite already refreshes the description, but the later explicit call repeats it
        // once the logo request and focus listener are in place.
        setFavorite(channel.favorite);
        installTvFocusVisuals();
        // serverUrl is used only here to build the logo address and is not stored.
        loadLogo(serverUrl, channel);
        updateCardContentDescription();
    }

    public void setOnChannelClickListener(OnClickListener listener) {
        setOnClickListener(listener);
    }

    public void setOnFavoriteClickListener(OnClickListener listener) {
        favoriteButton.setOnClickListener(listener);
    }

    public void setOnChannelLongClickListener(OnLongClickListener listener) {
        // Long press is turned on only when a listener is supplied.
        setLongClickable(true);
        setOnLongClickListener(listener);
    }

    /**
     * Sets the glyph, its color and the button's spoken label, then refreshes the card
     * description; with a label "Ch 5", true gives "Remove Ch 5 from Favorites" and false gives
     * "Add Ch 5 to Favorites". The owner can call it again after toggling, without rebuilding the
     * card.
     */
    public void setFavorite(boolean favorite) {
        favoriteButton.setText(favorite ? "\u2605" : "\u2606");
        favoriteButton.setTextColor(favorite ? COLOR_FAVORITE : COLOR_SECONDARY);

        String label = channel.displayLabel();
        favoriteButton.setContentDescription(
                (favorite ? "Remove " : "Add ")
                        + label
                        + (favorite ? " from Favorites" : " to Favorites")
        );
        updateCardContentDescription();
    }

    public void setFavoriteEnabled(boolean enabled) {
        favoriteButton.setEnabled(enabled);
        // A disabled button is drawn at 45% opacity so it reads as inactive.
        favoriteButton.setAlpha(enabled ? 1f : 0.45f);
    }

    /**
     * Focused cards get a tinted fill, a 4dp blue stroke and 8dp elevation, and unavailable
     * channels rise from 0.72 to 0.90 alpha; losing focus reverses each change. The description is
     * rebuilt so that ", focused" is added or dropped.
     */
    private void installTvFocusVisuals() {
        setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                cardBackground.setColor(COLOR_CARD_FOCUSED);
                cardBackground.setStroke(dp(4), COLOR_FOCUS_BORDER);
                setElevation(dp(8));
                setAlpha(channel.isAvailable() ? 1f : 0.90f);
            } else {
                cardBackground.setColor(COLOR_CARD);
                cardBackground.setStroke(dp(1), COLOR_BORDER);
                setElevation(dp(1));
                setAlpha(channel.isAvailable() ? 1f : 0.72f);
            }

            setBackground(cardBackground);
            updateCardContentDescription();
        });
    }

    private void addNowInformation(
            Context context,
            LinearLayout informationLayout
    ) {
        CanonicalChannel.GuideInfo guide = channel.guide;

        // With no guide or no current program, one muted line replaces the whole NOW block and the
        // method stops.
        if (guide == null || !guide.hasNow()) {
            TextView unavailableGuideTextView = createTextView(context, 14, COLOR_MUTED, false);
            unavailableGuideTextView.setText("Program information unavailable");
            unavailableGuideTextView.setMaxLines(1);

            LayoutParams guideParams = new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT
            );
            guideParams.topMargin = dp(7);
            informationLayout.addView(unavailableGuideTextView, guideParams);
            return;
        }

        TextView nowLabel = createTextView(context, 12, COLOR_MUTED, true);
        nowLabel.setText("NOW");

        LayoutParams nowLabelParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        );
        nowLabelParams.topMargin = dp(7);
        informationLayout.addView(nowLabel, nowLabelParams);

        String nowText = guide.now.title;
        // A title "News" with an end time that formats to "9:30 PM" becomes "News  -  until 9:30
        // PM"; an end time that does not parse leaves only the title.
        String untilTime = formatSingleTime(guide.now.endUtc);

        if (!untilTime.isEmpty()) {
            nowText += "  -  until " + untilTime;
        }

        TextView nowTextView = createTextView(context, 15, COLOR_PRIMARY, false);
        nowTextView.setText(nowText);
        // Up to two lines are allowed here, unlike the one-line title, so long program titles wrap
        // once before being ellipsized.
        nowTextView.setMaxLines(2);
        nowTextView.setEllipsize(TextUtils.TruncateAt.END);
        informationLayout.addView(nowTextView);
    }

    private TextView createTextView(
            Context context,
            int textSizeSp,
            int textColor,
            boolean bold
    ) {
        TextView textView = new TextView(context);
        // TextView.setTextSize(float) takes scaled pixels, so these sizes follow the user's font
        // scale.
        textView.setTextSize(textSizeSp);
        textView.setTextColor(textColor);

        if (bold) {
            textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }

        return textView;
    }

    /**
     * Joins the parts in a fixed order: the label, ", now <title>", ", until <time>", ", currently
     * unavailable" and ", focused". For example: "Ch 5, now News, until 9:30 PM, focused". Each
     * part after the label appears only when its condition holds.
     */
    private void updateCardContentDescription() {
        StringBuilder description = new StringBuilder();
        description.append(channel.displayLabel());

        if (channel.guide != null && channel.guide.hasNow()) {
            description.append(", now ").append(channel.guide.now.title);

            String untilTime = formatSingleTime(channel.guide.now.endUtc);
            if (!untilTime.isEmpty()) {
                description.append(", until ").append(untilTime);
            }
        }

        if (!channel.isAvailable()) {
            description.append(", currently unavailable");
        }

        if (hasFocus()) {
            description.append(", focused");
        }

        setContentDescription(description.toString());
    }

    private void loadLogo(
            String serverUrl,
            CanonicalChannel channel
    ) {
        // A missing logo or one without a usable image shows the number tile and sends no request.
        if (channel.logo == null || !channel.logo.hasUsableImage()) {
            showLogoFallbackOnly();
            return;
        }

        String url = buildAssetUrl(serverUrl, channel.logo.publicPath);
        if (url.isEmpty()) {
            showLogoFallbackOnly();
            return;
        }

        Request request;

        // Request.Builder.url throws IllegalArgumentException for an address OkHttp cannot parse;
        // it is caught so a bad path shows the fallback instead of crashing the constructor.
        try {
            request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();
        } catch (IllegalArgumentException invalidUrl) {
            showLogoFallbackOnly();
            return;
        }

        // The tag records which address this image view expects; the success post compares against
        // it before applying a bitmap.
        logoImageView.setTag(url);

        // OkHttp runs these callbacks on a background thread, so every view change below is posted
        // to the image view's UI thread.
        LOGO_CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException error) {
                logoImageView.post(() -> showLogoFallbackOnly());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // try-with-resources closes the response on every exit, including the early
                // returns and a failure while reading the body.
                try (Response closeableResponse = response) {
                    if (!closeableResponse.isSuccessful()
                            || closeableResponse.body() == null) {
                        logoImageView.post(() -> showLogoFallbackOnly());
                        return;
                    }

                    // The whole body is read into memory and then decoded; a null bitmap means the
                    // bytes were not a decodable image.
                    byte[] bytes = closeableResponse.body().bytes();
                    Bitmap bitmap = BitmapFactory.decodeByteArray(
                            bytes,
                            0,
                            bytes.length
                    );

                    if (bitmap == null) {
                        logoImageView.post(() -> showLogoFallbackOnly());
                        return;
                    }

                    logoImageView.post(() -> {
                        // Ignore results for a logo request that is no longer current.
                        Object currentTag = logoImageView.getTag();
                        if (!url.equals(currentTag)) {
                            return;
                        }

                        logoImageView.setImageBitmap(bitmap);
                        logoImageView.setVisibility(VISIBLE);
                        logoFallbackTextView.setVisibility(GONE);
                    });
                }
            }
        });
    }

    private void showLogoFallbackOnly() {
        // Clears any earlier bitmap so that none lingers behind the number text.
        logoImageView.setImageDrawable(null);
        logoImageView.setVisibility(GONE);
        logoFallbackTextView.setVisibility(VISIBLE);
    }

    /**
     * Absolute http or https paths are returned unchanged. Relative paths are joined to the server
     * URL with exactly one slash, so a server ending in "//" and the path "logos/a.png" give the
     * server followed by "/logos/a.png". An empty path, or a relative path with no server, yields
     * "", which loadLogo treats as no logo.
     */
    private static String buildAssetUrl(
            String serverUrl,
            String publicPath
    ) {
        String cleanPath = publicPath == null ? "" : publicPath.trim();

        if (cleanPath.isEmpty()) {
            return "";
        }

        if (cleanPath.startsWith("https://") || cleanPath.startsWith("http://")) {
            return cleanPath;
        }

        String cleanServerUrl = serverUrl == null ? "" : serverUrl.trim();
        if (cleanServerUrl.isEmpty()) {
            return "";
        }

        // Strips every trailing slash, so that the join below produces a single separator.
        while (cleanServerUrl.endsWith("/")) {
            cleanServerUrl = cleanServerUrl.substring(0, cleanServerUrl.length() - 1);
        }

        if (!cleanPath.startsWith("/")) {
            cleanPath = "/" + cleanPath;
        }

        return cleanServerUrl + cleanPath;
    }

    /**
     * Formats with the "h:mm a" pattern in the device's default locale; it returns "" when parsing
     * fails, and callers then leave out the "until" part.
     */
    private static String formatSingleTime(String utcValue) {
        ZonedDateTime value = parseUtc(utcValue);
        if (value == null) {
            return "";
        }

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(
                "h:mm a",
                Locale.getDefault()
        );

        return formatter.format(value);
    }

    /**
     * Tries three forms in order: a zoned ISO instant via Instant.parse, then the first 19
     * characters as "yyyy-MM-dd HH:mm:ss", then the same characters as "yyyy-MM-dd'T'HH:mm:ss".
     * The last two are read as UTC. Each result is converted to the system zone, and null means no
     * form matched.
     */
    private static ZonedDateTime parseUtc(String value) {
        if (value == null) {
            return null;
        }

        String text = value.trim();
        if (text.isEmpty()) {
            return null;
        }

        try {
            return Instant.parse(text).atZone(ZoneId.systemDefault());
        } catch (DateTimeParseException ignored) {
        }

        // Both fallback patterns are exactly 19 characters long, so shorter text cannot match
        // either.
        if (text.length() < 19) {
            return null;
        }

        // Only the first 19 characters are parsed, so trailing fractional seconds or a zone suffix
        // are ignored by both fallbacks.
        String databaseValue = text.substring(0, 19);

        DateTimeFormatter databaseFormatter = DateTimeFormatter.ofPattern(
                "yyyy-MM-dd HH:mm:ss",
                Locale.US
        );

        try {
            LocalDateTime utcLocalDateTime = LocalDateTime.parse(
                    databaseValue,
                    databaseFormatter
            );

            return utcLocalDateTime
                    .atZone(ZoneOffset.UTC)
                    .withZoneSameInstant(ZoneId.systemDefault());
        } catch (DateTimeParseException ignored) {
        }

        DateTimeFormatter isoWithoutZoneFormatter = DateTimeFormatter.ofPattern(
                "yyyy-MM-dd'T'HH:mm:ss",
                Locale.US
        );

        try {
            LocalDateTime utcLocalDateTime = LocalDateTime.parse(
                    databaseValue,
                    isoWithoutZoneFormatter
            );

            return utcLocalDateTime
                    .atZone(ZoneOffset.UTC)
                    .withZoneSameInstant(ZoneId.systemDefault());
        } catch (DateTimeParseException ignored) {
            return null;
        }
    }

    /**
     * Converts dp to pixels and rounds; at density 2.0, dp(14) is 28 px, and at density 1.5,
     * dp(13) is 19.5, which rounds to 20.
     */
    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }
}
