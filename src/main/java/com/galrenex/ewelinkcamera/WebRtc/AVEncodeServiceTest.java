/*
 * Repeats AVEncodeService's encoder lifecycle under another name. startAVService feeds the local
 * video track into a video encoder and a recorder into an audio encoder, consumers attach through
 * register, and stopAVService detaches and interrupts both. Its nested Params classes are separate
 * types from AVEncodeService.Params, so parameter objects built for one class cannot be passed to
 * the other.
 */
package com.galrenex.ewelinkcamera.WebRtc;

import android.content.Context;

import com.galrenex.ewelinkcamera.Log.LogUtil;

import java.io.IOException;

import org.webrtc.VideoTrack;

public class AVEncodeServiceTest {
    private static final String TAG = "AVEncodeServiceTest";

    AudioEncodeThreadService mAudioEncodeThreadService;
    VideoEncodeThreadService mVideoEncodeThreadService;
    AudioRecordTrackService  audioRecordTrack;

    /**
     * Fixed at construction and shared by every start/stop cycle.
     */
    private final VideoTrack localVideoTrack;

    /**
     * Needs a started instance: before startAVService or after stopAVService the encoder fields
     * are null, and these calls throw NullPointerException.
     */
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

    public AVEncodeServiceTest(VideoTrack mLocalVideoTrack) {

        this.localVideoTrack = mLocalVideoTrack;
    }

    public void startAVService(Context _context, Params.Audio audio, Params.Video video) {
        // The guard treats any non-null field as started, so only stopAVService, which nulls all
        // three, permits another start.
        if (mVideoEncodeThreadService != null || mAudioEncodeThreadService != null || audioRecordTrack != null) {
            LogUtil.i(TAG, "AVEncodeService already started");
            return;
        }

        // the encoder receives video frames as a sink of localVideoTrack
        mVideoEncodeThreadService = new VideoEncodeThreadService(_context, video.previewWidthSD, video.previewHeightSD, video.previewFrameRateSD);
        localVideoTrack.addSink(mVideoEncodeThreadService);
        mVideoEncodeThreadService.start();


        {



            // The surrounding brace block only scopes these statements. The audio setup always
            // runs after the video encoder starts, and a failed recorder has its stack trace
            // printed and is left null.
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


    }

    public void stopAVService() {
        LogUtil.i(TAG, "stopAVService");
        if (mVideoEncodeThreadService != null) {
            LogUtil.i(TAG, "do mVideoEncodeThreadService removeSink ");
            // The sink is detached before interrupt, so frames stop arriving before the encoder is
            // asked to end.
            localVideoTrack.removeSink(mVideoEncodeThreadService);
            mVideoEncodeThreadService.interrupt();
            mVideoEncodeThreadService = null;
        } else {
            LogUtil.i(TAG, "mVideoEncodeThreadService alread stoped ");
        }

        if (mAudioEncodeThreadService != null) {
            LogUtil.i(TAG, "do mAudioEncodeThreadService removeSink ");
            // The recorder check is needed because audioRecordTrack stays null when its creation
            // threw IOException.
            if (audioRecordTrack != null) audioRecordTrack.removeSink(mAudioEncodeThreadService);
            mAudioEncodeThreadService.interrupt();
            mAudioEncodeThreadService = null;
        } else {
            LogUtil.i(TAG, "mAudioEncodeThreadService alread stoped ");
        }

        audioRecordTrack = null;
    }


    /**
     * Audio declares its fields in a different order from its constructor parameters, but each is
     * assigned by name, so callers still pass bitRate, channelCount, sampleRate.
     */
    static class Params {
        static class Audio {
            private final int channelCount;
            private final int sampleRate;
            private final int bitRate;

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
