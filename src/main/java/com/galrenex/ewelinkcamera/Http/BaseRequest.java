/*
 * Base for every HTTP call: subclasses override the URL, method, extra headers and extra body
 * fields, and HttpUtil reads the merged results through getParams and getHttpHeader. Defaults come
 * first and request values are merged over them, so a subclass key replaces a default key of the
 * same name. The nonce and the default-parameter map are created lazily on first use and then
 * reused for the lifetime of the request object.
 */
package com.galrenex.ewelinkcamera.Http;

import com.galrenex.ewelinkcamera.Util.AppInfo;

import java.util.HashMap;
import java.util.Random;

public class BaseRequest {

    private static final String TAG = "BaseRequest";

    /**
     * These values match Volley's Request.Method constants (GET 0, POST 1, PUT 2, DELETE 3),
     * because HttpUtil passes getMethod straight to the Volley request.
     */
    public static final int REQUEST_GET = 0;
    public static final int REQUEST_POST = 1;
    public static final int REQUEST_PUT = 2;
    public static final int REQUEST_DELETE = 3;

    public static final boolean IS_TEST = false;
    private HashMap<String, Object> mDefaultParams;

    private String mNonce;

    public String getUrl() {
        return "";
    }
    public int getMethod() {
        return REQUEST_GET;
    }

    public HashMap<String, String> getRequestHeader() {
        return new HashMap<>();
    }

    public HashMap<String, Object> getRequestParams() {
        return new HashMap<>();
    }

    public BaseResponse createResponse(BaseResponse.CallBack callBack) {
        return new BaseResponse(callBack);
    }

    public int getTimeOut() {
        return 60*1000;
    }

    //header中默认的请求数据
    public HashMap<String, String> getDefaultHeader() {
        // A new map is built on each call, but getNonce returns the cached value, so this header's
        // nonce equals the "nonce" body field.
        HashMap<String, String> header = new HashMap<>();
        header.put("X-CK-Appid", AppInfo.getAppID());
        header.put("X-CK-Nonce", getNonce());
        header.put("Content-Type", "application/json");
        return header;
    }

    //query中默认的请求数据
    public HashMap<String, Object> getDefaultParams() {
        // The map is built only once, so ts keeps the seconds value from the first call for as
        // long as this object lives.
        if (mDefaultParams == null) {
            mDefaultParams = new HashMap<>();
            mDefaultParams.put("version", "1.3.9");
            mDefaultParams.put("ts", System.currentTimeMillis() / 1000);
            mDefaultParams.put("nonce", getNonce());
            mDefaultParams.put("appid", AppInfo.getAppID());
        }
        return mDefaultParams;
    }

    /**
     * putAll writes into the cached default map itself, so repeated calls return the same map
     * object with the request fields already in it.
     */
    public HashMap<String, Object> getParams() {
        HashMap<String, Object> params = getDefaultParams();
        params.putAll(getRequestParams());
        return params;
    }

    public HashMap<String, String> getHttpHeader() {
        HashMap<String, String> httpHeader = getDefaultHeader();
        httpHeader.putAll(getRequestHeader());
        return httpHeader;
    }

    /**
     * Eight characters drawn from the 36 lowercase letters and digits, made on first use and then
     * kept.
     */
    private String getNonce() {
        if (mNonce == null) {
            String str = "abcdefghijklmnopqrstuvwxyz0123456789";
            Random random = new Random();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < 8; i++) {
                sb.append(str.charAt(random.nextInt(str.length())));
            }
            mNonce = sb.toString();

        }
        return mNonce;
    }
    public String getBodyContentType() {
        return "application/json";
    }


}
