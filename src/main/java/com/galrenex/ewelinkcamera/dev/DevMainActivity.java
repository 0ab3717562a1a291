/*
 * Activity that hosts DevMainFragment in setting_container and can hand out a PendingIntent that
 * reopens it.
 */
package com.galrenex.ewelinkcamera.dev;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.galrenex.ewelinkcamera.R;

public class DevMainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_main);
        // This replace runs on every onCreate, recreation included, so a restored fragment is
        // swapped for a fresh one; commit applies it asynchronously.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.setting_container, new DevMainFragment())
                .commit();
    }

    public static PendingIntent createPendingActivity(Context mContext) {
        Intent notificationIntent = new Intent(mContext, DevMainActivity.class);
        return PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
    }
}
