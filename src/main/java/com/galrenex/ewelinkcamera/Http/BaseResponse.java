/*
 * Carries a request's outcome to an optional CallBack: success and fail forward to onSuccess and
 * onFail. Both do nothing when no callback was given, as with the no-argument constructor.
 */
package com.galrenex.ewelinkcamera.Http;

import org.json.JSONObject;

public class BaseResponse {

    private BaseResponse.CallBack mCallback;

    public interface CallBack {
        void onSuccess(JSONObject response, String tag);
        void onFail(Exception error);
    }

    public BaseResponse(){}

    public  BaseResponse(BaseResponse.CallBack callback) {
        this.mCallback = callback;
    }

    public void success(JSONObject response, String tag){
        if(mCallback != null) {
            mCallback.onSuccess(response, tag);
        }
    }

    public void fail(Exception error){
        if(mCallback != null) {
            mCallback.onFail(error);
        }
    }

}
