/*
 * Sends a RenewalChannelInfoRequest for one fixed arn, region, device id and device key on a
 * java.util.Timer background thread. The request goes out at once and then every 15 minutes, with
 * no callback, so responses are not handled. stop cancels and discards both the timer and the
 * task, so a stopped instance cannot be started again.
 */
package com.galrenex.ewelinkcamera.Timer;

import com.galrenex.ewelinkcamera.Http.HttpUtil;
import com.galrenex.ewelinkcamera.Http.request.RenewalChannelInfoRequest;
import com.galrenex.ewelinkcamera.Log.LogUtil;

import java.util.Timer;
import java.util.TimerTask;

public class RenewalChannelInfoTimer {

    private static final String TAG = "RenewalChannelInfo";

    private Timer timer = new Timer();
    private TimerTask timerTask;

    public RenewalChannelInfoTimer(String arn, String region, String deviceid, String deviceKey){
        timerTask = new TimerTask() {
            @Override
            public void run() {
                LogUtil.di(TAG, "RenewalChannelInfoTimer run :" + arn);
                RenewalChannelInfoRequest request = new RenewalChannelInfoRequest(arn, region, deviceid, deviceKey);
                HttpUtil.getInstance().sendRequest("RenewalChannelInfo", request, null);
            }
        };
    }

    /**
     * A TimerTask can be scheduled only once, so a second call on the same instance throws
     * IllegalStateException. After stop, the null checks make this a no-op.
     */
    public void start(){
        if (timer != null && timerTask != null) {
            LogUtil.di(TAG, "start");
            // Delay 0 runs the first renewal immediately; the period is 15 * 60 * 1000 = 900000
            // ms, i.e. 15 minutes.
            timer.schedule(timerTask, 0, 15 * 60 * 1000);
        }
    }

    public void stop(){
        LogUtil.di(TAG, "stop");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }
}
