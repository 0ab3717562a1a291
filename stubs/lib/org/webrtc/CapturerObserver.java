// Stand-in for the WebRTC library interface CapturerObserver: what a capturer reports to its video
// source.
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    void onFrameCaptured(VideoFrame frame);
}
