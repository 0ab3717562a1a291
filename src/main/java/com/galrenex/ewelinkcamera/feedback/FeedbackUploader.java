package com.galrenex.ewelinkcamera.feedback;

import android.content.Context;

import com.galrenex.ewelinkcamera.Http.BaseRequest;
import com.galrenex.ewelinkcamera.Http.BaseResponse;
import com.galrenex.ewelinkcamera.Http.HttpUtil;
import com.galrenex.ewelinkcamera.Log.LogUtil;
import com.galrenex.ewelinkcamera.R;
import com.galrenex.ewelinkcamera.Util.AppInfo;
import com.galrenex.ewelinkcamera.Util.AuthUtil;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Sends a feedback ticket to the cloud API of the user's region. The ticket's type is two levels:
 * the first names the app, the second the screen or problem it comes from.
 */
public class FeedbackUploader {
    private static final String TAG = "FeedbackUploader";
    public static final String FEEDBACK_TICKET = "FeedbackTicket";

    /** The display name of a second-level type: the string resource named by the key, else the key. */
    public static String getTypeName(Context context, String key) {
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return id == 0 ? key : context.getString(id);
    }

    public static Object getFirstType(Context context) {
        HashMap<String, String> firstType = new HashMap<>();
        firstType.put("key", "camera_app");
        firstType.put("name", context.getString(R.string.app_name));
        return firstType;
    }

    /** Only a reply with error 0 counts as success; any other reply reaches onFail. */
    public static void uploadTicket(HashMap<String, Object> params, final BaseResponse.CallBack callBack) {
        HttpUtil.getInstance().sendRequest(FEEDBACK_TICKET, new TicketRequest(params), new BaseResponse.CallBack() {
            @Override
            public void onSuccess(JSONObject response, String tag) {
                int error = response.optInt("error", -1);
                if (error == 0) {
                    callBack.onSuccess(response, tag);
                } else {
                    LogUtil.i(TAG, "uploadTicket error:" + error);
                    callBack.onFail(new Exception("feedback ticket error " + error));
                }
            }

            @Override
            public void onFail(Exception error) {
                callBack.onFail(error);
            }
        });
    }

    private static class TicketRequest extends BaseRequest {
        private final HashMap<String, Object> ticket;

        TicketRequest(HashMap<String, Object> ticket) {
            this.ticket = ticket;
        }

        @Override
        public String getUrl() {
            String region = String.valueOf(ticket.get("region"));
            return AppInfo.isTestServer ? "https://test-apia.vendor-cn.example/v2/feedback/ticket" : "https://" + region + "-apia.vendor-" + (region.equals("cn") ? "cn" : "cc") + ".example/v2/feedback/ticket";
        }

        @Override
        public HashMap<String, Object> getRequestParams() {
            return ticket;
        }

        @Override
        public HashMap<String, String> getRequestHeader() {
            HashMap<String, String> header = new HashMap<>();
            JSONObject json = new JSONObject(getParams());
            header.put("Authorization", "Sign " + AuthUtil.getInstance().encryptWithBase64(json.toString()));
            return header;
        }

        @Override
        public int getMethod() {
            return REQUEST_POST;
        }
    }
}
