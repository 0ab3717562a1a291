/*
 * Plays an alarm for a remote alarm command: the phone vibrates and a looping sound plays for a
 * fixed time on a worker thread. onCreate builds a one-stream SoundPool and loads the alarm sound.
 * handleAlarm acknowledges the command to the viewer and, unless an alarm is already in progress,
 * starts vibration and sound on the executor. onDestroy frees the pool. The pool, the loaded
 * sample id and the alarming flag are shared between these steps, and the flag keeps at most one
 * alarm running at a time.
 */
package com.galrenex.ewelinkcamera.activity.viewer;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.galrenex.ewelinkcamera.Log.LogUtil;
import com.galrenex.ewelinkcamera.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class AlarmHandlerWithLifecycleObserver implements LifecycleObserver {
    private static final String TAG = AlarmHandlerWithLifecycleObserver.class.getSimpleName();
    /**
     * With a cached pool, each accepted alarm runs on a pooled or new thread, and that thread then
     * blocks in sleep for the whole duration.
     */
    ExecutorService service = Executors.newCachedThreadPool();
    Context context;
    private SoundPool soundPool;
    private int voiceid;
    /**
     * Length in milliseconds of both the vibration and the sound, so 10000 gives ten seconds of
     * alarm.
     */
    private long duration = 10000;
    /**
     * True from the moment handleAlarm submits an alarm until its worker thread has finished it,
     * so that a new alarm does not start on top of a running or queued one.
     */
    private AtomicBoolean alarming = new AtomicBoolean(false);

    AlarmHandlerWithLifecycleObserver(Context context) {
        this.context = context;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {

        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int audioModel = am.getMode();
        int ringMode = am.getRingerMode();
        LogUtil.i(TAG, "am model is:" + audioModel + " ringmode is:" + ringMode);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                    .build();
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(1)
                    .setAudioAttributes(audioAttributes)
                    .build();
        } else {
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        }
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                LogUtil.i(TAG, "load voice complete,play");
            }
        });
        // load returns the sample id at once and decodes in the background; play and unload both
        // use this id.
        voiceid = soundPool.load(context, R.raw.alarm, 1);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        LogUtil.i(TAG, "OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)");
        soundPool.unload(voiceid);
        soundPool.release();
    }

    public void handleAlarm(JSONObject jsonObject) {
        // The acknowledgement below is sent on every call, before the busy check, with the
        // message's sequence (0 if missing) and 0. context must be the ViewerActivity for the cast
        // to work.
        LogUtil.i(TAG, "handleAlarm");
        ((ViewerActivity) context).respondParamsUpdate(jsonObject.optLong("sequence"), 0);
        if (alarming.compareAndSet(false, true)) {
            LogUtil.i(TAG, "handleAlarm service.submit,duration is:" + duration);
            service.submit(new Runnable() {
                private int streamId;

                public void vibrator() {
                    Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

                    // vibrate returns at once, so the vibration runs alongside the sound that is
                    // started next.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));

                        vibrator.hasAmplitudeControl();
                    } else {
                        vibrator.vibrate(duration);
                    }
                }

                private void playSound() {
                    // The arguments are full left and right volume, priority 1, loop -1 to repeat
                    // until stopped, and normal rate. The loop is what lets one short clip fill
                    // the whole duration.
                    streamId = soundPool.play(voiceid, 1, 1, 1, -1, 1);
                    try {
                        Thread.sleep(duration);
                        LogUtil.i(TAG, "handleAlarm end sleep");
                    } catch (InterruptedException e) {
                        // If the thread is interrupted, the sleep ends early, but the stream is
                        // still stopped below.
                        e.printStackTrace();
                    }
                    soundPool.stop(streamId);
                    LogUtil.i(TAG, "stop void ic:" + streamId);
                }

                @Override
                public void run() {
                    // The flag, set by handleAlarm, stays set until the sound stops. Calls made
                    // during that window only send the acknowledgement.
                    vibrator();
                    playSound();
                    alarming.set(false);
                }
            });
        } else {
            LogUtil.i(TAG, "上次告警未结束，不用再触发");
        }
    }

}
