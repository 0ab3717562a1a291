/*
 * Describes a device-authenticated GET for the user information tied to a device, with no request
 * body. The device id, a millisecond seq and a SHA-256 signature over api key, device id and seq
 * are returned from getRequestHeader.
 */
package com.galrenex.ewelinkcamera.Http.request;

import com.android.volley.Request;
import com.galrenex.ewelinkcamera.Http.BaseRequest;
import com.galrenex.ewelinkcamera.Util.AppInfo;
import com.galrenex.ewelinkcamera.Util.AuthUtil;

import java.util.HashMap;

public class UserInfoRequest extends BaseRequest {
    private static final String TAG = "UserInfoRequest";

    private String region;
    private String deviceid;
    private String deviceApikey;

    public UserInfoRequest(String region, String deviceid, String deviceApikey) {
        super();
        this.region = region;
        this.deviceid = deviceid;
        this.deviceApikey = deviceApikey;
    }

    @Override
    public String getUrl() {

        if (AppInfo.isTestServer) {
            return "https://test-apia.galrenex.cn/v2/d/user";
        }

        // For region "cn" the host ends in .cn, and for any other, e.g. "eu", it is eu-apia under
        // .cc.
        return "https://" + region + "-apia.galrenex." + (region.equals("cn") ? "cn" : "cc")  + "/v2/d/user";
    }

    /**
     * Unlike RenewalChannelInfoRequest, RequestChannelInfoRequest and UpdateSettingsRequest, the
     * device signature here is returned from getRequestHeader instead of getDefaultHeader.
     */
    @Override
    public HashMap<String, String> getRequestHeader() {
        // Signed with SHA256 of "apikey_deviceid_seq"
        HashMap<String, String> defaultHeader = new HashMap<>();
        // seq is fresh per call and appears in both X-CK-Seq and the signed string, e.g. k_d_77
        // for api key k, device id d and seq 77.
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
        return Request.Method.GET;
    }
}
