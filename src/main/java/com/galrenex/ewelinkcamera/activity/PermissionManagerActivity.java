/*
 * Offers a back control and three buttons that all open the system app-details settings page for
 * this app, where the user can change its permissions.
 */
package com.galrenex.ewelinkcamera.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.galrenex.ewelinkcamera.R;

public class PermissionManagerActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_manager);
    }

    public void permissionOnClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.permission_setting_bt_1:
            case R.id.permission_setting_bt_2:
            case R.id.permission_setting_bt_3:
                // The settings action needs a package: URI to pick the app, for example package:
                // followed by this app's package name.
                Uri uri = Uri.parse("package:" + getPackageName());
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
                // The settings page opens in a fresh task that is cleared first and kept out of
                // recents, rather than on this activity's stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                break;
        }
    }
}
