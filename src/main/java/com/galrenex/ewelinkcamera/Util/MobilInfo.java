/*
 * Collects device details from android.os.Build, the network state from NetWorkUtil and a root
 * check. It either writes them to the log one line at a time or joins them into one string. Both
 * public methods read the same fields in the same order. On API 21 and above every supported ABI
 * is listed; below that only the single legacy CPU_ABI is shown. The root check lists up to two
 * fixed su paths in a shell, so each call can start up to two processes.
 */
package com.galrenex.ewelinkcamera.Util;

import android.content.Context;
import android.os.Build;

import com.galrenex.ewelinkcamera.Log.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class MobilInfo {
    private static final String TAG = "MobilInfo";

    public static void logMobilInfo(Context context) {
        LogUtil.i(TAG,"board " + Build.BOARD);

        if(Build.VERSION.SDK_INT >= 21) {
            String[] supportCpuArchs = Build.SUPPORTED_ABIS;
            String cpuArchsStr = "";
            for (String arch:supportCpuArchs) {
                // Each ABI is followed by " , ", so the text ends in a trailing separator, e.g.
                // arm64-v8a and armeabi-v7a give "arm64-v8a , armeabi-v7a , ".
                cpuArchsStr = cpuArchsStr + arch +" , ";
            }
            LogUtil.i(TAG,"cpu abi :" + cpuArchsStr);
        }else {
            LogUtil.i(TAG,"cpu abi :" + Build.CPU_ABI);
        }

        LogUtil.i(TAG,"brand " +Build.BRAND + " Model:" + Build.MODEL);

        LogUtil.i(TAG,"android osVersion : " + Build.VERSION.RELEASE);

        LogUtil.i(TAG,"network :" + NetWorkUtil.getNetworkState(context));

        LogUtil.i(TAG,"is Root :" + isRoot());

    }

    public static String getMobilInfo(Context context) {
        StringBuilder sb = new StringBuilder();
        // Fields are joined by " || " into a single line, e.g. "board:X || cpu abi :arm64-v8a , ||
        // brand ...".
        sb.append( "board:" + Build.BOARD + " || ");

        if(Build.VERSION.SDK_INT >= 21) {
            String[] supportCpuArchs = Build.SUPPORTED_ABIS;
            String cpuArchsStr = "";
            for (String arch:supportCpuArchs) {
                cpuArchsStr = cpuArchsStr + arch +" ,";
            }
            sb.append( "cpu abi :" + cpuArchsStr);
        }else {
            sb.append( "cpu abi :" + Build.CPU_ABI);
        }
        sb.append( " || ");
        sb.append( "brand " +Build.BRAND + " || "+ " Model:" + Build.MODEL + " || ");

        sb.append( "android osVersion : " + Build.VERSION.RELEASE + " || ");

        sb.append( "network:" + NetWorkUtil.getNetworkState(context) + " || ");

        sb.append( "Root :" + isRoot() + " || ");
        return sb.toString();
    }

    /**
     * Reports root only when an su file exists at one of two system paths and its ls listing marks
     * it executable. A missing file skips the shell call for that path.
     */
    private static boolean isRoot(){
        if(new File("/system/bin/su").exists() && isCanExecute("/system/bin/su")) {
            return true;
        }
        return new File("/system/xbin/su").exists() && isCanExecute("/system/xbin/su");
    }

    private static boolean isCanExecute(String filePath) {
        java.lang.Process process = null;
        try {
            process = Runtime.getRuntime().exec("ls -l " + filePath);
            // 获取返回值字符串
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String str = in.readLine();

            // The fourth character of an ls -l line is the owner execute slot. For example,
            // "-rwsr-xr-x" has 's' there (setuid plus execute) and "-rwxr-xr-x" has 'x'. Empty or
            // shorter output counts as not executable.
            if (str != null && str.length() >= 4) {
                char flag = str.charAt(3);
                if (flag == 's' || flag == 'x')
                    return true;
            }
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }finally {
            if (process != null) {
                // Runs on every path, including the early returns inside try, so the listing
                // process is destroyed before the result is handed back.
                process.destroy();
            }
        }
    }
}
