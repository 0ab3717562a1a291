/*
 * Builds the JSON reply to a request for recorded motion clips. The request's string fields
 * fromNowBefore and num are parsed to longs and passed to the motion event DAO's
 * queryFromNowLimit. Each returned event is kept only if its mp4Path is set and MediaStoreUtil
 * resolves it to a file that exists on disk. The reply echoes requestid, uses the command
 * "motion_res", and lists the kept events under "motions".
 */
package com.galrenex.ewelinkcamera.WebRtc.comand;

import android.content.Context;
import android.util.Log;

import com.galrenex.ewelinkcamera.Log.LogUtil;
import com.galrenex.ewelinkcamera.WebRtc.sink.MediaStoreUtil;
import com.galrenex.ewelinkcamera.datalayer.MotionEventDb;
import com.galrenex.ewelinkcamera.datalayer.entity.MotionEvent;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CamereCammandHandlerFactory {
    private static final String TAG = "CamereCammandHandlerFactory";

    /**
     * A missing "fromNowBefore", "requestid" or "num" key throws JSONException, and a non-numeric
     * value makes Long.valueOf throw NumberFormatException.
     */
    public static JSONObject createFetchRecordRespon(JSONObject jmessage, Context context) throws JSONException {
            LogUtil.i(TAG, "jsonMessage FETCH_RECORD");
            // 获取参数值
            String fromNowBeforeStr = jmessage.getString("fromNowBefore");
            String requestId = jmessage.getString("requestid");
            String numStr = jmessage.getString("num");

            // 转换类型
            Long fromNowBefore = Long.valueOf(fromNowBeforeStr);
            Long num = Long.valueOf(numStr);

            // num is narrowed to int for the query limit.
            List<MotionEvent> motionEvents = MotionEventDb.getInstance(context).motionEventDao().queryFromNowLimit(fromNowBefore, num.intValue());
            JSONArray jsonArray = new JSONArray();
            JSONObject jdate = new JSONObject();
            jdate.put("command", "motion_res");
            jdate.put("requestid", requestId);
            // A null result still produces a reply, with an empty motions array.
            if (motionEvents != null) {
                for (int i = 0; i < motionEvents.size(); i++) {
                    // Events with no clip path or whose file is gone are skipped, so motions can
                    // hold fewer than num entries.
                    if (motionEvents.get(i).mp4Path != null && !motionEvents.get(i).mp4Path.isEmpty()) {
                        File file = MediaStoreUtil.getVideoFileInputStreamFile(context, motionEvents.get(i).mp4Path);
                        boolean exist = file.exists();
                        Log.i(TAG, "MediaStoreUtil.getVideoFileInputStreamFile:" + file.getPath() + " exist:" + exist);
                        if (exist) {
                            JSONObject jsonObject = new JSONObject();
                            // id, start and imageid are sent as strings, while end keeps the
                            // field's own type.
                            jsonObject.put("id", String.valueOf(motionEvents.get(i).uid));
                            jsonObject.put("start", String.valueOf(motionEvents.get(i).mStartTime));
                            jsonObject.put("end", motionEvents.get(i).mEndTime);
                            jsonObject.put("imageid", String.valueOf(motionEvents.get(i).imageid));
                            jsonObject.put("mp4Path", motionEvents.get(i).mp4Path == null ? "" : motionEvents.get(i).mp4Path);
                            Log.i(TAG, "robin send motion duration is " + motionEvents.get(i).calDuration());
                            Log.i(TAG, "robin send motion imageid is " + motionEvents.get(i).imageid);
                            jsonArray.put(jsonObject);
                        }
                    }
                }
            }
            jdate.put("motions", jsonArray);
            return jdate;


    }
}
