/*
 * Detects motion in camera preview frames by comparing each NV21 frame with the one before it,
 * using OpenCV. A single lazily created instance keeps the previous frame and scratch matrices
 * between calls, so frames must arrive in order through one detection method. The first call only
 * stores a frame. Each later call in start takes the absolute difference, erodes it, thresholds it
 * and samples a sparse grid of pixels; the first set pixel calls the consumer with null and ends
 * the scan. The sensitivity argument sets both the threshold and how coarse the sampling grid is.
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

public class MotionUtils {

    final private String TAG = MotionUtils.class.getSimpleName();
    private final CustomConsumer mConsumer;
    /**
     * mPreviousMat persists between calls and is what each new frame is diffed against. start
     * stores single-channel gray frames in it, while startold2 and startOld store four-channel
     * RGBA ones, so mixing these methods in one frame sequence pairs mats of different type.
     */
    private Mat mCurrentMat, mPreviousMat, mDifferenceMat, mErodeMat, mThresholdMat, mOutputMat, mStructuringElementMat;
    private int mMotionDetectionCount = 0;
    private Callback callback = null;

    static {
        // Runs when the class is initialized, before the constructor creates any Mat; Mat objects
        // depend on these native methods.
        System.loadLibrary("opencv_java3");
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    private static MotionUtils instance = null;

    /**
     * Only the consumer passed on the very first call is kept; consumers passed on later calls are
     * ignored.
     */
    public static MotionUtils getInstance(CustomConsumer consumer) {
        if (null == instance) {
            instance = new MotionUtils(consumer);
        }
        return instance;
    }


    private MotionUtils(CustomConsumer consumer) {
        mCurrentMat = new Mat();
        mPreviousMat = new Mat();
        mDifferenceMat = new Mat();
        mErodeMat = new Mat();
        mThresholdMat = new Mat();
        mOutputMat = new Mat();
        // Erosion with this 11x11 rectangle sets each pixel to the minimum over its neighbourhood,
        // so changed specks smaller than the kernel fall to zero before thresholding.
        mStructuringElementMat = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(11,11));
        mConsumer = consumer;
        initData();
    }



    private void initData() {

    }

    /**
     * Reads the preview size from the camera's current parameters and delegates. Any exception is
     * logged and swallowed, and since the copy into mPreviousMat is the last step, the stored
     * reference frame stays as it was.
     */
    public void start(byte[] data, Camera camera,int sen) {
        try {
            Camera.Size previewSize = camera.getParameters().getPreviewSize();
            start(previewSize.width, previewSize.height, data,sen);
        } catch (Exception e) {
            LogUtil.e(TAG, " start error " ,e);

        }
    }

    /**
     * Main detector. sen runs from 0 (least sensitive) to 100; a higher value lowers the binary
     * threshold and shrinks the sampling step.
     */
    public void start(int width, int height, byte[] data, int sen){
        // counter only drives the periodic miss log; resetting it above 100000 keeps it bounded.
        if(counter > 100000) {
            counter = 0;
        }
        // Clamping keeps threshold = 255 - sen*255/100 within 0..255, using integer division:
        // sen=50 gives 255 - 127 = 128. At sen=0 the threshold is 255, and THRESH_BINARY sets only
        // pixels strictly above it, so an 8-bit difference never triggers; at sen=100 any nonzero
        // eroded difference does.
        if(sen < 0) {
            sen = 0;
        }
        if(sen > 100) {
            sen = 100;
        }

        // TODO threshold 阀值，可以调节，阀值越大，对差异越不敏感
        double threshold = 255 -  sen * 255 / 100;


        // This is a view over a new buffer each call. The previous frame is kept by copy, at the
        // end of the method, so the two never share memory, and the last view is released here.
        mCurrentMat.release();
        // On the first call mPreviousMat is still empty, so the comparison below is skipped and
        // this frame only becomes the reference.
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
            // Each step is (100-sen)% of the dimension plus 50 px, so it is at least 50 and the
            // loops always advance. With sen=80 on 1280x720, stepX = 256+50 = 306 and stepY =
            // 144+50 = 194, which samples x 0,306,612,918,1224 and y 0,194,388,582: 20 pixels.
            stepX = stepX * matWidth / 100 + 50;
            int stepY = 100 - sen;
            stepY = stepY * matHeight / 100 + 50;

            boolean flag = false;
            for (int y = 0; y < matHeight; y += stepY) {
                for (int x = 0; x < matWidth; x += stepX) {
                    // get returns the channel values at row y, column x. The thresholded gray mat
                    // has one channel, holding 0 or 255.
                    final double[] data0 = mThresholdMat.get(y, x);
                    if (data0[0] > 0 ) {
                        LogUtil.i(TAG, "发现移动物体！ data[0] : " + data0[0]);
                        // The argument is null; the call itself is the signal. It fires at most
                        // once per frame because both loops break right after.
                        mConsumer.accept(null);
                        flag = true;
                        break;
                    }else {
                        // Counts sampled pixels without change, not frames. The modulo is taken
                        // before the increment, so the log fires when counter was 0, 100, 200 and
                        // so on.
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

        // Runs whether or not motion was found, so the next frame is always compared with this
        // one.
        mCurrentMat.copyTo(mPreviousMat);

    }


    int counter = 0;

    /**
     * Converts the frame to RGBA, uses a fixed threshold of 25 and treats sen, clamped to
     * 1..10000, as the number of sample intervals per dimension. Here counter counts calls.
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
            // Integer division, with +1 in the loops so a step is never zero. With sen=10 on
            // 640x480, stepY = 48 and stepX = 64, so rows advance by 49 and columns by 65.
            int stepY = mThresholdMat.height() / sen;
            int stepX = mThresholdMat.width() / sen;
            boolean flag = false;
            for (int y = 0; y < mThresholdMat.height(); y += stepY+1) {
                for (int x = 0; x < mThresholdMat.width(); x += stepX+1) {
                    final double[] data0 = mThresholdMat.get(y, x);
                    // Only the first channel of the four-channel result is checked.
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
     * Diffs RGBA frames with threshold 25, samples every 50th pixel both ways and only logs; the
     * consumer is not called. mOutputMat receives the thresholded frame with its mean drawn as
     * text.
     */
    public void startOld(int width, int height, byte[] data){
        // TODO yuv2Mat功能很明确，把YUV格式的byte[]数组转换成OpenCV的Mat格式（图像识别库只能使用Mat类型的对象进行操作）
        mCurrentMat = yuv2Mat(width, height,data);
        // TODO 后面采用相邻两帧的对比，所以必须先获取到前一帧
        if(mPreviousMat.empty()){
            // First frame: stored as both reference and output, with no comparison.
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
            mThresholdMat.copyTo(mOutputMat);

            // TODO 把平均值写到输出图像上
            Imgproc.putText(mOutputMat, Core.mean(mOutputMat).toString(), new Point(10,30), 3,1,new Scalar(255),5);

            // TODO 通过遍历像素来确认是否有移动的物体。
            for (int y = 0; y < mThresholdMat.height(); y += 50) {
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
        // NV21 is a width x height Y plane followed by width x height/2 bytes of interleaved
        // chroma. That fits a single-channel mat of height*3/2 rows: 640x480 gives 720 rows and
        // 460800 bytes.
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
        // Sized for a 4:2:0 frame: width*height luma bytes plus half as many chroma bytes.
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
        // A view of the first height rows, the luma bytes, with no pixel copy.
        Mat mm = y.submat(0,height,0,width);
        // The view keeps the buffer; releasing mm later frees it.
        y.release();
        return mm;
    }


    public interface Callback {
        void onMotionDetected();
    }

    /**
     * start and startold2 always pass null, so implementations should treat accept as an event and
     * not read its argument.
     */
    @FunctionalInterface
    public interface  CustomConsumer<T>  {
        void accept(T t);
    }

}
