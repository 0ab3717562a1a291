/*
 * Builds a signed POST that resets an account password, sending the email or phone number together
 * with the new password and a verification code. getRequestParams builds the body, and
 * getRequestHeader signs the JSON of getParams() as the Authorization header. The reply goes to a
 * LoginResponse around the caller's callback, with a 5000 ms timeout.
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

public class ResetPasswordRequest extends BaseRequest {
    private static final String TAG = "LoginRequest";
    private String region, account, password, verifyCode;

    public ResetPasswordRequest(String account, String password, String region, String verifyCode) {
        this.account = account;
        this.region = region;
        this.password = password;
        this.verifyCode = verifyCode;
    }

    @Override
    public LoginResponse createResponse(BaseResponse.CallBack callBack) {
        return new LoginResponse(callBack);
    }

    @Override
    public String getUrl() {

        if (AppInfo.isTestServer) {
            return "https://test-apia.galrenex.cn/v2/user/reset-pwd";
        }
        // Outside the test server, region "cn" maps to the .cn host and anything else, e.g. "eu",
        // maps to eu-apia under .cc. region must not be null.
        return "https://" + region + "-apia.galrenex." + (region.equals("cn") ? "cn" : "cc")  + "/v2/user/reset-pwd";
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

        return requestParams;
    }

    @Override
    public HashMap<String, String> getRequestHeader() {
        HashMap<String, String> header = new HashMap<>();
        // The Authorization value comes from the JSON string of getParams() at call time. Any
        // change to the parameters therefore alters the signature.
        HashMap<String, Object> hashMap = getParams();
        JSONObject jsonObject = new JSONObject(hashMap);
        String authorization = AuthUtil.getInstance().encryptWithBase64(jsonObject.toString());
        header.put("Authorization", "Sign " + authorization);
        return header;
    }

    @Override
    public HashMap<String, Object> getDefaultParams() {
        // Plain delegation to BaseRequest with no added parameters.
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
