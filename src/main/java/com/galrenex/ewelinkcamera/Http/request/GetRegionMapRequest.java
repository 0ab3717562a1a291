/*
 * GET of the public region list. It takes no region of its own, so the host is chosen from the
 * system language: LOCALE_ZH uses the cn host, and every other language uses the global vendor-cc
 * host. AppInfo.isTestServer overrides both.
 */
package com.galrenex.ewelinkcamera.Http.request;

import com.galrenex.ewelinkcamera.Http.BaseRequest;
import com.galrenex.ewelinkcamera.Util.AppInfo;
import com.galrenex.ewelinkcamera.Util.CountryCodeUtil;

public class GetRegionMapRequest extends BaseRequest {
    private static final String TAG = "GetRegionMapRequest";

    @Override
    public String getUrl() {
        return AppInfo.isTestServer ? "https://test-apia.vendor-cn.example/v2/public/region" :
                CountryCodeUtil.getCurrentSysLanguage().equals(CountryCodeUtil.LOCALE_ZH) ?
                        "https://cn-apia.vendor-cn.example/v2/public/region" :
                        "https://apia.vendor-cc.example/v2/public/region";
    }

    @Override
    public int getMethod() {
        return REQUEST_GET;
    }
}
