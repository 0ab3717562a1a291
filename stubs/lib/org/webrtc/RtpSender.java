// Stand-in for the WebRTC library class RtpSender: a local track sent on a peer connection.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpSender {
    private final String id;
    private final MediaStreamTrack track;
    private final List<String> streamIds;

    RtpSender(String id, MediaStreamTrack track, List<String> streamIds) {
        this.id = id;
        this.track = track;
        this.streamIds = new ArrayList<>(streamIds);
    }

    public String id() {
        return id;
    }

    public MediaStreamTrack track() {
        return track;
    }

    List<String> streamIds() {
        return streamIds;
    }

    public void dispose() {
    }
}
