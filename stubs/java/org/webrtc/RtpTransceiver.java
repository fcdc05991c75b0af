/*
 * Stand-in for WebRTC for Android (org.webrtc), which runs only on Android devices through native
 * code. It holds only the members that the project calls.
 */
package org.webrtc;

public class RtpTransceiver {
    public enum RtpTransceiverDirection {
        RECV_ONLY
    }

    public static final class RtpTransceiverInit {
        public RtpTransceiverInit(RtpTransceiverDirection direction) {
        }
    }

    final MediaStreamTrack.MediaType mediaType;

    RtpTransceiver(MediaStreamTrack.MediaType mediaType) {
        this.mediaType = mediaType;
    }
}
