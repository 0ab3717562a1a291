/*
 * Extends CameraCapturer for the Camera2 API, creating each session as a Camera2WithAESession with
 * a CameraManager taken from the context given at construction. The flash setting is written to a
 * static flag on the session class, not to a particular session. Rotation reaches the base class's
 * private currentSession field by reflection and passes the angle to that session when one is set.
 */
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.util.Log;

import java.lang.reflect.Field;

public class Camera2WithAECapturer extends CameraCapturer {
    private static final String TAG = Camera2WithAECapturer.class.getSimpleName();

    private final Context context;
    private final CameraManager cameraManager;

    public Camera2WithAECapturer(Context context, String cameraName, CameraEventsHandler eventsHandler) {
        super(cameraName, eventsHandler, new Camera2Enumerator(context));

        this.context = context;
        // Fetched once here and handed to every session created below.
        this.cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    @Override
    protected void createCameraSession(CameraSession.CreateSessionCallback createSessionCallback,
                                       CameraSession.Events events, Context applicationContext, SurfaceTextureHelper surfaceTextureHelper,
                                       String cameraName, int width, int height, int framerate) {
        Camera2WithAESession.create(createSessionCallback, events, applicationContext, this.cameraManager, surfaceTextureHelper,
                cameraName, width, height, framerate);
    }

    public void toggleCameraFlash( boolean enable){
        Log.e(TAG, "toggleCameraFlash is: " + enable);
        // A static field, so the value belongs to no single session and can be set before any
        // session exists.
        Camera2WithAESession.torched = enable;
    }

    public void rotateCamera(int angle) {
        Log.e(TAG, "rotateCamera ");
        Class<?> superclass = this.getClass().getSuperclass();
        try {
            Field sessionOpeningField = superclass.getDeclaredField("sessionOpening");//在父类中声明
            Field currentSessionField = superclass.getDeclaredField("currentSession");//在父类中声明
            sessionOpeningField.setAccessible(true); //对父类中的字段获取访问权限
            currentSessionField.setAccessible(true); //对父类中的字段获取访问权限
            try {
                // Both fields are looked up on the direct parent class; a missing field ends in
                // the outer catch with nothing rotated.
                boolean sessionOpening = (boolean) sessionOpeningField.get(this);
                // With no current session (not yet open, or closed) nothing is rotated.
                Camera2WithAESession session = (Camera2WithAESession) currentSessionField.get(this);
                if (session != null) session.updateRotation(angle);
                Log.e(TAG, "rotateCamera with :" + angle);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } catch (NoSuchFieldException e) {
            // The stack trace is printed and the call returns without rotating anything.
            e.printStackTrace();
        }
    }
}
