/*
 * Hosts the general camera settings (local recording, motion detection and low-power mode) for the
 * device object carried in the viewer activity's intent, plus an auto-dim timer. Each toggle flips
 * an int flag on that IDevice and rewrites the whole object to the "device.cache" file. Recording
 * and motion changes are also reported to the host activity as event strings through
 * onFragmentSettingFinish. Touches arrive from ViewerActivity via onDown and onUp: a press cancels
 * the three-minute dim timer, a release restarts it, and both feed a GestureDetector whose double
 * tap leaves low-power mode and restores brightness. The timer only works after onAttach has
 * created the Handler.
 */
package com.galrenex.ewelinkcamera.SettingPanel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.galrenex.ewelinkcamera.Log.LogUtil;
import com.galrenex.ewelinkcamera.Model.IDevice;
import com.galrenex.ewelinkcamera.R;
import com.galrenex.ewelinkcamera.Util.DeviceUtils;
import com.galrenex.ewelinkcamera.Util.FileUtils;
import com.galrenex.ewelinkcamera.View.CommonDialog;
import com.galrenex.ewelinkcamera.View.DialogManager;
import com.galrenex.ewelinkcamera.activity.viewer.ViewerActivity;

public class NormalSettingFragment extends Fragment implements ViewerActivity.onDoubleTapListener {

    /**
     * Event strings sent to the listener after the motion toggle flips; RECORD_ON and RECORD_OFF
     * below play the same role for local recording.
     */
    public static final String MOTION_ON = "motionOn";
    public static final String MOTION_OFF = "motionOff";

    public static final String RECORD_ON = "recordOn";
    public static final String RECORD_OFF = "recordOff";
    private static final String TAG = "NormalSettingFragment";
    /**
     * Read from the activity intent in onCreateView and mutated in place by every toggle before
     * being serialized.
     */
    private IDevice _deviceInterface;
    /**
     * Created in onCreateView and null until then, which is why onUp and onDown check it before
     * forwarding events.
     */
    private GestureDetector mDetector;
    private onFragmentSettingFinishListener listener;
    private View view;
    /**
     * Created in onAttach and nulled in onDetach; startAutoSleepTimer does nothing while it is
     * null.
     */
    private Handler handler;
    /**
     * Dims the window to brightness 1 when the inactivity timer fires. It leaves the device's
     * low-power flag alone, and a double tap restores brightness either way.
     */
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            DeviceUtils.setWindowBrightness(getActivity(),1);
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.normal_settings, container, false);
        // No toggle can work without the device, so a null device aborts view creation with an
        // exception.
        _deviceInterface = (IDevice) getActivity().getIntent().getBundleExtra("BundleArgs").getSerializable("ArgsDevice");
        if (_deviceInterface == null) {
            throw new IllegalArgumentException("Leak Device Object");
        }
        // Only a stored 1 checks the switch; any other value leaves it at the layout's default
        // state.
        if (_deviceInterface.getRecord() == 1) {
            Switch localRecordingSwitch = view.findViewById(R.id.local_recording_switch);
            localRecordingSwitch.setChecked(true);

        }

        LinearLayout lowPowerMode = view.findViewById(R.id.low_power_mode);
        // Passing true routes through the confirmation dialog when entering low-power mode.
        lowPowerMode.setOnClickListener(view -> changeScreenBright(true));

        LinearLayout localRecording = view.findViewById(R.id.local_recording);
        // Toggles record between 0 and 1: 0 becomes 1 with RECORD_ON, and anything else becomes 0
        // with RECORD_OFF. The listener is told before the file is written, and the switch is then
        // redrawn from the stored value rather than from the click.
        localRecording.setOnClickListener(view -> {
            if (_deviceInterface.getRecord() == 0) {
                System.out.printf("set device record on");
                _deviceInterface.setRecord(1);
                listener.onFragmentSettingFinish(RECORD_ON);
            } else {
                _deviceInterface.setRecord(0);
                listener.onFragmentSettingFinish(RECORD_OFF);
            }
            serialize();
            Switch localRecordingSwitch = localRecording.findViewById(R.id.local_recording_switch);
            localRecordingSwitch.setChecked(_deviceInterface.getRecord() == 1);

        });

        LinearLayout parentMotionDetect = view.findViewById(R.id.motion_detect);
        // A configured motion level means motion detection is on
        if(_deviceInterface.getMotionDetect() >= 1){
            Switch MotionSwitch = view.findViewById(R.id.motion_detect_switch);
            MotionSwitch.setChecked(true);
        }

        // Switching off first saves the current level in the private CONFIG preferences, then sets
        // 0. Switching on reads that level back, defaulting to 2. Example: level 3 goes off, which
        // stores 3 and sets 0; turning it on again restores 3. If nothing has been stored yet, the
        // first switch-on yields 2.
        parentMotionDetect.setOnClickListener(view -> {
            // Turning motion back on restores the most recently stored level
            if (_deviceInterface.getMotionDetect() == 0) {
                SharedPreferences sharedPref = this.getContext().getSharedPreferences("CONFIG", Context.MODE_PRIVATE);
                _deviceInterface.setMotionDetect(sharedPref.getInt("MOTION_LEVEL", 2));
                android.util.Log.i(TAG, "get commit motion:" + sharedPref.getInt("MOTION_LEVEL", 2));
                listener.onFragmentSettingFinish(MOTION_ON);
            } else {
                SharedPreferences sharedPref = this.getContext().getSharedPreferences("CONFIG", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt("MOTION_LEVEL", _deviceInterface.getMotionDetect());
                // commit blocks until the preference is written, unlike apply.
                editor.commit();

                _deviceInterface.setMotionDetect(0);

                listener.onFragmentSettingFinish(MOTION_OFF);
            }
            // updateMotionUi also serializes, so motion changes reach device.cache through this
            // call.
            updateMotionUi();
        });
        //=====double tap function=============
        initDoubleTapListener();
        //=====auto sleep timer=================
        startAutoSleepTimer();

        return view;
    }


    /**
     * Derives the switch state from the device, where any level of 1 or more counts as on. It
     * saves the device before updating the switch.
     */
    public void updateMotionUi(){
        android.util.Log.i(TAG, "updateMotionUi setChecked 11:");
        boolean flag;
        if(_deviceInterface.getMotionDetect() >= 1){
            flag = true;
        }else{
            flag = false;
        }
        serialize();
        Switch MotionSwitch = view.findViewById(R.id.motion_detect_switch);
        MotionSwitch.setChecked(flag);
        android.util.Log.i(TAG, "updateMotionUi setChecked :"+flag);
    }
    /**
     * With btnClick false (double tap), low-power mode is forced off and the brightness from
     * DeviceUtils.getScreenBrightness is restored without asking. With true (row click), entering
     * the mode needs confirmation, but leaving it happens immediately. Low-power changes are saved
     * but never reported to the listener.
     */
    private void changeScreenBright(boolean btnClick) {
        if (!btnClick) {
            changeDeviceLowPowerMode(0);
            _deviceInterface.setLowPowerMode(0);
            int brightness = DeviceUtils.getScreenBrightness(getActivity());
            DeviceUtils.setWindowBrightness(getActivity(),brightness);
            serialize();
            return;
        }
        boolean isOpen = _deviceInterface.getLowPowerMode() == 0;
        if (isOpen) {
            DialogManager.showWarmingSelectionDialog(getContext(),
                    getString(R.string.low_power_mode_dialog_content),
                    getString(R.string.confirm),
                    getString(R.string.cancel),
                    new CommonDialog.DialogClickListener() {
                        @Override
                        public void confirm() {
                            // Only confirm enters the mode; cancel leaves the device and the
                            // brightness unchanged.
                            changeDeviceLowPowerMode(1);
                        }

                        @Override
                        public void cancel() {

                        }
                    }
            );
        } else {
            changeDeviceLowPowerMode(0);
        }
    }


    /**
     * A value of 0 clears the flag and restores the brightness DeviceUtils.getScreenBrightness
     * reports. Any other value sets the flag to 1 and drops the window to brightness 1. The device
     * is saved in both cases.
     */
    private void changeDeviceLowPowerMode(int value) {
        int brightness = 1;
        if (value == 0) {
            _deviceInterface.setLowPowerMode(0);
            brightness = DeviceUtils.getScreenBrightness(getActivity());
        } else {
            _deviceInterface.setLowPowerMode(1);
        }
        DeviceUtils.setWindowBrightness(getActivity(),brightness);
        serialize();
    }


    private void serialize() {
        // Writes the entire device object, not just the changed field; the other settings panels
        // save to the same file name.
        FileUtils.serialize(getActivity(), _deviceInterface, "device.cache");
    }

    private void initDoubleTapListener() {
        // The detector only sees events that onDown and onUp forward from ViewerActivity.
        mDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                changeScreenBright(false);
                return super.onDoubleTap(e);
            }
        });
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        LogUtil.di(TAG,"onAttach");
        try {
            // If the host does not implement the listener, the cast throws and the exception is
            // only logged. Because the cast comes first, the handler, timer and double-tap
            // registration that follow are then skipped as well.
            listener = (onFragmentSettingFinishListener) context;
            handler = new Handler();
            // The timer starts here and again in onCreateView; removeCallbacks in
            // startAutoSleepTimer keeps only one dim pending.
            startAutoSleepTimer();
            ((ViewerActivity) getActivity()).setDoubleTapListener(this);
        } catch (
                Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restarts the 180000 ms (three-minute) inactivity countdown. Any pending dim is removed
     * before a new one is posted, so repeated calls only push the deadline back.
     */
    public void startAutoSleepTimer() {
        if (handler != null) {
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, 180000L);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LogUtil.di(TAG,"onDetach");
        if (listener != null) {
            listener = null;
        }
        // Cancelling the pending dim and nulling the handler keep the runnable from firing after
        // detach, and make startAutoSleepTimer a no-op.
        if (handler != null) {
            handler.removeCallbacks(runnable);
            handler = null;
        }
        ((ViewerActivity) getActivity()).setDoubleTapListener(null);
    }

    @Override
    public void onUp(MotionEvent event) {
        // On finger lift, the event goes to the double-tap detector and then a fresh three-minute
        // countdown starts.
        LogUtil.di(TAG,"onUp");
        if (mDetector != null) {
            mDetector.onTouchEvent(event);
        }
        startAutoSleepTimer();
    }

    @Override
    public void onDown(MotionEvent event) {
        // On finger down, the pending dim is cancelled, so the screen does not dim while it is
        // being touched.
        LogUtil.di(TAG,"onDown");
        if (mDetector != null) {
            mDetector.onTouchEvent(event);
        }
        handler.removeCallbacks(runnable);
    }

}
