// Stand-in for the WebRTC library class Camera2Enumerator: lists the stand-in cameras ("0" back,
// "1" front) and their formats.
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator extends StandInEnumerator {
    final Context context;

    public Camera2Enumerator(Context context) {
        this.context = context;
    }
}
