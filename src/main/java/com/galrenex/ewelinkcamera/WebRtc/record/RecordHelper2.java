/*
 * Records encoded camera output into two raw cache files and, on stop, muxes them into an MP4
 * saved to the gallery. start() opens the H.264 and AAC cache streams and raises isRecording. The
 * encoder services then push bytes through onVideoBytes and onAudioBytes, which drop data while
 * the flag is down. stop() lowers the flag under the same monitor the writers hold, builds the MP4
 * with mp4parser (the video track, plus audio only when its file is non-empty), writes it through
 * MediaStoreUtil, starts a media scan and broadcasts the saved name. start() must come before
 * stop(), which closes the streams start() opened.
 */
package com.galrenex.ewelinkcamera.WebRtc.record;

import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;

import com.galrenex.ewelinkcamera.Broadcast.BroadcastParamsConst;
import com.galrenex.ewelinkcamera.Log.LogUtil;
import com.galrenex.ewelinkcamera.Model.IDevice;
import com.galrenex.ewelinkcamera.Util.CameraUtil;
import com.galrenex.ewelinkcamera.Util.FileUtils;
import com.galrenex.ewelinkcamera.WebRtc.AudioEncodeThreadService;
import com.galrenex.ewelinkcamera.WebRtc.VideoEncodeThreadService;
import com.galrenex.ewelinkcamera.WebRtc.sink.MediaStoreUtil;
import com.galrenex.ewelinkcamera.activity.viewer.MediaRecordeTest;
import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.googlecode.mp4parser.authoring.tracks.h264.H264TrackImpl;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class RecordHelper2 implements AudioEncodeThreadService.AudioEncodedSink, VideoEncodeThreadService.VideoEncodedSink {

    private static final String TAG = "RecordHelper2";
    private final Context _context;
    private final IDevice _deviceInterface;
    /**
     * stop() resolves these names again through getCacheFilePath, so start() and stop() must use
     * the same names.
     */
    public static final String videoFileName = "video.h264";
    public static final String audioFileName = "audio.aac";
    private DataOutputStream mVideoFileOutputStream;
    private DataOutputStream mAudioFileOutputStream;
    private MediaRecorder mMediaRecorder;
    private MediaRecordeTest mMR;
    public AtomicBoolean isRecording = new AtomicBoolean(false);
    /**
     * Maps each video stream to whether a BUFFER_TYPE_CONFIG_IDR buffer has been written to it. It
     * is keyed by stream instance, so each start() begins unmarked; a missing entry reads as false
     * in onVideoBytes.
     */
    private volatile Map<DataOutputStream, Boolean> firstFrameMap = new HashMap<>();

    public RecordHelper2(Context context, IDevice deviceInterface) {
        _context = context;
        _deviceInterface = deviceInterface;
    }

    /**
     * Opening a FileOutputStream without append truncates any earlier cache file, so each
     * recording starts empty.
     */
    public void start() {
        LogUtil.di(TAG, "start recording with new file");
        File videoFile = FileUtils.createCacheFile(_context, videoFileName);
        if (videoFile != null) {
            try {
                mVideoFileOutputStream = new DataOutputStream(new FileOutputStream(videoFile));
                // The new stream has not yet received a key-frame buffer.
                firstFrameMap.put(mVideoFileOutputStream, false);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        File audioFile = FileUtils.createCacheFile(_context, audioFileName);
        try {
            mAudioFileOutputStream = new DataOutputStream(new FileOutputStream(audioFile));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // The flag is raised last, so the callbacks write only after both streams are assigned.
        isRecording.set(true);
    }

    /**
     * Muxes the raw H.264 and AAC cache files into "Camera_yyyyMMddHHmmss.mp4". Any exception is
     * logged and no broadcast is sent. isRecording is cleared first, so no encoder thread writes
     * to the cache files while they are muxed; both cache streams are closed in every case.
     */
    public void stop() {
        LogUtil.di(TAG, "stop recording ");
        // Under the writers' lock: a write under way ends before the files are read.
        synchronized (this) {
            isRecording.set(false);
        }
        try {
            String recordFileName = "Camera_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis())) + ".mp4";
            String videoFilePath = FileUtils.getCacheFilePath(_context, videoFileName);
            // A missing video file is only logged; muxing still goes ahead.
            if (!new File(videoFilePath).exists()) {
                LogUtil.e(TAG, "videoFilePath not exists", new NullPointerException("videoFilePath null"));
            } else {
                LogUtil.i(TAG, "videoFilePath size:" + new File(videoFilePath).length());
            }
            LogUtil.i(TAG, "video h264 file path:" + videoFilePath);
            String audioFilePath = FileUtils.getCacheFilePath(_context, audioFileName);
            // hasAudio is true only when the audio file exists and has a non-zero length, so a
            // silent recording becomes a video-only MP4.
            boolean hasAudio = false;
            if (!new File(audioFilePath).exists()) {
                LogUtil.e(TAG, "record audioFilePath not exists", new NullPointerException("audioFilePath null"));
            } else {
                LogUtil.i(TAG, "record audioFilePath size:" + new File(audioFilePath).length());
                if (new File(audioFilePath).length() != 0) {
                    hasAudio = true;
                }
            }
            LogUtil.i(TAG, "record audio aac file path:" + audioFilePath);
            H264TrackImpl h264Track = new H264TrackImpl(new FileDataSourceImpl(videoFilePath));
            Movie movie = new Movie();
            LogUtil.i(TAG, "WebrtcManager.rotate=:" + _deviceInterface.getRotation());
            // Only 90, 180 and 270 set a display matrix; any other value, such as 0, keeps the
            // movie's default.
            switch (_deviceInterface.getRotation()) {
                case 90:
                    movie.setMatrix(com.googlecode.mp4parser.util.Matrix.ROTATE_90);
                    break;
                case 180:
                    movie.setMatrix(com.googlecode.mp4parser.util.Matrix.ROTATE_180);
                    break;
                case 270:
                    movie.setMatrix(com.googlecode.mp4parser.util.Matrix.ROTATE_270);
                    break;
            }
            movie.addTrack(h264Track);
            if (hasAudio) {
                AACTrackImpl aacTrack = new AACTrackImpl(new FileDataSourceImpl(audioFilePath));
                movie.addTrack(aacTrack);
                LogUtil.i(TAG, "record mp4 file path: has audio");
            } else {
                LogUtil.i(TAG, "record mp4 file path: has no audio");
            }
            DefaultMp4Builder mp4Builder = new DefaultMp4Builder();
            Container mp4Container = mp4Builder.build(movie);
            // Spins without sleeping, blocking the caller until allocateSpace returns true for the
            // device's duration.
            while (!MediaStoreUtil.allocateSpace(_context, _deviceInterface.getDuration())) {
                // loop until has enough space
            }
            // The last argument is the track duration converted from timescale units to
            // milliseconds: a duration of 270000 at timescale 90000 gives 270000*1000/90000 =
            // 3000.
            FileOutputStream outputStream =
                    MediaStoreUtil.getSaveToGalleryVideoOutputStream(_context, recordFileName,
                            MediaStoreUtil.TYPE_RECORD, h264Track.getDuration() * 1000 / h264Track.getTrackMetaData().getTimescale());
            MediaStoreUtil.writeMp4(outputStream, mp4Container, movie);
            // Must match the location (TYPE_RECORD) and name the output stream was opened with, or
            // the scan targets another file.
            String filePath = MediaStoreUtil.getSaveToGalleryVideoPath(MediaStoreUtil.TYPE_RECORD) + File.separator + recordFileName;
            FileUtils.scanFile(_context, filePath);
            LogUtil.i(TAG, "record end and start scan Media");
            mVideoFileOutputStream.flush();
            mAudioFileOutputStream.flush();
            // The broadcast carries DIR_RECORD plus the file name, not the full path that was
            // scanned.
            Intent intent = new Intent(BroadcastParamsConst.ACTION_SHOW_RECORD_DONE.ACTION_NAME_);
            intent.putExtra(BroadcastParamsConst.ACTION_SHOW_RECORD_DONE.PARAM_FILE_NAME, MediaStoreUtil.DIR_RECORD + File.separator + recordFileName);
            _context.sendBroadcast(intent);
        } catch (Exception e) {

            e.printStackTrace();
            LogUtil.i(TAG, "record fail with exception:" + e.getMessage());
        } finally {
            try {
                mVideoFileOutputStream.close();
                mAudioFileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Removed after closing, so the map holds no entry for a finished stream.
        firstFrameMap.remove(mVideoFileOutputStream);
    }

    /**
     * Appends each audio buffer unchanged. It is synchronized so a write cannot overlap stop()
     * lowering the flag.
     */
    @Override
    public synchronized void onAudioBytes(byte[] buffer) {
        if (!isRecording.get()) {
            return;
        }
        try {
            mAudioFileOutputStream.write(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the same flag that gates writes.
     */
    @Override
    public boolean audioSinking() {
        return isRecording.get();
    }

    /**
     * Software-encoded buffers (isHardCode false) are written as they arrive. Hardware-encoded
     * buffers are dropped until one of type BUFFER_TYPE_CONFIG_IDR comes; that buffer is written
     * and marks the stream, and every later buffer is written. So the H.264 file handed to
     * H264TrackImpl starts at that buffer.
     */
    @Override
    public synchronized void onVideoBytes(final byte[] buffer, int bufferType, boolean isHardCode) {
        if (!isRecording.get()) {
            return;
        }
        try {
            boolean isFirstFrame = firstFrameMap.get(mVideoFileOutputStream) == null ? false : firstFrameMap.get(mVideoFileOutputStream);
            if (!isHardCode || isFirstFrame) {
                mVideoFileOutputStream.write(buffer);
            } else if (bufferType == CameraUtil.BUFFER_TYPE_CONFIG_IDR) {
                firstFrameMap.put(mVideoFileOutputStream, true);
                mVideoFileOutputStream.write(buffer);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean videoSinking() {
        return isRecording.get();
    }

}
