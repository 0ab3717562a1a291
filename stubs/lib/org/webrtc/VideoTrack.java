// Stand-in for the WebRTC library class VideoTrack: hands each frame of its source to every sink
// while enabled.
package org.webrtc;

import android.util.Log;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    private static final String TAG = "VideoTrack";
    private final CopyOnWriteArrayList<VideoSink> sinks = new CopyOnWriteArrayList<>();
    private final Set<Class<?>> failingSinks = ConcurrentHashMap.newKeySet();

    VideoTrack(String id) {
        super(id);
    }

    public void addSink(VideoSink sink) {
        if (sink == null) {
            throw new IllegalArgumentException("The VideoSink is not allowed to be null");
        }
        sinks.addIfAbsent(sink);
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    @Override
    public String kind() {
        return VIDEO_TRACK_KIND;
    }

    /** Called by the source (or by a connected peer for a remote track) for each frame. */
    void deliver(VideoFrame frame) {
        if (!enabled()) {
            return;
        }
        for (VideoSink sink : sinks) {
            try {
                sink.onFrame(frame);
            } catch (RuntimeException e) {
                // One failing sink must not stop the others; the failure is logged once per class.
                if (failingSinks.add(sink.getClass())) {
                    Log.e(TAG, "sink " + sink.getClass().getName() + " failed on a frame", e);
                }
            }
        }
    }
}
