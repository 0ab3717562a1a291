package com.galrenex.ewelinkcamera.WebRtc;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.galrenex.ewelinkcamera.Log.LogUtil;
import com.galrenex.ewelinkcamera.Util.AudioUtil;
import com.galrenex.ewelinkcamera.Util.CameraUtil;
import com.galrenex.ewelinkcamera.WebRtc.record.AudioRecordTrack;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives PCM chunks from an AudioRecordTrackService, encodes them to AAC LC with MediaCodec on
 * this thread and hands each frame, with its 7-byte ADTS header, to every registered sink that is
 * sinking. Without an AAC encoder the thread ends and nothing is delivered.
 */
public class AudioEncodeThreadService extends Thread implements AudioRecordTrack.AudioSink {

    public interface AudioEncodedSink {
        void onAudioBytes(byte[] bytes);

        boolean audioSinking();
    }

    private static final String TAG = "AudioEncodeThreadService";
    private static final String MIME = "audio/mp4a-latm";
    private static final int ADTS_LENGTH = 7;
    private static final int pcmQueueSize = 30;
    /** Wait for encoded output after each input, in microseconds. */
    private static final int OUT_PUT_TIME_OUT = 0;

    /**
     * When full the oldest chunk is dropped, so a slow encoder loses audio instead of blocking
     * the recording thread.
     */
    private final ArrayBlockingQueue<byte[]> mPcmQueue = new ArrayBlockingQueue<>(pcmQueueSize);
    private final List<AudioEncodedSink> mListeners = new CopyOnWriteArrayList<>();
    private final int bitRate;
    private final int channelCount;
    private final int sampleRate;
    private MediaCodec mAudioMediaCodec;

    public AudioEncodeThreadService(Context context, int bitRate, int channelCount, int sampleRate) {
        super("AudioEncodeThreadService");
        this.bitRate = bitRate;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
    }

    public void register(AudioEncodedSink audioEncodedSink) {
        if (!mListeners.contains(audioEncodedSink)) {
            mListeners.add(audioEncodedSink);
        }
    }

    public void unregister(AudioEncodedSink audioEncodedSink) {
        mListeners.remove(audioEncodedSink);
    }

    /**
     * Called on the recording thread, which reuses buf, so a copy is queued.
     */
    @Override
    public void onReceiveAudioBuf(byte[] buf) {
        if (mPcmQueue.size() >= pcmQueueSize) {
            mPcmQueue.poll();
        }
        mPcmQueue.offer(buf.clone());
    }

    /**
     * False if the device has no AAC encoder or it cannot be configured and started.
     */
    private boolean createMediaCodec() {
        if (!CameraUtil.SupportAvcCodec(MIME)) {
            LogUtil.i(TAG, "no aac encoder");
            return false;
        }
        MediaFormat format = MediaFormat.createAudioFormat(MIME, sampleRate, channelCount);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        try {
            mAudioMediaCodec = MediaCodec.createEncoderByType(MIME);
            mAudioMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mAudioMediaCodec.start();
            return true;
        } catch (Exception e) {
            LogUtil.e(TAG, "config and start aac Mediacodec fail", e);
            releaseCodec();
            return false;
        }
    }

    /**
     * Runs until interrupted (AVEncodeService.stopAVService), then releases the encoder.
     */
    @Override
    public void run() {
        if (!createMediaCodec()) {
            return;
        }
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        long frameIndex = 0;
        try {
            while (!isInterrupted()) {
                byte[] pcm = mPcmQueue.take();
                try {
                    int index = mAudioMediaCodec.dequeueInputBuffer(-1);
                    ByteBuffer inputBuffer = CameraUtil.getInputBuffer(mAudioMediaCodec, index);
                    if (inputBuffer != null) {
                        inputBuffer.clear();
                        inputBuffer.put(pcm);
                        mAudioMediaCodec.queueInputBuffer(index, 0, pcm.length, computePresentationTime(frameIndex), 0);
                        // Timestamps count samples: 2 bytes per sample and channel.
                        frameIndex += pcm.length / (2L * channelCount);
                    }
                    drainOutput(bufferInfo);
                } catch (IllegalStateException e) {
                    LogUtil.e(TAG, "aac encode error", e);
                }
            }
        } catch (InterruptedException e) {
            LogUtil.i(TAG, "audio encoder interrupted");
        } finally {
            releaseCodec();
        }
    }

    /**
     * Takes every ready output frame, adds the ADTS header and hands it to the sinks. Codec
     * config output (the AudioSpecificConfig) is not audio and is skipped, as ADTS carries it.
     */
    private void drainOutput(MediaCodec.BufferInfo bufferInfo) {
        int outIndex = mAudioMediaCodec.dequeueOutputBuffer(bufferInfo, OUT_PUT_TIME_OUT);
        while (outIndex >= 0) {
            ByteBuffer outputBuffer = CameraUtil.getOutPutBuffer(mAudioMediaCodec, outIndex);
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && bufferInfo.size > 0) {
                int packetSize = bufferInfo.size + ADTS_LENGTH;
                byte[] packet = new byte[packetSize];
                AudioUtil.addADTSHead(sampleRate, packet, packetSize, channelCount);
                outputBuffer.position(bufferInfo.offset);
                outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                outputBuffer.get(packet, ADTS_LENGTH, bufferInfo.size);
                for (AudioEncodedSink sink : mListeners) {
                    if (sink.audioSinking()) {
                        sink.onAudioBytes(packet);
                    }
                }
            }
            mAudioMediaCodec.releaseOutputBuffer(outIndex, false);
            outIndex = mAudioMediaCodec.dequeueOutputBuffer(bufferInfo, OUT_PUT_TIME_OUT);
        }
    }

    /** Microseconds of the sample at sampleIndex, e.g. sample 160 at 8000 Hz is at 20000. */
    private long computePresentationTime(long sampleIndex) {
        return sampleIndex * 1000000 / sampleRate;
    }

    private void releaseCodec() {
        if (mAudioMediaCodec != null) {
            try {
                mAudioMediaCodec.stop();
            } catch (Exception e) {
                LogUtil.i(TAG, "aac encoder stop:" + e.getMessage());
            }
            mAudioMediaCodec.release();
            mAudioMediaCodec = null;
        }
    }
}
