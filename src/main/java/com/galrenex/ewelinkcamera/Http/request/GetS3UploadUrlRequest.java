/*
 * POST that asks the regional API for an upload URL, signed with the device's own API key rather
 * than a user token. The two public constants supply values for the type field. The host follows
 * the same rule as the other regional requests: "cn" uses vendor-cn, and any other region uses
 * vendor-cc.
 */
package com.galrenex.ewelinkcamera.Http.request;

import com.galrenex.ewelinkcamera.Http.BaseRequest;
import com.galrenex.ewelinkcamera.Util.AppInfo;
import com.galrenex.ewelinkcamera.Util.AuthUtil;

import java.util.HashMap;

public class GetS3UploadUrlRequest extends BaseRequest {

    public static final String SILENT_FEEDBACK = "silent-feedback";

    public static final String USER_FEEDBACK = "user-feedback";

    private static final String TAG = "UserInfoRequest";
    private String type;
    private String region;
    private String deviceid;
    private String deviceApikey;

    public GetS3UploadUrlRequest(String type, String region, String deviceid, String deviceApikey) {
        this.type = type;
        this.region = region;
        this.deviceid = deviceid;
        this.deviceApikey = deviceApikey;
    }

    @Override
    public String getUrl() {
        return AppInfo.isTestServer ? "https://test-apia.vendor-cn.example/v2/d/upload-s3" : "https://" + region + "-apia.vendor-" + (region.equals("cn") ? "cn" : "cc") + ".example/v2/d/upload-s3";
    }

    @Override
    public HashMap<String, Object> getRequestParams() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("from", "camera-app");
        params.put("type", type);
        return params;
    }

    /**
     * HttpUtil asks for headers at send time, so seq holds the current milliseconds at that
     * moment. The signed string is apikey_deviceid_seq; for example, key "k", id "d1" and seq
     * "123" give "k_d1_123", which is passed to encryptWithSHA256. The Content-Type set here
     * replaces the default one with the same value, because request headers are merged last.
     */
    @Override
    public HashMap<String, String> getRequestHeader() {
        HashMap<String, String> headers = new HashMap<>();
        String seq = String.valueOf(System.currentTimeMillis());
        headers.put("X-CK-Deviceid", deviceid);
        headers.put("X-CK-Seq", seq);
        headers.put("Content-Type", "application/json");
        String authStr = deviceApikey + "_" + deviceid + "_" + seq;
        headers.put("Authorization", "Sign " + AuthUtil.getInstance().encryptWithSHA256(authStr));
        return headers;
    }

    @Override
    public int getMethod() {
        return REQUEST_POST;
    }
}
