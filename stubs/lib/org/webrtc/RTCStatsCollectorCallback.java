// Stand-in for the WebRTC library interface RTCStatsCollectorCallback.
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
