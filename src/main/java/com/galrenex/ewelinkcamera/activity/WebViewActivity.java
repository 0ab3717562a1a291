/*
 * Shows a page in a WebView created in code and placed inside the layout's ScrollView, with the
 * URL and title read from the "linkUrl" and "title" intent extras. The on-screen back arrow and
 * the hardware back key both step back through the WebView's history first. They leave the
 * activity only when there is no earlier page.
 */
package com.galrenex.ewelinkcamera.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galrenex.ewelinkcamera.Log.LogUtil;
import com.galrenex.ewelinkcamera.R;

public class WebViewActivity extends AppCompatActivity {
    private static final String TAG = "WebViewActivity";
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.webview_layout);
        ScrollView scrollView = findViewById(R.id.container);
        // Created in code with MATCH_PARENT layout params, then added to the ScrollView further
        // down.
        mWebView = new WebView(this);
        mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView titleTextView = findViewById(R.id.webview_title);

        ImageView webViewBackPressImageView = findViewById(R.id.webview_back_press);
        webViewBackPressImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no history left, the arrow closes the activity.
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    finish();
                }
            }
        });
        scrollView.addView(mWebView); //添加webview到ScrollView中

        Intent intent = getIntent();
        String linkUrl = intent.getStringExtra("linkUrl");
        // A missing title extra leaves the title blank.
        titleTextView.setText(intent.getStringExtra("title"));
        LogUtil.i(TAG, "linkUrl:" + linkUrl);
        // The URL is loaded as given; the linkUrl extra must be present.
        mWebView.loadUrl(linkUrl);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with history is consumed by returning true, so the activity stays open. Other keys,
        // and back with no history, get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
