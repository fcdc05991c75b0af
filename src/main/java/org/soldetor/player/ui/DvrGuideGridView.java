/*
 * Builds a TV-style program guide grid: a fixed channel column on the left, a time header across
 * the top, and a timeline of event cards that scrolls both ways. The constructor snaps the guide
 * window to a half-hour axis, sizes the timeline from it, nests the scroll views, links their
 * scroll positions, builds one row per channel, and posts a scroll to the current time. Card
 * positions and widths all come from secondsToX, which maps seconds on the axis to pixels. Each
 * row's cards are kept in focusRows, which rebuildFocusGraph turns into D-pad navigation within
 * rows, between rows, and out to caller-supplied views. Clicking a card hands its event to the
 * selection handler, and channel logos load in the background and appear only when the fetch and
 * decode succeed.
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
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.soldetor.player.model.DvrGuide;

/**
 * A vertical layout of two rows, a header row and a body row. In each, a fixed-width channel part
 * sits beside a timeline part that takes the remaining width through weight 1, so the header and
 * the body columns line up.
 */
public final class DvrGuideGridView extends LinearLayout {
    private static final int CHANNEL_WIDTH_DP = 190;
    private static final int ROW_HEIGHT_DP = 74;
    private static final int HEADER_HEIGHT_DP = 44;
    /**
     * Pixel scale of the timeline: one half-hour slot is this wide, so an hour spans 220 dp and a
     * card's width is proportional to its clipped duration.
     */
    private static final int HALF_HOUR_WIDTH_DP = 110;
    /**
     * A 5-minute event maps to about 18 dp, minus the 4 dp gap, so it is raised to this width and
     * can reach past its own end time.
     */
    private static final int MIN_EVENT_WIDTH_DP = 46;
    /**
     * 1800 seconds: the step of the header and row grid lines and the unit the axis bounds are
     * rounded to.
     */
    private static final long HALF_HOUR_SECONDS = 30L * 60L;
    /**
     * One static client serves the logo requests of every instance of this view.
     */
    private static final OkHttpClient LOGO_CLIENT = new OkHttpClient();
    /**
     * Locale.US fixes the month and day names and the AM/PM marker regardless of device locale,
     * while the instant itself is rendered in localZone.
     */
    private static final DateTimeFormatter AXIS_TIME_FORMAT = DateTimeFormatter.ofPattern("h:mm a", Locale.US);
    private static final DateTimeFormatter AXIS_DATE_FORMAT = DateTimeFormatter.ofPattern("EEE MMM d", Locale.US);
    private static final DateTimeFormatter EVENT_TIME_FORMAT = DateTimeFormatter.ofPattern("h:mm a", Locale.US);

    private final DvrGuide guide;
    private final String serverUrl;
    private final EventSelectionHandler eventSelectionHandler;
    /**
     * Captured once per view, so every axis label and card time uses the zone in effect when the
     * grid was built.
     */
    private final ZoneId localZone = ZoneId.systemDefault();
    /**
     * Half-hour-aligned epoch seconds bounding the drawn range; events are clipped to [axisStart,
     * axisStop) before they are placed.
     */
    private final long axisStart;
    private final long axisStop;
    private final int timelineWidthPx;
    private final FrameLayout timeHeader;
    private final HorizontalScrollView timeHeaderScroll;
    private final LinearLayout channelColumn;
    private final ScrollView channelVerticalScroll;
    private final LinearLayout timelineColumn;
    private final ScrollView timelineVerticalScroll;
    private final HorizontalScrollView timelineHorizontalScroll;
    /**
     * One list per timeline row, in the same order as the rows in timelineColumn. Each list holds
     * that row's cards in the order eventsForChannel returned them, and is empty for rows with
     * nothing drawn.
     */
    private final List<List<GuideEventCell>> focusRows = new ArrayList<>();

    /**
     * View ids reached by D-pad up from the top row of cards and down from the bottom row; NO_ID
     * means no such link is set.
     */
    private int externalTopFocusId = View.NO_ID;
    private int externalBottomFocusId = View.NO_ID;
    private int initialFocusViewId = View.NO_ID;
    /**
     * Set while one scroll view is being moved to match another, so the echo from the moved view
     * is ignored instead of bouncing back.
     */
    private boolean synchronizingHorizontal;
    private boolean synchronizingVertical;

    @FunctionalInterface
    public interface EventSelectionHandler {
        void open(DvrGuide.Event event);
    }

    /**
     * The guide is required. A null serverUrl becomes empty, which still allows logos whose paths
     * are absolute http or https URLs. A null handler makes card clicks do nothing.
     */
    public DvrGuideGridView(
            Context context,
            DvrGuide guide,
            String serverUrl,
            EventSelectionHandler eventSelectionHandler
    ) {
        super(context);
        if (guide == null) {
            throw new IllegalArgumentException("Guide is required.");
        }
        this.guide = guide;
        this.serverUrl = serverUrl == null ? "" : serverUrl.trim();
        this.eventSelectionHandler = eventSelectionHandler;
        // Example: a window from 10:12 to 12:05 gives an axis from 10:00 to 12:30, which is five
        // slots and 550 dp of timeline.
        this.axisStart = floorToHalfHour(guide.windowStartEpochSeconds);
        this.axisStop = ceilToHalfHour(guide.windowStopEpochSeconds);
        // At least one slot, even when the window stop is at or before its start.
        long slotCount = Math.max(1L, (this.axisStop - this.axisStart) / HALF_HOUR_SECONDS);
        // Computed in long and capped at Integer.MAX_VALUE, so a very long window cannot overflow
        // the int pixel width.
        long desiredWidth = (long) dp(HALF_HOUR_WIDTH_DP) * slotCount;
        this.timelineWidthPx = (int) Math.min(Integer.MAX_VALUE, Math.max(dp(HALF_HOUR_WIDTH_DP), desiredWidth));

        setOrientation(VERTICAL);
        // Clipping is off here and in the rows, so focused cards that are scaled and raised can
        // draw past their own bounds.
        setClipChildren(false);
        setClipToPadding(false);
        setBackgroundColor(Color.rgb(248, 250, 252));

        int channelWidth = dp(CHANNEL_WIDTH_DP);
        int headerHeight = dp(HEADER_HEIGHT_DP);

        TextView cornerHeader = createCornerHeader();
        timeHeader = createTimeHeader();
        timeHeaderScroll = new HorizontalScrollView(context);
        timeHeaderScroll.setHorizontalScrollBarEnabled(false);
        timeHeaderScroll.setFillViewport(false);
        // The header scroller never takes focus, so the D-pad stays on cards; its position follows
        // the timeline through installScrollSynchronization.
        timeHeaderScroll.setFocusable(false);
        timeHeaderScroll.setFocusableInTouchMode(false);
        timeHeaderScroll.addView(
                timeHeader,
                new FrameLayout.LayoutParams(timelineWidthPx, headerHeight)
        );

        LinearLayout headerRow = new LinearLayout(context);
        headerRow.setOrientation(HORIZONTAL);
        headerRow.addView(
                cornerHeader,
                new LinearLayout.LayoutParams(channelWidth, headerHeight)
        );
        headerRow.addView(
                timeHeaderScroll,
                new LinearLayout.LayoutParams(0, headerHeight, 1f)
        );
        addView(headerRow, new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight));

        channelColumn = new LinearLayout(context);
        channelColumn.setOrientation(VERTICAL);
        channelVerticalScroll = new ScrollView(context);
        channelVerticalScroll.setFillViewport(false);
        channelVerticalScroll.setVerticalScrollBarEnabled(false);
        channelVerticalScroll.setHorizontalScrollBarEnabled(false);
        // The channel column is not focusable and hides its scroll bars; its vertical position
        // follows the timeline's vertical scroll.
        channelVerticalScroll.setFocusable(false);
        channelVerticalScroll.addView(
                channelColumn,
                new FrameLayout.LayoutParams(channelWidth, LayoutParams.WRAP_CONTENT)
        );

        timelineColumn = new LinearLayout(context);
        timelineColumn.setOrientation(VERTICAL);
        timelineColumn.setClipChildren(false);
        timelineColumn.setClipToPadding(false);
        timelineVerticalScroll = new ScrollView(context);
        timelineVerticalScroll.setFillViewport(false);
        timelineVerticalScroll.setVerticalScrollBarEnabled(false);
        timelineVerticalScroll.setHorizontalScrollBarEnabled(false);
        timelineVerticalScroll.addView(
                timelineColumn,
                new FrameLayout.LayoutParams(timelineWidthPx, LayoutParams.WRAP_CONTENT)
        );

        // The horizontal scroller holds the vertical one, which is timelineWidthPx wide, so rows
        // scroll up and down inside a strip that slides sideways as a whole.
        timelineHorizontalScroll = new HorizontalScrollView(context);
        timelineHorizontalScroll.setFillViewport(false);
        timelineHorizontalScroll.setHorizontalScrollBarEnabled(false);
        timelineHorizontalScroll.addView(
                timelineVerticalScroll,
                new FrameLayout.LayoutParams(timelineWidthPx, LayoutParams.MATCH_PARENT)
        );

        LinearLayout bodyRow = new LinearLayout(context);
        bodyRow.setOrientation(HORIZONTAL);
        bodyRow.addView(
                channelVerticalScroll,
                new LinearLayout.LayoutParams(channelWidth, LayoutParams.MATCH_PARENT)
        );
        bodyRow.addView(
                timelineHorizontalScroll,
                new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
        );
        // Zero height with weight 1 makes the body fill whatever space the header leaves.
        addView(bodyRow, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        // Listeners go in before rows are built. The jump to now is posted so it runs after layout
        // has given the scroll views a size; before that, scrollTo would have nothing to scroll
        // within.
        installScrollSynchronization();
        buildRows();
        post(this::scrollToNow);
    }

    /**
     * Stores the ids and rewires every card at once, so cards on the top and bottom rows then lead
     * out to these views.
     */
    public void setExternalFocusTargets(int topFocusId, int bottomFocusId) {
        this.externalTopFocusId = topFocusId;
        this.externalBottomFocusId = bottomFocusId;
        rebuildFocusGraph();
    }

    /**
     * The id of the first card whose event is flagged current, else the first whose real stop time
     * was later than the build time, else NO_ID. The caller can request focus on that id.
     */
    public int getInitialFocusViewId() {
        return initialFocusViewId;
    }

    /**
     * Counts rows, including the single placeholder row, so this returns 1 when the guide has no
     * channels.
     */
    public int getChannelRowCount() {
        return focusRows.size();
    }

    private TextView createCornerHeader() {
        TextView cornerHeader = new TextView(getContext());
        cornerHeader.setText("Channels");
        cornerHeader.setGravity(Gravity.CENTER_VERTICAL);
        cornerHeader.setPadding(dp(12), 0, dp(10), 0);
        cornerHeader.setTextColor(Color.rgb(48, 70, 95));
        cornerHeader.setTextSize(11f);
        cornerHeader.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        cornerHeader.setBackground(borderedBackground(
                Color.rgb(233, 238, 245),
                Color.rgb(215, 224, 235),
                1
        ));
        return cornerHeader;
    }

    /**
     * Draws one grid line and one time label per slot. A date is added only on slots whose date
     * differs from the slot before, so the first slot and the first slot of each new day carry
     * one.
     */
    private FrameLayout createTimeHeader() {
        FrameLayout header = new FrameLayout(getContext());
        header.setBackgroundColor(Color.rgb(233, 238, 245));
        int headerHeight = dp(HEADER_HEIGHT_DP);
        String previousDate = "";

        for (long time = axisStart; time < axisStop; time += HALF_HOUR_SECONDS) {
            int x = secondsToX(time - axisStart);

            View gridLine = new View(getContext());
            gridLine.setBackgroundColor(Color.rgb(215, 224, 235));
            FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams(dp(1), headerHeight);
            lineParams.leftMargin = x;
            header.addView(gridLine, lineParams);

            TextView timeLabel = new TextView(getContext());
            timeLabel.setText(formatAxisTime(time));
            timeLabel.setTextColor(Color.rgb(48, 70, 95));
            timeLabel.setTextSize(10f);
            timeLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            // The label is one slot wide minus its 6 dp inset, so it stays within its own slot.
            FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(
                    dp(HALF_HOUR_WIDTH_DP) - dp(6),
                    dp(21)
            );
            labelParams.leftMargin = x + dp(6);
            labelParams.topMargin = dp(1);
            header.addView(timeLabel, labelParams);

            // The first slot always shows its date, since no date has been shown yet.
            String dateLabel = formatAxisDate(time);
            if (!dateLabel.equals(previousDate)) {
                TextView dateText = new TextView(getContext());
                dateText.setText(dateLabel);
                dateText.setTextColor(Color.rgb(123, 137, 154));
                dateText.setTextSize(9f);
                dateText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                FrameLayout.LayoutParams dateParams = new FrameLayout.LayoutParams(dp(120), dp(20));
                dateParams.leftMargin = x + dp(6);
                dateParams.topMargin = dp(21);
                header.addView(dateText, dateParams);
                previousDate = dateLabel;
            }
        }

        // The badge position reflects the clock when the header is built, and it is only drawn
        // when that moment lies on the axis.
        long now = Instant.now().getEpochSecond();
        if (now >= axisStart && now < axisStop) {
            int nowX = secondsToX(now - axisStart);
            TextView nowLabel = new TextView(getContext());
            nowLabel.setText("NOW");
            nowLabel.setGravity(Gravity.CENTER);
            nowLabel.setTextColor(Color.WHITE);
            nowLabel.setTextSize(8f);
            nowLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            GradientDrawable nowBackground = new GradientDrawable();
            nowBackground.setColor(Color.rgb(168, 58, 58));
            nowBackground.setCornerRadius(dp(12));
            nowLabel.setBackground(nowBackground);
            FrameLayout.LayoutParams nowParams = new FrameLayout.LayoutParams(dp(38), dp(18));
            // The badge sits 4 dp right of the now line and never closer than 2 dp to the left
            // edge.
            nowParams.leftMargin = Math.max(dp(2), nowX + dp(4));
            nowParams.topMargin = dp(23);
            header.addView(nowLabel, nowParams);
        }

        return header;
    }

    /**
     * Adds, for each channel, a channel cell and a timeline row of the same fixed height, so row i
     * of both columns stays aligned while they scroll together. It also records the focusable
     * cards and picks the initial focus target.
     */
    private void buildRows() {
        // Reset so the row list and initial id reflect only this build.
        focusRows.clear();
        initialFocusViewId = View.NO_ID;
        GuideEventCell firstAvailable = null;
        GuideEventCell onNow = null;
        long now = Instant.now().getEpochSecond();

        // With no channels a single placeholder row is shown, initialFocusViewId stays NO_ID, and
        // no focus wiring is needed.
        if (guide.channels.isEmpty()) {
            addEmptyGuideRow();
            return;
        }

        for (DvrGuide.Channel channel : guide.channels) {
            channelColumn.addView(
                    createChannelCell(channel),
                    new LinearLayout.LayoutParams(dp(CHANNEL_WIDTH_DP), dp(ROW_HEIGHT_DP))
            );

            FrameLayout timelineRow = createTimelineRow();
            List<GuideEventCell> rowCells = new ArrayList<>();
            for (DvrGuide.Event event : guide.eventsForChannel(channel.channelUuid)) {
                if (event == null) {
                    continue;
                }
                // Clipping to the axis: an event from 9:45 to 10:30 on an axis starting at 10:00
                // is drawn from 10:00 to 10:30. Events that end at or before the axis start, or
                // start at or after its stop, are skipped and get no card.
                long eventStart = Math.max(event.startEpochSeconds, axisStart);
                long eventStop = Math.min(event.stopEpochSeconds, axisStop);
                if (eventStop <= eventStart) {
                    continue;
                }
                int left = secondsToX(eventStart - axisStart);
                // A 60-minute event spans 220 dp minus 4 dp; with the 2 dp left offset, this
                // leaves a 2 dp gap at each end of the slot span.
                int width = Math.max(dp(MIN_EVENT_WIDTH_DP), secondsToX(eventStop - eventStart) - dp(4));
                LinearLayout eventView = createEventCard(event);
                FrameLayout.LayoutParams eventParams = new FrameLayout.LayoutParams(
                        width,
                        dp(ROW_HEIGHT_DP) - dp(12)
                );
                eventParams.leftMargin = left + dp(2);
                eventParams.topMargin = dp(6);
                timelineRow.addView(eventView, eventParams);

                // The center comes from the unclipped times, so vertical navigation matches cards
                // by the event's real middle even when part of it is off the axis.
                GuideEventCell cell = new GuideEventCell(event, eventView, timelineRow, centerEpoch(event));
                rowCells.add(cell);
                // Uses the real stop time, not the clipped one, and keeps the first match in
                // channel order then event order.
                if (firstAvailable == null && event.stopEpochSeconds > now) {
                    firstAvailable = cell;
                }
                // The first event flagged current wins over firstAvailable when the initial focus
                // is chosen.
                if (onNow == null && event.current) {
                    onNow = cell;
                }
            }
            // A row with no drawable events gets placeholder text but still adds an empty list
            // below, so row indices in focusRows match the rows on screen.
            if (rowCells.isEmpty()) {
                TextView noData = new TextView(getContext());
                noData.setText("No guide data");
                noData.setTextColor(Color.rgb(154, 165, 180));
                noData.setTextSize(10f);
                noData.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
                FrameLayout.LayoutParams noDataParams = new FrameLayout.LayoutParams(dp(160), dp(30));
                noDataParams.leftMargin = dp(10);
                noDataParams.topMargin = dp(22);
                timelineRow.addView(noData, noDataParams);
            }
            focusRows.add(rowCells);
            timelineColumn.addView(
                    timelineRow,
                    new LinearLayout.LayoutParams(timelineWidthPx, dp(ROW_HEIGHT_DP))
            );
        }

        GuideEventCell initial = onNow != null ? onNow : firstAvailable;
        if (initial != null) {
            // Card ids come from View.generateViewId in createEventCard, so every card has a
            // usable id here.
            initialFocusViewId = initial.view.getId();
        }
        rebuildFocusGraph();
    }

    /**
     * Adds one channel cell and one matching timeline row, plus an empty focus list, so the two
     * columns stay equal in height and the row count is 1.
     */
    private void addEmptyGuideRow() {
        TextView channel = new TextView(getContext());
        channel.setText("No channels");
        channel.setGravity(Gravity.CENTER_VERTICAL);
        channel.setPadding(dp(12), 0, dp(12), 0);
        channel.setTextColor(Color.rgb(23, 34, 52));
        channel.setBackground(channelBackground());
        channelColumn.addView(channel, new LinearLayout.LayoutParams(
                dp(CHANNEL_WIDTH_DP),
                dp(ROW_HEIGHT_DP)
        ));

        FrameLayout row = createTimelineRow();
        TextView noData = new TextView(getContext());
        noData.setText("No guide data");
        noData.setTextColor(Color.rgb(154, 165, 180));
        FrameLayout.LayoutParams noDataParams = new FrameLayout.LayoutParams(dp(160), dp(30));
        noDataParams.leftMargin = dp(10);
        noDataParams.topMargin = dp(22);
        row.addView(noData, noDataParams);
        timelineColumn.addView(row, new LinearLayout.LayoutParams(timelineWidthPx, dp(ROW_HEIGHT_DP)));
        focusRows.add(Collections.emptyList());
    }

    /**
     * Stacks a faint logo, at 14% alpha and hidden until it loads, behind the channel number and
     * name.
     */
    private View createChannelCell(DvrGuide.Channel channel) {
        FrameLayout cell = new FrameLayout(getContext());
        cell.setBackground(channelBackground());

        ImageView logo = new ImageView(getContext());
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setAdjustViewBounds(true);
        logo.setAlpha(0.14f);
        logo.setVisibility(View.GONE);
        // With no content description the logo adds nothing for accessibility services; the text
        // beside it carries the channel's identity.
        logo.setContentDescription(null);
        FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(dp(112), dp(58));
        logoParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        logoParams.setMarginEnd(dp(12));
        cell.addView(logo, logoParams);

        LinearLayout textBlock = new LinearLayout(getContext());
        textBlock.setOrientation(VERTICAL);
        textBlock.setGravity(Gravity.CENTER_VERTICAL);
        textBlock.setPadding(dp(12), dp(7), dp(10), dp(7));

        TextView number = new TextView(getContext());
        // Calls isEmpty directly, so the model must supply a non-null number; an empty one shows a
        // dash.
        number.setText(channel.channelNumber.isEmpty() ? "—" : channel.channelNumber);
        number.setTextColor(Color.rgb(36, 95, 159));
        number.setTextSize(12f);
        number.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        TextView name = new TextView(getContext());
        name.setText(channel.displayName());
        name.setTextColor(Color.rgb(23, 34, 52));
        name.setTextSize(12f);
        name.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        textBlock.addView(number);
        textBlock.addView(name);
        cell.addView(textBlock, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        // Started while the cell is built; the result reaches only the ImageView passed in.
        loadChannelLogo(logo, channel);
        return cell;
    }

    /**
     * Skips channels without a resolved, non-empty logo path, and paths that yield no URL. The URL
     * is stored as the view's tag, and the image is applied only if the tag still equals that URL
     * when the result arrives on the UI thread.
     */
    private void loadChannelLogo(ImageView logo, DvrGuide.Channel channel) {
        if (logo == null || channel == null || !channel.logoResolved || channel.logoPublicPath.isEmpty()) {
            return;
        }
        String logoUrl = buildAssetUrl(serverUrl, channel.logoPublicPath);
        if (logoUrl.isEmpty()) {
            return;
        }
        Request request;
        try {
            // OkHttp's url() throws IllegalArgumentException for a string it cannot parse as an
            // HTTP URL; that case just leaves the logo hidden.
            request = new Request.Builder().url(logoUrl).get().build();
        } catch (IllegalArgumentException ignored) {
            return;
        }
        logo.setTag(logoUrl);
        LOGO_CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException exception) {
                // The logo stays hidden; the channel text remains visible.
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The try-with-resources closes the response on every path, including the early
                // returns below.
                try (Response closeable = response) {
                    if (!closeable.isSuccessful() || closeable.body() == null) {
                        return;
                    }
                    // Reading and decoding happen on OkHttp's callback thread; decodeByteArray
                    // returns null for bytes that are not a decodable image.
                    byte[] bytes = closeable.body().bytes();
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    if (bitmap == null) {
                        return;
                    }
                    // Views must be changed on the UI thread, so the update is posted through the
                    // ImageView.
                    logo.post(() -> {
                        if (!logoUrl.equals(logo.getTag())) {
                            return;
                        }
                        logo.setImageBitmap(bitmap);
                        logo.setVisibility(View.VISIBLE);
                    });
                }
            }
        });
    }

    /**
     * Returns absolute http or https paths unchanged. Otherwise it joins base and path with
     * exactly one slash: base "srv//" and path "img/x.png" give "srv/img/x.png". It returns empty
     * when the path is blank, or when the path is relative and there is no base.
     */
    private static String buildAssetUrl(String serverUrl, String publicPath) {
        String path = publicPath == null ? "" : publicPath.trim();
        if (path.isEmpty()) {
            return "";
        }
        if (path.startsWith("https://") || path.startsWith("http://")) {
            return path;
        }
        String base = serverUrl == null ? "" : serverUrl.trim();
        if (base.isEmpty()) {
            return "";
        }
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        return base + path;
    }

    /**
     * Grid lines use the same secondsToX positions as the header lines, so cards, lines and labels
     * share one scale. Event cards added later draw above these lines and the now line.
     */
    private FrameLayout createTimelineRow() {
        FrameLayout row = new FrameLayout(getContext());
        row.setClipChildren(false);
        row.setClipToPadding(false);
        row.setBackgroundColor(Color.rgb(250, 251, 253));
        int rowHeight = dp(ROW_HEIGHT_DP);

        for (long time = axisStart; time < axisStop; time += HALF_HOUR_SECONDS) {
            int x = secondsToX(time - axisStart);
            View line = new View(getContext());
            line.setBackgroundColor(Color.rgb(233, 237, 243));
            FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams(dp(1), rowHeight);
            lineParams.leftMargin = x;
            row.addView(line, lineParams);
        }

        long now = Instant.now().getEpochSecond();
        if (now >= axisStart && now < axisStop) {
            View nowLine = new View(getContext());
            nowLine.setBackgroundColor(Color.rgb(193, 73, 73));
            FrameLayout.LayoutParams nowParams = new FrameLayout.LayoutParams(dp(2), rowHeight);
            // Like the header badge, the now line is fixed at the time the row is built.
            nowParams.leftMargin = secondsToX(now - axisStart);
            row.addView(nowLine, nowParams);
        }

        View bottomBorder = new View(getContext());
        bottomBorder.setBackgroundColor(Color.rgb(231, 235, 240));
        FrameLayout.LayoutParams borderParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                dp(1)
        );
        // Bottom gravity places the 1 dp border on the row's last pixel line across its full
        // width.
        borderParams.gravity = Gravity.BOTTOM;
        row.addView(bottomBorder, borderParams);
        return row;
    }

    private LinearLayout createEventCard(DvrGuide.Event event) {
        LinearLayout card = new LinearLayout(getContext());
        // A generated id is needed because the focus graph links cards by id, through
        // setNextFocus*Id.
        card.setId(View.generateViewId());
        card.setOrientation(VERTICAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dp(8), dp(5), dp(8), dp(5));
        card.setFocusable(true);
        card.setFocusableInTouchMode(true);
        card.setClickable(true);
        // The system focus highlight is off; focus is shown instead by the restyle in the listener
        // below.
        card.setDefaultFocusHighlightEnabled(false);
        applyEventCardStyle(card, event, false);

        // On focus the card is restyled and scrolled into view, so D-pad moves reveal cards that
        // were off screen.
        card.setOnFocusChangeListener((view, hasFocus) -> {
            applyEventCardStyle(card, event, hasFocus);
            if (hasFocus) {
                ensureEventVisible(card);
            }
        });
        card.setOnClickListener(view -> {
            if (eventSelectionHandler != null) {
                eventSelectionHandler.open(event);
            }
        });

        TextView title = new TextView(getContext());
        title.setText(event.title.isEmpty() ? "Untitled program" : event.title);
        title.setTextColor(Color.rgb(23, 34, 52));
        title.setTextSize(11f);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);

        TextView time = new TextView(getContext());
        // Shows the unclipped start and stop, so a clipped card still states the event's real
        // times. A non-positive time formats as empty, leaving only the dash.
        time.setText(formatEventTime(event.startEpochSeconds) + " – " + formatEventTime(event.stopEpochSeconds));
        time.setTextColor(Color.rgb(102, 119, 140));
        time.setTextSize(9.5f);
        time.setSingleLine(true);
        time.setEllipsize(TextUtils.TruncateAt.END);

        card.addView(title, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        ));
        card.addView(time, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        ));
        // Precedence: a scheduled recording is reported over current, and current over the
        // default.
        String state = event.recordingScheduled
                ? "Recording scheduled"
                : event.current
                ? "On now"
                : "Available to record";
        // Blank parts are dropped, so an empty title is left out here even though the card shows a
        // placeholder title.
        card.setContentDescription(joinNonEmpty(
                event.title,
                event.channelNumber,
                event.channelName,
                formatEventTime(event.startEpochSeconds) + " to " + formatEventTime(event.stopEpochSeconds),
                state,
                "Press OK for program details"
        ));
        return card;
    }

    /**
     * The fill depends only on current. The border is chosen from scheduled, then current, then
     * the default, and focus overrides both its color and width. Example: a scheduled event that
     * is focused gets the 4 dp focus border, not the 2 dp scheduled one. A new drawable is built
     * on each call.
     */
    private void applyEventCardStyle(LinearLayout card, DvrGuide.Event event, boolean focused) {
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(7));
        int fill = Color.rgb(237, 243, 250);
        if (event.current) {
            fill = Color.rgb(229, 240, 253);
        }
        int border = Color.rgb(203, 217, 232);
        int strokeDp = 1;
        if (event.recordingScheduled) {
            border = Color.rgb(154, 48, 48);
            strokeDp = 2;
        } else if (event.current) {
            border = Color.rgb(43, 115, 207);
            strokeDp = 2;
        }
        if (focused) {
            border = Color.rgb(37, 99, 235);
            strokeDp = 4;
        }
        background.setColor(fill);
        background.setStroke(dp(strokeDp), border);
        card.setBackground(background);
        // Raised elevation and a slight enlargement mark focus; the clipping disabled on the
        // parents lets this growth show.
        card.setElevation(focused ? dp(8) : dp(1));
        card.setScaleX(focused ? 1.015f : 1f);
        card.setScaleY(focused ? 1.04f : 1f);
    }

    private GradientDrawable channelBackground() {
        return borderedBackground(Color.rgb(247, 249, 252), Color.rgb(225, 231, 239), 1);
    }

    /**
     * The stroke width is given in dp and converted to pixels here.
     */
    private GradientDrawable borderedBackground(int fill, int stroke, int strokeDp) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(fill);
        background.setStroke(dp(strokeDp), stroke);
        return background;
    }

    /**
     * Links the header to the timeline horizontally and the channel column to the timeline
     * vertically, in both directions. scrollTo fires the other view's scroll listener at once, and
     * the flag makes that listener return, so each move is applied once instead of echoing back.
     */
    private void installScrollSynchronization() {
        timelineHorizontalScroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
            if (synchronizingHorizontal) {
                return;
            }
            synchronizingHorizontal = true;
            timeHeaderScroll.scrollTo(x, 0);
            synchronizingHorizontal = false;
        });
        timeHeaderScroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
            if (synchronizingHorizontal) {
                return;
            }
            synchronizingHorizontal = true;
            timelineHorizontalScroll.scrollTo(x, 0);
            synchronizingHorizontal = false;
        });

        timelineVerticalScroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
            if (synchronizingVertical) {
                return;
            }
            synchronizingVertical = true;
            channelVerticalScroll.scrollTo(0, y);
            synchronizingVertical = false;
        });
        channelVerticalScroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
            if (synchronizingVertical) {
                return;
            }
            synchronizingVertical = true;
            timelineVerticalScroll.scrollTo(0, y);
            synchronizingVertical = false;
        });
    }

    /**
     * Left and right lead to the neighbouring cards in list order. At a row's ends the link points
     * to the card itself, and the key listener consumes that press, so focus stays in the row. Up
     * and down lead to the nearest-centered card in the nearest non-empty row, or to an external
     * id when set. Otherwise the existing link is left as it is.
     */
    private void rebuildFocusGraph() {
        for (int rowIndex = 0; rowIndex < focusRows.size(); rowIndex++) {
            List<GuideEventCell> row = focusRows.get(rowIndex);
            for (int colIndex = 0; colIndex < row.size(); colIndex++) {
                GuideEventCell current = row.get(colIndex);
                boolean firstInRow = colIndex == 0;
                boolean lastInRow = colIndex == row.size() - 1;

                current.view.setNextFocusLeftId(firstInRow ? current.view.getId() : row.get(colIndex - 1).view.getId());
                current.view.setNextFocusRightId(lastInRow ? current.view.getId() : row.get(colIndex + 1).view.getId());
                // setOnKeyListener replaces any earlier listener, so repeated rebuilds do not
                // stack handlers.
                current.view.setOnKeyListener((view, keyCode, event) -> {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && firstInRow) {
                        return true;
                    }
                    return keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && lastInRow;
                });

                // Example: for a card centered at 10:45, a row above with cards centered at 10:15
                // and 11:00 is 30 and 15 minutes away, so up goes to the 11:00 card.
                GuideEventCell upTarget = nearestCellInDirection(rowIndex, -1, current.centerEpochSeconds);
                GuideEventCell downTarget = nearestCellInDirection(rowIndex, 1, current.centerEpochSeconds);
                if (upTarget != null) {
                    current.view.setNextFocusUpId(upTarget.view.getId());
                } else if (externalTopFocusId != View.NO_ID) {
                    current.view.setNextFocusUpId(externalTopFocusId);
                }
                if (downTarget != null) {
                    current.view.setNextFocusDownId(downTarget.view.getId());
                } else if (externalBottomFocusId != View.NO_ID) {
                    current.view.setNextFocusDownId(externalBottomFocusId);
                }
            }
        }
    }

    /**
     * Steps row by row in the given direction, skipping rows with no cards. It returns the closest
     * card of the first non-empty row, and ties keep the earlier card because the comparison is
     * strict. It returns null when it runs off the grid.
     */
    private GuideEventCell nearestCellInDirection(int rowIndex, int direction, long targetCenterEpochSeconds) {
        for (int row = rowIndex + direction; row >= 0 && row < focusRows.size(); row += direction) {
            List<GuideEventCell> candidates = focusRows.get(row);
            if (candidates.isEmpty()) {
                continue;
            }
            GuideEventCell best = null;
            long bestDistance = Long.MAX_VALUE;
            for (GuideEventCell candidate : candidates) {
                long distance = Math.abs(candidate.centerEpochSeconds - targetCenterEpochSeconds);
                if (best == null || distance < bestDistance) {
                    best = candidate;
                    bestDistance = distance;
                }
            }
            return best;
        }
        return null;
    }

    private void ensureEventVisible(View eventView) {
        if (eventView == null) {
            return;
        }
        // Cards are added to timeline rows, so the parent is a row whose left offset is added to
        // bring the card's edges into timeline coordinates.
        View row = (View) eventView.getParent();
        int left = eventView.getLeft() + (row == null ? 0 : row.getLeft());
        int right = eventView.getRight() + (row == null ? 0 : row.getLeft());
        int scrollX = timelineHorizontalScroll.getScrollX();
        int viewportWidth = timelineHorizontalScroll.getWidth();
        int padding = dp(24);

        int nextScrollX = scrollX;
        // Leaves a 24 dp margin. Example: with a 1000 px viewport at scroll 0 and a card ending at
        // 1100, the target is 1100 - 1000 + 24 = 124. The left edge is checked first, so a card
        // wider than the viewport is aligned by its start.
        if (left < scrollX + padding) {
            nextScrollX = Math.max(0, left - padding);
        } else if (right > scrollX + viewportWidth - padding) {
            nextScrollX = Math.max(0, right - viewportWidth + padding);
        }
        if (nextScrollX != scrollX) {
            // Smooth scrolling fires the scroll listener as it moves, so the time header follows.
            timelineHorizontalScroll.smoothScrollTo(nextScrollX, 0);
        }

        // Row bounds come from the fixed row height, so the whole row is brought into view, not
        // just the card.
        int rowTop = row == null ? eventView.getTop() : row.getTop();
        int rowBottom = rowTop + dp(ROW_HEIGHT_DP);
        int scrollY = timelineVerticalScroll.getScrollY();
        int viewportHeight = timelineVerticalScroll.getHeight();
        int nextScrollY = scrollY;
        // A row above the viewport is scrolled to its top; a row below is scrolled until its
        // bottom meets the viewport's bottom.
        if (rowTop < scrollY) {
            nextScrollY = Math.max(0, rowTop);
        } else if (rowBottom > scrollY + viewportHeight) {
            nextScrollY = Math.max(0, rowBottom - viewportHeight);
        }
        if (nextScrollY != scrollY) {
            timelineVerticalScroll.smoothScrollTo(0, nextScrollY);
        }
    }

    /**
     * Puts the current time 36 dp from the left edge. Both scrollers are moved directly, and
     * nothing happens when now is outside the axis. Example: 40 minutes past the axis start is
     * about 146.7 dp in, so the target is about 110.7 dp.
     */
    private void scrollToNow() {
        long now = Instant.now().getEpochSecond();
        if (now < axisStart || now >= axisStop) {
            return;
        }
        int nowX = secondsToX(now - axisStart);
        int target = Math.max(0, nowX - dp(36));
        timelineHorizontalScroll.scrollTo(target, 0);
        timeHeaderScroll.scrollTo(target, 0);
    }

    /**
     * Example: 45 minutes is 1.5 slots, so 1.5 times the slot width in pixels; at density 2.0 that
     * is 1.5 × 220 = 330 px.
     */
    private int secondsToX(long secondsFromAxisStart) {
        // Negative offsets clamp to x = 0.
        double halfHours = Math.max(0L, secondsFromAxisStart) / (double) HALF_HOUR_SECONDS;
        return (int) Math.round(dp(HALF_HOUR_WIDTH_DP) * halfHours);
    }

    /**
     * Example: 10:12 becomes 10:00. Rounding is to multiples of 1800 epoch seconds, which land on
     * local :00 and :30 when the zone offset is a whole number of half hours.
     */
    private static long floorToHalfHour(long epochSeconds) {
        // Negative epochs clamp to 0.
        long safe = Math.max(0L, epochSeconds);
        return safe - (safe % HALF_HOUR_SECONDS);
    }

    /**
     * Example: 12:05 becomes 12:30.
     */
    private static long ceilToHalfHour(long epochSeconds) {
        long safe = Math.max(0L, epochSeconds);
        long remainder = safe % HALF_HOUR_SECONDS;
        // Exact multiples are returned unchanged.
        return remainder == 0L ? safe : safe + (HALF_HOUR_SECONDS - remainder);
    }

    /**
     * The midpoint of the event's real times: 10:00 to 11:00 gives 10:30. A stop at or before the
     * start gives the start, and a null event gives 0.
     */
    private static long centerEpoch(DvrGuide.Event event) {
        if (event == null) {
            return 0L;
        }
        return event.startEpochSeconds + Math.max(0L, event.stopEpochSeconds - event.startEpochSeconds) / 2L;
    }

    private String formatAxisTime(long epochSeconds) {
        return AXIS_TIME_FORMAT.format(Instant.ofEpochSecond(epochSeconds).atZone(localZone));
    }

    private String formatAxisDate(long epochSeconds) {
        return AXIS_DATE_FORMAT.format(Instant.ofEpochSecond(epochSeconds).atZone(localZone));
    }

    /**
     * Non-positive times, and instants the formatter cannot render, both give an empty string, so
     * a card or description is never broken by a bad time.
     */
    private String formatEventTime(long epochSeconds) {
        if (epochSeconds <= 0L) {
            return "";
        }
        try {
            return EVENT_TIME_FORMAT.format(Instant.ofEpochSecond(epochSeconds).atZone(localZone));
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Trims each part, drops null and blank parts, and joins the rest with a bullet: ("A", null, "
     * B ") gives "A • B".
     */
    private static String joinNonEmpty(String... values) {
        StringBuilder output = new StringBuilder();
        if (values == null) {
            return "";
        }
        for (String value : values) {
            String clean = value == null ? "" : value.trim();
            if (clean.isEmpty()) {
                continue;
            }
            if (output.length() > 0) {
                output.append(" • ");
            }
            output.append(clean);
        }
        return output.toString();
    }

    /**
     * The result is rounded to the nearest pixel.
     */
    private int dp(int value) {
        // Example: 110 dp at density 2.75 is 302.5, which becomes 303 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Pairs a focusable card with its event's center time; rebuildFocusGraph reads the view and
     * that center to link cards across rows.
     */
    private static final class GuideEventCell {
        private final DvrGuide.Event event;
        private final LinearLayout view;
        private final FrameLayout row;
        private final long centerEpochSeconds;

        private GuideEventCell(
                DvrGuide.Event event,
                LinearLayout view,
                FrameLayout row,
                long centerEpochSeconds
        ) {
            this.event = event;
            this.view = view;
            this.row = row;
            this.centerEpochSeconds = centerEpochSeconds;
        }
    }
}
