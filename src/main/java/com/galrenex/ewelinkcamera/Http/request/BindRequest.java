/*
 * Builds the POST that adds one device under the given access token, with the device's imei sent
 * as uniqueID in a one-element partnerDevice list and the token sent as Bearer authorization. The
 * host follows the region: "cn" gives cn-apia.vendor-cn.example, and any other value, e.g. "eu",
 * gives eu-apia.vendor-cc.example. AppInfo.isTestServer swaps in a fixed test host.
 */
package com.galrenex.ewelinkcamera.Http.request;

import com.galrenex.ewelinkcamera.Http.BaseRequest;
import com.galrenex.ewelinkcamera.Util.AppInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class BindRequest extends BaseRequest {
    private static final String TAG = "BindRequest";
    private String imei;
    private String name;
    private String region;
    private String at;

    public BindRequest(String imei, String name, String at, String region) {
        this.imei = imei;
        this.name = name;
        this.region = region;
        this.at = at;
    }

    @Override
    public String getUrl() {
        return AppInfo.isTestServer ? "https://test-apia.vendor-cn.example/v2/device/inherit/add-partner-device" : "https://" + region + "-apia.vendor-" + (region.equals("cn") ? "cn" : "cc") + ".example/v2/device/inherit/add-partner-device";
    }

    @Override
    public HashMap<String, Object> getRequestParams() {
        // The body is {"partnerDevice":[{"name","uniqueID"}],"type":17}, and BaseRequest.getParams
        // then adds the default fields to it.
        ArrayList<HashMap<String, Object>> deviceList = new ArrayList<>();
        HashMap<String, Object> deviceParams = new HashMap<>();
        HashMap<String, Object> bodyParams = new HashMap<>();
        deviceParams.put("name", getRequestParamsName(name));
        deviceParams.put("uniqueID", imei);
        deviceList.add(deviceParams);
        bodyParams.put("partnerDevice", deviceList);
        bodyParams.put("type", 17);
        return bodyParams;
    }

    /**
     * The name gets the last four characters of the imei field: imei "862012345678" with name
     * "Cam" gives "Cam 5678", and a null name gives "5678". An imei of four or fewer characters
     * uses "0000".
     */
    public String getRequestParamsName(String name) {
        String str = "0000";
        if (imei.length() > 4)
            str = imei.substring(imei.length() - 4);
        if (name != null)
            return name + " " + str;
        return str;
    }

    @Override
    public HashMap<String, String> getRequestHeader() {
        HashMap<String, String> head = new HashMap<>();
        head.put("Authorization", "Bearer " + at);
        return head;
    }

    @Override
    public int getMethod() {
        return REQUEST_POST;
    }
}
