/*
 * Detects motion between consecutive NV21 camera preview frames with OpenCV. A lazily created
 * single instance carries the previous frame, scratch matrices and a log counter from call to
 * call, so frames must arrive in order and through one method. start and start2 diff gray Y-plane
 * frames, and startold2 and startOld diff RGBA frames. In start, start2 and startold2, a
 * difference that survives erosion and thresholding at any sampled pixel calls the consumer with
 * null and ends the scan. startJimmy only blurs a gray frame and leaves the stored previous frame
 * alone.
 */
package com.galrenex.ewelinkcamera.IotCamera.Utils;

import android.hardware.Camera;
import android.util.Log;

import com.galrenex.ewelinkcamera.Log.LogUtil;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class MotionUtils2 {

    public static final String TAG = MotionUtils2.class.getSimpleName();
    private CustomConsumer mConsumer;
    /**
     * mPreviousMat is the reference each new frame is diffed against and survives between calls.
     * The gray methods and the RGBA methods store different mat types in it, so one sequence of
     * frames should stay with one family.
     */
    private Mat mCurrentMat, mPreviousMat, mDifferenceMat, mErodeMat, mThresholdMat, mOutputMat, mStructuringElementMat;
    private int mMotionDetectionCount = 0;
    private Callback callback = null;

    static {
        // Loads the OpenCV native code at class initialization, before the constructor allocates
        // any Mat.
        System.loadLibrary("opencv_java3");
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }


    private static MotionUtils2 instance = null;

    /**
     * Lazy single instance; only the first caller's consumer is stored.
     */
    public static MotionUtils2 getInstance(CustomConsumer consumer) {
        if (null == instance) {
            instance = new MotionUtils2(consumer);
        }
        return instance;
    }


    private MotionUtils2(CustomConsumer consumer) {
        mCurrentMat = new Mat();
        mPreviousMat = new Mat();
        mDifferenceMat = new Mat();
        mErodeMat = new Mat();
        mThresholdMat = new Mat();
        mOutputMat = new Mat();
        // Erosion takes the minimum over this 11x11 area, so only change spread over a whole patch
        // survives.
        mStructuringElementMat = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(11,11));
        mConsumer = consumer;
        initData();
    }



    private void initData() {

    }

    /**
     * Takes the size from the camera's current preview parameters. An exception anywhere is logged
     * and swallowed; the reference frame is then unchanged because the copy into mPreviousMat
     * comes last.
     */
    public void start(byte[] data, Camera camera, int sen) {
        try {
            Camera.Size previewSize = camera.getParameters().getPreviewSize();
            start(previewSize.width, previewSize.height, data,sen);
        } catch (Exception e) {
            LogUtil.e(TAG, " start error " ,e);

        }
    }

    /**
     * Shared by start, start2 and startold2. The first two count sampled pixels without change,
     * while startold2 counts calls.
     */
    int counter = 0;

    public void start(int width, int height, byte[] data, int sen) {
        // Resetting above 100000 keeps this log counter bounded.
        if(counter > 100000) {
            counter = 0;
        }
        // sen is clamped to 0..100 before the integer threshold 255 - sen*255/100 is formed:
        // sen=75 gives 19125/100 = 191, threshold 64. At sen=0 the threshold is 255, and since
        // THRESH_BINARY keeps only values strictly above it, no frame can trigger.
        if(sen < 0) {
            sen = 0;
        }
        if(sen > 100) {
            sen = 100;
        }

        // TODO threshold 阀值，可以调节，阀值越大，对差异越不敏感
        double threshold = 255 -  sen * 255 / 100;

        // This is a view over a freshly allocated NV21 buffer. The previous frame is copied rather
        // than aliased, and the last view is released here.
        mCurrentMat.release();
        // If mPreviousMat is empty (first call), the comparison is skipped and this frame is only
        // stored.
        mCurrentMat = yuv2GrayMat(width, height, data);
        // TODO 后面采用相邻两帧的对比，所以必须先获取到前一帧
        if(!mPreviousMat.empty()){
            // TODO absdiff 功能明确，对比相邻两帧差异。缺点，对轻微的差异也很敏感。
            Core.absdiff(mCurrentMat, mPreviousMat, mDifferenceMat);
            // TODO erode 功能明确，实现图像的腐蚀作用，能够在一定程度削减噪音的影响
            Imgproc.erode(mDifferenceMat, mErodeMat, mStructuringElementMat);
            // TODO threshold 功能明确，把变化小的部分直接变成黑色，链接上面的erode，可以大幅度去除噪音
            Imgproc.threshold(mErodeMat, mThresholdMat, threshold, 255, Imgproc.THRESH_BINARY);

            int matWidth = mThresholdMat.width();
            int matHeight = mThresholdMat.height();

            // TODO 通过按步长遍历像素来确认是否有移动的物体，灵敏度越高步长越小
            int stepX = 100 - sen;
            // Steps are never below 50, so the scan terminates. With sen=50 and 640x480, stepX=370
            // and stepY=290.
            stepX = stepX * matWidth / 100 + 50;
            // Same formula on the height. At sen=0 on 640x480 the steps are 690 and 530, so only
            // pixel (0,0) is sampled.
            int stepY = 100 - sen;
            stepY = stepY * matHeight / 100 + 50;

            boolean flag = false;
            for (int y = 0; y < matHeight; y += stepY) {
                for (int x = 0; x < matWidth; x += stepX) {
                    // One channel, so data0[0] is the thresholded value, 0 or 255.
                    final double[] data0 = mThresholdMat.get(y, x);
                    if (data0[0] > 0 ) {
                        LogUtil.i(TAG, "发现移动物体！ data[0] : " + data0[0]);
                        // Signals with null and stops both loops, so the consumer fires at most
                        // once per frame.
                        mConsumer.accept(null);
                        flag = true;
                        break;
                    }else {
                        // Counts misses; the log fires when counter was a multiple of 100 before
                        // the increment.
                        if(counter++ % 100 == 0){
                            Log.i(TAG, "100 完成帧。");
                        }
                    }
                }
                if(flag) {
                    break;
                }
            }

        }

        // Done after every compared or first frame, so the reference always advances by one frame.
        mCurrentMat.copyTo(mPreviousMat);

    }

    /**
     * Clamps sen to 0..100 and derives level = 255*sen/100, e.g. sen=40 gives 10200/100 = 102.
     */
    public void startJimmy(int width, int height, byte[] data, int sen){
        if(sen < 0) {
            sen = 0;
        }
        if(sen > 100) {
            sen = 100;
        }
        int level = 255 * sen / 100;
        // Replaces mCurrentMat with the gray Y plane. mPreviousMat is not read or written, so a
        // later start still compares against the last frame start stored.
        mCurrentMat = yuv2GrayMat(width, height, data);
        Mat moveMat = new Mat();

        // 21x21 Gaussian kernel; sigma 0 makes OpenCV derive sigma from the kernel size. The
        // result stays in the local moveMat.
        Imgproc.GaussianBlur(mCurrentMat, moveMat, new Size(21,21), 0);
    }


    /**
     * Same clamping, threshold, scan and reference update as start; it also logs the pixel count
     * of each compared frame.
     */
    public void start2(int width, int height, byte[] data, int sen) {
        if(counter > 100000) {
            counter = 0;
        }
        if(sen < 0) {
            sen = 0;
        }
        if(sen > 100) {
            sen = 100;
        }

        // TODO threshold 阀值，可以调节，阀值越大，对差异越不敏感
        double threshold = 255 -  sen * 255 / 100;

        // Same pipeline as start. This version also logs pixelCount.
        mCurrentMat.release();
        mCurrentMat = yuv2GrayMat(width, height, data);
        // TODO 后面采用相邻两帧的对比，所以必须先获取到前一帧
        if(!mPreviousMat.empty()){
            // TODO absdiff 功能明确，对比相邻两帧差异。缺点，对轻微的差异也很敏感。
            Core.absdiff(mCurrentMat, mPreviousMat, mDifferenceMat);
            // TODO erode 功能明确，实现图像的腐蚀作用，能够在一定程度削减噪音的影响
            Imgproc.erode(mDifferenceMat, mErodeMat, mStructuringElementMat);
            // TODO threshold 功能明确，把变化小的部分直接变成黑色，链接上面的erode，可以大幅度去除噪音
            Imgproc.threshold(mErodeMat, mThresholdMat, threshold, 255, Imgproc.THRESH_BINARY);

            int matWidth = mThresholdMat.width();
            int matHeight = mThresholdMat.height();
            // pixelCount is the frame's total pixel count. For 640x480 it is 307200.
            int pixelCount = matWidth * matHeight;
            // Logged on every compared frame, before the scan, whether or not motion is found.
            LogUtil.i(TAG, "change is : " + pixelCount );

            // TODO 通过按步长遍历像素来确认是否有移动的物体，灵敏度越高步长越小
            int stepX = 100 - sen;
            // For 1280x720 at sen=90, stepX = 128+50 = 178 and stepY = 72+50 = 122. x then takes 8
            // values from 0 to 1246 and y 6 values from 0 to 610, so 48 samples.
            stepX = stepX * matWidth / 100 + 50;
            int stepY = 100 - sen;
            stepY = stepY * matHeight / 100 + 50;

            boolean flag = false;
            for (int y = 0; y < matHeight; y += stepY) {
                for (int x = 0; x < matWidth; x += stepX) {
                    final double[] data0 = mThresholdMat.get(y, x);
                    if (data0[0] > 0 ) {
                        LogUtil.i(TAG, "发现移动物体！ data[0] : " + data0[0]);
                        mConsumer.accept(null);
                        flag = true;
                        break;
                    }else {
                        if(counter++ % 100 == 0){
                            Log.i(TAG, "100 完成帧。");
                        }
                    }
                }
                if(flag) {
                    break;
                }
            }

        }

        mCurrentMat.copyTo(mPreviousMat);

    }



    /**
     * RGBA variant: fixed threshold 25, with sen clamped to 1..10000 as the number of sample
     * intervals per dimension. counter here counts calls and logs every 100th.
     */
    public void startold2(int width, int height, byte[] data, int sen) {
        // TODO yuv2Mat功能很明确，把YUV格式的byte[]数组转换成OpenCV的Mat格式（图像识别库只能使用Mat类型的对象进行操作）
        if(counter > 100000) {
            counter = 0;
        }
        if(counter++ % 100 == 0){
            Log.i(TAG, "100 frames detected");
        }
        mCurrentMat = yuv2Mat(width, height, data);
        // TODO 后面采用相邻两帧的对比，所以必须先获取到前一帧
        if(!mPreviousMat.empty()){
            // TODO absdiff 功能明确，对比相邻两帧差异。缺点，对轻微的差异也很敏感。
            Core.absdiff(mCurrentMat, mPreviousMat, mDifferenceMat);
            // TODO erode 功能明确，实现图像的腐蚀作用，能够在一定程度削减噪音的影响
            Imgproc.erode(mDifferenceMat, mDifferenceMat, mStructuringElementMat);
            // TODO threshold 功能明确，把变化小的部分直接变成黑色，链接上面的erode，可以大幅度去除噪音
            Imgproc.threshold(mDifferenceMat, mThresholdMat, 25, 255, Imgproc.THRESH_BINARY);
            if(sen < 1) {
                sen = 1;
            }
            if(sen > 10000) {
                sen = 10000;
            }
            // Integer division: at 640x480 with sen=1000 both steps are 0, and the +1 in the loops
            // makes the scan visit every pixel.
            int stepY = mThresholdMat.height() / sen;
            int stepX = mThresholdMat.width() / sen;
            boolean flag = false;
            for (int y = 0; y < mThresholdMat.height(); y += stepY+1) {
                for (int x = 0; x < mThresholdMat.width(); x += stepX+1) {
                    final double[] data0 = mThresholdMat.get(y, x);
                    // Only the first of the four channels is read.
                    if (data0[0] > 0 ) {
                        LogUtil.i(TAG, "发现移动物体！ data[0] : " + data0[0]);
                        mConsumer.accept(null);
                        flag = true;
                        break;
                    }
                }
                if(flag) {
                    break;
                }
            }
        }
        mCurrentMat.copyTo(mPreviousMat);
    }

    /**
     * Diffs RGBA frames with threshold 25 and only logs hits; the consumer is never called.
     */
    public void startOld(int width, int height, byte[] data){
        // TODO yuv2Mat功能很明确，把YUV格式的byte[]数组转换成OpenCV的Mat格式（图像识别库只能使用Mat类型的对象进行操作）
        mCurrentMat = yuv2Mat(width, height,data);
        // TODO 后面采用相邻两帧的对比，所以必须先获取到前一帧
        if(mPreviousMat.empty()){
            // First frame becomes both the reference and the output image, with no comparison.
            mCurrentMat.copyTo(mPreviousMat);
            mCurrentMat.copyTo(mOutputMat);
        }
        else{
            // TODO absdiff 功能明确，对比相邻两帧差异。缺点，对轻微的差异也很敏感。
            Core.absdiff(mCurrentMat, mPreviousMat, mDifferenceMat);
            // TODO erode 功能明确，实现图像的腐蚀作用，能够在一定程度削减噪音的影响
            Imgproc.erode(mDifferenceMat, mDifferenceMat, mStructuringElementMat);
            // TODO threshold 功能明确，把变化小的部分直接变成黑色，链接上面的erode，可以大幅度去除噪音
            Imgproc.threshold(mDifferenceMat, mThresholdMat, 25, 255, Imgproc.THRESH_BINARY);

            mCurrentMat.copyTo(mPreviousMat);
            // mOutputMat takes the thresholded frame, then gets the mean of its channels drawn as
            // text at (10,30).
            mThresholdMat.copyTo(mOutputMat);

            // TODO 把平均值写到输出图像上
            Imgproc.putText(mOutputMat, Core.mean(mOutputMat).toString(), new Point(10,30), 3,1,new Scalar(255),5);

            // TODO 通过遍历像素来确认是否有移动的物体。
            for (int y = 0; y < mThresholdMat.height(); y += 50) {
                // Every 50th column of every 50th row. This scan does not stop at the first hit
                // and logs each one while mMotionDetectionCount is 0.
                for (int x = 0; x < mThresholdMat.width(); x += 50) {
                    final double[] data0 = mThresholdMat.get(y, x);
                    if (data0[0] > 0 && mMotionDetectionCount == 0) {
                        LogUtil.i(TAG, "发现移动物体！");
                    }
                }
            }
        }
        if(mMotionDetectionCount != 0) {
            mMotionDetectionCount++;
        }
        if(mMotionDetectionCount > 500000) {
            mMotionDetectionCount = 0;
        }
    }

    /**
     * nv21 数据转 mat
     */
    private Mat yuv2Mat(int width, int height, byte[] data){
        Mat yuv,rgb;
        rgb = new Mat();
        // NV21 needs height*3/2 rows of width bytes: 1280x720 gives 1080 rows and 1382400 bytes.
        yuv = new Mat(height*3/2,width, CvType.CV_8UC1);
        yuv.put(0, 0, data);
        // 96: NV21 转 RGBA
        Imgproc.cvtColor(yuv, rgb, 96,4);
        return rgb;
    }

    /**
     * RGBA mat 数据转 yv12
     */
    private byte[] mat2Yuv(int width, int height, Mat mat){
        // width*height luma bytes plus width*height/2 chroma bytes.
        byte[] data = new byte[width*height*3/2];
        Mat yuv = new Mat();
        // 133: RGBA 转 YV12
        Imgproc.cvtColor(mat,yuv,133,4);
        yuv.get(0, 0, data);
        return data;
    }

    /**
     * nv21 灰度数据转 mat
     */
    private Mat yuv2GrayMat(int width, int height, byte[] data){
        // TODO 转灰度图，取 Y 平面
        Mat y;
        y = new Mat(height*3/2,width, CvType.CV_8UC1);
        y.put(0, 0, data);
        // A view of the top height rows (the luma), sharing memory with y.
        Mat mm = y.submat(0,height,0,width);
        // The view keeps the buffer; releasing mm later frees it.
        y.release();
        return mm;
    }


    public interface Callback {
        void onMotionDetected();
    }

    /**
     * Every caller in this class passes null, so accept works as a motion event rather than a data
     * carrier.
     */
    @FunctionalInterface
    public interface  CustomConsumer<T>  {
        void accept(T t);
    }

}
