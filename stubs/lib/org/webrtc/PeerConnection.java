// Stand-in for the WebRTC library class PeerConnection. createOffer/createAnswer write a plain SDP
// (one m-section per sent track, one for the data channels, ICE ufrag/pwd and a random
// fingerprint); setLocalDescription gathers one host candidate (an mDNS-style ".local" name, no
// address). Two PeerConnections in this JVM that exchanged offer/answer (and at least one
// candidate) find each other by their ICE ufrags and fingerprints and connect: ICE and connection
// states go to CONNECTED, data channels open and pass messages both ways, and frames of a sent
// video track reach the receiving side's remote video track. Callbacks run on the signaling
// thread of the connection's factory, which all of that factory's connections share (as in the
// library, so one app's callbacks never run at the same time).
package org.webrtc;

import android.util.Log;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

public class PeerConnection {
    private static final String TAG = "PeerConnection";

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum KeyType { RSA, ECDSA }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum TcpCandidatePolicy { ENABLED, DISABLED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String uri) {
            return new Builder(Collections.singletonList(uri));
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                if (urls == null || urls.isEmpty()) {
                    throw new IllegalArgumentException("urls == null || urls.isEmpty(): " + urls);
                }
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }

        @Override
        public String toString() {
            return urls + " [" + username + ":" + password + "]";
        }
    }

    /**
     * No field here is read: BUNDLE is always written, the SDP always has one section per sent
     * track even under PLAN_B, and no server in iceServers is contacted, whereas the library
     * applies each setting.
     */
    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public KeyType keyType = KeyType.ECDSA;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        default void onConnectionChange(PeerConnectionState newState) {
        }

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    /** Guards the state of all peer connections and data channels; never held during a callback. */
    static final Object LOCK = new Object();
    private static final Map<String, PeerConnection> TRANSPORTS = new HashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final List<String> VIDEO_CODECS = Arrays.asList("VP8", "VP9", "H264");
    private static final List<String> AUDIO_CODECS = Arrays.asList("OPUS", "PCMU", "PCMA", "G722");

    private final RTCConfiguration configuration;
    private final Observer observer;
    private final ExecutorService signalingThread;
    private final String iceUfrag = randomText(8);
    private final String icePwd = randomText(24);
    private final String fingerprint = randomFingerprint();
    private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
    private int sessionVersion = 1;
    private int nextDataChannelId;
    private final List<RtpSender> senders = new ArrayList<>();
    private final List<RtpReceiver> receivers = new ArrayList<>();
    private final List<DataChannel> dataChannels = new ArrayList<>();
    private final List<IceCandidate> localCandidates = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private final List<Runnable> mediaLinks = new ArrayList<>();
    private SessionDescription localDescription;
    private Sdp remoteSdp;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private PeerConnectionState connectionState = PeerConnectionState.NEW;
    private IceGatheringState iceGatheringState = IceGatheringState.NEW;
    private PeerConnection connectedPeer;
    private volatile boolean closed;

    PeerConnection(RTCConfiguration configuration, Observer observer, ExecutorService signalingThread) {
        this.configuration = configuration;
        this.observer = observer;
        this.signalingThread = signalingThread;
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        if (track == null || streamIds == null) {
            throw new NullPointerException("No MediaStreamTrack or streamIds specified.");
        }
        synchronized (LOCK) {
            for (RtpSender sender : senders) {
                if (sender.track() == track) {
                    throw new IllegalStateException("C++ addTrack failed: track already added.");
                }
            }
            if (closed) {
                throw new IllegalStateException("C++ addTrack failed: closed.");
            }
            RtpSender sender = new RtpSender(randomText(12), track, streamIds);
            senders.add(sender);
            post(observer::onRenegotiationNeeded);
            return sender;
        }
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        synchronized (LOCK) {
            if (closed) {
                return null;
            }
            // Ids count up from 0 on each connection, so both sides can create channel 0 and each
            // then holds two channels with that id; the library picks even or odd ids from the
            // DTLS role instead.
            int id = init != null && init.id >= 0 ? init.id : nextDataChannelId++;
            DataChannel channel = new DataChannel(this, label, id);
            dataChannels.add(channel);
            if (dataChannels.size() == 1) {
                post(observer::onRenegotiationNeeded);
            }
            if (connectedPeer != null) {
                openChannel(channel, connectedPeer);
            }
            return channel;
        }
    }

    /**
     * Only one peer-connection entry, one transport entry and one entry per data channel are
     * reported; the library also reports codecs, candidates, candidate pairs, certificates and RTP
     * streams.
     */
    public void getStats(RTCStatsCollectorCallback callback) {
        long now = System.currentTimeMillis() * 1000;
        Map<String, RTCStats> stats = new LinkedHashMap<>();
        synchronized (LOCK) {
            Map<String, Object> members = new LinkedHashMap<>();
            int opened = 0;
            for (DataChannel channel : dataChannels) {
                if (channel.isPaired()) {
                    opened++;
                }
            }
            members.put("dataChannelsOpened", opened);
            members.put("dataChannelsClosed", dataChannels.size() - opened);
            stats.put("P", new RTCStats(now, "peer-connection", "P", members));
            Map<String, Object> transport = new LinkedHashMap<>();
            transport.put("iceState", iceConnectionState.name().toLowerCase());
            transport.put("dtlsState", connectedPeer != null ? "connected" : closed ? "closed" : "new");
            transport.put("iceLocalUsernameFragment", iceUfrag);
            stats.put("T01", new RTCStats(now, "transport", "T01", transport));
            for (int i = 0; i < dataChannels.size(); i++) {
                DataChannel channel = dataChannels.get(i);
                Map<String, Object> values = new LinkedHashMap<>();
                values.put("label", channel.label());
                values.put("dataChannelIdentifier", channel.id());
                values.put("state", channel.state().name().toLowerCase());
                values.put("messagesSent", channel.messagesSent);
                values.put("bytesSent", channel.bytesSent);
                values.put("messagesReceived", channel.messagesReceived);
                values.put("bytesReceived", channel.bytesReceived);
                stats.put("D" + i, new RTCStats(now, "data-channel", "D" + i, values));
            }
        }
        post(() -> callback.onStatsDelivered(new RTCStatsReport(now, stats)));
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        synchronized (LOCK) {
            if (closed) {
                post(() -> sdpObserver.onCreateFailure("CreateOffer failed because the session was shut down"));
                return;
            }
            List<String> mids = new ArrayList<>();
            Set<String> streams = new LinkedHashSet<>();
            StringBuilder media = new StringBuilder();
            Set<String> kinds = new LinkedHashSet<>();
            for (RtpSender sender : senders) {
                String mid = String.valueOf(mids.size());
                mids.add(mid);
                String kind = sender.track().kind();
                kinds.add(kind);
                streams.add(streamOf(sender));
                appendSection(media, kind, mid, "sendrecv", sender, defaultCodecs(kind), "actpass");
            }
            for (String kind : new String[]{"audio", "video"}) {
                String wanted = constraints == null ? null
                        : constraints.find("OfferToReceive" + Character.toUpperCase(kind.charAt(0)) + kind.substring(1));
                if (!kinds.contains(kind) && "true".equalsIgnoreCase(wanted)) {
                    String mid = String.valueOf(mids.size());
                    mids.add(mid);
                    appendSection(media, kind, mid, "recvonly", null, defaultCodecs(kind), "actpass");
                }
            }
            if (!dataChannels.isEmpty()) {
                String mid = String.valueOf(mids.size());
                mids.add(mid);
                appendSection(media, "application", mid, null, null, null, "actpass");
            }
            SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, header(mids, streams) + media);
            post(() -> sdpObserver.onCreateSuccess(offer));
        }
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        synchronized (LOCK) {
            if (closed || signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                post(() -> sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription."));
                return;
            }
            List<String> mids = new ArrayList<>();
            Set<String> streams = new LinkedHashSet<>();
            Set<RtpSender> used = new java.util.HashSet<>();
            StringBuilder media = new StringBuilder();
            for (Section offered : remoteSdp.sections) {
                if (offered.kind.equals("application")) {
                    mids.add(offered.mid);
                    appendSection(media, "application", offered.mid, null, null, null, "active");
                    continue;
                }
                List<String[]> codecs = acceptedCodecs(offered);
                if (codecs.isEmpty() || offered.port == 0) {
                    media.append("m=").append(offered.kind).append(" 0 ").append(offered.protocol);
                    for (String payload : offered.payloads) {
                        media.append(' ').append(payload);
                    }
                    media.append("\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(offered.mid).append("\r\na=inactive\r\n");
                    continue;
                }
                RtpSender sender = null;
                for (RtpSender candidate : senders) {
                    if (!used.contains(candidate) && candidate.track().kind().equals(offered.kind)) {
                        sender = candidate;
                        used.add(candidate);
                        break;
                    }
                }
                boolean remoteSends = offered.direction.equals("sendrecv") || offered.direction.equals("sendonly");
                boolean remoteReceives = offered.direction.equals("sendrecv") || offered.direction.equals("recvonly");
                boolean send = sender != null && remoteReceives;
                String direction = send && remoteSends ? "sendrecv" : send ? "sendonly" : remoteSends ? "recvonly" : "inactive";
                if (send) {
                    streams.add(streamOf(sender));
                }
                mids.add(offered.mid);
                appendSection(media, offered.kind, offered.mid, direction, send ? sender : null, codecs, "active");
            }
            SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, header(mids, streams) + media);
            post(() -> sdpObserver.onCreateSuccess(answer));
        }
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        synchronized (LOCK) {
            String error = checkDescription(sdp, true);
            Sdp parsed = error == null ? Sdp.parse(sdp.description) : null;
            if (error == null && (parsed == null || !iceUfrag.equals(parsed.ufrag))) {
                error = "Failed to set local " + sdp.type.canonicalForm() + " sdp: not created by this PeerConnection.";
            }
            if (error != null) {
                final String message = error;
                post(() -> sdpObserver.onSetFailure(message));
                return;
            }
            localDescription = sdp;
            TRANSPORTS.put(iceUfrag, this);
            setSignaling(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            post(sdpObserver::onSetSuccess);
            // Gathers one host candidate at once, on the first section only; the library gathers
            // per network interface and also asks the STUN and TURN servers in iceServers for
            // reflexive and relay candidates.
            if (iceGatheringState == IceGatheringState.NEW && !parsed.sections.isEmpty()) {
                setGathering(IceGatheringState.GATHERING);
                String candidateLine = "candidate:" + (1 + RANDOM.nextInt(Integer.MAX_VALUE - 1)) + " 1 udp 2122260223 "
                        + randomText(8).toLowerCase() + "-" + randomText(4).toLowerCase() + ".local "
                        + (49152 + RANDOM.nextInt(16000)) + " typ host generation 0 ufrag " + iceUfrag + " network-id 1";
                final IceCandidate candidate = new IceCandidate(parsed.sections.get(0).mid, 0, candidateLine);
                localCandidates.add(candidate);
                post(() -> observer.onIceCandidate(candidate));
                setGathering(IceGatheringState.COMPLETE);
            }
            tryConnect();
        }
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        synchronized (LOCK) {
            String error = checkDescription(sdp, false);
            Sdp parsed = error == null ? Sdp.parse(sdp.description) : null;
            if (error == null && parsed == null) {
                error = "Failed to set remote " + sdp.type.canonicalForm()
                        + " sdp: Failed to parse SessionDescription (no m-section, ICE ufrag or fingerprint).";
            }
            if (error != null) {
                final String message = error;
                post(() -> sdpObserver.onSetFailure(message));
                return;
            }
            remoteSdp = parsed;
            for (IceCandidate candidate : parsed.candidates) {
                addRemoteCandidate(candidate);
            }
            setSignaling(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
            addRemoteTracks(parsed);
            post(sdpObserver::onSetSuccess);
            tryConnect();
        }
    }

    public SessionDescription getLocalDescription() {
        synchronized (LOCK) {
            return localDescription == null ? null
                    : new SessionDescription(localDescription.type, withCandidates(localDescription.description, localCandidates));
        }
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        synchronized (LOCK) {
            if (closed || remoteSdp == null || candidate == null || candidate.sdp == null
                    || !candidate.sdp.startsWith("candidate:")) {
                return false;
            }
            boolean known = false;
            for (int i = 0; i < remoteSdp.sections.size(); i++) {
                known |= candidate.sdpMid != null ? candidate.sdpMid.equals(remoteSdp.sections.get(i).mid)
                        : candidate.sdpMLineIndex == i;
            }
            if (!known) {
                return false;
            }
            // The candidate's address is never used: any accepted line lets tryConnect pair the
            // connections, while the library connects only after connectivity checks to that
            // address succeed.
            addRemoteCandidate(candidate);
            tryConnect();
            return true;
        }
    }

    public void close() {
        synchronized (LOCK) {
            if (closed) {
                return;
            }
            for (DataChannel channel : new ArrayList<>(dataChannels)) {
                channel.close();
            }
            PeerConnection peer = connectedPeer;
            connectedPeer = null;
            unlinkMedia();
            if (peer != null) {
                peer.connectedPeer = null;
                peer.unlinkMedia();
                peer.setIce(IceConnectionState.DISCONNECTED);
                peer.setConnection(PeerConnectionState.DISCONNECTED);
            }
            TRANSPORTS.remove(iceUfrag, this);
            setSignaling(SignalingState.CLOSED);
            setIce(IceConnectionState.CLOSED);
            setConnection(PeerConnectionState.CLOSED);
            closed = true;
        }
    }

    public void dispose() {
        close();
        synchronized (LOCK) {
            for (RtpSender sender : senders) {
                sender.dispose();
            }
            for (RtpReceiver receiver : receivers) {
                receiver.dispose();
            }
            for (DataChannel channel : dataChannels) {
                channel.dispose();
            }
            senders.clear();
            receivers.clear();
            dataChannels.clear();
        }
    }

    /** Runs a callback on the signaling thread; dropped once the connection is closed. */
    void post(Runnable callback) {
        if (closed) {
            return;
        }
        try {
            signalingThread.execute(() -> {
                try {
                    callback.run();
                } catch (RuntimeException e) {
                    Log.e(TAG, "PeerConnection callback failed", e);
                }
            });
        } catch (RejectedExecutionException e) {
            // factory disposed: no more callbacks
        }
    }

    private String checkDescription(SessionDescription sdp, boolean local) {
        if (sdp == null || sdp.type == null || sdp.description == null) {
            return "SessionDescription is NULL.";
        }
        if (closed) {
            return "Called in wrong state: closed";
        }
        boolean offer = sdp.type == SessionDescription.Type.OFFER;
        boolean answer = sdp.type == SessionDescription.Type.ANSWER;
        SignalingState own = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
        SignalingState other = local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
        // Any type other than OFFER or ANSWER fails here as a wrong state, so types the library
        // also takes, such as PRANSWER or ROLLBACK, are refused.
        if ((offer && signalingState != SignalingState.STABLE && signalingState != own)
                || (answer && signalingState != other) || (!offer && !answer)) {
            return "Failed to set " + (local ? "local " : "remote ") + sdp.type.canonicalForm()
                    + " sdp: Called in wrong state: " + signalingState;
        }
        return null;
    }

    private void addRemoteCandidate(IceCandidate candidate) {
        for (IceCandidate known : remoteCandidates) {
            if (known.sdp.equals(candidate.sdp)) {
                return;
            }
        }
        remoteCandidates.add(candidate);
    }

    private void addRemoteTracks(Sdp parsed) {
        Map<String, MediaStream> newStreams = new LinkedHashMap<>();
        for (Section section : parsed.sections) {
            boolean sends = section.direction.equals("sendrecv") || section.direction.equals("sendonly");
            // A section without a=msid gets no remote track here; the library still creates a
            // receiver and track for it, with no streams.
            if (section.kind.equals("application") || section.trackId == null || !sends || section.port == 0) {
                continue;
            }
            boolean known = false;
            for (RtpReceiver receiver : receivers) {
                known |= receiver.track().id().equals(section.trackId);
            }
            if (known) {
                continue;
            }
            MediaStreamTrack track = section.kind.equals("video") ? new VideoTrack(section.trackId) : new AudioTrack(section.trackId);
            final RtpReceiver receiver = new RtpReceiver(randomText(12), track);
            receivers.add(receiver);
            final MediaStream[] streams;
            if ("-".equals(section.streamId)) {
                streams = new MediaStream[0];
            } else {
                MediaStream stream = newStreams.computeIfAbsent(section.streamId, MediaStream::new);
                if (track instanceof VideoTrack) {
                    stream.addTrack((VideoTrack) track);
                } else {
                    stream.addTrack((AudioTrack) track);
                }
                streams = new MediaStream[]{stream};
            }
            post(() -> observer.onAddTrack(receiver, streams));
        }
        for (MediaStream stream : newStreams.values()) {
            post(() -> observer.onAddStream(stream));
        }
    }

    /** Connects this connection with the one its remote description names, when both are ready. */
    private void tryConnect() {
        if (closed || connectedPeer != null || localDescription == null || remoteSdp == null
                || signalingState != SignalingState.STABLE) {
            return;
        }
        // Without a matching connection the states stay CHECKING and CONNECTING for good; the
        // library moves to FAILED once its checks time out.
        if (!remoteCandidates.isEmpty() && iceConnectionState == IceConnectionState.NEW) {
            setIce(IceConnectionState.CHECKING);
            setConnection(PeerConnectionState.CONNECTING);
        }
        PeerConnection peer = TRANSPORTS.get(remoteSdp.ufrag);
        if (peer == null || peer == this || peer.closed || peer.connectedPeer != null || peer.remoteSdp == null
                || peer.localDescription == null || peer.signalingState != SignalingState.STABLE
                || !iceUfrag.equals(peer.remoteSdp.ufrag)
                || !fingerprint.equals(peer.remoteSdp.fingerprint) || !peer.fingerprint.equals(remoteSdp.fingerprint)
                || (remoteCandidates.isEmpty() && peer.remoteCandidates.isEmpty())) {
            return;
        }
        connectedPeer = peer;
        peer.connectedPeer = this;
        for (PeerConnection side : new PeerConnection[]{this, peer}) {
            if (side.iceConnectionState == IceConnectionState.NEW) {
                side.setIce(IceConnectionState.CHECKING);
                side.setConnection(PeerConnectionState.CONNECTING);
            }
            side.setIce(IceConnectionState.CONNECTED);
            side.post(() -> side.observer.onIceConnectionReceivingChange(true));
            side.setConnection(PeerConnectionState.CONNECTED);
        }
        linkMedia(this, peer);
        linkMedia(peer, this);
        for (PeerConnection side : new PeerConnection[]{this, peer}) {
            for (DataChannel channel : new ArrayList<>(side.dataChannels)) {
                if (!channel.isPaired() && channel.state() != DataChannel.State.CLOSED) {
                    side.openChannel(channel, side.connectedPeer);
                }
            }
        }
    }

    /**
     * Every channel gets a twin and fires onDataChannel on the other side, even when
     * Init.negotiated was true; the library fires onDataChannel only for channels the remote side
     * opened in band, not for negotiated ones.
     */
    private void openChannel(DataChannel channel, PeerConnection remote) {
        final DataChannel twin = new DataChannel(remote, channel.label(), channel.id());
        DataChannel.pair(channel, twin);
        remote.dataChannels.add(twin);
        remote.post(() -> remote.observer.onDataChannel(twin));
        post(channel::notifyStateChange);
    }

    /** Frames of each video track that from sends go to the matching remote track of to. */
    private static void linkMedia(PeerConnection from, PeerConnection to) {
        for (RtpSender sender : from.senders) {
            // Only video is forwarded between the two sides; remote audio tracks are created as
            // receivers but get nothing, unlike the library, which carries audio too.
            if (!(sender.track() instanceof VideoTrack)) {
                continue;
            }
            for (RtpReceiver receiver : to.receivers) {
                if (receiver.track() instanceof VideoTrack && receiver.track().id().equals(sender.track().id())) {
                    final VideoTrack local = (VideoTrack) sender.track();
                    final VideoTrack remote = (VideoTrack) receiver.track();
                    final VideoSink forward = remote::deliver;
                    local.addSink(forward);
                    from.mediaLinks.add(() -> local.removeSink(forward));
                }
            }
        }
    }

    private void unlinkMedia() {
        for (Runnable unlink : mediaLinks) {
            unlink.run();
        }
        mediaLinks.clear();
    }

    private void setSignaling(SignalingState state) {
        if (signalingState != state) {
            signalingState = state;
            post(() -> observer.onSignalingChange(state));
        }
    }

    private void setIce(IceConnectionState state) {
        if (iceConnectionState != state) {
            iceConnectionState = state;
            post(() -> observer.onIceConnectionChange(state));
        }
    }

    private void setConnection(PeerConnectionState state) {
        if (connectionState != state) {
            connectionState = state;
            post(() -> observer.onConnectionChange(state));
        }
    }

    private void setGathering(IceGatheringState state) {
        if (iceGatheringState != state) {
            iceGatheringState = state;
            post(() -> observer.onIceGatheringChange(state));
        }
    }

    private String header(List<String> mids, Set<String> streams) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(sessionId).append(' ').append(++sessionVersion)
                .append(" IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        if (!mids.isEmpty()) {
            sdp.append("a=group:BUNDLE ").append(String.join(" ", mids)).append("\r\n");
        }
        streams.remove("-");
        return sdp.append("a=msid-semantic: WMS ").append(String.join(" ", streams)).append("\r\n").toString();
    }

    private void appendSection(StringBuilder sdp, String kind, String mid, String direction, RtpSender sender,
                               List<String[]> codecs, String setup) {
        if (kind.equals("application")) {
            sdp.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n");
        } else {
            sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF");
            for (String[] codec : codecs) {
                sdp.append(' ').append(codec[0]);
            }
            sdp.append("\r\n");
        }
        sdp.append("c=IN IP4 0.0.0.0\r\n")
                .append("a=ice-ufrag:").append(iceUfrag).append("\r\n")
                .append("a=ice-pwd:").append(icePwd).append("\r\n")
                .append("a=ice-options:trickle\r\n")
                .append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n")
                .append("a=setup:").append(setup).append("\r\n")
                .append("a=mid:").append(mid).append("\r\n");
        if (kind.equals("application")) {
            sdp.append("a=sctp-port:5000\r\na=max-message-size:262144\r\n");
            return;
        }
        sdp.append("a=").append(direction).append("\r\n");
        if (sender != null) {
            sdp.append("a=msid:").append(streamOf(sender)).append(' ').append(sender.track().id()).append("\r\n");
        }
        sdp.append("a=rtcp-mux\r\n");
        for (String[] codec : codecs) {
            sdp.append("a=rtpmap:").append(codec[0]).append(' ').append(codec[1]).append("\r\n");
            if (codec[2] != null) {
                sdp.append("a=fmtp:").append(codec[0]).append(' ').append(codec[2]).append("\r\n");
            }
        }
    }

    private static String streamOf(RtpSender sender) {
        return sender.streamIds().isEmpty() ? "-" : sender.streamIds().get(0);
    }

    /**
     * Offers a fixed short list with no rtx, red or ulpfec entries and no rtcp-fb lines; the
     * library offers more codecs, each with its feedback lines.
     */
    private static List<String[]> defaultCodecs(String kind) {
        if (kind.equals("video")) {
            return Arrays.asList(new String[]{"96", "VP8/90000", null},
                    new String[]{"102", "H264/90000", "level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f"});
        }
        return Arrays.asList(new String[]{"111", "opus/48000/2", "minptime=10;useinbandfec=1"},
                new String[]{"0", "PCMU/8000", null}, new String[]{"8", "PCMA/8000", null});
    }

    /** The offered codecs (payload type, rtpmap, fmtp) that this side can handle, in offer order. */
    private static List<String[]> acceptedCodecs(Section offered) {
        List<String> supported = offered.kind.equals("video") ? VIDEO_CODECS : AUDIO_CODECS;
        List<String[]> accepted = new ArrayList<>();
        for (String payload : offered.payloads) {
            String rtpmap = offered.rtpmap.get(payload);
            if (rtpmap == null) {
                rtpmap = payload.equals("0") ? "PCMU/8000" : payload.equals("8") ? "PCMA/8000"
                        : payload.equals("9") ? "G722/8000" : null;
            }
            if (rtpmap != null && supported.contains(rtpmap.split("/")[0].toUpperCase())) {
                accepted.add(new String[]{payload, rtpmap, offered.fmtp.get(payload)});
            }
        }
        return accepted;
    }

    /** The SDP with each candidate written at the end of the m-section its sdpMid names (once). */
    private static String withCandidates(String sdp, List<IceCandidate> candidates) {
        List<String> lines = Arrays.asList(sdp.split("\r?\n"));
        List<String> out = new ArrayList<>();
        int index = -1;
        String mid = null;
        for (int i = 0; i <= lines.size(); i++) {
            if (index >= 0 && (i == lines.size() || lines.get(i).startsWith("m="))) {
                for (IceCandidate candidate : candidates) {
                    boolean here = candidate.sdpMid != null ? candidate.sdpMid.equals(mid) : candidate.sdpMLineIndex == index;
                    if (here && !out.contains("a=" + candidate.sdp)) {
                        out.add("a=" + candidate.sdp);
                    }
                }
            }
            if (i == lines.size()) {
                break;
            }
            String line = lines.get(i);
            if (line.startsWith("m=")) {
                mid = String.valueOf(++index);
            } else if (line.startsWith("a=mid:")) {
                mid = line.substring(6);
            }
            out.add(line);
        }
        return String.join("\r\n", out) + "\r\n";
    }

    private static String randomText(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return text.toString();
    }

    private static String randomFingerprint() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            text.append(i == 0 ? "" : ":").append(String.format("%02X", RANDOM.nextInt(256)));
        }
        return text.toString();
    }

    /** One m-section of a parsed SDP. */
    private static class Section {
        final String kind;
        final int port;
        final String protocol;
        final List<String> payloads = new ArrayList<>();
        final Map<String, String> rtpmap = new HashMap<>();
        final Map<String, String> fmtp = new HashMap<>();
        String mid;
        String direction = "sendrecv";
        String streamId;
        String trackId;

        Section(String kind, int port, String protocol) {
            this.kind = kind;
            this.port = port;
            this.protocol = protocol;
        }
    }

    /** What this stand-in reads from an SDP text. */
    private static class Sdp {
        String ufrag;
        String fingerprint;
        final List<Section> sections = new ArrayList<>();
        final List<IceCandidate> candidates = new ArrayList<>();

        /** The parsed SDP, or null when it lacks an m-section, an ICE ufrag or a fingerprint. */
        static Sdp parse(String text) {
            Sdp sdp = new Sdp();
            Section current = null;
            List<Object[]> candidateLines = new ArrayList<>();
            try {
                for (String raw : text.split("\r?\n")) {
                    String line = raw.trim();
                    if (line.startsWith("m=")) {
                        String[] parts = line.substring(2).split(" ");
                        current = new Section(parts[0], Integer.parseInt(parts[1]), parts[2]);
                        current.payloads.addAll(Arrays.asList(parts).subList(3, parts.length));
                        current.mid = String.valueOf(sdp.sections.size());
                        sdp.sections.add(current);
                        continue;
                    }
                    if (!line.startsWith("a=")) {
                        continue;
                    }
                    int colon = line.indexOf(':');
                    String name = colon < 0 ? line.substring(2) : line.substring(2, colon);
                    String value = colon < 0 ? "" : line.substring(colon + 1);
                    int space = value.indexOf(' ');
                    if (name.equals("ice-ufrag") && sdp.ufrag == null) {
                        sdp.ufrag = value;
                    } else if (name.equals("fingerprint") && sdp.fingerprint == null) {
                        sdp.fingerprint = value.substring(space + 1);
                    } else if (current == null) {
                        continue;
                    } else if (name.equals("mid")) {
                        current.mid = value;
                    } else if (Arrays.asList("sendrecv", "sendonly", "recvonly", "inactive").contains(name)) {
                        current.direction = name;
                    } else if (name.equals("msid")) {
                        current.streamId = space < 0 ? value : value.substring(0, space);
                        current.trackId = space < 0 ? value : value.substring(space + 1);
                    } else if (name.equals("rtpmap") && space > 0) {
                        current.rtpmap.put(value.substring(0, space), value.substring(space + 1));
                    } else if (name.equals("fmtp") && space > 0) {
                        current.fmtp.put(value.substring(0, space), value.substring(space + 1));
                    } else if (name.equals("candidate")) {
                        candidateLines.add(new Object[]{current, line.substring(2)});
                    }
                }
            } catch (RuntimeException e) {
                return null;
            }
            if (sdp.sections.isEmpty() || sdp.ufrag == null || sdp.fingerprint == null) {
                return null;
            }
            for (Object[] candidate : candidateLines) {
                Section section = (Section) candidate[0];
                sdp.candidates.add(new IceCandidate(section.mid, sdp.sections.indexOf(section), (String) candidate[1]));
            }
            return sdp;
        }
    }
}
