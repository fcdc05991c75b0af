/*
 * Wraps one LibVLC engine and one MediaPlayer that render MPEG-TS into a VLCVideoLayout, and
 * reports each step to a Listener as key=value diagnostic lines and short state strings. One of
 * the two initialize methods must run before any play method. Each play method checks readiness,
 * validates its source (a local file, a loopback HTTP URI or a private-LAN HTTP(S) URI), and only
 * then attaches the layout, builds a Media with options for that source and starts playback. Every
 * listener callback is posted to the main looper. DVR playback also starts a background thread
 * that samples VLC statistics once a second to detect a video stall, and a generation counter
 * shared with the stop path ends that thread; cleanup stops and detaches but keeps the engine,
 * while release frees both native objects so initialize can build them again.
 */
package org.soldetor.player.nativeplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

import org.soldetor.player.util.TvExitTraceStore;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * Every public method is synchronized on the instance, and the probe thread's sampleDvrStats uses
 * the same lock, so a stats sample never overlaps a play, cleanup or release call.
 */
public final class VlcPassThroughPlayer {

    /**
     * Callbacks reach the listener on the main thread because diagnostic, state and
     * notifyDvrVideoStall all post through mainHandler. onDvrVideoStallDetected has an empty
     * default body, so implementations that ignore stalls need not override it; it fires at most
     * once for each DVR probe run.
     */
    public interface Listener {
        void onDiagnostic(String line);
        void onNativePlayerState(String state);
        default void onDvrVideoStallDetected(long playerTimeMs) {}
    }

    /**
     * Sleep between probe samples; together with the required sample count, a stall is reported no
     * sooner than about five seconds after the conditions first hold.
     */
    private static final long DVR_STATS_SAMPLE_INTERVAL_MS = 1000L;
    /**
     * Number of consecutive qualifying samples needed before a stall is reported; any sample that
     * does not qualify resets the count to zero.
     */
    private static final int DVR_VIDEO_STALL_REQUIRED_SAMPLES = 5;
    /**
     * Minimum rise in player time between two samples for playback to count as moving; with a 1000
     * ms interval normal playback rises about 1000 ms, while a paused player rises by 0 and fails
     * the test.
     */
    private static final long DVR_VIDEO_STALL_MIN_TIME_ADVANCE_MS = 500L;
    /**
     * Logcat tag for the probe lines, which are written both to the log and to the listener.
     */
    private static final String DVR_STATS_LOG_TAG = "SoldeTorDvrStats";

    private final Context appContext;
    /**
     * Bound to the main looper, so a diagnostic raised on the probe thread or from a VLC event
     * still reaches the listener on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Listener listener;
    private LibVLC libVLC;
    private MediaPlayer mediaPlayer;
    private VLCVideoLayout videoLayout;
    /**
     * Read without the lock by the probe loop, hence volatile. Each start or stop increments it,
     * and a probe thread exits once the value no longer matches the one it captured at start. It
     * starts at 0.
     */
    private volatile int dvrStatsProbeGeneration;
    /**
     * -1 is the "no previous sample" sentinel for this field and the four counters below;
     * startDvrStatsProbe resets them, and evaluateDvrVideoStall treats any negative value as
     * absent.
     */
    private long dvrLastPlayerTimeMs = -1L;
    private int dvrLastDecodedVideo = -1;
    private int dvrLastDecodedAudio = -1;
    private int dvrLastDisplayedPictures = -1;
    private int dvrLastPlayedAudioBuffers = -1;
    /**
     * Count of consecutive samples that meet every stall condition.
     */
    private int dvrVideoStallCandidateSamples;
    /**
     * Becomes true once video counters have risen between two samples, so a stream that never
     * showed video is not reported as stalled.
     */
    private boolean dvrVideoProgressSeen;
    /**
     * Latches after the first report in a probe run; it is cleared only when a new probe starts.
     */
    private boolean dvrVideoStallReported;

    /**
     * Set by either initialize method and cleared by release; the play methods require it.
     */
    private boolean initialized;

    public VlcPassThroughPlayer(Context context) {
        // Stores the application context rather than the one passed in; it is used to create
        // LibVLC and for the exit trace marks.
        this.appContext = context.getApplicationContext();
    }

    /**
     * Layout and listener are replaced before the guard, so calling this again on an initialized
     * player rebinds a new layout and listener to the existing engine without creating a new one.
     */
    public synchronized void initialize(VLCVideoLayout layout, Listener listener) {
        this.videoLayout = layout;
        this.listener = listener;

        if (initialized) {
            diagnostic("native_player_already_initialized=true");
            return;
        }

        ArrayList<String> options = new ArrayList<>();
        // Engine-wide caching defaults in milliseconds; per-media options can override them, as
        // the local-file path does with 300.
        options.add("--file-caching=1200");
        options.add("--network-caching=1200");

        libVLC = new LibVLC(appContext, options);
        mediaPlayer = new MediaPlayer(libVLC);
        // VLC player events go through handleVlcEvent, which turns them into diagnostics and
        // states.
        mediaPlayer.setEventListener(new MediaPlayer.EventListener() {
            @Override
            public void onEvent(MediaPlayer.Event event) {
                handleVlcEvent(event);
            }
        });

        initialized = true;
        // The lines after this are fixed text describing the configuration chosen here; none of
        // them is measured from the device.
        diagnostic("native_player_initialized=true");
        diagnostic("native_player_engine=libvlc");
        diagnostic("native_player_live_profile=device_default_decoder_and_clock");
        diagnostic("native_player_mpeg2_software_decode_probe=false");
        diagnostic("native_player_hw_decoder_global_option=none");
        diagnostic("native_player_mpegts_target=true");
        diagnostic("native_player_tvheadend_url_known_by_android=false");
        diagnostic("native_player_tvheadend_credentials_known_by_android=false");
        state("initialized");
    }

    /**
     * Builds the engine exactly like initialize, with the same options; only the diagnostic lines
     * differ. Both share the initialized flag, so whichever runs first creates the engine, and a
     * later call to either one only rebinds the layout and listener.
     */
    public synchronized void initializeDvr(VLCVideoLayout layout, Listener listener) {
        this.videoLayout = layout;
        this.listener = listener;

        if (initialized) {
            diagnostic("native_player_dvr_already_initialized=true");
            return;
        }

        ArrayList<String> options = new ArrayList<>();
        options.add("--file-caching=1200");
        options.add("--network-caching=1200");

        libVLC = new LibVLC(appContext, options);
        mediaPlayer = new MediaPlayer(libVLC);
        mediaPlayer.setEventListener(new MediaPlayer.EventListener() {
            @Override
            public void onEvent(MediaPlayer.Event event) {
                handleVlcEvent(event);
            }
        });

        initialized = true;
        diagnostic("native_player_initialized=true");
        diagnostic("native_player_engine=libvlc");
        diagnostic("native_player_dvr_profile=true");
        diagnostic("native_player_dvr_decoder_policy=device_default");
        diagnostic("native_player_dvr_clock_policy=vlc_default");
        diagnostic("native_player_dvr_late_frame_policy=vlc_default");
        diagnostic("native_player_mpegts_target=true");
        diagnostic("native_player_tvheadend_url_known_by_android=false");
        diagnostic("native_player_tvheadend_credentials_known_by_android=false");
        state("initialized");
    }

    /**
     * Emits a fixed report without creating any media; only the surface-present and
     * media-player-present lines are computed from fields. Before initialization it reports a
     * failure state instead.
     */
    public synchronized void runNoStreamInitProof() {
        if (!initialized) {
            diagnostic("native_player_init_proof_failed=not_initialized");
            state("not_initialized");
            return;
        }

        diagnostic("===== phase22_4a_native_player_init_proof =====");
        diagnostic("android_only=true");
        diagnostic("server_changes=false");
        diagnostic("pi_changes=false");
        diagnostic("server_db_writes=false");
        diagnostic("stream_started=false");
        diagnostic("tvheadend_url_exposed=false");
        diagnostic("tvheadend_credentials_exposed=false");
        diagnostic("libvlc_available=true");
        diagnostic("native_player_surface_present=" + (videoLayout != null));
        diagnostic("native_player_media_player_present=" + (mediaPlayer != null));
        diagnostic("native_player_ready_for_future_safe_mpegts_source=true");
        state("init_proof_passed_no_stream");
    }

    /**
     * Checks run in order (readiness, null, existing regular file, non-empty, marker strings in
     * the path), and each failure emits one diagnostic and one state and returns before the player
     * is touched.
     */
    public synchronized void playSafeApprovedLocalFile(File safeLocalFile) {
        if (!ensureReadyForPlayback()) {
            return;
        }

        if (safeLocalFile == null) {
            diagnostic("native_player_play_failed=missing_file");
            state("missing_file");
            return;
        }

        if (!safeLocalFile.exists() || !safeLocalFile.isFile()) {
            diagnostic("native_player_play_failed=file_missing_or_not_file");
            state("file_missing");
            return;
        }

        if (safeLocalFile.length() <= 0L) {
            diagnostic("native_player_play_failed=file_empty");
            state("file_empty");
            return;
        }

        // Lowercased with Locale.US so the marker match ignores case; for example a path
        // containing "/Stream/Channel/" matches "/stream/channel".
        String path = safeLocalFile.getAbsolutePath().toLowerCase(Locale.US);
        if (containsForbiddenTvheadendMarker(path)) {
            diagnostic("native_player_play_blocked=forbidden_tvheadend_exposure_marker");
            state("blocked_forbidden_source");
            return;
        }

        try {
            // Any exception from here on is reported as play_error with the exception class and a
            // message shortened by safeMessage.
            videoLayout.setVisibility(View.VISIBLE);

            try {
                // A failed pre-play stop is only noted, so the playback attempt still continues.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    diagnostic("native_player_pre_play_stop_attempted=true");
                }
            } catch (Exception e) {
                diagnostic("native_player_pre_play_stop_note=" + e.getClass().getSimpleName());
            }

            try {
                // Detaches any earlier attachment before the layout is attached again; errors here
                // are also only noted.
                mediaPlayer.detachViews();
                diagnostic("native_player_pre_play_detach_views_attempted=true");
            } catch (Exception e) {
                diagnostic("native_player_pre_play_detach_views_note=" + e.getClass().getSimpleName());
            }

            // Arguments are the layout, no DisplayManager, subtitles off and texture view off.
            mediaPlayer.attachViews(videoLayout, null, false, false);

            Uri uri = Uri.fromFile(safeLocalFile);
            Media media = new Media(libVLC, uri);

            // Force FFmpeg software decode.
            diagnostic("native_player_media_hw_decoder_enabled=false");
            // Forces the TS demuxer and the avcodec decoder, lowers caching to 300 ms over the
            // engine's 1200, sets clock-jitter and clock-synchro to 0 and turns off subtitle file
            // autodetection.
            media.addOption(":demux=ts");
            media.addOption(":codec=avcodec");
            media.addOption(":file-caching=300");
            media.addOption(":network-caching=300");
            media.addOption(":clock-jitter=0");
            media.addOption(":clock-synchro=0");
            media.addOption(":no-sub-autodetect-file");

            // setMedia makes the player hold its own reference, so the local Media is released
            // straight away, following LibVLC's reference counting.
            mediaPlayer.setMedia(media);
            media.release();

            diagnostic("native_player_cache_file_readable=true");
            // Reports the file size and URI scheme but never the path.
            diagnostic("native_player_cache_file_size_bytes=" + safeLocalFile.length());
            diagnostic("native_player_file_uri_scheme=" + valueOrNull(uri.getScheme()));
            diagnostic("native_player_file_uri_path_printed=false");
            diagnostic("native_player_play_invoked=true");
            diagnostic("native_player_source_sanitized=true");

            // Ends any DVR stats thread left from earlier DVR playback, so it does not sample this
            // non-DVR media.
            stopDvrStatsProbe("non_dvr_playback");
            mediaPlayer.play();
            diagnostic("native_player_play_called=true");
            state("play_requested_waiting_for_vlc_events");
        } catch (Exception e) {
            diagnostic("native_player_play_error=" + e.getClass().getSimpleName() + ": " + safeMessage(e.getMessage()));
            state("play_error");
        }
    }


    public synchronized void playSafeApprovedLoopbackLiveUri(Uri safeLoopbackUri) {
        if (!ensureReadyForPlayback()) {
            return;
        }

        if (safeLoopbackUri == null) {
            diagnostic("native_player_loopback_play_failed=missing_uri");
            state("loopback_missing_uri");
            return;
        }

        // lower maps null to an empty string, so a URI with no host yields "" and fails the host
        // check instead of throwing.
        String scheme = lower(safeLoopbackUri.getScheme());
        String host = lower(safeLoopbackUri.getHost());
        int port = safeLoopbackUri.getPort();
        String path = lower(safeLoopbackUri.getPath());
        String fullUri = lower(safeLoopbackUri.toString());

        diagnostic("native_player_loopback_uri_scheme=" + valueOrNull(scheme));
        diagnostic("native_player_loopback_uri_host_is_127001=" + "127.0.0.1".equals(host));
        diagnostic("native_player_loopback_uri_port_present=" + (port > 0));
        diagnostic("native_player_loopback_uri_path_printed=false");
        diagnostic("native_player_loopback_uri_full_printed=false");
        diagnostic("native_player_tvheadend_url_known_by_android=false");
        diagnostic("native_player_tvheadend_credentials_known_by_android=false");

        if (!"http".equals(scheme)) {
            diagnostic("native_player_loopback_play_blocked=unsupported_uri_scheme");
            state("loopback_blocked_bad_scheme");
            return;
        }

        if (!"127.0.0.1".equals(host) && !"localhost".equals(host)) {
            diagnostic("native_player_loopback_play_blocked=not_loopback_host");
            state("loopback_blocked_not_loopback");
            return;
        }

        // Allow only non-privileged loopback ports; reject the default Tvheadend/HTS ports.
        if (port <= 1024 || port == 9981 || port == 9982) {
            diagnostic("native_player_loopback_play_blocked=bad_or_tvheadend_port");
            state("loopback_blocked_bad_port");
            return;
        }

        if (safeLoopbackUri.getUserInfo() != null && !safeLoopbackUri.getUserInfo().trim().isEmpty()) {
            diagnostic("native_player_loopback_play_blocked=uri_embedded_credentials_present");
            state("loopback_blocked_embedded_credentials");
            return;
        }

        if (containsForbiddenTvheadendMarker(fullUri)) {
            diagnostic("native_player_loopback_play_blocked=forbidden_tvheadend_exposure_marker");
            state("loopback_blocked_forbidden_source");
            return;
        }

        // Checked on the lowercased path, so "/lts_live/ch1.TS" passes while "/lts_live/ch1.m3u8"
        // or "/other/ch1.ts" is blocked.
        if (!path.startsWith("/lts_live/") || !path.endsWith(".ts")) {
            diagnostic("native_player_loopback_play_blocked=bad_loopback_path");
            state("loopback_blocked_bad_path");
            return;
        }

        try {
            videoLayout.setVisibility(View.VISIBLE);

            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    diagnostic("native_player_loopback_pre_play_stop_attempted=true");
                }
            } catch (Exception e) {
                diagnostic("native_player_loopback_pre_play_stop_note=" + e.getClass().getSimpleName());
            }

            try {
                mediaPlayer.detachViews();
                diagnostic("native_player_loopback_pre_play_detach_views_attempted=true");
            } catch (Exception e) {
                diagnostic("native_player_loopback_pre_play_detach_views_note=" + e.getClass().getSimpleName());
            }

            mediaPlayer.attachViews(videoLayout, null, false, false);

            // The Media is built from the URI as passed, not from the lowercased copies used for
            // checking.
            Media media = new Media(libVLC, safeLoopbackUri);

            // Use the device default decoder.
            diagnostic("native_player_live_decoder_policy=device_default");
            // Uses the device default decoder, keeps 1200 ms network caching, lets the HTTP input
            // reconnect after a dropped connection and turns off subtitle file autodetection.
            media.addOption(":demux=ts");
            media.addOption(":network-caching=1200");
            media.addOption(":http-reconnect");
            media.addOption(":no-sub-autodetect-file");

            mediaPlayer.setMedia(media);
            media.release();

            diagnostic("native_player_loopback_live_source_sanitized=true");
            diagnostic("native_player_loopback_live_play_invoked=true");
            // Ends any DVR stats thread before live playback begins.
            stopDvrStatsProbe("non_dvr_playback");
            mediaPlayer.play();
            diagnostic("native_player_play_called=true");
            state("loopback_live_play_requested_waiting_for_vlc_events");
        } catch (Exception e) {
            diagnostic("native_player_loopback_live_play_error=" + e.getClass().getSimpleName() + ": " + safeMessage(e.getMessage()));
            state("loopback_live_play_error");
        }
    }
    /**
     * Applies the same checks in the same order as the live loopback method, including the
     * "/lts_live/" path prefix. It differs by starting the stats probe after play;
     * startDvrStatsProbe increments the generation, which also ends any earlier probe thread, so
     * no separate stop call is needed.
     */
    public synchronized void playSafeApprovedLoopbackDvrUri(Uri safeLoopbackUri) {
        if (!ensureReadyForPlayback()) {
            return;
        }

        if (safeLoopbackUri == null) {
            diagnostic("native_player_dvr_loopback_play_failed=missing_uri");
            state("dvr_loopback_missing_uri");
            return;
        }

        String scheme = lower(safeLoopbackUri.getScheme());
        String host = lower(safeLoopbackUri.getHost());
        int port = safeLoopbackUri.getPort();
        String path = lower(safeLoopbackUri.getPath());
        String fullUri = lower(safeLoopbackUri.toString());

        diagnostic("native_player_dvr_loopback_uri_scheme=" + valueOrNull(scheme));
        diagnostic("native_player_dvr_loopback_uri_host_is_127001=" + "127.0.0.1".equals(host));
        diagnostic("native_player_dvr_loopback_uri_port_present=" + (port > 0));
        diagnostic("native_player_dvr_loopback_uri_path_printed=false");
        diagnostic("native_player_dvr_loopback_uri_full_printed=false");
        diagnostic("native_player_tvheadend_url_known_by_android=false");
        diagnostic("native_player_tvheadend_credentials_known_by_android=false");

        if (!"http".equals(scheme)) {
            diagnostic("native_player_dvr_loopback_play_blocked=unsupported_uri_scheme");
            state("dvr_loopback_blocked_bad_scheme");
            return;
        }

        if (!"127.0.0.1".equals(host) && !"localhost".equals(host)) {
            diagnostic("native_player_dvr_loopback_play_blocked=not_loopback_host");
            state("dvr_loopback_blocked_not_loopback");
            return;
        }

        // Allow only non-privileged loopback ports; reject the default Tvheadend/HTS ports.
        if (port <= 1024 || port == 9981 || port == 9982) {
            diagnostic("native_player_dvr_loopback_play_blocked=bad_or_tvheadend_port");
            state("dvr_loopback_blocked_bad_port");
            return;
        }

        if (safeLoopbackUri.getUserInfo() != null && !safeLoopbackUri.getUserInfo().trim().isEmpty()) {
            diagnostic("native_player_dvr_loopback_play_blocked=uri_embedded_credentials_present");
            state("dvr_loopback_blocked_embedded_credentials");
            return;
        }

        if (containsForbiddenTvheadendMarker(fullUri)) {
            diagnostic("native_player_dvr_loopback_play_blocked=forbidden_tvheadend_exposure_marker");
            state("dvr_loopback_blocked_forbidden_source");
            return;
        }

        if (!path.startsWith("/lts_live/") || !path.endsWith(".ts")) {
            diagnostic("native_player_dvr_loopback_play_blocked=bad_loopback_path");
            state("dvr_loopback_blocked_bad_path");
            return;
        }

        try {
            videoLayout.setVisibility(View.VISIBLE);

            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    diagnostic("native_player_dvr_loopback_pre_play_stop_attempted=true");
                }
            } catch (Exception e) {
                diagnostic("native_player_dvr_loopback_pre_play_stop_note=" + e.getClass().getSimpleName());
            }

            try {
                mediaPlayer.detachViews();
                diagnostic("native_player_dvr_loopback_pre_play_detach_views_attempted=true");
            } catch (Exception e) {
                diagnostic("native_player_dvr_loopback_pre_play_detach_views_note=" + e.getClass().getSimpleName());
            }

            mediaPlayer.attachViews(videoLayout, null, false, false);

            Media media = new Media(libVLC, safeLoopbackUri);

            // Device default decoder and clock; no forced avcodec or jitter options.
            media.addOption(":demux=ts");
            media.addOption(":network-caching=1200");
            media.addOption(":http-reconnect");
            media.addOption(":no-sub-autodetect-file");

            mediaPlayer.setMedia(media);
            media.release();

            diagnostic("native_player_dvr_decoder_policy=device_default");
            diagnostic("native_player_dvr_forced_avcodec=false");
            diagnostic("native_player_dvr_deinterlace=vlc_default");
            diagnostic("native_player_dvr_loopback_source_sanitized=true");
            diagnostic("native_player_dvr_loopback_play_invoked=true");
            // Play is issued before the probe starts, so the first sample, one interval later,
            // reads the new media.
            mediaPlayer.play();
            diagnostic("native_player_dvr_play_called=true");
            startDvrStatsProbe();
            state("dvr_loopback_play_requested_waiting_for_vlc_events");
        } catch (Exception e) {
            diagnostic("native_player_dvr_loopback_play_error=" + e.getClass().getSimpleName() + ": " + safeMessage(e.getMessage()));
            state("dvr_loopback_play_error");
        }
    }

    /**
     * Accepts http or https to a private IPv4 host given as dotted text, with no user info, port
     * other than 9981 or 9982, no marker strings and a path starting with "/phase22/". Unlike the
     * loopback methods it has no port floor, so a URI with no explicit port (-1) is allowed.
     */
    public synchronized void playSafeApprovedUri(Uri safeApprovedUri) {
        if (!ensureReadyForPlayback()) {
            return;
        }

        if (safeApprovedUri == null) {
            diagnostic("native_player_play_failed=missing_uri");
            state("missing_uri");
            return;
        }

        String scheme = lower(safeApprovedUri.getScheme());
        String host = lower(safeApprovedUri.getHost());
        int port = safeApprovedUri.getPort();
        String path = lower(safeApprovedUri.getPath());
        String fullUri = lower(safeApprovedUri.toString());
        diagnostic("native_player_lan_uri_scheme=" + valueOrNull(scheme));
        diagnostic("native_player_lan_uri_host_printed=false");
        diagnostic("native_player_lan_uri_port=" + port);
        diagnostic("native_player_lan_uri_path_printed=false");
        diagnostic("native_player_lan_uri_full_printed=false");

        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            diagnostic("native_player_play_blocked=unsupported_uri_scheme");
            state("blocked_bad_scheme");
            return;
        }

        if (host.isEmpty()) {
            diagnostic("native_player_play_blocked=missing_host");
            state("blocked_missing_host");
            return;
        }

        if (safeApprovedUri.getUserInfo() != null && !safeApprovedUri.getUserInfo().trim().isEmpty()) {
            diagnostic("native_player_play_blocked=uri_embedded_credentials_present");
            state("blocked_embedded_credentials");
            return;
        }

        if (!isPrivateLanHost(host)) {
            diagnostic("native_player_play_blocked=not_private_lan_host");
            state("blocked_not_lan");
            return;
        }

        if (port == 9981 || port == 9982) {
            diagnostic("native_player_play_blocked=tvheadend_port");
            state("blocked_tvheadend_port");
            return;
        }

        // Ports other than the default, 8090 and 8089 are only noted; for example port 8080 logs
        // the note and validation continues.
        if (port != -1 && port != 8090 && port != 8089) {
            diagnostic("native_player_play_note=unexpected_lan_test_port");
        }

        if (containsForbiddenTvheadendMarker(fullUri)) {
            diagnostic("native_player_play_blocked=forbidden_tvheadend_exposure_marker");
            state("blocked_forbidden_source");
            return;
        }

        if (!path.startsWith("/phase22/")) {
            diagnostic("native_player_play_blocked=path_not_phase22_test_endpoint");
            state("blocked_bad_path");
            return;
        }

        try {
            videoLayout.setVisibility(View.VISIBLE);
            mediaPlayer.attachViews(videoLayout, null, false, false);

            Media media = new Media(libVLC, safeApprovedUri);
            // Force FFmpeg software decode.
            diagnostic("native_player_media_hw_decoder_enabled=false");
            // Forces the TS demuxer and avcodec decoder with 1200 ms caching, clock-jitter and
            // clock-synchro at 0, and HTTP reconnect.
            media.addOption(":demux=ts");
            media.addOption(":codec=avcodec");
            media.addOption(":network-caching=1200");
            media.addOption(":clock-jitter=0");
            media.addOption(":clock-synchro=0");
            media.addOption(":http-reconnect");

            mediaPlayer.setMedia(media);
            media.release();

            diagnostic("native_player_lan_live_source_sanitized=true");
            diagnostic("native_player_lan_live_play_invoked=true");
            // Ends any DVR stats thread before LAN playback begins.
            stopDvrStatsProbe("non_dvr_playback");
            mediaPlayer.play();
            diagnostic("native_player_play_called=true");
            state("lan_live_play_requested_waiting_for_vlc_events");
        } catch (Exception e) {
            diagnostic("native_player_lan_live_play_error=" + e.getClass().getSimpleName() + ": " + safeMessage(e.getMessage()));
            state("lan_live_play_error");
        }
    }

    /**
     * Returns the player's playing flag for whatever media is loaded, and false when the player is
     * not ready or the query throws.
     */
    public synchronized boolean isDvrPlaybackPlaying() {
        if (!initialized || mediaPlayer == null) {
            return false;
        }

        try {
            return mediaPlayer.isPlaying();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A negative time from getTime is clamped to 0, and 0 is also returned when the player is not
     * ready or the query throws.
     */
    public synchronized long getDvrPlaybackTimeMs() {
        if (!initialized || mediaPlayer == null) {
            return 0L;
        }
        try {
            return Math.max(0L, mediaPlayer.getTime());
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Pauses only while playing, so false means no pause was requested, whether because the player
     * is not ready or already stopped.
     */
    public synchronized boolean pauseDvrPlayback() {
        if (!initialized || mediaPlayer == null || !mediaPlayer.isPlaying()) {
            return false;
        }
        try {
            mediaPlayer.pause();
            diagnostic("native_player_dvr_pause_requested=true");
            return true;
        } catch (Exception e) {
            diagnostic("native_player_dvr_pause_error=" + e.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Calls play whatever the current state is; true means only that the call did not throw, not
     * that playback actually resumed.
     */
    public synchronized boolean resumeDvrPlayback() {
        if (!initialized || mediaPlayer == null) {
            return false;
        }
        try {
            mediaPlayer.play();
            diagnostic("native_player_dvr_resume_requested=true");
            return true;
        } catch (Exception e) {
            diagnostic("native_player_dvr_resume_error=" + e.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Mutes by setting volume to 0 without stopping or releasing; the value returned by setVolume
     * is logged. Volume is not restored here.
     */
    public synchronized void silenceForExit() {
        if (!initialized || mediaPlayer == null) {
            diagnostic("native_player_exit_audio_silence_skipped=not_ready");
            return;
        }
        try {
            int result = mediaPlayer.setVolume(0);
            diagnostic("native_player_exit_audio_silence_attempted=true result=" + result + " stop_called=false release_called=false");
        } catch (Exception e) {
            diagnostic("native_player_exit_audio_silence_error=" + e.getClass().getSimpleName());
        }
    }

    /**
     * Stops the stats probe first so sampling ends before the player stops. Trace marks bracket
     * each native call, so the trace store records the last call that was reached. The engine and
     * initialized flag remain, so a later play works again, because each play method sets the
     * layout back to VISIBLE.
     */
    public synchronized void cleanup() {
        stopDvrStatsProbe("cleanup");
        TvExitTraceStore.mark(appContext, "VLC_CLEANUP_ENTER");

        try {
            if (mediaPlayer != null) {
                // Stop is issued only when playing; detaching below happens whenever a player
                // exists.
                if (mediaPlayer.isPlaying()) {
                    TvExitTraceStore.mark(appContext, "VLC_STOP_BEGIN");
                    mediaPlayer.stop();
                    TvExitTraceStore.mark(appContext, "VLC_STOP_END");
                    diagnostic("native_player_stop_attempted=true");
                } else {
                    diagnostic("native_player_stop_skipped_not_playing=true");
                }

                TvExitTraceStore.mark(appContext, "VLC_DETACH_BEGIN");
                mediaPlayer.detachViews();
                TvExitTraceStore.mark(appContext, "VLC_DETACH_END");
            }
        } catch (Exception e) {
            diagnostic("native_player_cleanup_error=" + e.getClass().getSimpleName() + ": " + safeMessage(e.getMessage()));
        }

        try {
            if (videoLayout != null) {
                // Layout errors are swallowed so cleanup always ends by reporting cleaned_up.
                videoLayout.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {
        }

        state("cleaned_up");
    }

    /**
     * Runs cleanup, then releases the MediaPlayer before the LibVLC it was created from. Nulling
     * both fields makes ensureReadyForPlayback fail until initialize runs again.
     */
    public synchronized void release() {
        TvExitTraceStore.mark(appContext, "VLC_RELEASE_METHOD_ENTER");
        cleanup();

        try {
            if (mediaPlayer != null) {
                // Removes the event listener before release so no VLC event reaches handleVlcEvent
                // while or after the player is freed.
                mediaPlayer.setEventListener(null);
                TvExitTraceStore.mark(appContext, "VLC_MEDIA_RELEASE_BEGIN");
                mediaPlayer.release();
                TvExitTraceStore.mark(appContext, "VLC_MEDIA_RELEASE_END");
                mediaPlayer = null;
            }
        } catch (Exception e) {
            diagnostic("native_player_release_media_player_error=" + e.getClass().getSimpleName());
        }

        try {
            if (libVLC != null) {
                TvExitTraceStore.mark(appContext, "LIBVLC_RELEASE_BEGIN");
                libVLC.release();
                TvExitTraceStore.mark(appContext, "LIBVLC_RELEASE_END");
                libVLC = null;
            }
        } catch (Exception e) {
            diagnostic("native_player_release_libvlc_error=" + e.getClass().getSimpleName());
        }

        // Cleared even if a release step threw, so the next initialize builds a new engine.
        initialized = false;
        state("released");
    }


    /**
     * Increments and captures the generation first, resets every baseline to its sentinel and the
     * stall state to its start values, then starts a daemon thread that samples until the
     * generation changes.
     */
    private synchronized void startDvrStatsProbe() {
        final int generation = ++dvrStatsProbeGeneration;
        dvrLastPlayerTimeMs = -1L;
        dvrLastDecodedVideo = -1;
        dvrLastDecodedAudio = -1;
        dvrLastDisplayedPictures = -1;
        dvrLastPlayedAudioBuffers = -1;
        dvrVideoStallCandidateSamples = 0;
        dvrVideoProgressSeen = false;
        dvrVideoStallReported = false;
        dvrStatsDiagnostic("native_player_dvr_stats_probe_started=true interval_ms=" + DVR_STATS_SAMPLE_INTERVAL_MS
                + " stall_required_samples=" + DVR_VIDEO_STALL_REQUIRED_SAMPLES
                + " recovery_detection=true");
        Thread probe = new Thread(new Runnable() {
            @Override
            public void run() {
                int sampleIndex = 0;
                // The generation is tested again after each sleep so that a stop during the sleep
                // skips the sample; sampleDvrStats tests it once more under the lock, because it
                // can change between this test and taking the lock. An interrupt restores the flag
                // and ends the thread.
                while (dvrStatsProbeGeneration == generation) {
                    try {
                        Thread.sleep(DVR_STATS_SAMPLE_INTERVAL_MS);
                    } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                    if (dvrStatsProbeGeneration != generation) {
                        return;
                    }
                    sampleIndex++;
                    sampleDvrStats(generation, sampleIndex);
                }
            }
        }, "lts-dvr-vlc-stats");
        // Daemon, so the thread does not keep the process alive at shutdown.
        probe.setDaemon(true);
        probe.start();
    }

    /**
     * Invalidates any running probe by incrementing the generation. The stop line is logged only
     * when the previous value is above 0: the first stop on a fresh player moves 0 to 1 silently,
     * while later stops log even when no probe thread was running.
     */
    private synchronized void stopDvrStatsProbe(String reason) {
        int previous = dvrStatsProbeGeneration;
        dvrStatsProbeGeneration = previous + 1;
        if (previous > 0) {
            dvrStatsDiagnostic("native_player_dvr_stats_probe_stopped=true reason=" + safeMessage(reason));
        }
    }

    /**
     * Reads time, playing state and the current media, then fetches stats and their counters by
     * reflection on names. A missing method or field throws into the catch, which logs only the
     * exception class and skips stall evaluation for that sample. The finally releases the media
     * from getMedia on every path, including the early returns.
     */
    private synchronized void sampleDvrStats(int generation, int sampleIndex) {
        if (generation != dvrStatsProbeGeneration || mediaPlayer == null) {
            return;
        }
        Object media = null;
        try {
            long playerTimeMs = mediaPlayer.getTime();
            boolean playing = mediaPlayer.isPlaying();
            media = mediaPlayer.getMedia();
            if (media == null) {
                dvrStatsDiagnostic("native_player_dvr_stats_sample=true"
                        + " sample=" + sampleIndex
                        + " player_time_ms=" + playerTimeMs
                        + " playing=" + playing
                        + " stats_available=false reason=no_media");
                return;
            }

            // getStats is looked up by name on the runtime class of the media object.
            Method getStats = media.getClass().getMethod("getStats");
            Object stats = getStats.invoke(media);
            if (stats == null) {
                dvrStatsDiagnostic("native_player_dvr_stats_sample=true"
                        + " sample=" + sampleIndex
                        + " player_time_ms=" + playerTimeMs
                        + " playing=" + playing
                        + " stats_available=false reason=null_stats");
                return;
            }

            int decodedVideo = readPublicIntField(stats, "decodedVideo");
            int decodedAudio = readPublicIntField(stats, "decodedAudio");
            int displayedPictures = readPublicIntField(stats, "displayedPictures");
            int lostPictures = readPublicIntField(stats, "lostPictures");
            int playedAudioBuffers = readPublicIntField(stats, "playedAbuffers");
            int lostAudioBuffers = readPublicIntField(stats, "lostAbuffers");
            int demuxCorrupted = readPublicIntField(stats, "demuxCorrupted");
            int demuxDiscontinuity = readPublicIntField(stats, "demuxDiscontinuity");

            dvrStatsDiagnostic("native_player_dvr_stats_sample=true"
                    + " sample=" + sampleIndex
                    + " player_time_ms=" + playerTimeMs
                    + " playing=" + playing
                    + " stats_available=true"
                    + " decoded_video=" + decodedVideo
                    + " decoded_audio=" + decodedAudio
                    + " displayed_pictures=" + displayedPictures
                    + " lost_pictures=" + lostPictures
                    + " played_audio_buffers=" + playedAudioBuffers
                    + " lost_audio_buffers=" + lostAudioBuffers
                    + " demux_corrupted=" + demuxCorrupted
                    + " demux_discontinuity=" + demuxDiscontinuity);
            // Stall evaluation runs only for a sample with stats, and under this method's lock,
            // since it is called only from here.
            evaluateDvrVideoStall(playerTimeMs, playing, decodedVideo, decodedAudio, displayedPictures, playedAudioBuffers);
        } catch (Exception e) {
            dvrStatsDiagnostic("native_player_dvr_stats_sample_error=" + e.getClass().getSimpleName());
        } finally {
            releaseRetainedMediaQuietly(media);
        }
    }

    /**
     * A sample qualifies when the player is playing, video progress has been seen before, player
     * time rose at least 500 ms, audio counters rose and both video counters are unchanged.
     * Example: times 10000, 11000 ... 15000 with decoded video fixed at 300 and audio rising give
     * counts 1 through 5, and the fifth sample reports; a single sample with new video frames
     * resets the count to 0.
     */
    private void evaluateDvrVideoStall(long playerTimeMs,
                                       boolean playing,
                                       int decodedVideo,
                                       int decodedAudio,
                                       int displayedPictures,
                                       int playedAudioBuffers) {
        // False on the first sample after a start because of the sentinels, so that sample only
        // records a baseline.
        boolean hasPrevious = dvrLastPlayerTimeMs >= 0L
                && dvrLastDecodedVideo >= 0
                && dvrLastDecodedAudio >= 0
                && dvrLastDisplayedPictures >= 0
                && dvrLastPlayedAudioBuffers >= 0;

        // Either decoded or displayed video rising is enough to mark progress, and the mark is
        // never cleared within a probe run.
        if (hasPrevious && (decodedVideo > dvrLastDecodedVideo || displayedPictures > dvrLastDisplayedPictures)) {
            dvrVideoProgressSeen = true;
        }

        // Example: 20000 to 20990 rises 990 ms and passes; a paused player at 20000 to 20000 fails
        // and resets the count.
        boolean playerTimeAdvancing = hasPrevious
                && (playerTimeMs - dvrLastPlayerTimeMs) >= DVR_VIDEO_STALL_MIN_TIME_ADVANCE_MS;
        boolean audioAdvancing = hasPrevious
                && (decodedAudio > dvrLastDecodedAudio || playedAudioBuffers > dvrLastPlayedAudioBuffers);
        boolean videoFlat = hasPrevious
                && decodedVideo == dvrLastDecodedVideo
                && displayedPictures == dvrLastDisplayedPictures;

        // Once a stall is reported this test is always false, so the count drops to 0 and stays
        // there for the rest of the run.
        if (!dvrVideoStallReported
                && playing
                && dvrVideoProgressSeen
                && playerTimeAdvancing
                && audioAdvancing
                && videoFlat) {
            dvrVideoStallCandidateSamples++;
        } else {
            dvrVideoStallCandidateSamples = 0;
        }

        // Baselines are updated on every sample whether or not it qualified.
        dvrLastPlayerTimeMs = playerTimeMs;
        dvrLastDecodedVideo = decodedVideo;
        dvrLastDecodedAudio = decodedAudio;
        dvrLastDisplayedPictures = displayedPictures;
        dvrLastPlayedAudioBuffers = playedAudioBuffers;

        if (!dvrVideoStallReported && dvrVideoStallCandidateSamples >= DVR_VIDEO_STALL_REQUIRED_SAMPLES) {
            dvrVideoStallReported = true;
            // audio_advancing and player_time_advancing are written as fixed true, because both
            // were required to reach this point.
            dvrStatsDiagnostic("native_player_dvr_video_stall_candidate=true"
                    + " player_time_ms=" + playerTimeMs
                    + " consecutive_samples=" + dvrVideoStallCandidateSamples
                    + " decoded_video=" + decodedVideo
                    + " displayed_pictures=" + displayedPictures
                    + " audio_advancing=true"
                    + " player_time_advancing=true"
                    + " activity_validation_pending=true");
            notifyDvrVideoStall(playerTimeMs);
        }
    }

    /**
     * Captures the listener at call time and posts the callback to the main thread; nothing is
     * sent when no listener is set.
     */
    private void notifyDvrVideoStall(final long playerTimeMs) {
        final Listener target = listener;
        if (target == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                target.onDvrVideoStallDetected(playerTimeMs);
            }
        });
    }

    /**
     * getField finds public fields only, and getInt throws if the value cannot widen to int;
     * either exception goes up to sampleDvrStats.
     */
    private int readPublicIntField(Object target, String name) throws Exception {
        Field field = target.getClass().getField(name);
        return field.getInt(target);
    }

    /**
     * The media is typed as Object, so release is called by reflection; a failure is logged and
     * not rethrown.
     */
    private void releaseRetainedMediaQuietly(Object media) {
        if (media == null) {
            return;
        }
        try {
            Method release = media.getClass().getMethod("release");
            release.invoke(media);
        } catch (Exception e) {
            dvrStatsDiagnostic("native_player_dvr_stats_media_release_error=" + e.getClass().getSimpleName());
        }
    }

    /**
     * All four must be present; the play methods dereference mediaPlayer, libVLC and videoLayout
     * right after this check.
     */
    private boolean ensureReadyForPlayback() {
        if (!initialized || mediaPlayer == null || libVLC == null || videoLayout == null) {
            diagnostic("native_player_play_failed=not_ready");
            state("not_ready");
            return false;
        }
        return true;
    }

    private boolean containsForbiddenTvheadendMarker(String value) {
        String lowerValue = lower(value);
        if (lowerValue.contains("tvheadend")) return true;
        if (lowerValue.contains(":9981") || lowerValue.contains(":9982")) return true;
        if (lowerValue.contains("/stream/channel") || lowerValue.contains("/stream/service")) return true;
        if (lowerValue.contains("127.0.0.1:9981") || lowerValue.contains("localhost:9981")) return true;
        return false;
    }

    private boolean isPrivateLanHost(String host) {
        String lowerHost = lower(host);
        if (lowerHost.equals("localhost") || lowerHost.equals("127.0.0.1")) {
            return false;
        }
        if (lowerHost.startsWith("192.168.")) return true;
        if (lowerHost.startsWith("10.")) return true;
        // "172." alone splits into one part, so it falls through to false.
        if (lowerHost.startsWith("172.")) {
            String[] parts = lowerHost.split("\\.");
            if (parts.length >= 2) {
                try {
                    int second = Integer.parseInt(parts[1]);
                    return second >= 16 && second <= 31;
                } catch (NumberFormatException ignored) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Maps each listed event type to one diagnostic and one state; other types, such as time or
     * position changes, produce nothing.
     */
    private void handleVlcEvent(MediaPlayer.Event event) {
        if (event == null) {
            diagnostic("vlc_event=NULL");
            return;
        }

        switch (event.type) {
            case MediaPlayer.Event.Opening:
                diagnostic("vlc_event=Opening");
                state("vlc_opening");
                break;
            case MediaPlayer.Event.Playing:
                diagnostic("vlc_event=Playing");
                state("vlc_playing");
                break;
            case MediaPlayer.Event.Paused:
                diagnostic("vlc_event=Paused");
                state("vlc_paused");
                break;
            case MediaPlayer.Event.Stopped:
                diagnostic("vlc_event=Stopped");
                state("vlc_stopped");
                break;
            case MediaPlayer.Event.EndReached:
                diagnostic("vlc_event=EndReached");
                state("vlc_end_reached");
                break;
            case MediaPlayer.Event.EncounteredError:
                diagnostic("vlc_event=EncounteredError");
                state("vlc_error");
                break;
            case MediaPlayer.Event.Buffering:
                // Buffering is a float percentage rounded for the line, for example 47.6 becomes
                // 48.
                diagnostic("vlc_event=Buffering percent=" + Math.round(event.getBuffering()));
                state("vlc_buffering");
                break;
            case MediaPlayer.Event.Vout:
                diagnostic("vlc_event=Vout count=" + event.getVoutCount());
                // The state carries the video output count, for example vlc_vout_1 when an output
                // appears and vlc_vout_0 when none remains.
                state("vlc_vout_" + event.getVoutCount());
                break;
            default:
                break;
        }
    }

    /**
     * Writes stats lines to logcat under the stats tag and also forwards them to the listener;
     * null becomes an empty line.
     */
    private void dvrStatsDiagnostic(String line) {
        String safeLine = line == null ? "" : line;
        Log.i(DVR_STATS_LOG_TAG, safeLine);
        diagnostic(safeLine);
    }

    /**
     * Captures the listener when called, so a line already queued still goes to that listener even
     * if it is later replaced. A null line becomes empty, and with no listener the line is
     * dropped.
     */
    private void diagnostic(final String line) {
        final Listener target = listener;
        final String safeLine = line == null ? "" : line;
        if (target == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                target.onDiagnostic(safeLine);
            }
        });
    }

    /**
     * A null state is sent as "unknown"; like diagnostics, it is dropped when no listener is set.
     */
    private void state(final String state) {
        final Listener target = listener;
        final String safeState = state == null ? "unknown" : state;
        if (target == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                target.onNativePlayerState(safeState);
            }
        });
    }

    /**
     * Null becomes "", otherwise the value is trimmed and lowercased with Locale.US so results do
     * not vary with the device locale.
     */
    private static String lower(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.US);
    }

    /**
     * Null or blank values become the literal "NULL"; other values are returned trimmed.
     */
    private static String valueOrNull(String value) {
        return value == null || value.trim().isEmpty() ? "NULL" : value.trim();
    }

    /**
     * Replaces CR and LF with spaces so a message stays on one diagnostic line, trims it, then
     * keeps at most the first 160 characters; a 200-character message keeps only its first 160.
     * Null becomes "NULL".
     */
    private static String safeMessage(String value) {
        if (value == null) {
            return "NULL";
        }
        String message = value.replace('\n', ' ').replace('\r', ' ').trim();
        if (message.length() > 160) {
            message = message.substring(0, 160);
        }
        return message;
    }
}
