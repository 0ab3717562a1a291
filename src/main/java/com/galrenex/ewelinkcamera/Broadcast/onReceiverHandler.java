/*
 * Single-method callback that receives each JSON message BatteryBroadcast produces.
 */
package com.galrenex.ewelinkcamera.Broadcast;

import org.json.JSONObject;

public interface onReceiverHandler {
    void handler(JSONObject msg);
}
