/*
 * Connects captured PCM to an AudioEncodeThread, which is created and started at construction with
 * bit rate, channel count and sample rate read from the IDevice. Buffers reach the encoder only
 * while isRecording is set by start and cleared by stop. clearAudioFile passes through to the
 * encoder to close the current AAC file.
 */
package com.galrenex.ewelinkcamera.WebRtc.record;

import android.content.Context;

import com.galrenex.ewelinkcamera.Model.IDevice;

import java.util.concurrent.atomic.AtomicBoolean;

public class AudioRecordSink implements AudioRecordTrack.AudioSink {

    /**
     * encodes recorded audio into aac data
     */
    private AudioEncodeThread mAudioEncodeThread;

    private final AtomicBoolean isRecording;

    public AudioRecordSink(Context context, IDevice iDevice) {
        initEncoderThread(context, iDevice);
        isRecording = new AtomicBoolean(false);
    }

    /**
     * A thread is created only once, so later calls with other device settings have no effect. The
     * encoder thread keeps polling even when not recording.
     */
    public void initEncoderThread(Context context, IDevice iDevice) {
        if (mAudioEncodeThread == null) {
            int bitRate = iDevice.getAudioCaptureBitRate();
            int audioCaptureChannelCount = iDevice.getAudioCaptureChannelCount();
            int audioCaptureSampleRate = iDevice.getAudioCaptureSampleRate();
            mAudioEncodeThread = new AudioEncodeThread(context,  bitRate, audioCaptureChannelCount, audioCaptureSampleRate);
            mAudioEncodeThread.start();
        }
    }

    public void clearAudioFile() {
        if (mAudioEncodeThread != null)  {
            mAudioEncodeThread.clearAudioFile();
        }
    }

    public void start() {
        if (!isRecording.get()) {
            isRecording.set(true);
        }
    }

    public void stop() {
        if (isRecording.get()) {
            isRecording.set(false);
        }
    }

    @Override
    public void onReceiveAudioBuf(byte[] buf) {
        if(!isRecording.get()){
            return;
        }
        mAudioEncodeThread.addPcmData(buf);
    }
}
