// Stand-in for the WebRTC library interface CameraSession: one open camera; it reports its opening
// through CreateSessionCallback and its frames and state through Events.
package org.webrtc;

interface CameraSession {

    enum FailureType {
        ERROR, DISCONNECTED
    }

    interface CreateSessionCallback {
        void onDone(CameraSession session);

        void onFailure(FailureType failureType, String error);
    }

    interface Events {
        void onCameraOpening();

        void onCameraError(CameraSession session, String error);

        void onCameraDisconnected(CameraSession session);

        void onCameraClosed(CameraSession session);

        void onFrameCaptured(CameraSession session, VideoFrame frame);
    }

    /** Stops the camera; no frame is reported after this returns (except from its own thread). */
    void stop();
}
