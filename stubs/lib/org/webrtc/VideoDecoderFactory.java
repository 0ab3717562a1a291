// Stand-in for the WebRTC library interface VideoDecoderFactory: no member is called; the stand-in
// peer connection accepts VP8, VP9 and H264 itself.
package org.webrtc;

public interface VideoDecoderFactory {
}
