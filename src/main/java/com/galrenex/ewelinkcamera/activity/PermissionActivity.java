/*
 * Runs a runtime-permission request for the String[] passed under KEY_PERMISSIONS_ARRAY and
 * finishes with a result code for the caller. onCreate hands the array to checkPermission, which
 * requests only the permissions not yet granted. onRequestPermissionsResult then succeeds, asks
 * again while the system still allows a rationale, or shows a dialog that leads to the app's
 * settings page. Choosing settings sets isToSettingPermission, so the next onResume rechecks the
 * same mPermissions. The user cancelling that dialog yields CALL_BACK_RESULT_CODE_FAILURE.
 */
package com.galrenex.ewelinkcamera.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.galrenex.ewelinkcamera.Log.LogUtil;
import com.galrenex.ewelinkcamera.R;

import java.util.ArrayList;
import java.util.List;

//用于动态权限的activity
public class PermissionActivity extends AppCompatActivity {

    /**
     * Intent extra key for the String[] of permissions; it is read once, in onCreate.
     */
    public static final String KEY_PERMISSIONS_ARRAY = "key_permission_array";

    /**
     * Result codes given to setResult just before finish, so the calling activity can tell success
     * from cancellation in onActivityResult.
     */
    public static final int CALL_BACK_RESULT_CODE_SUCCESS = 2;
    public static final int CALL_BACK_RESULT_CODE_FAILURE = 3;
    /**
     * Ties the request made in checkPermission to its callback; results carrying any other code
     * are ignored.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    private static final String TAG = "PermissionActivity";

    private String[] mPermissions;  //要申请的所有权限
    private Dialog mPermissionDialog; //弹出的dialog提醒用户点击设置到相应界面

    /**
     * Set only by onSurePermission and cleared in onResume, so returning from any other screen
     * does not trigger a recheck.
     */
    private boolean isToSettingPermission;   //防止重复跳转


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the extra is missing, mPermissions stays null and checkPermission reports success at
        // once.
        if (getIntent() != null)
            mPermissions = getIntent().getStringArrayExtra(KEY_PERMISSIONS_ARRAY);

        checkPermission(mPermissions); //权限检查
    }

    //权限检查
    public void checkPermission(String... permissions) {
        // A null array counts as nothing to request, so the activity finishes with success.
        if (permissions != null) {
            List<String> requestPermissionList = getRequestPermissionList(permissions); //需要申请的权限列表
            // The list is never null here; an empty list means every permission is already held.
            // Example: with [CAMERA, RECORD_AUDIO] and CAMERA granted, only RECORD_AUDIO is
            // requested.
            if (requestPermissionList != null && requestPermissionList.size() > 0) {
                ActivityCompat.requestPermissions(this, requestPermissionList.toArray(new String[0]), PERMISSION_REQUEST_CODE); //请求权限方法
            } else {
                notifySuccess(); //回调成功的方法
            }
        } else {
            notifySuccess();
        }
    }

    //获取请求权限中需要授权的权限
    public List<String> getRequestPermissionList(String... permissions) {
        // A fresh list in input order; duplicates in the input are kept.
        List<String> mRequestPermissionList = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            //判断是否已经授权
            if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED)
                mRequestPermissionList.add(permissions[i]);
        }
        return mRequestPermissionList;
    }

    //回调监听用户操作
    @Override
    protected void onResume() {
        super.onResume();
        if (isToSettingPermission) { //如果点击了"去设置"按钮,跳转了系统设置权限界面
            isToSettingPermission = false;
            checkPermission(mPermissions); //onResume中再次权限检查
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Zero animation resources make the activity close with no transition.
        overridePendingTransition(0, 0);
    }

    //取消授权
    public void onCancelPermission() {
        // The dialog is dismissed before finish so it does not outlive the activity's window.
        if (mPermissionDialog != null && mPermissionDialog.isShowing())
            mPermissionDialog.dismiss();

        setResult(CALL_BACK_RESULT_CODE_FAILURE);
        finish();
    }

    //确定授权
    public void onSurePermission() {
        // Set before leaving so that onResume, on return from settings, runs checkPermission
        // again.
        isToSettingPermission = true;

        Uri packageURI = Uri.parse("package:" + getPackageName());
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
        // The settings page opens in a new, cleared task kept out of recents; this activity is not
        // finished here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
    }

    //获取被禁止的只传入的权限
    public List<String> getShouldRationaleList() {
        // Returns null when no permissions were passed. Otherwise it returns those for which the
        // system says a rationale should be shown, meaning denied but still promptable.
        if (mPermissions != null) {
            List<String> mShouldRationaleList = new ArrayList<>();
            for (int i = 0; i < mPermissions.length; i++) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, mPermissions[i])) {
                    mShouldRationaleList.add(mPermissions[i]);
                }
            }
            return mShouldRationaleList;
        }
        return null;
    }

    //授权成功回调方法
    public void notifySuccess() {

        if (mPermissionDialog != null && mPermissionDialog.isShowing()) {
            mPermissionDialog.dismiss();
        }

        // Reached both when all permissions are granted and when there was nothing to request.
        setResult(CALL_BACK_RESULT_CODE_SUCCESS);
        finish();
    }

    //加载显示引导自动打开权限的弹窗
    public void showPermissionDialog() {
        if (mPermissionDialog != null && mPermissionDialog.isShowing()) {
            mPermissionDialog.dismiss();
        }
        // A new dialog is built on every call, replacing the reference to the earlier one after it
        // has been dismissed.
        mPermissionDialog = new Dialog(this);
        mPermissionDialog.setContentView(R.layout.permission_dialog_layout);

        Button confirm = mPermissionDialog.findViewById(R.id.confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSurePermission();
            }
        });

        Button cancel = mPermissionDialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelPermission();
            }
        });

        mPermissionDialog.show();
        // The transparent background and full-screen size let the inflated layout define the
        // dialog's look. They are applied after show().
        mPermissionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        mPermissionDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    }

    //请求权限回调
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, which the platform delivers when the request is interrupted, is
        // ignored and the activity stays open.
        if (requestCode == PERMISSION_REQUEST_CODE && grantResults.length > 0) {

            // This list holds grant codes, not names; only its size is used.
            List<Integer> mDeniedPermission = new ArrayList<>();
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                    mDeniedPermission.add(grantResults[i]);
            }

            if (mDeniedPermission.size() == 0) {
                LogUtil.i(TAG, "onRequestPermissionsResult success");
                notifySuccess();
            } else {
                // The rationale check covers all of mPermissions. If any permission can still be
                // prompted, the request is repeated; if none can, the system will not prompt
                // again, so the dialog sends the user to settings.
                List<String> shouldRationaleList = getShouldRationaleList();
                if (shouldRationaleList != null && shouldRationaleList.size() > 0) {
                    LogUtil.i(TAG, "permissions:" + permissions);
                    // permissions is the array from this callback, i.e. the ones just requested;
                    // checkPermission filters it down to those still missing.
                    checkPermission(permissions);
                } else {
                    showPermissionDialog();
                }
            }
        }
    }
}
