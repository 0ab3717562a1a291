/*
 * GET for the camera setup-guide JSON from the app CMS, with the locale appended unencoded to the
 * query. The test flag picks the appcms-test host over the production one, and the request adds no
 * headers or fields of its own.
 */
package com.galrenex.ewelinkcamera.Http.request;

import com.galrenex.ewelinkcamera.Http.BaseRequest;
import com.galrenex.ewelinkcamera.Util.AppInfo;

public class CMSCameraGuideRequest extends BaseRequest {

    String mLocale;

    public CMSCameraGuideRequest(String locale) {
        mLocale = locale;
    }

    @Override
    public String getUrl() {
        return AppInfo.isTestServer ? "https://appcms-test.vendor-cn.example/appcms-service/v2/camera-guide.json?project=camera-app&locale=" +
                mLocale : "https://appcms.vendor-cn.example/appcms-service/v2/camera-guide.json?project=camera-app&locale=" + mLocale;
    }

    @Override
    public int getMethod() {
        return REQUEST_GET;
    }
}
