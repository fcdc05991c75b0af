package org.soldetor.player.webrtc;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Reports every SDP callback, under its tag, to the sink it was given. Callers override the
 * callbacks they act on and call super first, so the report is made either way. SDP text is never
 * printed, only its type and length.
 */
public class SimpleSdpObserver implements SdpObserver {
    private final String tag;
    private final WebRtcPlayer.DiagnosticsSink sink;

    public SimpleSdpObserver(String tag, WebRtcPlayer.DiagnosticsSink sink) {
        this.tag = tag;
        this.sink = sink;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        String type = sessionDescription == null || sessionDescription.type == null ? "NULL" : sessionDescription.type.name();
        int length = sessionDescription == null || sessionDescription.description == null ? 0 : sessionDescription.description.length();
        report("create_success=true type=" + type + " sdp_length=" + length + " sdp_printed=false");
    }

    @Override
    public void onSetSuccess() {
        report("set_success=true");
    }

    @Override
    public void onCreateFailure(String error) {
        report("create_failure=true error=" + error);
    }

    @Override
    public void onSetFailure(String error) {
        report("set_failure=true error=" + error);
    }

    private void report(String event) {
        if (sink != null) {
            sink.onDiagnostic("sdp_observer tag=" + tag + " " + event);
        }
    }
}
