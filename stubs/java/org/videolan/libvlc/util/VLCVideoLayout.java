/*
 * Stand-in for LibVLC for Android (org.videolan.libvlc), which runs only on Android devices through
 * native code. It holds only the members that the project calls.
 */
package org.videolan.libvlc.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {
    public VLCVideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
