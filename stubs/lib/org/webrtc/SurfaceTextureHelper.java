// Stand-in for the WebRTC library class SurfaceTextureHelper: the stand-in camera makes its frames
// in memory on its own thread, so no texture and no named capture thread are involved.
package org.webrtc;

public class SurfaceTextureHelper {
    private final EglBase.Context sharedContext;
    private volatile boolean disposed;

    private SurfaceTextureHelper(String threadName, EglBase.Context sharedContext) {
        this.sharedContext = sharedContext;
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName, sharedContext);
    }

    public void dispose() {
        disposed = true;
    }
}
