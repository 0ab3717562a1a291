/*
 * GET on a region's dispatch endpoint: "cn" maps to cn-dispa.vendor-cn.example, and any other
 * region, such as "us", maps to us-dispa.vendor-cc.example. The test flag overrides both, and when
 * the flag is off a null region throws in getUrl.
 */
package com.galrenex.ewelinkcamera.Http.request;

import com.galrenex.ewelinkcamera.Http.BaseRequest;
import com.galrenex.ewelinkcamera.Util.AppInfo;

public class DispWsUrlRequest extends BaseRequest {
    private static final String TAG = "DispWsUrlRequest";
    private String region;

    public DispWsUrlRequest(String region) {
        this.region = region;
    }

    @Override
    public String getUrl() {
        return AppInfo.isTestServer ? "https://test-dispa.vendor-cn.example/dispatch/app" : "https://" + region + "-dispa.vendor-" + (region.equals("cn") ? "cn" : "cc") + ".example/dispatch/app";
    }

    @Override
    public int getMethod() {
        return REQUEST_GET;
    }
}
