/*
 * Runs this phone as a camera that remote viewers watch over WebRTC. onCreate reads the user and
 * device from the launching intent, restores cached channel credentials into master, opens the
 * device websocket and starts PermissionActivity; the WebRtcSession exists only after that
 * activity returns result 2. Websocket video requests get credentials from the message, from
 * master, or from a RequestChannelInfo call. They are answered through sendViewerConfig and become
 * Viewer entries via startViewerSession. Viewer callbacks keep master's viewer count and post to
 * uiHandler for audio mode and status text. Settings fragments report changes to
 * onFragmentSettingFinish, and battery broadcasts can stop or restart capture.
 */
package com.galrenex.ewelinkcamera.Activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;

import com.galrenex.ewelinkcamera.Broadcast.BatteryBroadcast;
import com.galrenex.ewelinkcamera.MainApplication;
import com.galrenex.ewelinkcamera.Model.Device;
import com.galrenex.ewelinkcamera.Model.Master;
import com.galrenex.ewelinkcamera.Model.User;
import com.galrenex.ewelinkcamera.Model.Viewer;
import com.galrenex.ewelinkcamera.R;
import com.galrenex.ewelinkcamera.View.AdvertiseBanner;
import com.galrenex.ewelinkcamera.View.BluetoothBindDialog;
import com.galrenex.ewelinkcamera.View.DialogHelper;
import com.galrenex.ewelinkcamera.WebRtc.ViewerSession;
import com.galrenex.ewelinkcamera.WebRtc.WebRtcSession;
import com.galrenex.ewelinkcamera.api.ApiCallback;
import com.galrenex.ewelinkcamera.api.ApiClient;
import com.galrenex.ewelinkcamera.api.request.ChannelRequest;
import com.galrenex.ewelinkcamera.api.request.OverheatRequest;
import com.galrenex.ewelinkcamera.api.request.StatisticsReport;
import com.galrenex.ewelinkcamera.event.EventReporter;
import com.galrenex.ewelinkcamera.fragment.NormalSettingFragment;
import com.galrenex.ewelinkcamera.fragment.RecordingSettingFragment;
import com.galrenex.ewelinkcamera.fragment.SettingFinishListener;
import com.galrenex.ewelinkcamera.fragment.SettingFragment;
import com.galrenex.ewelinkcamera.fragment.UserInfoFragment;
import com.galrenex.ewelinkcamera.log.AppLogger;
import com.galrenex.ewelinkcamera.ptz.PtzController;
import com.galrenex.ewelinkcamera.stream.ViewerStream;
import com.galrenex.ewelinkcamera.util.AppUtil;
import com.galrenex.ewelinkcamera.util.CacheStore;
import com.galrenex.ewelinkcamera.util.StatusNotifier;
import com.galrenex.ewelinkcamera.util.ViewerPriorityComparator;
import com.galrenex.websocket.WebSocketCallback;
import com.galrenex.websocket.WebSocketManager;
import com.youth.banner.Banner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SurfaceViewRenderer;

/**
 * The lint suppression covers the switch statements over R.id values in onClickSetting, which that
 * check flags when resource ids are not constants.
 */
@SuppressLint("NonConstantResourceId")
public class ViewerActivity extends BaseActivity implements SettingFinishListener {
    /**
     * Stays null until initCameraView runs after the permission screen returns result 2; onPause,
     * onResume and the websocket video path all check for null before using it.
     */
    private WebRtcSession webRtcSession;

    /**
     * Non-null exactly while the receiver is registered, because registerBatteryListener and
     * unregisterBatteryListener set and clear it together; onResume reads its overheated flag to
     * decide whether capture may restart.
     */
    private BatteryBroadcast batteryBroadcast;
    /**
     * Receives only ACTION_DOWN and ACTION_UP events from onTouchEvent; null means touches are not
     * forwarded.
     */
    private TouchListener touchListener;
    /**
     * Assigned only in the BindBLEDevice branch, which is also the only place that starts request
     * code 2, so onActivityResult case 2 sees it already set.
     */
    private BluetoothAdapter bluetoothAdapter;

    /**
     * device and user come from the launching bundle and are read throughout without null checks,
     * so the launcher must supply both extras.
     */
    private Device device;
    private User user;
    /**
     * Shared channel credentials and the live viewer count; both request paths overwrite it when
     * the credentials have expired and persist it to master.cache.
     */
    private Master master;

    /**
     * Active viewers. clearExpiredViewers keeps it below 10 before each new viewer is added, and
     * clearAllViewers empties it and sets the field to null in onDestroy.
     */
    private ArrayList<Viewer> viewers = new ArrayList<>(10);

    /**
     * Text is switched between the connected and waiting strings by uiHandler messages 1 and 2.
     */
    @BindView(R.id.camera_status_text)
    TextView mCameraStatusTextView;
    @BindView(R.id.back_press)
    ImageView mBackPressImageView;

    @BindString(R.string.camera_connect)
    String CAMERA_CONNECT_STRING;

    @BindString(R.string.camera_on_wait_connect)
    String CAMERA_ON_WAIT_CONNECT_STRING;

    @BindString(R.string.confirm)
    String CONFIRM_STRING;
    @BindString(R.string.cancel)
    String CANCEL_STRING;

    @BindString(R.string.low_power_mode_dialog_content)
    String LOW_POWER_DIALOG_CONTENT_STRING;

    /**
     * originalAudioMode and originalSpeakerphoneOn are captured once in onCreate, before any
     * viewer connects, so uiHandler message 2 and onDestroy can put the audio route back after
     * message 1 switched it to communication mode.
     */
    private AudioManager audioManager;
    private int originalAudioMode;
    private boolean originalSpeakerphoneOn;

    /**
     * Replaces any earlier listener; passing null stops touch forwarding.
     */
    public void setTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
    }

    /**
     * Builds a new AdvertiseBanner and attaches it to the layout's banner view with this activity
     * as context.
     */
    private void initBanner() {
        Banner banner = findViewById(R.id.banner);
        AdvertiseBanner advertiseBanner = new AdvertiseBanner();
        advertiseBanner.setup(banner, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewer_layout);
        // Binding must follow setContentView, since the bound views and strings are looked up in
        // the inflated layout.
        ButterKnife.bind(this);
        Bundle bundleArgs = getIntent().getBundleExtra("BundleArgs");
        // The activity cannot work without the bundle, so it fails fast instead of running with a
        // null device.
        if (bundleArgs == null) {
            throw new RuntimeException("Bundle empty");
        }
        user = (User) bundleArgs.getSerializable("ArgsUser");
        AppLogger.info("ViewerActivity", "_user:" + user);
        device = (Device) bundleArgs.getSerializable("ArgsDevice");
        AppLogger.info("ViewerActivity", "_device:" + device);

        // Falls back to a new Master when no cache exists; the expiry checks in the request
        // handlers then decide whether its credentials can be reused.
        master = (Master) CacheStore.read(this, "master.cache");
        if (master == null) {
            master = new Master();
        }

        boolean isLowPower = AppUtil.isLowPower(this);
        if (isLowPower){
            DialogHelper.showLowPowerDialog(this);
        }
        AppLogger.info("ViewerActivity", "_master:" + master.toString());
        initBanner();
        // The websocket connects and registers at once, while the camera waits for the permission
        // result, so requests arriving early find webRtcSession null and are dropped.
        initWebSocket();
        checkPermission();		//请求权限
        overridePendingTransition(0, 0);
        // On recreation the fragment manager restores its own fragments, so the initial settings
        // fragment is added only on a fresh start to avoid a duplicate.
        if (savedInstanceState == null) {
            AppLogger.info("ViewerActivity", "savedInstanceState == null,create NormalSettingFragment");
            NormalSettingFragment normalSettingFragment = new NormalSettingFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.setting_container, normalSettingFragment, "NormalSettingFragment")
                    .addToBackStack(NormalSettingFragment.class.getSimpleName())
                    .commit();
        }

        // Recorded before any viewer connects, so the stored values are the device's own audio
        // state, not the communication mode set later.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        originalAudioMode = audioManager.getMode();
        originalSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        AppLogger.debug("ViewerActivity", "OriginalAudioMode:" + originalAudioMode + ",OriginalSpeakerphoneOn:" + originalSpeakerphoneOn);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);   //保持屏幕常亮
    }

    @Override
    protected void onPause() {
        // Recording is stopped before capture when the record flag is 1, so the recorder is not
        // left attached to a stopped capture.
        super.onPause();
        if (webRtcSession != null && webRtcSession.isCapturing()) {
            if (device.getRecord() == 1) {  //录像
                webRtcSession.stopRecording();
            }
            webRtcSession.stopCapture();
        }
    }

    @Override
    protected void onResume() {
        // Capture restarts unless a registered battery listener reports overheating; with no
        // listener it always restarts. Recording restarts when the record flag is 1, whether or
        // not capture was restarted.
        super.onResume();
        if (webRtcSession != null ) {
            if ( !webRtcSession.isCapturing()){
                if (batteryBroadcast != null){
                    if (!batteryBroadcast.isOverheated()){
                        webRtcSession.startCapture();
                    }
                }else {
                    webRtcSession.startCapture();
                }

            }
            if (device.getRecord() == 1) {
                webRtcSession.startRecording();
            }
        }

    }

    @Override
    protected void onDestroy() {
        // Tears down in this order: socket disconnect, release of every viewer, receiver removal,
        // then restoring the original audio mode and speakerphone state.
        super.onDestroy();
        AppLogger.info("ViewerActivity", "onDestroy");
        WebSocketManager.getInstance(this).disconnect(device.getWebSocketUrl());
        if (touchListener != null) touchListener = null;
        clearAllViewers();
        unregisterBatteryListener();
        if (audioManager != null) {
            audioManager.setMode(originalAudioMode);
            audioManager.setSpeakerphoneOn(originalSpeakerphoneOn);
        }
    }

    /**
     * Shared click handler for the settings buttons. The back button is shown for every click and
     * hidden again only by back_press, which pops one back-stack entry. Each other id replaces the
     * container content with a new fragment whose arguments carry the device and user under the
     * keys Device and User.
     */
    public void onClickSetting(android.view.View view) {
        mBackPressImageView.setVisibility(View.VISIBLE);
        Bundle settingBundle = new Bundle();
        settingBundle.putSerializable("Device", device);
        settingBundle.putSerializable("User", user);
        switch (view.getId()) {
            case R.id.back_press:
                mBackPressImageView.setVisibility(View.GONE);
                getSupportFragmentManager().popBackStack();
                break;
            case R.id.recording_settings:
                RecordingSettingFragment recordingSettingFragment = new RecordingSettingFragment();
                recordingSettingFragment.setArguments(settingBundle);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.setting_container, recordingSettingFragment, "RecordingSettingFragment")
                        .addToBackStack(RecordingSettingFragment.class.getSimpleName())
                        .commit();
                break;
            case R.id.user_info:
                UserInfoFragment userInfoFragment = new UserInfoFragment();
                userInfoFragment.setArguments(settingBundle);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.setting_container, userInfoFragment, "UserInfoFragment")
                        .addToBackStack(UserInfoFragment.class.getSimpleName())
                        .commit();
                break;
            case R.id.user_setting:
                SettingFragment settingFragment = new SettingFragment();
                settingFragment.setArguments(settingBundle);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.setting_container, settingFragment, "SettingFragment")
                        .addToBackStack(SettingFragment.class.getSimpleName())
                        .commit();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 is the PermissionActivity request from checkPermission. Only result 2 builds the
        // camera view; any other result leaves webRtcSession null, so video requests stay
        // unanswered. Code 2 is the Bluetooth enable request; its result code is ignored and the
        // adapter state is checked directly.
        switch (requestCode) {
            case 1:
                if (resultCode == 2) {
                    initCameraView();
                }
                break;
            case 2:
                AppLogger.debug("ViewerActivity", "ble permission get");
                if (bluetoothAdapter.isEnabled()) {
                    AppLogger.debug("ViewerActivity", "blue tooth enable");
                    showBluetoothDialog();
                } else {
                    AppLogger.debug("ViewerActivity", "blue tooth disable");
                }
                break;
            default:
                break;
        }
    }

    /**
     * request the runtime permissions, the camera view is created from the result
     */
    private void checkPermission() {
        // PermissionActivity receives the permission names under key_permission_array; its result
        // comes back to onActivityResult with request code 1.
        Intent intent = new Intent(this, PermissionActivity.class)
                .putExtra("key_permission_array", new String[]{"android.permission.CAMERA",
                        "android.permission.ACCESS_FINE_LOCATION", "android.permission.RECORD_AUDIO",
                        "android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE",
                        "android.permission.READ_EXTERNAL_STORAGE"});
        startActivityForResult(intent, 1);
    }

    /**
     * Creates the session bound to the camera_view renderer. An IOException from init is only
     * printed and the session field stays assigned, so later code treats the camera as ready.
     * Device flags are then applied: a status light of 1 updates StatusNotifier, a microphone
     * value of 1 unmutes and any other value mutes, and an overheat protection value of 1 starts
     * battery monitoring.
     */
    private void initCameraView() {
        SurfaceViewRenderer surfaceViewRenderer = findViewById(R.id.camera_view);
        webRtcSession = new WebRtcSession(this, device);
        try {
            webRtcSession.init(surfaceViewRenderer);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (device.getStatusLight() == 1) {
            StatusNotifier.update(this, 1);
        }
        if (device.getMicrophone() == 1) {
            AppLogger.info("ViewerActivity", "initCameraView microphone on");
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMicrophoneMute(false);
        } else {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMicrophoneMute(true);
        }
        if (device.getOverheatProtection() == 1){
            registerBatteryListener();      //注册广播
        }

    }

    /**
     * Registers the device on the socket once it opens and then routes each incoming message; the
     * handlers run from this callback, and only JSONException is caught here.
     */
    private void initWebSocket(){
        WebSocketManager.getInstance(this).connect(device.getWebSocketUrl(), new WebSocketCallback() {     //connect websocket
            @Override
            public void onOpen(Context cxt, short current, String error) {   //connect ws open
                AppLogger.debug("ViewerActivity", "onMessage onOpen");
                JSONObject object = new JSONObject();
                try {
                    // d_seq carries the current time in milliseconds as the message sequence.
                    object.put("d_seq", Long.valueOf(System.currentTimeMillis()));
                    object.put("action", "register");
                    object.put("userAgent", "device");
                    object.put("apikey", device.getApikey());
                    object.put("deviceid", device.getDeviceId());
                    AppLogger.debug("ViewerActivity", "ws send data: " + object.toString());
                    WebSocketManager.getInstance(ViewerActivity.this).send(device.getWebSocketUrl(), object.toString());
                } catch (Exception e) {
                    AppLogger.error("ViewerActivity", " register ck ws error ", e );
                }
            }

            @Override
            public void onMessage(Context cxt, String response) {   //onMessage
                try {
                    JSONObject message = new JSONObject(response);
                    // A register reply with a nonzero error forces a logout, and the message goes
                    // no further.
                    if (!message.isNull("actionName") && message.optString("actionName").equalsIgnoreCase("register")
                            && message.optInt("error") != 0) { //device register ws 失败
                        exitOnSessionExpired(true);   //退出
                        return;
                    }
                    AppLogger.debug("ViewerActivity", "onMessage message:" + response);
                    if (message.optString("action").equalsIgnoreCase("update")) {
                        // Within an update, a videoReq takes priority; otherwise only the first
                        // present key among cam_pan_direction, sharpness and feedback is handled.
                        if (!message.optJSONObject("params").isNull("videoReq")) {  //videoreq request
                            // Without the camera view (permission screen not returned with result
                            // 2) there is no session to serve a viewer, so the request goes
                            // unanswered.
                            if (webRtcSession == null) return;
                            // Expired or disconnected viewers are pruned and the list is trimmed
                            // below 10 before a new viewer can be added.
                            clearExpiredViewers();
                            JSONObject videoReq = message.optJSONObject("params").optJSONObject("videoReq");
                            final String from = videoReq.optString("from");
                            logDebug("receive" + from + " client view request");

                            // The receipt event is reported before branching, so it is logged for
                            // both the channel and no-channel paths.
                            sendWebRtcEvent(from, "ReceiveViewerRequest");

                            // A request without channel data goes through handleChannelRequest,
                            // which may fetch credentials over HTTP; one with channel data uses
                            // its embedded credentials directly.
                            if (videoReq.isNull("channel")) {   //request without channel info
                                handleChannelRequest(message);
                            } else {
                                handleVideoRequest(message, from);
                            }
                        }else{        //cam_pan, sharpness or feedback request
                            // A pan command needs both direction and velocity; one without
                            // velocity is ignored rather than sent with a default speed.
                            if (!message.optJSONObject("params").isNull("cam_pan_direction")) {
                                if (!message.optJSONObject("params").isNull("velocity")) {
                                    int velocity = message.optJSONObject("params").optInt("velocity");
                                    int directionMode = message.optJSONObject("params").optInt("cam_pan_direction");
                                    PtzController.getInstance().move(directionMode, velocity);
                                }
                            }else if (!message.optJSONObject("params").isNull("sharpness")){
                                handleSharpness(message);
                            }else if (!message.optJSONObject("params").isNull("feedback")){
                                handleUserFeedback(message);
                            }
                        }
                    } else if (message.optString("action").equalsIgnoreCase("notify")) {
                        // A deleteNotify from the server ends the session with a forced exit;
                        // other notify commands are ignored.
                        if (message.optString("cmd").equalsIgnoreCase("deleteNotify")) {
                            exitOnSessionExpired(true);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Socket errors and closes are not acted on by this activity.
            @Override
            public void onError(Exception error) {

            }

            @Override
            public void onClose(int code, String reason, boolean remote) {

            }

            });
    }

    /**
     * Uploads the log file at AppLogger's path with the user-feedback tag, then acknowledges the
     * message by echoing its sequence.
     */
    private void handleUserFeedback(JSONObject object) {
        long sequence = object.optLong("sequence");
        File file = new File(AppLogger.getLogPath());
        AppLogger.uploadLogFile(file , user.getToken(), device.getDeviceId(), device.getApikey(), "user-feedback", null);
        sendSequenceAck(sequence);
    }

    /**
     * The acknowledgement goes out before the value is applied. For example, a sharpness of 2 is
     * stored on device, persisted to device.cache so it survives restarts, and passed to the
     * session only if the camera exists.
     */
    private void handleSharpness(JSONObject object) {
        long sequence = object.optLong("sequence");
        sendSequenceAck(sequence);
        int sharpness = object.optJSONObject("params").optInt("sharpness");
        device.setSharpness(sharpness);
        CacheStore.save(ViewerActivity.this, device, "device.cache");
        if (webRtcSession != null) webRtcSession.setSharpness(sharpness);
    }

    /**
     * Only one viewer per from value is kept, so any earlier viewer from the same client is
     * released and removed before the new one is set up.
     */
    private void handleVideoRequest(JSONObject jsonObject, String from) {
        //移除无效连接
        Iterator<Viewer> viewerIterator = viewers.iterator();
        while (viewerIterator.hasNext()) {
            Viewer viewer = viewerIterator.next();
            if (viewer.getFrom().equals(from)) {
                viewer.release();
                viewerIterator.remove();
            }
        }

        //handle request with channel info
        try {
            // Missing videoReq, channel or credential objects cause a NullPointerException here,
            // which the outer catch logs as a parse error for this client.
            long sequence = jsonObject.optLong("sequence");
            JSONObject params = jsonObject.optJSONObject("params");
            String clientId = params.optJSONObject("videoReq").optString("clientId");
            AppLogger.info("ViewerActivity", "clientId:" + clientId);
            boolean trickleIce = params.optJSONObject("videoReq").optBoolean("trickleIce");
            JSONObject channel = params.optJSONObject("videoReq").optJSONObject("channel");
            String arn = channel.optString("arn");
            String region = channel.optString("region");
            long channelExpire = channel.optLong("expire");
            String key = channel.optJSONObject("credential").optString("key");
            String secret = channel.optJSONObject("credential").optString("secret");
            String token = channel.optJSONObject("credential").optString("token");
            long credentialExpire = channel.optJSONObject("credential").optLong("expire");
            long time = System.currentTimeMillis();
            // Expiries are compared with System.currentTimeMillis, so they are treated as epoch
            // milliseconds. A zero or past expiry (for example, a stored 1000 when now is 2000)
            // replaces all cached fields with the message's channel and saves them. A still-valid
            // cache ignores the channel sent in this message.
            if (master.getCredentialExpire() == 0 || master.getCredentialExpire() < time) {
                AppLogger.debug("ViewerActivity", " === reset arn ===");
                master.setArn(arn);
                master.setRegion(region);
                master.setChannelExpire(channelExpire);
                master.setKey(key);
                master.setSecret(secret);
                master.setToken(token);
                master.setCredentialExpire(credentialExpire);
                AppLogger.info("ViewerActivity", "handler " + from + " master:" + master.toString());
                CacheStore.save(this, master, "master.cache");
            } else {
                AppLogger.debug("ViewerActivity", "=== arn can used ===");
            }

            // The viewer session starts only after the config reply was built and sent, so the
            // client has credentials before the device joins the channel.
            if (sendViewerConfig(sequence)) {
                sendWebRtcEvent(from, "AnswerViewerRequest");
                startViewerSession(trickleIce, clientId, from);
            }
        } catch (Exception e) {
            logError("parse " + from + " Json exception:" + e);
        }
    }

    /**
     * Handles a video request that carries no channel data. Expired or empty cached credentials
     * are refreshed through a RequestChannelInfo POST; otherwise the cached master is used at
     * once. The from, trickleIce, clientId and sequence values are final so the asynchronous
     * callback can use them.
     */
    private void handleChannelRequest(JSONObject jsonObject) {
        String deviceId = jsonObject.optString("deviceid");
        JSONObject params = jsonObject.optJSONObject("params");
        final String from = params.optJSONObject("videoReq").optString("from");
        final boolean trickleIce = params.optJSONObject("videoReq").optBoolean("trickleIce");
        final String clientId = params.optJSONObject("videoReq").optString("clientId");
        final long sequence = jsonObject.optLong("sequence");

        //不携带channel信息时处理
        long time = System.currentTimeMillis();
        if (master.getCredentialExpire() == 0 || master.getCredentialExpire() < time) {
            sendWebRtcEvent(from, "SendChannelRequest");
            logDebug("RequestChannelInfoRequest start");
            ChannelRequest request = new ChannelRequest(from, user.getToken(), deviceId, device.getApikey());
            ApiClient.getInstance().post("RequestChannelInfo", request, new ApiCallback.ResponseListener() {
                @Override
                public void onSuccess(JSONObject object, String url) {
                    try {
                        logDebug("RequestChannelInfoRequest success with response error : " + object.optInt("error"));
                        // Only a zero error in the response updates master; a nonzero error leaves
                        // the request unanswered without logging beyond the debug line.
                        if (object.optInt("error") == 0) {
                            sendWebRtcEvent(from, "ReceiveChannelResponse");
                            // The response mirrors the videoReq channel layout: arn, region and
                            // expire under data, and key, secret, token and expire under
                            // data.credential.
                            master.setArn(object.optJSONObject("data").optString("arn"));
                            master.setRegion(object.optJSONObject("data").optString("region"));
                            master.setChannelExpire(object.optJSONObject("data").optLong("expire"));
                            master.setKey(object.optJSONObject("data").optJSONObject("credential").optString("key"));
                            master.setSecret(object.optJSONObject("data").optJSONObject("credential").optString("secret"));
                            master.setToken(object.optJSONObject("data").optJSONObject("credential").optString("token"));
                            master.setCredentialExpire(object.optJSONObject("data").optJSONObject("credential").optLong("expire"));
                            CacheStore.save(ViewerActivity.this, master, "master.cache");

                            // A reply that arrives after onDestroy starts no viewer.
                            if (!isDestroyed() && sendViewerConfig(sequence)) {
                                sendWebRtcEvent(from, "AnswerViewerRequest");
                                startViewerSession(trickleIce, clientId, from);
                            }
                        }
                    } catch (Exception e) {
                        logError("RequestChannelInfoRequest success with parse Json exception:" + e);
                    }
                }

                @Override
                public void onFailure(Exception error) {
                    // A failed call is only logged; the viewer gets no config reply and no
                    // session.
                    logError("RequestChannelInfoRequest fail with exception:" + error);
                }
            });
        } else {
            if (sendViewerConfig(sequence)) {   //use master cache
                sendWebRtcEvent(from, "AnswerViewerRequest");
                startViewerSession(trickleIce, clientId, from);
            }
        }
    }

    /**
     * Replies to the server with the master channel and credentials and echoes the request
     * sequence so the reply can be matched to its request. It returns true once send has been
     * called and false only when building the JSON fails; the send outcome is not checked.
     */
    private boolean sendViewerConfig(long sequence) {
        JSONObject object = new JSONObject();
        try {
            JSONObject channel = new JSONObject();
            channel.put("arn", master.getArn());
            channel.put("region", master.getRegion());
            JSONObject credential = new JSONObject();
            credential.put("key", master.getKey());
            credential.put("secret", master.getSecret());
            credential.put("token", master.getToken());
            credential.put("expire", master.getCredentialExpire());
            channel.put("credential", credential);
            object.put("error", 0);
            object.put("userAgent", "device");
            object.put("apikey", user.getApikey());
            object.put("deviceid", device.getDeviceId());
            object.put("sequence", sequence);
            object.put("config", channel);
            // the message carries credentials, so only the sequence is logged
            logDebug("respondViewerClient sequence:" + sequence);
            WebSocketManager.getInstance(this).send(device.getWebSocketUrl(), object.toString());
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            logError("respondViewerClient exception:" + e);
        }
        return false;
    }

    /**
     * Sends the same reply envelope as sendViewerConfig but without config; a JSON failure is only
     * printed and nothing is sent.
     */
    private void sendSequenceAck(long sequence){
        JSONObject object = new JSONObject();
        try {
            object.put("error", 0);
            object.put("userAgent", "device");
            object.put("apikey", user.getApikey());
            object.put("deviceid", device.getDeviceId());
            object.put("sequence", sequence);
            WebSocketManager.getInstance(this).send(device.getWebSocketUrl(), object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Releases every viewer, then drops the list reference; this runs from onDestroy.
     */
    private void clearAllViewers() {
        AppLogger.info("ViewerActivity", "clearAllViewer");
        Iterator<Viewer> viewerIterator = viewers.iterator();
        while (viewerIterator.hasNext()) {
            viewerIterator.next().release();
            viewerIterator.remove();
        }
        // The loop above always empties the list, so this branch always runs and the field becomes
        // null.
        if (viewers.size() == 0) {
            AppLogger.info("ViewerActivity", "_viewers == null");
            viewers = null;
        }
    }

    /**
     * Drops viewers whose expiry is nonzero and already past, or whose status is 0; an expiry of 0
     * counts as no expiry. If 10 or more remain, the list is sorted with ViewerPriorityComparator
     * and only the first entry is released. For example, 10 live viewers become 9, and the new
     * request brings the count back to 10.
     */
    private void clearExpiredViewers() {
        AppLogger.info("ViewerActivity", "clearExpiredViewer");
        //移除无效连接
        long time = System.currentTimeMillis();
        Iterator<Viewer> viewerIterator = viewers.iterator();
        while (viewerIterator.hasNext()) {
            Viewer viewer = viewerIterator.next();
            AppLogger.info("ViewerActivity", " get viewer :" + viewer.toString());
            if (((viewer.getExpireTime() != 0 && viewer.getExpireTime() < time) || viewer.getStatus() == 0)) {
                AppLogger.info("ViewerActivity", "clearExpiredViewer viewer:" + viewer.getId());
                viewer.release();
                viewerIterator.remove();
            }
        }

        if (viewers.size() >= 10) {
            AppLogger.info("ViewerActivity", "over size viewers");
            ViewerPriorityComparator comparator = new ViewerPriorityComparator();
            Collections.sort(viewers, comparator);
            // The first entry is removed even when it is null; the check only guards the release
            // call.
            if (viewers.get(0) != null) {
                viewers.get(0).release();
            }
            viewers.remove(0);
        }
    }

    /**
     * Makes sure capture is running, then builds a Viewer with a random UUID id, trickleIce stored
     * as 1 or 0, and the current master credential values. A ViewerSession is started for it, and
     * the viewer is added to the list.
     */
    private void startViewerSession(final boolean trickleIce, final String clientId, final String from) {
        if (!webRtcSession.isCapturing()) {
            webRtcSession.startCapture();
        }
        Viewer viewer = new Viewer();
        viewer.setId(UUID.randomUUID().toString());
        viewer.setTrickleIce(trickleIce ? 1 : 0);
        viewer.setClientId(clientId);
        viewer.setFrom(from);
        viewer.setArn(master.getArn());
        viewer.setRegion(master.getRegion());
        viewer.setChannelExpire(master.getChannelExpire());
        viewer.setKey(master.getKey());
        viewer.setSecret(master.getSecret());
        viewer.setToken(master.getToken());
        viewer.setCredentialExpire(master.getCredentialExpire());

        // Status acts as a connected flag: onConnection acts only on 0 and onDisconnection only on
        // 1, so repeated callbacks do not double-count. For example, two connects make the count
        // 2; the first disconnect makes it 1 with no message, and the second makes it 0 and posts
        // message 2.
        Viewer.ViewerListener viewerListener = new Viewer.ViewerListener() {
            @Override
            public void onConnection(Viewer viewer) {
                AppLogger.info("ViewerActivity", "onConnection viewer:" + viewer);
                if (viewer.getStatus() == 0) {
                    viewer.setStatus(1);
                    // Each connected viewer gets its own started ViewerStream, which is stopped
                    // again on disconnect.
                    ViewerStream viewerStream = new ViewerStream(viewer.getClientId(), user.getToken(), device.getDeviceId(), device.getApikey());
                    viewerStream.start();
                    viewer.setStream(viewerStream);
                    viewer.setOnlineTime(System.currentTimeMillis());
                    master.setViewerCount(master.getViewerCount() + 1);
                    logDebug("viewer online, total:" + master.getViewerCount());

                    // The UI and audio changes go through uiHandler so they run on that handler's
                    // looper rather than on the callback's thread.
                    uiHandler.sendEmptyMessage(1);
                }
            }

            @Override
            public void onDisconnection(Viewer viewer) {
                AppLogger.info("ViewerActivity", "onDisConnection viewer:" + viewer);
                if (viewer.getStatus() == 1) {
                    viewer.setStatus(0);
                    if (viewer.getStream() != null) {
                        viewer.getStream().stop();
                    }
                    // The count never drops below 0, even if disconnects outnumber connects.
                    if (master.getViewerCount() > 0) {
                        master.setViewerCount(master.getViewerCount() - 1);
                    }

                    if (master.getViewerCount() == 0) {
                        uiHandler.sendEmptyMessage(2);
                    }

                    // Online time in milliseconds is posted to CommonStatistics with no callback,
                    // so its result is ignored.
                    long online_time = System.currentTimeMillis() - viewer.getOnlineTime();
                    StatisticsReport request = new StatisticsReport(online_time, user.getToken(), device.getDeviceId());
                    ApiClient.getInstance().post("CommonStatistics", request, null);
                    logDebug("viewer offline, remain viewer online :" + master.getViewerCount());
                }
            }
        };

        ViewerSession viewerSession = new ViewerSession(ViewerActivity.this, viewer, user, device, webRtcSession, viewerListener);
        viewerSession.start();
        viewer.setSession(viewerSession);
        viewers.add(viewer);
        logDebug("create viewer ");
    }

    /**
     * Only down and up actions reach the listener, and the return value always comes from the
     * superclass, so the listener cannot consume the event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (touchListener != null) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchListener.onTouchDown(ev);
                    break;
                case MotionEvent.ACTION_UP:
                    touchListener.onTouchUp(ev);
                    break;
                default:
                    break;
            }
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onFragmentSettingFinish(String tag) {
        AppLogger.info("ViewerActivity", "onFragmentSettingFinish tag:" + tag);
        switch (tag){
            case "RearCameraDirection":
            case "FrontCameraDirection":
                try {
                    JSONObject object = new JSONObject();
                    // FrontCameraDirection is sent as 0 and RearCameraDirection as 1, while
                    // switchCamera itself takes no direction and just switches the active camera.
                    int direction = tag.equals("FrontCameraDirection") ? 0 : 1;
                    object.put("direction", direction);
                    sendWsUpdate(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                webRtcSession.switchCamera();
                break;
            case "recordOn":
                try {
                    JSONObject object =  new JSONObject();
                    object.put("record",1);
                    sendWsUpdate(object);
                    // Recording starts only if the update JSON was built, because a JSONException
                    // skips the rest of the try block.
                    webRtcSession.startRecording();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "recordOff":
                try {
                    JSONObject object =  new JSONObject();
                    object.put("record",0);
                    sendWsUpdate(object);
                    webRtcSession.stopRecording();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            case "MicrophoneOn":
                try {       //send ws update
                    JSONObject object = new JSONObject();
                    object.put("microphone",1);
                    sendWsUpdate(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                AppLogger.info("ViewerActivity", "onFragmentSettingFinish microphone on");
                // The mute state is changed even when building the update failed, since this line
                // is outside the try.
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                audioManager.setMicrophoneMute(false);
                break;
            case "MicrophoneOff":
                try {
                    JSONObject object = new JSONObject();
                    object.put("microphone", 0);
                    sendWsUpdate(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                AppLogger.info("ViewerActivity", "onFragmentSettingFinish microphone off");
                AudioManager muteAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                muteAudioManager.setMicrophoneMute(true);
                break;
            case "OverheatProtectionOn":
                // Value 1 turns protection on and 0 turns it off; the POST has no callback, and
                // battery monitoring changes right away without waiting for the server.
                OverheatRequest overheatOnRequest = new OverheatRequest(1, user.getToken(), device.getDeviceId(), device.getApikey());
                ApiClient.getInstance().post("OverHeatUpdate", overheatOnRequest, null);
                registerBatteryListener();
                break;
            case "OverheatProtectionOff":
                OverheatRequest overheatRequest = new OverheatRequest(0, user.getToken(), device.getDeviceId(), device.getApikey());
                ApiClient.getInstance().post("OverHeatUpdate", overheatRequest, null);
                unregisterBatteryListener();
                break;
            case "Logout":
                // A user logout passes false, so LoginActivity can tell it apart from
                // server-driven exits, which pass true.
                exitOnSessionExpired(false);
                break;
            case "BindBLEDevice":
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // A device without a Bluetooth adapter gets no dialog and no enable request.
                if (bluetoothAdapter == null) {
                    AppLogger.debug("ViewerActivity", "blue tooth switch off");
                    return;
                }
                if (!bluetoothAdapter.isEnabled()) {
                    AppLogger.debug("ViewerActivity", "blue tooth disable");
                    Intent enableBLEIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // Request code 2 brings the result back to onActivityResult, which shows the
                    // dialog if the adapter is now enabled.
                    startActivityForResult(enableBLEIntent, 2);
                } else {
                    AppLogger.debug("ViewerActivity", "blue tooth enable");
                    showBluetoothDialog();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shown either directly from BindBLEDevice or after the enable request returns, with the
     * current device passed to the dialog.
     */
    public void showBluetoothDialog() {
        BluetoothBindDialog dialog = new BluetoothBindDialog(this, device);
        dialog.show();
    }

    /**
     * Logs the user out, but only when the user is logged in with status 1. Setting status to 0
     * first makes a second trigger, such as a deleteNotify after a failed register, return early.
     * The user is saved, the device and master caches are deleted, every activity is finished, and
     * LoginActivity starts with the forceExit flag.
     */
    private void exitOnSessionExpired(boolean forceExit) {
        AppLogger.info("ViewerActivity", "sessionExpireExit");
        if (user == null || user.getLoginStatus() != 1) {
            return;
        }
        AppLogger.info("ViewerActivity", "user being offline");
        user.setLoginStatus(0);
        CacheStore.save(this, user, "user.cache");
        CacheStore.delete(this, "device.cache");
        CacheStore.delete(this, "master.cache");
        MainApplication.finishAllActivities();

        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("forceExit", forceExit);
        startActivity(intent);
    }


    //需要在线程上运行 handler
    Handler uiHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AppLogger.debug("ViewerActivity","UIHandler get message :" +msg.what);
            switch (msg.what) {
                case 1:
                    if (audioManager != null){
                        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        audioManager.setSpeakerphoneOn(true);
                        AppLogger.debug("ViewerActivity", "track on audio mode:" + audioManager.getMode() +",isSpeakerphoneOn"+audioManager.isSpeakerphoneOn());
                    }

                    mCameraStatusTextView.setText(CAMERA_CONNECT_STRING);
                    break;
                case 2:
                    if (audioManager != null){
                        audioManager.setMode(originalAudioMode);
                        audioManager.setSpeakerphoneOn(originalSpeakerphoneOn);
                        AppLogger.debug("ViewerActivity", "track off audio mode:"+audioManager.getMode() +",isSpeakerphoneOn"+audioManager.isSpeakerphoneOn());
                    }

                    mCameraStatusTextView.setText(CAMERA_ON_WAIT_CONNECT_STRING);
                    break;
            }
        }
    };

    /**
     * Calling this more than once registers only one receiver. ACTION_BATTERY_CHANGED is a sticky
     * broadcast, so the current battery state is delivered as soon as the receiver is registered.
     */
    private void registerBatteryListener(){
        if (batteryBroadcast == null){
            AppLogger.debug("ViewerActivity", "registerListener");
            batteryBroadcast =  new BatteryBroadcast(this::handleBatteryTemperature);
            registerReceiver(batteryBroadcast, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
    }

    /**
     * Readings without a temperature are ignored. Above 400 with no viewers, capture stops; with
     * viewers, a health value of 3 is sent and monitoring is unregistered in the finally block
     * while capture keeps running. At 400 or below, capture restarts if stopped. For example, 410
     * with no viewers stops capture, and a later 395 restarts it.
     */
    private void handleBatteryTemperature(JSONObject json){
        AppLogger.debug("ViewerActivity", "BatteryBroadcast json:"+ json);
        if (json.isNull("temperature")){
            return;
        }
        int temperature = json.optInt("temperature");
        AppLogger.debug("ViewerActivity", "temperature:"+temperature);

        if (temperature > 400) {
            if(master.getViewerCount() == 0){
                if(webRtcSession.isCapturing()){
                    webRtcSession.stopCapture();
                }
            }else {
                JSONObject object = new JSONObject();
                try {
                    object.put("health", 3);
                    sendWsUpdate(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    unregisterBatteryListener();
                }
            }

        }else{
            if(!webRtcSession.isCapturing()){
                webRtcSession.startCapture();
            }
        }
    }

    /**
     * Calling this more than once is harmless. Clearing the field lets registerBatteryListener
     * create a fresh receiver and lets onResume skip the overheat check.
     */
    private void unregisterBatteryListener(){
        if (batteryBroadcast != null){
            AppLogger.info("ViewerActivity", "unRegisterListener");
            unregisterReceiver(batteryBroadcast);
            batteryBroadcast = null;
        }

    }

    /**
     * Wraps a device patch in an update envelope with a timestamp d_seq; for example, {"record":1}
     * is sent as the params of that update.
     */
    private void sendWsUpdate(JSONObject devicePatch){
        try {
            JSONObject object = new JSONObject();
            object.put("action", "update");
            object.put("userAgent", "device");
            object.put("apikey", user.getApikey() );
            object.put("deviceid", device.getDeviceId());
            object.put("d_seq", System.currentTimeMillis());
            object.put("params", devicePatch);
            AppLogger.debug("ViewerActivity", "ws send data: " + object.toString());
            WebSocketManager.getInstance(this).send(device.getWebSocketUrl(), object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the message as an event along with the current thread id.
     */
    private void logDebug(String message) {
        AppLogger.recordEvent(message, Thread.currentThread().getId());
    }

    /**
     * Records errors with the thread id plus the user token and device identifiers, so it needs
     * user and device to be set.
     */
    private void logError(String message) {
        AppLogger.recordError(message, Thread.currentThread().getId(), user.getToken(),device.getDeviceId(), device.getApikey());
    }

    /**
     * The clientId argument receives the viewer's from value; the tag is built from the user token
     * with the WebRtcEvent label.
     */
    private void sendWebRtcEvent(String clientId, String event) {
        EventReporter.report(this, clientId, EventReporter.buildTag(user.getToken(), "WebRtcEvent"), event);
    }

    /**
     * Implemented by whatever registers through setTouchListener; onTouchEvent calls it only for
     * ACTION_DOWN and ACTION_UP.
     */
    public interface TouchListener {
        void onTouchUp(MotionEvent event);

        void onTouchDown(MotionEvent event);
    }


}
