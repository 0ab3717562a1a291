/*
 * Builds a device reply carrying error 403 together with the user's apikey, the device id and the
 * sequence of the request being answered. A JSONException is caught and printed, and the object is
 * returned with whatever fields were already set.
 */
package com.galrenex.ewelinkcamera.activity.viewer;

import com.galrenex.ewelinkcamera.Model.IDevice;
import com.galrenex.ewelinkcamera.Model.User;

import org.json.JSONException;
import org.json.JSONObject;

public class JSonHelper {
    public  static  JSONObject respondWhenNotGrantNoDisturb(long sequence, User _user, IDevice _device){
        JSONObject json = new JSONObject();
        try {
            json.put("error",403);
            json.put("userAgent", "device");
            json.put("apikey", _user.getApikey());
            json.put("deviceid", _device.getDeviceid());
            json.put("sequence",sequence);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
