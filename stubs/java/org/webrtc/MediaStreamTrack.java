/*
 * Stand-in for WebRTC for Android (org.webrtc), which runs only on Android devices through native
 * code. It holds only the members that the project calls.
 */
package org.webrtc;

public class MediaStreamTrack {
    public enum MediaType {
        MEDIA_TYPE_AUDIO,
        MEDIA_TYPE_VIDEO
    }

    private final String id;
    private final String kind;
    volatile boolean enabled = true;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String kind() {
        return kind;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }
}
