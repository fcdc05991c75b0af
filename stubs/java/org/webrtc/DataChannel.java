/*
 * Stand-in for WebRTC for Android (org.webrtc), which runs only on Android devices through native
 * code. It holds only the members that the project calls.
 */
package org.webrtc;

import java.nio.ByteBuffer;

/** The local end of the one data channel; its far end is the {@link StandInDevice}. */
public class DataChannel {
    public static class Init {
        public boolean ordered = true;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State {
        CONNECTING,
        OPEN,
        CLOSING,
        CLOSED
    }

    private final PeerConnection connection;
    private final String label;
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;

    DataChannel(PeerConnection connection, String label) {
        this.connection = connection;
        this.label = label;
    }

    public String label() {
        return label;
    }

    public State state() {
        return state;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public void unregisterObserver() {
        observer = null;
    }

    public void dispose() {
        observer = null;
        state = State.CLOSED;
        connection.stopDevice();
    }

    /** Hands the message to the far end; false when the channel is not open. */
    public boolean send(Buffer buffer) {
        if (state != State.OPEN || buffer == null || buffer.data == null) {
            return false;
        }
        ByteBuffer copy = buffer.data.asReadOnlyBuffer();
        byte[] bytes = new byte[copy.remaining()];
        copy.get(bytes);
        connection.bytesSent.addAndGet(bytes.length);
        connection.packetsSent.incrementAndGet();
        connection.deviceReceives(bytes, buffer.binary);
        return true;
    }

    /** Runs on the connection thread. */
    void changeState(State next) {
        state = next;
        Observer target = observer;
        if (target != null) {
            target.onStateChange();
        }
    }

    /** Runs on the connection thread, one message at a time. */
    void deliver(Buffer buffer) {
        Observer target = observer;
        if (state != State.OPEN || target == null) {
            return;
        }
        connection.bytesReceived.addAndGet(buffer.data.remaining());
        connection.packetsReceived.incrementAndGet();
        target.onMessage(buffer);
    }
}
