/*
 * Stand-in for WebRTC for Android (org.webrtc), which runs only on Android devices through native
 * code. It holds only the members that the project calls.
 */
package org.webrtc;

import java.nio.ByteBuffer;

/** Receives the media the stand-in transport carries, one packet at a time. */
public interface VideoSink {
    void onFrame(ByteBuffer frame);
}
