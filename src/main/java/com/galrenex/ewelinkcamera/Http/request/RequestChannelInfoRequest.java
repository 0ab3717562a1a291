/*
 * Describes a device-authenticated GET for webrtc channel information, with the channel source
 * passed as the from query parameter. There is no body. Authentication rides only on the headers
 * from getDefaultHeader: device id, a millisecond seq and a SHA-256 signature over api key, device
 * id and seq.
 */
package com.galrenex.ewelinkcamera.Http.request;

import com.android.volley.Request;
import com.galrenex.ewelinkcamera.Http.BaseRequest;
import com.galrenex.ewelinkcamera.Util.AppInfo;
import com.galrenex.ewelinkcamera.Util.AuthUtil;

import java.util.HashMap;

public class RequestChannelInfoRequest extends BaseRequest {
    private static final String TAG = "RequestChannelInfo";

    private String channelFrom;
    private String region;
    private String deviceid;
    private String deviceApikey;

    public RequestChannelInfoRequest(String channelFrom, String region, String deviceid, String deviceApikey) {
        super();
        this.channelFrom = channelFrom;
        this.region = region;
        this.deviceid = deviceid;
        this.deviceApikey = deviceApikey;
    }

    @Override
    public String getUrl() {

        if (AppInfo.isTestServer) {
            return "https://test-apia.galrenex.cn/v2/d/webrtc/channel?from=" + channelFrom;
        }

        // channelFrom is concatenated into the query unencoded. The host ends in .cn for region
        // "cn" and in .cc for any other region.
        return "https://" + region + "-apia.galrenex." + (region.equals("cn") ? "cn" : "cc")  + "/v2/d/webrtc/channel?from=" + channelFrom;
    }

    @Override
    public HashMap<String, String> getDefaultHeader() {
        // Signed with SHA256 of "apikey_deviceid_seq"
        HashMap<String, String> defaultHeader = new HashMap<>();
        // A new timestamp on every call keeps X-CK-Seq and the signed string in step. For example,
        // api key k, device id d and seq 55 sign the text k_d_55.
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
