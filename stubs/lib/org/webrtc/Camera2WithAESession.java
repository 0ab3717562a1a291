// Stand-in for the camera device's side of the project's Camera2WithAECapturer (the Camera2 device
// is not rebuilt here): opens a StandInCamera at the asked size and rate, with the torch and
// low-light (max ISO) mode that the capturer set, and hands its frames to the capturer's Events.
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.util.Log;

/**
 * Camera session of Camera2WithAECapturer. torched and setIsoMax are read when a session opens
 * (after CameraEventsHandler.onCameraOpening), so a change applies from the next capture start;
 * updateRotation applies to the frames from then on.
 */
public class Camera2WithAESession extends StandInCameraSession {
    private static final String TAG = Camera2WithAESession.class.getSimpleName();

    public static boolean torched;
    public static boolean setIsoMax;

    private Camera2WithAESession(Events events, String cameraId, int width, int height, int framerate) {
        super(events, cameraId, width, height, framerate);
    }

    public static void create(CreateSessionCallback callback, Events events, Context applicationContext,
                              CameraManager cameraManager, SurfaceTextureHelper surfaceTextureHelper,
                              String cameraId, int width, int height, int framerate) {
        if (!opening(callback, events, cameraId, width, height, framerate)) {
            return;
        }
        Camera2WithAESession session = new Camera2WithAESession(events, cameraId, width, height, framerate);
        session.camera.setTorch(torched);
        session.camera.setLowLight(setIsoMax);
        Log.i(TAG, "open camera " + cameraId + " " + width + "x" + height + "@" + framerate
                + " torch:" + torched + " isoMax:" + setIsoMax);
        session.begin(callback);
    }
}
