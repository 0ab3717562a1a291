/*
 * Writes timestamped log lines to two files through background writer threads, and uploads the
 * second file as a zip to an S3-style form endpoint. Messages from i and e go to the user log.
 * addMarker and endMarker also add timing lines to the silent log through ping, which records the
 * milliseconds since the previous marker. endMarker ends a sequence on the main thread: it appends
 * device info, waits for the silent queue to drain, then calls upLoadSilentLog. That method zips
 * the file, fetches the upload fields from the server and posts the zip on a new thread.
 */
package com.galrenex.ewelinkcamera.Log;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.galrenex.ewelinkcamera.AppContext;
import com.galrenex.ewelinkcamera.Http.BaseResponse;
import com.galrenex.ewelinkcamera.Http.HttpUtil;
import com.galrenex.ewelinkcamera.Http.request.GetS3UploadUrlRequest;
import com.galrenex.ewelinkcamera.Util.FileUtils;
import com.galrenex.ewelinkcamera.Util.MobilInfo;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class LogUtil {
    public final static String TAG = "PostUpLoadRequest";
    /**
     * volatile so that double-checked locking in getInstance cannot hand another thread a partly
     * built instance.
     */
    private static volatile LogUtil instance = null;
    /**
     * Shared by Log and ping, which are both synchronized on the instance because SimpleDateFormat
     * is not thread-safe.
     */
    private SimpleDateFormat format = null;
    private LogWriterThread thread_user = null;
    private LogWriterThread thread_device = null;
    public static final String logFileName_user = "ewelinkCamera.log";
    public static final String logFileName_device = "ewelinkCamera_silent.log";

    public static final boolean ENABLE_MARKER = true;

    /**
     * Needs AppContext to be ready already, and starts both writer threads before any line can be
     * queued to them.
     */
    private LogUtil() {
        thread_user = new LogWriterThread(AppContext.getInstance().getApplicationContext(), logFileName_user);
        thread_device = new LogWriterThread(AppContext.getInstance().getApplicationContext(), logFileName_device);
        // S is milliseconds with SS as the minimum width, so 7 ms prints as 07 and 345 ms prints
        // as 345.
        format = new SimpleDateFormat("MM-dd HH:mm:ss:SS");
        thread_user.start();
        thread_device.start();
    }

    /**
     * Creates the single instance lazily; the lock is taken only while instance is still null.
     */
    public static LogUtil getInstance() {
        if (instance == null) {
            synchronized (LogUtil.class) {
                if (instance == null) {
                    instance = new LogUtil();
                }
            }
        }
        return instance;
    }

    public static void i(String tag, String msg) {
        getInstance().Log(tag, msg);
    }

    /**
     * Discards its arguments; endPing calls it inside its wait loop.
     */
    public static void di(String tag, String msg) {
    }

    /**
     * elapsedRealtime of the previous ping; 0 means no ping has run yet, so the first delta comes
     * out as 0.
     */
    private long mPreTime = 0;

    /**
     * Writes the marker to the user log through i, then to the silent log with its delta and
     * thread id.
     */
    public static void addMarker(String marker, long tid) {
        i("MarkerLog", marker);
        getInstance().ping(marker, tid);
    }

    /**
     * Logs the marker to the user log at once. The final ping and endPing then run back to back on
     * the main thread, posted there when the caller is on another thread.
     */
    public static void endMarker(String marker, long tid, String region, String deviceID, String deviceKey) {
        i("MarkerLog", marker);
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(() -> {
                getInstance().ping(marker, tid);
                getInstance().endPing(region, deviceID, deviceKey);
            });
        } else {
            getInstance().ping(marker, tid);
            getInstance().endPing(region, deviceID, deviceKey);
        }
    }

    /**
     * Sends the message and throwable to logcat, then writes the message with the full stack trace
     * to the user log file.
     */
    public static void e(String tag, String msg, Exception ex) {
        Log.e(tag, msg, ex);

        String outMsg;
        // A null ex makes printStackTrace throw NullPointerException, caught below, so the file
        // gets msg followed by the fallback text.
        try {
            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            ex.printStackTrace(printWriter);
            outMsg = msg + "\r\n" + writer.toString() + "\r\n";
        } catch (Exception e) {
            outMsg = msg + " fail to print Exception";
        }

        getInstance().Log(tag, outMsg);
    }


    /**
     * Line shape is "<date> <tag> |||| :<msg>"; only the enqueue happens here, on the caller's
     * thread.
     */
    synchronized public void Log(String tag, String msg) {
        String curDate = format.format(new Date());
        thread_user.enqueue(curDate + " " + tag + " |||| :" + msg);
    }

    /**
     * With pings at elapsed 1000 ms and 1250 ms the deltas print as (+0   ) and (+250 ), because
     * %-4d left-aligns in four columns; tid 7 prints as [ 7].
     */
    synchronized public void ping(String marker, long tid) {
        if (mPreTime == 0) {
            mPreTime = SystemClock.elapsedRealtime();
        }
        long curTime = SystemClock.elapsedRealtime();
        long dt = curTime - mPreTime;
        mPreTime = curTime;
        String curDate = format.format(new Date());
        thread_device.enqueue(String.format(Locale.ENGLISH, "%s (+%-4d) [%2d] %s", curDate, dt, tid, marker));
    }

    synchronized public void endPing(String region, String deviceID, String deviceKey) {
        // The device info line goes in last, after all markers of this sequence.
        thread_device.enqueue(String.format(Locale.ENGLISH, "%s ", MobilInfo.getMobilInfo(AppContext.getInstance().getApplicationContext())));
        // Spins until the silent writer reports an empty queue, so the file is zipped only after
        // every queued line, the info line included, has left the queue.
        while (!thread_device.isQueueEmpty()) {
            di(TAG, " wait queue ");
        }

        upLoadSilentLog(new File(thread_device.filePath), region, deviceID, deviceKey, GetS3UploadUrlRequest.SILENT_FEEDBACK, null);
    }

    /**
     * Zips file next to the log directory as name plus .zip and asks the server for a presigned
     * POST form with scene, region and device credentials. On error 0 it uploads the zip as
     * multipart form data; listener may be null.
     */
    public static void upLoadSilentLog(File file, String region, String deviceID, String deviceKey, String scene, UpLoadLogResponse listener) {
        try {
            String fileName = file.getName() + ".zip";
            String path = FileUtils.getLogPath(AppContext.getInstance().getApplicationContext(), fileName);
            File zipFile = new File(path);
            // Deletes an older zip of the same name so ZipFolder writes a fresh archive.
            if (zipFile.exists()) {
                Log.e(TAG, "zipFile exist:" + zipFile.exists());
                Log.e(TAG, "zipFile length:" + zipFile.length());

                //如果已经压缩过了，则把之前的文件删除
                zipFile.delete();
            }
            FileUtils.ZipFolder(file, zipFile.getPath());

            // Same path as zipFile; this handle is the file the upload thread streams.
            File logZipFile = new File(FileUtils.getLogPath(AppContext.getInstance().getApplicationContext(), fileName));
            Log.e(TAG, "logZipFile exist:" + (logZipFile.exists()));
            Log.e(TAG, "logZipFile length:" + logZipFile.length());

            GetS3UploadUrlRequest getS3UploadUrlRequest = new GetS3UploadUrlRequest(scene, region, deviceID, deviceKey);
            HttpUtil.getInstance().sendRequest(HttpUtil.GET_S3_UPLOAD_URL, getS3UploadUrlRequest, new BaseResponse.CallBack() {
                @Override
                public void onSuccess(JSONObject obj, String tag) {
                    Log.i(TAG, "onSuccess error:" + obj.optInt("error"));
                    // Only error 0 continues: data.url is the POST target and data.fields supplies
                    // the form values copied below.
                    if (obj.optInt("error") == 0) {
                        try {
                            // If data or fields is absent, optJSONObject yields null and the
                            // resulting NullPointerException is caught below and reported as
                            // onFail.
                            final String url = obj.optJSONObject("data").optString("url");
                            JSONObject fields = obj.optJSONObject("data").optJSONObject("fields");
                            final String key = fields.optString("key");
                            final String bucket = fields.optString("bucket");
                            final String algorithm = fields.optString("X-Amz-Algorithm");
                            final String credential = fields.optString("X-Amz-Credential");
                            final String date = fields.optString("X-Amz-Date");
                            final String securityToken = fields.optString("X-Amz-Security-Token");
                            final String policy = fields.optString("Policy");
                            final String signature = fields.optString("X-Amz-Signature");

                            // execute is a blocking OkHttp call, so the upload runs on its own
                            // thread instead of the response callback's thread.
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), logZipFile);
                                    // The file part is added after all policy fields, as S3 POST
                                    // uploads expect the file to be the last form field.
                                    MultipartBody multipartBody = new MultipartBody.Builder()
                                            .setType(MultipartBody.FORM)
                                            .addFormDataPart("key", key)
                                            .addFormDataPart("bucket", bucket)
                                            .addFormDataPart("X-Amz-Algorithm", algorithm)
                                            .addFormDataPart("X-Amz-Credential", credential)
                                            .addFormDataPart("X-Amz-Date", date)
                                            .addFormDataPart("X-Amz-Security-Token", securityToken)

                                            .addFormDataPart("Policy", policy)
                                            .addFormDataPart("X-Amz-Signature", signature)

                                            .addFormDataPart("file", logZipFile.getName(), body)
                                            .build();


                                    Request request = new Request.Builder()
                                            .url(url)
                                            .method("POST", multipartBody)
                                            .build();
                                    // A new client for each upload, with 10 s connect and 15 s
                                    // write timeouts; the read timeout stays at the OkHttp
                                    // default.
                                    OkHttpClient httpClient = new OkHttpClient.Builder()
                                            .connectTimeout(10, TimeUnit.SECONDS)
                                            .writeTimeout(15, TimeUnit.SECONDS)
                                            .build();

                                    try {
                                        Response response = httpClient.newCall(request).execute();
                                        // onSuccess runs as soon as execute returns with a 2xx
                                        // status, onFail with any other; the response is logged
                                        // afterwards and then closed.
                                        if (listener != null) {
                                            if (response.isSuccessful()) listener.onSuccess(); else listener.onFail();
                                        }
                                        String responseStr = response.toString();
                                        LogUtil.i(TAG, "post file responseStr:" + responseStr);
                                        response.close();

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        // Network or I/O failures, including timeouts, land here
                                        // and are reported as onFail.
                                        LogUtil.e(TAG, "upLoadSilentLog response exception ", e);
                                        if (listener != null) {
                                            listener.onFail();
                                        }
                                    }
                                }
                            });
                            thread.start();
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (listener != null) {
                                listener.onFail();
                            }
                            LogUtil.e(TAG, "upLoadSilentLog exception ", e);
                        }
                    }
                }

                @Override
                public void onFail(Exception e) {
                    // HttpUtil could not get the upload form, so nothing is zipped again and the
                    // listener gets onFail.
                    LogUtil.e(TAG, "upLoadSilentLog onFail exception ", e);
                    if (listener != null) {
                        listener.onFail();
                    }
                }
            });
        } catch (Exception e) {
            // Errors from zipping or from starting the form request are logged here.
            e.printStackTrace();
            LogUtil.e(TAG, " endPing upload error ", e);
        }
    }

    /**
     * Path of the user log file; calling this creates the singleton and starts both writers if
     * needed.
     */
    public static String getLogFilePath() {
        return getInstance().thread_user.filePath;
    }

    /**
     * Result callbacks for upLoadSilentLog; the POST outcome is delivered on the upload thread,
     * not the main thread.
     */
    public interface UpLoadLogResponse {
        void onSuccess();

        void onFail();
    }
}
