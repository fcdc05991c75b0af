/*
 * Stand-in for LibVLC for Android (org.videolan.libvlc), which runs only on Android devices through
 * native code. It holds only the members that the project calls.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

/** No engine to set up: the options are for a native decoder that this stand-in does not have. */
public class LibVLC {
    public LibVLC(Context context, List<String> options) {
    }

    public void release() {
    }
}
