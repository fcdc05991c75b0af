package org.soldetor.player.nativeplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.videolan.libvlc.util.VLCVideoLayout;

@RunWith(RobolectricTestRunner.class)
public class VlcPassThroughPlayerTest {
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

        // A proxy setting points the accepted URL at a closed port on this machine, so no LAN host is called.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(closedPort));
        try {
            // libVLC's own events may already follow, from its thread.
            stateAfter(player, "http://192.168.1.20:8090/phase22/live.ts");
            assertTrue(states.toString(), states.contains("lan_live_play_requested_waiting_for_vlc_events"));
            long deadline = System.currentTimeMillis() + 20_000L;
            while (!states.contains("vlc_error")) {
                shadowOf(Looper.getMainLooper()).idle();
                if (System.currentTimeMillis() > deadline) {
                    fail("no vlc_error in " + states);
                }
                Thread.sleep(10L);
            }
        } finally {
            player.release();
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    private String stateAfter(VlcPassThroughPlayer player, String url) {
        states.clear();
        player.playSafeApprovedUri(Uri.parse(url));
        shadowOf(Looper.getMainLooper()).idle();
        return states.get(states.size() - 1);
    }
}
