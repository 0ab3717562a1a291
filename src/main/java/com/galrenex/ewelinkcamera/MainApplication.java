package com.galrenex.ewelinkcamera;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.galrenex.ewelinkcamera.Log.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The Application. Sets AppContext first, then tracks the live activities and whether any of them
 * is started (IsApplicationForeground). WorkManager is initialised on demand with its
 * configuration (no initializer provider is merged into the manifest).
 */
public class MainApplication extends Application implements Configuration.Provider {
    private static final String TAG = "MainApplication";

    /**
     * True while at least one activity is between onStart and onStop.
     */
    public static boolean IsApplicationForeground = false;

    public MainLifeCycleCallback mainLifeCycleCallback = new MainLifeCycleCallback();

    @Override
    public void onCreate() {
        super.onCreate();
        // LogUtil's constructor reads AppContext, so it is set before the first log line.
        AppContext.init(this);
        registerActivityLifecycleCallbacks(mainLifeCycleCallback);
        LogUtil.i(TAG, "onCreate");
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    /**
     * Keeps the activities from onActivityCreated to onActivityDestroyed, and counts the started
     * ones for IsApplicationForeground.
     */
    public static class MainLifeCycleCallback implements ActivityLifecycleCallbacks {
        private final List<Activity> mActivities = new ArrayList<>();
        private int mStartedCount = 0;

        /**
         * Stops tracking the activity without finishing it.
         */
        public void removeActivity(Activity activity) {
            mActivities.remove(activity);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            mActivities.add(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            mStartedCount++;
            IsApplicationForeground = mStartedCount > 0;
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (mStartedCount > 0) {
                mStartedCount--;
            }
            IsApplicationForeground = mStartedCount > 0;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            mActivities.remove(activity);
        }
    }
}
