/*
 * Builds org.json payloads for device update messages. commonJson wraps a params object in an
 * envelope that carries the action, apikey, deviceid and a millisecond d_seq. The other methods
 * and the nested static factories each build a small params object meant to go inside that
 * envelope. The params builders catch JSONException, print it and return null instead of throwing,
 * while commonJson returns whatever it had filled in before a failure. rotate, speakerOn and flip
 * are instance methods; the nested factories are static.
 */
package com.galrenex.ewelinkcamera.ws;

import com.galrenex.ewelinkcamera.Model.IDevice;
import com.galrenex.ewelinkcamera.Model.User;

import org.json.JSONException;
import org.json.JSONObject;

public class WSParamsJsonFactory {
    public static JSONObject commonJson(JSONObject params, IDevice iDevice, User user) {
        JSONObject common = new JSONObject();
        try {
            common.put("action", "update");
            common.put("userAgent", "device");
            common.put("apikey", user.getApikey());
            common.put("deviceid", iDevice.getDeviceid());
            // d_seq is the current time in milliseconds, and it is the key the socket client reads
            // from incoming messages to find a waiting listener; two envelopes built within the
            // same millisecond get the same value.
            common.put("d_seq", System.currentTimeMillis());
            // JSONObject.put with a null value removes the key, so a null params object from a
            // failed builder leaves the envelope without a params field.
            common.put("params", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return common;
    }


    public JSONObject rotate() {
        JSONObject params = new JSONObject();
        try {
            params.put("rotate", 1);
            return params;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public JSONObject speakerOn(boolean on) {
        JSONObject params = new JSONObject();
        try {
            params.put("speakOn", on);
            return params;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public JSONObject flip() {
        JSONObject params = new JSONObject();
        try {
            params.put("screenFlip", 1);
            return params;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static class CameraWsJsonFactory {
        public static JSONObject createFlashLightJson(boolean flashLight) {
            JSONObject object = new JSONObject();
            try {
                // The torch state is sent as 1 or 0, unlike speakOn, which is sent as a boolean.
                object.put("torch", flashLight ? 1 : 0);
                return object;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    public static class MotionWsJSonFactory {
        public static JSONObject createMotionSwitchJson(int motionSwitchOn) {
            JSONObject object = new JSONObject();
            try {
                object.put("motion_detect", motionSwitchOn);
                return object;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        public static JSONObject createMotionEventJson(Long currentTimeMillis) {
            JSONObject object = new JSONObject();
            try {
                object.put("event", "motionDetection");
                // The time is sent as a decimal string, and a null argument produces the text
                // "null".
                object.put("time", "" + currentTimeMillis);
                object.put("ASYNC", 1);
                return object;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    public static class PtzJSonFactory {
        public static JSONObject createShowPtzJson(int showPtz) {
            JSONObject object = new JSONObject();
            try {
                object.put("showPtz", showPtz);
                return object;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    public static class BatteryWsJsonFactory {

    }
}
