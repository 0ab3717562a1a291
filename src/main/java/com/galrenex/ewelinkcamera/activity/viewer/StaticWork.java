/*
 * WorkManager job that sends one CommonStatistics request through HttpUtil, built from the region,
 * device id and "from" value in its input data. StaticWorkerUtil enqueues it as expedited,
 * network-bound work, and getForegroundInfoAsync gives the notification used while it runs in the
 * foreground.
 */
package com.galrenex.ewelinkcamera.activity.viewer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.galrenex.ewelinkcamera.Http.HttpUtil;
import com.galrenex.ewelinkcamera.Http.request.WatchingReceivedCommonStatisticsRequest;
import com.galrenex.ewelinkcamera.Log.LogUtil;
import com.google.common.util.concurrent.ListenableFuture;

public class StaticWork extends Worker {
    private static final String TAG = StaticWork.class.getSimpleName();
    /**
     * These are input-data keys shared with StaticWorkerUtil, which writes the values under these
     * constants and under the literal "from".
     */
    public static final String DEVICEID = "DEVICEID";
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
        // No callback is passed, and success is returned right after this call whatever the
        // request's outcome, so this worker never asks WorkManager for a retry.
        HttpUtil.getInstance().sendRequest("CommonStatistics", r, null);

        return Result.success();
    }

    /**
     * Below Android 12, expedited work (see StaticWorkerUtil) runs in a foreground service, which
     * shows this notification while the request is sent.
     */
    @NonNull
    @Override
    public ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
        Context context = getApplicationContext();
        // Notification channels exist only from Android 8.0, and creating a channel that already
        // exists again is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(TAG, TAG, NotificationManager.IMPORTANCE_MIN));
        }
        // The info is ready at once, so the future is completed before it is returned.
        // Notification id 1 and channel TAG match the channel created above.
        SettableFuture<ForegroundInfo> future = SettableFuture.create();
        future.set(new ForegroundInfo(1, new NotificationCompat.Builder(context, TAG)
                .setSmallIcon(android.R.drawable.stat_sys_upload).build()));
        return future;
    }
}
