/*
 * Stand-in for WebRTC for Android (org.webrtc), which runs only on Android devices through native
 * code. It holds only the members that the project calls.
 */
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context sharedContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
    }
}
