/*
 * Drives the app's real activities under Robolectric against a StandInServer that each test starts
 * on a free port and stops afterwards. Each test signs in through LoginActivity before building
 * the screen under test, and the other screens read what that sign-in leaves behind. Results show
 * up only on later passes of the main looper, so every check waits in idleUntil, which moves the
 * looper clock on until the awaited text or child count appears. open turns the last started
 * intent into the next screen, find searches a view tree depth first, and answerDialog confirms
 * the latest dialog after checking its title.
 */
package org.soldetor.player.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.soldetor.player.R;
import org.soldetor.player.api.SoldeTorApiClient;
import org.soldetor.player.util.AppPrefs;
import org.soldetor.player.util.StateFlagCache;
import org.soldetor.player.util.TvUpdateChecker;
import org.soldetor.standin.StandInServer;

/** The screens signed in to the server stand-in, started in-process on a free port. */
@RunWith(RobolectricTestRunner.class)
public class StandInScreensTest {
    /**
     * Used only by the update-check test to hold a rewritten seed file; JUnit deletes it after
     * each test.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * The Robolectric application, which is also the context the AppPrefs and StateFlagCache
     * checks read from.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The update-check test replaces this with a restarted server, so stopServer stops whichever
     * server is current.
     */
    private StandInServer server;

    @Before
    public void startServer() {
        // Clears the session cookies SoldeTorApiClient keeps in memory across tests, so a sign-in
        // from an earlier test cannot carry into this one.
        SoldeTorApiClient.clearInMemorySessionCookies();
        // Port 0 lets the server take any free port; tests always read the chosen address from
        // baseUrl() instead of fixing one.
        server = StandInServer.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void signInRefusesAnEmptyUsernameShowsTheServersRefusalAndOpensBrowsing() {
        // setup() runs the activity through create, start and resume, so the login form is ready
        // to fill.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The empty username is refused on the click itself: the status is checked with no looper
        // idling in between.
        fillLogin(login, "", "alice-standin-1");
        assertEquals("Username is required.", text(login, R.id.loginStatusTextView));

        fillLogin(login, "alice", "wrong-password");
        // The wait keys on the client's prefix, and the next line then checks that the server's
        // own refusal text is part of the same status.
        idleUntil(() -> text(login, R.id.loginStatusTextView).startsWith("API login failed."));
        assertTrue(text(login, R.id.loginStatusTextView).contains("Invalid username or password."));

        fillLogin(login, "alice", "alice-standin-1");
        // peek leaves the started intent in place, so the next line can still take it with
        // getNextStartedActivity.
        idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(BrowseStateActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // A successful sign-in also leaves the account's display name in AppPrefs.
        assertEquals("Alice Rivera", AppPrefs.getUserDisplayName(context));
    }

    @Test
    public void myDevicesListsOnlineAndOfflineDevicesThenADevicesChannels() {
        signIn();
        DeviceListActivity devices = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        LinearLayout deviceList = devices.findViewById(R.id.deviceListContainer);
        // The list fills only after the reply arrives. Each row's text carries the name, the
        // status and, for the online device, the channel count on separate lines.
        idleUntil(() -> deviceList.getChildCount() == 2);
        assertEquals("Living Room Pi\nOnline\n4 channels reported", ((Button) deviceList.getChildAt(0)).getText().toString());
        assertTrue(((Button) deviceList.getChildAt(1)).getText().toString().startsWith("Cabin Pi\nOffline"));

        deviceList.getChildAt(0).performClick();
        // Clicking a device row starts ChannelListActivity; open checks that and builds the screen
        // from that same intent, so it lists that device's channels.
        ChannelListActivity channels = open(devices, ChannelListActivity.class);
        LinearLayout channelList = channels.findViewById(R.id.channelListContainer);
        idleUntil(() -> channelList.getChildCount() == 4);
        assertTrue(((Button) channelList.getChildAt(1)).getText().toString().contains("WFAA ABC 8"));
    }

    @Test
    public void browseShowsFlagsThenAStatesChannelsWhoseStarFeedsFavorites() {
        signIn();
        BrowseStateActivity states = Robolectric.buildActivity(BrowseStateActivity.class).setup().get();
        LinearLayout stateList = states.findViewById(R.id.browseStateListContainer);
        // The wait also requires StateFlagCache to hold a TX flag, so it ends only once the flag
        // has been cached as well as the three rows shown.
        idleUntil(() -> stateList.getChildCount() == 3 && StateFlagCache.readCached(context, "TX") != null);

        // The first state row opens BrowseChannelActivity for that state, which the test holds as
        // texas.
        stateList.getChildAt(0).performClick();
        BrowseChannelActivity texas = open(states, BrowseChannelActivity.class);
        LinearLayout channelList = texas.findViewById(R.id.browseChannelListContainer);
        idleUntil(() -> channelList.getChildCount() == 3);
        // The predicate accepts any button, so this takes the first Button in the row in
        // depth-first order, which the test uses as the star.
        Button star = find(channelList.getChildAt(0), Button.class, button -> true);
        assertEquals("\u2606", star.getText().toString());
        // The glyph changes only on a later looper pass, so it is awaited rather than checked
        // straight after the click.
        star.performClick();
        idleUntil(() -> "\u2605".contentEquals(star.getText()));

        FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        LinearLayout favoriteList = favorites.findViewById(R.id.favoritesListContainer);
        // Two rows are expected: the channel just starred plus one more, and a text search over
        // the whole list must find the named channel.
        idleUntil(() -> favoriteList.getChildCount() == 2);
        assertNotNull(find(favoriteList, TextView.class, view -> view.getText().toString().contains("NBC 5 Dallas-Fort Worth")));
        // The first button in the first favorite row removes that favorite, which leaves one row.
        find(favoriteList.getChildAt(0), Button.class, button -> true).performClick();
        idleUntil(() -> favoriteList.getChildCount() == 1);
    }

    @Test
    public void dvrChoosesADeviceShowsItsInventoryAndGuideThenSchedulesAndCancels() {
        signIn();
        DvrActivity dvr = Robolectric.buildActivity(DvrActivity.class).setup().get();
        LinearLayout choices = dvr.findViewById(R.id.dvrDeviceChoiceContainer);
        // Both device choices must be shown before the first is picked; picking it loads that
        // device's recordings into the content area.
        idleUntil(() -> choices.getChildCount() == 2);
        choices.getChildAt(0).performClick();
        idleUntil(() -> text(dvr, R.id.dvrStatusTextView).startsWith("5 DVR items loaded"));
        assertNotNull(find(dvr.findViewById(R.id.dvrContentContainer), TextView.class,
                view -> view.getText().toString().equals("Evening News")));

        dvr.findViewById(R.id.dvrGuideTabButton).performClick();
        idleUntil(() -> text(dvr, R.id.dvrStatusTextView).contains("Guide events loaded"));
        // Tapping the event opens a dialog titled with the event. Confirming it opens a second
        // dialog, and that dialog's positive button schedules the recording.
        openGuideEvent(dvr, "Garden Hour");
        answerDialog("Garden Hour");
        answerDialog("Schedule recording");
        // dialogTitle gives null while no dialog is showing, so this wait ends only once the
        // success dialog is up.
        idleUntil(() -> "Recording scheduled".equals(dialogTitle()));

        // The guide loads again after scheduling, and the same event now offers Cancel recording,
        // which also shows that the schedule took hold.
        idleUntil(() -> text(dvr, R.id.dvrStatusTextView).contains("Guide events loaded"));
        openGuideEvent(dvr, "Garden Hour");
        answerDialog("Garden Hour");
        answerDialog("Cancel recording");
        idleUntil(() -> "Recording cancelled".equals(dialogTitle()));
    }

    @Test
    public void dvrNavigationDuringAScheduleLeavesTheViewsUsable() {
        signIn();
        DvrActivity dvr = Robolectric.buildActivity(DvrActivity.class).setup().get();
        LinearLayout choices = dvr.findViewById(R.id.dvrDeviceChoiceContainer);
        idleUntil(() -> choices.getChildCount() == 2);
        choices.getChildAt(0).performClick();
        dvr.findViewById(R.id.dvrGuideTabButton).performClick();
        idleUntil(() -> text(dvr, R.id.dvrStatusTextView).contains("Guide events loaded"));
        openGuideEvent(dvr, "Garden Hour");
        answerDialog("Garden Hour");
        answerDialog("Schedule recording");

        // The DVR nav button is pressed while the schedule is still in flight. The rest of the
        // test checks that device choice, the guide and the recordings tab still work.
        dvr.findViewById(R.id.navDvrButton).performClick();
        idleUntil(() -> choices.getChildCount() == 2);
        choices.getChildAt(0).performClick();
        idleUntil(() -> text(dvr, R.id.dvrStatusTextView).contains("Guide events loaded"));
        dvr.findViewById(R.id.dvrRecordingsTabButton).performClick();
        // No dialog may be showing here, so a schedule result that lands after navigating away
        // must not raise one over the new view.
        assertEquals(null, dialogTitle());
        idleUntil(() -> text(dvr, R.id.dvrStatusTextView).startsWith("5 DVR items loaded"));
    }

    @Test
    public void settingsUpdateCheckTellsANewerBuildFromTheSameBuild() throws Exception {
        signIn();
        // The first server's seed publishes a build newer than the installed one; only the first
        // line of the status is compared.
        assertEquals("New TV version available: 1.1 (build 2).", checkForUpdate().split("\n")[0]);

        // For the up-to-date case, the server is restarted with a copy of the seed whose
        // tv_release versionCode equals the installed build.
        server.stop();
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/standin-seed.json")), StandardCharsets.UTF_8));
        seed.getJSONObject("tv_release").put("versionCode", TvUpdateChecker.installedCode(context));
        File sameBuildSeed = folder.newFile("seed.json");
        Files.write(sameBuildSeed.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        // StandInServer.start picks up this property, so it is cleared in finally to keep later
        // starts on the default seed even if start throws.
        System.setProperty("standin.seed", sameBuildSeed.getPath());
        try {
            server = StandInServer.start(0);
        } finally {
            System.clearProperty("standin.seed");
        }
        // The new server has a new port, so the saved session is rewritten with its baseUrl
        // instead of signing in again.
        AppPrefs.saveApiSession(context, server.baseUrl(), "alice", SoldeTorApiClient.SESSION_MARKER, "Alice Rivera");
        assertEquals("You're up to date. Published TV build: " + TvUpdateChecker.installedCode(context) + ".", checkForUpdate());
    }

    private String checkForUpdate() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settingsCheckTvUpdatesButton).performClick();
        // The status stops starting with Checking once the check ends, whether it found an update
        // or not.
        idleUntil(() -> !text(settings, R.id.settingsTvUpdateStatusTextView).startsWith("Checking"));
        return text(settings, R.id.settingsTvUpdateStatusTextView);
    }

    /** Signs in as alice through the login screen, without Stay signed in. */
    private void signIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        fillLogin(login, "alice", "alice-standin-1");
        // Returns once the next activity has started; that intent is left unconsumed and no screen
        // is built from it.
        idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
    }

    /**
     * Every attempt sets the server address, both credentials and an unchecked Stay signed in box
     * before clicking, so earlier attempts leave nothing behind.
     */
    private void fillLogin(LoginActivity login, String username, String password) {
        ((EditText) login.findViewById(R.id.serverUrlEditText)).setText(server.baseUrl());
        ((EditText) login.findViewById(R.id.usernameEditText)).setText(username);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
        ((CheckBox) login.findViewById(R.id.staySignedInCheckBox)).setChecked(false);
        login.findViewById(R.id.loginButton).performClick();
    }

    private static void openGuideEvent(DvrActivity dvr, String title) {
        // The title is a TextView inside the clickable cell, so the click goes to its parent. A
        // title that is not in the grid ends in a NullPointerException.
        View host = dvr.findViewById(R.id.dvrGuideGridHost);
        ((View) find(host, TextView.class, view -> view.getText().toString().equals(title)).getParent()).performClick();
    }

    private static void answerDialog(String title) {
        assertEquals(title, dialogTitle());
        // Idling after the click lets the next dialog or request start before the caller checks
        // again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only the latest dialog counts, and a dismissed one gives null, so an earlier dialog's
        // title can never satisfy a wait.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    private <T extends Activity> T open(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails unless the last started activity is the expected screen; getNextStartedActivity
        // also consumes that intent.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Runs the main looper, moving its clock on so that delayed polls run, until the condition holds. */
    private static void idleUntil(BooleanSupplier condition) {
        // The 20-second deadline is wall-clock time, not looper time. Each turn moves the looper
        // clock 50 ms, so a task posted 2 s ahead runs around the 40th turn.
        long deadline = System.currentTimeMillis() + 20_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The short real sleep gives other threads time to run before the condition is checked
            // again.
            try {
                Thread.sleep(5L);
            } catch (InterruptedException interrupted) {
                throw new AssertionError(interrupted);
            }
        }
    }

    /**
     * Pre-order depth-first search: the root is tested before its children, the first match in
     * child order wins, and null means no view matched.
     */
    private static <T extends View> T find(View root, Class<T> type, Predicate<T> matches) {
        if (type.isInstance(root) && matches.test(type.cast(root))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) {
                T found = find(group.getChildAt(index), type, matches);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView, and
        // NullPointerException if the activity has no such view.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
