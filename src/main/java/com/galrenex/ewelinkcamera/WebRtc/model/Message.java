package com.galrenex.ewelinkcamera.WebRtc.model;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SessionDescription;

/**
 * A message sent on the Kinesis Video signalling web socket (serialised with Gson).
 * messagePayload is base64 (URL-safe, no padding) of a JSON SDP answer or ICE candidate.
 */
public class Message {
    private String action;
    private String recipientClientId;
    private String senderClientId;
    private String messagePayload;

    public Message(String action, String recipientClientId, String senderClientId, String messagePayload) {
        this.action = action;
        this.recipientClientId = recipientClientId;
        this.senderClientId = senderClientId;
        this.messagePayload = messagePayload;
    }

    public String getAction() {
        return action;
    }

    public String getMessagePayload() {
        return messagePayload;
    }

    /**
     * SDP_ANSWER to recipientClientId with payload {"type":"answer","sdp":...}; a master sends no sender id.
     */
    public static Message createAnswerMessage(SessionDescription sessionDescription, boolean master, String recipientClientId) {
        JSONObject answer = new JSONObject();
        try {
            answer.put("type", "answer");
            answer.put("sdp", sessionDescription.description);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        String payload = new String(Base64.encode(answer.toString().getBytes(),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
        return new Message("SDP_ANSWER", master ? recipientClientId : "", "", payload);
    }
}
