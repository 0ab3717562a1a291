// Stand-in for the WebRTC library class DataChannel: once its peer connection is connected to
// another one in this JVM, the channel is paired with a channel on the other side and send()
// hands each message to that channel's observer (on the other side's signaling thread). Messages
// that arrive before an observer is registered are kept and given to it on registration.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DataChannel {

    public static class Init {
        public boolean ordered = true;
        public int maxRetransmitTimeMs = -1;
        public int maxRetransmits = -1;
        public String protocol = "";
        public boolean negotiated;
        public int id = -1;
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
        CONNECTING, OPEN, CLOSING, CLOSED
    }

    private final PeerConnection owner;
    private final String label;
    private final int id;
    private final ConcurrentLinkedQueue<Buffer> received = new ConcurrentLinkedQueue<>();
    private volatile Observer observer;
    private volatile State state = State.CONNECTING;
    private DataChannel peer;
    long messagesSent;
    long bytesSent;
    long messagesReceived;
    long bytesReceived;

    DataChannel(PeerConnection owner, String label, int id) {
        this.owner = owner;
        this.label = label;
        this.id = id;
    }

    public String label() {
        return label;
    }

    public int id() {
        return id;
    }

    public State state() {
        return state;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
        owner.post(this::deliverReceived);
    }

    public boolean send(Buffer buffer) {
        ByteBuffer source = buffer.data.duplicate();
        byte[] bytes = new byte[source.remaining()];
        source.get(bytes);
        final Buffer copy = new Buffer(ByteBuffer.wrap(bytes), buffer.binary);
        final DataChannel target;
        synchronized (PeerConnection.LOCK) {
            if (state != State.OPEN || peer == null) {
                return false;
            }
            target = peer;
            messagesSent++;
            bytesSent += bytes.length;
            target.messagesReceived++;
            target.bytesReceived += bytes.length;
        }
        target.received.add(copy);
        target.owner.post(target::deliverReceived);
        return true;
    }

    /**
     * Both this channel and its paired channel go straight to CLOSED, each with one onStateChange;
     * the library passes through CLOSING first, so its observers see two changes.
     */
    public void close() {
        DataChannel other;
        synchronized (PeerConnection.LOCK) {
            if (state == State.CLOSED) {
                return;
            }
            other = peer;
            peer = null;
            state = State.CLOSED;
            if (other != null) {
                other.peer = null;
                other.state = State.CLOSED;
            }
        }
        owner.post(this::notifyStateChange);
        if (other != null) {
            other.owner.post(other::notifyStateChange);
        }
    }

    /**
     * Calls after dispose keep working here, with a null observer; the library releases the native
     * channel, and any later call throws IllegalStateException.
     */
    public void dispose() {
        close();
        observer = null;
    }

    /** Pairs this channel with its counterpart on the connected peer; both become OPEN. */
    static void pair(DataChannel local, DataChannel remote) {
        local.peer = remote;
        remote.peer = local;
        local.state = State.OPEN;
        remote.state = State.OPEN;
    }

    boolean isPaired() {
        return peer != null;
    }

    void notifyStateChange() {
        Observer current = observer;
        if (current != null) {
            current.onStateChange();
        }
    }

    private void deliverReceived() {
        Observer current;
        Buffer buffer;
        while ((current = observer) != null && (buffer = received.poll()) != null) {
            current.onMessage(buffer);
        }
    }
}
