/*
 * Turns a WebRTC video track and microphone audio into encoded streams, using one video encoder
 * and one audio encoder, each fed as a sink of its source. startAVService creates and starts the
 * encoders and the recorder. register and the unregister methods attach consumers of the encoded
 * output, and stopAVService detaches and interrupts the encoders. The register methods need a
 * started service, because the encoder fields are null before startAVService and after
 * stopAVService.
 */
package com.galrenex.ewelinkcamera.WebRtc;

import android.content.Context;

import com.galrenex.ewelinkcamera.Log.LogUtil;

import java.io.IOException;

import org.webrtc.VideoTrack;

public class AVEncodeService {
    private static final String TAG = "AVEncodeService";

    AudioEncodeThreadService mAudioEncodeThreadService;
    VideoEncodeThreadService mVideoEncodeThreadService;
    AudioRecordTrackService  audioRecordTrack;

    /**
     * Supplied once by the constructor and reused across every start/stop cycle.
     */
    private final VideoTrack localVideoTrack;

    public void register(VideoEncodeThreadService.VideoEncodedSink videoSink, AudioEncodeThreadService.AudioEncodedSink audioSink) {
        mVideoEncodeThreadService.register(videoSink);
        mAudioEncodeThreadService.register(audioSink);
    }

    public void unregisterVideoSink(VideoEncodeThreadService.VideoEncodedSink videoSink) {
        mVideoEncodeThreadService.unregister(videoSink);
    }

    public void unregisterAudioSink(AudioEncodeThreadService.AudioEncodedSink audioEncodedSink) {
        mAudioEncodeThreadService.unregister(audioEncodedSink);
    }



    public AVEncodeService(VideoTrack mLocalVideoTrack) {
        this.localVideoTrack = mLocalVideoTrack;
    }

    public void startAVService(Context _context, Params.Audio audio, Params.Video video) {
        // Any of the three fields being set counts as started, so a repeated call does nothing
        // even when the recorder failed to open; stopAVService clears all three, which allows a
        // restart.
        if (mVideoEncodeThreadService != null || mAudioEncodeThreadService != null || audioRecordTrack != null) {
            LogUtil.i(TAG, "AVEncodeService already started");
            return;
        }
        // Only the SD preview width, height and frame rate are passed to the video encoder.
        mVideoEncodeThreadService = new VideoEncodeThreadService(_context, video.previewWidthSD, video.previewHeightSD, video.previewFrameRateSD);
        localVideoTrack.addSink(mVideoEncodeThreadService);
        mVideoEncodeThreadService.start();

        try {
            audioRecordTrack = new AudioRecordTrackService(_context);
        } catch (IOException e) {
            e.printStackTrace();
        }
        mAudioEncodeThreadService = new AudioEncodeThreadService(_context, audio.bitRate, audio.channelCount, audio.sampleRate);
        // Without a recorder (its creation failed) the audio encoder gets no input, as with no
        // microphone.
        if (audioRecordTrack != null) audioRecordTrack.addSink(mAudioEncodeThreadService);

        mAudioEncodeThreadService.start();

    }

    public void stopAVService() {
        LogUtil.i(TAG, "stopAVService");
        if (mVideoEncodeThreadService != null) {
            LogUtil.i(TAG, "do mVideoEncodeThreadService removeSink ");
            // Each sink is removed before its encoder is interrupted, so the source stops handing
            // it data before it is told to stop.
            localVideoTrack.removeSink(mVideoEncodeThreadService);
            mVideoEncodeThreadService.interrupt();
            mVideoEncodeThreadService = null;
        } else {
            LogUtil.i(TAG, "mVideoEncodeThreadService alread stoped ");
        }

        if (mAudioEncodeThreadService != null) {
            LogUtil.i(TAG, "do mAudioEncodeThreadService removeSink ");
            if (audioRecordTrack != null) audioRecordTrack.removeSink(mAudioEncodeThreadService);
            mAudioEncodeThreadService.interrupt();
            mAudioEncodeThreadService = null;
        } else {
            LogUtil.i(TAG, "mAudioEncodeThreadService alread stoped ");
        }

        // With all three fields null, the next startAVService builds everything anew.
        audioRecordTrack = null;
    }



    /**
     * Plain value holders for startAVService; the outer class reads the private Audio fields
     * directly, which Java allows for nested classes. Audio takes bitRate, channelCount and
     * sampleRate in the same order the audio encoder constructor receives them.
     */
    static class Params {
        static class Audio {
            private final int bitRate;
            private final int channelCount;
            private final int sampleRate;

            Audio(int bitRate, int channelCount, int sampleRate) {
                this.bitRate = bitRate;
                this.channelCount = channelCount;
                this.sampleRate = sampleRate;
            }
        }

        static class Video {
            public Video(int previewWidthSD, int previewHeightSD, int previewFrameRateSD) {
                this.previewWidthSD = previewWidthSD;
                this.previewHeightSD = previewHeightSD;
                this.previewFrameRateSD = previewFrameRateSD;
            }

            int previewWidthSD;
            int previewHeightSD;
            int previewFrameRateSD;


        }
    }


}
