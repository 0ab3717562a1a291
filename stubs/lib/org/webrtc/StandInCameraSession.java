// Stand-in for the camera device's side of the WebRTC library's camera sessions: one StandInCamera
// whose opening, frames and closing go to the capturer's Events. The library enumerators' capturers
// use it as it is; Camera2WithAESession and Camera1SessionWithFlash add their torch and flash.
package org.webrtc;

class StandInCameraSession implements CameraSession {
    final Events events;
    final StandInCamera camera;

    StandInCameraSession(Events events, String cameraName, int width, int height, int framerate) {
        this.events = events;
        this.camera = new StandInCamera(cameraName, width, height, framerate);
    }

    /** False, with the failure reported to callback, if the camera can't open at that size and rate. */
    static boolean opening(CreateSessionCallback callback, Events events, String cameraName, int width, int height,
                           int framerate) {
        String error = StandInCamera.checkOpen(cameraName, width, height, framerate);
        if (error != null) {
            callback.onFailure(FailureType.ERROR, error);
            return false;
        }
        events.onCameraOpening();
        return true;
    }

    /** Hands the open session to callback, then starts its frames. */
    void begin(CreateSessionCallback callback) {
        callback.onDone(this);
        camera.start(frame -> events.onFrameCaptured(this, frame));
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
