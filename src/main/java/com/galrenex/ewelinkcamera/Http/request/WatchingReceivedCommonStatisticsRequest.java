/*
 * Describes a signed POST that reports a watchingReceived event for a device to the
 * common-statistics endpoint. The body mirrors the watch-time report without a duration field. The
 * Authorization header signs the JSON of getParams().
 */
package com.galrenex.ewelinkcamera.Http.request;

import com.android.volley.Request;
import com.galrenex.ewelinkcamera.Http.BaseRequest;
import com.galrenex.ewelinkcamera.Util.AppInfo;
import com.galrenex.ewelinkcamera.Util.AuthUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class WatchingReceivedCommonStatisticsRequest extends BaseRequest {
    private static final String TAG = "WatchingReceivedCommonStatisticsRequest";

    private final String from;

    private String region;
    private String deviceid;

    /**
     * @param from       {@link WatchTimeCommonStatisticsRequest.FROM}
     */
    public WatchingReceivedCommonStatisticsRequest(String region, String deviceid, String from) {
        super();
        this.region = region;
        this.deviceid = deviceid;
        this.from = from;
    }

    @Override
    public String getUrl() {

        if (AppInfo.isTestServer) {
            return "https://test-apia.galrenex.cn/v2/utils/common-statistics";
        }

        // Region "cn" selects the .cn host, and any other region, e.g. "us", selects us-apia under
        // .cc.
        return "https://" + region + "-apia.galrenex." + (region.equals("cn") ? "cn" : "cc")  + "/v2/utils/common-statistics";
    }

    @Override
    public HashMap<String, Object> getRequestParams() {
        HashMap<String, Object> requestParams = new HashMap<>();
        requestParams.put("category", "cameraApp");

        HashMap<String, Object> data = new HashMap<>();
        // With from "web" and deviceid "d", the body is
        // {"category":"cameraApp","data":{"type":"watchingReceived","from":"web","deviceid":"d"}}.
        data.put("type", "watchingReceived");
        data.put("from", from);
        data.put("deviceid", deviceid);

        requestParams.put("data", data);
        return requestParams;
    }

    @Override
    public HashMap<String, String> getRequestHeader() {
        HashMap<String, String> header = new HashMap<>();
        // The Authorization value is derived from the JSON of getParams() at this call, so it
        // follows any change to the parameters.
        HashMap<String, Object> hashMap = getParams();
        JSONObject jsonObject = new JSONObject(hashMap);
        String authorization = AuthUtil.getInstance().encryptWithBase64(jsonObject.toString());
        header.put("Authorization", "Sign " + authorization);
        return header;
    }

    @Override
    public int getMethod() {
        return Request.Method.POST;
    }
}
