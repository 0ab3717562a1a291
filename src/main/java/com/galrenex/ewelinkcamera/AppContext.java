package com.galrenex.ewelinkcamera;

import android.content.Context;

/**
 * Process-wide holder of the application context, for code that has no Context of its own
 * (LogUtil, HttpUtil). MainApplication sets it in onCreate, before anything logs.
 */
public class AppContext {
    private static final String TAG = "AppContext";

    private static volatile AppContext instance = null;

    private final Context mApplicationContext;

    private AppContext(Context context) {
        mApplicationContext = context;
    }

    /**
     * Keeps the application context of the given context; a later call replaces the earlier one.
     */
    public static void init(Context context) {
        Context appContext = context.getApplicationContext();
        instance = new AppContext(appContext != null ? appContext : context);
    }

    /**
     * Null until init has run.
     */
    public static AppContext getInstance() {
        return instance;
    }

    public Context getApplicationContext() {
        return mApplicationContext;
    }
}
