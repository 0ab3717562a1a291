/*
 * Runs the camera side of one WebRTC session with a single viewer, as MASTER on Kinesis Video
 * Streams signaling. start looks up endpoints and ICE servers in the background, then builds the
 * peer connection and a signed WebSocket. SDP offers and ICE candidates from that socket flow into
 * onSdpOffer and onIceCandidate, and answers and local candidates go back the same way. Over data
 * channels the viewer queries, deletes and downloads stored motion events, images and MP4s,
 * requests live snapshots and toggles remote audio; bulk data goes out as tagged 1024-byte chunks.
 * Battery updates run only while connected, and stop tears everything down.
 */
package com.galrenex.ewelinkcamera.WebRtc;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.AudioManager;
import android.util.Base64;
import android.util.Log;

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.kinesisvideo.model.ChannelRole;
import com.amazonaws.services.kinesisvideo.model.ResourceEndpointListItem;
import com.amazonaws.services.kinesisvideosignaling.model.IceServer;
import com.galrenex.ewelinkcamera.Broadcast.BatteryBroadcast;
import com.galrenex.ewelinkcamera.Log.LogUtil;
import com.galrenex.ewelinkcamera.Model.IDevice;
import com.galrenex.ewelinkcamera.Model.User;
import com.galrenex.ewelinkcamera.Model.Viewer;
import com.galrenex.ewelinkcamera.Umeng.Analytical;
import com.galrenex.ewelinkcamera.Util.AppInfo;
import com.galrenex.ewelinkcamera.WebRtc.comand.CamereCammandHandlerFactory;
import com.galrenex.ewelinkcamera.WebRtc.model.Event;
import com.galrenex.ewelinkcamera.WebRtc.model.Message;
import com.galrenex.ewelinkcamera.WebRtc.observer.KinesisVideoPeerConnection;
import com.galrenex.ewelinkcamera.WebRtc.observer.KinesisVideoSdpObserver;
import com.galrenex.ewelinkcamera.WebRtc.sink.MediaStoreUtil;
import com.galrenex.ewelinkcamera.WebRtc.utils.AwsV4Signer;
import com.galrenex.ewelinkcamera.datalayer.MotionEventDb;
import com.galrenex.ewelinkcamera.datalayer.entity.MotionEvent;
import com.galrenex.ewelinkcamera.datalayer.entity.MotionShot;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;
import org.webrtc.RtpSender;
import org.webrtc.SessionDescription;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.YuvHelper;

/**
 * Each instance serves one Viewer. The mutable fields below are filled in along the start chain
 * and by the peer-connection callbacks, and stop clears the connection, socket and local channel.
 */
public class WebRtc {

    /**
     * Signaling socket, null until initKvsWs runs and again after stop. The local-candidate and
     * SDP-answer paths send on it without a null check, so they depend on initKvsWs having already
     * run.
     */
    public WebSocket kvsClient;


    public static final String OWNER_WEB = "OwnerWeb";
    public static final String OWNER_ECHO_SHOW = "OwnerEchoShow";
    /**
     * Close reason passed by stop together with code 3000; onClosed compares against both, so a
     * deliberate close is not reported as an interruption.
     */
    public static final String MANUAL_INTERRUPT = "ManualInterrupt";
    private static final String TAG = "WebRtc";

    /**
     * Created in createLocalPeerConnection from the factory held by _cameraViewHandler, then
     * disposed and nulled in stop. The offer, candidate and answer handlers check it for null and
     * do nothing when it is absent.
     */
    public PeerConnection localPeerConnection;
    private final Viewer.ConnectionCallback _connectionCallBack;
    /**
     * Latest local description, refreshed from the peer connection each time a local ICE candidate
     * is gathered. The non-trickle answer path sends this value after a one-second delay, falling
     * back to the fresh answer when no candidate has arrived yet.
     */
    private SessionDescription mLocalSdp;

    private final Context _context;
    private final Viewer _viewer;
    private final IDevice _device;

    private int mOriginalAudioMode;
    private boolean mOriginalSpeakerphoneOn;

    /**
     * Background lookup of signaling endpoints and ICE servers; start cancels any unfinished
     * earlier lookup before replacing it.
     */
    private UpdateSignalingChannelInfoTask _task;

    private final User _user;

    /**
     * First audio track of the viewer's stream, captured in onAddStream; TrackOnReq and
     * TrackOffReq enable or disable it, and both ignore the request while it is null.
     */
    private AudioTrack remoteAudioTrack;

    /**
     * Non-null exactly while registered; registerListener and unRegisterListener test it, so
     * repeated calls to either do nothing extra.
     */
    private BatteryBroadcast mBatteryReceiver;

    private final Gson gson = new Gson();

    /**
     * Last battery level taken from the broadcast. It stays 0 until a broadcast with a battery
     * field arrives, and it is what the local data channel sends as soon as it opens.
     */
    private int _batteryValue;
    private AudioManager mAudioManager;
    /**
     * Channel created by this side. Every reply to a viewer command is sent on it, even though the
     * commands arrive on the viewer-created channel handed to onDataChannel.
     */
    private DataChannel localDataChannel;
    private static final String LOCAL_MEDIA_STREAM_LABEL = "LocalMediaStream";
    private final WebrtcManager _cameraViewHandler;
    private RtpSender videoTrack;
    private RtpSender audioTrack;
    /**
     * Single snapshot sink, attached to the local video track for the whole life of the peer
     * connection; it stays idle until FETCH_SNAP_SHOT arms it.
     */
    VideoSinkQ vsq = new VideoSinkQ();
    /**
     * Video sink that turns one frame into a JPEG and pushes it over a data channel. setId arms it
     * with a request id and a channel. onFrame ignores frames while the id is null and disarms
     * itself after sending, so each FETCH_SNAP_SHOT yields at most one image, taken from the next
     * frame the sink receives.
     */
    class VideoSinkQ implements VideoSink {
        Integer id  = null;
        DataChannel dataChannel = null;
        public void setId(Integer id, DataChannel dataChannel) {
            this.id = id;
            this.dataChannel = dataChannel;
        }
        /**
         * Crops and scales the frame to the device's SD preview size, converts it to NV21,
         * compresses it to JPEG and sends it in the chunked packet format also used for stored
         * images and videos.
         */
        @Override
        public void onFrame(VideoFrame videoFrame) {
            // 这里是抓拍的回调，根据id来判断是否需要抓拍的这一帧
            if(id == null)
                return;
            // 抽帧
            final VideoFrame.Buffer buffer = videoFrame.getBuffer();
            // Aspect ratios are taken as floats, because integer division would round 16:9 and 4:3
            // alike to 1.
            float cameraRatio = ((float)buffer.getWidth()) / buffer.getHeight();
            int previewImageWidthSD = _device.getPreviewWidthSD();
            int previewImageHeightSD = _device.getPreviewHeightSD();
            float imageRatio = ((float) previewImageWidthSD) / previewImageHeightSD;
            // 裁剪画面
            int cropWidth = buffer.getWidth();
            int cropHeight = buffer.getHeight();

            // 如果图片比例大于摄像头的比例，则按摄像头的宽度进行缩放，反之按摄像头高度
            if(imageRatio > cameraRatio) cropHeight = (int)(buffer.getHeight() * (cameraRatio / imageRatio));
            else cropWidth = (int)(buffer.getWidth() * (imageRatio / cameraRatio));

            // Centre crop to the preview aspect ratio, then scale to the preview size. Example: a
            // 1280x720 frame (ratio 1.78) with a 640x480 preview (ratio 1.33) keeps the height and
            // narrows the width to 1280*1.33/1.78 = 960, so the crop starts at x=(1280-960)/2=160,
            // y=0 and is scaled to 640x480.
            VideoFrame.Buffer scaledBuffer = buffer.cropAndScale((buffer.getWidth() - cropWidth) / 2,
                                          (buffer.getHeight() - cropHeight) / 2,
                                          cropWidth, cropHeight,
                                          previewImageWidthSD, previewImageHeightSD);

            // VideoFrame buffers are reference counted, and the cropped buffer is no longer needed
            // once converted to I420, so it is released right away to avoid leaking native memory.
            VideoFrame.I420Buffer i420frame = scaledBuffer.toI420();
            scaledBuffer.release();
            int width = i420frame.getWidth();
            int height = i420frame.getHeight();
            // Chroma planes are half size, rounded up for odd dimensions: a 481-row frame has 241
            // chroma rows. minSize is the luma plane plus both chroma planes; for 640x480 that is
            // 307200 + 320*240*2 = 460800 bytes.
            int chromaHeight = (height + 1) / 2;
            int chromaWidth = (width + 1) / 2;
            int minSize = width * height + chromaWidth * chromaHeight * 2;

            int[] mStride = new int[3];
            mStride[0] = i420frame.getStrideY();
            mStride[1] = i420frame.getStrideU();
            mStride[2] = i420frame.getStrideV();
            ByteBuffer yPlane = i420frame.getDataY();
            ByteBuffer uPlane = i420frame.getDataU();
            ByteBuffer vPlane = i420frame.getDataV();

            ByteBuffer outByteBuf = ByteBuffer.allocateDirect(minSize);

            // The V and U planes are passed in each other's argument positions, so the NV12
            // conversion writes V before U in each interleaved pair, the byte order that NV21 uses
            // for the YuvImage below.
            YuvHelper.I420ToNV12(yPlane,
                    mStride[0],
                    vPlane,
                    mStride[2],
                    uPlane,
                    mStride[1],
                    outByteBuf, width, height);
            // 需要释放buffer，否则会导致native泄露
            i420frame.release();
            // Copied out with get(): a direct buffer need not have an accessible array.
            byte[] nv21 = new byte[minSize];
            outByteBuf.get(nv21);
            YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The full frame is compressed at quality 100, and the resulting JPEG bytes are what
            // gets chunked below.
            yuvImage.compressToJpeg(new Rect(0, 0, width, height), 100, stream);
            byte[] data = stream.toByteArray();

            // Number of packets for the JPEG is ceil(length/1024). Example: 2500 bytes gives 3,
            // that is two full 1024-byte chunks and a final 452-byte chunk. A length that is an
            // exact multiple of 1024 puts a full 1024 bytes in the final chunk.
            int pieces = Double.valueOf(Math.ceil((float)data.length/1024)).intValue();
            Log.i("WebRtc","图片size/apiece is " + data.length/1024 + " ceil is :" + pieces);
            // 拼一个11个字节的包：3个head，4个id，4个长度

            byte[] firstPackage = new byte[11];
            // Announce packet: three header bytes (first byte 3 on this path, against 2 for
            // FETCH_IMAGE and 1 for FETCH_VIDEO), then the request id and the total length as
            // 4-byte big-endian ints, big-endian being the default order of ByteBuffer.allocate.
            // Example: id 258 becomes the bytes 0,0,1,2.
            firstPackage[0] = 3;
            firstPackage[1] = 25;
            firstPackage[2] = 25;
            ByteBuffer buffer1 = ByteBuffer.allocate(4);
            buffer1.putInt(id);
            byte[] idbytes = buffer1.array();
            for(int i = 0; i < 4; i++) {
                firstPackage[i + 3] = idbytes[i];
                Log.i("WebRtc","id i is:" + idbytes[i]);
            }
            ByteBuffer buffer2 = ByteBuffer.allocate(4);
            buffer2.putInt(data.length);
            byte[] sizebytes = buffer2.array();
            for(int i = 0; i < 4; i++) firstPackage[i + 7] = sizebytes[i];
            Log.i("WebRtc","send 图片0x19 0x19 with size " + firstPackage.length);
            // The true flag sends this buffer as binary, unlike the JSON replies elsewhere, which
            // pass false.
            dataChannel.send(new DataChannel.Buffer(ByteBuffer.wrap(firstPackage), true));
            // 发送1024字节的文件片，头为24
            byte[] header = new byte[7];
            // Chunk header: the same first two bytes, third byte 24 for every full chunk, then the
            // id again. That makes 7 header bytes, so each full packet is 1031 bytes.
            header[0] = 3;
            header[1] = 25;
            header[2] = 24;
            ByteBuffer buffer3 = ByteBuffer.allocate(4);
            buffer3.putInt(id);
            byte[] idbytes2 = buffer3.array();
            for(int i = 0; i < 4; i++) {
                header[i + 3] = idbytes2[i];
            }
            // One packet array is reused: the header is copied in once, and only the 1024-byte
            // payload region is overwritten for each chunk.
            byte[] sending = new byte[7 + 1024];
            System.arraycopy(header, 0,sending, 0, header.length);
            // Sends every chunk except the last; chunk i covers data[i*1024] through
            // data[i*1024+1023].
            for(int i = 0; i < pieces -1; i++) {
                // 取1kb切片送出去
                System.arraycopy(data, i * 1024, sending, 7, 1024);
                dataChannel.send(new DataChannel.Buffer(ByteBuffer.wrap(sending), true));
            }
            // 最后一片，头为23
            int lastLen = data.length - (pieces -1) * 1024;
            // Final packet: third header byte 23, and a payload of whatever remains after pieces-1
            // full chunks. The packet is sized 7+lastLen rather than padded to 1031, so with 2500
            // bytes it is 459 bytes long.
            byte[] lasteheader = new byte[7];

            lasteheader[0] = 3;
            lasteheader[1] = 25;
            lasteheader[2] = 23;
            ByteBuffer buffer4 = ByteBuffer.allocate(4);
            buffer4.putInt(id);
            byte[] idbytes3 = buffer4.array();
            for(int i = 0; i < 4; i++) {
                lasteheader[i + 3] = idbytes3[i];
            }
            int lastLength = 7 + lastLen;
            byte[] lasting = new byte[lastLength];
            System.arraycopy(lasteheader, 0,lasting, 0, lasteheader.length);

            System.arraycopy(data, (pieces -1) * 1024, lasting, 7, lastLen);

            dataChannel.send(new DataChannel.Buffer(ByteBuffer.wrap(lasting), true));
            Log.i("WebRtc", "send 结束图片0x19 0x17 with size " + lastLength);
            // Disarms the sink, so later frames are skipped until the next FETCH_SNAP_SHOT.
            setId(null, null);
            Log.i("WebRtc", "send snapshot ends");
        }
    }

    /**
     * Only stores its collaborators; nothing connects until start is called.
     */
    public WebRtc(final Context context,
                  final Viewer viewer,
                  final User user,
                  final IDevice deviceInfo,
                  final WebrtcManager cameraViewHandler,
                  final Viewer.ConnectionCallback listener) {
        _context = context;
        _viewer = viewer;
        _device = deviceInfo;
        _user = user;
        _cameraViewHandler = cameraViewHandler;
        _connectionCallBack = listener;
    }

    /**
     * Entry point of a session. Builds session credentials from the viewer's key, secret and
     * token, then runs the signaling lookup as MASTER in the background. Every failure, whether
     * thrown here or reported by the task, goes through markerInterrupt and is reported under its
     * own analytics event name.
     */
    public void start() {
        marker("start viewing with :" + _viewer.toString());
        try {
            String channelArn = _viewer.getArn();
            String region = _viewer.getRegion();
            String accKey = _viewer.getKey();
            String secret = _viewer.getSecret();
            String token = _viewer.getToken();
            BasicSessionCredentials credentials = new BasicSessionCredentials(accKey, secret, token);
            // A lookup still pending from an earlier start is cancelled before the new one
            // replaces it.
            if (_task != null && !_task.isCancelled()) {
                _task.cancel(true);
                _task = null;
            }
            _task = new UpdateSignalingChannelInfoTask(new OnUpdateSignalingInfoListener() {
                @Override
                public void onSuccessUpdate(List<ResourceEndpointListItem> endpoints, List<IceServer> iceServerList) {
                    try {
                        marker("get signaling channel info success");
                        pushUmeng("RequestKvsSignalingInfoSuccess");
                        // The order is fixed: ICE servers, then the peer connection, then the
                        // WebSocket. Any offer arriving on the socket then already finds
                        // localPeerConnection set, since onSdpOffer drops offers while it is null.
                        List<PeerConnection.IceServer> peerIceServers = initIceServer(iceServerList);
                        createLocalPeerConnection(peerIceServers);
                        initKvsWs(endpoints);
                    } catch (Exception e) {
                        markerInterrupt("create peer connection error" + e);
                        pushUmeng("InitPeerConnectionError");
                    }
                }
                @Override
                public void onFailUpdate(String err) {
                    markerInterrupt("get signaling channel info fail" + err);
                    pushUmeng("RequestKvsSignalingInfoFail");
                }
            });
            marker("start get signaling channel info");
            pushUmeng("RequestKvsSignalingInfo");
            _task.execute(region, channelArn, credentials, ChannelRole.MASTER);
        } catch (Exception e) {
            markerInterrupt("fail to start get signaling channel info task " + e);
            pushUmeng("RequestKvsSignalingInfoError");
        }
    }

    /**
     * Tears down in a fixed order. The snapshot sink is removed first, because the video track
     * belongs to _cameraViewHandler and is not disposed here, so it would keep feeding onFrame.
     * The connection is then disposed and the socket closed with code 3000 and MANUAL_INTERRUPT,
     * which onClosed treats as deliberate. Each part is null-checked, so a second call does
     * nothing more.
     */
    public void stop() {
        if (localPeerConnection != null) {
            _cameraViewHandler.localVideoTrack.removeSink(vsq);
            localPeerConnection.dispose();
            localPeerConnection = null;
        }
        if (kvsClient != null) {
            kvsClient.close(3000, MANUAL_INTERRUPT);
            kvsClient = null;
        }
        // Dropping the local channel makes later battery callbacks and OPEN checks see null and
        // skip sending.
        localDataChannel = null;
    }

    /**
     * Builds the ICE server list: one STUN server for the viewer's region, always first, then one
     * TURN entry for each IceServer returned by the signaling lookup, each with its own username
     * and password. An empty input list yields just the STUN entry.
     */
    public List<PeerConnection.IceServer> initIceServer(List<IceServer> iceServerList) {
        LogUtil.i(TAG, "initIceServer region:" + _viewer.getRegion() + ",iceServerList:" + iceServerList);
        List<PeerConnection.IceServer> peerIceServers = new ArrayList<>();

        // Add the default STUN server
        peerIceServers.add(PeerConnection.IceServer.builder(String.format("stun:stun.kinesisvideo.%s.amazonaws.com%s:443", _viewer.getRegion(), _viewer.getRegion().contains("cn") ? ".cn" : "")).createIceServer());
        LogUtil.i(TAG, "peerIceServers ==== 1: " + peerIceServers.toString());

        // Create IceServers with the TURN servers
        if (iceServerList.size() > 0) {
            // Three parallel lists filled in the same order, so index i in each refers to the same
            // server.
            ArrayList<String> userNameList = new ArrayList<>(iceServerList.size());
            ArrayList<String> passwordList = new ArrayList<>(iceServerList.size());
            ArrayList<List<String>> urisList = new ArrayList<>();

            for (IceServer iceServer : iceServerList) {
                userNameList.add(iceServer.getUsername());
                passwordList.add(iceServer.getPassword());
                urisList.add(iceServer.getUris());
            }

            LogUtil.i(TAG, "urisList:" + urisList.toString());

            for (int i = 0; i < urisList.size(); i++) {
                String turnServer = urisList.get(i).toString();
                LogUtil.i(TAG, "turnServer:" + turnServer);

                // List.toString wraps the URIs in brackets; stripping them turns a one-element
                // list such as [turn:host:443] into the plain turn:host:443 that the builder
                // takes.
                PeerConnection.IceServer peerTurnServer = PeerConnection.IceServer.builder(turnServer.replace("[", "").replace("]", ""))
                        .setUsername(userNameList.get(i))
                        .setPassword(passwordList.get(i))
                        .createIceServer();
                LogUtil.i(TAG, "IceServer details (TURN) = " + peerTurnServer.toString());
                peerIceServers.add(peerTurnServer);
            }
        }
        marker("peerIceServers :" + peerIceServers.toString());
        return peerIceServers;
    }

    /**
     * Creates the peer connection from the shared factory, wires its callbacks, opens the local
     * data channel, then adds the camera's video and audio tracks and the snapshot sink. It must
     * run before initKvsWs, because the signaling handlers need the connection. The configuration
     * bundles all media on one transport, uses Unified Plan, keeps gathering candidates after the
     * first set, requires RTCP multiplexing and allows TCP candidates.
     */
    public void createLocalPeerConnection(List<PeerConnection.IceServer> iceServers) {
        PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(iceServers);
        configuration.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        configuration.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        configuration.keyType = PeerConnection.KeyType.ECDSA;
        configuration.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        configuration.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED;
        LogUtil.i(TAG, "OriginalAudioMode :" +mOriginalAudioMode+", OriginalSpeakerphoneOn:" +mOriginalSpeakerphoneOn);

        localPeerConnection = _cameraViewHandler.peerConnectionFactory.createPeerConnection(configuration, new KinesisVideoPeerConnection() {

            @Override
            public void onSignalingChange(PeerConnection.SignalingState signalingState) {
                marker("onSignalingChange state:" + signalingState);
            }

            // CONNECTED starts battery reporting and tells the callback the viewer is connected.
            // Every other state except NEW, including CONNECTING, DISCONNECTED, FAILED and CLOSED,
            // stops the battery receiver and reports a disconnection. With no callback supplied,
            // neither branch runs, so the battery receiver is never registered.
            @Override
            public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
                LogUtil.i(TAG, "onConnectionChange newState:" + newState);
                if (_connectionCallBack != null) {
                    LogUtil.i(TAG, "connectionCallBack not null");
                    if (newState.equals(PeerConnection.PeerConnectionState.CONNECTED)) {
                        registerListener();
                        _connectionCallBack.onConnection(_viewer);
                    } else if (!newState.equals(PeerConnection.PeerConnectionState.NEW)) {
                        unRegisterListener();
                        _connectionCallBack.onDisConnection(_viewer);
                    }
                }
                marker("onConnectionChange state:" + newState);
                pushUmeng("PeerConnection_" + newState);
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                marker("onIceConnectionChange state:" + iceConnectionState);
            }

            // Each locally gathered candidate refreshes mLocalSdp and is also forwarded to the
            // viewer as its own ICE_CANDIDATE message, whether or not trickle ICE is in use. An
            // exception raised while sending, for example while kvsClient is still null, is caught
            // and reported instead of propagating.
            @Override
            public void onIceCandidate(IceCandidate iceCandidate) {
                super.onIceCandidate(iceCandidate);
                try {
                    pushUmeng("ActiveLocalCandidate");
                    marker("Sending IceCandidate to remote peer " + iceCandidate.toString());
                    if (localPeerConnection != null) {
                        mLocalSdp = localPeerConnection.getLocalDescription();
                    }

                    Message message = createIceCandidateMessage(_viewer, iceCandidate);
                    // createIceCandidateMessage always sets this action, so the check passes for
                    // every message built here.
                    if (message.getAction().equalsIgnoreCase("ICE_CANDIDATE")) {
                        String candidate = gson.toJson(message);
                        kvsClient.send(candidate);
                        pushUmeng("AnswerCandidateSuccess");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    markerInterrupt("onIceCandidate exception:" + e);
                    pushUmeng("AnswerCandidateError");
                }
            }

            @Override
            public void onAddStream(MediaStream mediaStream) {
                super.onAddStream(mediaStream);
                LogUtil.i(TAG, "onAddStream stream:" + mediaStream.audioTracks);
                // Only the first remote audio track is kept; a stream without audio leaves the
                // field null.
                remoteAudioTrack = (mediaStream.audioTracks != null && mediaStream.audioTracks.size() >0)?mediaStream.audioTracks.get(0): null;
            }

            @Override
            public void onDataChannel(DataChannel dataChannel) {
                super.onDataChannel(dataChannel);
                LogUtil.i(TAG, "onDataChannel");
                dataChannel.registerObserver(new DataChannel.Observer() {
                    @Override
                    public void onBufferedAmountChange(long l) {
                        LogUtil.i(TAG, "onBufferedAmountChange: " + l );
                    }

                    @Override
                    public void onStateChange() {
                        LogUtil.i(TAG, "remoteDataChannel state: " + dataChannel.state());
                    }

                    // Handles plain-text commands: enabling or disabling the viewer's audio,
                    // OffLine as an explicit disconnect, and AppVersionReq. Unknown strings fall
                    // through the switch and are ignored.
                    public void stringMessage(String message) {
                        switch (message) {
                            case "TrackOnReq":
                                if (remoteAudioTrack != null)
                                    remoteAudioTrack.setEnabled(true);
                                break;
                            case "TrackOffReq":
                                if (remoteAudioTrack != null)
                                    remoteAudioTrack.setEnabled(false);
                                break;
                            case "OffLine":
                                // OffLine reports the disconnection at once, without waiting for a
                                // peer-state change, and also stops battery updates.
                                unRegisterListener();
                                _connectionCallBack.onDisConnection(_viewer);
                                break;
                            // Answers with a JSON object whose single AppVersionResp field holds
                            // the app's numeric version, sent as text on the local channel.
                            case "AppVersionReq":
                                LogUtil.i(TAG, "app query camera version:" + AppInfo.getVersionNameInt()  + " state is:" + localDataChannel.state());
                                JSONObject version_resp = new JSONObject();
                                try {
                                    version_resp.put("AppVersionResp", AppInfo.getVersionNameInt());
                                    localDataChannel.send(new DataChannel.Buffer(ByteBuffer.wrap(version_resp.toString().getBytes(Charset.defaultCharset())), false));
                                    LogUtil.i(TAG, "end send version");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                LogUtil.i(TAG, "end send version 2");
                                break;
                        }
                    }
                    // Dispatches on the command field. Any JSONException raised while reading
                    // fields or building replies is caught at the end and only logged, so a
                    // malformed request gets no reply and never reaches stringMessage. Commands
                    // not listed in the switch are ignored.
                    public void jsonMessage(JSONObject message) {
                        try {
                            String command = message.getString("command");
                            switch (command) {
                                // Deletes the MP4 file, then the linked MotionShot, then the
                                // MotionEvent row. The reply with error "0" is sent in every case,
                                // even when the id is not positive or no row matches, and it
                                // echoes requestid as read by getString.
                                case "DELETE_EVENT":
                                    Long motion_event_id = message.getLong("motion_event_id");
                                    int requestId = message.getInt("requestid");
                                    Log.i(TAG, "motion_event_id morgan send motion_event_id:" + motion_event_id);
                                    if(motion_event_id > 0) {
                                        MotionEvent motionEvent = MotionEventDb.getInstance(_context).motionEventDao().queryMotionEvent(motion_event_id);
                                        if(motionEvent != null) {
                                            if(motionEvent.mp4Path != null && !motionEvent.mp4Path.isEmpty()) {
                                                File file = MediaStoreUtil.getVideoFileInputStreamFile(_context, motionEvent.mp4Path);
                                                Log.i(TAG, "DELETE_EVENT mp4 :" + motionEvent.mp4Path + " " + file.delete() + " motion_event_id:" + motion_event_id);
                                            }
                                            // An imageid of 0 is skipped, so only events with a
                                            // linked shot touch the shot table.
                                            if(motionEvent.imageid != 0) {
                                                MotionShot motionShot1 = MotionEventDb.getInstance(_context).motionShotDao().queryMotionShot(motionEvent.imageid);
                                                MotionEventDb.getInstance(_context).motionShotDao().delete(motionShot1);
                                                Log.i(TAG, "DELETE_EVENT motion_event_id:" + motion_event_id + " delete shot");
                                            }
                                            MotionEventDb.getInstance(_context).motionEventDao().delete(motionEvent);
                                            Log.i(TAG, "DELETE_EVENT delete record send motion_event_id:" + motion_event_id);
                                        }
                                    }
                                    String reqId = message.getString("requestid");
                                    JSONObject delete_res = new JSONObject();
                                    delete_res.put("command", "delete_motion_res");
                                    delete_res.put("requestid", reqId);
                                    delete_res.put("error", "0");
                                    localDataChannel.send(new DataChannel.Buffer(ByteBuffer.wrap(delete_res.toString().getBytes(Charset.defaultCharset())), false));
                                    break;
                                // The reply body is built entirely by CamereCammandHandlerFactory
                                // from the request and sent unchanged.
                                case "FETCH_RECORD":
                                    JSONObject object = CamereCammandHandlerFactory.createFetchRecordRespon(message,_context);
                                    LogUtil.i(TAG,"morgan send " + object.toString());
                                    localDataChannel.send(new DataChannel.Buffer(ByteBuffer.wrap(object.toString().getBytes(Charset.defaultCharset())), false));

                                    break;
                                // Returns one entry per calendar day from startAt to endAt (epoch
                                // milliseconds sent as strings). Each entry holds that day's
                                // local-midnight timestamp and the number of motion events between
                                // 00:00:00 and 23:59:59. Nothing is sent when requestid is empty.
                                case "PLAY_FETCH_VIDEO_MARK":
                                    // 按照时间查事件
                                    reqId = message.getString("requestid");
                                    if(reqId != null && !reqId.isEmpty()) {
                                        JSONArray arrayStartEnd = new JSONArray();
                                        Long startAt = Long.valueOf(message.getString("startAt"));
                                        Long endAt = Long.valueOf(message.getString("endAt"));
                                        Calendar calStart = Calendar.getInstance();
                                        calStart.setTime(new Date(startAt));
                                        // Both bounds are moved to midnight of their day in the
                                        // device's default time zone, so the loop counts whole
                                        // days whatever the time of day in the request.
                                        calStart.set(calStart.get(Calendar.YEAR), calStart.get(Calendar.MONTH), calStart.get(Calendar.DATE), 0, 0, 0);
                                        Calendar calEnd = Calendar.getInstance();
                                        calEnd.setTime(new Date(endAt));
                                        calEnd.set(calEnd.get(Calendar.YEAR), calEnd.get(Calendar.MONTH), calEnd.get(Calendar.DATE), 0, 0, 0);
                                        Calendar calCurrent = Calendar.getInstance();
                                        calCurrent.setTime(calStart.getTime());
                                        calCurrent.set(calCurrent.get(Calendar.YEAR), calCurrent.get(Calendar.MONTH), calCurrent.get(Calendar.DATE), 0, 0, 0);
                                        // The formatter is used only for the log lines.
                                        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 HH时mm分ss秒");
                                        Log.i(TAG, "-----------查询 calCurrent start："+ format.format(calCurrent.getTime()));
                                        Log.i(TAG, " --------查询 calCurrent end："+ format.format(calEnd.getTime()));
                                        // The do-while always emits at least the start day, even
                                        // when endAt lies before startAt. Each pass records the
                                        // day's start, moves the cursor to 23:59:59 for the count,
                                        // then advances it to midnight of the next day, and the
                                        // loop stops once the cursor is after calEnd.
                                        do {
                                            JSONObject object1 = new JSONObject();
                                            object1.put("timeStamp", calCurrent.getTime().getTime());

                                            Long startTime = calCurrent.getTime().getTime();
                                            Log.i(TAG, "查询 calCurrent start："+ format.format(calCurrent.getTime()));
                                            calCurrent.set(calCurrent.get(Calendar.YEAR), calCurrent.get(Calendar.MONTH), calCurrent.get(Calendar.DATE), 23, 59, 59);
                                            Long endTime = calCurrent.getTime().getTime();
                                            int sum = MotionEventDb.getInstance(_context).motionEventDao().queryBetweenSum(startTime, endTime);
                                            Log.i(TAG, "查询 calCurrent end："+ format.format(calCurrent.getTime()));
                                            Log.i(TAG, "查询 " + calCurrent.get(Calendar.DATE) + " 号的事件量：" + sum);
                                            calCurrent.add(calCurrent.DATE,1);
                                            calCurrent.set(calCurrent.get(Calendar.YEAR), calCurrent.get(Calendar.MONTH), calCurrent.get(Calendar.DATE), 0, 0, 0);
                                            object1.put("videoNum", sum);
                                            arrayStartEnd.put(object1);
                                        } while (calCurrent.after(calEnd) == false);

                                        JSONObject timeStartEnd = new JSONObject();
                                        timeStartEnd.put("command", "querey_mark_res");
                                        timeStartEnd.put("requestid", reqId);
                                        timeStartEnd.put("error", 0);
                                        timeStartEnd.put("marks", arrayStartEnd);
                                        localDataChannel.send(new DataChannel.Buffer(ByteBuffer.wrap(timeStartEnd.toString().getBytes(Charset.defaultCharset())), false));
                                        Log.i(TAG, "morgan send " +  timeStartEnd.toString());
                                    }

                                    break;
                                // Pages motion events by passing from, last and num to
                                // queryBetweenLimit, and returns only events whose MP4 file still
                                // exists on the device. Events without a path or with a missing
                                // file are left out, so the array can hold fewer than num entries;
                                // a null result gives an empty motions array.
                                case "PLAY_FETCH_RECORD":
                                    Long from = Long.valueOf(message.getString("from"));
                                    Long last = Long.valueOf(message.getString("last"));
                                    Long num = Long.valueOf(message.getString("num"));
                                    reqId = message.getString("requestid");
                                    List<MotionEvent> ms = MotionEventDb.getInstance(_context).motionEventDao().queryBetweenLimit(from, last, num.intValue());
                                    JSONArray array = new JSONArray();

                                    JSONObject json = new JSONObject();
                                    json.put("command", "motion_res");
                                    json.put("requestid", reqId);

                                    if (ms != null) {
                                        for (int i = 0; i < ms.size(); i++) {
                                            // 只返回mp4文件存在的事件
                                            if(ms.get(i).mp4Path != null && !ms.get(i).mp4Path.isEmpty()) {
                                                File file = MediaStoreUtil.getVideoFileInputStreamFile(_context,ms.get(i).mp4Path);
                                                if(file.exists() == true) {
                                                    JSONObject data = new JSONObject();
                                                    // id, start and imageid are sent as strings, while
                                                    // end keeps the type it has on the event.
                                                    data.put("id", String.valueOf(ms.get(i).uid));


                                                    data.put("start", String.valueOf(ms.get(i).mStartTime));
                                                    data.put("end", ms.get(i).mEndTime);
                                                    data.put("imageid", String.valueOf(ms.get(i).imageid));
                                                    data.put("mp4Path", ms.get(i).mp4Path == null ? "" : ms.get(i).mp4Path);
                                                    array.put(data);
                                                }
                                            }
                                        }
                                    }
                                    json.put("motions", array);
                                    Log.i(TAG, "morgan send array" + json.toString());
                                    localDataChannel.send(new DataChannel.Buffer(ByteBuffer.wrap(json.toString().getBytes(Charset.defaultCharset())), false));
                                    break;
                                // Streams a stored MotionShot JPEG with the same announce,
                                // full-chunk and final-chunk packets as the snapshot sink, but
                                // with first header byte 2 and the id taken from requestid. When
                                // the id is not positive, or the shot is missing or empty, only a
                                // log line is written and the viewer gets no reply.
                                case "FETCH_IMAGE":
                                    String imageid = message.getString("imageid");
                                    Long image_id = Long.parseLong(imageid);
                                    int imageRequestId = message.getInt("requestid");
                                    if(image_id > 0) {
                                        MotionShot motionShot =  MotionEventDb.getInstance(_context).motionShotDao().queryMotionShot(image_id);

                                        if(motionShot != null && motionShot.image != null && motionShot.image.length > 0) {
                                            Log.i(TAG,"image id morgan send image size " + motionShot.image.length + " image id is:" + image_id);
                                            // The image length is checked above to be positive, so
                                            // pieces is at least 1 and the final chunk holds
                                            // between 1 and 1024 bytes. Example: exactly 1024
                                            // bytes gives pieces 1, no full-chunk loop passes, and
                                            // one final chunk of all 1024 bytes.
                                            int pieces = Double.valueOf(Math.ceil((float)motionShot.image.length/1024)).intValue();
                                            Log.i(TAG,"图片size/apiece is " + motionShot.image.length/1024 + " ceil is :" + pieces);

                                            // 拼一个11个字节的包：3个head，4个id，4个长度
                                            byte[] firstPackage = new byte[11];
                                            firstPackage[0] = 2;
                                            firstPackage[1] = 25;
                                            firstPackage[2] = 25;
                                            ByteBuffer buffer = ByteBuffer.allocate(4);
                                            buffer.putInt(imageRequestId);
                                            byte[] idbytes = buffer.array();
                                            for(int i = 0; i < 4; i++) {
                                                firstPackage[i + 3] = idbytes[i];
                                                Log.i(TAG,"id i is:" + idbytes[i]);
                                            }
                                            ByteBuffer buffer1 = ByteBuffer.allocate(4);
                                            buffer1.putInt(motionShot.image.length);
                                            byte[] sizebytes = buffer1.array();
                                            for(int i = 0; i < 4; i++) firstPackage[i + 7] = sizebytes[i];

                                            Log.i(TAG,"send 图片0x19 0x19 with size " + firstPackage.length);
                                            localDataChannel.send(new DataChannel.Buffer(ByteBuffer.wrap(firstPackage), true));

                                            // 发送1024字节的文件片，头为24
                                            byte[] header = new byte[7];
                                            header[0] = 2;
                                            header[1] = 25;
                                            header[2] = 24;
                                            ByteBuffer buffer3 = ByteBuffer.allocate(4);
                                            buffer3.putInt(imageRequestId);
                                            byte[] idbytes2 = buffer3.array();
                                            for(int i = 0; i < 4; i++) {
                                                header[i + 3] = idbytes2[i];
                                            }
                                            byte[] sending = new byte[7 + 1024];
                                            System.arraycopy(header, 0,sending, 0, header.length);
                                            for(int i = 0; i < pieces -1; i++) {
                                                // 取1kb切片送出去
                                                System.arraycopy(motionShot.image, i * 1024, sending, 7, 1024);
                                                localDataChannel.send(new DataChannel.Buffer(ByteBuffer.wrap(sending), true));
                                            }
                                            // 最后一片，头为23
                                            int lastLen = motionShot.image.length - (pieces -1) * 1024;
                                            byte[] lasteheader = new byte[7];

                                            lasteheader[0] = 2;
                                            lasteheader[1] = 25;
                                            lasteheader[2] = 23;
                                            ByteBuffer buffer4 = ByteBuffer.allocate(4);
                                            buffer4.putInt(imageRequestId);
                                            byte[] idbytes3 = buffer4.array();
                                            for(int i = 0; i < 4; i++) {
                                                lasteheader[i + 3] = idbytes3[i];
                                            }
                                            int lastLength = 7 + lastLen;
                                            byte[] lasting = new byte[lastLength];
                                            System.arraycopy(lasteheader, 0,lasting, 0, lasteheader.length);

                                            System.arraycopy(motionShot.image, (pieces -1) * 1024, lasting, 7, lastLen);

                                            localDataChannel.send(new DataChannel.Buffer(ByteBuffer.wrap(lasting), true));
                                            Log.i(TAG, "send 结束图片0x19 0x17 with size " + lastLength);
                                        } else {
                                            Log.i(TAG, "motion_event_id morgan file dont exist");
                                        }
                                    } else {
                                        if(image_id == null) Log.i(TAG, "image id is null");
                                        else Log.i(TAG, "image byte is  empty");
                                        Log.i(TAG, "motion_event_id morgan send 图片");
                                    }
                                    break;
                                // Reports the device's current motion-detection setting under
                                // motion_detect, echoing requestid.
                                case "MOTION_SWITCH_QUERY":
                                    String switchReqId = message.getString("requestid");
                                    JSONObject motionSwitchResp = new JSONObject();
                                    motionSwitchResp.put("command", "query_motion_switch_res");
                                    motionSwitchResp.put("requestid", switchReqId);
                                    motionSwitchResp.put("motion_detect", _device.getMotionDetect());
                                    localDataChannel.send(new DataChannel.Buffer(ByteBuffer.wrap(motionSwitchResp.toString().getBytes(Charset.defaultCharset())), false));
                                    break;
                                // Streams the event's MP4 from disk with first header byte 1,
                                // reading 1024 bytes at a time rather than loading the whole file.
                                // Missing events, empty paths and absent files are only logged,
                                // and no packet is sent for them.
                                case "FETCH_VIDEO":
                                    // 发送mp4
                                    Long video_event_id = message.getLong("motion_event_id");
                                    int videoRequestId = message.getInt("requestid");

                                    Log.i(TAG, "motion_event_id morgan send motion_event_id:" + video_event_id);
                                    if(video_event_id > 0) {
                                        MotionEvent motionEvent = MotionEventDb.getInstance(_context).motionEventDao().queryMotionEvent(video_event_id);
                                        if(motionEvent != null && motionEvent.mp4Path != null && !motionEvent.mp4Path.isEmpty()) {
                                            File file = MediaStoreUtil.getVideoFileInputStreamFile(_context,motionEvent.mp4Path);
                                            if(file.exists() == true) {
                                                final long sending_size = 1024;
                                                // The size is narrowed to int to fit the 4-byte
                                                // length field. Example: a 3000-byte file gives
                                                // pieces 3, two full 1024-byte chunks, and a final
                                                // 952-byte chunk.
                                                int fileSize = (int) file.length();
                                                Log.i(TAG,"motion_event_id morgan send size " + fileSize +" path is:" + motionEvent.mp4Path);
                                                int pieces = Double.valueOf(Math.ceil((float)fileSize/sending_size)).intValue();
                                                Log.i(TAG,"size/apiece is " + fileSize/sending_size + " ceil is :" + pieces);
                                                FileInputStream fis = null;
                                                try {
                                                    byte[] firstPackage = new byte[11];
                                                    firstPackage[0] = 1;
                                                    firstPackage[1] = 25;
                                                    firstPackage[2] = 25;

                                                    ByteBuffer buffer = ByteBuffer.allocate(4);
                                                    buffer.putInt(videoRequestId);
                                                    byte[] idbytes = buffer.array();
                                                    for(int i = 0; i < 4; i++) {
                                                        firstPackage[i + 3] = idbytes[i];
                                                        Log.i(TAG,"id i is:" + idbytes[i]);
                                                    }
                                                    ByteBuffer buffer1 = ByteBuffer.allocate(4);
                                                    buffer1.putInt(fileSize);
                                                    byte[] sizebytes = buffer1.array();
                                                    for(int i = 0; i < 4; i++) {
                                                        firstPackage[i + 7] = sizebytes[i];
                                                        Log.i(TAG,"size i is:" + sizebytes[i]);
                                                    }
                                                    Log.i(TAG,"send 0x19 0x19 with size " + firstPackage.length);
                                                    localDataChannel.send(new DataChannel.Buffer(ByteBuffer.wrap(firstPackage), true));

                                                    // The stream is opened only after the announce
                                                    // packet has gone out, and the finally block below
                                                    // closes it on every path.
                                                    fis = new FileInputStream(file);

                                                    byte[] header = new byte[7];
                                                    header[0] = 1;
                                                    header[1] = 25;
                                                    header[2] = 24;
                                                    ByteBuffer buffer3 = ByteBuffer.allocate(4);
                                                    buffer3.putInt(videoRequestId);
                                                    byte[] idbytes2 = buffer3.array();
                                                    for(int i = 0; i < 4; i++) {
                                                        header[i + 3] = idbytes2[i];
                                                        Log.i(TAG,"id i is:" + idbytes2[i]);
                                                    }
                                                    byte[]buff = new byte[1024];
                                                    byte[] sending = new byte[7 + buff.length];
                                                    System.arraycopy(header, 0,sending, 0, header.length);
                                                    for(int i = 0; i < pieces -1; i++) {
                                                        // 读满1024字节
                                                        int offset = 0;
                                                        // FileInputStream.read may return fewer bytes than
                                                        // requested, so reading repeats until the 1024-byte
                                                        // buffer is full; the final chunk below is read the
                                                        // same way.
                                                        do {
                                                            offset += fis.read(buff, offset, (int) (sending_size - offset));
                                                        } while (offset != sending_size);

                                                        Log.i(TAG,"send pieces:" + i);
                                                        Log.i(TAG,"send pieces:");
                                                        System.arraycopy(buff, 0, sending, 7, buff.length);
                                                        localDataChannel.send(new DataChannel.Buffer(ByteBuffer.wrap(sending), true));
                                                    }
                                                    // 结束包：头为23，后接剩余数据
                                                    byte[] lasteheader = new byte[7];

                                                    lasteheader[0] = 1;
                                                    lasteheader[1] = 25;
                                                    lasteheader[2] = 23;
                                                    ByteBuffer buffer4 = ByteBuffer.allocate(4);
                                                    buffer4.putInt(videoRequestId);
                                                    byte[] idbytes3 = buffer4.array();
                                                    for(int i = 0; i < 4; i++) {
                                                        lasteheader[i + 3] = idbytes3[i];
                                                        Log.i(TAG,"id i is:" + idbytes3[i]);
                                                    }
                                                    // The bytes left after pieces-1 full chunks are read
                                                    // into a buffer of exactly that size, so the final
                                                    // packet carries no padding.
                                                    int lastLen = fileSize - (pieces -1) * 1024;

                                                    byte[]lastbuff = new byte[lastLen];
                                                    int lastOffset = 0;
                                                    do {
                                                        lastOffset += fis.read(lastbuff, lastOffset, (int) (lastLen - lastOffset));
                                                    } while (lastOffset != lastLen);
                                                    byte[]lastPackage = new byte[lastLen + 7];
                                                    System.arraycopy(lasteheader, 0,lastPackage, 0, lasteheader.length);
                                                    System.arraycopy(lastbuff, 0, lastPackage, 7, lastbuff.length);

                                                    Log.i(TAG,"send last pieces:" + lastLen);
                                                    localDataChannel.send(new DataChannel.Buffer(ByteBuffer.wrap(lastPackage), true));
                                                } catch (FileNotFoundException e) {
                                                    e.printStackTrace();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                } finally {
                                                    if (fis != null) try { fis.close(); } catch (IOException e) { e.printStackTrace(); }
                                                }
                                            } else {
                                                Log.i(TAG, "motion_event_id morgan file dont exist");
                                            }
                                        } else {
                                            if(motionEvent == null)  Log.i(TAG, "motion_event_id morgan event ==null");
                                            else Log.i(TAG, "motion_event_id morgan event ,mp4 path is empty");
                                        }
                                        Log.i(TAG, "motion_event_id morgan send mp4");
                                    }
                                    break;
                                // Arms the snapshot sink with the request id and the local
                                // channel; the JPEG is sent later from onFrame, not here. A second
                                // request before a frame arrives replaces the first id.
                                case "FETCH_SNAP_SHOT":
                                    LogUtil.i(TAG, "on webrtc message WebrtcDataProcessor.COMMAND_SNAPT_SHOT");
                                    try {
                                        Integer id = message.getInt("requestid");
                                        vsq.setId(id, localDataChannel);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                            }
                        } catch (JSONException e) {
                            LogUtil.i(TAG, "webrtc onMessage JSONException:" + e.getMessage());
                            e.printStackTrace();
                        }
                    }

                    // Decodes the bytes as text in the default charset and tries it as JSON first.
                    // Only a parse failure in the JSONObject constructor falls back to
                    // stringMessage, because jsonMessage catches its own JSONExceptions.
                    @Override
                    public void onMessage(DataChannel.Buffer buffer) {
                        ((AudioManager)_context.getSystemService(Context.AUDIO_SERVICE)).isMicrophoneMute();
                        byte[] bytes;
                        // When the buffer has no accessible backing array, its remaining bytes are
                        // copied out instead.
                        if (buffer.data.hasArray()) {
                            bytes = buffer.data.array();
                        } else {
                            bytes = new byte[buffer.data.remaining()];
                            buffer.data.get(bytes);
                        }
                        String message = new String(bytes, Charset.defaultCharset());
                        LogUtil.i(TAG, "webrtc onMessage message:" + message);
                        LogUtil.di(TAG, "onMessage isMicrophoneMute:" +((AudioManager)_context.getSystemService(Context.AUDIO_SERVICE)).isMicrophoneMute());
                        LogUtil.di(TAG, "onMessage isMicrophoneMute hash:" +((AudioManager)_context.getSystemService(Context.AUDIO_SERVICE)).hashCode());

                        try {
                            JSONObject messageObj = new JSONObject(message);
                            jsonMessage(messageObj);
                        } catch (JSONException e) {
                            stringMessage(message);
                        }
                    }
                });
            }
        });

        // Stats are requested once, right after the connection is created, and are only logged.
        localPeerConnection.getStats(new RTCStatsCollectorCallback() {

            @Override
            public void onStatsDelivered(RTCStatsReport rtcStatsReport) {
                for (Map.Entry<String, RTCStats> entry : rtcStatsReport.getStatsMap().entrySet()) {
                    Log.d(TAG, "localPeerConnection Stats: " + entry.getKey() + " ," + entry.getValue());
                }
            }
        });
        // Initiate the Data Channel
        addDataChannelToLocalPeer();

        // Tracks go into a local stream first so both RtpSenders carry the same stream id. Video
        // is added before audio, and each addTrack takes index 0 of the matching track list.
        MediaStream mediaStream = _cameraViewHandler.peerConnectionFactory.createLocalMediaStream(LOCAL_MEDIA_STREAM_LABEL);
        if (!mediaStream.addTrack(_cameraViewHandler.localVideoTrack)) {
            LogUtil.i(TAG, "Add video track failed");
        }
        LogUtil.i(TAG, "mediaStream.videoTracks size:" + mediaStream.videoTracks.size());
        videoTrack = localPeerConnection.addTrack(mediaStream.videoTracks.get(0), Collections.singletonList(mediaStream.getId()));


        if (!mediaStream.addTrack(_cameraViewHandler.localAudioTrack)) {
            LogUtil.i(TAG, "Add audio track failed");
        }
        LogUtil.i(TAG, "mediaStream.audioTracks size:" + mediaStream.audioTracks.size());
        audioTrack = localPeerConnection.addTrack(mediaStream.audioTracks.get(0), Collections.singletonList(mediaStream.getId()));

        // The snapshot sink is attached last and removed in stop; it stays idle until
        // FETCH_SNAP_SHOT.
        _cameraViewHandler.localVideoTrack.addSink(vsq);

    }

    /**
     * Creates this side's data channel with default init settings, labelled with the viewer's
     * client id. Its observer only logs incoming messages; the channel's job is to carry replies.
     * When it turns OPEN it pushes the current battery level, so the viewer gets a reading before
     * the next battery broadcast.
     */
    private void addDataChannelToLocalPeer() {
        Log.d(TAG, "Data channel addDataChannelToLocalPeer");

        localDataChannel = localPeerConnection.createDataChannel("data-channel-of-" + _viewer.getClientId(), new DataChannel.Init());

        localDataChannel.registerObserver(new DataChannel.Observer() {

            @Override
            public void onBufferedAmountChange(long l) {
                LogUtil.di(TAG, "Local Data Channel onBufferedAmountChange called with amount " + l);
            }

            @Override
            public void onStateChange() {
                LogUtil.di(TAG, "Local Data Channel onStateChange: state: " + localDataChannel.state().toString());
                // onStateChange fires for every transition, so the state is checked and only OPEN
                // sends the battery message.
                if (localDataChannel != null
                        && localDataChannel.state() == DataChannel.State.OPEN) {
                    JSONObject JsonMessage = new JSONObject();
                    LogUtil.di(TAG, "registerListener get _batteryValue :" + _batteryValue);
                    try {
                        JsonMessage.put("BatteryValueUpdate", _batteryValue);
                        localDataChannel.send(new DataChannel.Buffer(ByteBuffer.wrap(JsonMessage.toString().getBytes(Charset.defaultCharset())), false));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onMessage(DataChannel.Buffer buffer) {
                byte[] bytes;
                if (buffer.data.hasArray()) {
                    bytes = buffer.data.array();
                } else {
                    bytes = new byte[buffer.data.remaining()];
                    buffer.data.get(bytes);
                }
                String message = new String(bytes, Charset.defaultCharset());
                LogUtil.di(TAG, "Local Data Channel onMessage message:" + message);
            }
        });
    }

    /**
     * Opens the signed KVS signaling web socket on the WSS endpoint and dispatches
     * the SDP offers and ICE candidates it receives.
     */
    public void initKvsWs(List<ResourceEndpointListItem> endpoints) {
        // Of the returned endpoints only a WSS one is used, and when several are WSS the last
        // wins. The channel ARN is appended as the X-Amz-ChannelARN query parameter, and the
        // resulting URI is SigV4-signed with the viewer's session credentials before the socket is
        // opened.
        String endPoint = null;
        BasicSessionCredentials credentials = new BasicSessionCredentials(_viewer.getKey(), _viewer.getSecret(), _viewer.getToken());

        for (ResourceEndpointListItem endpoint : endpoints) {
            LogUtil.i(TAG, "endpoint:" + endpoint.getResourceEndpoint());
            if (endpoint.getProtocol().equals("WSS")) {
                endPoint = endpoint.getResourceEndpoint();
            }
        }
        String masterEndpoint = endPoint + "?" + "X-Amz-ChannelARN" + "=" + _viewer.getArn();
        LogUtil.i(TAG, "masterEndpoint:" + masterEndpoint);

        URI signedUri = AwsV4Signer.getSignedUri(masterEndpoint, endPoint, _viewer.getRegion(), credentials);

        marker("init kvs web socket host :" + signedUri.toString());
        pushUmeng("CreateKvsWebSocket");

        try {
            String signalServerUrl = URLDecoder.decode(signedUri.toString(), "UTF-8");

            // A 60-second ping interval keeps the idle signaling socket alive and lets OkHttp
            // notice a dead connection through onFailure.
            OkHttpClient okHttpClient = new OkHttpClient.Builder().pingInterval(60, TimeUnit.SECONDS).build();

            Request request = new Request.Builder().url(signalServerUrl).build();
            kvsClient = okHttpClient.newWebSocket(request, new WebSocketListener() {
                @Override
                public void onOpen(WebSocket webSocket, Response response) {
                    super.onOpen(webSocket, response);
                    marker("kvs web socket client status:open");
                    pushUmeng("CreateKvsWebSocketSuccess");
                }

                @Override
                public void onMessage(WebSocket webSocket, String text) {
                    super.onMessage(webSocket, text);
                    // Only frames containing messagePayload are parsed; anything else is logged as
                    // invalid. SDP_OFFER and ICE_CANDIDATE are the only types acted on. The base64
                    // payload is decoded here just for logging, while onSdpOffer and
                    // onIceCandidate parse the event themselves.
                    if (!text.isEmpty() && text.contains("messagePayload")) {
                        Event event = gson.fromJson(text, Event.class);
                        marker("kvs ws get message type :" + event.getMessageType());

                        if (event.getMessageType() != null && !event.getMessagePayload().isEmpty()) {
                            if (event.getMessageType().equalsIgnoreCase("SDP_OFFER")) {
                                pushUmeng("ReceiveOffer");
                                LogUtil.i("WebRtc", "Offer received: SenderClientId=" + event.getSenderClientId());
                                byte[] base64Decoded = Base64.decode(event.getMessagePayload(), Base64.DEFAULT);
                                LogUtil.i("WebRtc", new String(base64Decoded));
                                onSdpOffer(event);
                            }
                            if (event.getMessageType().equalsIgnoreCase("ICE_CANDIDATE")) {
                                pushUmeng("ReceiveCandidate");
                                byte[] base64Decoded = Base64.decode(event.getMessagePayload(), Base64.DEFAULT);
                                LogUtil.i("WebRtc", new String(base64Decoded));
                                onIceCandidate(event);
                            }
                        }
                    } else {
                        marker("kvs ws get message invalid :" + text);
                    }
                }

                @Override
                public void onClosed(WebSocket webSocket, int code, String reason) {
                    LogUtil.i(TAG, "onClosed code:" + code + ",reason:" + reason);
                    super.onClosed(webSocket, code, reason);
                    // Closes started by stop use code 3000 with MANUAL_INTERRUPT and are not
                    // reported; a close is reported only when the code is not 3000 and the reason
                    // also differs.
                    if (code != 3000 && !reason.equals(MANUAL_INTERRUPT)) {
                        markerInterrupt("kvs web socket client status:close reason:" + reason + ",code :" + code);
                        pushUmeng("KvsWebSocketOnClose");
                    }
                }

                @Override
                public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                    super.onFailure(webSocket, t, response);
                    LogUtil.i(TAG, "onFailure t:" + t);
                    // A failure is reported only when both the throwable and an HTTP response
                    // exist; a failure with no response, such as a dropped connection, is only
                    // logged.
                    if (t != null && response != null) {
                        markerInterrupt("kvs web socket client status:failure exception:" + t + ", message:" + response.toString());
                        pushUmeng("CreateKvsWebSocketFail");
                    }
                }
            });

        } catch (Exception e) {
            markerInterrupt("init kvs web socket client exception :" + e);
            pushUmeng("CreateKvsWebSocketFail");
        }

    }

    /**
     * Builds the candidate JSON by string concatenation with the fields candidate, sdpMid and
     * sdpMLineIndex. It is then base64-encoded URL-safe, without line breaks and without =
     * padding. Example: sdpMid "0" and index 0 give
     * {"candidate":"<sdp>","sdpMid":"0","sdpMLineIndex":0} before encoding. The message is
     * addressed to the viewer's client id.
     */
    private Message createIceCandidateMessage(Viewer viewer, IceCandidate iceCandidate) {
        String sdpMid = iceCandidate.sdpMid;
        int sdpMLineIndex = iceCandidate.sdpMLineIndex;
        String sdp = iceCandidate.sdp;

        String canString = "{\"candidate\":\"" + sdp + "\",\"sdpMid\":\"" + sdpMid + "\",\"sdpMLineIndex\":" + sdpMLineIndex + "}";
        byte[] bytes = canString.getBytes();
        canString = new String(Base64.encode(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));

        return new Message("ICE_CANDIDATE", viewer.getClientId(), "", canString);
    }

    /**
     * Provides the camera's answer to the viewer when using WebRTC to handshake with a viewer
     */
    private void createSdpAnswer() {
        // A chain of three asynchronous steps: createAnswer, then setLocalDescription with that
        // answer, then sending it as SDP_ANSWER over kvsClient. Each step runs in the success
        // callback of the one before, and each failure ends the session marker with its own event
        // name. Nothing happens when localPeerConnection is null.
        try {
            if (localPeerConnection != null) {
                marker("client id correct, create local sdp");
                pushUmeng("CreateSdpAnswer");
                localPeerConnection.createAnswer(new KinesisVideoSdpObserver() {
                    @Override
                    public void onCreateSuccess(SessionDescription sessionDescription) {
                        super.onCreateSuccess(sessionDescription);
                        marker("create sdp answer success");
                        pushUmeng("CreateSdpAnswerSuccess");
                        if (localPeerConnection != null) {
                            try {
                                localPeerConnection.setLocalDescription(new KinesisVideoSdpObserver() {
                                    @Override
                                    public void onSetSuccess() {
                                        super.onSetSuccess();

                                        marker("setLocalDescription success");
                                        pushUmeng("SetLocalSdpSuccess");
                                        try {
                                            // With trickle ICE the answer goes out at once and
                                            // candidates follow one by one from onIceCandidate.
                                            // Without it, sending waits one second so that
                                            // mLocalSdp, refreshed as candidates are gathered, can
                                            // be sent in its place; if no candidate has arrived,
                                            // the answer itself is sent.
                                            if (_viewer.getTrickleIce() == 1) {
                                                LogUtil.i("KinesisVideoSdpObserver", "send sdp answer & trickleIce");
                                                Message message = Message.createAnswerMessage(sessionDescription, true, _viewer.getClientId());
                                                if (message.getAction().equalsIgnoreCase("SDP_ANSWER")) {
                                                    LogUtil.i("KinesisVideoSdpObserver", "Answer sent " + new String(Base64.decode(message.getMessagePayload().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING)));
                                                    String sdpAnswerString = gson.toJson(message);
                                                    kvsClient.send(sdpAnswerString);
                                                    marker("trickleIce, send local sdp info to viewer");
                                                    pushUmeng("AnswerOfferSuccess");
                                                }
                                            } else {
                                                LogUtil.i("KinesisVideoSdpObserver", "send sdp answer 1sec later");
                                                TimerTask timerTask = new TimerTask() {
                                                    @Override
                                                    public void run() {
                                                        if (mLocalSdp == null) {
                                                            mLocalSdp = sessionDescription;
                                                            LogUtil.i("KinesisVideoSdpObserver", "createSdpAnswer mLocalSdp == null:" + mLocalSdp.description);
                                                        }
                                                        LogUtil.i("KinesisVideoSdpObserver", "createSdpAnswer LocalSdp send:" + mLocalSdp.description);
                                                        Message message = Message.createAnswerMessage(mLocalSdp, true, _viewer.getClientId());
                                                        if (message.getAction().equalsIgnoreCase("SDP_ANSWER")) {
                                                            LogUtil.i("KinesisVideoSdpObserver", "Answer sent " + new String(Base64.decode(message.getMessagePayload().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING)));
                                                            String sdpAnswerString = gson.toJson(message);
                                                            kvsClient.send(sdpAnswerString);
                                                            pushUmeng("AnswerOfferSuccess");
                                                            marker("no trickleIce, send local sdp info to viewer");
                                                        }
                                                    }
                                                };
                                                // A new Timer is created for each answer and runs
                                                // the task once after 1000 ms on its own background
                                                // thread.
                                                Timer timer = new Timer();
                                                timer.schedule(timerTask, 1000);
                                            }

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            pushUmeng("AnswerOfferError");
                                            markerInterrupt("answer local sdp error :" + e);
                                        }
                                    }

                                    @Override
                                    public void onSetFailure(String s) {
                                        super.onSetFailure(s);
                                        markerInterrupt("setLocalDescription fail :" + s);
                                        pushUmeng("SetLocalSdpFail");
                                    }
                                }, sessionDescription);
                            } catch (Exception e) {
                                pushUmeng("SetLocalSdpError");
                                markerInterrupt("setLocalDescription error :" + e);
                            }
                        }
                    }

                    @Override
                    public void onCreateFailure(String s) {
                        super.onCreateFailure(s);
                        pushUmeng("CreateSdpAnswerFail");
                        markerInterrupt("create sdp answer fail:" + s);
                    }
                }, new MediaConstraints());
            }
        } catch (Exception e) {
            e.printStackTrace();
            pushUmeng("CreateSdpAnswerError");
            LogUtil.i(TAG, "createSdpAnswer exception :" + e.getMessage());
        }
    }

    /**
     * Handler for the SDP offer. Sets the offer as the remote description and, when the sender's client ID
     * matches this viewer, creates and sends the SDP answer.
     *
     * @param offerEvent the received SDP offer event
     */
    public void onSdpOffer(Event offerEvent) {
        pushUmeng("StartHandleOffer");
        marker("get remote sdp offer,start handle");
        try {
            String sdpString = Event.parseOfferEvent(offerEvent);
            // For Alexa viewers without trickle ICE, every occurrence of H264 in the offer text is
            // replaced with VP8 before the offer is applied.
            if((_viewer.getTrickleIce() == 0) && _viewer.getSource().equals("alexa")) {
                sdpString = sdpString.replace("H264","VP8");
                LogUtil.i(TAG,"echo show replace sdp info:" + sdpString);
            }

            // Without a peer connection the offer is dropped and nothing further is logged for it.
            if (localPeerConnection != null) {
                pushUmeng("SetRemoteSdp");
                marker("set remote sdp to local peer connection");
                localPeerConnection.setRemoteDescription(new KinesisVideoSdpObserver() {
                    @Override
                    public void onSetFailure(String s) {
                        super.onSetFailure(s);
                        markerInterrupt("setRemoteDescription fail:" + s);
                        pushUmeng("SetRemoteSdpFail");
                    }

                    @Override
                    public void onSetSuccess() {
                        super.onSetSuccess();
                        marker("setRemoteDescription success");
                        pushUmeng("SetRemoteSdpSuccess");
                        String clientId = offerEvent.getSenderClientId();
                        // The answer is created only for a sender whose client id matches this
                        // viewer; the remote description has already been set either way.
                        if (clientId.equals(_viewer.getClientId())) {
                            createSdpAnswer();
                        } else {
                            pushUmeng("RejectOfferError");
                            markerInterrupt("reject answer local sdp due to differ client id");
                        };
                    }
                }, new SessionDescription(SessionDescription.Type.OFFER, sdpString));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            // JSON errors, as thrown by Event.parseOfferEvent, are reported as parse errors, and
            // every other exception as a handling error.
            if (e instanceof org.json.JSONException) {
                pushUmeng("ParseOfferError");
                markerInterrupt("parse remote sdp info error:" + e);
            } else {
                pushUmeng("HandleOfferError");
                markerInterrupt("handle remote sdp info error:" + e);
            }
        }

    }

    /**
     * Adds a remote candidate sent by the viewer. Parsing errors and addIceCandidate errors are
     * caught separately, so each gets its own event name. A false return from addIceCandidate
     * still pushes HandleCandidateSuccess and shows up only as Failed in the marker text.
     */
    public void onIceCandidate(Event message) {
        pushUmeng("StartHandleCandidate");
        marker("Received IceCandidate from remote message:" + message.toString());

        try {
            IceCandidate iceCandidate = Event.parseIceCandidate(message);
            LogUtil.i(TAG, "start addIceCandidate");
            if (localPeerConnection != null) {
                try {
                    boolean addIce = localPeerConnection.addIceCandidate(iceCandidate);
                    pushUmeng("HandleCandidateSuccess");
                    marker("Added ice candidate " + iceCandidate + " " + (addIce ? "Successfully" : "Failed"));
                }catch (Exception e) {
                    e.printStackTrace();
                    pushUmeng("AddRemoteCandidateError");
                    markerInterrupt("onIceCandidate addIce exception :" + e.getMessage());
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
            if (e instanceof org.json.JSONException) {
                pushUmeng("ParseCandidateError");
            } else {
                pushUmeng("HandleCandidateError");
            }
            markerInterrupt("onIceCandidate exception :" + e.getMessage());
        }
    }

    /**
     * Registers a battery-change receiver once per connection. Its callback stores the battery
     * field and, while localDataChannel is open, forwards it as BatteryValueUpdate.
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering usually delivers the current
     * battery state straight away.
     */
    private void registerListener() {
        if (mBatteryReceiver == null) {
            mBatteryReceiver = new BatteryBroadcast(json -> {
                LogUtil.i(TAG, "BatteryBroadcast json:" + String.valueOf(json));
                // isNull is true both for a missing key and for a JSON null, so either leaves
                // _batteryValue unchanged and sends nothing.
                if (json.isNull("battery")) {
                    return;
                }
                _batteryValue = json.optInt("battery");
                LogUtil.i(TAG, "batteryValue:" + _batteryValue);

                if (localDataChannel != null && localDataChannel.state() == DataChannel.State.OPEN) {
                    JSONObject JsonMessage = new JSONObject();
                    LogUtil.i(TAG, "update batteryValue to viewer:" + _batteryValue);
                    try {
                        JsonMessage.put("BatteryValueUpdate", _batteryValue);
                        localDataChannel.send(new DataChannel.Buffer(ByteBuffer.wrap(JsonMessage.toString().getBytes(Charset.defaultCharset())), false));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            });
            _context.registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
    }

    /**
     * The receiver field is nulled after unregistering, so calls after the first do nothing;
     * connection-state changes and OffLine can therefore both call it.
     */
    private void unRegisterListener() {
        if (mBatteryReceiver != null) {
            LogUtil.i(TAG, "unRegisterListener ");
            _context.unregisterReceiver(mBatteryReceiver);
            mBatteryReceiver = null;
        }
    }

    /**
     * Records a step through LogUtil.addMarker, keyed by the id of the thread making the call.
     */
    private void marker(String msg) {
        LogUtil.addMarker(msg, Thread.currentThread().getId());
    }

    /**
     * Used on every failure path; passes the message to LogUtil.endMarker together with the user's
     * region and the device's id and API key.
     */
    private void markerInterrupt(String msg) {
        LogUtil.endMarker(msg, Thread.currentThread().getId(), _user.getRegion(), _device.getDeviceid(), _device.getApikey());
    }

    /**
     * Analytics events go out only when the viewer has a non-empty source, under a key built from
     * the user's region and WebRtcEvent.
     */
    private void pushUmeng(String event) {
        if (_viewer.getSource().equals("")) return;
        Analytical.onEventUpload(_context, _viewer.getSource(), Analytical.getRegionEventKey(_user.getRegion(), "WebRtcEvent"), event);
    }
}
