/*
 * Enqueues a one-time StaticWork job that sends a statistics request once the device has a network
 * connection.
 */
package com.galrenex.ewelinkcamera.activity.viewer;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.ListenableFuture;

public class StaticWorkerUtil {

    public static ListenableFuture<WorkInfo> submitConnected(Context context, String from, String region, String deviceid) {
        // The job is expedited with DROP_WORK_REQUEST, so if the app has no expedited quota left
        // the request is dropped rather than run as ordinary work. The input keys are the ones
        // StaticWork reads.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(StaticWork.class)
                .setExpedited(OutOfQuotaPolicy.DROP_WORK_REQUEST)
                .setInputData(new Data.Builder().putString("from",from)
                        .putString(StaticWork.REGION,region)
                        .putString(StaticWork.DEVICEID,deviceid).build()
                )
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();
        WorkManager.getInstance(context).enqueue(request);
        // The returned future resolves to the job's state at the time it is looked up, not to its
        // final result.
        return WorkManager.getInstance(context).getWorkInfoById(request.getId());
    }

}
