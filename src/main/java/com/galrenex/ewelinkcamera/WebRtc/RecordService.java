package com.galrenex.ewelinkcamera.WebRtc;

import android.content.Context;

import com.galrenex.ewelinkcamera.Log.LogUtil;
import com.galrenex.ewelinkcamera.Model.IDevice;
import com.galrenex.ewelinkcamera.WebRtc.record.RecordHelper2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Continuous local recording: while recording, the encoded audio and video of the shared
 * AVEncodeService go to a RecordHelper2, which on stop muxes them into an MP4 in the gallery and
 * broadcasts ACTION_SHOW_RECORD_DONE. Start and stop run in order on one worker thread, so the
 * muxing never blocks the caller and a new recording never truncates files still being muxed.
 */
public class RecordService implements AudioEncodeThreadService.AudioEncodedSink, VideoEncodeThreadService.VideoEncodedSink {

    private static final String TAG = "RecordService";

    private final RecordHelper2 mRecordHelper;
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
    /** What the caller last asked for; repeated starts or stops are ignored. */
    private final AtomicBoolean mRequested = new AtomicBoolean(false);
    /** True between the helper's start and stop; encoded bytes are passed on only then. */
    private final AtomicBoolean mRecording = new AtomicBoolean(false);

    /**
     * Registers with avEncodeService at once, so it must be started (WebrtcManager.init starts it
     * first).
     */
    public RecordService(AVEncodeService avEncodeService, Context context, IDevice device) {
        mRecordHelper = new RecordHelper2(context, device);
        avEncodeService.register(this, this);
    }

    public void startRecord() {
        if (mRequested.getAndSet(true)) {
            LogUtil.i(TAG, "startRecord: already recording");
            return;
        }
        mWorker.execute(() -> {
            mRecordHelper.start();
            mRecording.set(true);
        });
    }

    /**
     * Ends the current recording; nothing happens if none runs.
     */
    public void stopRecord() {
        if (!mRequested.getAndSet(false)) {
            LogUtil.i(TAG, "stopRecord: not recording");
            return;
        }
        mWorker.execute(() -> {
            // Cleared first, so no encoder thread writes to the streams the helper closes.
            mRecording.set(false);
            mRecordHelper.stop();
        });
    }

    @Override
    public void onAudioBytes(byte[] bytes) {
        mRecordHelper.onAudioBytes(bytes);
    }

    @Override
    public boolean audioSinking() {
        return mRecording.get() && mRecordHelper.audioSinking();
    }

    @Override
    public void onVideoBytes(byte[] bytes, int type, boolean isHardEncode) {
        mRecordHelper.onVideoBytes(bytes, type, isHardEncode);
    }

    @Override
    public boolean videoSinking() {
        return mRecording.get() && mRecordHelper.videoSinking();
    }
}
