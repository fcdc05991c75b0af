/*
 * Stand-in for LibVLC for Android (org.videolan.libvlc), which runs only on Android devices through
 * native code. It holds only the members that the project calls.
 */
package org.videolan.libvlc;

import android.net.Uri;

/** An input for the MediaPlayer, with the counters of what the player has read from it. */
public class Media {
    /** Public with public int fields: the app reads them by reflection. */
    public static class Stats {
        public int decodedVideo;
        public int decodedAudio;
        public int displayedPictures;
        public int lostPictures;
        public int playedAbuffers;
        public int lostAbuffers;
        public int demuxCorrupted;
        public int demuxDiscontinuity;
    }

    final Uri uri;
    final Stats counters = new Stats();

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    /** Options tune the native demuxer and decoder, which this stand-in does not have. */
    public void addOption(String option) {
    }

    /** Nothing native is held, so there is nothing to free. */
    public void release() {
    }

    public Stats getStats() {
        Stats copy = new Stats();
        synchronized (counters) {
            copy.decodedVideo = counters.decodedVideo;
            copy.decodedAudio = counters.decodedAudio;
            copy.displayedPictures = counters.displayedPictures;
            copy.lostPictures = counters.lostPictures;
            copy.playedAbuffers = counters.playedAbuffers;
            copy.lostAbuffers = counters.lostAbuffers;
            copy.demuxCorrupted = counters.demuxCorrupted;
            copy.demuxDiscontinuity = counters.demuxDiscontinuity;
        }
        return copy;
    }
}
