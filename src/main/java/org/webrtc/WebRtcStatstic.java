/*
 * Writes an info-level log line with the given method name after an enter: prefix.
 */
package org.webrtc;

import android.util.Log;

public class WebRtcStatstic {

    public static final String TAG = WebRtcStatstic.class.getSimpleName();

    public static void enter(String method) {
        Log.i(TAG, "enter:" + method);
    }
}
