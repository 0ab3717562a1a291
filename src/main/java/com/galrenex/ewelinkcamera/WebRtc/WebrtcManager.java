/*
 * Builds a local WebRTC camera and microphone pipeline for one device and keeps camera capture in
 * step with the device's settings. The constructor's CaptureHolder picks a front or rear camera by
 * the device's direction. init then writes HD and SD capture sizes into the device from that
 * camera's formats, creates the factory, tracks and preview, starts capture, and hands the video
 * track to the encoding, motion and recording services. Torch, rotation and low-light changes are
 * stored in the shared IDevice and take effect by restarting capture, with isCapturing telling
 * whether capture is running. Broadcasts and the lifecycle owner's destroy event drive the rest.
 */
package com.galrenex.ewelinkcamera.WebRtc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.galrenex.ewelinkcamera.Log.LogUtil;
import com.galrenex.ewelinkcamera.Model.CameraConfig;
import com.galrenex.ewelinkcamera.Model.IDevice;
import com.galrenex.ewelinkcamera.Util.CameraUtil;
import com.galrenex.ewelinkcamera.Util.FileUtils;
import com.galrenex.ewelinkcamera.WebRtc.sink.MotionDetectService;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera2WithAECapturer;
import org.webrtc.Camera2WithAEEnumerator;
import org.webrtc.Camera2WithAESession;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * As a lifecycle observer it does work only in onDestroy; onResume just calls the default.
 */
public class WebrtcManager implements DefaultLifecycleObserver {

    private static final String TAG = WebrtcManager.class.getSimpleName();
    private final Context _context;
    private final IDevice _deviceInterface;
    /**
     * Filled by createVideoCapturer with the supported formats of the front and rear cameras
     * found; init reads it to derive the HD and SD sizes.
     */
    private final CameraConfig _cameraConfig;
    public PeerConnectionFactory peerConnectionFactory;
    public AudioTrack localAudioTrack;
    public VideoTrack localVideoTrack;
    private VideoSource videoSource;
    private SurfaceTextureHelper surfaceTextureHelper;
    private AVEncodeService avEncodeService;
    private MotionDetectService mMotionVideoService;
    private RecordService mRecordService;
    /**
     * Broadcast actions heard by a non-exported receiver; each makes the manager re-read the
     * matching setting from the device and start or stop that service.
     */
    public final static String ACTION_MOTION_PRERFERENCE_CHANGE = "com.galrenex.motion.change";
    public final static String ACTION_RECORD_PRERFERENCE_CHANGE = "com.galrenex.start.recording";

    private final static String VideoTrackID = "VideoTrack";
    private final static String AudioTrackID = "AudioTrack";

    /**
     * Set by the holder's startCapture and changeSharpness and cleared by its stopCapture; public
     * calls and the low-light sink read it to choose between restarting now and leaving a change
     * for the next start.
     */
    private final AtomicBoolean isCapturing;
    CaptureHolder captureHolder;

    /**
     * The capturer must exist before init, which returns early without one. lowLightObserver is a
     * field initializer, so it is already set when init runs even though it is declared below.
     */
    public WebrtcManager(Context context, IDevice device, SurfaceViewRenderer cameraView) {
        this._context = context;
        this._deviceInterface = device;
        this._cameraConfig = new CameraConfig();
        this.isCapturing = new AtomicBoolean(false);
        captureHolder = new CaptureHolder();
        captureHolder.createVideoCapturer(_cameraConfig, device);
        init(cameraView);
    }

    private VideoSink lowLightObserver = new LowLightObserver();


    public void init(SurfaceViewRenderer cameraView) {


        LogUtil.di(TAG, "_device:" + _deviceInterface.toString());

        // With no matching camera, init returns before the factory, tracks and services are
        // created, so all of those fields stay null and the public calls below that need them do
        // nothing.
        if (captureHolder.vcapturer == null) {
            LogUtil.i(TAG, "createVideoCapturer fail");
            return;
        }

        // Direction 1 means the rear camera, as in createVideoCapturer. The sizes must be written
        // here, before capture starts, because the holder's startCapture reads them from the
        // device; the format picked with true becomes HD and the one picked with false becomes SD.
        if (this._deviceInterface.getDirection() == 1) {
            List<CameraEnumerationAndroid.CaptureFormat> rearCameraFormat = _cameraConfig.getRearSupportFormat();
            //后置的
            localRecordConfiguration(CameraUtil.getCameraFormat(rearCameraFormat, true), CameraUtil.getCameraFormat(rearCameraFormat, false));
        } else {
            List<CameraEnumerationAndroid.CaptureFormat> frontCameraFormat = _cameraConfig.getFrontSupportFormat();
            localRecordConfiguration(CameraUtil.getCameraFormat(frontCameraFormat, true), CameraUtil.getCameraFormat(frontCameraFormat, false));
        }

        {//Create a Factory Class
            PeerConnectionFactory.InitializationOptions initializationOptions =
                    PeerConnectionFactory.InitializationOptions.builder(_context)
                            .createInitializationOptions();
            PeerConnectionFactory.initialize(initializationOptions);
        }
        // One EGL context is shared by the encoder, decoder, preview renderer and
        // SurfaceTextureHelper, so camera textures can pass between them.
        EglBase eglBase = EglBase.create();
        peerConnectionFactory = PeerConnectionFactory.builder()
                .setVideoDecoderFactory(new CKDefaultVideoDecoderFactory(eglBase.getEglBaseContext()))
                .setVideoEncoderFactory(new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), true, true))
                .createPeerConnectionFactory();

        // false marks the source as a camera, not a screencast.
        videoSource = peerConnectionFactory.createVideoSource(false);
        localVideoTrack = peerConnectionFactory.createVideoTrack(VideoTrackID, videoSource);
        localVideoTrack.setEnabled(true);

        // The low-light sink sees frames only when the setting is 1; setAutoLowLight adds or
        // removes it later.
        if (_deviceInterface.getAutoLowLight() == 1) {
            localVideoTrack.addSink(lowLightObserver);
        }

        AudioSource audioSource = peerConnectionFactory.createAudioSource(new MediaConstraints());
        localAudioTrack = peerConnectionFactory.createAudioTrack(AudioTrackID, audioSource);

        localAudioTrack.setEnabled(true);

        localVideoTrack.addSink(cameraView);
        cameraView.init(eglBase.getEglBaseContext(), null);
        cameraView.setEnableHardwareScaler(true);

        // The helper runs on a new thread named after the calling thread, and camera frames arrive
        // there as textures.
        surfaceTextureHelper = SurfaceTextureHelper.create(Thread.currentThread().getName(), eglBase.getEglBaseContext());

        // Initializes the capturer against the source and starts it, so isCapturing is true from
        // here on.
        captureHolder.initVideoSoure(surfaceTextureHelper, videoSource);


        if (_deviceInterface.getMicrophone() == 1) {
            LogUtil.di(TAG, "initCameraView microphone on");
            startAudio();
        } else {
            LogUtil.di(TAG, "initCameraView microphone off");
            stopAudio();
        }


        // Encoding always uses the SD size and frame rate, whatever the sharpness, while the
        // motion service below gets SD when sharpness is 0 and HD otherwise.
        avEncodeService = new AVEncodeService(localVideoTrack);
        avEncodeService.startAVService(_context,
                new AVEncodeService.Params.Audio(this._deviceInterface.getAudioCaptureBitRate(),
                        this._deviceInterface.getAudioCaptureChannelCount(),
                        this._deviceInterface.getAudioCaptureSampleRate()),
                new AVEncodeService.Params.Video(this._deviceInterface.getPreviewWidthSD(), this._deviceInterface.getPreviewHeightSD(), this._deviceInterface.getPreviewFrameRateSD())
        );
        LogUtil.i(TAG, "initMotionSink");
        mMotionVideoService = new MotionDetectService(_context, _deviceInterface, _deviceInterface.getSharpness() == 0 ? _deviceInterface.getPreviewWidthSD() : _deviceInterface.getPreviewWidthHD(), _deviceInterface.getSharpness() == 0 ? _deviceInterface.getPreviewHeightSD() : _deviceInterface.getPreviewHeightHD(), localVideoTrack, avEncodeService);
        // The stored motion and record settings are applied once here; later changes arrive
        // through the broadcasts.
        checkMotionService();
        mRecordService = new RecordService(avEncodeService, _context, _deviceInterface);
        checkRecordService();
        // The same receiver is registered for both actions, and the single unregisterReceiver in
        // onDestroy removes both.
        ContextCompat.registerReceiver(_context, cameraChangeReciever, new IntentFilter(ACTION_MOTION_PRERFERENCE_CHANGE), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(_context, cameraChangeReciever, new IntentFilter(ACTION_RECORD_PRERFERENCE_CHANGE), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * A record value of 1 or more starts recording; anything lower stops it. Runs at init and on
     * the record broadcast.
     */
    private void checkRecordService() {
        LogUtil.i(TAG, "checkRecordService:" + _deviceInterface.getRecord());
        if (_deviceInterface.getRecord() >= 1) {
            mRecordService.startRecord();
        } else {
            mRecordService.stopRecord();
        }
    }

    /**
     * Same rule as for recording: a motion value of 1 or more starts detection, anything lower
     * ends it.
     */
    private void checkMotionService() {
        LogUtil.i(TAG, "checkMotionService:" + _deviceInterface.getMotionDetect());
        if (_deviceInterface.getMotionDetect() >= 1) {
            mMotionVideoService.startMotionDetect();
        } else {
            mMotionVideoService.endMotionDetect();
        }
    }

    /**
     * Only the two actions above trigger anything; any other action falls through the switch.
     */
    BroadcastReceiver cameraChangeReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case WebrtcManager.ACTION_MOTION_PRERFERENCE_CHANGE:
                    checkMotionService();
                    break;
                case WebrtcManager.ACTION_RECORD_PRERFERENCE_CHANGE:
                    checkRecordService();
                    break;
            }

        }
    };

    @Override
    public void onResume(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onResume(owner);

    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
        // A null track means init returned early, so no receiver was registered and nothing needs
        // releasing.
        if (localVideoTrack == null) return;
        _context.unregisterReceiver(cameraChangeReciever);
        // The factory and the EGL context stay: the viewers' peer connections, closed after this
        // in the activity's onDestroy, still use them.
        captureHolder.stopCapture();
        captureHolder.vcapturer.dispose();
        surfaceTextureHelper.dispose();

    }

    /**
     * Copies the two formats into the device as HD and SD preview settings, fixes audio at 96000
     * bit rate, one channel and 8000 Hz, then saves the device to device.cache. WebRTC frame-rate
     * ranges count thousandths of a frame per second, so a max of 30000 is stored as 30.
     */
    private void localRecordConfiguration(CameraEnumerationAndroid.CaptureFormat highQualityFormat, CameraEnumerationAndroid.CaptureFormat lowQualityFormat) {

        _deviceInterface.setPreviewWidthHD(highQualityFormat.width);
        _deviceInterface.setPreviewWidthSD(lowQualityFormat.width);
        _deviceInterface.setPreviewHeightHD(highQualityFormat.height);
        _deviceInterface.setPreviewHeightSD(lowQualityFormat.height);

        _deviceInterface.setPreviewFrameRateHD(highQualityFormat.framerate.max / 1000);
        _deviceInterface.setPreviewFrameRateSD(lowQualityFormat.framerate.max / 1000);

        _deviceInterface.setAudioCaptureBitRate(96_000);
        _deviceInterface.setAudioCaptureChannelCount(1);
        _deviceInterface.setAudioCaptureSampleRate(8_000);
        FileUtils.serialize(_context, _deviceInterface, "device.cache");
    }

    /**
     * The setting is stored even before init has built the track. Removing the sink first keeps it
     * from being added twice when 1 is set again.
     */
    public void setAutoLowLight(int autoLowLight) {
        _deviceInterface.setAutoLowLight(autoLowLight);
        if (localVideoTrack == null) return;
        if (autoLowLight == 1) {
            LogUtil.i(TAG, "add lowLightObserver");
            localVideoTrack.removeSink(lowLightObserver);
            localVideoTrack.addSink(lowLightObserver);
        } else {
            LogUtil.i(TAG, "remove lowLightObserver");
            localVideoTrack.removeSink(lowLightObserver);
        }

        // Only a running capture is restarted; a stopped one stays stopped, and its next
        // startCapture clears setIsoMax when auto low light is off.
        if (isCapturing.get()) captureHolder.restartCapture();
    }




    /**
     * The torch state lives in the device and onCameraOpening applies it, so it takes effect only
     * when the camera opens again, here through a restart. Without a capturer the holder stores
     * nothing.
     */
    public void toggleCameraFlash(boolean state) {
        captureHolder.toggleCameraFlash(state);
        if (isCapturing.get()) {
            LogUtil.i(TAG, "toggleCameraFlash，重启capture");
            captureHolder.restartCapture();
        } else {
            LogUtil.i(TAG, "toggleCameraFlash，下次启动capture时候会自动应用:" + state + " device torch is:" + _deviceInterface.getTorch());
        }
    }

    /**
     * The new angle is applied in onFirstFrameAvailable, so it needs a restart to show.
     */
    public void rotate() {
        captureHolder.rotate();
        if (isCapturing.get()) {
            LogUtil.i(TAG, "修改旋转，重启capture");
            captureHolder.restartCapture();
        } else {
            LogUtil.i(TAG, "修改旋转，下次启动capture时候会自动应用");
        }
    }

    public void restart() {
        if (isCapturing.get()) {
            LogUtil.i(TAG, "重启capture");
            captureHolder.restartCapture();
        } else {
            LogUtil.i(TAG, "");
        }
    }

    /**
     * Does nothing before a successful init. While capturing it switches camera in place;
     * otherwise it builds a new capturer for the device's current direction and starts it.
     */
    public void changeCapture() {
        if (localVideoTrack == null) return;
        captureHolder.changeCapture(_cameraConfig, _deviceInterface);
    }

    /**
     * The camera starts first so the motion and record services begin on a running track; motion
     * greater than 0 is the same test as 1 or more in checkMotionService.
     */
    public void startCapture() {
        if (localVideoTrack == null) return;
        captureHolder.startCapture();
        if (_deviceInterface.getMotionDetect() > 0) {
            mMotionVideoService.startMotionDetect();
        }
        if (_deviceInterface.getRecord() >= 1) {
            mRecordService.startRecord();
        }
    }

    /**
     * Stops the camera, then ends motion detection and recording whatever their settings.
     */
    public void stopCapture() {
        captureHolder.stopCapture();
        mMotionVideoService.endMotionDetect();
        mRecordService.stopRecord();
    }

    /**
     * Holds the single capturer and is where isCapturing gets set and cleared; its event handler
     * reapplies torch and rotation from the device each time the camera opens.
     */
    class CaptureHolder {

        private Camera2WithAECapturer vcapturer;


        /**
         * Stores formats for each front and rear camera found, the last of each facing winning,
         * then creates a capturer for the device's direction. With no camera facing that way,
         * vcapturer keeps its earlier value, null on the first call.
         */
        public void createVideoCapturer(CameraConfig config, IDevice deviceInterface) throws IllegalStateException {
            LogUtil.i(TAG, "Create camera");
            CameraEnumerator enumerator = new Camera2WithAEEnumerator(_context);
            final String[] deviceNames = enumerator.getDeviceNames();
            LogUtil.i(TAG, "Enumerating cameras");
            String frontCameraDeviceName = null;
            String backCameraDeviceName = null;
            for (final String deviceName : deviceNames) {
                if (enumerator.isFrontFacing(deviceName)) {

                    config.setFrontSupportFormat(enumerator.getSupportedFormats(deviceName));
                    frontCameraDeviceName = deviceName;
                }
                if (enumerator.isBackFacing(deviceName)) {

                    config.setRearSupportFormat(enumerator.getSupportedFormats(deviceName));
                    backCameraDeviceName = deviceName;
                }
            }

            LogUtil.i(TAG, "createCameraCapturer with direction:" + _deviceInterface.getDirection());
            if (deviceInterface.getDirection() == 1) {
                if (backCameraDeviceName != null) {
                    vcapturer = (Camera2WithAECapturer) enumerator.createCapturer(backCameraDeviceName, handler);
                }
            } else {
                if (frontCameraDeviceName != null) {
                    vcapturer = (Camera2WithAECapturer) enumerator.createCapturer(frontCameraDeviceName, handler);
                }
            }


        }

        /**
         * A field initializer, so it is already set when the constructor's createVideoCapturer
         * passes it to createCapturer.
         */
        CameraVideoCapturer.CameraEventsHandler handler = new CameraVideoCapturer.CameraEventsHandler() {
            @Override
            public void onCameraError(String errorDescription) {

            }

            @Override
            public void onCameraDisconnected() {

            }

            @Override
            public void onCameraFreezed(String errorDescription) {

            }

            // Runs on every camera open, so each restart re-reads the torch from the device.
            @Override
            public void onCameraOpening(String cameraName) {
                vcapturer.toggleCameraFlash(_deviceInterface.getTorch());
            }

            // Reapplies the device rotation on the first frame of every capture start.
            @Override
            public void onFirstFrameAvailable() {
                vcapturer.rotateCamera(_deviceInterface.getRotation()); // 重启，旋转角度
            }

            @Override
            public void onCameraClosed() {

            }
        };

        public void toggleCameraFlash(boolean state) {
            if (vcapturer != null) {
                _deviceInterface.setTorch(state);
            } else {
                LogUtil.i(TAG, "videoCapturer 未创建，无法toggle flash");
            }
        }

        public void rotate() {
            if (vcapturer != null) {
                // Adds 90 and wraps, cycling 0, 90, 180, 270 and back to 0.
                _deviceInterface.setRotation((_deviceInterface.getRotation() + 90) % 360);
                LogUtil.i(TAG, "新的rotation角度:" + _deviceInterface.getRotation());
            } else {
                LogUtil.i(TAG, "videoCapturer 未创建，rotate失败");
            }

        }

        /**
         * Stop then start reopens the camera, which re-runs the open and first-frame callbacks
         * that apply torch and rotation.
         */
        private void restartCapture() {
            stopCapture();
            startCapture();

        }


        /**
         * initialize ties the new capturer to the helper and the source's observer and must come
         * before its first startCapture.
         */
        private void initVideoSoure(SurfaceTextureHelper surfaceTextureHelper, VideoSource videoSource) {
            this.vcapturer.initialize(surfaceTextureHelper, _context, videoSource.getCapturerObserver());
            startCapture();

        }

        public void changeCapture(CameraConfig config, IDevice deviceInterface) {

            if (isCapturing.get()) {
                LogUtil.i(TAG, "switch camera");
                // switchCamera moves to another camera without changing the device's direction.
                this.vcapturer.switchCamera(null);
            } else {
                this.createVideoCapturer(config, deviceInterface);
                this.initVideoSoure(surfaceTextureHelper, videoSource);
                LogUtil.i(TAG, "change capture but is no isCapturing,recrete capture and init video source again");
            }

        }


        /**
         * With auto low light off, clearing the shared static flag keeps a max-ISO setting left by
         * the low-light sink from carrying into the new capture. Sharpness 0 picks SD and any
         * other value HD.
         */
        private void startCapture() {
            LogUtil.i(TAG, "startCapture,_deviceInterface.getAutoLowLight():" + _deviceInterface.getAutoLowLight());
            if (_deviceInterface.getAutoLowLight() == 0) {
                Camera2WithAESession.setIsoMax = false;
            }

            if (_deviceInterface.getSharpness() == 0) {
                this.vcapturer.startCapture(_deviceInterface.getPreviewWidthSD(), _deviceInterface.getPreviewHeightSD(), _deviceInterface.getPreviewFrameRateSD());
            } else {
                this.vcapturer.startCapture(_deviceInterface.getPreviewWidthHD(), _deviceInterface.getPreviewHeightHD(), _deviceInterface.getPreviewFrameRateHD());
            }
            isCapturing.set(true);

        }

        public void stopCapture() {
            LogUtil.i(TAG, "stopCapture");
            isCapturing.set(false);
            this.vcapturer.stopCapture();

        }

        /**
         * Changes the running capture's format without a restart and marks capture as running.
         * Here only 1 picks HD, and the value is not written to the device, so a later
         * startCapture sizes itself from the device's own sharpness.
         */
        public void changeSharpness(int sharpness) {
            LogUtil.di(TAG, "changeSharpness sharpness:" + sharpness);
            isCapturing.set(true);
            if (sharpness == 1) {
                this.vcapturer.changeCaptureFormat(_deviceInterface.getPreviewWidthHD(), _deviceInterface.getPreviewHeightHD(), _deviceInterface.getPreviewFrameRateHD());
            } else {
                this.vcapturer.changeCaptureFormat(_deviceInterface.getPreviewWidthSD(), _deviceInterface.getPreviewHeightSD(), _deviceInterface.getPreviewFrameRateSD());
            }
        }

    }

    /**
     * No-op before a successful init.
     */
    public void changeSharpness(int sharpness) {
        if (localVideoTrack == null) return;
        captureHolder.changeSharpness(sharpness);
    }


    /**
     * Sink that estimates each frame's brightness and, after long runs of dark or bright frames,
     * flips the shared max-ISO flag and restarts capture.
     */
    class LowLightObserver implements VideoSink {

        private VideoFrame.I420Buffer i420Buffer;

        public LowLightObserver() {

        }

        /**
         * Net run counter: dark frames raise it, bright frames lower it.
         */
        private int hit;

        @Override
        public void onFrame(VideoFrame frame) {
            // toI420 yields a buffer that must be released, so all luma reads happen before the
            // release.
            i420Buffer = frame.getBuffer().toI420();
            ByteBuffer lumaByteData = i420Buffer.getDataY();
            long total = 0L;
            int count = 0;
            // sample every 500th luma byte to estimate average brightness
            for (int i = 0; i < lumaByteData.limit(); i += 500) {
                count++;
                total += (lumaByteData.get(i) & 0xFFL);
            }
            ((Buffer) lumaByteData).rewind();
            i420Buffer.release();

            int brightness = (int) (total / count);
            // Luma runs 0 to 255; an average above 25 counts as bright.
            if (brightness > 25) {
                // A bright frame ends a dark run at once.
                if (hit > 0) {
                    hit = 0;

                } else if (hit < -100 && Camera2WithAESession.setIsoMax) {
                    //设置非极限iso
                    Camera2WithAESession.setIsoMax = false;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                    // Reached only once hit is below -100, after 101 net bright frames from 0, and
                    // only while max ISO is on; otherwise hit stays at -101.
                    captureHolder.restartCapture();
                } else if (hit >= -100) {
                    hit--;
                }
            } else {
                // From 0, 101 dark frames lift hit to 101 and the 102nd turns max ISO on and
                // restarts capture. Dark frames do not reset a negative count, so from -101 it
                // takes 202 dark frames before the trigger.
                if (hit > 100 && !Camera2WithAESession.setIsoMax) {
                    //设置极限iso
                    Camera2WithAESession.setIsoMax = true;
                    captureHolder.restartCapture();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                } else if (hit <= 100) {
                    hit++;
                } else {
                    // While hit stays above 100 with max ISO already on, every dark frame logs
                    // here.
                    LogUtil.di(TAG, "平均亮度持续黑暗:" + brightness);
                }

            }
        }
    }

    public boolean getIsCapturing() {
        return isCapturing.get();
    }


    /**
     * Does nothing before init creates the track; muting and unmuting only toggle whether the
     * track is enabled.
     */
    public void startAudio() {
        if (localAudioTrack == null) return;
        localAudioTrack.setEnabled(true);
    }

    public void stopAudio() {
        if (localAudioTrack == null) return;
        localAudioTrack.setEnabled(false);
    }


}
