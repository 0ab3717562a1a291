package com.galrenex.ewelinkcamera.activity.viewer;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.galrenex.ewelinkcamera.Http.HttpUtil;
import com.galrenex.ewelinkcamera.Http.request.WatchingReceivedCommonStatisticsRequest;
import com.galrenex.ewelinkcamera.Log.LogUtil;

/**
 * Sends one statistics request. StaticWorkerUtil fills the input keys "from", REGION and DEVICEID.
 */
public class StaticWork extends Worker {
    private static final String TAG = StaticWork.class.getSimpleName();
    public static final String DEVICEID = "DEVICEID";
    /**
     * Both the producer and this worker read the key through this constant, so its text only has
     * to match itself.
     */
    public static final String REGION = "REGIION";

    public StaticWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        LogUtil.i(TAG, "static do work");
        String from = getInputData().getString("from");
        WatchingReceivedCommonStatisticsRequest r = new WatchingReceivedCommonStatisticsRequest(getInputData().getString(REGION),getInputData().getString(DEVICEID),from);
        HttpUtil.getInstance().sendRequest("CommonStatistics", r, null);

        // Success is reported once the request is handed to HttpUtil with no callback, so
        // WorkManager never retries this work.
        return Result.success();
    }
}
