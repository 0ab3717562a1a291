/*
 * Takes WebRTC video frames, center-crops and scales each one to the configured size, and packs it
 * into an NV21 byte array on a bounded queue. The thread's run loop takes frames from that queue
 * and encodes them to H.264, using MediaCodec when the device supports AVC and the encoder can be
 * configured, and the x264 software encoder otherwise. Encoded buffers are tagged with a type from
 * CameraUtil.checkBufferType and passed to every registered sink whose videoSinking returns true.
 * Stored hardware config data is put in front of key frames. The queue is the hand-off between the
 * frame producer and this thread; start() must run for anything to be encoded, and
 * stopEncoderThread releases both encoders.
 */
package com.galrenex.ewelinkcamera.WebRtc;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import com.galrenex.ewelinkcamera.Log.LogUtil;
import com.galrenex.ewelinkcamera.Util.CameraUtil;

import example.sszpf.x264.x264sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.YuvHelper;

public class VideoEncodeThreadService extends Thread implements VideoSink {
    public static final String fileName = "video.h264";
    /**
     * Contract for consumers of encoded output: videoSinking is checked before each delivery, and
     * onVideoBytes gets Annex-B data, its buffer type and whether MediaCodec produced it.
     */
    public interface VideoEncodedSink {
        void onVideoBytes(byte[] bytes,int type,boolean ishardEnocd);
        boolean videoSinking();
    }
    /**
     * Iterated on the encoder thread by writeToByteArray, in registration order.
     */
    List<VideoEncodedSink> mListenrs;
    private final String TAG = "VideoEncodeThread";
    private static final String AVC_MIME_TYPE = "video/avc";
    private MediaCodec mRecordMediaCodec;
    private Context _context;
    private final int _width;
    private final int _height;
    private final int _frameRate;
    private static final int yuvQueueSize = 30;//最大保存帧数
    /**
     * Holds at most 30 frames; addYUVData drops the oldest when full, so a slow encoder loses old
     * frames instead of blocking the producer.
     */
    private ArrayBlockingQueue<byte[]> mYUVQueue = new ArrayBlockingQueue<>(yuvQueueSize);
    /**
     * Latest config buffer from the hardware encoder; null until one arrives, after which
     * writeData puts it before each key frame.
     */
    private byte[] mConfigByte;
    private Thread mEncoderThread;
    /**
     * Input layout chosen in createMediaCodec; run uses it to pick the conversion applied before
     * queueing input.
     */
    private int mSupportColorFormat;

    //软编
    private x264sdk mSoftCodec;
    private final ByteArrayOutputStream mByteArrayOutputStream = new ByteArrayOutputStream();


    public VideoEncodeThreadService(Context context, int width, int height, int frameRate) {
        mListenrs=new ArrayList<>();
        _context = context;
        _width = width;
        _height = height;
        _frameRate = frameRate;

    }

    public void register(VideoEncodedSink videoEncodedSink){
        // Once only, however often a sink starts (a new motion level while on).
        if (!mListenrs.contains(videoEncodedSink)) mListenrs.add(videoEncodedSink);


    }

    public void unregister(VideoEncodedSink videoEncodedSink){
        mListenrs.remove(videoEncodedSink);

    }

    /**
     * Keeps the newest frames: with 30 queued, the oldest is polled before the new one is added.
     */
    public void addYUVData(byte[] data) {
        if (mYUVQueue.size() >= yuvQueueSize) {
            mYUVQueue.poll();
        }
        mYUVQueue.add(data);
    }

    /**
     * Returns false and leaves mRecordMediaCodec null on any failure, which makes run fall back to
     * x264.
     */
    private boolean createMediaCodec() {
        MediaCodecInfo mediaCodecInfo = CameraUtil.getSelectCodecInfo(AVC_MIME_TYPE);
        MediaCodecInfo.CodecCapabilities capabilitiesForType;
        try {
            capabilitiesForType = mediaCodecInfo.getCapabilitiesForType(AVC_MIME_TYPE);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, " getCapabilitiesForType fail ", e);
            return false;
        }
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(AVC_MIME_TYPE, _width, _height);

        // Semi-planar is preferred over planar when the encoder lists both.
        if (CameraUtil.checkSupportColorFormat(capabilitiesForType, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)) {
            LogUtil.i(TAG,"support color format YUV420SP");
            mSupportColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        } else if (CameraUtil.checkSupportColorFormat(capabilitiesForType, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)) {
            LogUtil.i(TAG,"support color format YUV420P");
            mSupportColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
        } else {
            // No KEY_COLOR_FORMAT is set here, so the encoder keeps its default while run still
            // converts as for semi-planar.
            mSupportColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
            LogUtil.i(TAG,"support color format other");
        }
        for (MediaCodecInfo.CodecProfileLevel codecProfileLevel:capabilitiesForType.profileLevels){
            LogUtil.i(TAG,"support profile levels : " + codecProfileLevel.level+ " profile :" +codecProfileLevel.profile);
        }
        LogUtil.i(TAG,"width : "+_width+",height :"+_height+",frameRate :"+_frameRate);
        // KEY_LEVEL is only honoured from API 23, so older devices keep the encoder's default
        // level. Level 3.1 carries up to 1280x720 at 30 fps, so every SD preview size fits.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mediaFormat.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel31);
        }

        // Bits per second scaled from the pixel count, e.g. 640x480 = 307200; at 30 fps that
        // doubles to 614400, at 15 fps or less it is 460800.
        int bitrate =  _width * _height;
        bitrate =  _frameRate > 15 ?  bitrate * 2 : (int)(bitrate * 1.5);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, _frameRate);
        // One-second key frame interval, so new sinks get a decodable frame within about a second.
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        try {
            mRecordMediaCodec = MediaCodec.createEncoderByType(AVC_MIME_TYPE);
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.e(TAG, " createEncoderByType error ", e);
            return false;
        }
        try {
            mRecordMediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mRecordMediaCodec.start();
        } catch (Exception e) {
            LogUtil.e(TAG, " RecordMediaCodec configure error ", e);
            // Release on a failed configure or start so the codec is not held, and clear the field
            // so run treats it as unavailable.
            mRecordMediaCodec.release();
            mRecordMediaCodec = null;
            return false;
        }
        return true;
    }

    /**
     *
     * @param data 字节数据，此时已经包含分隔符
     * @param ishardencode 是否硬编码
     */
    private void writeToByteArray(byte[] data, boolean ishardencode) {
        // Classifies once, then hands the same array to every sink that is currently sinking.
        int type=CameraUtil.checkBufferType(data);
        for (VideoEncodedSink videoEncodedSink:mListenrs){
            if (videoEncodedSink.videoSinking())
            videoEncodedSink.onVideoBytes(data,type,ishardencode);

        }
    }

    /**
     * Integer division comes first: at 30 fps the step is 33333 µs, so frame 3 gets 99999 µs.
     */
    private long computePresentationTime(long frameIndex) {
        return frameIndex * (1000000 / _frameRate);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private ByteBuffer getInputByteBuffer(int bufferIndex) {
        // getInputBuffer exists from API 21; older devices index the legacy buffer array.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return mRecordMediaCodec.getInputBuffer(bufferIndex);
        }
        return mRecordMediaCodec.getInputBuffers()[bufferIndex];
    }


    /**
     * Drains every ready output buffer without waiting and stops at the first negative index,
     * which also covers format-changed and try-again results.
     */
    private void getOutputData() {
        //获取输出缓冲区
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        int outputBufferIndex = mRecordMediaCodec.dequeueOutputBuffer(bufferInfo,0);
        while (outputBufferIndex >= 0) {
            ByteBuffer outputBuffer =  this.getOutputByteBuffer(outputBufferIndex);
            byte[] outData = new byte[bufferInfo.size];
            outputBuffer.get(outData);
            //写入字节数据，包含分隔符
            outData= CameraUtil.checkStartCode( outData);
            int type=CameraUtil.checkBufferType(outData);
            switch (type){
                case CameraUtil.BUFFER_TYPE_IDR:
                    bufferInfo.flags=MediaCodec.BUFFER_FLAG_KEY_FRAME;
                    writeData(outData);
                    break;
                case CameraUtil.BUFFER_TYPE_CONFIG:
                    // keep config data, it is prepended to the following frames
                    mConfigByte=new byte[bufferInfo.size];
                    System.arraycopy(outData,0,mConfigByte,0,outData.length);
                    break;
                case CameraUtil.BUFFER_TYPE_CONFIG_IDR:
                    bufferInfo.flags=MediaCodec.BUFFER_FLAG_KEY_FRAME;
                    writeData(outData);
                    break;
                default:
                    // P frames under 100 bytes are only logged and not delivered.
                    if(bufferInfo.size>=100) {
                        bufferInfo.flags = 3;//only p frame
                        writeToByteArray(outData, true);
                    }else{
                        LogUtil.i(TAG, "p size too small:" + outData.length);
                    }
                    break;


            }

            // Each buffer goes back to the codec after copying; unreleased buffers would stall the
            // encoder.
            mRecordMediaCodec.releaseOutputBuffer(outputBufferIndex, false);
            outputBufferIndex = mRecordMediaCodec.dequeueOutputBuffer(bufferInfo, 0);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private ByteBuffer getOutputByteBuffer(int bufferIndex) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return mRecordMediaCodec.getOutputBuffer(bufferIndex);
        }
        return mRecordMediaCodec.getOutputBuffers()[bufferIndex];
    }



    /**
     * Puts config in front of the frame, e.g. 30 config bytes and a 5000-byte IDR give 5030 bytes;
     * with no config stored, a copy of the frame alone is sent.
     */
    private void writeData(byte[] data) {
        byte[] out = new byte[(mConfigByte != null ? (data.length + mConfigByte.length) : data.length)];
        if (mConfigByte == null) {
            System.arraycopy(data, 0, out, 0, data.length);
            writeToByteArray(out,true);
        } else {
            System.arraycopy(mConfigByte, 0, out, 0, mConfigByte.length);
            System.arraycopy(data, 0, out, mConfigByte.length, data.length);
            writeToByteArray(out,true);
        }
    }

    /**
     * Setup picks hardware if AVC is supported and the codec exists or can be created, else builds
     * x264. Setup errors are only logged; if neither encoder exists, the first frame reaches the
     * hardware branch, logs that the codec is null and ends the loop.
     */
    public void run() {
        try {


            if (!CameraUtil.SupportAvcCodec(AVC_MIME_TYPE) || (mRecordMediaCodec == null && !createMediaCodec())) {

                LogUtil.i(TAG,"support soft codec");
                if (null == mSoftCodec) {
                    // x264 output arrives through this callback and is delivered with the hardware
                    // flag false.
                    mSoftCodec = new x264sdk((data, type) -> writeToByteArray(data, false));
                    LogUtil.i(TAG, "x264:" + mSoftCodec + "frameRate:" + _frameRate);
                    mSoftCodec.initX264Encode(_width, _height, _frameRate, 64);
                }

            }else{
                LogUtil.i(TAG,"support hard codec");
            }

        } catch (Exception|NoSuchFieldError e) {
            e.printStackTrace();
            LogUtil.i( TAG,"init codec exception:" + e.getMessage());

        }
        long frameIndex = 0;
        // For 640x480 this is 307200 luma bytes and 460800 bytes for a full 4:2:0 frame.
        int requestLength = _width * _height;
        int requestLength3by2 = requestLength * 3 / 2;
        //这是一个临时缓冲区，用于转换YUV色彩空间，可能会有复用问题
        byte[] yuvTmp = new byte[requestLength3by2];
        while (!this.isInterrupted()) {
            try {

                byte[] input = null;
               // Blocks until a frame is queued; an interrupt here lands in the
               // InterruptedException handler.
               input = mYUVQueue.take();
                if (input == null) {
                    continue;
                }
                //软编codec转换后立即使用 故复用
                if(mSoftCodec != null){

                        // x264 takes planar input, so the interleaved frame is converted into the
                        // shared temporary buffer.
                        CameraUtil.NV21ToYU12(input, yuvTmp, _width, _height);

                        try {
                            mSoftCodec.PushOriStream(yuvTmp,yuvTmp.length,0L);
                        } catch (Exception e) {
                            e.printStackTrace();
                            LogUtil.i(TAG, "soft codec error:" + e.getMessage());
                        }



                }else {
                    byte[]buffer;
                    try {
                        //硬件编码过度使用 不复用
                        long presentationTimeUs;
                        if (MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar == mSupportColorFormat) {
                            CameraUtil.NV12ToYV12(input, yuvTmp, _width, _height);
                            buffer = yuvTmp;
                        } else {

                            buffer = new byte[requestLength3by2];
                            CameraUtil.NV21ToNV12(input, buffer, _width, _height);
                        }
                        if (mRecordMediaCodec != null) {
                            //输入缓冲区
                            int inputBufferIndex = mRecordMediaCodec.dequeueInputBuffer(0);
                            // When no input buffer is free the frame is dropped, but output is
                            // still drained; frameIndex advances only for queued frames, keeping
                            // timestamps contiguous.
                            if (inputBufferIndex >= 0) {
                                presentationTimeUs = computePresentationTime(frameIndex);
                                ByteBuffer inputBuffer = this.getInputByteBuffer(inputBufferIndex);
                                ((Buffer) inputBuffer).clear();
                                inputBuffer.put(buffer);
                                mRecordMediaCodec.queueInputBuffer(inputBufferIndex, 0, buffer.length, presentationTimeUs, 0);
                                frameIndex++;
                            }
                            //获取输出缓冲区
                            getOutputData();
                        }else{
                            LogUtil.i(TAG,"mediaCodec is null");
                            break;
                        }

                    } catch (Exception e) {
                        LogUtil.e(TAG, " hard codec error ", e);
                        e.printStackTrace();
                    }
                }


            } catch (InterruptedException ex) {
                LogUtil.i(TAG,"get error2");
                // An interrupt while waiting on take releases both encoders and ends the thread.
                stopEncoderThread();
                break;
            }
        }

    }

    /**
     * stop encoder
     */
    public void  stopEncoderThread() {
        try {

            if (mYUVQueue != null)
                mYUVQueue.clear();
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



    public void clearVideoFile() {
    }


    @Override
    public void onFrame(VideoFrame videoFrame) {

        VideoFrame.Buffer buffer = videoFrame.getBuffer();
        float inputRatio= (float) buffer.getWidth() / buffer.getHeight();
        float outputRatio=(float) _width / _height;
        int width = buffer.getWidth();
        int height = buffer.getHeight();
        if (outputRatio > inputRatio) {
            //按照输出最高比例 对图片进行裁剪
            height = (int) (height * (inputRatio / outputRatio));
        } else {
            width = (int) (width * (outputRatio / inputRatio));

        }

        buffer = buffer.cropAndScale((buffer.getWidth()-width) / 2, (buffer.getHeight()-height) / 2,width,height,_width,_height);
        VideoFrame.I420Buffer i420Buffer = buffer.toI420();
        // toI420 returns its own reference, so the cropped buffer is released here and the I420
        // buffer after conversion.
        buffer.release();

        int i420Width = i420Buffer.getWidth();

        int i420Height = i420Buffer.getHeight();
        // Luma plus two chroma planes rounded up for odd sizes: 640x480 gives 307200 + 76800 * 2 =
        // 460800.
        int maxSize = i420Width * i420Height +
                ((i420Width + 1) / 2) * ((i420Height + 1) / 2) * 2;



        int[] strides = new int[]{i420Buffer.getStrideY(),
                i420Buffer.getStrideU(), i420Buffer.getStrideV()};

        ByteBuffer srcY = i420Buffer.getDataY();
        ByteBuffer srcU = i420Buffer.getDataU();
        ByteBuffer srcV = i420Buffer.getDataV();
        ByteBuffer desBuffer=ByteBuffer.allocateDirect(maxSize);

        // V is passed where U is expected and U where V is, so the interleaved chroma comes out V
        // first, in NV21 order.
        YuvHelper.I420ToNV12(srcY, strides[0], srcV,
                strides[2], srcU, strides[1], desBuffer,
                i420Width, i420Height);
        i420Buffer.release();
        // Copied out with get(): a direct buffer need not have an accessible array.
        byte[] nv21 = new byte[maxSize];
        desBuffer.get(nv21);
        addYUVData(nv21);

    }


}
