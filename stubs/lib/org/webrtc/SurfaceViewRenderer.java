// Stand-in for the WebRTC library class SurfaceViewRenderer: a SurfaceView that takes the frames
// of a track after init(); it draws nothing (no EGL here) but counts frames and keeps the last
// frame size, and reports the first frame and size changes to its RendererEvents.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private final Object lock = new Object();
    private RendererCommon.RendererEvents rendererEvents;
    private boolean initialized;
    private boolean hardwareScaler;
    private long frameCount;
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        synchronized (lock) {
            this.rendererEvents = rendererEvents;
            this.initialized = true;
            this.frameCount = 0;
            this.frameWidth = 0;
            this.frameHeight = 0;
        }
    }

    public void setEnableHardwareScaler(boolean enabled) {
        hardwareScaler = enabled;
    }

    public void release() {
        synchronized (lock) {
            initialized = false;
            rendererEvents = null;
        }
    }

    /** Frames shown since init(). */
    public long getFrameCount() {
        synchronized (lock) {
            return frameCount;
        }
    }

    @Override
    public void onFrame(VideoFrame frame) {
        RendererCommon.RendererEvents events;
        boolean first;
        boolean resized;
        int width = frame.getBuffer().getWidth();
        int height = frame.getBuffer().getHeight();
        synchronized (lock) {
            if (!initialized) {
                return;
            }
            first = frameCount++ == 0;
            resized = width != frameWidth || height != frameHeight || frame.getRotation() != frameRotation;
            frameWidth = width;
            frameHeight = height;
            frameRotation = frame.getRotation();
            events = rendererEvents;
        }
        if (events != null) {
            if (first) {
                events.onFirstFrameRendered();
            }
            if (resized) {
                events.onFrameResolutionChanged(width, height, frame.getRotation());
            }
        }
    }
}
