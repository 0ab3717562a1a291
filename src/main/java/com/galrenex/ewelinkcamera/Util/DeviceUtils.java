package com.galrenex.ewelinkcamera.Util;

import android.app.Activity;
import android.provider.Settings;
import android.view.WindowManager;

import com.galrenex.ewelinkcamera.Log.LogUtil;

/**
 * Screen brightness of the camera window, on the system's 0-255 scale (1 is the dimmest that
 * keeps the screen on).
 */
public class DeviceUtils {
    private static final String TAG = "DeviceUtils";
    private static final int MAX_BRIGHTNESS = 255;

    /**
     * Sets this window's brightness only; the system setting is left as it is.
     */
    public static void setWindowBrightness(Activity activity, int brightness) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.screenBrightness = brightness / (float) MAX_BRIGHTNESS;
        activity.getWindow().setAttributes(lp);
        LogUtil.i(TAG, "setWindowBrightness:" + brightness);
    }

    /**
     * The system brightness setting, or the maximum when it cannot be read.
     */
    public static int getScreenBrightness(Activity activity) {
        return Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, MAX_BRIGHTNESS);
    }
}
