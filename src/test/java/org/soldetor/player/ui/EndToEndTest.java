/*
 * Runs whole user journeys through the real activities, using AppHost text commands such as click,
 * type and key against a StandInServer started for each test. Each test either signs in or seeds
 * stored state, then navigates. It then polls through await until a screen text, the top activity
 * or a progress value matches, and after 30 seconds it fails with host.report(). The journeys
 * cover remember-token restore and revocation, silent session renewal, live playback with source
 * failover, device rendering and DVR controls.
 */
package org.soldetor.player.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.soldetor.player.R;
import org.soldetor.player.api.ApiCallback;
import org.soldetor.player.api.RememberTokenResult;
import org.soldetor.player.api.SessionRenewalCoordinator;
import org.soldetor.player.api.SoldeTorApiClient;
import org.soldetor.player.util.AppPrefs;
import org.soldetor.player.util.SecureTokenStore;
import org.soldetor.player.util.TvUpdateChecker;
import org.soldetor.standin.AndroidKeyStoreStandIn;
import org.soldetor.standin.AppHost;
import org.soldetor.standin.StandInServer;

/** The jobs that need everything joined, through the real activities, the server stand-in in-process. */
@RunWith(RobolectricTestRunner.class)
public class EndToEndTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private AppHost host;

    @Before
    public void start() {
        // Installed first, before anything in the test touches SecureTokenStore.
        AndroidKeyStoreStandIn.install();
        // Each test is a new app process: no session cookie, and the update notice not yet shown.
        SoldeTorApiClient.clearInMemorySessionCookies();
        ReflectionHelpers.setStaticField(TvUpdateChecker.class, "startupCheckStarted", false);
        server = StandInServer.start(0);
        host = new AppHost();
    }

    @After
    public void stop() {
        host.close();
        server.stop();
    }

    @Test
    public void staySignedInIsRestoredUntilSignOutRevokesTheToken() throws Exception {
        signIn();
        String token = SecureTokenStore.loadRememberToken(context);
        assertFalse(token.isEmpty());
        // Scans every shared preferences file for the raw token, which must not appear in any of
        // them as plain text.
        File prefs = new File(context.getApplicationInfo().dataDir, "shared_prefs");
        for (File file : prefs.listFiles()) {
            assertFalse(file.getName(), Files.readString(file.toPath()).contains(token));
        }

        // A new launch with the saved token goes straight to the state browser without asking for
        // a password.
        host.launch();
        await(() -> host.top() instanceof BrowseStateActivity);

        host.run("click navSettingsButton");
        host.run("click settingsSignOutButton");
        await(() -> host.top() instanceof LoginActivity);
        assertEquals("", SecureTokenStore.loadRememberToken(context));
        // A fresh client with no session presents the old token, and the server must refuse it;
        // this proves sign-out revoked the token remotely rather than only deleting it locally.
        AtomicReference<String> resumed = new AtomicReference<>();
        new SoldeTorApiClient(server.baseUrl(), "").resumeRememberSession(token, new ApiCallback<RememberTokenResult>() {
            @Override public void onSuccess(RememberTokenResult result) { resumed.set("restored"); }
            @Override public void onError(String message) { resumed.set(message); }
        });
        await(() -> resumed.get() != null);
        assertTrue(resumed.get(), resumed.get().contains("expired or revoked"));

        // After sign-out, the relaunch waits a full second and checks that the app stayed on login
        // with a usable password field.
        host.launch();
        host.runFor(1000);
        assertTrue(host.top() instanceof LoginActivity);
        assertTrue(host.top().findViewById(R.id.passwordEditText).isEnabled());
    }

    @Test
    public void anExpiredStoredTokenIsWipedAndThePasswordAskedFor() {
        // Seeds a saved session and a token the test expects the server to reject, without signing
        // in through the UI.
        AppPrefs.saveApiSession(context, server.baseUrl(), "alice", "", "Alice Rivera");
        SecureTokenStore.saveRememberToken(context, "standin-expired-remember-token-alice");
        host.launch();
        await(() -> text(R.id.loginStatusTextView).startsWith("Saved sign-in expired or was revoked."));
        assertEquals("", SecureTokenStore.loadRememberToken(context));
        assertTrue(host.top() instanceof LoginActivity);
    }

    @Test
    public void aRenewalThatFailsAfterSignOutAndANewSignInLeavesTheNewSignInsToken() {
        SecureTokenStore.saveRememberToken(context, "standin-expired-remember-token-alice");
        // Models a race in which a renewal with a rejected token starts, then suppress, configure
        // and a new token stand for a sign-out and fresh sign-in before it answers. The failing
        // renewal must not clear the newer token.
        SessionRenewalCoordinator.configure(context);
        AtomicReference<String> renewal = new AtomicReference<>();
        // Only the message is kept, and await waits until the callback has delivered one.
        SessionRenewalCoordinator.renew(server.baseUrl(), (restored, cleared, message) -> renewal.set(message));
        // Sign Out, then a new sign-in that stays signed in, while the renewal is in flight.
        SessionRenewalCoordinator.suppress();
        SessionRenewalCoordinator.configure(context);
        SecureTokenStore.saveRememberToken(context, "new-sign-in-token");
        await(() -> renewal.get() != null);
        assertEquals("new-sign-in-token", SecureTokenStore.loadRememberToken(context));
    }

    @Test
    public void aDroppedSessionCookieIsRenewedSilentlyThroughTheStoredToken() {
        signIn();
        // Dropping the cookie forces the DVR requests to renew through the stored token, and
        // reaching the recording list without a login screen is the pass condition.
        SoldeTorApiClient.clearInMemorySessionCookies();
        runUntilShown("click navDvrButton", "Living Room Pi");
        runUntilShown("click \"Living Room Pi\"", "Evening News");
    }

    @Test
    public void aChannelCardPlaysLiveTvThroughTheLoopbackServerIntoVlc() {
        signIn();
        playTexasChannel("WFAA 8");
        host.run("key DPAD_CENTER");
        // The first source played, so the status names source 1 of 2.
        assertEquals("Source 1 of 2 - Hold OK for Next Source", text(R.id.playerConsumerStatusTextView));
    }

    @Test
    public void aChannelWhoseFirstSourceIsOfflinePlaysFromTheNextOne() {
        signIn();
        playTexasChannel("NBC 5 Dallas-Fort Worth");
        host.run("key DPAD_CENTER");
        // The channel's first source is offline, so playback got here on the second source.
        assertTrue(text(R.id.playerConsumerStatusTextView), text(R.id.playerConsumerStatusTextView).startsWith("Source 2 of 2"));
    }

    @Test
    public void aFailoverWhoseNextSessionCannotBeRequestedTellsTheUser() {
        signIn();
        runUntilShown("click Texas", "NBC 5 Dallas-Fort Worth");
        host.run("click \"NBC 5 Dallas-Fort Worth\"");
        await(() -> text(R.id.playerConsumerStatusTextView).equals("Trying another available source..."));
        // Stopping the server once failover has begun makes the next session request fail, and
        // both overlay and status must then show the unavailable message.
        server.stop();
        await(() -> text(R.id.playerOverlayTextView).startsWith("Channel is currently unavailable from the remaining sources."));
        assertEquals("Channel is currently unavailable from the remaining sources.", text(R.id.playerConsumerStatusTextView));
    }

    @Test
    public void aDeviceChannelStartsTheRendererAndPlaysTheDataChannelSample() {
        signIn();
        runUntilShown("click navDevicesButton", "Living Room Pi");
        runUntilShown("click \"Living Room Pi\"", "KXAS NBC 5");
        host.run("click \"KXAS NBC 5\"");
        // The WebRTC renderer path runs first and is checked by its first rendered frame. The test
        // then returns to the channel for the data-channel sample, which must end in libVLC
        // playback.
        host.run("click initWebRtcButton");
        await(() -> diagnostics().contains("first_frame_rendered=true"));

        host.run("back");
        host.run("click \"KXAS NBC 5\"");
        host.run("click directDataChannelSampleButton");
        await(() -> text(R.id.playerOverlayTextView).startsWith("Native/libVLC playback active"));
        assertTrue(diagnostics().contains("datachannel_sample_complete=true"));
    }

    @Test
    public void aFinishedRecordingPlaysPausesResumesAndSkipsForwardAsANewSession() {
        signIn();
        runUntilShown("click navDvrButton", "Living Room Pi");
        runUntilShown("click \"Living Room Pi\"", "Evening News");
        host.run("click \"Evening News\"");
        await(() -> host.top() instanceof DvrPlayerActivity);
        host.run("key DPAD_CENTER");
        // position() stays -1 until the DVR player's bar exists, so this line also waits for the
        // screen.
        await(() -> position() >= 1);

        host.run("key MEDIA_PLAY_PAUSE");
        // Two seconds paused must leave the bar unchanged, and resuming must move it again.
        int paused = position();
        host.runFor(2000);
        assertEquals(paused, position());
        host.run("key MEDIA_PLAY_PAUSE");
        await(() -> position() > paused);

        // Fast forward shows a seek status at once. The bar must then land at least 30 past the
        // paused value and keep moving, so the new session plays rather than stalls.
        host.run("key MEDIA_FAST_FORWARD");
        assertTrue(text(R.id.dvrPlayerStatusTextView).startsWith("Seeking to"));
        await(() -> position() >= paused + 30);
        int later = position();
        await(() -> position() > later);
    }

    /** Signs in as the seed's alice with "stay signed in" on and leaves the update notice. */
    private void signIn() {
        host.launch();
        host.run("type serverUrlEditText " + server.baseUrl());
        host.run("type usernameEditText alice");
        host.run("type passwordEditText alice-standin-1");
        // The box is expected to be ticked by default, which is what makes sign-in store a
        // remember token.
        assertTrue(host.report().contains("staySignedInCheckBox CheckBox \"Stay signed in\" [x]"));
        // After login the update notice appears; choosing Later leads to the channel browser, and
        // its Texas row marks the end of sign-in.
        runUntilShown("click loginButton", "\"Later\"");
        runUntilShown("click Later", "Texas");
    }

    private void playTexasChannel(String name) {
        runUntilShown("click Texas", name);
        host.run("click \"" + name + "\"");
        // Playing: libVLC read the live chunks that the loopback server passed on from the data channel.
        await(() -> text(R.id.playerOverlayTextView).startsWith("Native/libVLC playback active"));
    }

    /** Runs a command, then waits until the screen shows the text. */
    private void runUntilShown(String command, String shown) {
        host.run(command);
        await(() -> host.report().contains(shown));
    }

    private String text(int id) {
        TextView view = (TextView) host.findView(id);
        // A missing view reads as empty text, so awaits keep polling while a screen opens instead
        // of throwing.
        return view == null ? "" : view.getText().toString();
    }

    private String diagnostics() {
        return text(R.id.diagnosticsTextView);
    }

    private int position() {
        ProgressBar bar = host.top() instanceof DvrPlayerActivity ? (ProgressBar) host.findView(R.id.dvrPlayerProgressBar) : null;
        return bar == null ? -1 : bar.getProgress();
    }

    private void await(BooleanSupplier condition) {
        // On timeout, the failure message is the host's full screen report.
        if (!host.waitFor(condition, 30_000)) fail(host.report());
    }
}
