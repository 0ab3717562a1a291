/*
 * Extends the WebRTC CameraCapturer for the Camera1 API so that the sessions it creates are
 * Camera1SessionWithFlash instances, built by createCameraSession with the capturer's texture
 * setting. The flash toggle and the rotation calls reach the base class's private sessionOpening
 * and currentSession fields by reflection and forward to the current session. Until the base class
 * has set a current session, both calls change nothing.
 */
package org.webrtc;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Field;

public class Camera1CapturerWithFlash extends CameraCapturer {

    /**
     * Uses the session class's simple name, so log lines from this capturer carry that tag.
     */
    private final static String TAG = Camera1SessionWithFlash.class.getSimpleName();

    private final boolean captureToTexture;

    public Camera1CapturerWithFlash(
            String cameraName,
            CameraEventsHandler eventsHandler,
            boolean captureToTexture) {
        // The enumerator gets the same captureToTexture flag as the sessions created below.
        super(cameraName, eventsHandler, new Camera1Enumerator(captureToTexture));
        this.captureToTexture = captureToTexture;
    }

    @Override
    protected void createCameraSession(
            CameraSession.CreateSessionCallback createSessionCallback,
            CameraSession.Events events,
            Context applicationContext,
            SurfaceTextureHelper surfaceTextureHelper,
            String cameraName,
            int width,
            int height,
            int framerate) {
            // The camera name is turned into an index with Camera1Enumerator.getCameraIndex,
            // because the session is created from the index rather than the name.
            Camera1SessionWithFlash.create(createSessionCallback,
                    events,
                    captureToTexture,
                    applicationContext,
                    surfaceTextureHelper,
                    Camera1Enumerator.getCameraIndex(cameraName),
                    width,
                    height,
                    framerate);
    }

    public void toggleCameraFlash() {
        // getDeclaredField sees only fields declared in that exact class, so the lookups below
        // work only while the runtime class's direct parent declares both fields.
        Class<?> superclass = this.getClass().getSuperclass();
        try {
            // If the parent class has no field by this name, NoSuchFieldException goes to the
            // outer catch and the flash is left as it was.
            Field sessionOpeningField = superclass.getDeclaredField("sessionOpening");//在父类中声明
            Field currentSessionField = superclass.getDeclaredField("currentSession");//在父类中声明
            sessionOpeningField.setAccessible(true); //对父类中的字段获取访问权限
            currentSessionField.setAccessible(true); //对父类中的字段获取访问权限
            try {
                boolean sessionOpening = (boolean) sessionOpeningField.get(this);
                // The cast relies on sessions coming from createCameraSession above; with no
                // current session (not yet open, or stopped) the call does nothing.
                Camera1SessionWithFlash session = (Camera1SessionWithFlash) currentSessionField.get(this);
                if (session != null) session.toggleCameraFlash();
            } catch (IllegalAccessException e) {
                // A failed read is printed and the method returns without touching the session.
                e.printStackTrace();
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same reflective access as toggleCameraFlash, passing the angle to the current session, if
     * there is one.
     */
    public void rotateCamera(int angle) {
        // Logged at error level on every call, before any session lookup.
        Log.e(TAG, "rotateCamera ");
        Class<?> superclass = this.getClass().getSuperclass();
        try {
            Field sessionOpeningField = superclass.getDeclaredField("sessionOpening");//在父类中声明
            Field currentSessionField = superclass.getDeclaredField("currentSession");//在父类中声明
            sessionOpeningField.setAccessible(true); //对父类中的字段获取访问权限
            currentSessionField.setAccessible(true); //对父类中的字段获取访问权限
            try {
                boolean sessionOpening = (boolean) sessionOpeningField.get(this);
                Camera1SessionWithFlash session = (Camera1SessionWithFlash) currentSessionField.get(this);
                // The angle goes to the session unchanged; the second log line is written even
                // when there is no session.
                if (session != null) session.updateRotation(angle);
                Log.e(TAG, "rotateCamera with :" + angle);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }
}
