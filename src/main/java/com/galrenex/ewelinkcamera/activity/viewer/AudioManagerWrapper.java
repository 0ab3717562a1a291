package com.galrenex.ewelinkcamera.activity.viewer;

import android.content.Context;
import android.media.AudioManager;

/**
 * Holds a context for AudioManager access through setModel.
 */
class AudioManagerWrapper {

    private Context mContext;

    public void setModel() {
        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }
}
