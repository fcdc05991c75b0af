/*
 * Lists a user's DVR recordings and shows a program guide, both fetched live through a
 * command-and-poll exchange. A request call returns a command id, and status calls are then polled
 * on a main-looper handler until the command completes, fails or expires, or the attempt limit
 * runs out. Scheduling and cancelling a recording from the guide follow the same request-then-poll
 * pattern. Every async path captures a generation number from beginNewRequest and drops its
 * callback once a newer request, a view switch or onDestroy has raised that number. Responses are
 * drawn only when their privacy flags check out; otherwise the content is cleared and a blocked
 * message is shown.
 */
package org.soldetor.player.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.soldetor.player.R;
import org.soldetor.player.api.ApiCallback;
import org.soldetor.player.api.SoldeTorApiClient;
import org.soldetor.player.model.DvrCancelRequestResult;
import org.soldetor.player.model.DvrCancelResult;
import org.soldetor.player.model.DvrCancelStatusResult;
import org.soldetor.player.model.DvrDevice;
import org.soldetor.player.model.DvrGuide;
import org.soldetor.player.model.DvrGuideRequestResult;
import org.soldetor.player.model.DvrGuideStatusResult;
import org.soldetor.player.model.DvrInventory;
import org.soldetor.player.model.DvrRecording;
import org.soldetor.player.model.DvrRequestResult;
import org.soldetor.player.model.DvrScheduleRequestResult;
import org.soldetor.player.model.DvrScheduleResult;
import org.soldetor.player.model.DvrScheduleStatusResult;
import org.soldetor.player.model.DvrStatusResult;
import org.soldetor.player.util.AppPrefs;

/**
 * Keeps no saved instance state, so a recreated screen starts over from onCreate. The fields below
 * describe only the request now on screen. selectedDevice, knownDevices, activeView and the two
 * in-flight flags together decide which request Refresh, the tab buttons and the device buttons
 * send.
 */
public final class DvrActivity extends Activity {
    /**
     * Bounds every polling loop. The first status fetch runs after 350 ms and each later one about
     * 1000 ms after the previous response.
     */
    private static final int MAX_POLL_ATTEMPTS = 65;
    /**
     * Shared by formatEpoch and formatGeneratedAt. It prints an abbreviated month, the day, the
     * year, and a 12-hour time with an AM/PM marker. It uses the default locale captured when the
     * class loads, and the zone comes from each caller.
     */
    private static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("MMM d, yyyy h:mm a");

    /**
     * Picks what Refresh, the tab buttons and the device buttons load: the recordings inventory or
     * the guide grid. It also decides which tab button receives down-focus in
     * configureContentFocus.
     */
    private enum ViewMode { RECORDINGS, GUIDE }

    /**
     * Bound to the main looper, so poll runnables run on the UI thread and can touch views
     * directly. Every poll in this class is posted here, which lets stopPolling cancel them all
     * with one call.
     */
    private final Handler pollHandler = new Handler(Looper.getMainLooper());
    /**
     * Device list the picker offers. rememberDevice keeps it unique by deviceId and free of null
     * entries or ids of zero or less. A size above one is what makes the Choose DVR button
     * visible.
     */
    private final List<DvrDevice> knownDevices = new ArrayList<>();

    private TextView dvrSubtitleTextView;
    private TextView dvrStatusTextView;
    private LinearLayout dvrDeviceChoiceContainer;
    private LinearLayout dvrContentContainer;
    private ScrollView dvrScrollView;
    private FrameLayout dvrGuideGridHost;
    private DvrGuideGridView dvrGuideGridView;
    private Button chooseDvrButton;
    private Button refreshDvrButton;
    private Button recordingsTabButton;
    private Button guideTabButton;

    private SoldeTorApiClient api;
    /**
     * Device the current request targets. Null sends the next fetch through discovery instead of a
     * per-device request. Responses that carry a device replace it with the server's copy.
     */
    private DvrDevice selectedDevice;
    /**
     * Starts on RECORDINGS. switchView changes it only while no schedule or cancel is in flight.
     */
    private ViewMode activeView = ViewMode.RECORDINGS;
    /**
     * True from the moment a schedule request is sent until its polling ends, fails or is dropped.
     * While set, view switches and new schedule or cancel attempts are refused.
     */
    private boolean scheduleInFlight;
    private boolean cancelInFlight;
    /**
     * Raised by beginNewRequest and onDestroy. A callback whose captured value no longer matches
     * is ignored by isCurrent.
     */
    private int requestGeneration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dvr);
        SystemBarInsets.applyToContent(this);

        // Views are looked up from activity_dvr. The guide grid view is not looked up here;
        // showGuide builds a new one each time a guide loads.
        dvrSubtitleTextView = findViewById(R.id.dvrSubtitleTextView);
        dvrStatusTextView = findViewById(R.id.dvrStatusTextView);
        dvrDeviceChoiceContainer = findViewById(R.id.dvrDeviceChoiceContainer);
        dvrContentContainer = findViewById(R.id.dvrContentContainer);
        dvrScrollView = findViewById(R.id.dvrScrollView);
        dvrGuideGridHost = findViewById(R.id.dvrGuideGridHost);
        chooseDvrButton = findViewById(R.id.chooseDvrButton);
        refreshDvrButton = findViewById(R.id.refreshDvrButton);
        recordingsTabButton = findViewById(R.id.dvrRecordingsTabButton);
        guideTabButton = findViewById(R.id.dvrGuideTabButton);

        // The label also becomes the content description, with ", focused" appended while the
        // button holds focus.
        installActionButtonFocus(chooseDvrButton, "Choose DVR");
        installActionButtonFocus(refreshDvrButton, "Refresh");
        installActionButtonFocus(recordingsTabButton, "Recordings");
        installActionButtonFocus(guideTabButton, "Guide");

        // Tab buttons go through switchView, so they are refused while a schedule or cancel is
        // pending.
        recordingsTabButton.setOnClickListener(view -> switchView(ViewMode.RECORDINGS));
        guideTabButton.setOnClickListener(view -> switchView(ViewMode.GUIDE));
        chooseDvrButton.setOnClickListener(view -> showDeviceSelection("Choose which owned DVR to open."));
        refreshDvrButton.setOnClickListener(view -> refreshCurrent());
        // The DVR nav button's listener is set after bind, so this listener replaces any click
        // handler bind gave it. That lets a tap reopen the picker or rediscover instead of
        // relaunching the screen.
        AppNavigation.bind(this, AppNavigation.Tab.DVR);
        Button navDvrButton = findViewById(R.id.navDvrButton);
        if (navDvrButton != null) {
            navDvrButton.setOnClickListener(view -> openDvrRootFromNavigation());
        }

        // Without a session marker, or in mock mode, the screen shows a notice and stops here. api
        // is created only past this check, so no request is made in that case.
        if (!AppPrefs.hasSessionMarker(this) || AppPrefs.isMockMode(this)) {
            setHeader("A real SoldeTor login is required for My DVR.");
            dvrStatusTextView.setText("My DVR is unavailable without an authenticated SoldeTor session.");
            chooseDvrButton.setVisibility(View.GONE);
            refreshDvrButton.setEnabled(false);
            return;
        }

        // Built from the stored server URL and session marker. Every request and poll below goes
        // through this one client.
        api = new SoldeTorApiClient(AppPrefs.getServerUrl(this), AppPrefs.getSessionMarker(this));
        discoverDvr();
    }

    @Override
    protected void onDestroy() {
        // Raising the generation makes any response still on its way a no-op. stopPolling removes
        // queued poll runnables so none fire after destruction.
        requestGeneration++;
        stopPolling();
        super.onDestroy();
    }

    private void openDvrRootFromNavigation() {
        // With two or more known devices, any pending request is dropped and the picker is
        // redrawn. With at most one device and nothing selected, discovery runs again. With one
        // device already selected, the tap does nothing.
        if (knownDevices.size() > 1) {
            beginNewRequest();
            setBusy(false);
            showDeviceSelection("Choose which owned DVR to open.");
        } else if (selectedDevice == null) {
            discoverDvr();
        }
    }

    private void refreshCurrent() {
        // A selected device with a positive id is refetched directly, in whichever view is active.
        // Without one, discovery for the active view runs instead.
        if (selectedDevice != null && selectedDevice.deviceId > 0) {
            if (activeView == ViewMode.GUIDE) {
                requestGuideDevice(selectedDevice);
            } else {
                requestDevice(selectedDevice);
            }
        } else if (activeView == ViewMode.GUIDE) {
            discoverGuide();
        } else {
            discoverDvr();
        }
    }

    private void switchView(ViewMode requestedView) {
        // A null mode is treated as RECORDINGS.
        ViewMode safeView = requestedView == null ? ViewMode.RECORDINGS : requestedView;
        // Checked before activeView changes, so a refused switch leaves the current mode and
        // content untouched.
        if (scheduleInFlight || cancelInFlight) {
            showInfoDialog("DVR request in progress", "Wait for the owned Pi to finish the current DVR request before changing views.");
            return;
        }
        // The new mode is stored before the fetch starts, because the fetch paths and the header
        // text read activeView.
        activeView = safeView;
        if (selectedDevice != null && selectedDevice.deviceId > 0) {
            if (activeView == ViewMode.GUIDE) requestGuideDevice(selectedDevice);
            else requestDevice(selectedDevice);
        } else if (activeView == ViewMode.GUIDE) {
            discoverGuide();
        } else {
            discoverDvr();
        }
    }

    private void discoverDvr() {
        // In guide mode, discovery is always the guide variant, so callers need not branch on the
        // view themselves.
        if (activeView == ViewMode.GUIDE) {
            discoverGuide();
            return;
        }
        // beginNewRequest runs first so polls and callbacks from any earlier request are dropped
        // before the device state is wiped.
        final int generation = beginNewRequest();
        // The selection and device list are cleared so discovery fills both from the server's
        // answer alone.
        selectedDevice = null;
        knownDevices.clear();
        setBusy(true);
        setHeader("Checking your owned DVR devices...");
        dvrStatusTextView.setText("Requesting a live DVR inventory from your owned Pi. SoldeTor does not keep a persistent DVR catalog.");
        clearContent();

        api.requestDvrInventory(new ApiCallback<DvrRequestResult>() {
            @Override public void onSuccess(DvrRequestResult result) {
                // The generation check runs before any UI work, so a response that arrives after a
                // newer request or after destruction is discarded.
                if (!isCurrent(generation)) return;
                handleDiscoveryResult(generation, result);
            }

            @Override public void onError(String message) {
                if (!isCurrent(generation)) return;
                setBusy(false);
                setHeader("My DVR is unavailable.");
                dvrStatusTextView.setText("SoldeTor could not request your DVR right now. Use Refresh to try again.");
            }
        });
    }

    /**
     * Branches run in a fixed order. The device list is refreshed first, so the picker has
     * entries. Then a selection prompt is handled, then an unavailable or offline device. A
     * successful reply must next pass the privacy check. Only a successful reply with a command id
     * reaches polling.
     */
    private void handleDiscoveryResult(int generation, DvrRequestResult result) {
        if (!isCurrent(generation)) return;
        if (result == null) {
            showRequestFailure("The DVR service returned an unreadable response.");
            return;
        }
        // Replaced before any branch so both picker paths below list the devices from this
        // response.
        replaceKnownDevices(result.devices);
        if (result.selectionRequired()) {
            setBusy(false);
            setHeader("Choose which DVR to open.");
            showDeviceSelection("More than one owned TV server is available for DVR access.");
            return;
        }
        // An unavailable or offline answer still opens the picker, so the user can pick a device
        // to retry.
        if (result.deviceUnavailable() || result.deviceOffline()) {
            setBusy(false);
            setHeader("No owned DVR is currently available.");
            showDeviceSelection("Your owned TV servers are shown below. Select one to retry it, or use Refresh to check again.");
            return;
        }
        // Only successful replies are checked against the privacy envelope; failed ones fall
        // through to the plain failure message below.
        if (result.success && !safeRequestEnvelope(result)) {
            blockUnsafeEnvelope();
            return;
        }
        // Success without a command id cannot be polled, so it is treated like a failure. The
        // server's message is used when it is non-empty.
        if (!result.success || result.commandUuid.isEmpty()) {
            showRequestFailure(result.message.isEmpty() ? "My DVR is unavailable. Use Refresh to try again." : result.message);
            return;
        }
        // The device the server chose becomes the selection, so later Refresh taps go straight to
        // that device.
        if (result.device != null) {
            selectedDevice = result.device;
            rememberDevice(result.device);
        }
        beginPolling(generation, result.commandUuid);
    }

    /**
     * Requests the inventory of one chosen device. A null device or an id of zero or less is
     * ignored, and nothing changes on screen.
     */
    private void requestDevice(DvrDevice device) {
        if (device == null || device.deviceId <= 0) return;
        final int generation = beginNewRequest();
        selectedDevice = device;
        rememberDevice(device);
        setBusy(true);
        // The header uses the chosen device's name while loading, before the server confirms which
        // device answered.
        setHeader("Loading " + device.friendlyName() + "...");
        dvrStatusTextView.setText("Waiting for the owned Pi to return its live DVR inventory.");
        clearContent();

        api.requestDvrInventory(String.valueOf(device.deviceId), new ApiCallback<DvrRequestResult>() {
            @Override public void onSuccess(DvrRequestResult result) {
                if (!isCurrent(generation)) return;
                if (result == null) {
                    showRequestFailure("The DVR request returned an unreadable response.");
                    return;
                }
                // The list is replaced only when the reply carries one, so a reply without devices
                // keeps the picker's current entries.
                if (result.devices != null && !result.devices.isEmpty()) replaceKnownDevices(result.devices);
                if (result.device != null) rememberDevice(result.device);
                if (result.selectionRequired()) {
                    setBusy(false);
                    showDeviceSelection("More than one owned TV server is available for DVR access.");
                    return;
                }
                // Only an available, online device can start polling. Unavailable, offline, failed
                // or id-less replies all end in the shared DVR unavailable message below.
                if (!result.deviceUnavailable() && !result.deviceOffline()) {
                    if (result.success && !safeRequestEnvelope(result)) {
                        blockUnsafeEnvelope();
                        return;
                    }
                    if (result.success && !result.commandUuid.isEmpty()) {
                        // The server's copy of the device replaces the chosen one before polling,
                        // so the header shows its current name.
                        if (result.device != null) { selectedDevice = result.device; rememberDevice(result.device); }
                        beginPolling(generation, result.commandUuid);
                        return;
                    }
                }
                // Reached by unavailable, offline, failed and id-less replies alike. The Choose
                // DVR button is re-evaluated so the user can switch when other devices are known.
                setBusy(false);
                setHeader("DVR unavailable");
                dvrStatusTextView.setText(result.message.isEmpty() ? "This TV server is not currently available for DVR access." : result.message);
                updateChooseDvrVisibility();
            }

            @Override public void onError(String message) {
                if (!isCurrent(generation)) return;
                showRequestFailure("Could not request this DVR inventory. Use Refresh to try again.");
            }
        });
    }

    private void beginPolling(int generation, String commandUuid) {
        if (!isCurrent(generation)) return;
        updateHeaderForSelectedDevice();
        setBusy(true);
        dvrStatusTextView.setText("Waiting for the owned Pi to return live DVR data...");
        // The first status fetch is attempt 0, run after 350 ms. Later attempts come from
        // handleStatus.
        schedulePoll(generation, commandUuid, 0, 350L);
    }

    private void schedulePoll(int generation, String commandUuid, int attempt, long delayMs) {
        if (!isCurrent(generation)) return;
        // The delay is clamped to at least 100 ms, so a zero or negative value still yields a
        // delayed post rather than a tight loop.
        pollHandler.postDelayed(() -> pollStatus(generation, commandUuid, attempt), Math.max(100L, delayMs));
    }

    private void pollStatus(int generation, String commandUuid, int attempt) {
        if (!isCurrent(generation)) return;
        // The limit is checked before fetching. Every earlier attempt that found the command
        // unfinished scheduled the next one, so attempt 65 is the first to stop.
        if (attempt >= MAX_POLL_ATTEMPTS) {
            setBusy(false);
            setHeader("DVR request timed out.");
            dvrStatusTextView.setText("The live DVR request did not finish in time. Use Refresh to try again.");
            return;
        }
        // The command id from the request call is the only key used. Each status reply decides
        // whether the loop goes on.
        api.fetchDvrInventoryStatus(commandUuid, new ApiCallback<DvrStatusResult>() {
            @Override public void onSuccess(DvrStatusResult result) {
                if (!isCurrent(generation)) return;
                handleStatus(generation, commandUuid, attempt, result);
            }

            @Override public void onError(String message) {
                if (!isCurrent(generation)) return;
                setBusy(false);
                setHeader("DVR status unavailable.");
                dvrStatusTextView.setText("The transient DVR request could not be read. Use Refresh to request a new live inventory.");
            }
        });
    }

    /**
     * Handles one status reply. The privacy envelope is checked before anything is read from the
     * reply, and the device is updated before the status is examined.
     */
    private void handleStatus(int generation, String commandUuid, int attempt, DvrStatusResult result) {
        if (!isCurrent(generation)) return;
        if (result == null) {
            showRequestFailure("The DVR status response was empty.");
            return;
        }
        // A status reply that fails the envelope check ends polling and clears content, even when
        // the command itself succeeded.
        if (!safeStatusEnvelope(result)) {
            blockUnsafeEnvelope();
            return;
        }
        if (result.device != null) {
            selectedDevice = result.device;
            rememberDevice(result.device);
            updateHeaderForSelectedDevice();
        }
        // The status is trimmed and lower-cased, so " Completed " and "completed" match alike. A
        // null status becomes empty and counts as still in progress.
        String status = result.commandStatus == null ? "" : result.commandStatus.trim().toLowerCase(Locale.US);
        if ("completed".equals(status)) {
            showInventory(result.inventory);
            return;
        }
        // Failed and expired both end the loop. The server's error text is shown when present;
        // otherwise the user is told to refresh.
        if ("failed".equals(status) || "expired".equals(status)) {
            setBusy(false);
            setHeader("The DVR request did not complete.");
            dvrStatusTextView.setText(result.errorMessage.isEmpty() ? "Use Refresh to request a new live inventory." : result.errorMessage);
            return;
        }
        // Any other value, including empty, counts as still running. It keeps the buttons disabled
        // and schedules attempt + 1 after 1000 ms. Only "claimed" gets a more specific progress
        // message.
        setBusy(true);
        dvrStatusTextView.setText("claimed".equals(status) ? "The owned Pi is reading TVHeadend DVR data..." : "Waiting for the owned Pi...");
        schedulePoll(generation, commandUuid, attempt + 1, 1000L);
    }

    private void showInventory(DvrInventory inventory) {
        // Polling stops first, so no queued poll can overwrite the inventory about to be drawn.
        stopPolling();
        if (inventory == null) {
            showRequestFailure("The DVR response did not include inventory data.");
            return;
        }
        // The inventory must also pass its own privacy check. If it fails, no recording is drawn
        // even though the command completed.
        if (!inventory.safeForDisplay()) {
            setBusy(false);
            setHeader("DVR inventory blocked.");
            dvrStatusTextView.setText("SoldeTor refused to display this response because the DVR privacy guardrails were not verified.");
            clearContent();
            return;
        }
        setBusy(false);
        updateHeaderForSelectedDevice();
        clearContent();
        // Collects the recording cards in screen order across all three sections, so
        // configureContentFocus can chain remote up and down through them.
        List<View> remoteFocusViews = new ArrayList<>();
        dvrContentContainer.addView(createSummaryCard(inventory), fullWidthParams(12));
        addSection("Recording Now", inventory.recordingNow, remoteFocusViews);
        addSection("Scheduled", inventory.scheduled, remoteFocusViews);
        // Finished and failed recordings are merged into one section, newest first.
        addSection("Recordings", completedRecordings(inventory), remoteFocusViews);
        String generatedAt = formatGeneratedAt(inventory.generatedAtUtc);
        // A returnedTotal of 1 reads "1 DVR item loaded", and any other count uses the plural.
        // When the generation time parses, " • live response " and the local time are appended;
        // otherwise a period ends the text.
        dvrStatusTextView.setText(inventory.returnedTotal + (inventory.returnedTotal == 1 ? " DVR item loaded" : " DVR items loaded")
                + (generatedAt.isEmpty() ? "." : " • live response " + generatedAt));
        // Focus is wired after all cards are added, because the chain needs every card's id.
        configureContentFocus(remoteFocusViews);
    }

    private View createSummaryCard(DvrInventory inventory) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(14), dp(16), dp(14));
        card.setBackground(cardBackground(false));

        TextView heading = new TextView(this);
        // Falls back to a generic heading when no device is selected.
        heading.setText(selectedDevice == null ? "Live DVR inventory" : "Live DVR inventory from " + selectedDevice.friendlyName());
        heading.setTextColor(getColor(R.color.lts_dark));
        heading.setTextSize(19);
        heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);

        TextView storage = new TextView(this);
        storage.setText(recordingStorageSummary(inventory));
        storage.setTextColor(Color.rgb(55, 65, 81));
        storage.setTextSize(14);

        TextView privacy = new TextView(this);
        privacy.setText("Requested live from your owned Pi. SoldeTor does not keep a persistent DVR catalog. TVHeadend filenames, URLs, credentials, and recording storage paths are not exposed.");
        privacy.setTextColor(Color.rgb(75, 85, 99));
        privacy.setTextSize(12.5f);
        privacy.setPadding(0, dp(6), 0, 0);

        card.addView(heading);
        card.addView(storage);
        card.addView(privacy);
        return card;
    }

    private void addSection(String title, List<DvrRecording> recordings, List<View> remoteFocusViews) {
        // A null list is drawn as an empty section, so callers may pass inventory lists straight
        // through.
        List<DvrRecording> safeRecordings = recordings == null ? Collections.emptyList() : recordings;
        LinearLayout headingRow = new LinearLayout(this);
        headingRow.setOrientation(LinearLayout.HORIZONTAL);
        headingRow.setPadding(0, dp(8), 0, dp(6));

        TextView heading = new TextView(this);
        heading.setText(title);
        heading.setTextColor(getColor(R.color.lts_dark));
        heading.setTextSize(20);
        heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);

        TextView count = new TextView(this);
        // The count sits beside the title with two leading spaces; an empty section shows 0.
        count.setText("  " + safeRecordings.size());
        count.setTextColor(Color.rgb(75, 85, 99));
        count.setTextSize(14);

        headingRow.addView(heading);
        headingRow.addView(count);
        dvrContentContainer.addView(headingRow);

        // An empty section gets a placeholder text that is not focusable, so it is not added to
        // the focus chain.
        if (safeRecordings.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("Nothing here right now.");
            empty.setTextColor(Color.rgb(75, 85, 99));
            empty.setTextSize(14);
            empty.setPadding(dp(12), dp(10), dp(12), dp(16));
            dvrContentContainer.addView(empty);
            return;
        }

        for (DvrRecording recording : safeRecordings) {
            // Each card is added to the focus list in the same order it is laid out, which keeps
            // remote navigation matching the visual order.
            View card = createRecordingCard(recording);
            remoteFocusViews.add(card);
            dvrContentContainer.addView(card, fullWidthParams(10));
        }
    }

    private View createRecordingCard(DvrRecording recording) {
        LinearLayout card = new LinearLayout(this);
        // A generated id is needed because configureContentFocus links neighbors by view id.
        card.setId(View.generateViewId());
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(12), dp(16), dp(12));
        // Every card can take focus, even when it cannot play, so a remote user can still move to
        // it and read it.
        card.setFocusable(true);
        card.setFocusableInTouchMode(true);
        // Clicks are wired only when the recording offers playback and a device with a positive id
        // is selected. Other cards stay focusable but do nothing on OK.
        boolean interactive = recording != null && recording.playbackAvailable && selectedDevice != null && selectedDevice.deviceId > 0;
        card.setClickable(interactive);
        if (interactive) {
            card.setOnClickListener(view -> openRecording(recording));
        }
        // The system focus highlight is turned off because applyRecordingCardFocus swaps in its
        // own focused background.
        card.setDefaultFocusHighlightEnabled(false);
        applyRecordingCardFocus(card, false);
        card.setOnFocusChangeListener((view, hasFocus) -> applyRecordingCardFocus(card, hasFocus));

        TextView title = new TextView(this);
        title.setText(recording.title.isEmpty() ? "Untitled recording" : recording.title);
        title.setTextColor(getColor(R.color.lts_dark));
        title.setTextSize(18);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);

        TextView state = new TextView(this);
        state.setText(stateLabel(recording.state));
        state.setTextColor(stateTextColor(recording.state));
        state.setTextSize(13);
        state.setTypeface(Typeface.DEFAULT, Typeface.BOLD);

        String schedule = formatSchedule(recording);
        // Empty parts are dropped, so a recording with only a channel name shows just that name
        // with no stray separators.
        String details = joinNonEmpty(
                recording.subtitle,
                recording.channelName,
                schedule,
                formatDuration(recording.durationSeconds),
                formatBytes(recording.fileSizeBytes));
        TextView meta = new TextView(this);
        meta.setText(details);
        meta.setTextColor(Color.rgb(75, 85, 99));
        meta.setTextSize(13);

        // An issue line is shown only for the failed state. It uses the first non-empty value
        // among status and schedStatus.
        String issue = "failed".equalsIgnoreCase(recording.state)
                ? firstNonEmpty(recording.status, recording.schedStatus)
                : "";

        card.addView(title);
        card.addView(state);
        // The details line is omitted entirely when every part was empty.
        if (!details.isEmpty()) card.addView(meta);
        if (!issue.isEmpty()) {
            TextView error = new TextView(this);
            error.setText(issue);
            error.setTextColor(Color.rgb(153, 27, 27));
            error.setTextSize(12.5f);
            card.addView(error);
        }
        // Spoken description for accessibility services. It states whether OK will play the
        // recording, matching the click wiring above.
        card.setContentDescription(joinNonEmpty(recording.title, stateLabel(recording.state), recording.channelName, schedule,
                recording.playbackAvailable ? "Press OK to play" : "Playback unavailable"));
        return card;
    }

    private void openRecording(DvrRecording recording) {
        // All conditions are checked again on tap. The recording id must be exactly 32 lowercase
        // hex characters before it is sent to the player screen; any other form is ignored
        // silently.
        if (recording == null || !recording.playbackAvailable || selectedDevice == null
                || selectedDevice.deviceId <= 0 || !recording.recordingUuid.matches("^[0-9a-f]{32}$")) return;
        // The player receives the device id, recording id, a display title and the duration; a
        // blank title is replaced by a generic one.
        Intent intent = new Intent(this, DvrPlayerActivity.class);
        intent.putExtra("org.soldetor.player.extra.DVR_DEVICE_ID", selectedDevice.deviceId);
        intent.putExtra("org.soldetor.player.extra.DVR_RECORDING_UUID", recording.recordingUuid);
        intent.putExtra("org.soldetor.player.extra.DVR_RECORDING_TITLE", recording.title.isEmpty() ? "DVR recording" : recording.title);
        intent.putExtra("org.soldetor.player.extra.DVR_RECORDING_DURATION_SECONDS", recording.durationSeconds);
        startActivity(intent);
    }

    private void discoverGuide() {
        // Mirrors discoverDvr for the guide. It drops earlier work, clears the selection and
        // device list, and asks the server with an empty device id instead of a chosen one.
        final int generation = beginNewRequest();
        selectedDevice = null;
        knownDevices.clear();
        setBusy(true);
        setHeader("Checking your owned DVR devices...");
        dvrStatusTextView.setText("Requesting live Guide data from your owned Pi. SoldeTor does not keep a persistent private EPG catalog.");
        clearContent();
        api.requestDvrGuide("", 24, new ApiCallback<DvrGuideRequestResult>() {
            @Override public void onSuccess(DvrGuideRequestResult result) {
                if (!isCurrent(generation)) return;
                handleGuideDiscoveryResult(generation, result);
            }
            @Override public void onError(String message) {
                if (!isCurrent(generation)) return;
                setBusy(false);
                setHeader("Guide is unavailable.");
                dvrStatusTextView.setText("SoldeTor could not request the Guide right now. Use Refresh to try again.");
            }
        });
    }

    /**
     * Same branch order as handleDiscoveryResult, but guide messages from the server are passed
     * through safeScheduleMessage before display.
     */
    private void handleGuideDiscoveryResult(int generation, DvrGuideRequestResult result) {
        if (!isCurrent(generation)) return;
        if (result == null) {
            showGuideRequestFailure("The Guide service returned an unreadable response.");
            return;
        }
        // Replaced first so the picker in either branch below lists this reply's devices.
        replaceKnownDevices(result.devices);
        if (result.selectionRequired()) {
            setBusy(false);
            setHeader("Choose which DVR Guide to open.");
            showDeviceSelection("More than one owned TV server is available for Guide access.");
            return;
        }
        if (result.deviceUnavailable() || result.deviceOffline()) {
            setBusy(false);
            setHeader("No owned DVR Guide is currently available.");
            showDeviceSelection("Your owned TV servers are shown below. Select one to retry it, or use Refresh to check again.");
            return;
        }
        // Only successful replies are checked against the guide privacy envelope. Failures fall
        // through to the failure message.
        if (result.success && !safeGuideRequestEnvelope(result)) {
            blockUnsafeGuideEnvelope();
            return;
        }
        // Success without a command id cannot be polled and is reported as a failure.
        if (!result.success || result.commandUuid.isEmpty()) {
            showGuideRequestFailure(result.message.isEmpty() ? "The Guide is unavailable. Use Refresh to try again." : safeScheduleMessage(result.message));
            return;
        }
        if (result.device != null) {
            selectedDevice = result.device;
            rememberDevice(result.device);
        }
        beginGuidePolling(generation, result.commandUuid);
    }

    /**
     * Loads the guide for one chosen device. A null device or an id of zero or less is ignored.
     */
    private void requestGuideDevice(DvrDevice device) {
        if (device == null || device.deviceId <= 0) return;
        final int generation = beginNewRequest();
        selectedDevice = device;
        rememberDevice(device);
        setBusy(true);
        updateHeaderForSelectedDevice();
        dvrStatusTextView.setText("Waiting for the owned Pi to return its live Guide.");
        clearContent();
        api.requestDvrGuide(String.valueOf(device.deviceId), 24, new ApiCallback<DvrGuideRequestResult>() {
            @Override public void onSuccess(DvrGuideRequestResult result) {
                if (!isCurrent(generation)) return;
                if (result == null) {
                    showGuideRequestFailure("The Guide request returned an unreadable response.");
                    return;
                }
                // As in requestDevice, the list is kept unless the reply brings a non-empty one.
                if (result.devices != null && !result.devices.isEmpty()) replaceKnownDevices(result.devices);
                // The server's device copy is adopted before any branch, so failure headers and
                // later refreshes use it.
                if (result.device != null) {
                    selectedDevice = result.device;
                    rememberDevice(result.device);
                }
                if (result.selectionRequired()) {
                    setBusy(false);
                    showDeviceSelection("More than one owned TV server is available for Guide access.");
                    return;
                }
                // Unlike requestDevice, unavailable or offline gets its own branch here, before
                // the envelope and command checks.
                if (result.deviceUnavailable() || result.deviceOffline()) {
                    setBusy(false);
                    setHeader("Guide unavailable");
                    dvrStatusTextView.setText(result.message.isEmpty() ? "This TV server is not currently available for Guide access." : safeScheduleMessage(result.message));
                    updateChooseDvrVisibility();
                    return;
                }
                if (result.success && !safeGuideRequestEnvelope(result)) {
                    blockUnsafeGuideEnvelope();
                    return;
                }
                if (!result.success || result.commandUuid.isEmpty()) {
                    showGuideRequestFailure(result.message.isEmpty() ? "This Guide is not currently available." : safeScheduleMessage(result.message));
                    return;
                }
                beginGuidePolling(generation, result.commandUuid);
            }
            @Override public void onError(String message) {
                if (!isCurrent(generation)) return;
                showGuideRequestFailure("Could not request this Guide. Use Refresh to try again.");
            }
        });
    }

    private void beginGuidePolling(int generation, String commandUuid) {
        if (!isCurrent(generation)) return;
        updateHeaderForSelectedDevice();
        setBusy(true);
        dvrStatusTextView.setText("Waiting for the owned Pi to return live Guide data...");
        // Guide polling has its own schedule and poll methods but shares the handler, the attempt
        // limit and the 350 ms then 1000 ms timing with inventory polling.
        scheduleGuidePoll(generation, commandUuid, 0, 350L);
    }

    private void scheduleGuidePoll(int generation, String commandUuid, int attempt, long delayMs) {
        if (!isCurrent(generation)) return;
        pollHandler.postDelayed(() -> pollGuideStatus(generation, commandUuid, attempt), Math.max(100L, delayMs));
    }

    private void pollGuideStatus(int generation, String commandUuid, int attempt) {
        if (!isCurrent(generation)) return;
        // Attempt 65 ends guide polling with a timeout message without fetching.
        if (attempt >= MAX_POLL_ATTEMPTS) {
            setBusy(false);
            setHeader("Guide request timed out.");
            dvrStatusTextView.setText("The live Guide request did not finish in time. Use Refresh to try again.");
            return;
        }
        api.fetchDvrGuideStatus(commandUuid, new ApiCallback<DvrGuideStatusResult>() {
            @Override public void onSuccess(DvrGuideStatusResult result) {
                if (!isCurrent(generation)) return;
                handleGuideStatus(generation, commandUuid, attempt, result);
            }
            @Override public void onError(String message) {
                if (!isCurrent(generation)) return;
                setBusy(false);
                setHeader("Guide status unavailable.");
                dvrStatusTextView.setText("The transient Guide request could not be read. Use Refresh to request new live Guide data.");
            }
        });
    }

    /**
     * Handles one guide status reply; the envelope check runs before any field is used, as in
     * handleStatus.
     */
    private void handleGuideStatus(int generation, String commandUuid, int attempt, DvrGuideStatusResult result) {
        if (!isCurrent(generation)) return;
        if (result == null) {
            showGuideRequestFailure("The Guide status response was empty.");
            return;
        }
        if (!safeGuideStatusEnvelope(result)) {
            blockUnsafeGuideEnvelope();
            return;
        }
        if (result.device != null) {
            selectedDevice = result.device;
            rememberDevice(result.device);
            updateHeaderForSelectedDevice();
        }
        // Normalized by lower, so null becomes empty and keeps polling, like any other
        // unrecognized status.
        String status = lower(result.commandStatus);
        if ("completed".equals(status)) {
            showGuide(result.guide);
            return;
        }
        if ("failed".equals(status) || "expired".equals(status)) {
            setBusy(false);
            setHeader("The Guide request did not complete.");
            dvrStatusTextView.setText(result.errorMessage.isEmpty() ? "Use Refresh to request new live Guide data." : safeScheduleMessage(result.errorMessage));
            return;
        }
        setBusy(true);
        dvrStatusTextView.setText("claimed".equals(status) ? "The owned Pi is reading TVHeadend Guide data..." : "Waiting for the owned Pi...");
        scheduleGuidePoll(generation, commandUuid, attempt + 1, 1000L);
    }

    private void showGuide(DvrGuide guide) {
        // Polling stops before drawing, so no queued guide poll can replace the grid afterwards.
        stopPolling();
        if (guide == null) {
            showGuideRequestFailure("The Guide response did not include Guide data.");
            return;
        }
        // A guide that fails its own privacy check is handled like an unsafe envelope: polling
        // stops and content is cleared.
        if (!guide.safeForDisplay()) {
            blockUnsafeGuideEnvelope();
            return;
        }
        setBusy(false);
        updateHeaderForSelectedDevice();
        // clearContent leaves the scroll view visible, so it is hidden right after; the guide uses
        // the grid host instead.
        clearContent();
        dvrScrollView.setVisibility(View.GONE);
        dvrGuideGridHost.setVisibility(View.VISIBLE);
        // A new grid is built for each loaded guide, with the stored server URL and a callback
        // that opens the event dialog for a tapped event.
        dvrGuideGridView = new DvrGuideGridView(this, guide, AppPrefs.getServerUrl(this), this::showGuideEventDetails);
        // Gives the grid the ids to leave toward: the guide tab button and the DVR nav button.
        dvrGuideGridView.setExternalFocusTargets(guideTabButton.getId(), R.id.navDvrButton);
        dvrGuideGridHost.addView(dvrGuideGridView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The tab and header buttons are rewired here instead of through configureContentFocus,
        // because the grid supplies its own first focus target.
        int guideFocusId = dvrGuideGridView.getInitialFocusViewId();
        recordingsTabButton.setNextFocusRightId(guideTabButton.getId());
        guideTabButton.setNextFocusLeftId(recordingsTabButton.getId());
        recordingsTabButton.setNextFocusUpId(refreshDvrButton.getId());
        guideTabButton.setNextFocusUpId(refreshDvrButton.getId());
        refreshDvrButton.setNextFocusDownId(guideTabButton.getId());
        chooseDvrButton.setNextFocusDownId(guideTabButton.getId());
        // When the grid reports no initial focus view, down from the tabs goes to the DVR nav
        // button instead.
        if (guideFocusId != View.NO_ID) {
            recordingsTabButton.setNextFocusDownId(guideFocusId);
            guideTabButton.setNextFocusDownId(guideFocusId);
        } else {
            recordingsTabButton.setNextFocusDownId(R.id.navDvrButton);
            guideTabButton.setNextFocusDownId(R.id.navDvrButton);
        }

        String generatedAt = formatGeneratedAt(guide.generatedAtUtc);
        // A channelsWithEpg of 0 or less falls back to the channel list size.
        int channelTotal = guide.channelsWithEpg > 0 ? guide.channelsWithEpg : guide.channels.size();
        dvrStatusTextView.setText(guide.eventsInWindow + (guide.eventsInWindow == 1 ? " Guide event loaded" : " Guide events loaded")
                + " across " + channelTotal + (channelTotal == 1 ? " channel" : " channels")
                + (generatedAt.isEmpty() ? "." : " • live response " + generatedAt));
        // Posted, so the focus request runs on a later main-loop turn, after the grid added above
        // is attached.
        guideTabButton.post(guideTabButton::requestFocus);
    }

    private void showGuideEventDetails(DvrGuide.Event event) {
        if (event == null) return;
        // Refused while a schedule or cancel is pending, so no second command can be sent over the
        // first.
        if (scheduleInFlight || cancelInFlight) {
            showInfoDialog("DVR request in progress", "SoldeTor is already waiting for the owned Pi to finish a DVR request.");
            return;
        }
        long now = Instant.now().getEpochSecond();
        // Example with now = 1000: start 900 and stop 1200 gives canRecord true but canCancel
        // false, since the event already started. Start 1100 and stop 1200 allows both.
        boolean canRecord = event.stopEpochSeconds > now && event.stopEpochSeconds > event.startEpochSeconds;
        boolean canCancel = event.startEpochSeconds > now && canRecord;
        // Recording also needs an unscheduled event and a selected device with a positive id.
        // Cancelling needs a scheduled event, a start still in the future and the same device.
        boolean canSchedule = canRecord && !event.recordingScheduled && selectedDevice != null && selectedDevice.deviceId > 0;
        boolean canCancelSelected = canCancel && event.recordingScheduled && selectedDevice != null && selectedDevice.deviceId > 0;
        String channel = joinNonEmpty(event.channelNumber, event.channelName);
        String schedule = formatEpoch(event.startEpochSeconds) + " – " + formatEpoch(event.stopEpochSeconds);
        String description = firstNonEmpty(event.description, event.summary);
        // A scheduled event always reads "Recording scheduled". Otherwise an event that started
        // but has not ended is offered "from this point forward", and an ended one says so.
        String state = event.recordingScheduled ? "Recording scheduled"
                : (canRecord ? (event.startEpochSeconds <= now ? "On now • available to record from this point forward" : "Available to record") : "This Guide event has already ended.");
        String body = joinDialogLines(channel, schedule, event.subtitle, description, state);
        String title = event.title.isEmpty() ? "Untitled program" : event.title;
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(body)
                .setNegativeButton("Close", null);
        // At most one action button is added. An unscheduled event can only be recorded; a
        // scheduled, not-yet-started event can only be cancelled.
        if (canSchedule) {
            dialog.setPositiveButton("Record", (ignored, which) -> confirmGuideSchedule(event));
        } else if (canCancelSelected) {
            dialog.setPositiveButton("Cancel Recording", (ignored, which) -> confirmGuideCancel(event));
        }
        dialog.show();
    }

    private void confirmGuideSchedule(DvrGuide.Event event) {
        // A second dialog confirms before anything is sent. An event already marked scheduled
        // never reaches it.
        if (event == null || event.recordingScheduled) return;
        String programName = event.title.isEmpty() ? "Untitled program" : event.title;
        String body = joinDialogLines(joinNonEmpty(event.channelNumber, event.channelName),
                formatEpoch(event.startEpochSeconds) + " – " + formatEpoch(event.stopEpochSeconds));
        new AlertDialog.Builder(this)
                .setTitle("Schedule recording")
                .setMessage("Record " + programName + "?\n\n" + body)
                .setPositiveButton("Record", (ignored, which) -> scheduleGuideEvent(event))
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void scheduleGuideEvent(DvrGuide.Event event) {
        // All checks are repeated here because time passes while the confirmation dialog is open
        // and another command could have started.
        if (event == null || scheduleInFlight || cancelInFlight) return;
        if (selectedDevice == null || selectedDevice.deviceId <= 0) {
            showErrorDialog("DVR unavailable", "Select an owned DVR before scheduling a recording.");
            return;
        }
        long now = Instant.now().getEpochSecond();
        if (event.recordingScheduled) {
            showInfoDialog("Already scheduled", "This Guide event is already scheduled for recording.");
            return;
        }
        // Rejects events that ended or have no positive length, using the current time read just
        // above.
        if (event.stopEpochSeconds <= now || event.stopEpochSeconds <= event.startEpochSeconds) {
            showInfoDialog("Recording not scheduled", "This Guide event has already ended and can no longer be recorded.");
            return;
        }
        // beginNewRequest clears both in-flight flags, so scheduleInFlight must be set after it,
        // never before.
        final int generation = beginNewRequest();
        scheduleInFlight = true;
        setBusy(true);
        dvrStatusTextView.setText("Scheduling " + (event.title.isEmpty() ? "the selected program" : event.title) + "...");
        // The event id alone identifies the program; the target is the selected device's id as a
        // string.
        api.requestDvrSchedule(String.valueOf(selectedDevice.deviceId), event.eventId, new ApiCallback<DvrScheduleRequestResult>() {
            @Override public void onSuccess(DvrScheduleRequestResult result) {
                if (!isCurrent(generation)) return;
                if (result == null) {
                    scheduleInFlight = false;
                    setBusy(false);
                    showErrorDialog("Recording not scheduled", "SoldeTor could not interpret the scheduling response.");
                    return;
                }
                // A rejected request clears the flag and re-enables the buttons before the error
                // dialog, so the user can try again.
                if (!result.success) {
                    scheduleInFlight = false;
                    setBusy(false);
                    showErrorDialog("Recording not scheduled", result.message.isEmpty() ? "The owned DVR rejected the scheduling request." : safeScheduleMessage(result.message));
                    return;
                }
                // A successful reply must still pass the client privacy check and carry a command
                // id; otherwise nothing is polled.
                if (!result.safeForClient() || result.commandUuid.isEmpty()) {
                    scheduleInFlight = false;
                    setBusy(false);
                    showErrorDialog("Recording request blocked", "SoldeTor refused to continue because the scheduling privacy guardrails were not verified.");
                    return;
                }
                if (result.device != null) {
                    selectedDevice = result.device;
                    rememberDevice(result.device);
                    updateHeaderForSelectedDevice();
                }
                // Schedule polling starts at attempt 0 after 350 ms, carrying the event so the
                // final dialog can name it.
                scheduleSchedulePoll(generation, event, result.commandUuid, 0, 350L);
            }
            @Override public void onError(String message) {
                if (!isCurrent(generation)) return;
                scheduleInFlight = false;
                setBusy(false);
                showErrorDialog("Recording request failed", safeScheduleMessage(message));
            }
        });
    }

    private void scheduleSchedulePoll(int generation, DvrGuide.Event event, String commandUuid, int attempt, long delayMs) {
        if (!isCurrent(generation)) return;
        pollHandler.postDelayed(() -> pollScheduleStatus(generation, event, commandUuid, attempt), Math.max(100L, delayMs));
    }

    private void pollScheduleStatus(int generation, DvrGuide.Event event, String commandUuid, int attempt) {
        if (!isCurrent(generation)) return;
        // A timeout clears the flag but leaves the schedule outcome unknown, so the user is told
        // to reload the guide before retrying.
        if (attempt >= MAX_POLL_ATTEMPTS) {
            scheduleInFlight = false;
            setBusy(false);
            showInfoDialog("Recording status unknown", "SoldeTor timed out while checking the recording request. Refresh the Guide before trying again.");
            return;
        }
        api.fetchDvrScheduleStatus(commandUuid, new ApiCallback<DvrScheduleStatusResult>() {
            @Override public void onSuccess(DvrScheduleStatusResult result) {
                if (!isCurrent(generation)) return;
                handleScheduleStatus(generation, event, commandUuid, attempt, result);
            }
            @Override public void onError(String message) {
                if (!isCurrent(generation)) return;
                scheduleInFlight = false;
                setBusy(false);
                showErrorDialog("Recording status unavailable", "The transient scheduling request could not be read. Refresh the Guide before trying again.");
            }
        });
    }

    /**
     * Handles one schedule status reply. Privacy checks happen only on completion, in
     * finishScheduleSuccess.
     */
    private void handleScheduleStatus(int generation, DvrGuide.Event event, String commandUuid, int attempt, DvrScheduleStatusResult result) {
        if (result == null) {
            scheduleInFlight = false;
            setBusy(false);
            showErrorDialog("Recording status unavailable", "The recording status response was empty.");
            return;
        }
        if (result.device != null) {
            selectedDevice = result.device;
            rememberDevice(result.device);
            updateHeaderForSelectedDevice();
        }
        String status = lower(result.commandStatus);
        if ("completed".equals(status)) {
            finishScheduleSuccess(event, result);
            return;
        }
        // Failed and expired both end the schedule. The server's error text is cleaned by
        // safeScheduleMessage, which substitutes a refresh hint for blank text.
        if ("failed".equals(status) || "expired".equals(status)) {
            scheduleInFlight = false;
            setBusy(false);
            String message = safeScheduleMessage(result.errorMessage);
            // This error code replaces the message with a warning that the recording may exist
            // anyway, so the user refreshes instead of creating a duplicate.
            if ("DVR_SCHEDULE_VERIFY_FAILED".equals(result.errorCode)) {
                message = "TVHeadend may have accepted the recording request, but SoldeTor could not verify it. Refresh the Guide before trying again so a duplicate is not created.";
            }
            showErrorDialog("Recording not confirmed", message);
            return;
        }
        // Any other status keeps polling after 1000 ms; the flag stays set and the buttons stay as
        // they were.
        dvrStatusTextView.setText("claimed".equals(status) ? "The owned Pi is scheduling the recording..." : "Waiting for the owned Pi...");
        scheduleSchedulePoll(generation, event, commandUuid, attempt + 1, 1000L);
    }

    private void finishScheduleSuccess(DvrGuide.Event event, DvrScheduleStatusResult result) {
        // The flag is cleared before the checks, so both the success and the blocked outcome end
        // the in-flight state.
        stopPolling();
        scheduleInFlight = false;
        DvrScheduleResult schedule = result == null ? null : result.schedule;
        // Success needs the client envelope, a displayable schedule result, and both ok and
        // scheduled set; if any is missing, the outcome is reported as blocked.
        if (result == null || !result.safeForClient() || schedule == null || !schedule.safeForDisplay()
                || !schedule.ok || !schedule.scheduled) {
            setBusy(false);
            showErrorDialog("Recording response blocked", "SoldeTor refused to trust the scheduling response because its privacy or verification guardrails were incomplete.");
            return;
        }
        String programName = event == null || event.title.isEmpty() ? "The selected program" : event.title;
        setBusy(false);
        // An event that was already scheduled on the server gets its own wording instead of a
        // new-recording message.
        showInfoDialog(schedule.alreadyScheduled ? "Already scheduled" : "Recording scheduled",
                schedule.alreadyScheduled ? programName + " was already scheduled." : programName + " is scheduled for recording.");
        // The guide is reloaded so the event's scheduled flag, and with it the dialog's buttons,
        // reflect the change. This starts a new generation after the dialog is already showing.
        if (selectedDevice != null && selectedDevice.deviceId > 0) {
            requestGuideDevice(selectedDevice);
        }
    }


    private void confirmGuideCancel(DvrGuide.Event event) {
        if (event == null || !event.recordingScheduled) return;
        long now = Instant.now().getEpochSecond();
        // Cancelling is refused once the event has started, so a recording in progress is never
        // stopped from here.
        if (event.startEpochSeconds <= now) {
            showInfoDialog("Recording not cancelled", "SoldeTor only cancels future scheduled recordings in this version. Active recordings are left alone.");
            return;
        }
        String programName = event.title.isEmpty() ? "Untitled program" : event.title;
        String body = joinDialogLines(joinNonEmpty(event.channelNumber, event.channelName),
                formatEpoch(event.startEpochSeconds) + " – " + formatEpoch(event.stopEpochSeconds));
        new AlertDialog.Builder(this)
                .setTitle("Cancel recording")
                .setMessage("Cancel the scheduled recording for " + programName + "?\n\n" + body
                        + "\n\nThis removes only the future schedule. It does not delete completed recordings.")
                .setPositiveButton("Cancel Recording", (ignored, which) -> submitGuideCancellation(event))
                .setNegativeButton("Keep Recording", null)
                .show();
    }

    private void submitGuideCancellation(DvrGuide.Event event) {
        // Mirrors scheduleGuideEvent. It re-checks the flags and the selected device because state
        // can change while the confirmation dialog is open.
        if (event == null || cancelInFlight || scheduleInFlight) return;
        if (selectedDevice == null || selectedDevice.deviceId <= 0) {
            showErrorDialog("DVR unavailable", "Select an owned DVR before cancelling a recording.");
            return;
        }
        // The flag is set after beginNewRequest, which would otherwise reset it.
        final int generation = beginNewRequest();
        cancelInFlight = true;
        setBusy(true);
        // The program name is fixed here and carried through polling, so the final dialog names
        // the event even after the guide reloads.
        String programName = event.title.isEmpty() ? "the selected recording" : event.title;
        dvrStatusTextView.setText("Cancelling " + programName + "...");
        api.requestDvrCancelByEvent(String.valueOf(selectedDevice.deviceId), event.eventId, new ApiCallback<DvrCancelRequestResult>() {
            @Override public void onSuccess(DvrCancelRequestResult result) {
                if (!isCurrent(generation)) return;
                if (result == null) {
                    cancelInFlight = false;
                    setBusy(false);
                    showErrorDialog("Recording not cancelled", "SoldeTor could not interpret the cancellation response.");
                    return;
                }
                if (!result.success) {
                    cancelInFlight = false;
                    setBusy(false);
                    showErrorDialog("Recording not cancelled", result.message.isEmpty() ? "The owned DVR rejected the cancellation request." : safeScheduleMessage(result.message));
                    return;
                }
                if (!result.safeForClient() || result.commandUuid.isEmpty()) {
                    cancelInFlight = false;
                    setBusy(false);
                    showErrorDialog("Cancellation request blocked", "SoldeTor refused to continue because the cancellation safety and privacy guardrails were not verified.");
                    return;
                }
                if (result.device != null) {
                    selectedDevice = result.device;
                    rememberDevice(result.device);
                    updateHeaderForSelectedDevice();
                }
                // Cancel polling starts at attempt 0 after 350 ms.
                scheduleCancelPoll(generation, programName, result.commandUuid, 0, 350L);
            }
            @Override public void onError(String message) {
                if (!isCurrent(generation)) return;
                cancelInFlight = false;
                setBusy(false);
                showErrorDialog("Cancellation request failed", safeScheduleMessage(message));
            }
        });
    }

    private void scheduleCancelPoll(int generation, String programName, String commandUuid, int attempt, long delayMs) {
        if (!isCurrent(generation)) return;
        pollHandler.postDelayed(() -> pollCancelStatus(generation, programName, commandUuid, attempt), Math.max(100L, delayMs));
    }

    private void pollCancelStatus(int generation, String programName, String commandUuid, int attempt) {
        if (!isCurrent(generation)) return;
        // A timeout leaves the cancellation outcome unknown, so the user is asked to reload the
        // guide before retrying.
        if (attempt >= MAX_POLL_ATTEMPTS) {
            cancelInFlight = false;
            setBusy(false);
            showInfoDialog("Cancellation status unknown", "SoldeTor timed out while checking the cancellation. Refresh the Guide before trying again.");
            return;
        }
        api.fetchDvrCancelStatus(commandUuid, new ApiCallback<DvrCancelStatusResult>() {
            @Override public void onSuccess(DvrCancelStatusResult result) {
                if (!isCurrent(generation)) return;
                handleCancelStatus(generation, programName, commandUuid, attempt, result);
            }
            @Override public void onError(String message) {
                if (!isCurrent(generation)) return;
                cancelInFlight = false;
                setBusy(false);
                showErrorDialog("Cancellation status unavailable", "The transient cancellation request could not be read. Refresh the Guide before trying again.");
            }
        });
    }

    /**
     * Handles one cancel status reply; completion is checked for privacy in finishCancelSuccess.
     */
    private void handleCancelStatus(int generation, String programName, String commandUuid, int attempt, DvrCancelStatusResult result) {
        if (result == null) {
            cancelInFlight = false;
            setBusy(false);
            showErrorDialog("Cancellation status unavailable", "The cancellation status response was empty.");
            return;
        }
        if (result.device != null) {
            selectedDevice = result.device;
            rememberDevice(result.device);
            updateHeaderForSelectedDevice();
        }
        String status = lower(result.commandStatus);
        if ("completed".equals(status)) {
            finishCancelSuccess(programName, result);
            return;
        }
        if ("failed".equals(status) || "expired".equals(status)) {
            cancelInFlight = false;
            setBusy(false);
            String message = safeScheduleMessage(result.errorMessage);
            // This error code means the cancellation may have happened unverified, so the message
            // asks for a refresh.
            if ("DVR_CANCEL_VERIFY_FAILED".equals(result.errorCode)) {
                message = "TVHeadend may have accepted the cancellation, but SoldeTor could not verify it. Refresh the Guide before trying again.";
            }
            showErrorDialog("Cancellation not confirmed", message);
            return;
        }
        // Other statuses keep polling after 1000 ms with cancelInFlight still set.
        dvrStatusTextView.setText("claimed".equals(status) ? "The owned Pi is cancelling the scheduled recording..." : "Waiting for the owned Pi...");
        scheduleCancelPoll(generation, programName, commandUuid, attempt + 1, 1000L);
    }

    private void finishCancelSuccess(String programName, DvrCancelStatusResult result) {
        stopPolling();
        cancelInFlight = false;
        DvrCancelResult cancel = result == null ? null : result.cancel;
        // Trusted only when the envelope and the cancel result both pass their checks and the
        // result reports ok and cancelled.
        if (result == null || !result.safeForClient() || cancel == null || !cancel.safeForDisplay() || !cancel.ok || !cancel.cancelled) {
            setBusy(false);
            showErrorDialog("Cancellation response blocked", "SoldeTor refused to trust the cancellation response because its safety, privacy, or verification guardrails were incomplete.");
            return;
        }
        setBusy(false);
        showInfoDialog("Recording cancelled", (programName == null || programName.isEmpty() ? "The selected recording" : programName)
                + " was removed from the future DVR schedule. Finished recordings were not deleted.");
        // Reloads the guide so the event no longer shows as scheduled.
        if (selectedDevice != null && selectedDevice.deviceId > 0) requestGuideDevice(selectedDevice);
    }

    private boolean safeGuideRequestEnvelope(DvrGuideRequestResult result) {
        // The reply must come from the transient broker and must not report the private EPG
        // catalog as stored on the server; a null reply fails.
        return result != null && result.transientBroker && !result.privateEpgCatalogStoredOnServer;
    }

    private boolean safeGuideStatusEnvelope(DvrGuideStatusResult result) {
        return result != null && result.transientBroker && !result.privateEpgCatalogStoredOnServer;
    }

    private void showGuideRequestFailure(String message) {
        stopPolling();
        setBusy(false);
        setHeader("Guide is unavailable.");
        // A null message is shown as empty text rather than passed to setText.
        dvrStatusTextView.setText(message == null ? "" : message);
        updateChooseDvrVisibility();
    }

    private void blockUnsafeGuideEnvelope() {
        // Polling stops and content is cleared, so nothing from the rejected guide stays visible.
        stopPolling();
        setBusy(false);
        setHeader("Guide response blocked.");
        dvrStatusTextView.setText("SoldeTor refused to display this Guide because the transient private-EPG privacy contract was not verified.");
        clearContent();
        updateChooseDvrVisibility();
    }

    private void showInfoDialog(String title, String message) {
        // Null title and message are replaced, so callers can pass raw server fields.
        new AlertDialog.Builder(this)
                .setTitle(title == null ? "My DVR" : title)
                .setMessage(message == null ? "" : message)
                .setPositiveButton("OK", null)
                .show();
    }

    private void showErrorDialog(String title, String message) {
        // Error dialogs share the info dialog's look; only the callers' titles differ.
        showInfoDialog(title, message);
    }

    /**
     * Null or blank input gives a generic hint. CR and LF become spaces and the result is cut to
     * 320 chars.
     */
    private static String safeScheduleMessage(String value) {
        // Example: "Busy\r\nretry " becomes "Busy  retry"; each break turns into its own space and
        // the ends are trimmed.
        if (value == null || value.trim().isEmpty()) return "Please refresh My DVR before trying again.";
        String clean = value.replace('\r', ' ').replace('\n', ' ').trim();
        if (clean.length() > 320) clean = clean.substring(0, 320);
        return clean;
    }

    /**
     * Joins the non-blank values, trimmed, with a blank line between them. Nulls and blanks are
     * skipped, so no empty paragraphs appear.
     */
    private static String joinDialogLines(String... values) {
        StringBuilder builder = new StringBuilder();
        if (values == null) return "";
        for (String value : values) {
            String clean = value == null ? "" : value.trim();
            if (!clean.isEmpty()) {
                if (builder.length() > 0) builder.append("\n\n");
                builder.append(clean);
            }
        }
        return builder.toString();
    }

    /**
     * Draws one button per known device in list order. It clears the content area first, so the
     * picker replaces whatever was shown.
     */
    private void showDeviceSelection(String explanation) {
        clearContent();
        setHeader("Choose DVR");
        dvrStatusTextView.setText(explanation == null ? "" : explanation);
        dvrDeviceChoiceContainer.setVisibility(View.VISIBLE);
        dvrDeviceChoiceContainer.removeAllViews();
        updateChooseDvrVisibility();
        List<View> focusViews = new ArrayList<>();
        // With no devices, a text is shown and focus wiring is skipped, which leaves the previous
        // focus links on the tab buttons.
        if (knownDevices.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("No owned DVR devices were returned.");
            empty.setTextColor(getColor(R.color.lts_dark));
            empty.setTextSize(16);
            dvrDeviceChoiceContainer.addView(empty);
            return;
        }
        for (DvrDevice device : knownDevices) {
            Button button = new Button(this);
            button.setId(View.generateViewId());
            button.setAllCaps(false);
            button.setText(device.friendlyName() + "\n" + deviceAvailabilityLabel(device));
            button.setTextSize(15);
            button.setMinHeight(dp(58));
            installActionButtonFocus(button, device.friendlyName());
            // Each button reads activeView when tapped, not when drawn, so the same picker serves
            // both views.
            button.setOnClickListener(view -> {
                if (activeView == ViewMode.GUIDE) requestGuideDevice(device);
                else requestDevice(device);
            });
            dvrDeviceChoiceContainer.addView(button, fullWidthParams(10));
            focusViews.add(button);
        }
        configureContentFocus(focusViews);
        // The first device button takes focus after a layout pass, so a remote user can choose at
        // once.
        if (!focusViews.isEmpty()) focusViews.get(0).post(focusViews.get(0)::requestFocus);
    }

    /**
     * Wires remote-control focus in a loop: header buttons down to the active tab, the tab down to
     * the first item, items chained in order, and the last item down to the DVR nav button. Every
     * nav button points back up to the last item.
     */
    private void configureContentFocus(List<View> focusViews) {
        List<View> safeFocusViews = focusViews == null ? Collections.emptyList() : focusViews;
        Button browse = findViewById(R.id.navBrowseButton);
        Button favorites = findViewById(R.id.navFavoritesButton);
        Button dvr = findViewById(R.id.navDvrButton);
        Button devices = findViewById(R.id.navDevicesButton);
        Button settings = findViewById(R.id.navSettingsButton);
        // The tab matching activeView is the landing point for both header buttons and the first
        // item.
        int activeTabId = activeView == ViewMode.GUIDE ? guideTabButton.getId() : recordingsTabButton.getId();

        recordingsTabButton.setNextFocusRightId(guideTabButton.getId());
        guideTabButton.setNextFocusLeftId(recordingsTabButton.getId());
        recordingsTabButton.setNextFocusUpId(refreshDvrButton.getId());
        guideTabButton.setNextFocusUpId(refreshDvrButton.getId());
        refreshDvrButton.setNextFocusDownId(activeTabId);
        chooseDvrButton.setNextFocusDownId(activeTabId);

        // With nothing to focus, the tabs point down to the DVR nav button and the nav buttons
        // point back up to the active tab.
        if (safeFocusViews.isEmpty()) {
            recordingsTabButton.setNextFocusDownId(R.id.navDvrButton);
            guideTabButton.setNextFocusDownId(R.id.navDvrButton);
            if (browse != null) browse.setNextFocusUpId(activeTabId);
            if (favorites != null) favorites.setNextFocusUpId(activeTabId);
            if (dvr != null) dvr.setNextFocusUpId(activeTabId);
            if (devices != null) devices.setNextFocusUpId(activeTabId);
            if (settings != null) settings.setNextFocusUpId(activeTabId);
            return;
        }
        View first = safeFocusViews.get(0);
        View last = safeFocusViews.get(safeFocusViews.size() - 1);
        for (int index = 0; index < safeFocusViews.size(); index++) {
            View current = safeFocusViews.get(index);
            // Example with cards A, B and C: A's up goes to the active tab and its down to B; B
            // links to A and C; C's down goes to the DVR nav button.
            current.setNextFocusUpId(index == 0 ? activeTabId : safeFocusViews.get(index - 1).getId());
            current.setNextFocusDownId(index == safeFocusViews.size() - 1 ? R.id.navDvrButton : safeFocusViews.get(index + 1).getId());
        }
        recordingsTabButton.setNextFocusDownId(first.getId());
        guideTabButton.setNextFocusDownId(first.getId());
        if (browse != null) browse.setNextFocusUpId(last.getId());
        if (favorites != null) favorites.setNextFocusUpId(last.getId());
        if (dvr != null) dvr.setNextFocusUpId(last.getId());
        if (devices != null) devices.setNextFocusUpId(last.getId());
        if (settings != null) settings.setNextFocusUpId(last.getId());
    }

    /**
     * Starts a new request generation and drops every pending poll. Each async callback captures
     * the returned number and checks isCurrent() before touching the UI, so a newer request, a
     * view switch or onDestroy makes older responses no-ops. A schedule or cancel whose polling is
     * dropped here no longer counts as in flight. Call it before setting any in-flight flag or
     * posting the first poll.
     */
    private int beginNewRequest() {
        requestGeneration++;
        // Drops every queued poll along with the generation bump, so even a poll already posted
        // cannot fire with a stale command id.
        stopPolling();
        scheduleInFlight = false;
        cancelInFlight = false;
        return requestGeneration;
    }

    private boolean isCurrent(int generation) {
        // Also false once the activity is finishing or destroyed, so no late callback touches
        // views being torn down.
        return generation == requestGeneration && !isFinishing() && !isDestroyed();
    }

    private void stopPolling() {
        // A null token removes every callback and message on the handler; only poll runnables are
        // posted to it here.
        pollHandler.removeCallbacksAndMessages(null);
    }

    private void setBusy(boolean busy) {
        // Refresh, Choose DVR and both tabs are disabled together, so no new request can start
        // while one is pending.
        refreshDvrButton.setEnabled(!busy);
        chooseDvrButton.setEnabled(!busy);
        if (recordingsTabButton != null) recordingsTabButton.setEnabled(!busy);
        if (guideTabButton != null) guideTabButton.setEnabled(!busy);
    }

    private void clearContent() {
        // Resets to the list layout: picker hidden, lists empty, grid removed and the scroll view
        // shown again. The grid reference is dropped with it.
        dvrDeviceChoiceContainer.removeAllViews();
        dvrDeviceChoiceContainer.setVisibility(View.GONE);
        dvrContentContainer.removeAllViews();
        if (dvrGuideGridHost != null) {
            dvrGuideGridHost.removeAllViews();
            dvrGuideGridHost.setVisibility(View.GONE);
        }
        dvrGuideGridView = null;
        if (dvrScrollView != null) dvrScrollView.setVisibility(View.VISIBLE);
    }

    private void showRequestFailure(String message) {
        stopPolling();
        setBusy(false);
        setHeader("My DVR is unavailable.");
        // The caller supplies the message; the header is fixed to the general unavailable text.
        dvrStatusTextView.setText(message);
        updateChooseDvrVisibility();
    }

    private void blockUnsafeEnvelope() {
        stopPolling();
        setBusy(false);
        setHeader("DVR response blocked.");
        dvrStatusTextView.setText("SoldeTor refused to display this response because the transient DVR privacy contract was not verified.");
        // Content is cleared so no data from the rejected reply is left on screen.
        clearContent();
        updateChooseDvrVisibility();
    }

    private boolean safeRequestEnvelope(DvrRequestResult result) {
        // Passes only when the reply comes from the transient broker and says no DVR catalog is
        // stored on the server.
        return result != null && result.transientBroker && !result.dvrCatalogStoredOnServer;
    }

    private boolean safeStatusEnvelope(DvrStatusResult result) {
        return result != null && result.transientBroker && !result.dvrCatalogStoredOnServer;
    }


    private void replaceKnownDevices(List<DvrDevice> devices) {
        // The list is emptied first; each device then goes through rememberDevice, which skips
        // null or non-positive ids and merges duplicates into the first slot.
        knownDevices.clear();
        if (devices == null) return;
        for (DvrDevice device : devices) rememberDevice(device);
        updateChooseDvrVisibility();
    }

    private void rememberDevice(DvrDevice device) {
        // Devices with a positive id only. A device already listed is replaced in place, keeping
        // its position in the picker; a new one is appended.
        if (device == null || device.deviceId <= 0) return;
        for (int index = 0; index < knownDevices.size(); index++) {
            if (knownDevices.get(index).deviceId == device.deviceId) {
                knownDevices.set(index, device);
                updateChooseDvrVisibility();
                return;
            }
        }
        knownDevices.add(device);
        updateChooseDvrVisibility();
    }

    private void updateChooseDvrVisibility() {
        // Shown only with two or more devices, since one device leaves nothing to choose.
        chooseDvrButton.setVisibility(knownDevices.size() > 1 ? View.VISIBLE : View.GONE);
    }

    private void updateHeaderForSelectedDevice() {
        // The name comes from the selected device, and the guide view adds " • Guide"; with no
        // device, a generic title is used.
        if (selectedDevice == null) setHeader(activeView == ViewMode.GUIDE ? "Guide" : "My DVR");
        else setHeader(activeView == ViewMode.GUIDE ? selectedDevice.friendlyName() + " • Guide" : selectedDevice.friendlyName());
    }

    private void setHeader(String text) {
        dvrSubtitleTextView.setText(text == null ? "" : text);
    }

    /**
     * Checks run in order and the first match wins. Matching uses substrings, so "inactive" must
     * be caught by the offline check before "active" could count as online.
     */
    private String deviceAvailabilityLabel(DvrDevice device) {
        if (device == null) return "DVR unavailable";
        String status = lower(device.deviceStatus);
        String current = lower(device.currentStatus);
        String tvheadend = lower(device.tvheadendStatus);
        if (containsAny(status, "offline", "inactive", "unavailable") || containsAny(current, "offline", "inactive", "unavailable")) {
            return "Offline";
        }
        // A device that is up but whose TV server reports a problem gets its own label.
        if (containsAny(tvheadend, "offline", "inactive", "unavailable", "error", "failed")) {
            return "TV server unavailable";
        }
        // An online device is labelled Available only when it is eligible for DVR use.
        if (containsAny(status, "online", "active") || containsAny(current, "online", "active", "ok")) {
            return device.eligibleForDvr ? "Available" : "DVR unavailable";
        }
        // With no recognized status, eligibility alone picks the label.
        return device.eligibleForDvr ? "DVR eligible" : "DVR unavailable";
    }

    private static boolean containsAny(String value, String... candidates) {
        if (value == null || value.isEmpty() || candidates == null) return false;
        for (String candidate : candidates) {
            // Substring test on the lower-cased value, so "offline_since_boot" matches "offline".
            // Null or empty candidates are skipped.
            if (candidate != null && !candidate.isEmpty() && value.contains(candidate)) return true;
        }
        return false;
    }

    private static String lower(String value) {
        // Null becomes empty, and other input is trimmed and lower-cased with Locale.US so
        // matching does not depend on the device language.
        return value == null ? "" : value.trim().toLowerCase(Locale.US);
    }

    private List<DvrRecording> completedRecordings(DvrInventory inventory) {
        List<DvrRecording> completed = new ArrayList<>();
        if (inventory == null) return completed;
        completed.addAll(inventory.finished);
        completed.addAll(inventory.failed);
        // Sorted by start time, descending: starts 200 and 100 give 200 first. A null entry counts
        // as 0 and so sorts last.
        completed.sort((left, right) -> Long.compare(right == null ? 0 : right.startEpochSeconds, left == null ? 0 : left.startEpochSeconds));
        return completed;
    }

    private static String stateLabel(String state) {
        if ("recording".equalsIgnoreCase(state)) return "Recording";
        if ("scheduled".equalsIgnoreCase(state)) return "Scheduled";
        if ("failed".equalsIgnoreCase(state)) return "Recording Issue";
        // Any state other than recording, scheduled or failed, including null, is labelled
        // Recorded.
        return "Recorded";
    }

    private int stateTextColor(String state) {
        if ("recording".equalsIgnoreCase(state)) return Color.rgb(185, 28, 28);
        if ("scheduled".equalsIgnoreCase(state)) return Color.rgb(30, 64, 175);
        if ("failed".equalsIgnoreCase(state)) return Color.rgb(153, 27, 27);
        // Matches stateLabel's branches, with one color per label and the Recorded color as the
        // fallback.
        return Color.rgb(22, 101, 52);
    }

    private static String formatSchedule(DvrRecording recording) {
        // No start time means no schedule text. A missing stop time prints the start alone.
        if (recording == null || recording.startEpochSeconds <= 0) return "";
        String start = formatEpoch(recording.startEpochSeconds);
        if (recording.stopEpochSeconds <= 0) return start;
        return start + " – " + formatEpoch(recording.stopEpochSeconds);
    }

    private static String formatEpoch(long epochSeconds) {
        // Zero or negative times give an empty string, so joins drop them.
        if (epochSeconds <= 0) return "";
        try {
            // Shown in the device's current time zone. An out-of-range value is caught and gives
            // an empty string instead of an exception.
            return DATE_TIME_FORMAT.format(Instant.ofEpochSecond(epochSeconds).atZone(ZoneId.systemDefault()));
        } catch (Exception ignored) {
            return "";
        }
    }

    private static String formatGeneratedAt(String utc) {
        if (utc == null || utc.trim().isEmpty()) return "";
        try {
            // The value must be an ISO-8601 instant as Instant.parse accepts; anything else gives
            // an empty string, and the status line then ends with a period.
            return DATE_TIME_FORMAT.format(Instant.parse(utc.trim()).atZone(ZoneId.systemDefault()));
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Example: 5400 s gives 1 hour and 30 minutes, "1h 30m". 30 s gives 0 minutes, shown as "1
     * min" by the floor of one.
     */
    private static String formatDuration(long seconds) {
        if (seconds <= 0) return "";
        long hours = seconds / 3600L;
        long minutes = (seconds % 3600L) / 60L;
        if (hours > 0) return hours + "h " + minutes + "m";
        return Math.max(1L, minutes) + " min";
    }

    private static String formatBytes(long bytes) {
        // Divides by 1024 until below 1024 or at TB. Example: 1536 gives "1.5 KB", while 500 stays
        // at index 0 and prints "500 B" with no decimal.
        if (bytes <= 0) return "";
        double value = bytes;
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        int index = 0;
        while (value >= 1024d && index < units.length - 1) {
            value /= 1024d;
            index++;
        }
        return index == 0 ? ((long) value) + " " + units[index] : String.format(Locale.US, "%.1f %s", value, units[index]);
    }


    private static String recordingStorageSummary(DvrInventory inventory) {
        if (inventory == null) return "Recording storage: capacity unavailable.";
        // Multiple recording filesystems are checked first and rule out a single capacity figure.
        if (inventory.recordingStorageMultipleFilesystems) {
            return "Recording storage: multiple recording filesystems are configured, so a single capacity summary is unavailable.";
        }
        // A total of zero or less is treated as unavailable even when the available flag is set.
        // Example: a free percent of 42.26 prints "42.3% free".
        if (inventory.recordingStorageAvailable && inventory.recordingStorageTotalBytes > 0) {
            return "Recording storage: " + formatBytes(inventory.recordingStorageFreeBytes) + " free of "
                    + formatBytes(inventory.recordingStorageTotalBytes) + " ("
                    + String.format(Locale.US, "%.1f%% free", inventory.recordingStorageFreePercent) + ").";
        }
        return "Recording storage: capacity unavailable.";
    }

    /**
     * Trims each value and joins the non-empty ones with " • "; null input gives an empty string.
     */
    private static String joinNonEmpty(String... values) {
        StringBuilder builder = new StringBuilder();
        if (values == null) return "";
        for (String value : values) {
            String clean = value == null ? "" : value.trim();
            if (clean.isEmpty()) continue;
            if (builder.length() > 0) builder.append(" • ");
            builder.append(clean);
        }
        return builder.toString();
    }

    private static String firstNonEmpty(String... values) {
        if (values == null) return "";
        for (String value : values) {
            if (value == null) continue;
            String clean = value.trim();
            // The literal text "null" in any case is skipped as if blank.
            if (!clean.isEmpty() && !"null".equalsIgnoreCase(clean)) return clean;
        }
        return "";
    }

    /**
     * A null button is ignored.
     */
    private void installActionButtonFocus(Button button, String contentDescription) {
        if (button == null) return;
        button.setFocusable(true);
        button.setDefaultFocusHighlightEnabled(false);
        // Clearing the tint and state animator keeps the theme from drawing over the custom
        // background or animating elevation.
        button.setBackgroundTintList(null);
        button.setStateListAnimator(null);
        applyActionButtonFocus(button, contentDescription, false);
        button.setOnFocusChangeListener((view, hasFocus) -> applyActionButtonFocus(button, contentDescription, hasFocus));
    }

    private void applyActionButtonFocus(Button button, String label, boolean focused) {
        // A new drawable is built on each focus change, so the focused and unfocused styles never
        // share state.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(dp(10));
        if (focused) {
            drawable.setColor(Color.rgb(37, 99, 235));
            drawable.setStroke(dp(3), Color.WHITE);
            button.setTextColor(Color.WHITE);
            button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            button.setElevation(dp(8));
            // Appending ", focused" lets accessibility services announce where remote focus is.
            button.setContentDescription(label + ", focused");
        } else {
            drawable.setColor(Color.rgb(229, 234, 240));
            drawable.setStroke(dp(1), Color.rgb(203, 213, 225));
            button.setTextColor(getColor(R.color.lts_dark));
            button.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            button.setElevation(0);
            button.setContentDescription(label);
        }
        button.setBackground(drawable);
    }

    private void applyRecordingCardFocus(LinearLayout card, boolean focused) {
        // Focused cards get a thicker border and higher elevation than unfocused ones.
        card.setBackground(cardBackground(focused));
        card.setElevation(focused ? dp(8) : dp(1));
    }

    private GradientDrawable cardBackground(boolean focused) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(dp(10));
        drawable.setColor(Color.WHITE);
        // The border is 4 dp when focused and 1 dp otherwise.
        drawable.setStroke(dp(focused ? 4 : 1), focused ? Color.rgb(37, 99, 235) : Color.rgb(209, 213, 219));
        return drawable;
    }

    private LinearLayout.LayoutParams fullWidthParams(int bottomDp) {
        // Fills the parent's width and wraps its content's height; only the bottom margin varies,
        // giving the spacing between stacked cards.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, dp(bottomDp));
        return params;
    }

    /**
     * Rounds to the nearest pixel.
     */
    private int dp(int value) {
        // Example: at density 2.625, dp(10) is 26.25, which rounds to 26 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
