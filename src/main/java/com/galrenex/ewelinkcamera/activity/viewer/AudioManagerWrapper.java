/*
 * Keeps a context from which setModel looks up the system AudioManager; the service is fetched,
 * but no setting is read or changed.
 */
package com.galrenex.ewelinkcamera.activity.viewer;

import android.content.Context;
import android.media.AudioManager;

class AudioManagerWrapper {

    private Context mContext;

    AudioManagerWrapper(Context context) {
        mContext = context;
    }

    public void setModel() {
        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }
}
