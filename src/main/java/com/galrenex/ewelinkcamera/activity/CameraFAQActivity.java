/*
 * Fills a list with titles read from the starting intent and, on a tap, starts WebViewActivity
 * with the link at the tapped row's index and that row's title; the back view just finishes this
 * screen. With no titles the list is empty; with no links, or fewer links than titles, a tap on a
 * row without a link does nothing.
 */
package com.galrenex.ewelinkcamera.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.galrenex.ewelinkcamera.Log.LogUtil;
import com.galrenex.ewelinkcamera.R;

import java.util.ArrayList;

/**
 * Lists the FAQ titles passed by UserInfoFragment (extras faqDataTitle and faqDataLink, one link
 * per title at the same index). A tapped title opens its link in WebViewActivity.
 */
public class CameraFAQActivity extends AppCompatActivity {
    private static final String TAG = "CameraFAQActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_faq_layout);
        findViewById(R.id.faq_back_press).setOnClickListener(v -> finish());

        ArrayList<String> titles = getIntent().getStringArrayListExtra("faqDataTitle");
        ArrayList<String> links = getIntent().getStringArrayListExtra("faqDataLink");
        if (titles == null) titles = new ArrayList<>();
        LogUtil.i(TAG, "faq count:" + titles.size());

        ListView faqList = findViewById(R.id.faq_list);
        faqList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        // The click lambda needs an effectively final variable, and titles may have been
        // reassigned when it was null.
        final ArrayList<String> faqTitles = titles;
        faqList.setOnItemClickListener((parent, view, position, id) -> {
            if (links == null || position >= links.size()) return;
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("linkUrl", links.get(position));
            intent.putExtra("title", faqTitles.get(position));
            startActivity(intent);
        });
    }
}
