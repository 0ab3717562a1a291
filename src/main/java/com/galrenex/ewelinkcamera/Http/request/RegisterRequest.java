/*
 * Builds a signed POST that registers a user by email or phone number, sending the password,
 * verification code and country code. getRequestParams fills the body fields. getRequestHeader
 * signs the JSON text of getParams() into an Authorization header. The reply is handled by a
 * LoginResponse wrapping the caller's callback, and the timeout is 5000 ms.
 */
package com.galrenex.ewelinkcamera.Http.request;

import com.android.volley.Request;
import com.galrenex.ewelinkcamera.Http.BaseRequest;
import com.galrenex.ewelinkcamera.Http.BaseResponse;
import com.galrenex.ewelinkcamera.Http.response.LoginResponse;
import com.galrenex.ewelinkcamera.Util.AppInfo;
import com.galrenex.ewelinkcamera.Util.AuthUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class RegisterRequest extends BaseRequest {
    private static final String TAG = "LoginRequest";
    private String region, account, password, prefix, verifyCode;

    public RegisterRequest(String account, String password, String region, String country_prefix, String verifyCode) {
        this.account = account;
        this.region = region;
        this.password = password;
        this.prefix = country_prefix;
        this.verifyCode = verifyCode;
    }

    @Override
    public LoginResponse createResponse(BaseResponse.CallBack callBack) {
        return new LoginResponse(callBack);
    }

    @Override
    public String getUrl() {

        if (AppInfo.isTestServer) {
            return "https://test-apia.galrenex.cn/v2/user/register";
        }
        // When the test flag is off, region picks the host: "cn" ends in .cn, and any other
        // region, e.g. "us", becomes us-apia under .cc. A null region would fail at equals.
        return "https://" + region + "-apia.galrenex." + (region.equals("cn") ? "cn" : "cc")  + "/v2/user/register";
    }

    @Override
    public HashMap<String, Object> getRequestParams() {
        HashMap<String, Object> requestParams = new HashMap<>();
        if (account.contains("@")) {
            requestParams.put("email", account);
        } else {
            requestParams.put("phoneNumber", account);
        }

        requestParams.put("password", password);
        requestParams.put("verificationCode", verifyCode);
        requestParams.put("countryCode", prefix);

        return requestParams;
    }

    @Override
    public HashMap<String, String> getRequestHeader() {
        HashMap<String, String> header = new HashMap<>();
        // The signature is computed from the JSON string of the map getParams() returns at this
        // moment. Changing what that map holds changes the Authorization value too.
        HashMap<String, Object> hashMap = getParams();
        JSONObject jsonObject = new JSONObject(hashMap);
        String authorization = AuthUtil.getInstance().encryptWithBase64(jsonObject.toString());
        header.put("Authorization", "Sign " + authorization);
        return header;
    }

    @Override
    public HashMap<String, Object> getDefaultParams() {
        // Only delegates to BaseRequest; the behavior is the same as not overriding.
        return super.getDefaultParams();
    }

    @Override
    public int getMethod() {
        return Request.Method.POST;
    }

    @Override
    public int getTimeOut() {
        return 5000;
    }
}
