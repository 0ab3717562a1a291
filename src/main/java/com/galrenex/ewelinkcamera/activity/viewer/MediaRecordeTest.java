package com.galrenex.ewelinkcamera.activity.viewer;

import android.hardware.Camera;
import android.media.MediaRecorder;

import java.io.IOException;

public class MediaRecordeTest {
    private Camera camera;

    /**
     * Opens the default camera and starts recording to fileName. The caller owns the returned
     * recorder and ends it with stopRecord, which also releases the camera. If the recorder cannot
     * be prepared, both are released and null is returned.
     */
    public MediaRecorder test( String fileName,int width,int height) {
        camera = Camera.open();

        camera.setDisplayOrientation(90);
        // The camera has to be unlocked before setCamera hands it to MediaRecorder.
        camera.unlock();

        MediaRecorder recorder = new MediaRecorder();
        // Sources are set before the output format, and encoders and sizes after it, before
        // prepare. MediaRecorder rejects any other order.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setVideoSize(width,height);
        recorder.setVideoFrameRate(15);
        recorder.setAudioEncodingBitRate(8000);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setOutputFile(fileName);
        recorder.setOrientationHint(90);

        recorder.setCamera(camera);
        try {
            recorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            recorder.release();
            camera.lock();
            camera.release();
            return null;
        }
        recorder.start();
        return recorder;
    }

    public void stopRecord(MediaRecorder mediaRecorder){
        mediaRecorder.stop();
        mediaRecorder.release();
        // The camera is taken back from the recorder before it is released.
        camera.lock();
        camera.release();
    }

}
