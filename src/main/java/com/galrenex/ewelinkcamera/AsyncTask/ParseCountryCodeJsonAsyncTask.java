/*
 * Reads a JSON array asset named by the first execute argument. It converts each element to its
 * JSON text, sorts the strings with CountryNameComparator and hands the list to the callback.
 * onPreExecute and onPostExecute run on the UI thread around the background parse, so the
 * callback's start and finish methods run there.
 */
package com.galrenex.ewelinkcamera.AsyncTask;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import com.galrenex.ewelinkcamera.Util.CountryNameComparator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 解析json文件线程类:
 * 1.开始异步线程时回调onPreExecute()；
 * 2.在异步线程中执行解析json的操作doInBackground()；
 * 3.将异步线程中解析json的结果通过返回值传递给onPostExecute()；
 * 4.异步线程结束，回调onPostExecute()。
 * */
public class ParseCountryCodeJsonAsyncTask extends AsyncTask<String,Void,ArrayList>{
    private Context mContext;
    private AsyncTaskCallBack mCallBack;

    public ParseCountryCodeJsonAsyncTask(Context context, AsyncTaskCallBack callBack){
        super();
        this.mContext = context;
        this.mCallBack = callBack;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mCallBack.onAsyncTaskStart();
    }

    @Override
    protected ArrayList doInBackground(String... strings) {
        ArrayList<String> countriesArray = new ArrayList<String>();
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = null;
        InputStreamReader isReader = null;
        try {
            AssetManager asset = mContext.getAssets();
            // No charset is given, so the platform default decoding is used.
            isReader = new InputStreamReader(asset.open(strings[0]));
            reader = new BufferedReader(isReader);
            String line = null;
            // Lines are joined without separators, which keeps valid JSON valid because line
            // breaks are only whitespace between tokens.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            // The readers are closed here and again in finally; the second close on these readers
            // has no further effect.
            reader.close();
            isReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (isReader != null) {
                    isReader.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        try {
            JSONArray array = new JSONArray(builder.toString());
            for (int i = 0; i < array.length(); i++) {
                // Elements are stored as JSON strings, not objects.
                countriesArray.add(array.optJSONObject(i).toString());
            }
            // Sorting runs only when the whole array parsed.
            Collections.sort(countriesArray,new CountryNameComparator());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return countriesArray;
    }

    @Override
    protected void onPostExecute(ArrayList countriesArray) {
        super.onPostExecute(countriesArray);
        // The list passed on may be empty but is never null.
        mCallBack.onAsyncTaskFinish(countriesArray);
    }
}
