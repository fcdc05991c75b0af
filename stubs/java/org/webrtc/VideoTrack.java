/*
 * Stand-in for WebRTC for Android (org.webrtc), which runs only on Android devices through native
 * code. It holds only the members that the project calls.
 */
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

    VideoTrack(String id) {
        super(id, "video");
    }

    public void addSink(VideoSink sink) {
        if (sink != null) {
            sinks.add(sink);
        }
    }

    void deliver(ByteBuffer packet) {
        if (!enabled) {
            return;
        }
        for (VideoSink sink : sinks) {
            sink.onFrame(packet.asReadOnlyBuffer());
        }
    }
}
