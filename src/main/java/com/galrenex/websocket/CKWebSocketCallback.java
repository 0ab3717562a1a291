/*
 * Receives the connection lifecycle events and raw text messages of a socket client; onOpen and
 * onMessage also get the client's Context.
 */
package com.galrenex.websocket;

import android.content.Context;

public interface CKWebSocketCallback {


    void onOpen(Context context, short httpStatus, String httpStatusMessage);


    void onMessage(Context context, String message);


    void onError(Exception e);


    void onClose(int code, String reason, boolean remote);
}
