/*
 * LoginResponse adds nothing to BaseResponse; it only hands the given callback to the parent
 * constructor.
 */
package com.galrenex.ewelinkcamera.Http.response;

import com.galrenex.ewelinkcamera.Http.BaseResponse;

public class LoginResponse extends BaseResponse {

    public LoginResponse(CallBack callBack) {
        super(callBack);
    }
}
