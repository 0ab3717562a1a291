/*
 * Activity that shows CameraDevSettiingFragment in its container view, and offers a direct start
 * plus a PendingIntent that opens it later.
 */
package com.galrenex.ewelinkcamera.dev;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.galrenex.ewelinkcamera.R;

public class CameraDevSettiingActivity extends AppCompatActivity {
    public static PendingIntent createPendingActivity(Context mContext) {
        Intent notificationIntent = new Intent(mContext, CameraDevSettiingActivity.class);
        // Request code 0 and the same target component make repeated calls yield matching
        // PendingIntents; FLAG_IMMUTABLE stops the receiver from altering the intent.
        return PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
    }

    static public void startActivity(Context context) {
        Intent i = new Intent(context, CameraDevSettiingActivity.class);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_dev_settiing);
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy; commitNow applies the change before onCreate returns.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, CameraDevSettiingFragment.newInstance())
                    .commitNow();
        }
    }
}
