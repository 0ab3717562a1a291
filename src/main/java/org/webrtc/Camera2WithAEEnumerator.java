package org.webrtc;

import android.content.Context;

/**
 * Camera2 enumerator whose capturers are Camera2WithAECapturer, so their sessions support the
 * torch, rotation and max-ISO low-light mode.
 */
public class Camera2WithAEEnumerator extends Camera2Enumerator {

    public Camera2WithAEEnumerator(Context context) {
        super(context);
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new Camera2WithAECapturer(context, deviceName, eventsHandler);
    }
}
