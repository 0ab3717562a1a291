// Stand-in for the WebRTC library class Camera1Enumerator: the same stand-in cameras, addressed by
// index (the index of the name in getDeviceNames()).
package org.webrtc;

import java.util.Arrays;

public class Camera1Enumerator extends StandInEnumerator {
    private final boolean captureToTexture;

    public Camera1Enumerator(boolean captureToTexture) {
        this.captureToTexture = captureToTexture;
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
