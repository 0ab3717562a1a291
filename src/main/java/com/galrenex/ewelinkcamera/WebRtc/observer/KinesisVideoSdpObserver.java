/*
 * Gives WebRTC an SdpObserver whose four callbacks, two for creating and two for setting a session
 * description, each just write one info line under a shared tag; nothing is stored or passed on,
 * so acting on a result takes an override.
 */
package com.galrenex.ewelinkcamera.WebRtc.observer;

import com.galrenex.ewelinkcamera.Log.LogUtil;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * SDP observer that logs each callback; subclasses override the ones they handle.
 */
public class KinesisVideoSdpObserver implements SdpObserver {
    private static final String TAG = "KinesisVideoSdpObserver";

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        LogUtil.i(TAG, "onCreateSuccess(): type = [" + sessionDescription.type + "]");
    }

    @Override
    public void onSetSuccess() {
        LogUtil.i(TAG, "onSetSuccess()");
    }

    @Override
    public void onCreateFailure(String error) {
        LogUtil.i(TAG, "onCreateFailure(): error = [" + error + "]");
    }

    @Override
    public void onSetFailure(String error) {
        LogUtil.i(TAG, "onSetFailure(): error = [" + error + "]");
    }
}
