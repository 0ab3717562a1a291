// Stand-in for the WebRTC library class CameraCapturer: opens a CameraSession through the
// subclass's createCameraSession and passes its frames to the CapturerObserver. The private
// fields sessionOpening and currentSession keep these names: the project's capturers read them by
// reflection.
package org.webrtc;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

abstract class CameraCapturer implements CameraVideoCapturer {
    private static final String TAG = "CameraCapturer";

    private final CameraEnumerator cameraEnumerator;
    private final CameraEventsHandler eventsHandler;
    private final Object stateLock = new Object();

    private Context applicationContext;
    private SurfaceTextureHelper surfaceHelper;
    private CapturerObserver capturerObserver;
    private String cameraName;
    private int width;
    private int height;
    private int framerate;
    private boolean sessionOpening;
    private CameraSession currentSession;
    private boolean firstFrameObserved;
    private CameraSwitchHandler pendingSwitch;

    private final CameraSession.CreateSessionCallback createSessionCallback = new CameraSession.CreateSessionCallback() {
        @Override
        public void onDone(CameraSession session) {
            CameraSwitchHandler switchHandler;
            synchronized (stateLock) {
                if (!sessionOpening) {
                    // stopCapture() came while the camera was opening.
                    session.stop();
                    return;
                }
                sessionOpening = false;
                currentSession = session;
                firstFrameObserved = false;
                switchHandler = pendingSwitch;
                pendingSwitch = null;
            }
            capturerObserver.onCapturerStarted(true);
            if (switchHandler != null) {
                switchHandler.onCameraSwitchDone(cameraEnumerator.isFrontFacing(cameraName));
            }
        }

        @Override
        public void onFailure(CameraSession.FailureType failureType, String error) {
            CameraSwitchHandler switchHandler;
            synchronized (stateLock) {
                sessionOpening = false;
                switchHandler = pendingSwitch;
                pendingSwitch = null;
            }
            Log.w(TAG, "Camera open failed: " + error);
            capturerObserver.onCapturerStarted(false);
            if (switchHandler != null) {
                switchHandler.onCameraSwitchError(error);
            }
            if (failureType == CameraSession.FailureType.DISCONNECTED) {
                eventsHandler.onCameraDisconnected();
            } else {
                eventsHandler.onCameraError(error);
            }
        }
    };

    private final CameraSession.Events cameraSessionEventsHandler = new CameraSession.Events() {
        @Override
        public void onCameraOpening() {
            eventsHandler.onCameraOpening(cameraName);
        }

        @Override
        public void onCameraError(CameraSession session, String error) {
            if (isCurrent(session)) {
                eventsHandler.onCameraError(error);
                stopCapture();
            }
        }

        @Override
        public void onCameraDisconnected(CameraSession session) {
            if (isCurrent(session)) {
                eventsHandler.onCameraDisconnected();
                stopCapture();
            }
        }

        @Override
        public void onCameraClosed(CameraSession session) {
            eventsHandler.onCameraClosed();
        }

        @Override
        public void onFrameCaptured(CameraSession session, VideoFrame frame) {
            // No freeze detection here: onCameraFreezed is never called, whereas the library
            // counts frames and reports a camera freeze to the CameraEventsHandler when they stop
            // arriving.
            boolean first;
            synchronized (stateLock) {
                if (session != currentSession) {
                    return;
                }
                first = !firstFrameObserved;
                firstFrameObserved = true;
            }
            if (first) {
                eventsHandler.onFirstFrameAvailable();
            }
            capturerObserver.onFrameCaptured(frame);
        }
    };

    public CameraCapturer(String cameraName, CameraEventsHandler eventsHandler, CameraEnumerator cameraEnumerator) {
        if (!Arrays.asList(cameraEnumerator.getDeviceNames()).contains(cameraName)) {
            throw new IllegalArgumentException("Camera name " + cameraName + " does not match any known camera device.");
        }
        this.cameraName = cameraName;
        this.cameraEnumerator = cameraEnumerator;
        this.eventsHandler = eventsHandler != null ? eventsHandler : new CameraEventsHandler() {
            @Override
            public void onCameraError(String errorDescription) {
            }

            @Override
            public void onCameraDisconnected() {
            }

            @Override
            public void onCameraFreezed(String errorDescription) {
            }

            @Override
            public void onCameraOpening(String name) {
            }

            @Override
            public void onFirstFrameAvailable() {
            }

            @Override
            public void onCameraClosed() {
            }
        };
    }

    protected abstract void createCameraSession(CameraSession.CreateSessionCallback createSessionCallback,
                                                CameraSession.Events events, Context applicationContext,
                                                SurfaceTextureHelper surfaceTextureHelper, String cameraName,
                                                int width, int height, int framerate);

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                           CapturerObserver capturerObserver) {
        this.applicationContext = applicationContext;
        this.capturerObserver = capturerObserver;
        this.surfaceHelper = surfaceTextureHelper;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        if (applicationContext == null) {
            throw new IllegalStateException("CameraCapturer must be initialized before calling startCapture.");
        }
        synchronized (stateLock) {
            if (sessionOpening || currentSession != null) {
                Log.w(TAG, "Session already open");
                return;
            }
            this.width = width;
            this.height = height;
            this.framerate = framerate;
            sessionOpening = true;
        }
        openSession();
    }

    /**
     * Each open runs right away on the calling thread, and only once; the library's CameraCapturer
     * posts the open to the camera thread of the SurfaceTextureHelper.
     */
    private void openSession() {
        String name;
        int w;
        int h;
        int fps;
        synchronized (stateLock) {
            name = cameraName;
            w = width;
            h = height;
            fps = framerate;
        }
        createCameraSession(createSessionCallback, cameraSessionEventsHandler, applicationContext,
                surfaceHelper, name, w, h, fps);
    }

    @Override
    public void stopCapture() {
        CameraSession session;
        synchronized (stateLock) {
            sessionOpening = false;
            session = currentSession;
            currentSession = null;
        }
        if (session != null) {
            session.stop();
            capturerObserver.onCapturerStopped();
        }
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
        stopCapture();
        startCapture(width, height, framerate);
    }

    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        String[] names = cameraEnumerator.getDeviceNames();
        CameraSession session;
        synchronized (stateLock) {
            String error = null;
            if (names.length < 2) {
                error = "No camera to switch to.";
            } else if (sessionOpening || pendingSwitch != null) {
                error = "Camera switch already in progress.";
            } else if (currentSession == null) {
                error = "switchCamera: camera is not running.";
            }
            if (error != null) {
                if (switchEventsHandler != null) {
                    switchEventsHandler.onCameraSwitchError(error);
                }
                return;
            }
            cameraName = names[(Arrays.asList(names).indexOf(cameraName) + 1) % names.length];
            session = currentSession;
            currentSession = null;
            sessionOpening = true;
            pendingSwitch = switchEventsHandler;
        }
        session.stop();
        openSession();
    }

    @Override
    public void dispose() {
        stopCapture();
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    private boolean isCurrent(CameraSession session) {
        synchronized (stateLock) {
            return session == currentSession;
        }
    }
}
