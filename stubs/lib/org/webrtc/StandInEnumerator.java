// Stand-in for the WebRTC library: what Camera1Enumerator and Camera2Enumerator share here, the
// stand-in cameras ("0" back, "1" front) and their formats.
package org.webrtc;

import java.util.List;

abstract class StandInEnumerator implements CameraEnumerator {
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
}
