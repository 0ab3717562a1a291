/*
 * Single-method listener that receives the reply text for one request.
 */
package com.galrenex.websocket;

public interface CKWsResponse<T> {
    void onResponse(T responseData);
}
