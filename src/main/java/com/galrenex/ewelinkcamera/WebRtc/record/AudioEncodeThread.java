/*
 * Encodes PCM audio to AAC-LC on its own thread and appends each frame, with a 7-byte ADTS header,
 * to the cache file "audio.aac". Capture code calls addPcmData, which fills a bounded queue that
 * run polls every 10 ms when it is empty. Each chunk is queued to MediaCodec with a timestamp
 * derived from the running sample count, and then all ready output is drained. clearAudioFile
 * closes the current file and clears canWrite, so the next encoded frame opens a new file. Both
 * clearAudioFile and the write step in run lock this instance, so a file is never closed during a
 * write.
 */
package com.galrenex.ewelinkcamera.WebRtc.record;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.galrenex.ewelinkcamera.Log.LogUtil;
import com.galrenex.ewelinkcamera.Util.AudioUtil;
import com.galrenex.ewelinkcamera.Util.CameraUtil;
import com.galrenex.ewelinkcamera.Util.FileUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class AudioEncodeThread extends Thread{
    /**
     * A zero timeout makes dequeueOutputBuffer return at once, so draining takes only output that
     * is ready and control goes back to feeding input.
     */
    private static final int OUT_PUT_TIME_OUT = 0;
    // format of the audio
    private static final String MIME = "audio/mp4a-latm";

    // used to log
    private static final String TAG = "AudioEncodeThread";

    private static final int ADTS_LENGTH = 7; // ADTS Header length (bytes)

    /**
     * For example, a 320-byte chunk of 16-bit mono at 8000 Hz is 20 ms of audio, so a full queue
     * holds 600 ms.
     */
    private static final int pcmQueueSize = 30;

    private ArrayBlockingQueue<byte[]> mPcmQueue = new ArrayBlockingQueue<byte[]>(pcmQueueSize);

    private DataOutputStream mFileOutputStream;

    Context context;

    int sampleRate;

    int bitRate;

    int channelCount ;

    /**
     * False means no file is open for the current segment yet; the next encoded frame opens one.
     */
    private AtomicBoolean canWrite;

    // audio encoder
    private MediaCodec mAudioMediaCodec;
    public static final String fileName = "audio.aac";

    public AudioEncodeThread(Context context, int bitRate, int audioCaptureChannelCount, int audioCaptureSampleRate) {
        this.context = context;
        this.sampleRate = audioCaptureSampleRate;
        this.bitRate = bitRate;
        this.channelCount = audioCaptureChannelCount;
        canWrite = new AtomicBoolean(false);
    }

    /**
     * When the queue is full the oldest chunk is discarded, so the caller never blocks and the
     * stalest audio is lost first.
     */
    public void addPcmData(byte[] PcmData) {
        if (mPcmQueue.size() >= pcmQueueSize) {
            mPcmQueue.poll();
        }
        // 录音线程会复用同一个缓冲区，入队前先拷贝
        mPcmQueue.add(PcmData.clone());
    }


    /**
     * canWrite is cleared in finally, so the next frame starts a new file even if flush or close
     * throws.
     */
    public synchronized void clearAudioFile() {
        try {
            if (mFileOutputStream != null) {
                mFileOutputStream.flush();
                mFileOutputStream.close();
                mFileOutputStream = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            canWrite.set(false);
        }
    }


    /**
     * Returns false if CameraUtil reports no encoder for MIME, or if configure or start throws. If
     * createEncoderByType throws, the codec stays null and the else branch logs it.
     */
    private boolean createMediaCodec() {
        //check support aac encode
        if (!CameraUtil.SupportAvcCodec(MIME)) {
            return false;
        }
        try {
            mAudioMediaCodec = MediaCodec.createEncoderByType(MIME);
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.i(TAG, "create aac mediacodec fail");
        }
        // set audio format
        //MediaFormat的3个值与AudioRecord的配置参数保持一致
        MediaFormat format = MediaFormat.createAudioFormat(MIME, sampleRate, channelCount);
        //AAC LC 规格
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        //比特率声音
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        if (mAudioMediaCodec != null) {
            try {
                //音频是不用创建surface的
                mAudioMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                mAudioMediaCodec.start();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.i(TAG, "config and start aac Mediacodec fail");
            }
        } else {
            LogUtil.i(TAG, "config and start aac Mediacodec error, instance equals null");
        }
        return false;
    }



    @Override
    public void run() {
        super.run();

        // The codec is created lazily on this thread. If creation fails, run returns and queued
        // PCM is never consumed, though addPcmData keeps dropping the oldest chunks.
        if (mAudioMediaCodec == null) {
            if (!createMediaCodec()) {
                return;
            }
        }

        //bufferinfo记录编码完成的输出数据的描述信息
        MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

        byte[] mTempInput;
        long frameIndex = 0;
        long pts = 0;
        // This loop has no exit condition; an interrupt during the sleep is only logged.
        while (true) {

            mTempInput = mPcmQueue.poll();
            if (mTempInput == null) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            try {

                //获取编码器输入缓冲区
                int index = mAudioMediaCodec.dequeueInputBuffer(-1);
                ByteBuffer inputBuffer = CameraUtil.getInputBuffer(mAudioMediaCodec, index);
                // If no input buffer is returned, the chunk is dropped and frameIndex does not
                // advance, so later timestamps do not count it.
                if (inputBuffer != null) {
                    inputBuffer.clear();
                    inputBuffer.put(mTempInput);
                    // presentationTimeNs : Timestamp  送给编码器处理
                    pts = computePresentationTime(frameIndex);
                    mAudioMediaCodec.queueInputBuffer(index, 0, mTempInput.length, pts, 0);
                    // Timestamps count samples: 2 bytes per sample and channel.
                    frameIndex += mTempInput.length / (2L * channelCount);
                }
                //从编码器输出缓冲区获取编码数据
                int outPutIndex = mAudioMediaCodec.dequeueOutputBuffer(mBufferInfo, OUT_PUT_TIME_OUT);
                // Drains every output buffer that is ready before taking the next PCM chunk.
                while (outPutIndex >= 0) {
                    int outputBufferSize = mBufferInfo.size;
                    int outPacketSize = outputBufferSize + ADTS_LENGTH; // 7 is ADTS size
                    ByteBuffer outputBuffer = CameraUtil.getOutPutBuffer(mAudioMediaCodec, outPutIndex);

                    // position and limit select the valid encoded bytes, starting at offset and
                    // running for size bytes.
                    outputBuffer.position(mBufferInfo.offset);
                    outputBuffer.limit(mBufferInfo.offset + outputBufferSize);
                    //添加adts头
                    byte[] data = new byte[outPacketSize];

                    // The header is given the full packet length, because the ADTS frame length
                    // includes the header itself.
                    AudioUtil.addADTSHead(sampleRate, data, outPacketSize, channelCount);
                    //读取编码器输出缓冲区的数据
                    outputBuffer.get(data, ADTS_LENGTH, outputBufferSize);

                    outputBuffer.position(mBufferInfo.offset);

                    try {
                        // The first frame after start or clearAudioFile opens the file. canWrite
                        // is set even if createCacheFile returns null; frames are then not written
                        // until the next clearAudioFile. Locked against clearAudioFile on the
                        // caller's thread.
                        synchronized (this) {
                            if(!canWrite.get()) {
                                File saveFile = FileUtils.createCacheFile(context, fileName);
                                if (saveFile != null) {
                                    mFileOutputStream = new DataOutputStream(new FileOutputStream(saveFile));
                                }
                                canWrite.set(true);
                            }
                            // Codec config output (the AudioSpecificConfig) is not audio and is
                            // skipped, as ADTS carries it.
                            if (mFileOutputStream != null && (mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                                    mFileOutputStream.write(data);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.i(TAG, "EncoderThread write exception:" + e.getMessage());
                    }

                    // Each output buffer must go back to the codec; otherwise the codec runs out
                    // of output buffers and encoding stalls.
                    mAudioMediaCodec.releaseOutputBuffer(outPutIndex, false);
                    outPutIndex = mAudioMediaCodec.dequeueOutputBuffer(mBufferInfo, OUT_PUT_TIME_OUT);

                }

            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.i(TAG, "EncoderThread exception:" + e.getMessage());
            }
        }

    }


    // 根据采样率和帧序号生成 pts（微秒）
    private long computePresentationTime(long frameIndex ) {
        // frameIndex counts samples per channel. Multiply before dividing to keep precision; long
        // avoids overflow. E.g. sample 160 at 8000 Hz gives 160 * 1000000 / 8000 = 20000 µs.
        return frameIndex * 1000000 / sampleRate;
    }


}
