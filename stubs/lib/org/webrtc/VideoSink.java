// Stand-in for the WebRTC library interface VideoSink: receives the frames of a video track.
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
