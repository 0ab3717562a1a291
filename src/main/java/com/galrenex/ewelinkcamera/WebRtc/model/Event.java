package com.galrenex.ewelinkcamera.WebRtc.model;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;

/**
 * A message received on the Kinesis Video signalling web socket (Gson target).
 * messagePayload is base64 of a JSON SDP offer or ICE candidate.
 */
public class Event {
    private String senderClientId;
    private String messageType;
    private String messagePayload;

    public String getSenderClientId() {
        return senderClientId;
    }

    public String getMessageType() {
        return messageType;
    }

    public String getMessagePayload() {
        return messagePayload;
    }

    /**
     * @return the SDP of an SDP_OFFER event's payload {"type":"offer","sdp":...}
     */
    public static String parseOfferEvent(Event offerEvent) throws JSONException {
        return decodePayload(offerEvent).getString("sdp");
    }

    /**
     * @return the candidate of an ICE_CANDIDATE event's payload {"candidate","sdpMid","sdpMLineIndex"}
     */
    public static IceCandidate parseIceCandidate(Event event) throws JSONException {
        JSONObject json = decodePayload(event);
        return new IceCandidate(json.getString("sdpMid"), json.getInt("sdpMLineIndex"), json.getString("candidate"));
    }

    private static JSONObject decodePayload(Event event) throws JSONException {
        // viewers send standard or URL-safe base64, padded or not
        String payload = event.getMessagePayload().replace('-', '+').replace('_', '/');
        return new JSONObject(new String(Base64.decode(payload, Base64.DEFAULT)));
    }

    @Override
    public String toString() {
        return "Event{senderClientId='" + senderClientId + "', messageType='" + messageType
                + "', messagePayload='" + messagePayload + "'}";
    }
}
