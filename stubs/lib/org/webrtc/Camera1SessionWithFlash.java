// Stand-in for the camera device's side of the project's Camera1CapturerWithFlash (the Camera1
// device is not rebuilt here): opens the StandInCamera of the asked index at the asked size and
// rate, hands its frames to the capturer's Events and toggles its torch as the flash.
package org.webrtc;

import android.content.Context;
import android.util.Log;

/**
 * Camera1 session of Camera1CapturerWithFlash: the flash is toggled and the rotation set on the
 * running session.
 */
public class Camera1SessionWithFlash extends StandInCameraSession {
    private static final String TAG = Camera1SessionWithFlash.class.getSimpleName();

    private Camera1SessionWithFlash(Events events, String cameraName, int width, int height, int framerate) {
        super(events, cameraName, width, height, framerate);
    }

    public static void create(CreateSessionCallback callback, Events events, boolean captureToTexture,
                              Context applicationContext, SurfaceTextureHelper surfaceTextureHelper,
                              int cameraIndex, int width, int height, int framerate) {
        String cameraName = Camera1Enumerator.getDeviceName(cameraIndex);
        if (!opening(callback, events, cameraName, width, height, framerate)) {
            return;
        }
        Camera1SessionWithFlash session = new Camera1SessionWithFlash(events, cameraName, width, height, framerate);
        Log.i(TAG, "open camera " + cameraIndex + " " + width + "x" + height + "@" + framerate);
        session.begin(callback);
    }

    public void toggleCameraFlash() {
        camera.setTorch(!camera.isTorch());
        Log.i(TAG, "flash " + (camera.isTorch() ? "on" : "off"));
    }
}
