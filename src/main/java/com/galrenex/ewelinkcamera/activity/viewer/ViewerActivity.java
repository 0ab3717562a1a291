/*
 * Runs the camera side of a remote viewing session. It reads the user and device from the launch
 * bundle and the cached channel credentials from "master.cache", then asks for runtime
 * permissions; the WebRTC capture manager is built only after PermissionActivity reports success.
 * Server commands are handled by WsHandler, which answers each one by its sequence number, and a
 * video request creates a Viewer that copies the credentials held in _master. Setting changes come
 * back through onFragmentSettingFinish and are pushed with updateToCkWs, while receivers report
 * battery bands, motion, PTZ state and finished recordings. A session-expiry signal from
 * WsServiceWorker logs the user out.
 */
package com.galrenex.ewelinkcamera.activity.viewer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProvider;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.galrenex.ewelinkcamera.AppContext;
import com.galrenex.ewelinkcamera.Broadcast.BatteryBroadcast;
import com.galrenex.ewelinkcamera.Broadcast.BroadcastParamsConst;
import com.galrenex.ewelinkcamera.Http.BaseResponse;
import com.galrenex.ewelinkcamera.Http.HttpUtil;
import com.galrenex.ewelinkcamera.Http.request.RequestChannelInfoRequest;
import com.galrenex.ewelinkcamera.Http.request.UpdateSettingsRequest;
import com.galrenex.ewelinkcamera.Http.request.WatchTimeCommonStatisticsRequest;
import com.galrenex.ewelinkcamera.Log.LogUtil;
import com.galrenex.ewelinkcamera.MainApplication;
import com.galrenex.ewelinkcamera.Model.CameraConfig;
import com.galrenex.ewelinkcamera.Model.IDevice;
import com.galrenex.ewelinkcamera.Model.Master;
import com.galrenex.ewelinkcamera.Model.User;
import com.galrenex.ewelinkcamera.Model.Viewer;
import com.galrenex.ewelinkcamera.Ptz.BLEController;
import com.galrenex.ewelinkcamera.R;
import com.galrenex.ewelinkcamera.SettingPanel.NormalSettingFragment;
import com.galrenex.ewelinkcamera.SettingPanel.RecordingSettingFragment;
import com.galrenex.ewelinkcamera.SettingPanel.SettingFragment;
import com.galrenex.ewelinkcamera.SettingPanel.UserInfoFragment;
import com.galrenex.ewelinkcamera.SettingPanel.onFragmentSettingFinishListener;
import com.galrenex.ewelinkcamera.Timer.RenewalChannelInfoTimer;
import com.galrenex.ewelinkcamera.Umeng.Analytical;
import com.galrenex.ewelinkcamera.Util.AppInfo;
import com.galrenex.ewelinkcamera.Util.CredentialExpireComparator;
import com.galrenex.ewelinkcamera.Util.DeviceUtils;
import com.galrenex.ewelinkcamera.Util.FileUtils;
import com.galrenex.ewelinkcamera.Util.ToastUtils;
import com.galrenex.ewelinkcamera.View.AdvertiseBanner;
import com.galrenex.ewelinkcamera.View.BLEDeviceDialog;
import com.galrenex.ewelinkcamera.View.DialogManager;
import com.galrenex.ewelinkcamera.WebRtc.WebRtc;
import com.galrenex.ewelinkcamera.WebRtc.WebrtcManager;
import com.galrenex.ewelinkcamera.activity.BaseActivity;
import com.galrenex.ewelinkcamera.activity.LoginActivity;
import com.galrenex.ewelinkcamera.activity.PermissionActivity;
import com.galrenex.ewelinkcamera.activity.hardware.AudioMonitor;
import com.galrenex.ewelinkcamera.datalayer.MotionEventDb;
import com.galrenex.ewelinkcamera.vm.DeviceViewModel;
import com.galrenex.ewelinkcamera.ws.WSParamsJsonFactory;
import com.galrenex.websocket.CKWebSocketManager;
import com.galrenex.websocket.CKWsRequest;
import com.galrenex.websocket.CKWsResponse;
import com.youth.banner.Banner;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SurfaceViewRenderer;

/**
 * Also receives the setting panel's results, as tag strings handed to onFragmentSettingFinish.
 */
public class ViewerActivity extends BaseActivity implements onFragmentSettingFinishListener {
    /**
     * Key of the Bundle extra that onCreate requires; without it onCreate throws.
     */
    public static final String BUNDLE_ARGS = "BundleArgs";
    /**
     * Keys of the bundle built in onClickSetting for the setting fragments. onCreate reads its own
     * bundle with the keys from User and IDevice instead.
     */
    public static final String ARG_DEVICE = "Device";
    public static final String ARG_USER = "User";
    public static final String TAG = "ViewerActivity";

    /**
     * Request code for PermissionActivity. A success result leads to initCameraView, and no camera
     * is set up otherwise.
     */
    private static final int APPLY_PERMISSION = 1;
    static final String BROAD_ACTION_NOTIFY_BATTERY = "com.ewelinkcamera.low_battery";
    /**
     * Messages for connectionUIHandler. MASTER_ON is sent each time a viewer first comes online,
     * and MASTER_OFF when the watch count drops to zero.
     */
    private static final int MASTER_ON = 1, MASTER_OFF = 2;
    /**
     * Request code for the runtime Bluetooth permissions asked in showBLEDevices on Android 12 and
     * later; the result arrives in onRequestPermissionsResult.
     */
    private static final int REQUEST_BLUETOOTH_RESULT_CODE_SCAN_ANDD_CONN = 200;

    /**
     * Request code for the system dialog that asks the user to switch Bluetooth on;
     * onActivityResult checks the adapter again when it returns.
     */
    private static final int REQUEST_BLUETOOTH_RESULT_CODE = 2;

    /**
     * Bound by ButterKnife.bind in onCreate, so these strings are null before that call.
     */
    @BindString(R.string.motion_detection)
    String MOTION_DETECTION;

    @BindString(R.string.camera_connect)
    String CAMERA_CONNECT_STRING;

    @BindString(R.string.camera_on_wait_connect)
    String CAMERA_ON_WAIT_CONNECT_STRING;

    @BindString(R.string.low_power_mode_dialog_content)
    String LOW_POWER_DIALOG_CONTENT_STRING;

    @BindString(R.string.confirm)
    String CONFIRM_STRING;
    @BindString(R.string.cancel)
    String CANCEL_STRING;

    /**
     * Back arrow for the setting panel; onClickSetting shows it on any setting click and hides it
     * when it is pressed.
     */
    @BindView(R.id.back_press)
    ImageView mBackPressImageView;
    @BindView(R.id.camera_status_text)
    TextView mCameraStatusTextView;

    /**
     * Recording indicator row, its animated icon and label, all driven by upDateRecordConfigView.
     */
    @BindView(R.id.recordingLL)
    LinearLayout mRecordingLL;
    @BindView(R.id.gif_recording)
    ImageView mGifRecording;
    @BindView(R.id.recording)
    TextView mRecordingTv;

    /**
     * Read from the launch bundle in onCreate. Almost every handler dereferences _user and _device
     * without a check.
     */
    private User _user;
    private IDevice _device;
    /**
     * One Viewer per remote client connection. clearUselessViewer keeps the count below
     * Viewer.MAX_VIEWER before each new viewer is added; the constructor argument is only the
     * starting capacity.
     */
    private ArrayList<Viewer> _viewers = new ArrayList<>(Viewer.MAX_VIEWER);

    //_master对应account，管理流流量
    private Master _master;

    /**
     * Set only when "BindBLEDevice" is chosen, and read again in onActivityResult after the
     * Bluetooth enable dialog.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Assigned only when onCreate runs without saved state. After a recreation it stays null, and
     * handleMotionUpdate then skips the panel refresh and the motion broadcast.
     */
    private NormalSettingFragment fragment;

    /**
     * Non-null exactly while the overheat receiver is registered; registerListener and
     * unRegisterListener keep that pairing.
     */
    private BatteryBroadcast mBatteryTemperatureReceiver;
    private SurfaceViewRenderer cameraView;
    /**
     * Null until the permissions are granted and initCameraView runs, which is why most handlers
     * check it first.
     */
    private WebrtcManager webrtcManager;

    /**
     * Audio mode and speakerphone state captured in onCreate before any session changes them;
     * MASTER_OFF and onDestroy put these values back.
     */
    private AudioManager mAudioManager;
    private int mOriginalAudioMode;
    private boolean mOriginalSpeakerphoneOn;
    /**
     * Handles the finished-recording broadcast registered in onCreate.
     */
    private BroadcastReceiver mUiChangeReciever=new UiChangeBroadReciver();
    /**
     * Holds the handlers for incoming server commands. Each handler answers with the message's
     * sequence number.
     */
    WsHandler wsHandler=new WsHandler();

    /**
     * Subscribed to the WsServiceWorker session stream in onCreate and removed in onDestroy; each
     * Boolean it gets is passed to sessionExpireExit as the force flag.
     */
    Observer sessionObserver=new SessionObserver();

    /**
     * Lets a component see raw touch down and up events that reach the activity, through
     * onTouchEvent.
     */
    public interface onDoubleTapListener {
        void onDown(MotionEvent event);
        void onUp(MotionEvent event);
    }

    private onDoubleTapListener mDoubleTapListener;

    /**
     * Only one listener is kept, so setting a new one replaces the previous one; onDestroy drops
     * it.
     */
    public void setDoubleTapListener(onDoubleTapListener l) {
        mDoubleTapListener = l;
    }

    public WebrtcManager getWebRtcManager() {
        return webrtcManager;
    }

    /**
     * Binds the advertising banner view to AdvertiseBanner, which drives its content.
     */
    private void initBanner() {
        Banner mBanner = findViewById(R.id.banner);
        AdvertiseBanner bannerAPI = new AdvertiseBanner();
        bannerAPI.start(mBanner, this);
    }

    /**
     * Order matters here. ButterKnife must bind before any bound view or string is used, and the
     * bundle must be read before _device is used. The receivers are registered next, and the
     * permission screen is started last, because the camera is only built from its result.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewer_layout);
        ButterKnife.bind(this);

        // A missing bundle ends the activity with an exception, so the later code can rely on the
        // bundle having been read.
        Bundle bundle = getIntent().getBundleExtra(BUNDLE_ARGS);
        if (bundle != null) {
            _user = (User) bundle.getSerializable(User.ARGS_USER);
            LogUtil.di(TAG, "_user:" + _user);

            _device = (IDevice) bundle.getSerializable(IDevice.ARGS_DEVICE);
            // The view model is scoped to this activity, so the ViewModelProvider lookup in
            // handleFlip returns this same instance and reaches the observer set up in
            // obserDirection.
            DeviceViewModel deviceViewModel = new ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(this.getApplication())).get(DeviceViewModel.class);
            deviceViewModel.init(_device,this.getApplication());
            obserDirection(deviceViewModel);
            LogUtil.di(TAG, "_device:" + _device+" deviceViewModel hash:"+deviceViewModel.hashCode());

            // A new Master has a credential expiry of 0, which handleWebOffer treats as having no
            // channel, so it requests one.
            _master = (Master) FileUtils.deserialize(this, "master.cache");
            if (_master == null) _master = new Master();

            // When AppInfo's check matches, a conflict dialog is shown, but setup still goes on.
            if (AppInfo.checkEwelinkApp(this)) {
                DialogManager.showAppConflictDialog(this);
            }

            LogUtil.di(TAG, "_master:" + _master.toString());
        } else {
            throw new RuntimeException("Bundle empty");
        }
        initBanner();

        // One receiver instance is registered for two actions. The single unregisterReceiver call
        // in onDestroy removes both registrations, and the not-exported flag limits delivery to
        // this app's own broadcasts.
        ContextCompat.registerReceiver(this, wsMessageReceiver, new IntentFilter(BroadcastParamsConst.BROAD_ACTION_NOTIFY_NEW_MOTION), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, wsMessageReceiver, new IntentFilter(BroadcastParamsConst.ACTION_NOTIFY_PTZ.ACTION_NAME_), ContextCompat.RECEIVER_NOT_EXPORTED);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so mBatteryChang gets the current level as
        // soon as it is registered and reports it right away.
        registerReceiver(mBatteryChang, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        ContextCompat.registerReceiver(this, mUiChangeReciever,new IntentFilter(BroadcastParamsConst.ACTION_SHOW_RECORD_DONE.ACTION_NAME_), ContextCompat.RECEIVER_NOT_EXPORTED);

        // The result returns to onActivityResult under APPLY_PERMISSION; the camera view depends
        // on it.
        startActivityForResult(new Intent(this, PermissionActivity.class).putExtra(PermissionActivity.KEY_PERMISSIONS_ARRAY,
                new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}), APPLY_PERMISSION);
        overridePendingTransition(0, 0);//去掉页面权限切换的动画

        // On a recreation the fragment manager restores the fragment itself, so a second one is
        // not added.
        if (savedInstanceState == null) {
            LogUtil.di(TAG, "savedInstanceState == null,create NormalSettingFragment");
            fragment = new NormalSettingFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.setting_container, fragment, "NormalSettingFragment").addToBackStack(NormalSettingFragment.class.getSimpleName()).commit();
        }
        // Captured before any viewer connects, so that MASTER_OFF and onDestroy can restore the
        // user's own audio routing.
        mAudioManager= (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mOriginalAudioMode=mAudioManager.getMode();
        mOriginalSpeakerphoneOn=mAudioManager.isSpeakerphoneOn();
        LogUtil.i(TAG,"OriginalAudioMode:"+ mOriginalAudioMode +",OriginalSpeakerphoneOn:"+mOriginalSpeakerphoneOn);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Touches the motion event database on a worker thread, so any setup that getInstance does
        // stays off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MotionEventDb.getInstance(ViewerActivity.this).isOpen();
            }
        }).start();
        // onCreate already runs on the UI thread, so this runs at once and shows the indicator
        // that matches the device's stored record flag.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                upDateRecordConfigView(_device.getRecord());
            }
        });
        // WsServiceWorker takes _device, so it can only be built after the bundle has been read;
        // it is added as a lifecycle observer before the session observer subscribes.
        getLifecycle().addObserver(alarmHandlerWithLifecycleObserver);
        wsServiceWorker=new WsServiceWorker(_device);
        getLifecycle().addObserver(wsServiceWorker);
        wsServiceWorker.observeSession(sessionObserver);
        getLifecycle().addObserver(new AudioMonitor(this));
        getLifecycle().addObserver(new TestCasesInViewActivityLifeCycleObserver());
        getLifecycle().addObserver(flashMonitorWithLifecycleObserver);
    }

    WsServiceWorker wsServiceWorker;

    @Override
    protected void onRestart() {
        super.onRestart();
        LogUtil.i(TAG, " onRestart");
    }

    /**
     * Maps the phone's ringer mode onto the device's speak value and reports a change. Vibrate
     * counts as silent. Example: model RINGER_MODE_VIBRATE (1) becomes RINGER_MODE_SILENT (0); if
     * getSpeak() is already 0, nothing is sent. Otherwise "speakOn" is true only for
     * RINGER_MODE_NORMAL, and the new value is stored.
     */
    public void onRingerChange(int model) {
        if (_device == null) {
            LogUtil.i(TAG, " onRingerChange should not be here");
            return;
        }
        LogUtil.i(TAG, "onRingerChange:model is: " + model + " device speaker is:" + _device.getSpeak());
        if (model == AudioManager.RINGER_MODE_VIBRATE) {
            model = AudioManager.RINGER_MODE_SILENT;
        }
        if (model != _device.getSpeak()) {
            try {
                JSONObject params = new JSONObject();
                params.put("speakOn", model == AudioManager.RINGER_MODE_NORMAL);
                updateToCkWs(params);
                _device.setSpeak(model);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Capture stops whenever the activity leaves the foreground; onResume decides whether to
        // start it again.
        if (webrtcManager != null && webrtcManager.getIsCapturing()) {
            webrtcManager.stopCapture();
        }

    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtil.i(TAG, "screen is:" + newConfig.orientation);
        // The manager is restarted so the capture follows the new orientation. This runs only for
        // configuration changes that the activity handles itself.
        if (webrtcManager != null) {
            webrtcManager.restart();
        }
    }

    /**
     * Created on the thread that builds the activity, the main thread, so viewer callbacks from
     * other threads can change the audio route and status text through it.
     */
    Handler connectionUIHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            LogUtil.i(TAG, "UIHandler get message :" + msg.what);
            switch (msg.what) {
                case MASTER_ON:
                    if(mAudioManager!=null) {
                        // Communication mode with the speaker on routes the session's audio out
                        // loud while a viewer is connected.
                        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION); // 设置为通信模式
                        mAudioManager.setSpeakerphoneOn(true);
                        LogUtil.i(TAG,"track on audio mode:"+mAudioManager.getMode()+",isSpeakerphoneOn"+mAudioManager.isSpeakerphoneOn());
                    }
                    mCameraStatusTextView.setText(CAMERA_CONNECT_STRING);
                    break;
                case MASTER_OFF:
                    if(mAudioManager!=null) {
                        mAudioManager.setMode(mOriginalAudioMode); // 恢复原来的模式
                        mAudioManager.setSpeakerphoneOn(mOriginalSpeakerphoneOn);
                        LogUtil.i(TAG,"track off audio mode:"+mAudioManager.getMode()+",isSpeakerphoneOn"+mAudioManager.isSpeakerphoneOn());
                    }
                    mCameraStatusTextView.setText(CAMERA_ON_WAIT_CONNECT_STRING);
                    break;

                default:
                    ;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Capture restarts unless overheat protection has fired and nobody is watching. Example:
        // the receiver exists, it has fired, and _viewers is empty, so no capture; with one viewer
        // in the list, capture starts anyway.
        if (webrtcManager != null ) {
            if (webrtcManager.getIsCapturing()) LogUtil.i(TAG, "already capturing,");
            else {
                if (mBatteryTemperatureReceiver != null) {
                    if (!mBatteryTemperatureReceiver.getHasTriggerOverHeat() || !_viewers.isEmpty()) {
                        LogUtil.i(TAG, "isOver heated:" + mBatteryTemperatureReceiver.getHasTriggerOverHeat() + " hasView:" + !_viewers.isEmpty());
                        webrtcManager.startCapture();
                    } else LogUtil.i(TAG, "getHasTriggerOverHeat,dont start capture");
                } else {
                    LogUtil.i(TAG, " onResume startCapture");
                    webrtcManager.startCapture();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.i(TAG, "onDestroy");
        // The teardown stops observing the session and closes every viewer connection. It then
        // removes the overheat and battery receivers, gives the saved audio mode back, and
        // unregisters the remaining receivers.
        wsServiceWorker.disObserveSession(sessionObserver);
        if (mDoubleTapListener != null) mDoubleTapListener = null;
        clearAllViewer();
        unRegisterListener();
        unregisterReceiver(mBatteryChang);
        if(mAudioManager!=null) {
            mAudioManager.setMode(mOriginalAudioMode);
            mAudioManager.setSpeakerphoneOn(mOriginalSpeakerphoneOn);
        }

        unregisterReceiver(wsMessageReceiver);
        unregisterReceiver(mUiChangeReciever);
    }

    @Override
    public void onFragmentSettingFinish(String fragmentTag) {
        LogUtil.di(TAG, "onFragmentSettingFinish tag:" + fragmentTag);
        switch (fragmentTag) {
            case "Logout":
                // A user-chosen logout passes false, while the session observer passes the flag it
                // receives.
                sessionExpireExit(false);
                break;
            case "MicrophoneOn":
                try {
                    JSONObject params = new JSONObject();
                    params.put("microphone", 1);
                    updateToCkWs(params);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                LogUtil.di(TAG, "onFragmentSettingFinish microphone on");
                ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setMicrophoneMute(false);
                if (webrtcManager != null) webrtcManager.startAudio();
                break;
            case "MicrophoneOff":
                try {
                    JSONObject params = new JSONObject();
                    params.put("microphone", 0);
                    updateToCkWs(params);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                LogUtil.di(TAG, "onFragmentSettingFinish microphone off");
                ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setMicrophoneMute(true);
                if (webrtcManager != null) webrtcManager.stopAudio();
                break;
            case "FrontCameraDirection":
            case "RearCameraDirection":
                try {
                    JSONObject params = new JSONObject();
                    // The direction is 0 for the front camera and 1 for the rear one, the same
                    // values obserDirection sends.
                    params.put("direction", fragmentTag.equals("FrontCameraDirection") ? 0 : 1);
                    updateToCkWs(params);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (webrtcManager != null) webrtcManager.changeCapture();
                break;
            case "OverheatProtectionOn":
                UpdateSettingsRequest openReq = new UpdateSettingsRequest(1, _user.getRegion(), _device.getDeviceid(), _device.getApikey());
                // The HTTP update has no callback, so the overheat listener is switched whether or
                // not the server accepts the change.
                HttpUtil.getInstance().sendRequest("OverHeatUpdate", openReq, null);
                registerListener();
                break;
            case "OverheatProtectionOff":
                UpdateSettingsRequest closeReq = new UpdateSettingsRequest(0, _user.getRegion(), _device.getDeviceid(), _device.getApikey());
                HttpUtil.getInstance().sendRequest("OverHeatUpdate", closeReq, null);
                unRegisterListener();
                break;
            case "BindBLEDevice":
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // A null adapter means the phone has no Bluetooth, so the flow stops here.
                if (mBluetoothAdapter == null) {
                    // 如果为空，则表示不支持蓝牙
                    LogUtil.i(TAG, "blue tooth switch off");
                    return;
                }
                if (!mBluetoothAdapter.isEnabled()) {
                    //如果没有开启蓝牙，则提醒开启
                    LogUtil.i(TAG, "blue tooth disable");
                    Intent mIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // The enable dialog returns through onActivityResult with
                    // REQUEST_BLUETOOTH_RESULT_CODE, which lists the devices if Bluetooth is now
                    // on.
                    startActivityForResult(mIntent, REQUEST_BLUETOOTH_RESULT_CODE);
                } else {
                    LogUtil.i(TAG, "blue tooth enable");
                    showBLEDevices();
                }
                break;
            case "motionOn":
                sendBroadcast(new Intent(WebrtcManager.ACTION_MOTION_PRERFERENCE_CHANGE));
                // "motionOn" and "motionOff" send the same message built from
                // _device.getMotionDetect(), so on and off differ only by the level already stored
                // in _device.
                updateToCkWs(WSParamsJsonFactory.MotionWsJSonFactory.createMotionSwitchJson(_device.getMotionDetect()));
               break;
            case "motionOff":
                sendBroadcast(new Intent(WebrtcManager.ACTION_MOTION_PRERFERENCE_CHANGE));
                updateToCkWs(WSParamsJsonFactory.MotionWsJSonFactory.createMotionSwitchJson(_device.getMotionDetect()));
                break;
            case "recordOn":
                try {
                    JSONObject params = new JSONObject();
                    // The record flag is 1 to record and 0 to stop. The indicator is updated right
                    // after the broadcast that tells WebrtcManager about the new preference.
                    params.put("record", 1);
                    updateToCkWs(params);
                    sendBroadcast(new Intent(WebrtcManager.ACTION_RECORD_PRERFERENCE_CHANGE));
                    upDateRecordConfigView(1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "recordOff":
                try {
                    JSONObject params = new JSONObject();
                    params.put("record", 0);
                    updateToCkWs(params);
                    sendBroadcast(new Intent(WebrtcManager.ACTION_RECORD_PRERFERENCE_CHANGE));
                    upDateRecordConfigView(0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default: ;
        }
    }

    public void showBLEDevices() {
        // Android 12 and later need the scan and connect permissions at runtime. Without them the
        // request is made and this method returns, and onRequestPermissionsResult calls it again
        // once both are granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_BLUETOOTH_RESULT_CODE_SCAN_ANDD_CONN);
                return;
            }
        }
        new BLEDeviceDialog(this, _device).show();
    }

    long pre = System.currentTimeMillis();

    /**
     * The last percentage computed by mBatteryChang, overwritten on every battery broadcast.
     */
    long preBattery = 0;
    /**
     * Reports the battery level in four bands: 80 and up, 21 to 79, 11 to 20, and 10 or less. Each
     * band has a flag that stops repeats within that band. A flag is set only after the server
     * answers with error 0, so a failed send is tried again on the next broadcast. Entering a band
     * clears the other flags, so coming back to a band reports again.
     */
    BroadcastReceiver mBatteryChang = new BroadcastReceiver() {
        boolean mSendBroadCast20 = false;
        boolean mSendBroadCast10 = false;
        boolean mSendBroadCast80 = false;

        boolean mSendBroadCast79 = false;

        // Wraps {"battery": n} with WSParamsJsonFactory.commonJson and sends it, using its "d_seq"
        // to match the reply. It returns true when the send call did not throw. The callback gets
        // true only when the reply's "error" is 0.
        public boolean updateBattery(int currentBattery, final Consumer<Boolean> callback) {
            JSONObject json = new JSONObject();
            try {
                json.put("battery", currentBattery);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                JSONObject updateJson = WSParamsJsonFactory.commonJson(json, _device, _user);
                CKWebSocketManager.getInstance(ViewerActivity.this).send(_device.getWsUrl(), new CKWsRequest<String>(updateJson.optLong("d_seq"), updateJson.toString()), new CKWsResponse<String>() {
                    @Override
                    public void onResponse(@NonNull String response) {
                        LogUtil.di(TAG, "update battery response:" + response);
                        JSONObject json = null;
                        try {
                            json = new JSONObject(response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (json.optInt("error") == 0) {
                            if (callback != null) callback.accept(true);
                            LogUtil.di(TAG, "update error 0");
                        } else {
                            if (callback != null) callback.accept(false);
                        }
                    }

                });
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
            // Converts level/scale to a whole percentage, with the fraction dropped. Example:
            // level 45 of scale 50 gives 0.9 × 100 = 90, and level 1 of scale 3 gives 33.
            final int currentBattery = (int) (((float) level / scale) * 100.0f);
            LogUtil.di(TAG, "currentBattery is:" + currentBattery);
            // Example: 85 lands in the first band, 50 in the second, 15 in the third and 5 in the
            // last.
            if (currentBattery >= 80) {
                if (!mSendBroadCast80) {
                    updateBattery(currentBattery, aBoolean -> {
                        if (aBoolean) mSendBroadCast80 = true;
                    });
                } else {
                    LogUtil.di(TAG, "高于80的电量不再push");
                }
                mSendBroadCast20 = false;
                mSendBroadCast10 = false;
                mSendBroadCast79 = false;
            } else if (currentBattery > 20) {
                if (!mSendBroadCast79) {
                    updateBattery(currentBattery, aBoolean -> {
                        if (aBoolean) mSendBroadCast79 = true;
                    });
                } else {
                    LogUtil.di(TAG, "低于80高于20的电量不再push");
                }
                mSendBroadCast80 = false;
                mSendBroadCast20 = false;
                mSendBroadCast10 = false;
            } else if (currentBattery > 10) {
                mSendBroadCast80 = false;
                mSendBroadCast10 = false;
                mSendBroadCast79 = false;
                if (!mSendBroadCast20) {
                    updateBattery(currentBattery, aBoolean -> {
                        if (aBoolean) mSendBroadCast20 = true;
                    });
                } else {
                    LogUtil.di(TAG, "低于20的电量不再push");
                }
            } else {
                mSendBroadCast80 = false;
                mSendBroadCast79 = false;
                mSendBroadCast20 = false;
                if (!mSendBroadCast10) {
                    updateBattery(currentBattery, aBoolean -> {
                        if (aBoolean) mSendBroadCast10 = true;
                    });
                } else {
                    LogUtil.di(TAG, "低于10的电量不再push");
                }
            }
            preBattery = currentBattery;
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mDoubleTapListener != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mDoubleTapListener.onDown(event);
                    break;
                case MotionEvent.ACTION_UP:
                    mDoubleTapListener.onUp(event);
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Runs each time the view model reports a camera change. It reads getIsReared and sends
     * direction 1 for rear or 0 for front, then switches the capture. Before initCameraView has
     * made the manager, the change is only logged and neither sent nor applied.
     */
    public void obserDirection(DeviceViewModel deviceViewModel) {
        deviceViewModel.getRearChanged().observe(this, new androidx.lifecycle.Observer<Integer>() {
            @Override
            public void onChanged(Integer integer) {
                LogUtil.i(TAG,"设置为"+(deviceViewModel.getIsReared().getValue()?"后置":"前置"));
                if (webrtcManager != null){
                    JSONObject data = new JSONObject();
                    try {
                        data.put("direction", deviceViewModel.getIsReared().getValue() ? 1 : 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    updateToCkWs(data);
                    webrtcManager.changeCapture();
                }else LogUtil.i(TAG, "peerFactoryManager 未完成初始化");
            }
        });
    }


    BroadcastReceiver wsMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PTZ state broadcasts are sent to the server with their state extra, 0 when missing.
            // Motion events carry their time extra, or the current time when the extra is absent.
            switch (intent.getAction()) {

                case BroadcastParamsConst.ACTION_NOTIFY_PTZ.ACTION_NAME_:
                    updateToCkWs(WSParamsJsonFactory.PtzJSonFactory.createShowPtzJson(intent.getIntExtra(BroadcastParamsConst.ACTION_NOTIFY_PTZ.ACTION_STATE, 0)));
                    break;
                case BroadcastParamsConst.BROAD_ACTION_NOTIFY_NEW_MOTION:

                    updateToCkWs(WSParamsJsonFactory.MotionWsJSonFactory.createMotionEventJson(intent.getLongExtra(BroadcastParamsConst.PARAMS_MOTION_TIME, System.currentTimeMillis())));

            }
        }
    };


    /**
     * 更新移动侦测等级
     *
     * @param jsonObject
     */
    public void handleMotionUpdate(JSONObject jsonObject) {
        // Runs on the main thread, through handler, after the answer to the server has been sent.
        // A level of 0 keeps the previous level in "MOTION_LEVEL" so it can be restored later; a
        // non-zero level replaces it. Example: _device holds 3 and the message brings 0, so 3 is
        // saved and _device becomes 0. The device is then saved to file and the panel and
        // WebrtcManager are told.
        respondParamsUpdate(jsonObject.optLong("sequence"));
        int motion_detect = jsonObject.optJSONObject("params").optInt("motion_detect");
        if (motion_detect == 0) {//当变为0时
            SharedPreferences sp = getSharedPreferences("CONFIG", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("MOTION_LEVEL", _device.getMotionDetect());
            editor.commit();
        } else {//非0时，更新上次记录
            SharedPreferences sp = getSharedPreferences("CONFIG", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("MOTION_LEVEL", motion_detect);
            editor.commit();
            Log.i(TAG, "commit motion:" + motion_detect);
        }
        _device.setMotionDetect(motion_detect);
        FileUtils.serialize(this, _device, IDevice.fileName);//save device
        if (fragment != null) {
            LogUtil.i(TAG, "updateMotionUi");
            fragment.updateMotionUi();
            sendBroadcast(new Intent(WebrtcManager.ACTION_MOTION_PRERFERENCE_CHANGE));
        } else LogUtil.i(TAG, "fragment is gone");
    }

    private void initCameraView() {
        // Called only from the permission result. It builds the manager, lets the lifecycle drive
        // it, and applies the device's low-power brightness and microphone state. It starts the
        // overheat listener if that setting is on, then reports the play type.
        LogUtil.i(TAG, "initCameraView");
        cameraView = findViewById(R.id.camera_view);
        webrtcManager = new WebrtcManager(this, _device, cameraView);
        getLifecycle().addObserver(webrtcManager);
        if (_device.getLowPowerMode() == 1) {
            DeviceUtils.setWindowBrightness(this, 1);
        }
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The microphone is muted for any value other than 1.
        audioManager.setMicrophoneMute(_device.getMicrophone() != 1);
        LogUtil.di(TAG, "initCameraView isMicrophoneMute:" + audioManager.isMicrophoneMute());
        if (_device.getOverheatProtection() == 1) registerListener();
        updateDeviceType();
    }


    /**
     * Parses the server command messages and answers each one by its "sequence". Some handlers
     * post their work to the main thread, and others run on the calling thread.
     */
    class WsHandler {
        void handlePan(JSONObject json) {

            // A message without "velocity" is ignored and not answered; a missing direction is
            // read as 0.
            if (!json.optJSONObject("params").isNull("velocity")) {
                int velocity = json.optJSONObject("params").optInt("velocity");
                int cam_pan_direction = json.optJSONObject("params").optInt("cam_pan_direction");
                BLEController.getInstance((Application) getApplicationContext()).move(cam_pan_direction, velocity);
            }
        }
        void handlerFeedBack(JSONObject jsonObject) {

            // Uploads the current log file, tagged "user-feedback", and then acknowledges the
            // command.
            long sequence = jsonObject.optLong("sequence");
            LogUtil.upLoadSilentLog(new File(LogUtil.getLogFilePath()), _user.getRegion(), _device.getDeviceid(), _device.getApikey(), "user-feedback", null);
            respondParamsUpdate(sequence);
        }

        private void handlerSoundBoxOffer(JSONObject jsonObject, String from) {
            // Any viewer from the same source is closed and removed first, so a repeated request
            // from one client replaces its earlier connection instead of adding a second one.
            Iterator<Viewer> iterator = _viewers.iterator();
            while (iterator.hasNext()) {
                Viewer item = iterator.next();
                if (item.getSource().equals(from)) {
                    item.clear();
                    iterator.remove();
                }
            }
            try {
                long sequence = jsonObject.optLong("sequence");

                JSONObject params = jsonObject.optJSONObject("params");
                String clientId = params.optJSONObject("videoReq").optString("clientId");
                LogUtil.di(TAG, "clientId:" + clientId);
                boolean trickleIce = params.optJSONObject("videoReq").optBoolean("trickleIce");

                JSONObject jsonChanne = params.optJSONObject("videoReq").optJSONObject("channel");
                String arn = jsonChanne.optString("arn");
                String region = jsonChanne.optString("region");
                long expire = jsonChanne.optLong("expire");
                String key = jsonChanne.optJSONObject("credential").optString("key");
                String secret = jsonChanne.optJSONObject("credential").optString("secret");
                String token = jsonChanne.optJSONObject("credential").optString("token");
                long credential_expire = jsonChanne.optJSONObject("credential").optLong("expire");
                // credential expired: take the channel from the request
                long current_time = System.currentTimeMillis();

                // The cached credential is kept while its expiry is set and not yet past.
                // Otherwise, for example when the cache is new and its expiry is 0, the channel in
                // the request replaces it and is saved to "master.cache".
                if (_master.getCredentialExpire() != 0 && _master.getCredentialExpire() >= current_time) {
                    LogUtil.i(TAG, "=== arn can used ===");
                } else {
                    LogUtil.i(TAG, " === reset arn ===");
                    _master.setArn(arn);
                    _master.setRegion(region);
                    _master.setArnExpire(expire);
                    _master.setKey(key);
                    _master.setSecret(secret);
                    _master.setToken(token);
                    _master.setCredentialExpire(credential_expire);
                    LogUtil.di(TAG, "handler " + from + " master:" + _master.toString());
                    FileUtils.serialize(ViewerActivity.this, _master, "master.cache");
                }

                // The answer always carries _master's credential, cached or just replaced, and a
                // viewer is created only when that answer was actually sent.
                if (respondViewerClient(sequence)) {
                    pushUmeng(from, "AnswerViewerRequest");// 回答流成功,正式接收流
                    initViewer(trickleIce, clientId, from);
                }

            } catch (Exception e) {
                // Any missing nested object ends in this catch, which closes the log marker with
                // the error and leaves the request unanswered.
                markerInterrupt("parse " + from + " Json exception:" + e);
            }
        }

        private void handleWebOffer(JSONObject jsonObject) {
            // Handles a request without a channel. Either the cached credential is used, or a new
            // channel is fetched over HTTP first. The device id for that request comes from the
            // message's "deviceid" field.
            String from = jsonObject.optJSONObject("params").optJSONObject("videoReq").optString("from");
            boolean trickleIce = jsonObject.optJSONObject("params").optJSONObject("videoReq").optBoolean("trickleIce");
            String clientId = jsonObject.optJSONObject("params").optJSONObject("videoReq").optString("clientId");
            String id = jsonObject.optString("deviceid");

            long sequence = jsonObject.optLong("sequence");

            // current time > credential.expire, recreate channel, call getChannelInfo
            long current_time = System.currentTimeMillis();
            // An expiry of 0, meaning no cached channel, or a past expiry fetches a new channel
            // before answering. Otherwise the request is answered at once with the cached one.
            if (_master.getCredentialExpire() == 0 || _master.getCredentialExpire() < current_time) {
                pushUmeng(from, "SendChannelRequest");//request channel 发送
                marker("RequestChannelInfoRequest start");
                RequestChannelInfoRequest requestChannelInfoRequest = new RequestChannelInfoRequest(from, _user.getRegion(), id, _device.getApikey());
                HttpUtil.getInstance().sendRequest("RequestChannelInfo", requestChannelInfoRequest, new BaseResponse.CallBack() {
                    @Override
                    public void onSuccess(JSONObject jsonObject, String ts) {
                        try {
                            marker("RequestChannelInfoRequest success with response error : "+jsonObject.optInt("error"));
                            // A non-zero error leaves the viewer's request unanswered and creates
                            // no viewer; only a successful channel reply is saved and used.
                            if (jsonObject.optInt("error") == 0) {
                                pushUmeng(from, "ReceiveChannelResponse");//response channel 接收
                                _master.setArn(jsonObject.optJSONObject("data").optString("arn"));
                                _master.setRegion(jsonObject.optJSONObject("data").optString("region"));
                                _master.setArnExpire(jsonObject.optJSONObject("data").optLong("expire"));
                                _master.setKey(jsonObject.optJSONObject("data").optJSONObject("credential").optString("key"));
                                _master.setSecret(jsonObject.optJSONObject("data").optJSONObject("credential").optString("secret"));
                                _master.setToken(jsonObject.optJSONObject("data").optJSONObject("credential").optString("token"));
                                _master.setCredentialExpire(jsonObject.optJSONObject("data").optJSONObject("credential").optLong("expire"));
                                FileUtils.serialize(ViewerActivity.this, _master, "master.cache");
                                if (respondViewerClient(sequence)) {
                                    pushUmeng(from, "AnswerViewerRequest");// 回答流成功,正式接收流
                                    initViewer(trickleIce, clientId, from);
                                }
                            }

                        } catch (Exception e) {
                            markerInterrupt("RequestChannelInfoRequest success with parse Json exception:" + e);
                        }
                    }

                    @Override
                    public void onFail(Exception e) {
                        markerInterrupt("RequestChannelInfoRequest fail with exception:" + e);
                    }
                });

            } else if (respondViewerClient(sequence)) {
                pushUmeng(from, "AnswerViewerRequest");// 回答流成功,正式接收流
                initViewer(trickleIce, clientId, from);
            }
        }

        /**
         * Stale viewers are cleared first, so the size limit in clearUselessViewer is applied
         * before a new viewer can be added. Whether the request has a channel decides which path
         * handles it. Before the camera is set up, the request is left unanswered.
         */
        void handleVideoReq(JSONObject jsonObject) {
            if (webrtcManager == null) return;
            clearUselessViewer();
            String from = jsonObject.optJSONObject("params").optJSONObject("videoReq").optString("from");//receive request 接收
            marker("receive" + from + " client view request");
            // the request may carry channel credentials, so they are left out of the log
            LogUtil.addMarker("videoReq from:" + from + " sequence:" + jsonObject.optLong("sequence"), Thread.currentThread().getId());
            pushUmeng(from, "ReceiveViewerRequest");
            if (jsonObject.optJSONObject("params").optJSONObject("videoReq").isNull("channel")) {
                handleWebOffer(jsonObject);
            } else {
                handlerSoundBoxOffer(jsonObject, from);
            }

        }

        void handleMotionDetection(JSONObject jsonObject){
            // Handed to the activity's main-thread handler, because handleMotionUpdate touches the
            // setting panel's views.
            handler.obtainMessage(MSG_UPDATE_MOTION, jsonObject).sendToTarget();
        }

        void handleTorch(final JSONObject jsonObject){
            // Posted to the main thread. The answer is sent only when the manager exists, so a
            // torch command sent before the camera is set up gets no answer.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    LogUtil.i(TAG, "handleTorch");
                    int open = jsonObject.optJSONObject("params").optInt("torch");
                    boolean torchOn = open == 1;
                    if (webrtcManager != null) {
                        webrtcManager.toggleCameraFlash(torchOn);
                        respondParamsUpdate(jsonObject.optLong("sequence"));
                    } else LogUtil.i(TAG, "mCameraViewHandler 未创建，无法toggle flash");
                }
            });
        }

        public void handleRotate(JSONObject jsonObject){
                // Runs on the calling thread. Unlike handleTorch, it answers even when no manager
                // exists yet.
                LogUtil.i(TAG, "handleRotate");
                if (webrtcManager != null) {
                    webrtcManager.rotate();
                } else LogUtil.i(TAG, "mCameraViewHandler 未创建，无法handleRotate");
                respondParamsUpdate(jsonObject.optLong("sequence"));
        }

        void handlerSharpnessChange(JSONObject jsonObject){
            // Answers first, then saves the new sharpness in _device and on file, so a camera
            // started later can use it; a running camera gets it at once.
            long sequence = jsonObject.optLong("sequence");

            //回复sequence
            respondParamsUpdate(sequence);

            int sharpness = jsonObject.optJSONObject("params").optInt("sharpness");
            _device.setSharpness(sharpness);
            //转储设备信息
            FileUtils.serialize(ViewerActivity.this, _device, IDevice.fileName);

            if (webrtcManager != null) webrtcManager.changeSharpness(sharpness);
        }

        public void handleSpeaker(final JSONObject json){
            // Changing the ringer mode needs Do Not Disturb access. Without it the command is
            // answered with the error reply from JSonHelper and nothing changes.
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (!notificationManager.isNotificationPolicyAccessGranted()) {//没有勿扰权限，不处理该指令，返回错误码
                CKWebSocketManager.getInstance(ViewerActivity.this).send(_device.getWsUrl(), JSonHelper.respondWhenNotGrantNoDisturb(json.optLong("sequence"), _user, _device).toString());
                return;
            }
            //有勿扰权限，则调用AudioManager，改铃声扬声器模式
            if (json.optJSONObject("params").optBoolean("speakOn")) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.i(TAG, "setRingerMode(AudioManager.RINGER_MODE_NORMAL)");
                        mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                        // The speak values 2 and 0 set here are the ringer mode constants for
                        // normal and silent, so onRingerChange sees no difference when the ringer
                        // change is reported and sends nothing back.
                        _device.setSpeak(2);
                        respondParamsUpdate(json.optLong("sequence"));
                    }
                });
            } else {
                try {
                    //只修改ringer mode,不修改volume(设置ringer为静音之后，media音频也静音，所以再改回去为正常音量)
                    getWindow().getDecorView().post(new Runnable() {
                        @Override
                        public void run() {
                            _device.setSpeak(0);
                            mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                        }
                    });
                    getWindow().getDecorView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                        }
                    }, 300);
                } catch (RuntimeException runtimeException) {
                    LogUtil.i(TAG, "setRingerMode(AudioManager.RINGER_MODE_SILENT) with RuntimeException");
                }
                LogUtil.i(TAG, "setRingerMode(AudioManager.RINGER_MODE_SILENT)");
                // In this branch the answer goes out right away, before the posted ringer change
                // and the volume reset 300 ms later have run.
                respondParamsUpdate(json.optLong("sequence"));
            }
        }

        /**
         * 0:front,1:after
         * @param json
         */
        public void handleFlip(JSONObject json){
            LogUtil.i(TAG, "handleFlip,current direction is:" + _device.getDirection());
            // The new direction is taken from _device (0 front, 1 rear). The view model update is
            // posted to the main thread, where obserDirection switches the camera (once) and
            // reports the direction; the answer below is sent without waiting for it.
            int newDirection = _device.getDirection() == 0 ? 1 : 0;
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    new ViewModelProvider(ViewerActivity.this, ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication())).get(DeviceViewModel.class).setRear(newDirection == 1);
                }
            });

            respondParamsUpdate(json.optLong("sequence"));
        }

        public void keyProgress(JSONObject json){
            // A "keyProgress" from 0 to 100 goes to the Bluetooth controller, and the answer is 0
            // on success or 501 on failure. Out-of-range values get 404, for example 150. A
            // message without the field gets no answer.
            if (!json.optJSONObject("params").isNull("keyProgress")) {
                int state = json.optJSONObject("params").optInt("keyProgress");
                if (state >= 0 && state <= 100) {
                    boolean isOk = BLEController.getInstance((Application) getApplicationContext()).keyProgress((byte) state);
                    respondParamsUpdate(json.optLong("sequence"), isOk?0: 501);
                } else {
                    respondParamsUpdate(json.optLong("sequence"), 404);
                }
            }
        }

        public void commonKey(JSONObject json){
            // Only codes 1 to 4 reach the controller. For example 0 or 5 is answered with 404, and
            // a missing field gets no answer.
            if (!json.optJSONObject("params").isNull("commonKey")) {
                int state = json.optJSONObject("params").optInt("commonKey");
                if (state > 0 && state <= 4) {
                    boolean isOk = BLEController.getInstance((Application) getApplicationContext()).commonKey((byte) state);
                    respondParamsUpdate(json.optLong("sequence"), isOk?0: 501);
                } else {
                    respondParamsUpdate(json.optLong("sequence"), 404);
                }
            }
        }
        public void autoLowLight(JSONObject json){
            // There is no range check: any value goes to the WebRTC manager (or, before the camera
            // is set up, to _device, which the camera reads when it starts) and is answered with
            // error 0.
            if (!json.optJSONObject("params").isNull("autoLowLight")) {
                int state = json.optJSONObject("params").optInt("autoLowLight");
                if (getWebRtcManager() != null) getWebRtcManager().setAutoLowLight(state);
                else _device.setAutoLowLight(state);
                respondParamsUpdate(json.optLong("sequence"), 0);
            }
        }
    }

    /**
     * Only onNext acts. The Boolean it gets is the force flag for sessionExpireExit, and errors
     * and completion are ignored.
     */
    class SessionObserver implements Observer{

        @Override
        public void onSubscribe(Disposable d) {

        }
        @Override
        public void onNext(Object o) {
            sessionExpireExit((Boolean)o);
        }
        @Override
        public void onError(Throwable e) {

        }
        @Override
        public void onComplete() {

        }
    }
    /**
     * Wraps params in an "update" envelope for this device, with "d_seq" set to the current time
     * in milliseconds. The message is sent without waiting for a reply, and a JSON error is only
     * printed.
     */
    @Deprecated
    private void updateToCkWs(JSONObject params) {
        try {
            JSONObject data = new JSONObject();
            data.put("action", "update");
            data.put("userAgent", "device");
            data.put("apikey", _user.getApikey());
            data.put("deviceid", _device.getDeviceid());
            data.put("d_seq", System.currentTimeMillis());
            data.put("params", params);
            LogUtil.i(TAG, "ws send data: " + data.toString());
            CKWebSocketManager.getInstance(this).send(_device.getWsUrl(), data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    class UiChangeBroadReciver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch(action){
                case BroadcastParamsConst.ACTION_SHOW_RECORD_DONE.ACTION_NAME_:
                    String fileName=intent.getStringExtra(BroadcastParamsConst.ACTION_SHOW_RECORD_DONE.PARAM_FILE_NAME);

                    ToastUtils.showToast(context, context.getString(R.string.recording_finish) + "," +
                            context.getString(R.string.record_dest_path) + "\"" + fileName + "\"");
                    upDateRecordConfigView(2);
                    break;
            }
        }
    }

    /**
     * Does nothing if the receiver is already registered, so turning overheat protection on twice
     * still leaves one receiver. Readings are dropped while the app is in the background, and
     * before the camera is set up.
     */
    private void registerListener() {
        if (mBatteryTemperatureReceiver == null) {
            LogUtil.i(TAG, "registerListener");
            // Runs on each battery broadcast. Above the limit with no viewers, capture stops. With
            // viewers, "health": 3 is sent once and the listener removes itself, so capture goes
            // on. At or below the limit, capture restarts if it was stopped. Example: watchNum 2
            // and a high temperature give one health report and no more checks.
            mBatteryTemperatureReceiver = new BatteryBroadcast((JSONObject json) -> {

                if (!MainApplication.IsApplicationForeground){//app后台
                    LogUtil.di(TAG, "app background , interrupt battery update");
                    return;
                }
                LogUtil.i(TAG, "BatteryBroadcast json:" + json);
                if (json.isNull("temperature") || webrtcManager == null) return;
                int temperatureInt = json.optInt("temperature");
                LogUtil.i(TAG, "temperature:" + temperatureInt);

                if (temperatureInt > BatteryBroadcast.OVERHEAT_TEMPERATURE) {
                    if (_master.getWatchNum() == 0) {
                        if (webrtcManager.getIsCapturing()) {
                            LogUtil.i(TAG, "温度过高,stopCapture");
                            webrtcManager.stopCapture();
                        }
                    } else {
                        try {
                            JSONObject params = new JSONObject();
                            params.put("health", 3);
                            updateToCkWs(params);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            // In finally, so the listener is removed even when building the JSON
                            // fails.
                            unRegisterListener();
                        }
                    }
                } else {
                    if (!webrtcManager.getIsCapturing()) {
                        LogUtil.i(TAG, "温度恢复良好时startCapture");
                        webrtcManager.startCapture();
                    }

                }
            });
            registerReceiver(mBatteryTemperatureReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
    }

    private void unRegisterListener() {
        // The null check lets this run from onDestroy, from the off setting and from inside the
        // listener without unregistering twice.
        if (mBatteryTemperatureReceiver != null) {
            LogUtil.di(TAG, "unRegisterListener");
            unregisterReceiver(mBatteryTemperatureReceiver);
            mBatteryTemperatureReceiver = null;
        }
    }
    @Deprecated
    private void respondParamsUpdate(long sequence) {
        JSONObject ackData = new JSONObject();
        try {
            ackData.put("error", 0);
            ackData.put("userAgent", "device");
            ackData.put("apikey", _user.getApikey());
            ackData.put("deviceid", _device.getDeviceid());
            ackData.put("sequence", sequence);
            CKWebSocketManager.getInstance(this).send(_device.getWsUrl(), ackData.toString());
            LogUtil.i(TAG, "respondParamsUpdate:" + ackData.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Acknowledges the command with the given error code, for example 0 on success, 404 for a
     * value out of range and 501 when the controller fails.
     */
    public void respondParamsUpdate(long sequence,int errorCode) {
        JSONObject ackData = new JSONObject();
        try {
            ackData.put("error", errorCode);
            ackData.put("userAgent", "device");
            ackData.put("apikey", _user.getApikey());
            ackData.put("deviceid", _device.getDeviceid());
            ackData.put("sequence", sequence);
            CKWebSocketManager.getInstance(this).send(_device.getWsUrl(), ackData.toString());
            LogUtil.i(TAG, "respondParamsUpdate:" + ackData.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Answers a video request with _master's channel and credential. It returns true once the send
     * call has been made and false only if building the JSON fails. Callers create a viewer only
     * when it returns true.
     */
    private boolean respondViewerClient(long sequence) {
        JSONObject data;
        JSONObject config;
        JSONObject credential;
        try {
            data = new JSONObject();
            config = new JSONObject();
            config.put("arn", _master.getArn());
            config.put("region", _master.getRegion());
            credential = new JSONObject();
            credential.put("key", _master.getKey());
            credential.put("secret", _master.getSecret());
            credential.put("token", _master.getToken());
            credential.put("expire", _master.getCredentialExpire());
            config.put("credential", credential);
            data.put("error", 0);
            data.put("userAgent", "device");
            data.put("apikey", _user.getApikey());
            data.put("deviceid", _device.getDeviceid());
            data.put("sequence", sequence);
            data.put("config", config);
            // the credential is not written to the log
            marker("respondViewerClient sequence:"+sequence);
            CKWebSocketManager.getInstance(this).send(_device.getWsUrl(), data.toString());
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            markerInterrupt("respondViewerClient exception:" + e);
        }
        return false;
    }
    /**
     * usage: login expire
     */
    private void sessionExpireExit(boolean forceExit) {
        // Works only for a user marked as logged in (login 1), so later calls do nothing. It saves
        // the user as offline, clears the cached device and channel, and opens the login screen
        // from the application context, which is why FLAG_ACTIVITY_NEW_TASK is needed.
        LogUtil.di(TAG, "sessionExpireExit");
        if (_user != null && _user.getLogin() == 1) {
            LogUtil.di(TAG, "user being offline");
            _user.setLogin(0);
            FileUtils.serialize(this, _user, User.fileName);
            FileUtils.clearSerialize(this, IDevice.fileName);
            FileUtils.clearSerialize(this, "master.cache");
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("forceExit", forceExit);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppContext.getInstance().getApplicationContext().startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Permission refusal leaves the activity without a camera. The Bluetooth case reads
        // mBluetoothAdapter, which was set when the enable dialog was started.
        switch (requestCode) {
            case APPLY_PERMISSION:
                if (resultCode == PermissionActivity.CALL_BACK_RESULT_CODE_SUCCESS) {
                    initCameraView();
                }
                break;
            case REQUEST_BLUETOOTH_RESULT_CODE:
                LogUtil.i(TAG, "ble permission get");
                if (mBluetoothAdapter.isEnabled()) {
                    LogUtil.i(TAG, "blue tooth enable");
                    showBLEDevices();
                } else {
                    LogUtil.i(TAG, "blue tooth disable");
                }
                break;
            default:
                // Request code 200 (the Bluetooth permissions of showBLEDevices) is answered in
                // onRequestPermissionsResult, not here.
                if (REQUEST_BLUETOOTH_RESULT_CODE_SCAN_ANDD_CONN == requestCode) {
                    LogUtil.i(TAG, "申请蓝牙新权限，result is :" + resultCode);
                    showBLEDevices();
                }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The device list follows once scanning and connecting are granted.
        if (requestCode == REQUEST_BLUETOOTH_RESULT_CODE_SCAN_ANDD_CONN
                && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            showBLEDevices();
        }
    }

    /**
     * Message code for handler, which runs handleMotionUpdate on the thread that built the
     * activity, the main thread.
     */
    public static final int MSG_UPDATE_MOTION = 0;
    Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UPDATE_MOTION:
                    handleMotionUpdate((JSONObject) msg.obj);
                    break;
                default:
            }
        }
    };

    /**
     * Added as lifecycle observers in onCreate. The flash observer only calls the default
     * onResume.
     */
    AlarmHandlerWithLifecycleObserver alarmHandlerWithLifecycleObserver =new AlarmHandlerWithLifecycleObserver(this);
    DefaultLifecycleObserver flashMonitorWithLifecycleObserver=new DefaultLifecycleObserver(){
        @Override
        public void onResume(@NonNull LifecycleOwner owner) {
            DefaultLifecycleObserver.super.onResume(owner);
        }
    };

    private void clearAllViewer() {
        // Closes each viewer before removing it through the iterator, which avoids a
        // ConcurrentModificationException during the loop.
        LogUtil.i(TAG, "clearAllViewer");
        Iterator<Viewer> iterator = _viewers.iterator();
        while (iterator.hasNext()) {
            Viewer item = iterator.next();
            item.clear();
            iterator.remove();
        }
        if (_viewers.size() == 0) LogUtil.i(TAG, "_viewers == null");
    }

    private void clearUselessViewer() {
        LogUtil.di(TAG, "clearExpiredViewer");
        long currentTime = System.currentTimeMillis();
        Iterator<Viewer> iterator = _viewers.iterator();
        while (iterator.hasNext()) {
            Viewer item = iterator.next();
            LogUtil.di(TAG, " get viewer :" + item.toString());
            // && binds tighter than ||, so a viewer is removed when its credential expiry is set
            // and past, or when it is marked offline.
            if (item.getCredentialExpire() != 0 && item.getCredentialExpire() < currentTime || item.getOnline() == 0) {
                LogUtil.di(TAG, "clearExpiredViewer viewer:" + item.getUUID());
                item.clear();
                iterator.remove();
            }
        }
        // If the list is still full, it is sorted with CredentialExpireComparator and the first
        // entry is closed and dropped, leaving room for the new viewer.
        if (_viewers.size() >= Viewer.MAX_VIEWER) {
            LogUtil.di(TAG, "over size viewers");
            CredentialExpireComparator comparator = new CredentialExpireComparator();
            Collections.sort(_viewers, comparator);
            if (_viewers.get(0) != null) {
                _viewers.get(0).clear();
            }
            _viewers.remove(0);
        }
    }
    private void initViewer(boolean trickleIce, String clientId, final String source) {
        // Starts capture if needed, so that a viewer arriving while overheat protection has paused
        // capture still gets video.
        if (!webrtcManager.getIsCapturing()) webrtcManager.startCapture();
        Viewer viewer = new Viewer();
        viewer.setUUID(UUID.randomUUID().toString());
        viewer.setTrickleIce(trickleIce ? 1 : 0);
        viewer.setClientId(clientId);
        viewer.setSource(source);
        // Each viewer keeps its own copy of _master's channel values, so a later credential reset
        // does not change viewers already running.
        viewer.setArn(_master.getArn());
        viewer.setRegion(_master.getRegion());
        viewer.setArnExpire(_master.getArnExpire());
        viewer.setKey(_master.getKey());
        viewer.setSecret(_master.getSecret());
        viewer.setToken(_master.getToken());
        viewer.setCredentialExpire(_master.getCredentialExpire());
        StaticWorkerUtil.submitConnected(this,source,_user.getRegion(),_device.getDeviceid());
        Viewer.ConnectionCallback connectionCallback = new Viewer.ConnectionCallback() {
            @Override
            public void onConnection(Viewer viewer) {
                LogUtil.di(TAG, "onConnection viewer:" + viewer);
                if (viewer.getOnline() == 0) {
                    viewer.setOnline(1);
                    RenewalChannelInfoTimer timer = new RenewalChannelInfoTimer(viewer.getArn(), _user.getRegion(), _device.getDeviceid(), _device.getApikey());
                    timer.start();
                    viewer.setTimer(timer);
                    viewer.setStartWatchTime(System.currentTimeMillis());
                    _master.setWatchNum(_master.getWatchNum() + 1);
                    marker("viewer online, total:"+_master.getWatchNum());
                    connectionUIHandler.sendEmptyMessage(MASTER_ON);
                }
            }

            @Override
            public void onDisConnection(Viewer viewer) {
                LogUtil.di(TAG, "onDisConnection viewer:" + viewer);
                if (viewer.getOnline() == 1) {
                    viewer.setOnline(0);
                    if (viewer.getTimer() != null) viewer.getTimer().stop();
                    if (_master.getWatchNum() > 0) {
                        _master.setWatchNum(_master.getWatchNum() - 1);
                    }
                    if (_master.getWatchNum() == 0) {
                        connectionUIHandler.sendEmptyMessage(MASTER_OFF);
                    }


                    //buryingPoint
                    long cost = System.currentTimeMillis() - viewer.getStartWatchTime();
                    WatchTimeCommonStatisticsRequest watchTimeRequest = new WatchTimeCommonStatisticsRequest(cost, _user.getRegion(), _device.getDeviceid(), source);
                    HttpUtil.getInstance().sendRequest("CommonStatistics", watchTimeRequest, null);
                    LogUtil.i(TAG, "end off WatchTimeCommonStatisticsRequest");
                    marker("viewer offline, remain viewer online :"+_master.getWatchNum());
                }
            }
        };
        // The WebRtc session is started before the viewer is added to the list, so
        // clearUselessViewer only sees viewers that have one.
        WebRtc webRtc = new WebRtc(this,viewer, _user, _device, webrtcManager, connectionCallback);
        webRtc.start();
        viewer.setWebRtc(webRtc);
        _viewers.add(viewer);
        marker("create viewer ");
    }

    public void onClickSetting(View imageview) {
        // The back arrow appears for any setting click, and pressing it hides the arrow again and
        // pops one fragment. The other buttons replace the panel with the chosen fragment, passing
        // the current device and user.
        mBackPressImageView.setVisibility(View.VISIBLE);
        Bundle bundle = new Bundle();
        bundle.putSerializable(ARG_DEVICE, _device);
        bundle.putSerializable(ARG_USER, _user);
        switch (imageview.getId()) {
            case R.id.back_press:
                mBackPressImageView.setVisibility(View.GONE);
                getSupportFragmentManager().popBackStack();
                break;
            case R.id.user_setting:
                SettingFragment fragment = new SettingFragment();
                fragment.setArguments(bundle);
                getSupportFragmentManager().beginTransaction().replace(R.id.setting_container, fragment, "SettingFragment").addToBackStack(SettingFragment.class.getSimpleName()).commit();
                break;
            case R.id.user_info:
                UserInfoFragment userInfoFragment = new UserInfoFragment();
                userInfoFragment.setArguments(bundle);
                getSupportFragmentManager().beginTransaction().replace(R.id.setting_container, userInfoFragment, "UserInfoFragment").addToBackStack(UserInfoFragment.class.getSimpleName()).commit();
                break;
            case R.id.recording_settings:
                RecordingSettingFragment recordingSettingFragment = new RecordingSettingFragment();
                recordingSettingFragment.setArguments(bundle);
                getSupportFragmentManager().beginTransaction().replace(R.id.setting_container, recordingSettingFragment, "RecordingSettingFragment").addToBackStack(RecordingSettingFragment.class.getSimpleName()).commit();
                break;
        }
    }

    /**
     * 1 开始录制中，0 不录，2 录制完成后过渡回录制中
     *
     * @param record
     */
    private void upDateRecordConfigView(int record) {
        // Value 2 is ignored when the device is not set to record. Otherwise "finished" shows for
        // one second before going back to the recording animation, unless the activity is gone by
        // then. Value 0 hides the row now and hides it again after one second.
        if (record == 1) {
            mRecordingLL.setVisibility(View.VISIBLE);
            mRecordingTv.setText(R.string.recording);
            Glide.with(ViewerActivity.this).load(R.drawable.gif_recording).asGif().into(mGifRecording);
        } else if (record == 2) {
            if(_device.getRecord()==0) return;
            mRecordingTv.setText(R.string.recording_finish);
            mGifRecording.setImageDrawable(getDrawable(R.drawable.ic_green_point));
            mGifRecording.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!isDestroyed()) upDateRecordConfigView(1);
                }
            }, 1000l);

        } else {
            mRecordingLL.setVisibility(View.GONE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mRecordingLL.setVisibility(View.GONE);
                }
            },1000);
        }

    }
    private void marker(String markerInfo) {
        // Adds a log marker tied to the current thread's id, so markerInterrupt can close the same
        // marker on that thread.
        LogUtil.addMarker(markerInfo, Thread.currentThread().getId());
    }
    private void markerInterrupt(String exceptionInfo) {
        // Ends the current thread's marker with the error text, passing the region, device id and
        // apikey along to LogUtil.
        LogUtil.endMarker(exceptionInfo, Thread.currentThread().getId(),_user.getRegion(),_device.getDeviceid(),_device.getApikey());
    }
    private void pushUmeng(String feature,String event){
        // Uploads an analytics event. The feature is the request source and the event key depends
        // on the user's region.
        Analytical.onEventUpload(this,feature, Analytical.getRegionEventKey(_user.getRegion(), "WebRtcEvent"), event);
    }
    private void updateDeviceType(){
        // Reports the WEBRTC play type as its ordinal together with the app version. It runs once
        // the camera view is set up.
        JSONObject params = new JSONObject();
        try {
            params.put("playType", CameraConfig.PLAT_TYPE.WEBRTC.ordinal());
            String versionName = AppInfo.getAppVersion(this);
            params.put("fwVersion", versionName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        updateToCkWs(params);
    }

}
