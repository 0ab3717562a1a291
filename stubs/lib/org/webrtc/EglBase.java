// Stand-in for the WebRTC library interface EglBase: there is no EGL on this JVM, so the context is
// only a token that the renderer, encoder and decoder factories share.
package org.webrtc;

public interface EglBase {

    interface Context {
    }

    static EglBase create() {
        final Context context = new Context() {
        };
        return new EglBase() {
            private volatile boolean released;

            @Override
            public Context getEglBaseContext() {
                if (released) {
                    throw new IllegalStateException("EglBase released");
                }
                return context;
            }

            @Override
            public void release() {
                released = true;
            }
        };
    }

    Context getEglBaseContext();

    void release();
}
