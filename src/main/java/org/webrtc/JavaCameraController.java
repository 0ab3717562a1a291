/*
 * Copies Camera2 sensor limits from CameraCharacteristics into a plain CameraFeatures holder,
 * recording the ISO range and, only when an ISO range is reported, the exposure time range.
 */
package org.webrtc;

import android.hardware.camera2.CameraCharacteristics;
import android.util.Range;

class JavaCameraController {
  public static class CameraFeaturesFactory {
    private final static String TAG = "CameraFeaturesFactory";

    public static CameraFeatures getCameraFeatures(CameraCharacteristics characteristics) {
      CameraFeatures camera_features = new CameraFeatures();

      Range<Integer> iso_range = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
      // Null when the device does not report the key; the support flags then stay false and the
      // limits stay zero.
      if( iso_range != null ) {
        camera_features.supports_iso_range = true;
        camera_features.min_iso = iso_range.getLower();
        camera_features.max_iso = iso_range.getUpper();

        Range<Long> exposure_time_range = characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
        // Looked up only inside the ISO branch, so a device reporting exposure times but no ISO
        // range is marked as not supporting exposure time.
        if( exposure_time_range != null ) {
          camera_features.supports_exposure_time = true;
          // Bracketing support is set whenever an exposure range exists.
          camera_features.supports_expo_bracketing = true;
          camera_features.min_exposure_time = exposure_time_range.getLower();
          camera_features.max_exposure_time = exposure_time_range.getUpper();
        }
      }

      return camera_features;
    }

  }

  public static class CameraFeatures {
    private static final String TAG = "CameraFeatures";
    public boolean supports_iso_range;
    public int min_iso;
    public int max_iso;

    public boolean supports_exposure_time;
    /**
     * Exposure times from this key are in nanoseconds.
     */
    public long min_exposure_time;
    public long max_exposure_time;

    public boolean supports_expo_bracketing;
  }
}
