/*
 * GET for the user-agreement JSON from the app CMS, with the locale appended unencoded to the
 * query string. The test flag chooses between the appcms-test and appcms hosts, and the request
 * adds no headers or fields of its own.
 */
package com.galrenex.ewelinkcamera.Http.request;

import com.galrenex.ewelinkcamera.Http.BaseRequest;
import com.galrenex.ewelinkcamera.Util.AppInfo;

public class CMSUserAgreementRequest extends BaseRequest {
    String mLocale;

    public CMSUserAgreementRequest(String mLocale) {
        this.mLocale = mLocale;
    }

    @Override
    public String getUrl() {
        return AppInfo.isTestServer ? "https://appcms-test.vendor-cn.example/appcms-service/v2/user-agreement.json?project=camera-app&locale=" +
                mLocale : "https://appcms.vendor-cn.example/appcms-service/v2/user-agreement.json?project=camera-app&locale=" + mLocale;
    }

    @Override
    public int getMethod() {
        return REQUEST_GET;
    }
}
