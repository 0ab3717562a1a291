package com.galrenex.ewelinkcamera.Util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.galrenex.ewelinkcamera.AppContext;
import com.galrenex.ewelinkcamera.Log.LogUtil;

import java.util.UUID;

/**
 * App identity: server selection, app id and secret for request signing, a per-install device id
 * and the version name.
 */
public class AppInfo {
    private static final String TAG = "AppInfo";

    /**
     * true sends every request to the test hosts.
     */
    public static boolean isTestServer = false;

    /**
     * The real id and secret are not part of this code; these placeholders are what the cloud
     * stand-in in stubs/ expects too.
     */
    private static final String APP_ID = "camera-app-id";
    private static final String APP_SECRET = "camera-app-secret";

    private static final String PREFS_NAME = "AppInfo";
    private static final String KEY_INSTALL_ID = "installId";

    /**
     * Label of the app whose presence on the same phone the viewer warns about.
     */
    private static final String EWELINK_APP_LABEL = "eWeLink";

    public static String getAppID() {
        return APP_ID;
    }

    public static String getAppSecret() {
        return APP_SECRET;
    }

    /**
     * A stable id of this install, sent as the camera's unique id: ANDROID_ID, or else a random
     * UUID kept in SharedPreferences.
     */
    public static String getIMEI(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        id = prefs.getString(KEY_INSTALL_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_INSTALL_ID, id).apply();
        }
        return id;
    }

    /**
     * Compares dotted versions part by part as numbers; a missing or non-numeric part counts as 0.
     * Returns -1 if v1 is older, 1 if newer, 0 if equal (e.g. "4.9" < "4.13.0").
     */
    public static int compareVersion(String v1, String v2) {
        String[] parts1 = v1 == null ? new String[0] : v1.trim().split("\\.");
        String[] parts2 = v2 == null ? new String[0] : v2.trim().split("\\.");
        int length = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < length; i++) {
            long n1 = i < parts1.length ? parsePart(parts1[i]) : 0;
            long n2 = i < parts2.length ? parsePart(parts2[i]) : 0;
            if (n1 != n2) {
                return n1 < n2 ? -1 : 1;
            }
        }
        return 0;
    }

    private static long parsePart(String part) {
        try {
            return Long.parseLong(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * versionName of this package, "" if unknown.
     */
    public static String getAppVersion(Context context) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(TAG, "getAppVersion", e);
            return "";
        }
    }

    /**
     * The version name's digits as one number, e.g. "1.2.3" gives 123; 0 if there are none.
     */
    public static int getVersionNameInt() {
        String digits = getAppVersion(AppContext.getInstance().getApplicationContext()).replaceAll("[^0-9]", "");
        try {
            return digits.isEmpty() ? 0 : Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * True if another installed app is labelled eWeLink.
     */
    public static boolean checkEwelinkApp(Context context) {
        PackageManager pm = context.getPackageManager();
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            if (info.packageName.equals(context.getPackageName())) {
                continue;
            }
            CharSequence label = pm.getApplicationLabel(info);
            if (label != null && EWELINK_APP_LABEL.equalsIgnoreCase(label.toString().trim())) {
                LogUtil.i(TAG, "conflicting app installed:" + info.packageName);
                return true;
            }
        }
        return false;
    }
}
