/*
 * Keeps a camera device's direction as LiveData and flips it when the user presses the toggle.
 * Each flip writes the device to a cache file and then bumps a counter that observers can react
 * to. init must run before setRear or onCheckChange, because both use the device that init stores.
 */
package com.galrenex.ewelinkcamera.vm;

import android.app.Application;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.galrenex.ewelinkcamera.Log.LogUtil;
import com.galrenex.ewelinkcamera.Model.IDevice;
import com.galrenex.ewelinkcamera.Util.FileUtils;

public class DeviceViewModel extends ViewModel {

    private static final String TAG = DeviceViewModel.class.getCanonicalName();
    /**
     * Has no value until init runs, so reading it any earlier yields null.
     */
    MutableLiveData<Boolean> isReared = new MutableLiveData<>();
    /**
     * Starts at 0 and rises by one on each setRear call, even if the direction is unchanged; the
     * value itself carries no direction.
     */
    MutableLiveData<Integer> rearChanged = new MutableLiveData<>(0);
    IDevice _device;
    private Application app;

    public DeviceViewModel() {
    }

    public MutableLiveData<Boolean> getIsReared() {
        return isReared;
    }

    public MutableLiveData<Integer> getRearChanged() {
        return rearChanged;
    }

    public void setRearChanged(MutableLiveData<Integer> rearChanged) {
        this.rearChanged = rearChanged;
    }

    public void setApp(Application app) {
        this.app = app;
    }

    public void init(IDevice device, Application app) {
        _device = device;
        isReared.setValue(device.getDirection() == 1);
        this.app = app;
    }

    public void setDevice(IDevice device) {

    }

    /**
     * Acts only when the switch is pressed and left checked, and then inverts the stored direction
     * instead of using isChecked; every other combination only logs.
     */
    public void onCheckChange(boolean isPressed, boolean isChecked) {
        if (isPressed && isChecked) {
            LogUtil.i(TAG, "onCheckChange is pressded and checked");
            setRear(!getIsReared().getValue());
        } else {
            LogUtil.i(TAG, "onCheckChange is observed");
        }
    }

    /**
     * LiveData.setValue must run on the main thread. The direction is persisted before rearChanged
     * bumps, so observers reacting to the counter see the saved cache.
     */
    public void setRear(boolean rear) {
        LogUtil.i(TAG, "setRear: " + rear);
        isReared.setValue(rear);
        // Rear is stored as 1 and anything else as 0, matching the test in init.
        _device.setDirection(rear ? 1 : 0);
        FileUtils.serialize(app, _device, "device.cache");
        rearChanged.setValue(rearChanged.getValue() + 1);
    }

}
