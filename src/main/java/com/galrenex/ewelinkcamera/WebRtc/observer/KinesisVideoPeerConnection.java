/*
 * Implements the PeerConnection.Observer callbacks by logging each callback's name and arguments.
 * A subclass that overrides a callback replaces its log line unless the override calls super, and
 * the callbacks it leaves alone stay logged.
 */
package com.galrenex.ewelinkcamera.WebRtc.observer;

import com.galrenex.ewelinkcamera.Log.LogUtil;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;

import java.util.Arrays;

/**
 * Peer connection observer that logs each callback; subclasses override the ones they handle.
 */
public class KinesisVideoPeerConnection implements PeerConnection.Observer {
    private static final String TAG = "KinesisVideoPeerConnection";

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        LogUtil.i(TAG, "onSignalingChange(): signalingState = [" + signalingState + "]");
    }

    @Override
    public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
        // Overall peer connection state, which combines the ICE and DTLS transport states;
        // onIceConnectionChange below reports only ICE.
        LogUtil.i(TAG, "onConnectionChange(): newState = [" + newState + "]");
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        LogUtil.i(TAG, "onIceConnectionChange(): iceConnectionState = [" + iceConnectionState + "]");
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
        LogUtil.i(TAG, "onIceConnectionReceivingChange(): receiving = [" + receiving + "]");
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        LogUtil.i(TAG, "onIceGatheringChange(): iceGatheringState = [" + iceGatheringState + "]");
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        LogUtil.i(TAG, "onIceCandidate(): iceCandidate = [" + iceCandidate + "]");
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
        // Arrays.toString prints each removed candidate, while concatenating the array itself
        // would print only its type and hash.
        LogUtil.i(TAG, "onIceCandidatesRemoved(): iceCandidates = " + Arrays.toString(iceCandidates));
    }

    @Override
    public void onAddStream(MediaStream mediaStream) {
        LogUtil.i(TAG, "onAddStream(): mediaStream = [" + mediaStream + "]");
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
        LogUtil.i(TAG, "onRemoveStream(): mediaStream = [" + mediaStream + "]");
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
        LogUtil.i(TAG, "onDataChannel(): dataChannel = [" + dataChannel + "]");
    }

    @Override
    public void onRenegotiationNeeded() {
        // Only logged here, so this class creates no new offer in response.
        LogUtil.i(TAG, "onRenegotiationNeeded()");
    }

    @Override
    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
        // Arrays.toString is used for the stream array too, and a null array prints as "null"
        // instead of throwing.
        LogUtil.i(TAG, "onAddTrack(): rtpReceiver = [" + rtpReceiver + "], mediaStreams = " + Arrays.toString(mediaStreams));
    }
}
