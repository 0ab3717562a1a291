/*
 * Receives WebRTC video frames and, only while recording is switched on, turns each into a byte
 * array for an encoder thread. Each frame is center-cropped to the SD preview aspect ratio and
 * scaled to the SD preview size, then converted from I420 to an interleaved-chroma layout. The
 * encoder thread is created and started in the constructor with the device's SD width, height and
 * frame rate. After that, frames reach it only through addYUVData. start and stop flip a shared
 * AtomicBoolean that onFrame checks first, so frames that arrive while stopped are dropped.
 */
package com.galrenex.ewelinkcamera.WebRtc.record;

import android.content.Context;

import com.galrenex.ewelinkcamera.Log.LogUtil;
import com.galrenex.ewelinkcamera.Model.IDevice;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.YuvHelper;

public class VideoRecordSink implements VideoSink{
    private static final String TAG = "VideoRecordSink";

    private IDevice _deviceInterface;
    private Context _context;

    VideoEncodeThread mEncoderThread;
    /**
     * Written by start/stop on the caller's thread and read in onFrame on the frame delivery
     * thread, hence atomic.
     */
    private final AtomicBoolean isRecording;

    public VideoRecordSink(Context context, IDevice deviceInterface) {
        _deviceInterface = deviceInterface;
        _context = context;
        initEncoderThread();
        isRecording = new AtomicBoolean(false);
    }

    /**
     * Guarded by the null check, so repeated calls never start a second encoder thread.
     */
    public void initEncoderThread(){
        if (mEncoderThread == null) {
            mEncoderThread = new VideoEncodeThread(_context,  _deviceInterface.getPreviewWidthSD(), _deviceInterface.getPreviewHeightSD(), _deviceInterface.getPreviewFrameRateSD());
            mEncoderThread.start();
        }
    }

    public void clearVideoFile() {
        if(mEncoderThread!=null){
            LogUtil.di(TAG, "clear HD record file");
            mEncoderThread.clearVideoFile();
        }
    }

    public void start(){
        if(!isRecording.get()){
            isRecording.set(true);
        }
    }

    public void stop(){
        if(isRecording.get()){
            isRecording.set(false);
        }
    }

    @Override
    public void onFrame(VideoFrame videoFrame) {

        // Returns before any buffer is touched, so the incoming frame is neither retained nor
        // released here.
        if(!isRecording.get())
            return;

        VideoFrame.Buffer scaledBuffer = null;
        VideoFrame.Buffer tmpBuffer = videoFrame.getBuffer();

        float fInWHR = (float) tmpBuffer.getWidth() / tmpBuffer.getHeight(),
                fOutWHR = (float) _deviceInterface.getPreviewWidthSD() / _deviceInterface.getPreviewHeightSD();

        // Calculate the frame dimensions for the resized output frame.
        int nStartX = 0, nCorpX = tmpBuffer.getWidth(),
                nStartY = 0, nCorpY = tmpBuffer.getHeight();

        // Keeps the full side that already matches and trims the other to the output ratio; e.g.
        // 1280x720 in (1.78) to 640x480 out (1.33) takes the else branch, giving nCorpX = 1280 *
        // 1.33 / 1.78 = 960.
        if (fOutWHR > fInWHR) {
            nCorpY = (int) (nCorpY * (fInWHR / fOutWHR));
        } else {
            nCorpX = (int) (nCorpX * (fOutWHR / fInWHR));
        }

        // Centers the crop window; for the 960x720 example nStartX = (1280 - 960) / 2 = 160 and
        // nStartY = 0, and that window is then scaled to 640x480.
        nStartX = (tmpBuffer.getWidth() - nCorpX) / 2;
        nStartY = (tmpBuffer.getHeight() - nCorpY) / 2;

        scaledBuffer = tmpBuffer.cropAndScale(nStartX, nStartY, nCorpX,
                nCorpY, _deviceInterface.getPreviewWidthSD(), _deviceInterface.getPreviewHeightSD());

        VideoFrame.I420Buffer buffer = scaledBuffer.toI420();
        // The scaled buffer is released as soon as toI420 has produced its own buffer; that I420
        // buffer is released after its planes are copied.
        scaledBuffer.release();

        int width = buffer.getWidth();
        int height = buffer.getHeight();
        // Y plane plus two chroma planes at half size rounded up; 640x480 gives 307200 + 320*240*2
        // = 460800 bytes, and an odd width such as 641 rounds chroma to 321 columns.
        int bufferSize = width * height + ((width+1)/2*((height+1)/2)*2);

        int[] strideArray = new int[]{buffer.getStrideY(), buffer.getStrideU(), buffer.getStrideV()};

        // I420 -> NV12 for the encoder (U and V planes passed swapped as in the encoder's expected layout)
        ByteBuffer srcY = buffer.getDataY(), srcU = buffer.getDataU(), srcV = buffer.getDataV();
        ByteBuffer nv12Buffer = ByteBuffer.allocateDirect(bufferSize);
        // Each stride is passed together with its own plane, and because V is given in the U slot,
        // every interleaved chroma pair starts with the V sample.
        YuvHelper.I420ToNV12(srcY, strideArray[0], srcV, strideArray[2], srcU, strideArray[1], nv12Buffer, width, height);
        buffer.release();
        // Copied out with get(): a direct buffer need not have an accessible array.
        byte[] frameBytes = new byte[bufferSize];
        nv12Buffer.get(frameBytes);
        // A fresh array is allocated per frame, so the encoder thread gets a buffer no later frame
        // writes into.
        mEncoderThread.addYUVData(frameBytes);

    }


}
