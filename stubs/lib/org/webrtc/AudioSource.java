// Stand-in for the WebRTC library class AudioSource: keeps the constraints it was made with (no
// audio is captured on this JVM).
package org.webrtc;

public class AudioSource {
    private final MediaConstraints constraints;

    AudioSource(MediaConstraints constraints) {
        this.constraints = constraints;
    }

    @Override
    public String toString() {
        return "AudioSource" + constraints;
    }
}
