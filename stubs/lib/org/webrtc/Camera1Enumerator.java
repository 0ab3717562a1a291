// Stand-in for the WebRTC library class Camera1Enumerator: the same stand-in cameras, addressed by
// index (the index of the name in getDeviceNames()).
package org.webrtc;

import java.util.Arrays;
import java.util.List;

public class Camera1Enumerator implements CameraEnumerator {
    private final boolean captureToTexture;

    public Camera1Enumerator(boolean captureToTexture) {
        this.captureToTexture = captureToTexture;
    }

    @Override
    public String[] getDeviceNames() {
        return StandInCamera.deviceNames();
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return StandInCamera.FRONT_CAMERA.equals(deviceName);
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return StandInCamera.BACK_CAMERA.equals(deviceName);
    }

    @Override
    public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName) {
        return StandInCamera.supportedFormats(deviceName);
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return StandInCamera.createPlainCapturer(deviceName, eventsHandler, this);
    }

    static int getCameraIndex(String deviceName) {
        int index = Arrays.asList(StandInCamera.deviceNames()).indexOf(deviceName);
        if (index < 0) {
            throw new IllegalArgumentException("No such camera: " + deviceName);
        }
        return index;
    }

    static String getDeviceName(int index) {
        String[] names = StandInCamera.deviceNames();
        return index >= 0 && index < names.length ? names[index] : null;
    }
}
