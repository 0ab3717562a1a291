/*
 * Describes a device-authenticated POST that renews a webrtc channel identified by arn. The JSON
 * body holds arn and nothing else. getDefaultHeader supplies the device id, a millisecond sequence
 * value and a SHA-256 signature built from the device api key, the device id and that sequence.
 */
package com.galrenex.ewelinkcamera.Http.request;

import com.android.volley.Request;
import com.galrenex.ewelinkcamera.Http.BaseRequest;
import com.galrenex.ewelinkcamera.Util.AppInfo;
import com.galrenex.ewelinkcamera.Util.AuthUtil;

import java.util.HashMap;

public class RenewalChannelInfoRequest extends BaseRequest {

    private String arn;
    private String region;
    private String deviceid;
    private String deviceApikey;

    public RenewalChannelInfoRequest(String arn, String region, String deviceid, String deviceApikey) {
        super();
        this.arn = arn;
        this.region = region;
        this.deviceid = deviceid;
        this.deviceApikey = deviceApikey;
    }

    @Override
    public String getUrl() {
        if (AppInfo.isTestServer) {
            return "https://test-apia.galrenex.cn/v2/d/webrtc/renewal-channel";
        }
        // The host suffix is .cn only for region "cn". Every other region, e.g. "as", uses as-apia
        // under .cc.
        return "https://" + region + "-apia.galrenex." + (region.equals("cn") ? "cn" : "cc")  + "/v2/d/webrtc/renewal-channel";
    }

    @Override
    public HashMap<String, Object> getRequestParams() {
        HashMap<String, Object> requestParams = new HashMap<>();
        requestParams.put("arn", arn);
        return requestParams;
    }

    @Override
    public HashMap<String, String> getDefaultHeader() {
        // Signed with SHA256 of "apikey_deviceid_seq"
        HashMap<String, String> defaultHeader = new HashMap<>();
        // seq is taken fresh on each call, so every call produces a new signature. The same seq
        // goes into X-CK-Seq and into the signed string: api key k, device id d and seq 123 give
        // k_d_123.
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
        return Request.Method.POST;
    }
}
