/*
 * Wraps a Java-WebSocket client for one URL, passes lifecycle events to an optional callback, and
 * pairs replies with requests by their d_seq field. send registers a listener under the request's
 * sequence. Either a reply carrying that sequence or a later triggerTimeOut delivers to the
 * listener once and then removes it. On open, the client asks the manager to reset the URL's retry
 * count. On any close that was not marked as forced, it asks the manager to schedule a reconnect.
 */
package com.galrenex.websocket;

import android.content.Context;

import com.galrenex.websocket.util.JsonUtil;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CKWebSocketClient:
 * websocket client for connection to websocket server
 */
public class CKWebSocketClient extends WebSocketClient {

    private final String TAG = CKWebSocketClient.class.getSimpleName();

    private CKWebSocketCallback callback = null;
    private Context context;
    private String wsUrl = null;
    /**
     * responseMap stores the listener for the response of each request, keyed by sequence
     */
    private Map<Long, CKWsResponse<String>> responseMap = Collections.synchronizedMap(new HashMap<>());

    /**
     * Set by the manager before it closes this client and read on the socket thread in onClose,
     * which is why it is volatile.
     */
    public volatile boolean isForceClose;

    public CKWebSocketClient(URI serverUri, Context context, String wsUrl) {
        super(serverUri);
        this.context = context;
        this.wsUrl = wsUrl;
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        System.out.println(TAG + " onOpen");
        if (callback != null && handshakedata != null) {
            callback.onOpen(context, handshakedata.getHttpStatus(), handshakedata.getHttpStatusMessage());
            // This line is only reached when a callback is set, so a client without a callback
            // never resets its retry count.
            CKWebSocketManager.getInstance(context).clearRetry(wsUrl);
        }
    }

    /**
     * callback onMessage when received new message
     *
     * @param message message received from websocket server
     */
    @Override
    public void onMessage(String message) {
        System.out.println(TAG + " onMessage message: " + message);

        if (callback != null) {
            callback.onMessage(context, message);
        }

        try {
            JSONObject jsonObject = new JSONObject(message);
            // A message without d_seq maps to 0, so a listener registered under sequence 0 would
            // receive it.
            Long sequence = JsonUtil.getLong(jsonObject, "d_seq", 0L);
            CKWsResponse<String> response = responseMap.get(sequence);
            if (response != null) {
                response.onResponse(message);
                responseMap.remove(sequence);
            }
        } catch (Exception e) {
            System.out.println(TAG + " onMessage error: " + e.toString());
        }

    }


    @Override
    public void onClose(int code, String reason, boolean remote) {
        System.out.println(TAG + " onClose:" + isForceClose);

        if (callback != null) {
            callback.onClose(code, reason, remote);
        }
        // Pending listeners are dropped without being called, so a timeout that fires later finds
        // nothing and sends nothing again.
        responseMap.clear();
        if (!isForceClose) {
            CKWebSocketManager.getInstance(context).reconnect(wsUrl);
        }
    }

    @Override
    public void onError(Exception ex) {
        System.out.println(TAG + " onError");
        if (callback != null) {
            callback.onError(ex);
        }
    }

    public void setCallback(CKWebSocketCallback callback) {
        this.callback = callback;
    }

    public CKWebSocketCallback getCallback() {
        return callback;
    }

    public void send(CKWsRequest<String> request, CKWsResponse<String> response) {

        if (request != null) {
            if (response != null) {
                // A later request with the same sequence replaces the earlier listener, which is
                // then never called.
                responseMap.put(request.getSequence(), response);
            }
            this.send(request.getData());
        }
    }

    /**
     * If no reply has arrived, the listener gets {"error":504} and is removed, and the request data
     * is sent again while the socket is open.
     */
    public void triggerTimeOut(CKWsRequest<String> request) {
        if (request != null) {
            CKWsResponse<String> response = responseMap.get(request.getSequence());
            if (response != null) {
                JSONObject json = new JSONObject();
                try {
                    json.put("error", 504);
                    response.onResponse(json.toString());
                    responseMap.remove(request.getSequence());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (isOpen()) this.send(request.getData());
            }
        }

    }
}
