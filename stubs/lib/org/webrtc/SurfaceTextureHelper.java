// Stand-in for the WebRTC library class SurfaceTextureHelper: names the capture thread; the
// stand-in camera makes its frames in memory, so no texture is involved.
package org.webrtc;

public class SurfaceTextureHelper {
    private final String threadName;
    private final EglBase.Context sharedContext;
    private volatile boolean disposed;

    private SurfaceTextureHelper(String threadName, EglBase.Context sharedContext) {
        this.threadName = threadName;
        this.sharedContext = sharedContext;
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName, sharedContext);
    }

    String getThreadName() {
        return threadName;
    }

    public void dispose() {
        disposed = true;
    }
}
