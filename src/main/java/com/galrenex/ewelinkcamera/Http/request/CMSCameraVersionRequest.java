/*
 * GET for the latest camera-app version JSON from the app CMS, with platform fixed to android and
 * the locale appended unencoded to the query. AppInfo.isTestServer switches the host, and the
 * request adds no fields of its own.
 */
package com.galrenex.ewelinkcamera.Http.request;

import com.galrenex.ewelinkcamera.Http.BaseRequest;
import com.galrenex.ewelinkcamera.Util.AppInfo;

public class CMSCameraVersionRequest extends BaseRequest {

    String mLocale;

    public CMSCameraVersionRequest(String mLocale) {
        this.mLocale = mLocale;
    }

    @Override
    public String getUrl() {
        return AppInfo.isTestServer ? "https://appcms-test.vendor-cn.example/appcms-service/v2/latest-version.json?project=camera-app&platform=android&locale=" +
                mLocale : "https://appcms.vendor-cn.example/appcms-service/v2/latest-version.json?project=camera-app&platform=android&locale=" + mLocale;
    }

    @Override
    public int getMethod() {
        return REQUEST_GET;
    }
}
