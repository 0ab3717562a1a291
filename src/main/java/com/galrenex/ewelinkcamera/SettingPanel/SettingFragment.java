/*
 * Builds the camera settings panel with data binding against a DeviceViewModel shared through the
 * activity's ViewModelStore, and edits the device passed in the fragment arguments. The microphone
 * and overheat-protection rows flip 0/1 flags on that device, report an event string to the host
 * through onFragmentSettingFinish, update their switches and save the whole device to
 * device.cache. The Bluetooth row only reports BIND_BLE_DEVICE, and another row opens the system
 * screen for Do Not Disturb access. The listener is taken from the host in onAttach and released
 * in onDetach.
 */
package com.galrenex.ewelinkcamera.SettingPanel;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.Observable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.galrenex.ewelinkcamera.Log.LogUtil;
import com.galrenex.ewelinkcamera.Model.IDevice;
import com.galrenex.ewelinkcamera.R;
import com.galrenex.ewelinkcamera.Util.FileUtils;
import com.galrenex.ewelinkcamera.databinding.SettingDetailComponentBindingImpl;
import com.galrenex.ewelinkcamera.vm.DeviceViewModel;

public class SettingFragment extends Fragment implements View.OnClickListener {
    /**
     * Event strings for the host's onFragmentSettingFinish listener.
     */
    public static final String FRONT_SELECTION = "FrontCameraDirection";
    public static final String REAR_SELECTION = "RearCameraDirection";
    public static final String BIND_BLE_DEVICE = "BindBLEDevice";

    /**
     * Read from the "Device" argument; each toggle mutates it in place and then saves it.
     */
    IDevice _deviceInterface;
    Switch mMicrophoneSwitch, mOverHeatProtectionSwitch;
    private DeviceViewModel mDeviceViewModel;
    private onFragmentSettingFinishListener listener;


    public static final String MICROPHONE_OFF = "MicrophoneOff";
    public static final String MICROPHONE_ON = "MicrophoneOn";

    public static final String OVERHEAT_PROTECTION_ON = "OverheatProtectionOn";
    public static final String OVERHEAT_PROTECTION_OFF = "OverheatProtectionOff";
    private static final String TAG = "SettingFragment";


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        //android data binding 是google官方库
        SettingDetailComponentBindingImpl settingDetailComponent = DataBindingUtil.inflate(inflater,
                R.layout.setting_detail_component, container, false);
        // Going through the activity's ViewModelStore returns the same DeviceViewModel instance
        // the activity and its other fragments get from that store. Bound values such as
        // getIsReared are therefore shared rather than held per fragment.
        mDeviceViewModel = new ViewModelProvider(getActivity().getViewModelStore(), ViewModelProvider.AndroidViewModelFactory.getInstance(((Application) getActivity().getApplicationContext()))).get(DeviceViewModel.class);

        settingDetailComponent.setDevicevm(mDeviceViewModel);
        // With the fragment as lifecycle owner, LiveData in the view model updates the bound views
        // while the fragment is active.
        settingDetailComponent.setLifecycleOwner(this);
        View settingDetail = settingDetailComponent.getRoot();

        // This callback only logs and changes no state.
        settingDetailComponent.addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable sender, int propertyId) {
                LogUtil.i(TAG, "onPropertyChanged ");

            }
        });

        RadioButton front_rd = settingDetail.findViewById(R.id.front_camera);


        // isPressed separates a user tap from a programmatic check change; both cases are only
        // logged.
        front_rd.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isPressed()) {
                    LogUtil.i(TAG, "rg is pressed");
                } else {
                    LogUtil.i(TAG, "rg is not pressed");
                }
            }
        });

        settingDetail.findViewById(R.id.auth_muting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goAuthMuting(v);
            }
        });


        // The arguments must carry the device under "Device"; every toggle below reads and mutates
        // it.
        _deviceInterface = (IDevice) getArguments().getSerializable("Device");
        LogUtil.di(TAG, "_device:" + _deviceInterface);
        LogUtil.i(TAG, "mDeviceViewModel getIsReared:" + mDeviceViewModel.getIsReared().getValue() + " direction:" + _deviceInterface.getDirection());

        LinearLayout bindBleContainer = settingDetail.findViewById(R.id.bind_ble_component);
        bindBleContainer.setOnClickListener(this);

        //microphone switch
        LinearLayout microphoneSwitch = settingDetail.findViewById(R.id.microphone_container);
        microphoneSwitch.setOnClickListener(this);
        mMicrophoneSwitch = settingDetail.findViewById(R.id.microphone_switch);
        // Only a stored 1 checks the switch; otherwise it keeps the layout's default state.
        if (_deviceInterface.getMicrophone() == 1) {
            mMicrophoneSwitch.setChecked(true);
        }

        //overheat protection switch
        LinearLayout overHeatSwitch = settingDetail.findViewById(R.id.overheat_protection_container);
        overHeatSwitch.setOnClickListener(this);
        mOverHeatProtectionSwitch = settingDetail.findViewById(R.id.protection_switch);
        // The same rule applies here: only a stored 1 checks the overheat switch.
        if (_deviceInterface.getOverheatProtection() == 1) {
            mOverHeatProtectionSwitch.setChecked(true);
        }


        return settingDetail;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // If the host does not implement onFragmentSettingFinishListener, the failure is only
            // logged and listener stays null.
            listener = (onFragmentSettingFinishListener) context;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the fragment from holding the activity after detach.
        if (listener != null) {
            listener = null;
        }
    }

    @Override
    public void onClick(View view) {
        // Each toggle turns 0 into 1 or anything else into 0, notifies the listener with the
        // matching ON or OFF string, mirrors the new state on the switch, and then saves. For
        // example, microphone 0 becomes 1, sends MicrophoneOn and checks the switch.
        switch (view.getId()) {
            case R.id.microphone_container:
                LogUtil.di(TAG, "microphone_switch");
                if (_deviceInterface.getMicrophone() == 0) {
                    _deviceInterface.setMicrophone(1);
                    listener.onFragmentSettingFinish(MICROPHONE_ON);
                    mMicrophoneSwitch.setChecked(true);
                } else {
                    _deviceInterface.setMicrophone(0);
                    listener.onFragmentSettingFinish(MICROPHONE_OFF);
                    mMicrophoneSwitch.setChecked(false);
                }
                serialize();

                break;
            case R.id.bind_ble_component:
                // Only the event is sent; the device is neither changed nor saved.
                listener.onFragmentSettingFinish(BIND_BLE_DEVICE);
                break;
            case R.id.overheat_protection_container:
                LogUtil.di(TAG, "protection_switch");
                if (_deviceInterface.getOverheatProtection() == 0) {
                    _deviceInterface.setOverheatProtection(1);
                    listener.onFragmentSettingFinish(OVERHEAT_PROTECTION_ON);
                    mOverHeatProtectionSwitch.setChecked(true);
                } else {
                    _deviceInterface.setOverheatProtection(0);
                    listener.onFragmentSettingFinish(OVERHEAT_PROTECTION_OFF);
                    mOverHeatProtectionSwitch.setChecked(false);
                }
                serialize();
                break;
        }


    }

    private void serialize() {
        // Uses the same file name as the other settings panels, so each save overwrites the whole
        // cached device.
        FileUtils.serialize(getActivity(), _deviceInterface, "device.cache");
    }

    /**
     * Opens the system screen where the user grants or revokes this app's notification policy (Do
     * Not Disturb) access.
     */
    public void goAuthMuting(View view) {
        startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
    }
}
