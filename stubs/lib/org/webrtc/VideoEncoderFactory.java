// Stand-in for the WebRTC library interface VideoEncoderFactory: no member is called; the stand-in
// peer connection offers VP8 and H264 itself.
package org.webrtc;

public interface VideoEncoderFactory {
}
