/*
 * Relays system audio broadcasts to the viewer screen for as long as that screen exists. As a
 * lifecycle observer, it registers a ringer-mode receiver and a volume receiver on the activity in
 * onCreate and unregisters both in onDestroy. A ringer-mode change is passed as an int to the
 * activity's onRingerChange, and a volume change is only logged.
 */
package com.galrenex.ewelinkcamera.activity.hardware;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.galrenex.ewelinkcamera.Log.LogUtil;
import com.galrenex.ewelinkcamera.activity.viewer.ViewerActivity;

public class AudioMonitor implements DefaultLifecycleObserver {
    private static final String TAG = AudioMonitor.class.getSimpleName();
    private final ViewerActivity mActivity;

    public AudioMonitor(ViewerActivity activity) {
        mActivity = activity;
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
        // The volume action is given as a literal string rather than an AudioManager constant.
        mActivity.registerReceiver(mRingerModeChangeReciever, new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION));
        mActivity.registerReceiver(mVolumnChangeReceiver, new IntentFilter("android.media.VOLUME_CHANGED_ACTION"));
    }

    private BroadcastReceiver mRingerModeChangeReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.i(TAG, "mRingerModeChangeReciever:");
            // If the extra is absent, the mode falls back to 0, which is the value of
            // AudioManager.RINGER_MODE_SILENT.
            mActivity.onRingerChange(intent.getIntExtra(
                    AudioManager.EXTRA_RINGER_MODE, 0));
        }
    };

    private BroadcastReceiver mVolumnChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.i(TAG, "mVolumnChangeReceiver");
        }
    };


    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
        // Both receivers must have been registered in onCreate, because unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        mActivity.unregisterReceiver(mRingerModeChangeReciever);
        mActivity.unregisterReceiver(mVolumnChangeReceiver);
    }
}
