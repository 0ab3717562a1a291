/*
 * Builds a signed POST that requests a verification code for an email address or phone number,
 * with an int type sent alongside. getRequestParams builds and logs the body. getRequestHeader
 * signs the JSON of getParams() into the Authorization header. Replies go to a LoginResponse
 * around the caller's callback, and the timeout is 5000 ms.
 */
package com.galrenex.ewelinkcamera.Http.request;

import com.android.volley.Request;
import com.galrenex.ewelinkcamera.Http.BaseRequest;
import com.galrenex.ewelinkcamera.Http.BaseResponse;
import com.galrenex.ewelinkcamera.Http.response.LoginResponse;
import com.galrenex.ewelinkcamera.Log.LogUtil;
import com.galrenex.ewelinkcamera.Util.AppInfo;
import com.galrenex.ewelinkcamera.Util.AuthUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class VerificationCodeRequest extends BaseRequest {
    private static final String TAG = "LoginRequest";
    private String region, account;
    private int type;

    public VerificationCodeRequest(String account, String region, int type) {
        this.account = account;
        this.region = region;
        this.type = type;
    }

    @Override
    public LoginResponse createResponse(BaseResponse.CallBack callBack) {
        return new LoginResponse(callBack);
    }

    @Override
    public String getUrl() {

        if (AppInfo.isTestServer) {
            return "https://test-apia.galrenex.cn/v2/user/verification-code";
        }

        // Region "cn" gives the .cn host, and any other region, e.g. "us", gives us-apia under
        // .cc. A null region fails at equals.
        return "https://" + region + "-apia.galrenex." + (region.equals("cn") ? "cn" : "cc")  + "/v2/user/verification-code";
    }

    @Override
    public HashMap<String, Object> getRequestParams() {
        HashMap<String, Object> requestParams = new HashMap<>();
        if (account.contains("@")) {
            requestParams.put("email", account);
        } else {
            requestParams.put("phoneNumber", account);
        }

        // type is sent as the given int with no check of its value here.
        requestParams.put("type", type);

        // This log line includes the whole map, account included.
        LogUtil.i(TAG, "getRequestParams requestParams:" + requestParams);
        return requestParams;
    }

    @Override
    public HashMap<String, String> getRequestHeader() {
        HashMap<String, String> header = new HashMap<>();
        // The header is derived from the JSON text of getParams() when this runs, so it tracks any
        // change in the parameters.
        HashMap<String, Object> hashMap = getParams();
        JSONObject jsonObject = new JSONObject(hashMap);
        String authorization = AuthUtil.getInstance().encryptWithBase64(jsonObject.toString());
        header.put("Authorization", "Sign " + authorization);
        return header;
    }

    @Override
    public HashMap<String, Object> getDefaultParams() {
        // Only forwards to BaseRequest without changes.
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
