/*
 * Both public checks go through one private helper that asks the ConnectivityManager for the
 * active network. A missing manager, no active network, and a network that is not connected all
 * count as offline.
 */
package com.galrenex.ewelinkcamera.Util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity of the active network.
 */
public class NetWorkUtil {
    private static final String TAG = "NetWorkUtil";

    public static final String NETWORK_NONE = "NONE";

    public static boolean isNetConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * The active network's type name ("WIFI", "MOBILE", ...), or NONE when not connected.
     */
    public static String getNetworkState(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        return info.getTypeName();
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The system service can come back null, and then both callers report no connection.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
