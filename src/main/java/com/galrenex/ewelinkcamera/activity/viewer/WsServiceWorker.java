/*
 * Runs the device's websocket session for the viewer screen and routes incoming commands to the
 * screen's handlers. onCreate connects to the device's websocket URL, sends a register message
 * once the socket opens, and registers an app-only broadcast receiver whose string extra goes
 * through the same routing as a socket message. onDestroy closes the socket and drops the
 * receiver. onMessage parses each message and calls at most one handler held by ViewerActivity. A
 * failed registration or a deleteNotify notice is reported to every observer added with
 * observeSession.
 */
package com.galrenex.ewelinkcamera.activity.viewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.galrenex.ewelinkcamera.Log.LogUtil;
import com.galrenex.ewelinkcamera.Model.IDevice;
import com.galrenex.ewelinkcamera.Util.ToastUtils;
import com.galrenex.websocket.CKWebSocketCallback;
import com.galrenex.websocket.CKWebSocketManager;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.core.Observer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WsServiceWorker implements DefaultLifecycleObserver {
    private static final String TAG = WsServiceWorker.class.getSimpleName();
    /**
     * Action and extra key of the local test broadcast; the extra carries a websocket message as a
     * JSON string.
     */
    public final static String ACTION_TEST_WS = "com.galrenex.ewelink.test.ws";
    public final static String ACTION_TEST_WS_EXTRA = "com.galrenex.ewelink.test.ws_extra";

    /**
     * When true, onCreate starts Tester, which sends a rotate command to this screen every 15
     * seconds.
     */
    static boolean testRotate = false;
    private IDevice _deviceInterface;


    WsServiceWorker(IDevice deviceInterface) {
        _deviceInterface = deviceInterface;
    }

    /**
     * Observers signalled by sessionHandler when registration fails or a deleteNotify notice
     * arrives.
     */
    private List<Observer> sessionObservers = new ArrayList<>();

    public void observeSession(Observer observer) {
        sessionObservers.add(observer);
    }

    /**
     * Each observer gets its own new Observable, which on subscribe emits a single true,
     * synchronously on the calling thread, with no onComplete.
     */
    public void sessionHandler() {
        sessionObservers.stream().forEach(
                observer -> {
                    Observable.create(new ObservableOnSubscribe<Object>() {
                        @Override
                        public void subscribe(ObservableEmitter<Object> emitter) throws Throwable {
                            emitter.onNext(true);
                        }
                    }).subscribe(observer);
                });
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
        createWs(owner);
        createTestBraodCast(owner);
        // The receiver is not exported, so only broadcasts from this app, such as Tester's
        // package-targeted intent, reach testBroadCast. onDestroy unregisters it.
        ContextCompat.registerReceiver((Context) owner, testBroadCast, new IntentFilter(ACTION_TEST_WS),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        if (testRotate) {
            new Tester().testRotate((Context) owner);
        }
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
        // Closes the connection by the same URL used for connect and send, then drops the test
        // receiver; both steps assume onCreate ran.
        CKWebSocketManager.getInstance((Context) owner).close(_deviceInterface.getWsUrl());
        ((Context) owner).unregisterReceiver(testBroadCast);
    }

    private void createWs(LifecycleOwner owner) {
        // Callbacks come from the websocket manager. owner is captured so that later sends and
        // routing use this screen rather than the context the callback passes in.
        CKWebSocketManager.getInstance((Context) owner).connect(_deviceInterface.getWsUrl(), new CKWebSocketCallback() {
            @Override
            public void onOpen(Context context, short httpStatusCode, String httpStatusMessage) {
                LogUtil.i(TAG, "onMessage onOpen");
                // Registration identifies this device to the server with action register,
                // userAgent device, its apikey and its device id. Any failure while building or
                // sending the message is only logged.
                JSONObject registerParams = new JSONObject();
                try {
                    registerParams.put("d_seq", System.currentTimeMillis());
                    registerParams.put("action", "register");
                    registerParams.put("userAgent", "device");
                    registerParams.put("apikey", _deviceInterface.getApikey());
                    registerParams.put("deviceid", _deviceInterface.getDeviceid());
                    LogUtil.i(TAG, "ws send data: " + registerParams.toString());
                    CKWebSocketManager.getInstance((Context) owner).send(_deviceInterface.getWsUrl(), registerParams.toString());
                } catch (Exception e) {
                    LogUtil.e(TAG, " register ck ws error ", e);
                }

            }

            @Override
            public void onMessage(Context context, String message) {
                // The manager hands every client the context it was first created with, which is
                // an earlier (destroyed) screen once the viewer has been opened again.
                WsServiceWorker.this.onMessage((Context) owner, message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {

            }

            @Override
            public void onError(Exception ex) {
                LogUtil.e(TAG, "ws on error", ex);
            }
        });

    }

    /**
     * Routes one message. Parse errors are printed and the message is dropped. optString and
     * optInt return an empty string or 0 for missing keys, so a message with neither a known
     * action nor a failed register does nothing.
     */
    void onMessage(Context context, String message) {
        LogUtil.i(TAG, "onMessage message:"+message);
        try {

            JSONObject json = new JSONObject(message);
            // A register reply is recognised by actionName. For example,
            // {"actionName":"register","error":406} notifies the session observers and stops,
            // while error 0 or a missing error falls through to the action checks below.
            if (!json.isNull("actionName") && json.optString("actionName").equalsIgnoreCase("register")) {
                //收到的是ws注册的响应
                int errorCode = json.optInt("error");
                if (errorCode != 0) {
                    // ws注册失败 通知会话观察者
                    sessionHandler();
                    return;
                }
            }

            // 业务消息
            String action = json.optString("action");
            String cmd = json.optString("cmd");
            // Every handler below casts context to ViewerActivity, so the context passed in must
            // be that activity.
            if (action.equalsIgnoreCase("update") && json.optJSONObject("params") != null) {
                // Only the first matching params key is handled, in this order. For example, a
                // message carrying both alarm and rotate is handled as an alarm. An update without
                // a params object is ignored.
                if (!json.optJSONObject("params").isNull("videoReq")) {
                    ((ViewerActivity) context).wsHandler.handleVideoReq(json);
                } else if (!json.optJSONObject("params").isNull("cam_pan_direction")) {
                    ((ViewerActivity) context).wsHandler.handlePan(json);
                } else if (!json.optJSONObject("params").isNull("sharpness")) {
                    ((ViewerActivity) context).wsHandler.handlerSharpnessChange(json);
                } else if (!json.optJSONObject("params").isNull("feedback")) {
                    ((ViewerActivity) context).wsHandler.handlerFeedBack(json);
                } else if (!json.optJSONObject("params").isNull("motion_detect")) {
                    ((ViewerActivity) context).wsHandler.handleMotionDetection(json);
                } else if (!json.optJSONObject("params").isNull("torch")) {
                    ((ViewerActivity) context).wsHandler.handleTorch(json);
                } else if (!json.optJSONObject("params").isNull("alarm")) {
                    ((ViewerActivity) context).alarmHandlerWithLifecycleObserver.handleAlarm(json);
                } else if (!json.optJSONObject("params").isNull("rotate")) {
                    ((ViewerActivity) context).wsHandler.handleRotate(json);
                } else if (!json.optJSONObject("params").isNull("speakOn")) {
                    ((ViewerActivity) context).wsHandler.handleSpeaker(json);
                } else if (!json.optJSONObject("params").isNull("screenFlip")) {
                    ((ViewerActivity) context).wsHandler.handleFlip(json);
                } else if (!json.optJSONObject("params").isNull("commonKey")) {
                    ((ViewerActivity) context).wsHandler.commonKey(json);
                } else if (!json.optJSONObject("params").isNull("keyProgress")) {
                    ((ViewerActivity) context).wsHandler.keyProgress(json);
                } else if (!json.optJSONObject("params").isNull("autoLowLight")) {
                    ((ViewerActivity) context).wsHandler.autoLowLight(json);
                }

            } else if (action.equalsIgnoreCase("notify") && cmd.equalsIgnoreCase("deleteNotify")) {
                // A notify with cmd deleteNotify is handled the same way as a failed registration.
                sessionHandler();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removal uses equals, so the same observer instance that was passed to observeSession must be
     * given.
     */
    public void disObserveSession(Observer mainLoopAndWSObserver) {
        sessionObservers.remove(mainLoopAndWSObserver);
    }

    /**
     * Feeds the test extra through onMessage exactly like a socket message, using the receiver's
     * context.
     */
    BroadcastReceiver testBroadCast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String extra = intent.getStringExtra(ACTION_TEST_WS_EXTRA);
            onMessage(context, extra);
        }
    };

    private void createTestBraodCast(LifecycleOwner owner) {

    }

    /**
     * Tester's runnable posts itself again after each run, so from the first post it sends
     * {"action":"update","params":{"rotate":1}} every 15 seconds. onMessage passes this to
     * handleRotate, since no earlier params key is present.
     */
    class Tester {
        Runnable runable;

        void testRotate(Context context) {
            runable = new Runnable() {
                @Override
                public void run() {
                    Intent i = new Intent(WsServiceWorker.ACTION_TEST_WS);
                    i.setPackage(context.getPackageName());
                    JSONObject params = new JSONObject();
                    try {
                        params.put("rotate", 1);
                        JSONObject wsMessage = new JSONObject();
                        wsMessage.put("action", "update");
                        wsMessage.put("params", params);
                        i.putExtra(ACTION_TEST_WS_EXTRA, wsMessage.toString());
                        context.sendBroadcast(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ToastUtils.showToast(context.getApplicationContext(),"rotate");
                    // new Handler() binds to the looper of the current thread, which is the thread
                    // that ran onCreate and then runs this runnable.
                    new Handler().postDelayed(runable, 15*1000);
                }
            };
            new Handler().postDelayed(runable, 15 * 1000);
        }
    }
}
