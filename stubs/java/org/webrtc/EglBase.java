/*
 * Stand-in for WebRTC for Android (org.webrtc), which runs only on Android devices through native
 * code. It holds only the members that the project calls.
 */
package org.webrtc;

/** There is no GL here: the context is only the token that the factories and renderer share. */
public class EglBase {
    public interface Context {
    }

    private final Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
    }
}
