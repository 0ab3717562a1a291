/*
 * Watches camera frames for motion and records each motion event as an MP4 plus a database entry.
 * Frames from the WebRTC track are cropped and scaled to the device's SD preview size, turned into
 * NV21 bytes and put on a bounded queue that a background thread feeds to MotionDetector2. Each
 * detection is posted to MotionEventHandler, whose looper thread opens, extends and ends events by
 * the MotionPolice timings and writes the encoded H.264 and AAC chunks that arrive while an event
 * is open. When an event ends, the two cache files are muxed into an MP4 in the gallery and the
 * event row is updated.
 */
package com.galrenex.ewelinkcamera.WebRtc.sink;

import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.galrenex.ewelinkcamera.Broadcast.BroadcastParamsConst;
import com.galrenex.ewelinkcamera.Log.LogUtil;
import com.galrenex.ewelinkcamera.Model.IDevice;
import com.galrenex.ewelinkcamera.Util.CameraUtil;
import com.galrenex.ewelinkcamera.Util.FileUtils;
import com.galrenex.ewelinkcamera.WebRtc.AVEncodeService;
import com.galrenex.ewelinkcamera.WebRtc.AudioEncodeThreadService;
import com.galrenex.ewelinkcamera.WebRtc.VideoEncodeThreadService;
import com.galrenex.ewelinkcamera.datalayer.MotionEventDb;
import com.galrenex.ewelinkcamera.datalayer.entity.MotionEvent;
import com.galrenex.ewelinkcamera.datalayer.entity.MotionShot;
import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.googlecode.mp4parser.authoring.tracks.h264.H264TrackImpl;
import com.jjoe64.motiondetection.motiondetection.MotionDetector2;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;
import org.webrtc.YuvHelper;

/**
 * Serves as three sinks at once: raw frames always go to detection, while encoded audio and video
 * are accepted only while an event is open.
 */
public class MotionDetectService implements AudioEncodeThreadService.AudioEncodedSink, VideoEncodeThreadService.VideoEncodedSink, VideoSink {
    private static final String TAG = "VideoRecordSink";
    /**
     * Message codes for MotionEventHandler; inEvent, the event and the file streams are changed
     * only on its looper thread, so every state change and encoded chunk travels as one of these
     * messages.
     */
    private static final int MSG_DETECTED = 0;
    private static final int MSG_STARTEVENT = 1;
    private static final int MSG_ENDEVENT = 2;
    private static final int MSG_PAUSE = 3;
    private static final int MSG_ON_FRAME = 4;
    private static final int MSG_ON_AUDIO = 5;
    /**
     * Maps the detection level 1–3 to detector leniency in reverse, so level 1 gives 4 and level 3
     * gives 2; no other key has an entry.
     */
    Map<Integer, Integer> levelMap = new HashMap<>();
    /**
     * Fixed cache names reused by every event, so each event overwrites the previous event's raw
     * streams.
     */
    private static String VIDEO_FILE_NAME = "motion.h264";
    private static String AUDIO_FILE_NAME = "motion.aac";
    private MotionDetectService.MotionEventHandler mMotionEventHandler;
    private IDevice mDeviceInterface;
    /**
     * Holds at most 30 NV21 frames between the frame sink and the detection thread; the sink drops
     * the oldest frame rather than wait.
     */
    private ArrayBlockingQueue<byte[]> yuvDataQueue = new ArrayBlockingQueue<>(30);
    private VideoTrack localVideTrack;
    private Context mContext;
    private HandlerThread mHandlerThread;
    private MotionDetector2 mMotionDetector;

    /**
     * Written by the frame sink after each conversion and read by the detection thread and by shot
     * saving, which assume every queued frame has this size.
     */
    private volatile int mWidth, mHeight;

    private AVEncodeService avEncodeService;

    /**
     * Per video stream, whether a hardware-encoded key frame has been written yet;
     * innerOnVideoBytes drops hardware data until it is true.
     */
    private volatile Map<DataOutputStream, Boolean> firstFrameMap = new HashMap<>();

    /**
     * Builds the detector and starts the detection thread and event looper; frames only reach the
     * queue once startMotionDetect adds this sink, after the handler exists.
     */
    public MotionDetectService(Context context, IDevice deviceInterface, int width, int height, VideoTrack localVideTrack, AVEncodeService service) {
        levelMap.put(1, 4);
        levelMap.put(2, 3);
        levelMap.put(3, 2);
        this.localVideTrack = localVideTrack;
        this.avEncodeService = service;
        this.mDeviceInterface = deviceInterface;
        this.mContext = context;
        mVideoSinkDelegate = new VideoSinkDelegate();

        // The detector's callback hands the detected frame to the handler thread; with detection
        // off (0) the leniency of level 2, which is 3, is used.
        mMotionDetector = new MotionDetector2(frame -> {
            LogUtil.di(TAG, "emit motion detect");
            mMotionEventHandler.obtainMessage(MSG_DETECTED, frame).sendToTarget();
        }, levelMap.get(deviceInterface.getMotionDetect() != 0 ? deviceInterface.getMotionDetect() : 2));

        // Drains the queue forever and runs detection on each frame at the last recorded size; the
        // executor is not kept, so nothing here stops it.
        Executors.newSingleThreadExecutor().submit(new Runnable() {
            @Override
            public void run() {

                while (true) {
                    byte[] ele = new byte[0];
                    try {
                        ele = yuvDataQueue.take();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (ele != null) {
                        try {
                            // Exceptions from detection are caught so one bad frame does not end
                            // the loop.
                            mMotionDetector.detect(ele, mWidth, mHeight);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log.i(TAG, "casey thread on yuv is null ,why");
                    }
                }
            }
        });

        // Its looper serves every handler that start() creates, so messages of an old, paused
        // handler still run in order before those of a new one.
        mHandlerThread = new HandlerThread("MotionDetectService event") {
        };
        mHandlerThread.start();
    }

    /**
     * Changes leniency on the live detector; level must be 1, 2 or 3 to have a map entry.
     */
    public void updateMotionLevel(int level) {
        mMotionDetector.setLeniency(levelMap.get(level));
    }

    public void startMotionDetect() {
        LogUtil.i(TAG, "SetMotionSink");
        // Level 0 means detection is off: no sink is added and no handler is made.
        if (mDeviceInterface.getMotionDetect() == 0) {
            LogUtil.i(TAG, "SetMotionSink,侦测未启动");
        } else {
            LogUtil.i(TAG, "SetMotionSink,level is:" + mDeviceInterface.getMotionDetect());
            // Level comes from the device each time, so a changed setting takes effect on the next
            // call.
            updateMotionLevel(mDeviceInterface.getMotionDetect());

            // The handler first: the sinks read it as soon as they are added.
            start();
            localVideTrack.addSink(this);
            avEncodeService.register(this, this);
        }
    }

    /**
     * Pauses the handler first, so the forced end of any open event is queued before the sinks are
     * removed.
     */
    public void endMotionDetect() {
        LogUtil.i(TAG, "onPause,停止侦测");
        stop();
        avEncodeService.unregisterVideoSink(this);
        avEncodeService.unregisterAudioSink(this);
        localVideTrack.removeSink(this);
    }

    @Override
    public void onAudioBytes(byte[] bytes) {
        // Called on the encoder's thread; the chunk is only posted here and written on the handler
        // thread.
        if (mMotionEventHandler.inEvent) {
            mMotionEventHandler.obtainMessage(MSG_ON_AUDIO, bytes).sendToTarget();
        }
    }

    @Override
    public boolean audioSinking() {
        // Reports inEvent as whether this sink currently wants audio.
        return mMotionEventHandler.inEvent;
    }

    @Override
    public void onVideoBytes(byte[] bytes, int bufferType, boolean isHardCode) {
        if (mMotionEventHandler.inEvent) {
            // Packs the bytes, buffer type and codec flag into one message object.
            mMotionEventHandler.obtainMessage(MSG_ON_FRAME, new VideoArray(bytes, bufferType, isHardCode)).sendToTarget();
        }
    }

    @Override
    public boolean videoSinking() {
        return mMotionEventHandler.inEvent;
    }

    /**
     * Marks the handler paused before posting MSG_PAUSE, so detections still queued are ignored
     * and a later start() builds a fresh handler even before the pause message runs.
     */
    private void stop() {
        if (mMotionEventHandler != null) {
            mMotionEventHandler.paused = true;
            mMotionEventHandler.obtainMessage(MSG_PAUSE).sendToTarget();
        }
    }

    private void start() {
        LogUtil.i(TAG, "send start message");
        // A running handler is kept (a new level while on), so an open event goes on.
        if (mMotionEventHandler == null || mMotionEventHandler.paused) {
            // A new handler starts with inEvent false and a fresh free-user policy.
            mMotionEventHandler = new MotionDetectService.MotionEventHandler(mHandlerThread.getLooper());
        }
    }

    private VideoSinkDelegate mVideoSinkDelegate;


    @Override
    public void onFrame(VideoFrame videoFrame) {
        // Hands each frame to the delegate, which does the cropping, conversion and queuing.
        mVideoSinkDelegate.onFrame(videoFrame);
    }


    /**
     * Converts each frame to a tightly packed NV21 array at the SD preview size; its fields are
     * reused per frame and only read inside onFrame.
     */
    class VideoSinkDelegate implements VideoSink {
        VideoFrame.Buffer targetBuffer;
        VideoFrame.I420Buffer i420Buffer;
        int[] shape;
        ByteBuffer yuvBuffer;

        @Override
        public void onFrame(VideoFrame videoFrame) {

            // Logs only every 100th frame.
            if (frameCount++ % 100 == 0) {
                Log.i(TAG, "VideoSinkDelegate on frame");
            }
            targetBuffer = videoFrame.getBuffer();

            // Crops centrally to the output aspect ratio before scaling. For example a 1280x720
            // frame (1.78) into 640x480 (1.33) takes the else branch: cropValue 0.75, cropWidth
            // 960, cropStartX 160, cropStartY 0.
            float rLocal = (float) targetBuffer.getWidth() / (float) targetBuffer.getHeight();
            int scaledWidth = mDeviceInterface.getPreviewWidthSD();
            int scaleHeight = mDeviceInterface.getPreviewHeightSD();
            float outputRatio = (float) scaledWidth / (float) scaleHeight;
            float cropValue = 1f;
            int cropWidth = targetBuffer.getWidth();
            int cropHeight = targetBuffer.getHeight();
            // A wider output keeps full width and cuts height; otherwise it keeps full height and
            // cuts width.
            if (outputRatio > rLocal) {
                //需要纵向剪切,横向撑满
                cropValue = rLocal / outputRatio;
                cropHeight = (int) (cropHeight * cropValue);
            } else {
                //需要横向剪切，纵向撑满
                cropValue = outputRatio / rLocal;
                cropWidth = (int) (cropWidth * cropValue);
            }

            int cropStartX = (targetBuffer.getWidth() - cropWidth) / 2;
            int cropStartY = (targetBuffer.getHeight() - cropHeight) / 2;
            // cropAndScale gives a new buffer; it is released right after toI420 and the I420 copy
            // at the end of the method.
            targetBuffer = targetBuffer.cropAndScale(cropStartX, cropStartY, cropWidth, cropHeight, scaledWidth, scaleHeight);

            i420Buffer = targetBuffer.toI420();
            targetBuffer.release();
            shape = new int[]{i420Buffer.getWidth(), i420Buffer.getHeight()};

            // Y plane plus two chroma planes rounded up for odd sizes; 640x480 gives 307200 +
            // 320*240*2 = 460800 bytes.
            int length = shape[0] * shape[1] + ((shape[0] + 1) / 2) * ((shape[1] + 1) / 2) * 2;

            int[] strides = {i420Buffer.getStrideY(), i420Buffer.getStrideU(), i420Buffer.getStrideV()};

            ByteBuffer bufferY = i420Buffer.getDataY();
            ByteBuffer bufferU = i420Buffer.getDataU();
            ByteBuffer bufferV = i420Buffer.getDataV();

            yuvBuffer = ByteBuffer.allocateDirect(length);
            // Passing the V plane where U is expected makes the interleaved chroma come out V
            // first, the NV21 order that ShotSaver's YuvImage reads.
            YuvHelper.I420ToNV12(bufferY, strides[0], bufferV, strides[2],
                    bufferU, strides[1], yuvBuffer, shape[0], shape[1]);

            // Size is published before the frame is queued, so the detector sees this frame's size
            // for it.
            mWidth = shape[0];
            mHeight = shape[1];
            // 队列满时丢弃最旧的一帧
            if (yuvDataQueue.size() >= 30) {
                yuvDataQueue.poll();
            }
            // Copied out with get(): a direct buffer need not have an accessible array.
            byte[] nv21 = new byte[length];
            // Copies exactly length bytes, the packed size without stride padding.
            yuvBuffer.get(nv21);
            yuvDataQueue.add(nv21);

            i420Buffer.release();
        }
    }

    /**
     * Turns an NV21 frame into a JPEG shot for the given event; startMotionEvent calls savePicture
     * directly for the event's first frame.
     */
    class ShotSaver implements Observer<byte[]> {

        private final MotionEvent mCurrentMotionEvent;

        public ShotSaver(MotionEvent currentMotionEvent) {
            this.mCurrentMotionEvent = currentMotionEvent;
        }

        Long lastSave = null;
        int saveTime = 0;
        int pictureCount = 0;


        @Override
        public void onSubscribe(Disposable disposable) {

        }

        @Override
        public void onNext(byte[] yuv) {

            savePicture(yuv);

        }

        /**
         * Uses the current mWidth and mHeight, which must match the array's size, and compresses
         * the whole frame at quality 100.
         */
        void savePicture(byte[] yuv) {
            pictureCount++;
            int width = mWidth;
            int height = mHeight;
            YuvImage image = new YuvImage(yuv, ImageFormat.NV21, width, height, null);
            ByteArrayOutputStream os = new ByteArrayOutputStream();

            image.compressToJpeg(new Rect(0, 0, width, height), 100, os);

            byte[] jpegBytes = os.toByteArray();
            try {
                // The shot's imgId becomes the event's imageid and the event row is updated,
                // linking the event to this picture; any failure is only printed.
                MotionShot shot = MotionShot.createMotionShot(yuv);
                shot.image = jpegBytes;
                mCurrentMotionEvent.imageid = (null == shot) ? 0 : shot.imgId;
                MotionEventDb.getInstance(mContext).motionShotDao().insertMotionShot(shot);
                MotionEventDb.getInstance(mContext).motionEventDao().updateMotionImage(mCurrentMotionEvent);

                LogUtil.i(TAG, "save png picture ok with imageid:" + mCurrentMotionEvent.imageid);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(Throwable throwable) {
        }

        @Override
        public void onComplete() {
        }
    }

    /**
     * Keeps the Y plane and interleaves the U and V planes as V,U pairs; it assumes even sizes and
     * a w*h*3/2 array. For 4x2, total is 8: U sits at 8–9 and V at 10–11, and the output becomes
     * V0,U0,V1,U1 at 8–11.
     */
    public static byte[] I420Tonv21(byte[] data, int width, int height) {
        byte[] ret = new byte[data.length];
        int total = width * height;

        ByteBuffer bufferY = ByteBuffer.wrap(ret, 0, total);

        bufferY.put(data, 0, total);
        // 将I420的U、V平面交错为NV21的VU排列
        for (int i = 0; i < total / 4; i += 1) {
            byte u = data[i + total];
            byte v = data[i + total + total / 4];
            ret[i * 2 + total] = v;
            ret[i * 2 + 1 + total] = u;
        }
        return ret;
    }

    /**
     * Message payload for one encoded video chunk, its buffer type and whether it came from the
     * hardware encoder.
     */
    class VideoArray {
        byte[] array;

        VideoArray(byte[] arr, int type, boolean isHardCodec) {
            array = arr;
            this.type = type;
            this.isHardCode = isHardCodec;
        }

        int type;
        boolean isHardCode;
    }

    /**
     * Event timing in seconds: first length, cap from the start, extension step and expiry.
     */
    static class MotionPolice {
        int firstMotionDuration;//启动侦测的时长，即产生事件的最短时长
        int maxDurationTime;//产生事件的最大时长
        int periodSegment;//每个检测周期内，动作扩张的时长
        long expireTime;//事件过期的时长

        /**
         * Free users: a 5 s first event, a 30 s cap, 5 s steps and a 7-day expiry (604800 s).
         */
        static int FIRST_PERIOD_FREE = 5;//免费用户，启动侦测的时长5s
        static int MAX_DURATION_FREE = 30;

        static int PERIOD_SEGMENT_FREE = 5;
        static long EXPIRE_TIME_FREE = TimeUnit.DAYS.toSeconds(7);

        /**
         * VIP values: 30 s first event, 300 s cap, 10 s steps, 30 days (2592000 s).
         */
        static int FIRST_PERIOD_VIP = 30;//付费用户 启动侦测时长
        static int MAX_DURATION_VIP = 5 * 60;

        static int PERIOD_SEGMENT_VIP = 10;
        static long EXPIRE_TIME_VIP = TimeUnit.DAYS.toSeconds(30);


        public MotionPolice(int firstMotionDuration, int maxDurationTime, int periodSegment, long expireTime) {
            this.firstMotionDuration = firstMotionDuration;
            this.maxDurationTime = maxDurationTime;
            this.periodSegment = periodSegment;
            this.expireTime = expireTime;
        }

        static MotionPolice createFreeUserMotionPolice() {
            return new MotionPolice(FIRST_PERIOD_FREE, MAX_DURATION_FREE, PERIOD_SEGMENT_FREE, EXPIRE_TIME_FREE);
        }
    }

    int j = 0;
    /**
     * Counts frames in VideoSinkDelegate to throttle its log.
     */
    int frameCount = 0;

    /**
     * Owns all event state on the looper thread; it handles detections, end timers, pause and the
     * encoded chunks.
     */
    class MotionEventHandler extends Handler {
        MotionEventHandler(Looper looper) {
            super(looper);
        }

        /**
         * A detection outside an event opens one that ends after firstMotionDuration. Inside an
         * event it extends the end by one periodSegment only when less than one segment remains.
         * Free policy: start at 0, end 5 s; a hit at 3 s moves the end to 10 s; a hit at 4 s does
         * nothing since 9 < 10.
         */
        public void onNext(byte[] yuv) {
            Log.i(TAG, "detection onNext");
            if (!inEvent) {
                //开始一个新的事件
                startMotionEvent(yuv);

                sendEmptyMessageDelayed(MSG_ENDEVENT, TimeUnit.SECONDS.toMillis(police.firstMotionDuration));
            } else {
                //与上一次事件间隔未到, 延长或者不延长事件时长，有自己的策略
                if ((System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(police.periodSegment) < mCurrentMotionEvent.mEndTime)) {
                    Log.i(TAG, "dont do anything");
                } else {
                    // Extensions grow from the current end, not from now, so the end moves forward
                    // by exactly one segment.
                    long nextSegmentEndTime = mCurrentMotionEvent.mEndTime + TimeUnit.SECONDS.toMillis(police.periodSegment);

                    //与最大时长比较，如果小于，刷新endTime duration
                    if (nextSegmentEndTime >= mCurrentMotionEvent.mStartTime + TimeUnit.SECONDS.toMillis(police.maxDurationTime)) {
                        //超过了最大时长，如果没有发delay过endMsg，设置新的delay
                        if (hasMessages(MSG_ENDEVENT)) {//触发之前已经过久了,而MSG_ENDEVENT已经发过
                            // In the normal path an end message is always pending, so an extension
                            // that would reach the cap leaves the earlier end in place: with the
                            // end at 25 s, a hit at 21 s gives 30 ≥ 30 and the event ends at 25 s.
                            LogUtil.i(TAG, "mCurrentMotionEvent reach final,but delay message has been setted,dont need do anything");
                        } else {//初次设置回溯定时关闭
                            LogUtil.i(TAG, "mCurrentMotionEvent reach final,set alarm");
                            //updateTime to MaxDuration
                            mCurrentMotionEvent.mEndTime = mCurrentMotionEvent.mStartTime + TimeUnit.SECONDS.toMillis(police.maxDurationTime);
                            // A cap already past gives a negative delay, which Handler treats as
                            // zero, so the end runs at once.
                            long delayTime = mCurrentMotionEvent.mEndTime - System.currentTimeMillis();
                            sendEmptyMessageDelayed(MSG_ENDEVENT, delayTime);
                            if (delayTime < 0) {
                                delayTime = 10;
                            }
                            LogUtil.i(TAG, "mCurrentMotionEvent expand segment,new Duration is:" + mCurrentMotionEvent.calDuration() + " milli delay time is:" + delayTime + " old delay is:"
                                    + (mCurrentMotionEvent.mEndTime - System.currentTimeMillis()));
                            sendEmptyMessageDelayed(MSG_ENDEVENT, mCurrentMotionEvent.mEndTime - System.currentTimeMillis());

                        }
                    } else {
                        //一切正常
                        Log.i(TAG, "add to nextSegmentEntTime,sdf.format(nextSegmentEntTime):" + sdf.format(nextSegmentEndTime));
                        // Only one end timer is kept pending, so mayEndMotionEvent does not run
                        // for a stale end time.
                        removeMessages(MSG_ENDEVENT);
                        mCurrentMotionEvent.mEndTime = nextSegmentEndTime;
                        sendEmptyMessageDelayed(MSG_ENDEVENT, mCurrentMotionEvent.mEndTime - System.currentTimeMillis());
                    }
                }
            }
        }

        /**
         * Used only to format times for the log.
         */
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        void startMotionEvent(byte[] yuv) {
            //send broadcast
            Intent intent = new Intent(BroadcastParamsConst.BROAD_ACTION_NOTIFY_NEW_MOTION);
            Long startTime = System.currentTimeMillis();
            intent.putExtra(BroadcastParamsConst.PARAMS_MOTION_TIME, startTime);
            mContext.sendBroadcast(intent);

            //insert db
            mCurrentMotionEvent = MotionEvent.createMotionEvent(startTime, startTime + TimeUnit.SECONDS.toMillis(police.firstMotionDuration), "");
            // The row is inserted with a provisional end of start plus firstMotionDuration;
            // mayEndMotionEvent later writes the real end.
            MotionEventDb.getInstance(mContext).motionEventDao().insert(mCurrentMotionEvent);
            LogUtil.i(TAG, "产生新事件：startTime： " + startTime);
            // Encoder sinks see inEvent at once, but any chunk they post runs on this thread only
            // after this method returns, when the streams are open.
            inEvent = true;
            //first shot
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new ShotSaver(mCurrentMotionEvent).savePicture(yuv);
                }
            }).start();

            //初始化音视频文件流
            File videoFile = FileUtils.createCacheFile(mContext, VIDEO_FILE_NAME);
            if (videoFile != null) {
                try {
                    mVideoFileOutputStream = new DataOutputStream(new FileOutputStream(videoFile));
                    // A new stream waits for its first hardware key frame before writing hardware
                    // data.
                    firstFrameMap.put(mVideoFileOutputStream, false);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            File audioFile = FileUtils.createCacheFile(mContext, AUDIO_FILE_NAME);
            if (audioFile != null) {
                try {
                    mAudioFileOutputStream = new DataOutputStream(new FileOutputStream(audioFile));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        private DataOutputStream mVideoFileOutputStream;
        private DataOutputStream mAudioFileOutputStream;
        String TAG = "MOTION_EVENT";
        MotionEvent mCurrentMotionEvent = null;//事件结束后重置

        /**
         * Volatile because encoder threads read it to decide whether to forward chunks.
         */
        volatile boolean inEvent = false;
        /** Set by stop(); a restart makes a new handler. */
        volatile boolean paused;
        /**
         * Each handler uses the free-user timings.
         */
        MotionPolice police = MotionPolice.createFreeUserMotionPolice();

        /**
         * Appends raw AAC bytes to the cache file; chunks that come before the stream opens or
         * after it is cleared are dropped.
         */
        public void onAudioBytes(byte[] bytes) {
            try {
                if (inEvent && null != mAudioFileOutputStream) {
                    mAudioFileOutputStream.write(bytes);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        int count = 0;
        int motioni = 0;

        /**
         * Ends the event when its end time has passed, or at once when forced by a pause;
         * otherwise it only logs.
         */
        void mayEndMotionEvent(boolean force) {
            if (inEvent && (System.currentTimeMillis() >= mCurrentMotionEvent.mEndTime || force)) {
                LogUtil.i(TAG, "mayEndMotionEvent endMotionEvent:" + mCurrentMotionEvent.mDesc);
                LogUtil.i(TAG, "end motion duration is:" + (mCurrentMotionEvent.calDuration()) + " milli");
                //关闭文件流、合成mp4并更新事件
                inEvent = false;
                try {
                    mVideoFileOutputStream.flush();
                    mAudioFileOutputStream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        mVideoFileOutputStream.close();
                        mAudioFileOutputStream.close();
                        // Drops the flag entry so the map does not keep closed streams.
                        firstFrameMap.remove(mVideoFileOutputStream);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    String videoFilePath, audioFilePath;
                    // Named by the end time to the second.
                    String format = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis()));
                    String fileNameInAlbum = "Motion" + format + ".mp4";

                    videoFilePath = FileUtils.getCacheFilePath(mContext, VIDEO_FILE_NAME);
                    if (!(new File(videoFilePath).exists())) {
                        LogUtil.e(TAG, "motion videoFilePath not exists", new NullPointerException("videoFilePath null"));
                    } else {
                        LogUtil.i(TAG, "motion videoFilePath size:" + new File(videoFilePath).length());
                    }
                    LogUtil.i(TAG, "motion video h264 file path:" + videoFilePath);
                    audioFilePath = FileUtils.getCacheFilePath(mContext, AUDIO_FILE_NAME);
                    // A missing or empty AAC file yields a video-only MP4.
                    boolean noSound = !((new File(audioFilePath).exists()));
                    if (noSound) {
                        LogUtil.e(TAG, "motion audioFilePath not exists", new NullPointerException("audioFilePath null"));
                    } else {
                        LogUtil.i(TAG, "motion audioFilePath size:" + new File(audioFilePath).length());
                        if (new File(audioFilePath).length() == 0) {
                            noSound = true;
                        }
                    }
                    LogUtil.i(TAG, "motion audio aac file path:" + audioFilePath);

                    // Parses the raw H.264 stream written during the event.
                    H264TrackImpl h264Track = new H264TrackImpl(new FileDataSourceImpl(videoFilePath));

                    Movie mp4Movie = new Movie();
                    mp4Movie.addTrack(h264Track);

                    if (!noSound) {
                        mp4Movie.addTrack(new AACTrackImpl(new FileDataSourceImpl(audioFilePath)));
                        LogUtil.i(TAG, "motion mp4 file path: has audio");
                    } else {
                        LogUtil.i(TAG, "motion mp4 file path: has no audio");
                    }

                    Container mp4Container = new DefaultMp4Builder().build(mp4Movie);

                    //allocateSpace失败时会一直重试
                    while (!MediaStoreUtil.allocateSpace(mContext, mDeviceInterface.getDuration())) {

                    }

                    LogUtil.i(TAG, "h264Track.getDuration() is:" + h264Track.getDuration());

                    // Duration in milliseconds is track units * 1000 / timescale; 900000 units at
                    // a timescale of 90000 gives 10000 ms.
                    FileOutputStream out = MediaStoreUtil
                            .getSaveToGalleryVideoOutputStream(mContext, fileNameInAlbum, MediaStoreUtil.TYPE_MOTION, h264Track.getDuration() * 1000 / h264Track.getTrackMetaData().getTimescale());
                    MediaStoreUtil.writeMp4(out, mp4Container, mp4Movie);

                    FileUtils.scanFile(mContext, MediaStoreUtil.getSaveToGalleryVideoPath(MediaStoreUtil.TYPE_MOTION) + File.separator + fileNameInAlbum);
                    LogUtil.i(TAG, "motion end and start scan Media");

                    mVideoFileOutputStream.flush();
                    mAudioFileOutputStream.flush();

                    //setMotionEventCompleted
                    mCurrentMotionEvent.mp4Path = fileNameInAlbum;
                    // Replaces the planned end with the actual end time.
                    mCurrentMotionEvent.mEndTime = (System.currentTimeMillis());
                    MotionEventDb.getInstance(mContext).motionEventDao().updateMotionEvent(mCurrentMotionEvent);

                    LogUtil.i(TAG, "robin end motion duration is:" + (mCurrentMotionEvent.calDuration()) + " milli，movie is:" + h264Track.getDuration());
                } catch (Exception e) {
                    e.printStackTrace();

                    LogUtil.i(TAG, "motion fail with exception:" + e.getMessage());
                } finally {
                    // Nulling the streams makes audio and video messages still queued for this
                    // event drop their bytes.
                    try {
                        mVideoFileOutputStream.close();
                        mAudioFileOutputStream.close();
                        mVideoFileOutputStream = null;
                        mAudioFileOutputStream = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Clears the event; the next detection starts a new one.
                    mCurrentMotionEvent = null;
                }
            } else {
                LogUtil.i(TAG, "mayEndMotionEvent not match,inEvent is:" + inEvent);
            }
        }

        /**
         * Writes one encoded video chunk to the event's H.264 cache file.
         */
        public void innerOnVideoBytes(byte[] bytes, int bufferType, boolean isHardCode) {
            // As for audio: frames queued before the event ended find its stream closed.
            if (null == mVideoFileOutputStream) {
                return;
            }
            try {
                // A stream with no map entry counts as having no key frame yet.
                boolean firstFrameWritten = ((null == firstFrameMap.get(mVideoFileOutputStream)) ? false : firstFrameMap.get(mVideoFileOutputStream));
                // 硬编码时丢弃首个I帧之前的数据
                if (isHardCode && !firstFrameWritten) {
                    if (CameraUtil.BUFFER_TYPE_CONFIG_IDR == bufferType) {
                        firstFrameMap.put(mVideoFileOutputStream, true);
                        mVideoFileOutputStream.write(bytes);
                    }
                } else {
                    mVideoFileOutputStream.write(bytes);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_DETECTED:
                    // Frames already queued when detection stopped start no event.
                    if (!paused) onNext((byte[]) msg.obj);
                    break;
                case MSG_ENDEVENT:
                    mayEndMotionEvent(false);
                    break;
                case MSG_PAUSE:
                    // Cancels any pending end timer, then forces the end of an open event.
                    removeMessages(MSG_ENDEVENT);
                    mayEndMotionEvent(true);
                    break;
                case MSG_ON_AUDIO:
                    // Null payloads are skipped.
                    if (null != msg.obj) {
                        Log.i(TAG, "on audio:" + ((byte[]) msg.obj).length);
                        onAudioBytes((byte[]) msg.obj);
                    }
                    break;
                case MSG_ON_FRAME:
                    // The payload is always the VideoArray built in onVideoBytes.
                    VideoArray video = (VideoArray) msg.obj;
                    innerOnVideoBytes(video.array, video.type, video.isHardCode);
                    break;
            }
        }
    }
}
