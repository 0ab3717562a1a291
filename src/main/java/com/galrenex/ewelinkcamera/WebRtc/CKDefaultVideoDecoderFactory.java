package com.galrenex.ewelinkcamera.WebRtc;

import org.webrtc.EglBase;
import org.webrtc.VideoDecoderFactory;

/**
 * Video decoder factory given to the PeerConnectionFactory; decoders share the EGL context of the
 * preview.
 */
public class CKDefaultVideoDecoderFactory implements VideoDecoderFactory {
    private static final String TAG = CKDefaultVideoDecoderFactory.class.getSimpleName();

    private final EglBase.Context eglContext;

    public CKDefaultVideoDecoderFactory(EglBase.Context eglContext) {
        this.eglContext = eglContext;
    }
}
