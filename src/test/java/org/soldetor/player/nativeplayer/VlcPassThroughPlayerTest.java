/*
 * Robolectric test of VlcPassThroughPlayer's URL gate and live start. It records every state the
 * listener reports and feeds playSafeApprovedUri URLs that must be refused. It then plays an
 * accepted LAN URL against an in-process StandInServer and polls until libVLC reports a video
 * output.
 */
package org.soldetor.player.nativeplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.soldetor.standin.StandInServer;
import org.videolan.libvlc.util.VLCVideoLayout;

@RunWith(RobolectricTestRunner.class)
public class VlcPassThroughPlayerTest {
    /**
     * A copy-on-write list lets the polling loop read the states while listener callbacks append
     * to it.
     */
    private final List<String> states = new CopyOnWriteArrayList<>();

    @Test
    public void lanUrlNeedsAPrivateHostAnAllowedPortAndAPhase22Path() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        VlcPassThroughPlayer player = new VlcPassThroughPlayer(app);
        player.initialize(new VLCVideoLayout(app, null), new VlcPassThroughPlayer.Listener() {
            @Override public void onDiagnostic(String line) { }
            @Override public void onNativePlayerState(String state) { states.add(state); }
        });
        assertEquals("blocked_not_lan", stateAfter(player, "http://localhost:8090/phase22/live.ts"));
        assertEquals("blocked_not_lan", stateAfter(player, "http://172.32.0.5:8090/phase22/live.ts"));
        assertEquals("blocked_tvheadend_port", stateAfter(player, "http://192.168.1.20:9981/phase22/live.ts"));
        assertEquals("blocked_tvheadend_port", stateAfter(player, "http://10.0.0.5:9982/phase22/live.ts"));
        assertEquals("blocked_bad_path", stateAfter(player, "http://172.16.0.5:8090/live.ts"));

        // The stand-in is the LAN device: the proxy setting points the accepted URL at it, so no LAN host is called.
        StandInServer lanDevice = StandInServer.start(0);
        lanDevice.pointLanUrlsHere();
        try {
            states.clear();
            player.playSafeApprovedUri(Uri.parse("http://192.168.50.70:8090/phase22/live/thenest.ts"));
            // There is a twenty-second limit; each pass drains the main looper so posted state
            // callbacks run, then sleeps 10 ms before checking again.
            long deadline = System.currentTimeMillis() + 20_000L;
            while (!states.contains("vlc_vout_1")) {
                shadowOf(Looper.getMainLooper()).idle();
                if (System.currentTimeMillis() > deadline) {
                    fail("no vlc_vout_1 in " + states);
                }
                Thread.sleep(10L);
            }
            assertTrue(states.toString(), states.contains("lan_live_play_requested_waiting_for_vlc_events")
                    && states.contains("vlc_playing") && !states.contains("vlc_error"));
        } finally {
            player.release();
            lanDevice.stop();
            // The proxy properties are JVM-wide, so they are cleared for any test that runs later.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    /**
     * Idling the main looper delivers the states posted by the call, and the last one is the
     * verdict; a call that reports nothing makes get(-1) throw.
     */
    private String stateAfter(VlcPassThroughPlayer player, String url) {
        states.clear();
        player.playSafeApprovedUri(Uri.parse(url));
        shadowOf(Looper.getMainLooper()).idle();
        return states.get(states.size() - 1);
    }
}
