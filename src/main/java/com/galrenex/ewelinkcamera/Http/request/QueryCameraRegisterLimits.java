/*
 * Describes a GET to the p2pcamera allow endpoint for one imei, authorized by the access token
 * sent as a Bearer Authorization header. BaseRequest carries out the actual sending.
 */
package com.galrenex.ewelinkcamera.Http.request;

import com.android.volley.Request;
import com.galrenex.ewelinkcamera.Http.BaseRequest;
import com.galrenex.ewelinkcamera.Util.AppInfo;

import java.util.HashMap;

public class QueryCameraRegisterLimits extends BaseRequest {
    private static final String TAG = "QueryCameraRegisterLimits";

    private String region, imei;
    private String at;

    public QueryCameraRegisterLimits(String imei, String region, String at) {
        this.region = region;
        this.imei = imei;
        this.at = at;
    }

    @Override
    public String getUrl() {
        if (AppInfo.isTestServer) {
            return "https://test-apia.galrenex.cn/v2/device/p2pcamera/allow?imei=" + imei;
        }
        // The host follows region: "cn" selects cn-apia under .cn, and any other value, e.g. "eu",
        // gives eu-apia under .cc. region must be non-null when the test flag is off. imei is
        // appended to the query without URL encoding.
        return "https://" + region + "-apia.galrenex." + (region.equals("cn") ? "cn" : "cc")  + "/v2/device/p2pcamera/allow?imei=" + imei;
    }

    @Override
    public HashMap<String, String> getRequestHeader() {
        HashMap<String, String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + at);
        return header;
    }

    @Override
    public int getMethod() {
        return Request.Method.GET;
    }
}
