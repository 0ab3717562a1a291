/*
 * Signed password login for an email or phone account against the regional user endpoint, with the
 * result returned through LoginResponse. getRequestHeader builds its signature from getParams.
 * Because that returns the cached map the body is also built from, the signed ts and nonce are the
 * ones sent in the body.
 */
package com.galrenex.ewelinkcamera.Http.request;

import com.galrenex.ewelinkcamera.Http.BaseRequest;
import com.galrenex.ewelinkcamera.Http.BaseResponse;
import com.galrenex.ewelinkcamera.Http.response.LoginResponse;
import com.galrenex.ewelinkcamera.Util.AppInfo;
import com.galrenex.ewelinkcamera.Util.AuthUtil;
import com.galrenex.ewelinkcamera.Util.CountryCodeUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class LoginRequest extends BaseRequest {
    private static final String TAG = "LoginRequest";
    private String account;
    private String region;
    private String password;

    private String prefix;

    public LoginRequest(String account, String pwd, String region, String country_prefix) {
        this.account = account;
        this.region = region;
        this.password = pwd;
        this.prefix = country_prefix;
    }

    @Override
    public LoginResponse createResponse(BaseResponse.CallBack callBack) {
        return new LoginResponse(callBack);
    }

    @Override
    public String getUrl() {
        return AppInfo.isTestServer ? "https://test-apia.vendor-cn.example/v2/user/login" : "https://" + region + "-apia.vendor-" + (region.equals("cn") ? "cn" : "cc") + ".example/v2/user/login";
    }

    @Override
    public HashMap<String, Object> getRequestParams() {
        HashMap<String, Object> params = new HashMap<>();
        // Any account containing "@" is sent as email; everything else, including an empty string,
        // goes as phoneNumber, and a null account throws.
        if (account.contains("@")) {
            params.put("email", account);
        } else {
            params.put("phoneNumber", account);
        }
        params.put("password", password);
        // Only LOCALE_EN yields "en"; every other system language, not only Chinese, sends "cn".
        params.put("lang", CountryCodeUtil.getCurrentSysLanguage().equals(CountryCodeUtil.LOCALE_EN) ? "en" : "cn");
        params.put("countryCode", prefix);
        return params;
    }

    // 签名取自完整的请求参数
    @Override
    public HashMap<String, String> getRequestHeader() {
        // The JSON of the full merged map is passed to encryptWithBase64, and the result is sent
        // as "Sign <value>".
        HashMap<String, String> header = new HashMap<>();
        HashMap<String, Object> params = getParams();
        JSONObject json = new JSONObject(params);
        String authStr = "Sign " + AuthUtil.getInstance().encryptWithBase64(json.toString());
        header.put("Authorization", authStr);
        return header;
    }

    @Override
    public HashMap<String, Object> getDefaultParams() {

        return super.getDefaultParams();
    }

    @Override
    public int getMethod() {
        return REQUEST_POST;
    }

    @Override
    public int getTimeOut() {
        // This is 5 * 1000 = 5 s, against the base class's 60 s.
        return 5*1000;
    }
}
