/*
 * Stand-in for LibVLC for Android (org.videolan.libvlc), which runs only on Android devices through
 * native code. It holds only the members that the project calls.
 */
package org.videolan.libvlc;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.util.Arrays;

import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * A player with no decoder: play() reads the Media's input (a file or an http(s) URL) on its own
 * thread, demuxes the MPEG-TS packets into the Media's counters, keeps to the stream's PCR clock
 * when it has one, and fires the events a player would. Events come from any thread; none come
 * after setEventListener(null).
 */
public class MediaPlayer {
    public static class Event {
        public static final int Opening = 1;
        public static final int Buffering = 2;
        public static final int Playing = 3;
        public static final int Paused = 4;
        public static final int Stopped = 5;
        public static final int EndReached = 6;
        public static final int EncounteredError = 7;
        public static final int Vout = 8;

        public final int type;
        private final float buffering;
        private final int voutCount;

        Event(int type, float buffering, int voutCount) {
            this.type = type;
            this.buffering = buffering;
            this.voutCount = voutCount;
        }

        public float getBuffering() {
            return buffering;
        }

        public int getVoutCount() {
            return voutCount;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private enum Phase { IDLE, OPENING, PLAYING, PAUSED, DONE }

    private static final int TS_PACKET = 188;
    private static final int TIMEOUT_MS = 15_000;

    private final Object lock = new Object();
    private EventListener listener;
    private Media media;
    private Media current;
    private Phase phase = Phase.IDLE;
    private int session;
    private long playedMs;
    private long playingSinceMs;

    /**
     * The LibVLC argument is ignored in this stub, whereas the library's constructor creates a
     * native player bound to that instance.
     */
    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        synchronized (lock) {
            this.listener = listener;
        }
    }

    public void setMedia(Media media) {
        synchronized (lock) {
            this.media = media;
        }
    }

    public Media getMedia() {
        synchronized (lock) {
            return media;
        }
    }

    /** There is no picture to draw, so the views are not used. */
    public void attachViews(VLCVideoLayout layout, Object displayManager, boolean enableSubtitles, boolean useTextureView) {
    }

    /**
     * The body is empty in this stub, whereas the library detaches the video output that
     * attachViews bound to the layout.
     */
    public void detachViews() {
    }

    /** No audio is decoded, so the volume changes nothing; 0 is success. */
    public int setVolume(int volume) {
        return 0;
    }

    public boolean isPlaying() {
        synchronized (lock) {
            return phase == Phase.PLAYING;
        }
    }

    /** Milliseconds played: it advances only while playing. */
    public long getTime() {
        synchronized (lock) {
            return playedMs + (phase == Phase.PLAYING ? nowMs() - playingSinceMs : 0L);
        }
    }

    /** Resumes a paused input, or starts reading the media set last. */
    public void play() {
        synchronized (lock) {
            if (phase == Phase.PAUSED && current == media) {
                enter(Phase.PLAYING);
                fire(new Event(Event.Playing, 0f, 0));
                lock.notifyAll();
                return;
            }
            if (media == null || (current == media && (phase == Phase.OPENING || phase == Phase.PLAYING))) {
                return;
            }
            current = media;
            playedMs = 0L;
            phase = Phase.OPENING;
            Thread reader = new Thread(new Playback(++session, media), "standin-vlc-input");
            reader.setDaemon(true);
            reader.start();
        }
    }

    public void pause() {
        synchronized (lock) {
            if (phase == Phase.PLAYING) {
                enter(Phase.PAUSED);
                fire(new Event(Event.Paused, 0f, 0));
            }
        }
    }

    public void stop() {
        synchronized (lock) {
            if (phase == Phase.OPENING || phase == Phase.PLAYING || phase == Phase.PAUSED) {
                session++;
                enter(Phase.DONE);
                lock.notifyAll();
                fire(new Event(Event.Stopped, 0f, 0));
            }
        }
    }

    public void release() {
        stop();
        setEventListener(null);
    }

    /** Callers hold the lock. */
    private void enter(Phase next) {
        if (phase == Phase.PLAYING) {
            playedMs += nowMs() - playingSinceMs;
        }
        if (next == Phase.PLAYING) {
            playingSinceMs = nowMs();
        }
        phase = next;
    }

    /** Callers hold the lock, so no event passes setEventListener(null). */
    private void fire(Event event) {
        if (listener != null) {
            listener.onEvent(event);
        }
    }

    private static long nowMs() {
        return System.nanoTime() / 1_000_000L;
    }

    /** One reading of one input; it goes quiet as soon as stop or a new play replaces it. */
    private final class Playback implements Runnable {
        private final int id;
        private final Media input;
        private final int[] continuity = new int[8192];
        /** Per PID: 'v' for video, 'a' for audio, learnt from each PES header. */
        private final char[] kinds = new char[8192];
        private boolean synced;
        private boolean voutSeen;
        private long pcrOriginMs = -1L;

        Playback(int id, Media input) {
            this.id = id;
            this.input = input;
            Arrays.fill(continuity, -1);
        }

        @Override
        public void run() {
            if (!report(Event.Opening, 0f, 0)) {
                return;
            }
            try (InputStream in = open()) {
                report(Event.Buffering, 0f, 0);
                byte[] buffer = new byte[TS_PACKET * 64];
                int have = 0;
                int read;
                while ((read = in.read(buffer, have, buffer.length - have)) > 0) {
                    if (!startPlaying()) {
                        return;
                    }
                    have += read;
                    int used = demux(buffer, have);
                    if (used < 0) {
                        return;
                    }
                    System.arraycopy(buffer, used, buffer, 0, have - used);
                    have -= used;
                }
                finish(voutSeen ? Event.EndReached : Event.EncounteredError);
            } catch (IOException unreadable) {
                finish(Event.EncounteredError);
            }
        }

        private InputStream open() throws IOException {
            try {
                URLConnection connection = URI.create(String.valueOf(input.uri)).toURL().openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                return connection.getInputStream();
            } catch (IllegalArgumentException badUri) {
                throw new IOException(badUri);
            }
        }

        /** Bytes have arrived: Playing on the first, then wait out any pause. False once replaced. */
        private boolean startPlaying() {
            synchronized (lock) {
                if (id != session) {
                    return false;
                }
                if (phase == Phase.OPENING) {
                    fire(new Event(Event.Buffering, 100f, 0));
                    enter(Phase.PLAYING);
                    fire(new Event(Event.Playing, 0f, 0));
                }
                return waitWhilePaused();
            }
        }

        private boolean waitWhilePaused() {
            while (id == session && phase == Phase.PAUSED) {
                try {
                    lock.wait();
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return id == session;
        }

        /** Finds 0x47 every 188 bytes and counts each packet; returns the bytes used, or -1 once replaced. */
        private int demux(byte[] data, int length) {
            int offset = 0;
            while (length - offset >= (synced ? TS_PACKET : 2 * TS_PACKET)) {
                if (data[offset] != 0x47 || (!synced && data[offset + TS_PACKET] != 0x47)) {
                    if (synced) {
                        synced = false;
                        count(Counter.CORRUPTED);
                    }
                    offset++;
                    continue;
                }
                if (!synced) {
                    synced = true;
                    if (!voutSeen) {
                        voutSeen = true;
                        // This stub fires Vout only once, with a count of 1, on the first TS sync,
                        // even if the stream carries no video; the library fires it when its video
                        // output count changes.
                        if (!report(Event.Vout, 0f, 1)) {
                            return -1;
                        }
                    }
                }
                if (!packet(data, offset)) {
                    return -1;
                }
                offset += TS_PACKET;
            }
            return offset;
        }

        private boolean packet(byte[] data, int offset) {
            int pid = ((data[offset + 1] & 0x1F) << 8) | (data[offset + 2] & 0xFF);
            if ((data[offset + 1] & 0x80) != 0) {
                count(Counter.CORRUPTED);
                return true;
            }
            int adaptation = (data[offset + 3] >> 4) & 0x3;
            boolean hasPayload = (adaptation & 1) != 0;
            if (hasPayload && pid != 0x1FFF) {
                int counter = data[offset + 3] & 0xF;
                int last = continuity[pid];
                if (last >= 0 && counter != last && counter != ((last + 1) & 0xF)) {
                    count(kinds[pid] == 'v' ? Counter.LOST_PICTURE : kinds[pid] == 'a' ? Counter.LOST_AUDIO : Counter.DISCONTINUITY);
                }
                continuity[pid] = counter;
            }
            int payload = offset + 4;
            if ((adaptation & 2) != 0) {
                int fieldLength = data[offset + 4] & 0xFF;
                if (fieldLength >= 7 && (data[offset + 5] & 0x10) != 0 && !keepToClock(pcrMs(data, offset + 6))) {
                    return false;
                }
                payload += 1 + fieldLength;
            }
            boolean unitStart = (data[offset + 1] & 0x40) != 0;
            if (unitStart && hasPayload && payload + 3 < offset + TS_PACKET
                    && data[payload] == 0 && data[payload + 1] == 0 && data[payload + 2] == 1) {
                int streamId = data[payload + 3] & 0xFF;
                // Each video PES start counts as one decoded and displayed picture, and each audio
                // PES start as one decoded and played buffer. The library instead counts what its
                // decoders and outputs actually handle.
                if (streamId >= 0xE0 && streamId <= 0xEF) {
                    kinds[pid] = 'v';
                    count(Counter.PICTURE);
                } else if ((streamId >= 0xC0 && streamId <= 0xDF) || streamId == 0xBD) {
                    kinds[pid] = 'a';
                    count(Counter.AUDIO);
                }
            }
            return true;
        }

        /** The 33-bit PCR base counts 90 kHz ticks. */
        private long pcrMs(byte[] data, int at) {
            long base = ((long) (data[at] & 0xFF) << 25) | ((data[at + 1] & 0xFF) << 17)
                    | ((data[at + 2] & 0xFF) << 9) | ((data[at + 3] & 0xFF) << 1) | ((data[at + 4] & 0xFF) >> 7);
            return base / 90L;
        }

        /** Waits until the time played reaches the PCR; a jump of over 5 s sets a new origin. */
        private boolean keepToClock(long pcrMs) {
            synchronized (lock) {
                long due = pcrMs - pcrOriginMs;
                if (pcrOriginMs < 0L || due < 0L || due - getTime() > 5_000L) {
                    pcrOriginMs = pcrMs - getTime();
                    due = pcrMs - pcrOriginMs;
                }
                while (waitWhilePaused() && getTime() < due) {
                    try {
                        lock.wait(Math.max(1L, Math.min(100L, due - getTime())));
                    } catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                        return false;
                    }
                }
                return id == session;
            }
        }

        private void count(Counter counter) {
            Media.Stats stats = input.counters;
            synchronized (stats) {
                switch (counter) {
                    case PICTURE:
                        stats.decodedVideo++;
                        stats.displayedPictures++;
                        break;
                    case AUDIO:
                        stats.decodedAudio++;
                        stats.playedAbuffers++;
                        break;
                    case LOST_PICTURE:
                        stats.lostPictures++;
                        stats.demuxDiscontinuity++;
                        break;
                    case LOST_AUDIO:
                        stats.lostAbuffers++;
                        stats.demuxDiscontinuity++;
                        break;
                    case DISCONTINUITY:
                        stats.demuxDiscontinuity++;
                        break;
                    default:
                        stats.demuxCorrupted++;
                        break;
                }
            }
        }

        private void finish(int type) {
            synchronized (lock) {
                if (id == session) {
                    enter(Phase.DONE);
                    fire(new Event(type, 0f, 0));
                }
            }
        }

        /** False once stop or a new play has replaced this reading. */
        private boolean report(int type, float buffering, int voutCount) {
            synchronized (lock) {
                if (id != session) {
                    return false;
                }
                fire(new Event(type, buffering, voutCount));
                return true;
            }
        }
    }

    private enum Counter { PICTURE, AUDIO, LOST_PICTURE, LOST_AUDIO, DISCONTINUITY, CORRUPTED }
}
