/*
 * Stand-in for WebRTC for Android (org.webrtc), which runs only on Android devices through native
 * code. It holds only the members that the project calls.
 */
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.nio.ByteBuffer;

/** A plain View: it draws nothing, and reports the first frame a track hands it. */
public class SurfaceViewRenderer extends View implements VideoSink {
    private volatile RendererCommon.RendererEvents events;
    private volatile boolean firstFrameReported;

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        events = rendererEvents;
        firstFrameReported = false;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
    }

    public void setMirror(boolean mirror) {
    }

    public void setEnableHardwareScaler(boolean enabled) {
    }

    public void release() {
        events = null;
    }

    @Override
    public void onFrame(ByteBuffer frame) {
        RendererCommon.RendererEvents target = events;
        if (target != null && !firstFrameReported && frame.hasRemaining()) {
            firstFrameReported = true;
            target.onFirstFrameRendered();
        }
    }
}
