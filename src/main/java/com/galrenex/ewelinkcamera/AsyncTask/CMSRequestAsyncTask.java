/*
 * Fetches three locale-specific links: the user agreement, the privacy policy and the camera
 * guide. It stores them on the given User. doInBackground sends the three requests through the
 * shared HttpUtil with this task as the callback. onSuccess tells the responses apart by the tag
 * passed with each request and writes the matching link. Failures are not surfaced: onFail does
 * nothing and parse errors are only logged.
 */
package com.galrenex.ewelinkcamera.AsyncTask;

import android.content.Context;
import android.os.AsyncTask;

import com.galrenex.ewelinkcamera.Http.BaseResponse;
import com.galrenex.ewelinkcamera.Http.HttpUtil;
import com.galrenex.ewelinkcamera.Http.request.CMSCameraGuideRequest;
import com.galrenex.ewelinkcamera.Http.request.CMSPrivacyRequest;
import com.galrenex.ewelinkcamera.Http.request.CMSUserAgreementRequest;
import com.galrenex.ewelinkcamera.Log.LogUtil;
import com.galrenex.ewelinkcamera.Model.User;

import org.json.JSONObject;

/**
 * 通过请求CMS服务获取CMS配置数据：
 * 如：
 * 用户协议、隐私政策、摄像头使用帮助的URL
 * */
public class CMSRequestAsyncTask extends AsyncTask<Void, Void, Void> implements BaseResponse.CallBack {
    private Context mContext;
    private static final String TAG = "CMSRequestAsyncTask";
    private String mLocale;
    private User _user;

    /**
     * The User is updated from onSuccess, so it receives the links as each response arrives.
     */
    public CMSRequestAsyncTask(User user, String locale) {
        super();
        this._user = user;
        this.mLocale = locale;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // All three sends share one try, so an exception from an earlier send skips the ones after
        // it.
        try {
            // Each request carries a fixed tag that onSuccess switches on.
            getUserAgreement();
            getPrivacy();
            getCameraGuide();
        }catch (Exception e){
            LogUtil.i(TAG, "CMSRequestAsyncTask exception:" + e.getMessage());
        }
        return null;
    }

    private void getUserAgreement(){
        CMSUserAgreementRequest request = new CMSUserAgreementRequest(mLocale);
        HttpUtil.getInstance().sendRequest(HttpUtil.USER_AGREEMENT, request, this);
    }

    private void getPrivacy(){
        CMSPrivacyRequest request = new CMSPrivacyRequest(mLocale);
        HttpUtil.getInstance().sendRequest(HttpUtil.PRIVACY, request, this);
    }

    private void getCameraGuide(){
        CMSCameraGuideRequest request = new CMSCameraGuideRequest(mLocale);
        HttpUtil.getInstance().sendRequest(HttpUtil.CAMERA_GUIDE, request, this);
    }


    @Override
    public void onSuccess(JSONObject resp, String tag) {
        try {
            // The tag is the same constant that was passed to sendRequest, which is how each
            // response finds its case.
            switch (tag){
                case HttpUtil.USER_AGREEMENT:{
                    LogUtil.i(TAG, "USER_AGREEMENT resp:" + resp.toString());
                    // Expects {"data":{"userAgreement":{"link":...}}}. optJSONObject returns null
                    // for a missing level, so the next call throws; the catch below logs it and
                    // the stored URL is left unchanged.
                    String url = resp.optJSONObject("data").optJSONObject("userAgreement").optString("link");
                    this._user.setUserAgreementUrl(url);
                }break;
                case HttpUtil.PRIVACY:{
                    LogUtil.i(TAG, "PRIVACY resp:" + resp.toString());
                    String url = resp.optJSONObject("data").optJSONObject("privacy").optString("link");
                    this._user.setPrivacyUrl(url);
                }break;
                case HttpUtil.CAMERA_GUIDE:{
                    LogUtil.i(TAG, "CAMERA_GUIDE resp:" + resp.toString());
                    String url = resp.optJSONObject("data").optJSONObject("cameraGuide").optString("link");
                    this._user.setCameraGuideUrl(url);
                }break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "onSuccess but respond data format error", e);
        }
    }

    /**
     * Nothing is done on failure, so the User keeps whatever URLs it had before.
     */
    @Override
    public void onFail(Exception e) {

    }

}
