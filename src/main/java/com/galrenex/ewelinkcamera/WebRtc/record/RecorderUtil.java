/*
 * Storage helpers for recording: they estimate how long a recording fits in free space, format a
 * seconds count as zero-padded hour and minute strings, and create the record folder under DCIM.
 */
package com.galrenex.ewelinkcamera.WebRtc.record;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.galrenex.ewelinkcamera.Log.LogUtil;
import com.galrenex.ewelinkcamera.Util.FileUtils;

import java.io.File;

public class RecorderUtil {

    private static final String TAG = "RecorderUtil";

    public static final int RECORD_LOW_UNIT = 50;

    public static final int RECORD_HIGH_UNIT = 125;

    public static final long RECORD_FILE_TIME = 600;


    /**
     * 得到可录屏得最大时间(单位：秒)
     */
    public static long getRecordTimeMax(Context context) {
        // On Android Q and later the estimate uses the public Movies directory via
        // getRecordTimeMax2; earlier versions use FileUtils.getStoragePath. Both divide the free
        // space by RECORD_LOW_UNIT: 6,000,000 free gives 120,000, and 0 free gives 0.
        long recordTimeMax = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();
            return getRecordTimeMax2(context, path);
        } else {
            long availableSize = FileUtils.getAvailableSize(FileUtils.getStoragePath(context));
            LogUtil.i(TAG, "availableSize:" + availableSize);
            LogUtil.i(TAG, "frameRate:" + RECORD_LOW_UNIT);
            if (availableSize != 0) {
                recordTimeMax = availableSize / RECORD_LOW_UNIT;
            }
        }
        return recordTimeMax;
    }

    /**
     * 得到可录屏得最大时间(单位：秒)
     */
    public static long getRecordTimeMax2(Context context, String path) {
        long recordTimeMax = 0;
        long availableSize = FileUtils.getAvailableSize(path);
        LogUtil.i(TAG, "availableSize:" + availableSize);
        LogUtil.i(TAG, "frameRate:" + RECORD_LOW_UNIT);
        if (availableSize != 0) {
            recordTimeMax = availableSize / RECORD_LOW_UNIT;
        }
        return recordTimeMax;
    }

    /**
     * 将秒转换成 小时
     */
    public static String transferSeconds2Hour(long seconds) {
        // Whole hours, padded to two digits below 10: 7200 gives "02" and 36000 gives "10".
        long hour = seconds / 3600;
        return (int) hour < 10 ? "0" + (int) hour : String.valueOf(hour);
    }

    /**
     * 将秒转换成 分钟
     */
    public static String transferSeconds2Minutes(long seconds) {
        // This is the remainder after whole hours. A remainder of exactly 0 returns "0" unpadded;
        // otherwise whole minutes are padded, so 3725 leaves 125 and gives "02", and 30 leaves 30
        // and gives "00".
        int minute = (int) (seconds % 3600);
        if (minute == 0) {
            return "0";
        }
        minute = minute / 60;
        return minute < 10 ? "0" + minute : String.valueOf(minute);

    }

    public static String getRecordFolderPath(String path) {

        // Uses mkdir, not mkdirs, so the given path must already exist. Any failed creation
        // returns null instead of a path.
        String dircim = path + File.separator + Environment.DIRECTORY_DCIM;
        File dircimFile = new File(dircim);
        if (!dircimFile.exists()) {
            boolean mkdir = dircimFile.mkdir();
            LogUtil.i("RecorderUtil", "DCIM not exist,create result:" + mkdir);
            if (!mkdir) {
                return null;
            }
        }
        // The path is returned only after both folder levels exist or were created.
        String dirPath = dircimFile.getAbsolutePath() + "/Record_eWeLinkCamera";
        File file = new File(dirPath);
        if (!file.exists()) {
            boolean mkdir = file.mkdir();
            LogUtil.i("RecorderUtil", "dirPath not exist,create result:" + mkdir);
            if (!mkdir) {
                return null;
            }
        }
        LogUtil.i("RecorderUtil", "getRecordFolderPath dirPath:" + dirPath);
        LogUtil.i("RecorderUtil", "isExist:" + new File(dirPath).exists());
        LogUtil.i("RecorderUtil", "isExist:" + new File(dirPath).canWrite());
        LogUtil.i("RecorderUtil", "isExist:" + new File(dirPath).canRead());
        return dirPath;
    }
}
