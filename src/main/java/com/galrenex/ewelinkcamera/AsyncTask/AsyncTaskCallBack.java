/*
 * Callback pair that lets a background task announce its start and hand back its result list.
 */
package com.galrenex.ewelinkcamera.AsyncTask;

import java.util.ArrayList;

public interface AsyncTaskCallBack {
    // AsyncTask执行的时候需要执行的回调函数
    void onAsyncTaskStart();
    // AsyncTask执行结束时需要执行的回调函数
    // coutries:返回所有的国家的名称及区号构成的数组
    void onAsyncTaskFinish(ArrayList coutries);
}
