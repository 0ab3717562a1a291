/*
 * Stand-in for a remote viewer of the camera (the viewer's app is not rebuilt): it sends the
 * device a view request (videoReq) over the cloud stand-in's device websocket; given the channel
 * config that the device answers with, it asks the KVS stand-in for the VIEWER
 * endpoint (AWS SDK), connects to the signalling channel with a presigned URL, makes a peer
 * connection on the org.webrtc stand-in (a talk-back audio track, a data channel, offer to receive
 * video), sends its SDP offer and ICE candidates, takes the master's answer and candidates, and
 * then sends data-channel commands and collects what the camera sends back (String for text,
 * byte[] for binary), and counts the frames of the camera's video. The org.webrtc stand-in connects peers only inside one JVM, so the viewer
 * runs in the camera app's process (tests, RunApp).
 */
package standin.kvs;

import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.services.kinesisvideo.AWSKinesisVideoClient;
import com.amazonaws.services.kinesisvideo.model.ChannelRole;
import com.amazonaws.services.kinesisvideo.model.GetSignalingChannelEndpointRequest;
import com.amazonaws.services.kinesisvideo.model.ResourceEndpointListItem;
import com.amazonaws.services.kinesisvideo.model.SingleMasterChannelEndpointConfiguration;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import standin.cloud.CloudStandIn;
import standin.cloud.CloudState;

public class KvsViewer implements PeerConnection.Observer {

    private static final SecureRandom RANDOM = new SecureRandom();
    public final String clientId;
    public final String from;
    /** The device's reply to the view request (with its channel config), once it came. */
    public volatile String reply;
    /** Why the viewer could not join, if it could not. */
    public volatile Exception error;
    /** What the camera sent on the data channels: String (text) or byte[] (binary), in order. */
    public final BlockingQueue<Object> received = new LinkedBlockingQueue<>();
    /** Frames of the camera's video received, and the last one's width x height. */
    public final AtomicInteger frames = new AtomicInteger();
    public volatile String frameSize;
    public volatile PeerConnection.PeerConnectionState state = PeerConnection.PeerConnectionState.NEW;
    private final List<IceCandidate> early = new ArrayList<>();
    private PeerConnectionFactory factory;
    private PeerConnection pc;
    private DataChannel channel;
    private WebSocketClient ws;
    private boolean answered;

    private KvsViewer(String clientId, String from) {
        this.clientId = clientId;
        this.from = from;
    }

    /**
     * A viewer's app asking to watch the device: sends it videoReq {from, clientId, trickleIce},
     * with the device's channel as the cloud grants it when withChannel (as for a smart display),
     * over the cloud's device websocket, then (on its own thread) joins the channel of the config
     * that the device answers with. Poll state (CONNECTED), reply and error.
     */
    public static KvsViewer request(CloudStandIn cloud, String deviceid, String from, boolean trickleIce,
                                    boolean withChannel) {
        KvsViewer viewer = new KvsViewer("viewer-" + Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE), from);
        Thread thread = new Thread(() -> {
            try {
                long since = System.currentTimeMillis();
                JsonObject req = new JsonObject();
                req.addProperty("from", from);
                req.addProperty("clientId", viewer.clientId);
                req.addProperty("trickleIce", trickleIce);
                if (withChannel) {
                    CloudState.Channel c = cloud.state().channel(cloud.state().devices.get(deviceid));
                    JsonObject credential = new JsonObject();
                    credential.addProperty("key", c.key);
                    credential.addProperty("secret", c.secret);
                    credential.addProperty("token", c.token);
                    credential.addProperty("expire", c.credentialExpire);
                    JsonObject channel = new JsonObject();
                    channel.addProperty("arn", c.arn);
                    channel.addProperty("region", c.region);
                    channel.addProperty("expire", c.expire);
                    channel.add("credential", credential);
                    req.add("channel", channel);
                }
                JsonObject params = new JsonObject();
                params.add("videoReq", req);
                viewer.reply = cloud.socket().sendUpdate(deviceid, params.toString(), 15000);
                if (viewer.reply == null) {
                    throw new IllegalStateException("device " + deviceid + " did not answer the view request");
                }
                viewer.join(cloud.kvs(), JsonParser.parseString(viewer.reply).getAsJsonObject().getAsJsonObject("config"), since);
            } catch (Exception e) {
                viewer.error = e;
                System.out.println("[kvs viewer] " + viewer.clientId + " " + e);
            }
        }, "kvs-viewer");
        thread.setDaemon(true);
        thread.start();
        return viewer;
    }

    /**
     * Joins the channel of config ({arn, region, credential: {key, secret, token}}) once its master
     * connection opened after since (the time the view request was sent), waiting up to 10 s.
     */
    private void join(KvsStandIn kvs, JsonObject config, long since) throws Exception {
        String arn = config.get("arn").getAsString();
        String region = config.get("region").getAsString();
        JsonObject c = config.getAsJsonObject("credential");
        BasicSessionCredentials credentials = new BasicSessionCredentials(c.get("key").getAsString(),
                c.get("secret").getAsString(), c.get("token").getAsString());
        AWSKinesisVideoClient client = new AWSKinesisVideoClient(credentials);
        client.setRegion(Region.getRegion(region));
        String wss = null;
        for (ResourceEndpointListItem e : client.getSignalingChannelEndpoint(new GetSignalingChannelEndpointRequest()
                .withChannelARN(arn).withSingleMasterChannelEndpointConfiguration(new SingleMasterChannelEndpointConfiguration()
                        .withProtocols("WSS", "HTTPS").withRole(ChannelRole.VIEWER))).getResourceEndpointList()) {
            if (e.getProtocol().equals("WSS")) {
                wss = e.getResourceEndpoint();
            }
        }
        for (long end = System.currentTimeMillis() + 10000; kvs.masterSince(arn) < since; Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the camera did not connect to " + arn + " as master");
            }
        }
        DefaultRequest<Void> request = new DefaultRequest<>("kinesisvideo");
        request.setEndpoint(URI.create(wss));
        request.setResourcePath("/");
        request.addParameter("X-Amz-ChannelARN", arn);
        request.addParameter("X-Amz-ClientId", clientId);
        AWS4Signer signer = new AWS4Signer();
        signer.setServiceName("kinesisvideo");
        signer.setRegionName(region);
        signer.presignRequest(request, credentials, new Date(System.currentTimeMillis() + 299000));
        StringBuilder url = new StringBuilder(wss).append("/?");
        for (Map.Entry<String, String> p : request.getParameters().entrySet()) {
            url.append(p.getKey()).append('=').append(URLEncoder.encode(p.getValue(), StandardCharsets.UTF_8)
                    .replace("+", "%20")).append('&');
        }
        open(URI.create(url.substring(0, url.length() - 1)));
    }

    private void open(URI signed) throws Exception {
        ws = new WebSocketClient(signed) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                offer();
            }

            @Override
            public void onMessage(String message) {
                signal(JsonParser.parseString(message).getAsJsonObject());
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception ex) {
                System.out.println("[kvs viewer] " + clientId + " signalling error " + ex);
            }
        };
        if (!ws.connectBlocking(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("signalling channel refused viewer " + clientId);
        }
    }

    /** The camera's stand-in engine is initialised by then (PeerConnectionFactory.initialize). */
    private void offer() {
        factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        pc = factory.createPeerConnection(new PeerConnection.RTCConfiguration(new ArrayList<>()), this);
        AudioTrack talk = factory.createAudioTrack("talk-" + clientId, factory.createAudioSource(new MediaConstraints()));
        pc.addTrack(talk, Collections.singletonList("viewer-" + clientId));
        channel = pc.createDataChannel("kvsDataChannel", new DataChannel.Init());
        channel.registerObserver(collector(channel));
        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        pc.createOffer(new Sdp() {
            @Override
            public void onCreateSuccess(SessionDescription offer) {
                pc.setLocalDescription(new Sdp(), offer);
                send("SDP_OFFER", "{\"type\":\"offer\",\"sdp\":" + quote(offer.description) + "}");
            }
        }, constraints);
    }

    private void signal(JsonObject event) {
        JsonObject payload = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(event.get("messagePayload")
                .getAsString().replace('+', '-').replace('/', '_')), StandardCharsets.UTF_8)).getAsJsonObject();
        String type = event.get("messageType").getAsString();
        synchronized (early) {
            if (type.equals("SDP_ANSWER")) {
                pc.setRemoteDescription(new Sdp(), new SessionDescription(SessionDescription.Type.ANSWER,
                        payload.get("sdp").getAsString()));
                answered = true;
                for (IceCandidate candidate : early) {
                    pc.addIceCandidate(candidate);
                }
            } else if (type.equals("ICE_CANDIDATE")) {
                IceCandidate candidate = new IceCandidate(payload.get("sdpMid").getAsString(),
                        payload.get("sdpMLineIndex").getAsInt(), payload.get("candidate").getAsString());
                if (answered) {
                    pc.addIceCandidate(candidate);
                } else {
                    early.add(candidate);
                }
            }
        }
    }

    private void send(String action, String payload) {
        JsonObject message = new JsonObject();
        message.addProperty("action", action);
        message.addProperty("recipientClientId", "");
        message.addProperty("messagePayload", Base64.getEncoder().encodeToString(payload.getBytes(StandardCharsets.UTF_8)));
        ws.send(message.toString());
    }

    /** Sends a text command on the viewer's data channel once it is open (up to 10 s). */
    public void send(String command) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; channel == null || channel.state() != DataChannel.State.OPEN; Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("data channel of " + clientId + " did not open");
            }
        }
        channel.send(new DataChannel.Buffer(ByteBuffer.wrap(command.getBytes(StandardCharsets.UTF_8)), false));
    }

    /** Leaves: closes the peer connection and the signalling connection. */
    public void leave() {
        if (pc != null) {
            pc.close();
            factory.dispose();
        }
        ws.close();
    }

    private DataChannel.Observer collector(DataChannel dataChannel) {
        return new DataChannel.Observer() {
            @Override
            public void onBufferedAmountChange(long previousAmount) {
            }

            @Override
            public void onStateChange() {
            }

            @Override
            public void onMessage(DataChannel.Buffer buffer) {
                byte[] bytes = new byte[buffer.data.remaining()];
                buffer.data.get(bytes);
                received.add(buffer.binary ? bytes : new String(bytes, StandardCharsets.UTF_8));
            }
        };
    }

    private static String quote(String text) {
        return new com.google.gson.JsonPrimitive(text).toString();
    }

    @Override
    public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
        state = newState;
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        send("ICE_CANDIDATE", "{\"candidate\":" + quote(candidate.sdp) + ",\"sdpMid\":" + quote(candidate.sdpMid)
                + ",\"sdpMLineIndex\":" + candidate.sdpMLineIndex + "}");
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
        dataChannel.registerObserver(collector(dataChannel));
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState newState) {
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {
    }

    @Override
    public void onAddStream(MediaStream stream) {
    }

    @Override
    public void onRemoveStream(MediaStream stream) {
    }

    @Override
    public void onRenegotiationNeeded() {
    }

    @Override
    public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        if (receiver.track() instanceof VideoTrack) {
            ((VideoTrack) receiver.track()).addSink(frame -> {
                frameSize = frame.getBuffer().getWidth() + "x" + frame.getBuffer().getHeight();
                frames.incrementAndGet();
            });
        }
    }

    /** An SDP observer that does nothing unless overridden. */
    private static class Sdp implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
        }

        @Override
        public void onSetFailure(String error) {
        }
    }
}
