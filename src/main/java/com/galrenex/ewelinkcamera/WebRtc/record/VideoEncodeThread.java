/*
 * Encodes camera YUV frames into a raw H.264 cache file on its own thread. addYUVData feeds a
 * bounded queue. run() uses the hardware MediaCodec when CameraUtil reports AVC support and the
 * codec configures, and otherwise the x264 software encoder; it then polls the queue, converts
 * each frame's colour layout and feeds it to the chosen encoder. Hardware output is drained in
 * getOutputData, which holds configuration buffers in mConfigByte and prefixes them to key frames;
 * x264 output arrives through its callback. Both paths end in writeToByteArray, which, like
 * clearVideoFile, stopEncoderThread and the feeding block in run(), locks on this thread object.
 */
package com.galrenex.ewelinkcamera.WebRtc.record;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import com.galrenex.ewelinkcamera.Log.LogUtil;
import com.galrenex.ewelinkcamera.Util.CameraUtil;
import com.galrenex.ewelinkcamera.Util.FileUtils;

import example.sszpf.x264.x264sdk;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoEncodeThread extends Thread {
    private final int _width;
    private final int _height;
    private final int _frameRate;
    /**
     * At most this many frames wait; addYUVData drops the oldest.
     */
    private static final int yuvQueueSize = 30;
    private final String TAG = "VideoEncodeThread";
    private Thread mEncoderThread;
    private MediaCodec mRecordMediaCodec;
    private ArrayBlockingQueue<byte[]> mYUVQueue = new ArrayBlockingQueue<>(yuvQueueSize);
    private Context _context;
    private x264sdk mSoftCodec;
    private int mSupportColorFormat;
    private DataOutputStream mFileOutputStream;
    public static final String fileName = "video.h264";
    /**
     * False until the first accepted buffer has reopened the cache file. clearVideoFile resets it,
     * so the next accepted buffer starts a new file.
     */
    private final AtomicBoolean canWrite;
    private final ByteArrayOutputStream mByteArrayOutputStream = new ByteArrayOutputStream();
    private static final String MIME_TYPE = "video/avc";
    /**
     * The last configuration buffer from the hardware encoder, which writeData prepends to each
     * key frame. While it is null, key frames are written alone.
     */
    private byte[] mConfigByte;

    public VideoEncodeThread(Context context, int width, int height, int frameRate) {
        super();
        _context = context;
        _width = width;
        _height = height;
        _frameRate = frameRate;
        canWrite = new AtomicBoolean(false);
    }

    /**
     * Drops the oldest waiting frame once the queue holds 30, so the newest frames are kept and
     * the caller does not block.
     */
    public void addYUVData(byte[] yuv) {
        if (mYUVQueue.size() >= yuvQueueSize) {
            mYUVQueue.poll();
        }
        mYUVQueue.add(yuv);
    }

    private boolean createMediaCodec() {
        // If getSelectCodecInfo returns null, the resulting NullPointerException is caught below
        // and reported as failure.
        MediaCodecInfo codecInfo = CameraUtil.getSelectCodecInfo(MIME_TYPE);
        MediaCodecInfo.CodecCapabilities codec = null;
        try {
            codec = codecInfo.getCapabilitiesForType(MIME_TYPE);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, " getCapabilitiesForType fail ", e);
            return false;
        }
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, _width, _height);
        // Semi-planar is preferred and planar is the fallback; mSupportColorFormat records the
        // choice so run() converts frames to match. When neither is reported, semi-planar is
        // recorded but KEY_COLOR_FORMAT is left unset on the format.
        if (CameraUtil.checkSupportColorFormat(codec, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)) {
            LogUtil.i(TAG, "support color format YUV420SP");
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            mSupportColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        } else if (CameraUtil.checkSupportColorFormat(codec, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)) {
            LogUtil.i(TAG, "support color format YUV420P");
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
            mSupportColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        } else { // use SemiPlanar as default
            mSupportColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
            LogUtil.i(TAG, "support color format other");
        }
        for (MediaCodecInfo.CodecProfileLevel level : codec.profileLevels) {
            LogUtil.i(TAG, "support profile levels : " + level.level + " profile :" + level.profile);
        }
        LogUtil.i(TAG, "width : " + _width + ",height :" + _height + ",frameRate :" + _frameRate);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            format.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel12);
        }
        // The bitrate scales width times height by frame rate: 640x480 gives 307200, so 614400
        // above 15 fps and 460800 at 15 fps or less. A key frame is requested every second.
        int bitrate = _width * _height;
        format.setInteger(MediaFormat.KEY_BIT_RATE, _frameRate > 15 ? bitrate * 2 : (int) (bitrate * 1.5));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, _frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        try {
            mRecordMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.e(TAG, " createEncoderByType error ", e);
            return false;
        }
        try {
            File videoFile = FileUtils.createCacheFile(_context, fileName);
            if (videoFile != null) {
                mFileOutputStream = new DataOutputStream(new FileOutputStream(videoFile));
            }
            // Any configure or start failure returns false, and run() then falls back to x264.
            mRecordMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mRecordMediaCodec.start();
        } catch (Exception e) {
            LogUtil.e(TAG, " RecordMediaCodec configure error ", e);
            return false;
        }
        return true;
    }

    /**
     * 用来存放目标文件的数据
     */
    private synchronized void writeToByteArray(byte[] out, boolean isHardCodec) {
        try {
            int bufferType = CameraUtil.checkBufferType(out);
            // The first accepted buffer reopens the cache file, truncating whatever it held, so
            // the file begins at that buffer; later buffers append to the same stream. Software
            // output (isHardCodec false) is accepted from its first buffer.
            if (!canWrite.get()) {
                // hard codec output starts the file only at a buffer of type 3
                if (bufferType != CameraUtil.BUFFER_TYPE_CONFIG_IDR && isHardCodec) {
                    return;
                }
                if (mFileOutputStream != null) {
                    // e.g. the stream createMediaCodec opened
                    mFileOutputStream.close();
                }
                File videoFile = FileUtils.createCacheFile(_context, fileName);
                if (videoFile != null) {
                    mFileOutputStream = new DataOutputStream(new FileOutputStream(videoFile));
                }
                canWrite.set(true);
            }
            mFileOutputStream.write(out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the file and resets canWrite, so the next accepted buffer starts a new cache file.
     * The flag is reset even if flush or close fails.
     */
    public synchronized void clearVideoFile() {
        try {
            if (mFileOutputStream != null) {
                mFileOutputStream.flush();
                mFileOutputStream.close();
                mFileOutputStream = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            canWrite.set(false);
        }
    }

    /**
     * Microseconds per frame by integer division: at 30 fps each step is 33333, so frame 3 is at
     * 99999. A frame rate of 0 throws ArithmeticException here.
     */
    private long computePresentationTime(long frameIndex) {
        return frameIndex * (1000000 / _frameRate);
    }

    /**
     * 获取input数据的ByteBuffer
     *
     * @param inputBufferId
     * @return
     */
    private ByteBuffer getInputByteBuffer(int inputBufferId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return mRecordMediaCodec.getInputBuffer(inputBufferId);
        } else {
            return mRecordMediaCodec.getInputBuffers()[inputBufferId];
        }
    }

    /**
     * 获取已编码数据
     */
    private void getOutputData() {
        // Drains every output buffer that is ready now, copying each one out and releasing it
        // before dequeuing the next.
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        //返回index,超时时间 0直接返回，<0 无限等待, >0等待时间
        int outputBufferId = mRecordMediaCodec.dequeueOutputBuffer(bufferInfo, 0);
        while (outputBufferId >= 0) {
            ByteBuffer outputBuffer = getOutputByteBuffer(outputBufferId);
            final byte[] outData = new byte[bufferInfo.size];
            outputBuffer.get(outData);
            byte[] clearBytes = CameraUtil.checkStartCode(outData);
            switch (CameraUtil.checkBufferType(clearBytes)) {
                case CameraUtil.BUFFER_TYPE_IDR:
                case CameraUtil.BUFFER_TYPE_CONFIG_IDR:
                    bufferInfo.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
                    writeData(clearBytes);
                    break;
                // Configuration buffers are kept, not written; they reach the file only as the
                // prefix writeData adds to the next key frame.
                case CameraUtil.BUFFER_TYPE_CONFIG:
                    mConfigByte = new byte[bufferInfo.size];
                    System.arraycopy(clearBytes, 0, mConfigByte, 0, clearBytes.length);
                    break;
                // Other buffers under 100 bytes are logged and dropped. Larger ones are written
                // without the configuration prefix.
                default:
                    if (bufferInfo.size >= 100) {
                        bufferInfo.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME | MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
                        writeToByteArray(clearBytes, true);
                    } else {
                        LogUtil.i(TAG, "p size too small:" + clearBytes.length);
                    }
                    break;
            }
            mRecordMediaCodec.releaseOutputBuffer(outputBufferId, false);
            outputBufferId = mRecordMediaCodec.dequeueOutputBuffer(bufferInfo, 0);
        }
    }

    /**
     * 获取output数据的ByteBuffer
     *
     * @param outputBufferId
     * @return
     */
    private ByteBuffer getOutputByteBuffer(int outputBufferId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return mRecordMediaCodec.getOutputBuffer(outputBufferId);
        } else {
            return mRecordMediaCodec.getOutputBuffers()[outputBufferId];
        }
    }

    /**
     * Joins the configuration and the frame into one array: a 30-byte configuration and a
     * 5000-byte IDR give one 5030-byte write. isHardCodec is true, so until the file starts, this
     * combined buffer must be of type BUFFER_TYPE_CONFIG_IDR to be accepted.
     */
    private void writeData(byte[] outData) {
        int totalLength = outData.length;
        if (mConfigByte != null) {
            byte[] keyFrameData = new byte[mConfigByte.length + outData.length];
            System.arraycopy(mConfigByte, 0, keyFrameData, 0, mConfigByte.length);
            System.arraycopy(outData, 0, keyFrameData, mConfigByte.length, outData.length);
            writeToByteArray(keyFrameData, true);
        } else {
            byte[] normalFrameData = new byte[totalLength];
            System.arraycopy(outData, 0, normalFrameData, 0, outData.length);
            writeToByteArray(normalFrameData, true);
        }

    }

    @Override
    public void run() {
        // A codec already held is reused; otherwise a hardware encoder is tried, and x264 is set
        // up only when that fails. Setup errors, including NoSuchFieldError, are logged and the
        // loop still starts; with no codec set up, the first frame ends the loop.
        try {
            boolean hw = CameraUtil.SupportAvcCodec(MIME_TYPE);
            if (hw && mRecordMediaCodec != null) {
                LogUtil.i(TAG, "support hard codec");
            } else if (hw && createMediaCodec()) {
                LogUtil.i(TAG, "support hard codec");
            } else {
                LogUtil.i(TAG, "support soft codec");
                if (mSoftCodec == null) {
                    // x264 output goes through writeToByteArray with isHardCodec false, so its
                    // first buffer starts the file.
                    mSoftCodec = new x264sdk((buffer, length) -> {
                        writeToByteArray(buffer, false);
                    });
                    LogUtil.i(TAG, "x264:" + mSoftCodec + "frameRate:" + _frameRate);
                    mSoftCodec.initX264Encode(_width, _height, _frameRate, 64);
                }
            }
        } catch (Exception | NoSuchFieldError e) {
            e.printStackTrace();
            LogUtil.i(TAG, "init codec exception:" + e.getMessage());
        }
        byte[] tempData;
        // The size of one 4:2:0 frame at 1.5 bytes per pixel: 640x480 gives 460800. This buffer is
        // reused by the planar and x264 conversions.
        int iframeLen = _width * _height * 3 / 2;
        byte[] iframe = new byte[iframeLen];
        long currentIndex = 0;
        while (!isInterrupted()) {
            if ((tempData = mYUVQueue.poll()) == null) {
                try {
                    Thread.sleep(10);
                    continue;
                } catch (InterruptedException e) {
                    LogUtil.i(TAG, "get error2");
                    e.printStackTrace();
                    // The sleep cleared the flag: set it again so the loop ends.
                    interrupt();
                    continue;
                }
            }
            // The hard codec is used unless x264 was set up in its place. If mRecordMediaCodec is
            // null there (stopped), the loop ends.
            if (mSoftCodec == null) {
                try {
                    byte[] srcData;
                    // Converts into the layout chosen in createMediaCodec. The semi-planar path
                    // allocates a new array per frame, while the planar path reuses iframe.
                    if (mSupportColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                        CameraUtil.NV12ToYV12(tempData, iframe, _width, _height);
                        srcData = iframe;
                    } else {
                        int nv12Size = _width * _height * 3 / 2;
                        byte[] nv12 = new byte[nv12Size];
                        CameraUtil.NV21ToNV12(tempData, nv12, _width, _height);
                        srcData = nv12;
                    }
                    // Locked against stopEncoderThread releasing the codec.
                    synchronized (this) {
                        if (mRecordMediaCodec != null) {
                            // With a zero timeout, a frame is dropped when no input buffer is free
                            // and currentIndex does not advance, but ready output is still
                            // drained.
                            int inputBufferId = mRecordMediaCodec.dequeueInputBuffer(0);
                            if (inputBufferId >= 0) {
                                ByteBuffer inputBuffer = getInputByteBuffer(inputBufferId);
                                long pts = computePresentationTime(currentIndex);
                                ((Buffer) inputBuffer).clear();
                                inputBuffer.put(srcData);
                                mRecordMediaCodec.queueInputBuffer(inputBufferId, 0, srcData.length, pts, 0);
                                currentIndex++;
                            }
                            getOutputData();
                        } else {
                            LogUtil.i(TAG, "mediaCodec is null");
                            break;
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, " hard codec error ", e);
                    e.printStackTrace();
                }
            } else {
                // Converts into iframe as YU12 and pushes the whole frame. Errors are logged per
                // frame and the loop continues.
                CameraUtil.NV21ToYU12(tempData, iframe, _width, _height);
                try {
                    mSoftCodec.PushOriStream(iframe, iframeLen, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.i(TAG, "soft codec error:" + e.getMessage());
                }
            }
        }
    }

    /**
     * Does not interrupt the thread. With both codecs set to null, the loop ends on its next
     * frame.
     */
    public synchronized void stopEncoderThread() {
        // Clears waiting frames first, then stops and releases the hardware codec and closes x264.
        // Holding this lock keeps it from releasing the codec mid-frame in run(). An exception
        // skips the remaining steps.
        try {
            if (mYUVQueue != null) {
                mYUVQueue.clear();
            }
            if (mRecordMediaCodec != null) {
                mRecordMediaCodec.stop();
                mRecordMediaCodec.release();
                mRecordMediaCodec = null;
            }
            if (mSoftCodec != null) {
                mSoftCodec.CloseX264Encode();
                mSoftCodec = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
