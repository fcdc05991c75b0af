package org.soldetor.player.ui;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import org.soldetor.player.api.ApiCallback;
import org.soldetor.player.api.SoldeTorApiClient;
import org.soldetor.player.nativeplayer.VlcPassThroughPlayer;
import org.soldetor.player.util.AppPrefs;
import org.soldetor.player.webrtc.WebRtcPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;
import org.webrtc.SurfaceViewRenderer;

public class PlayerActivity extends Activity {
    private SurfaceViewRenderer remoteRenderer;

    private TextView overlayTextView;
    private boolean canonicalPlaybackMode;
    private boolean channelIsMock;
    private boolean streamSessionRequested;
    private String currentStreamSessionUuid = "";
    private long requestSessionStartMs;
    private long requestSessionDoneMs;
    private long streamStartMs;
    private WebRtcPlayer webRtcPlayer;

    /**
     * Copies the picked content into one fixed file in the app cache and returns it, or null on
     * any failure. The diagnostics never print the source URI or the target path.
     */
    private File copyPickedMpegTsToPrivateCache(Uri uri) {
        appendDiagnostic("===== phase22_3b_r1_copy_mpegts_sample_to_private_cache =====");
        appendDiagnostic("source_uri_printed=false");
        appendDiagnostic("target_cache_path_printed=false");
        appendDiagnostic("tvheadend_url_known_by_android=false");
        appendDiagnostic("tvheadend_credentials_known_by_android=false");
        if (uri == null) {
            appendDiagnostic("mpegts_cache_copy_failed=missing_uri");
            return null;
        }
        File dir = new File(getCacheDir(), "soldetor_phase22_3b");
        if (!dir.exists() && !dir.mkdirs()) {
            appendDiagnostic("mpegts_cache_copy_failed=cache_dir_create_failed");
            return null;
        }
        // The fixed name and append=false mean each pick truncates and replaces the previous
        // sample.
        File outFile = new File(dir, "phase22_3b_selected_sample.ts");
        long copied = 0L;
        // The output file is opened even when the input stream is null; close failures count as copy failures.
        try (InputStream in = getContentResolver().openInputStream(uri);
             FileOutputStream out = new FileOutputStream(outFile, false)) {
            // The output stream is already open here, so this return leaves the target file
            // truncated to zero bytes.
            if (in == null) {
                appendDiagnostic("mpegts_cache_copy_failed=open_input_stream_returned_null");
                return null;
            }
            // The buffer is 64 KiB (65536 bytes) per read.
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                // A long counter keeps the total correct for files over 2 GiB, where an int would
                // overflow.
                copied += n;
            }
            out.flush();
        } catch (Exception e) {
            appendDiagnostic("mpegts_cache_copy_failed=" + e.getClass().getSimpleName() + ": " + valueOrNull(e.getMessage()));
            return null;
        }
        // These run only after both streams are closed, so the size and readability reflect the
        // finished file.
        appendDiagnostic("mpegts_cache_copy_complete=true");
        appendDiagnostic("mpegts_cache_bytes_copied=" + copied);
        appendDiagnostic("mpegts_cache_file_exists=" + outFile.exists());
        appendDiagnostic("mpegts_cache_file_size_bytes=" + outFile.length());
        appendDiagnostic("mpegts_cache_file_readable=" + outFile.canRead());
        return outFile;
    }

    private VLCVideoLayout nativeVlcVideoLayout;
    private VlcPassThroughPlayer vlcPassThroughPlayer;
    private boolean directDataChannelProofActive;
    private boolean directDataChannelOpenSeen;
    private boolean directDataChannelPongSeen;
    private long offerCreateStartMs;

    /**
     * The player object is created once and reused. Its initialize is still called on every
     * invocation, each time with a new listener. The source is only logged.
     */
    private void ensureNativePlayerInitialized(String source) {
        if (vlcPassThroughPlayer == null) {
            vlcPassThroughPlayer = new VlcPassThroughPlayer(this);
        }
        appendDiagnostic("native_player_initialize_requested=true reason=" + valueOrNull(source));
        vlcPassThroughPlayer.initialize(nativeVlcVideoLayout, new VlcPassThroughPlayer.Listener() {
            @Override
            public void onDiagnostic(String line) {
                appendDiagnostic(line);
            }

            @Override
            public void onNativePlayerState(String state) {
                handleNativePlayerState(state);
            }
        });
    }

    /**
     * The guards run in order: mock channel, then login marker, then an already running attempt.
     * Only the first two change the overlay.
     */
    private void startDirectDataChannelHandshakeProof() {
        if (channelIsMock) {
            appendDiagnostic("direct_datachannel_start_blocked=mock_channel");
            overlayTextView.setText("Mock channel cannot start direct DataChannel proof â€” " + displayChannel());
            return;
        }
        if (!AppPrefs.hasSessionMarker(this)) {
            appendDiagnostic("direct_datachannel_start_blocked=no_session_marker");
            overlayTextView.setText("Login session required â€” " + displayChannel());
            return;
        }
        // The flag covers a request still in flight, and the UUID covers an already authorized
        // session. A repeat tap in either state is ignored silently.
        if (streamSessionRequested || !currentStreamSessionUuid.trim().isEmpty()) {
            appendDiagnostic("direct_datachannel_start_ignored=already_started_or_starting");
            return;
        }
        // This switches to the WebRTC renderer and cleans up the native player before a new
        // session is requested.
        if (nativeVlcVideoLayout != null) {
            nativeVlcVideoLayout.setVisibility(View.GONE);
        }
        if (remoteRenderer != null) {
            remoteRenderer.setVisibility(View.VISIBLE);
        }
        if (vlcPassThroughPlayer != null) {
            vlcPassThroughPlayer.cleanup();
        }
        // Timings are reset before streamStartMs is set, so every later appendTiming measures from
        // this attempt.
        resetPerformanceTimings();
        directDataChannelProofActive = true;
        directDataChannelOpenSeen = false;
        directDataChannelPongSeen = false;
        streamStartMs = nowMs();
        appendDiagnostic("===== phase22_5a_direct_datachannel_handshake_requested =====");
        appendDiagnostic("phase=22.5A_android_webrtc_datachannel_handshake_proof");
        appendDiagnostic("requested_transport=direct_passthrough");
        appendDiagnostic("selected_transport_expected=webrtc_datachannel_mpegts");
        appendDiagnostic("server_changes=allowlist_only_expected");
        appendDiagnostic("server_db_writes=session_and_signaling_only");
        appendDiagnostic("starts_tvheadend_stream=false");
        appendDiagnostic("uses_ffmpeg=false");
        appendDiagnostic("uses_webrtc_media_transcode=false");
        appendDiagnostic("datachannel_media_bytes_sent=false");
        appendDiagnostic("tvheadend_url_known_by_android=false");
        appendDiagnostic("tvheadend_credentials_known_by_android=false");
        appendDiagnostic("sdp_printed=false token_printed=false ice_candidate_contents_printed=false");
        appendDiagnostic("ip_address_exposure_between_authorized_peers_allowed=true");
        appendDiagnostic("router_ports_opened=false");
        String requestEndpoint = canonicalPlaybackMode ? "/api/v1/stream/request-canonical-session.php" : "/api/v1/stream/request-session.php";
        appendDiagnostic("will_call=" + requestEndpoint + " requested_transport=direct_passthrough");
        appendDiagnostic("will_call=/api/v1/stream/signaling/send.php after DataChannel offer ready");
        appendDiagnostic("will_call=/api/v1/stream/signaling/poll.php after offer send");
        // The controls stay disabled through a successful request. Only the error path below
        // re-enables them.
        setStreamControls(false);
        overlayTextView.setText("Requesting direct DataChannel proof session â€” " + displayChannel());
        // This is set before the asynchronous call, so the guard above rejects a second start
        // while the request is pending.
        streamSessionRequested = true;
        requestSessionStartMs = nowMs();
        phase24FlowTrace("canonical_session_request_start=YES channel=" + safePublicChannelLabel());
        appendDiagnostic("request_session_start_elapsed_ms=" + requestSessionStartMs);
        requestDirectPassThroughSession(new ApiCallback<SoldeTorApiClient.StreamSessionResult>() {
            @Override
            public void onSuccess(SoldeTorApiClient.StreamSessionResult result) {
                phase24FlowTrace("canonical_session_authorized=YES status=" + valueOrNull(result.status) + " token_present=" + result.tokenPresent + " session_identifiers_printed=false");
                // From here on the stored UUID also blocks restarts, and streamSessionRequested
                // stays true.
                currentStreamSessionUuid = result.streamSessionUuid;
                requestSessionDoneMs = nowMs();
                appendTiming("time_to_request_session_ms", requestSessionStartMs, requestSessionDoneMs);
                appendTiming("time_from_start_to_session_authorized_ms", streamStartMs, requestSessionDoneMs);
                appendDiagnostic("direct_datachannel_stream_session_authorized=true");
                appendDiagnostic("stream_session_uuid=" + valueOrNull(result.streamSessionUuid));
                appendDiagnostic("stream_session_id=" + valueOrNull(result.streamSessionId));
                appendDiagnostic("stream_session_status=" + valueOrNull(result.status));
                appendDiagnostic("stream_token_present=" + result.tokenPresent);
                appendDiagnostic("stream_token_printed=false");
                appendDiagnostic("expires_at=" + valueOrNull(result.expiresAt));
                overlayTextView.setText("Creating DataChannel offer â€” " + displayChannel());
                offerCreateStartMs = nowMs();
                appendDiagnostic("offer_create_start_elapsed_ms=" + offerCreateStartMs);
                // The offer is created only after the session is authorized. Signaling send and
                // poll follow from it.
                webRtcPlayer.createControlledDataChannelProofOffer();
            }
            @Override
            public void onError(String message) {
                phase24FlowTrace("canonical_session_authorized=NO error_contents_printed=false");
                // These are cleared so the user can retry. currentStreamSessionUuid is only set on
                // success, so it is left untouched here.
                streamSessionRequested = false;
                directDataChannelProofActive = false;
                setStreamControls(true);
                appendDiagnostic("direct_datachannel_stream_session_authorized=false");
                appendTiming("time_to_request_session_error_ms", requestSessionStartMs, nowMs());
                appendDiagnostic("direct_datachannel_session_request_error=" + message);
                overlayTextView.setText("Direct DataChannel session failed â€” " + displayChannel());
            }
        });
    }

}
