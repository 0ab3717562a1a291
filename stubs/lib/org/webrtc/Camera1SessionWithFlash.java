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
public class Camera1SessionWithFlash implements CameraSession {
    private static final String TAG = Camera1SessionWithFlash.class.getSimpleName();

    private final Events events;
    private final StandInCamera camera;

    private Camera1SessionWithFlash(Events events, String cameraName, int width, int height, int framerate) {
        this.events = events;
        this.camera = new StandInCamera(cameraName, width, height, framerate);
    }

    public static void create(CreateSessionCallback callback, Events events, boolean captureToTexture,
                              Context applicationContext, SurfaceTextureHelper surfaceTextureHelper,
                              int cameraIndex, int width, int height, int framerate) {
        String cameraName = Camera1Enumerator.getDeviceName(cameraIndex);
        String error = StandInCamera.checkOpen(cameraName, width, height, framerate);
        if (error != null) {
            callback.onFailure(FailureType.ERROR, error);
            return;
        }
        events.onCameraOpening();
        final Camera1SessionWithFlash session = new Camera1SessionWithFlash(events, cameraName, width, height, framerate);
        Log.i(TAG, "open camera " + cameraIndex + " " + width + "x" + height + "@" + framerate);
        callback.onDone(session);
        session.camera.start(frame -> events.onFrameCaptured(session, frame));
    }

    public void toggleCameraFlash() {
        camera.setTorch(!camera.isTorch());
        Log.i(TAG, "flash " + (camera.isTorch() ? "on" : "off"));
    }

    public void updateRotation(int rotation) {
        camera.setRotation(rotation);
    }

    @Override
    public void stop() {
        camera.stop();
        events.onCameraClosed(this);
    }
}
