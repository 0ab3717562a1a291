/*
 * A process-wide manager that keeps one socket client per URL and runs reconnects, closes and
 * retry resets on a dedicated HandlerThread. connect creates and registers a client directly on
 * the caller's thread. When that client closes without being force-closed, it calls reconnect,
 * which posts a delayed message. The handler for that message builds a replacement client carrying
 * the old callback, up to 20 attempts per URL. close marks the client as forced before closing it
 * so that no reconnect follows, and a successful open resets the count to 0.
 */
package com.galrenex.websocket;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CKWebSocketManager {

    private static final String TAG = CKWebSocketManager.class.getSimpleName();

    private static CKWebSocketManager instance;

    private Context mContext;
    private Handler wsThreadHandler;
    public final static int MSG_WS_CONNECT = 0;
    public final static int MSG_WS_RECONNECT = 1;
    public final static int MSG_WS_SEND = 2;
    public final static int MSG_WS_CLOSE = 3;
    private final static int MSG_WS_CLEAR_RETRY = 4;
    private HandlerThread wsHandlerThread;
    private Map<String, CKWebSocketClient> ckWebSocketClientMap = Collections.synchronizedMap(new HashMap<>());
    private Map<String, Integer> wsReconnectCountMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Monitor that callers wait on until onLoopPrePared has created the handler.
     */
    private final Byte lock = 0;
    private volatile boolean isHanlderThreadPrepared = false;

    private CKWebSocketManager(Context context) {
        this.mContext = context;
        init();
    }


    /**
     * Runs on the handler thread once its Looper exists. It publishes the handler, sets the ready
     * flag, and then wakes every thread blocked in checkIfHanlderReady.
     */
    private synchronized void onLoopPrePared() {
        wsThreadHandler = new Handler(wsHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 100:
                        Log.i(TAG, "test");
                        break;
                    case MSG_WS_RECONNECT: {
                        hanldReconnect(msg);
                    }
                    break;
                    case MSG_WS_CLOSE: {
                        hanldClose(msg);
                    }
                    break;
                    case MSG_WS_CLEAR_RETRY: {
                        handleCleaRetry((String) (msg.obj));
                    }
                }
            }


        };
        isHanlderThreadPrepared = true;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    private synchronized void init() {
        Log.i(TAG, "CKWebSocketManager init hanlder thread");
        wsHandlerThread = new HandlerThread("mWsHandlerThread") {
            @Override
            protected void onLooperPrepared() {
                super.onLooperPrepared();
                Log.i(TAG, "onLooperPrepared");
                onLoopPrePared();

            }
        };
        wsHandlerThread.start();
        try {
            // Gives the new thread a short head start to create its handler; callers still go
            // through checkIfHanlderReady, because the sleep does not guarantee the handler is
            // ready.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void handleCleaRetry(String wsUrl) {
        // Resets the attempt count on the handler thread, the same thread that increments it in
        // hanldReconnect.
        wsReconnectCountMap.put(wsUrl, 0);
        Log.i(TAG, "handle clear retry");
    }

    public void clearRetry(String wsUrl) {
        Log.i(TAG,"clearRetry");
        // If the handler does not exist yet, the reset is skipped rather than queued.
        if(wsThreadHandler!=null){
            wsThreadHandler.obtainMessage(MSG_WS_CLEAR_RETRY, wsUrl).sendToTarget();
        }
    }

    /**
     * Creates the single instance lazily with the first Context passed in; Context arguments in
     * later calls are ignored.
     */
    public static CKWebSocketManager getInstance(Context context) {
        Log.i(TAG,"getInstance");
        if (instance == null) {
            instance = new CKWebSocketManager(context);
        }
        return instance;
    }


    public void reconnect(final String wsUrl) {
        Log.i(TAG,"reconnect before");
        checkIfHanlderReady();
        Log.i(TAG,"reconnect after");
        Message message = new Message();
        message.what = MSG_WS_RECONNECT;
        message.obj = wsUrl;
        if (wsThreadHandler != null) {
            Log.i(TAG,"reconnect send");
            // Waits 10 seconds before the attempt, so a connection that drops at time t is retried
            // at t plus 10 s if a network is up.
            wsThreadHandler.sendMessageDelayed(message, 10000);
        }
    }

    private void hanldReconnect(Message msg) {
        String wsUrl = (String) (msg.obj);
        Log.i(TAG, "hanldReconnect wsUrl: " + wsUrl);
        Integer reconnectCount = wsReconnectCountMap.get(wsUrl);
        // With no connected network, a copy of the message is posted again, because the handled
        // message is recycled after dispatch. The delay is count plus 10 seconds, for example 13 s
        // after three attempts. The count is not raised, so offline waits do not use up attempts.
        if (!isDetailConnnected(mContext)) {
            wsThreadHandler.sendMessageDelayed(Message.obtain(msg), (reconnectCount + 10) * 1000);
        } else {
            // Allows 20 attempts since the last reset: counts 0 through 19 try again, and at 20
            // the manager gives up without any notice.
            if (reconnectCount == null || reconnectCount < 20) {
                try{
                    CKWebSocketClient webSocketClient = new CKWebSocketClient(new URI(wsUrl), mContext, wsUrl);
                    // Only URLs registered through connect and not closed since are retried. The
                    // new client inherits the old callback and replaces the old one in the map.
                    if (ckWebSocketClientMap != null && ckWebSocketClientMap.get(wsUrl) != null
                            && !ckWebSocketClientMap.get(wsUrl).isForceClose) {
                        webSocketClient.setCallback(ckWebSocketClientMap.get(wsUrl).getCallback());
                        webSocketClient.connect();
                        ckWebSocketClientMap.put(wsUrl, webSocketClient);
                        // The count rises only when an attempt has actually started; the
                        // replacement client's own onClose, unless it was forced, schedules the
                        // next try.
                        wsReconnectCountMap.put(wsUrl, ++reconnectCount);
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Registers a fresh client under the URL, in place of any earlier one, and resets its attempt
     * count to 0. A malformed URL throws before either map is touched, so nothing is registered.
     */
    public void connect(final String wsUrl, final CKWebSocketCallback callback) {
        Log.i(TAG,"connect");
        checkIfHanlderReady();
        if (wsHandlerThread != null) {
            try {
                CKWebSocketClient webSocketClient = new CKWebSocketClient(new URI(wsUrl), mContext, wsUrl);
                wsReconnectCountMap.put(wsUrl, 0);
                ckWebSocketClientMap.put(wsUrl, webSocketClient);
                webSocketClient.setCallback(callback);
                webSocketClient.connect();
            }
            catch (Exception e){
                e.printStackTrace();
            }

        }
    }




    /**
     * checkIfHanlderReady if thread are prepared , if not , wait to be notified
     */
    private void checkIfHanlderReady() {
        // The fast path reads the volatile flag. The flag is checked again inside the lock, so a
        // thread does not wait forever for a notify that already happened between the two checks.
        if (!isHanlderThreadPrepared) {
            Log.i(TAG,"checkIfHanlderReady unprepared");
            try {
                synchronized (lock) {
                    if (!isHanlderThreadPrepared) {
                        lock.wait();
                    } else {
                        Thread.sleep(100);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void close(final String wsUrl) {
        checkIfHanlderReady();
        if (wsThreadHandler != null) {
            wsThreadHandler.obtainMessage(MSG_WS_CLOSE, wsUrl).sendToTarget();
        }
    }


    /**
     * Returns true if any network the system lists is in the CONNECTED detailed state, and false
     * when the service or the list is missing.
     */
    public static boolean isDetailConnnected(Context context) {

        ConnectivityManager con = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (con != null) {

            NetworkInfo[] networkInfos = con.getAllNetworkInfo();

            if (networkInfos != null)

                for (NetworkInfo networkInfo : networkInfos) {

                    if (networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                        return true;
                    }
                }
        }

        return false;

    }

    private void hanldClose(Message msg) {
        String url = (String) (msg.obj);
        if (ckWebSocketClientMap != null) {
            CKWebSocketClient client = ckWebSocketClientMap.get(url);
            if (client != null) {
                // mark before closing so onClose does not schedule a reconnect
                client.isForceClose = true;
                client.close();
            }

        }
    }

    /**
     * Ignores the data when no client is registered for the URL, and prints any exception thrown
     * by the send.
     */
    public void send(String url, String data) {
        checkIfHanlderReady();
        try {
            CKWebSocketClient webSocketClient = ckWebSocketClientMap.get(url);
            if (webSocketClient != null) {
                webSocketClient.send(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does the same lookup, but exceptions from the send reach the caller; an unknown URL still
     * returns without error.
     */
    public void sendWitoutException(String url, String data) throws Exception {
        checkIfHanlderReady();
        CKWebSocketClient webSocketClient = ckWebSocketClientMap.get(url);
        if (webSocketClient != null) {
            webSocketClient.send(data);
        }
    }

    /**
     * Registers the listener and schedules triggerTimeOut 5 seconds later on the handler thread.
     * If the reply arrived first, the listener is already gone and the timeout does nothing.
     * Otherwise the request is sent once more, with no listener and no further timeout.
     */
    public void send(String url, final CKWsRequest<String> request, CKWsResponse<String> response) {
        checkIfHanlderReady();
        final CKWebSocketClient client = ckWebSocketClientMap.get(url);
        if (client != null) {
            client.send(request, response);
            wsThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    client.triggerTimeOut(request);
                }
            }, 5000);
        }

    }


}
