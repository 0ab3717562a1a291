/*
 * Captures 16-bit mono PCM at 8000 Hz and passes each 320-byte read to a single AudioSink on a
 * dedicated thread. The constructor creates and starts the AudioRecord, then starts RecordThread,
 * so reading begins at once. Reads that complete before addSink is called are discarded. The same
 * buffer object is passed on every read and is overwritten by the next one, so a sink must copy
 * it, as AudioEncodeThread does.
 */
package com.galrenex.ewelinkcamera.WebRtc.record;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.galrenex.ewelinkcamera.Log.LogUtil;

import java.io.IOException;

public class AudioRecordTrack {

    private static final String TAG = "AudioRecordTrack";

    //采样率 8000 Hz
    private int sampleRate = 8000;

    int channelConfig = AudioFormat.CHANNEL_IN_MONO;

    //PCM 16位
    int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * 320 bytes are 160 samples of 16-bit mono, which is 20 ms at 8000 Hz.
     */
    private final byte[] mPcmBuffer = new byte[320];

    private AudioRecord audioRecord = null;

    public interface AudioSink {
        void onReceiveAudioBuf(byte[] buf);
    }

    private RecordThread recordThread;
    AudioSink mRecordAudioSink;

    /**
     * Only one sink is held; each call replaces the previous sink.
     */
    public void addSink(AudioSink recordAudioSink) {
        mRecordAudioSink = recordAudioSink;
    }

    private void createAudioRecord(Context context) {
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        LogUtil.i(TAG, "initRecorder");
        // A recorder that already exists is kept, and no second one is created.
        if(audioRecord != null){
            return;
        }
        try {
            // The sources are tried in order, VOICE_COMMUNICATION, then MIC, then DEFAULT; a
            // fallback is used only when the constructor throws.
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate, channelConfig, audioFormat, bufferSize);
            if(audioRecord == null) return;
        } catch (Exception e) {
            LogUtil.i(TAG, "init audio record VOICE_COMMUNICATION error");
            // Before falling back to MIC, the speakerphone is turned off and the audio mode is set
            // to normal.
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            try {
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, bufferSize);

            } catch (Exception e2) {
                LogUtil.i(TAG, "init audio record MIC error");
                try {
                    audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, sampleRate, channelConfig, audioFormat, bufferSize);
                } catch (Exception e3) {
                    LogUtil.i(TAG, "init audio record DEFAULT error");
                }
            }
        }finally {
            // Starts whichever recorder was created; if all three constructors threw, audioRecord
            // stays null and nothing starts.
            try {
                if(audioRecord != null){
                    audioRecord.startRecording();
                }
            }catch (Exception e){
                LogUtil.i(TAG, "initRecorder error :" + e);
                e.printStackTrace();
            }
        }
    }


    private class RecordThread extends Thread {

        @Override
        public void run() {
            super.run();
            // Runs until the thread is interrupted.
            while (!isInterrupted()) {
                try {
                    // The blocking read paces this loop to the capture rate. Only reads that
                    // return bytes are forwarded, and the whole buffer is passed rather than just
                    // the bytes read.
                    if (audioRecord.read(mPcmBuffer, 0, mPcmBuffer.length) > 0) {
                        if (mRecordAudioSink != null) {
                            mRecordAudioSink.onReceiveAudioBuf(mPcmBuffer);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.i(TAG, "AudioRecord read exception:");
                }
            }

        }
    }

    public AudioRecordTrack(Context context) throws IOException {
        createAudioRecord(context);
        recordThread = new RecordThread();
        recordThread.start();
    }

}
