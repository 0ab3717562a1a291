package com.galrenex.ewelinkcamera.WebRtc;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.galrenex.ewelinkcamera.Log.LogUtil;
import com.galrenex.ewelinkcamera.WebRtc.record.AudioRecordTrack;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Captures 8 kHz mono 16-bit PCM from the microphone on its own thread and hands each 320-byte
 * read (20 ms) to every added sink. The same array is refilled on every read, so sinks must copy
 * it.
 */
public class AudioRecordTrackService {

    private static final String TAG = "AudioRecordTrackService";

    private static final int SAMPLE_RATE = 8000;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private static final int BYTES_PER_SECOND = SAMPLE_RATE * 2;

    private final byte[] mPcmBuffer = new byte[320];
    private final List<AudioRecordTrack.AudioSink> mSinks = new CopyOnWriteArrayList<>();
    private AudioRecord audioRecord;

    /**
     * Starts capture and the reader thread. Without a usable microphone no thread runs and the
     * sinks get nothing.
     */
    public AudioRecordTrackService(Context context) throws IOException {
        createAudioRecord(context);
        if (audioRecord != null) {
            new RecordThread().start();
        } else {
            LogUtil.i(TAG, "no audio record, audio is not captured");
        }
    }

    public void addSink(AudioRecordTrack.AudioSink sink) {
        if (!mSinks.contains(sink)) {
            mSinks.add(sink);
        }
    }

    public void removeSink(AudioRecordTrack.AudioSink sink) {
        mSinks.remove(sink);
    }

    /**
     * Tries VOICE_COMMUNICATION, then MIC, then DEFAULT, keeping the first that initialises, and
     * starts it.
     */
    private void createAudioRecord(Context context) {
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT), mPcmBuffer.length);
        int[] sources = {MediaRecorder.AudioSource.VOICE_COMMUNICATION, MediaRecorder.AudioSource.MIC, MediaRecorder.AudioSource.DEFAULT};
        for (int source : sources) {
            try {
                AudioRecord record = new AudioRecord(source, SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT, bufferSize);
                if (record.getState() == AudioRecord.STATE_INITIALIZED) {
                    audioRecord = record;
                    break;
                }
                record.release();
            } catch (Exception e) {
                LogUtil.i(TAG, "init audio record source " + source + " error:" + e.getMessage());
            }
            if (source == MediaRecorder.AudioSource.VOICE_COMMUNICATION) {
                // Audio mode and speakerphone are reset before the MIC fallback.
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                audioManager.setSpeakerphoneOn(false);
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
        }
        if (audioRecord != null) {
            try {
                audioRecord.startRecording();
            } catch (Exception e) {
                LogUtil.i(TAG, "startRecording error :" + e);
                audioRecord.release();
                audioRecord = null;
            }
        }
    }

    private class RecordThread extends Thread {

        RecordThread() {
            super("AudioRecordTrackService");
        }

        /**
         * A microphone read blocks until its 20 ms are recorded. Where a read returns at once (an
         * AudioRecord that does not block), the loop waits until the audio read so far is due, so
         * the sinks still get real-time PCM.
         */
        @Override
        public void run() {
            long startNanos = System.nanoTime();
            long bytesRead = 0;
            while (!isInterrupted()) {
                int read;
                try {
                    read = audioRecord.read(mPcmBuffer, 0, mPcmBuffer.length);
                } catch (Exception e) {
                    LogUtil.e(TAG, "AudioRecord read exception", e);
                    read = -1;
                }
                if (read > 0) {
                    for (AudioRecordTrack.AudioSink sink : mSinks) {
                        sink.onReceiveAudioBuf(mPcmBuffer);
                    }
                }
                // A failed read counts as one buffer, so errors are retried at the same pace.
                bytesRead += read > 0 ? read : mPcmBuffer.length;
                long aheadMillis = bytesRead * 1000 / BYTES_PER_SECOND - (System.nanoTime() - startNanos) / 1_000_000;
                if (aheadMillis > 0) {
                    try {
                        Thread.sleep(aheadMillis);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
            audioRecord.stop();
            audioRecord.release();
        }
    }
}
