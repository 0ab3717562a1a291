package com.galrenex.ewelinkcamera.Http;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The process-wide Volley queue, created on first use from the application context.
 */
public class RequestQueueUtil {
    private static final String TAG = "RequestQueueUtil";

    private static volatile RequestQueueUtil instance = null;

    private final Context mContext;

    private final RequestQueue mRequestQueue;

    private RequestQueueUtil(Context appContext) {
        mContext = appContext;
        mRequestQueue = Volley.newRequestQueue(appContext);
    }

    /**
     * One queue per application context; in a running app that is one queue for the process.
     */
    public static RequestQueueUtil getSingleRequestQueue(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.mContext != appContext) {
            synchronized (RequestQueueUtil.class) {
                if (instance == null || instance.mContext != appContext) {
                    if (instance != null) {
                        instance.mRequestQueue.stop();
                    }
                    instance = new RequestQueueUtil(appContext);
                }
            }
        }
        return instance;
    }

    /**
     * Cancels every queued or running request with this tag; a cancelled request delivers nothing.
     */
    public void cancelRequest(String tag) {
        mRequestQueue.cancelAll(tag);
    }

    public <T> void addToRequestQueue(Request<T> request) {
        mRequestQueue.add(request);
    }
}
