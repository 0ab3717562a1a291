/*
 * Describes a device-authenticated PUT that sets one device setting, overheatNotify, to the given
 * int. The body nests the value under settings. getDefaultHeader adds the device id, a millisecond
 * seq and a SHA-256 signature of api key, device id and seq.
 */
package com.galrenex.ewelinkcamera.Http.request;

import com.android.volley.Request;
import com.galrenex.ewelinkcamera.Http.BaseRequest;
import com.galrenex.ewelinkcamera.Util.AppInfo;
import com.galrenex.ewelinkcamera.Util.AuthUtil;

import java.util.HashMap;

public class UpdateSettingsRequest extends BaseRequest {

    /**
     * Sent unchanged as overheatNotify, with no range check in this class.
     */
    private int state;

    private String region;
    private String deviceid;
    private String deviceApikey;

    public UpdateSettingsRequest(int state, String region, String deviceid, String deviceApikey) {
        super();
        this.state = state;

        this.region = region;
        this.deviceid = deviceid;
        this.deviceApikey = deviceApikey;
    }


    @Override
    public String getUrl() {

        if (AppInfo.isTestServer) {
            return "https://test-apia.galrenex.cn/v2/d/settings";
        }

        // Region "cn" keeps the .cn host, and any other region, e.g. "us", uses us-apia under .cc.
        return "https://" + region + "-apia.galrenex." + (region.equals("cn") ? "cn" : "cc") + "/v2/d/settings";
    }

    @Override
    public HashMap<String, Object> getRequestParams() {
        HashMap<String, Object> params = new HashMap<>();
        // With state 1 the body becomes {"settings":{"overheatNotify":1}}, an object nested inside
        // the top-level map.
        HashMap<String, Object> settings = new HashMap<>();
        settings.put("overheatNotify", state);
        params.put("settings", settings);
        return params;
    }

    @Override
    public HashMap<String, String> getDefaultHeader() {
        // Signed with SHA256 of "apikey_deviceid_seq"
        HashMap<String, String> defaultHeader = new HashMap<>();
        // Because seq is read anew per call, repeated calls give different X-CK-Seq values and
        // signatures. Api key k, device id d and seq 9 sign k_d_9.
        String seq = String.valueOf(System.currentTimeMillis());
        defaultHeader.put("X-CK-Deviceid", deviceid);
        defaultHeader.put("X-CK-Seq", seq);
        defaultHeader.put("Content-Type", "application/json");
        String unsignedStr = deviceApikey + "_" + deviceid + "_" + seq;
        defaultHeader.put("Authorization", "Sign " + AuthUtil.getInstance().encryptWithSHA256(unsignedStr));
        return defaultHeader;
    }

    @Override
    public int getMethod() {
        return Request.Method.PUT;
    }
}
