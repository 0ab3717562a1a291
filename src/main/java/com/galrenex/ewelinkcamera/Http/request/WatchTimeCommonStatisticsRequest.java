/*
 * Describes a signed POST that reports one watch-time statistic for a device to the
 * common-statistics endpoint. getRequestParams builds a body with category cameraApp and a nested
 * data map. getRequestHeader signs the JSON of getParams() into the Authorization header. The
 * nested FROM enum turns a source string into a constant.
 */
package com.galrenex.ewelinkcamera.Http.request;

import com.android.volley.Request;
import com.galrenex.ewelinkcamera.Http.BaseRequest;
import com.galrenex.ewelinkcamera.Util.AppInfo;
import com.galrenex.ewelinkcamera.Util.AuthUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class WatchTimeCommonStatisticsRequest extends BaseRequest {
    private static final String TAG = "CommonStatisticsRequest";

    /**
     * Sent as a long under data.watchTime, with no unit conversion here.
     */
    private long mWatchTime;
    /**
     * The raw source string sent in data.from; this class never passes it through FROM.
     */
    private final String from;

    private String region;
    private String deviceid;

    /**
     * @param from       {@link FROM}
     */
    public WatchTimeCommonStatisticsRequest(long watchTime, String region, String deviceid, String from) {
        super();
        mWatchTime = watchTime;
        this.region = region;
        this.deviceid = deviceid;
        this.from = from;
    }

    @Override
    public String getUrl() {

        if (AppInfo.isTestServer) {
            return "https://test-apia.galrenex.cn/v2/utils/common-statistics";
        }

        // The host is .cn for region "cn" and the .cc host for any other region, e.g. eu-apia for
        // "eu".
        return "https://" + region + "-apia.galrenex." + (region.equals("cn") ? "cn" : "cc")  + "/v2/utils/common-statistics";
    }

    @Override
    public HashMap<String, Object> getRequestParams() {
        // With watchTime 30, from "web" and deviceid "d", the body is
        // {"category":"cameraApp","data":{"type":"watchTime","from":"web","deviceid":"d","watchTime":30}}.
        HashMap<String, Object> requestParams = new HashMap<>();
        requestParams.put("category", "cameraApp");

        HashMap<String, Object> data = new HashMap<>();
        data.put("type", "watchTime");
        data.put("from", from);
        data.put("deviceid", deviceid);
        data.put("watchTime", mWatchTime);

        requestParams.put("data", data);
        return requestParams;
    }

    @Override
    public HashMap<String, String> getRequestHeader() {
        HashMap<String, String> header = new HashMap<>();
        // The signature is computed over the JSON of getParams() at call time, so editing the data
        // map changes the Authorization value.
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

    public enum FROM {
        WEB, NEST, ALEXA, RN_EWENLINK, UNKONWN;

        /**
         * Matching is exact and case-sensitive against four literals. An unmatched string such as
         * "Web" yields UNKONWN, and a null argument throws NullPointerException from the string
         * switch.
         */
        public static FROM of(String from) {
            FROM result = UNKONWN;

            switch (from) {
                case "web":
                    result = WEB;
                    break;
                case "google":
                    result = NEST;
                    break;
                case "alexa":
                    result = ALEXA;
                    break;
                case "ewelinkApp":
                    result = RN_EWENLINK;
                    break;
            }
            return result;
        }

        /**
         * The key name "from", the same key under which the source string is placed in the data
         * map.
         */
        public static final String KEY = "from";
    }
}
