/*
 * Shows the eWeLink account screen and routes its taps through accountEventClick, which dispatches
 * on the id of the tapped view. Log-out builds a dialog and attaches its own handler to a view
 * inside it. Exit goes through a confirm dialog whose cancel callback clears the login flag and
 * ends the process.
 */
package com.galrenex.ewelinkcamera.Activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galrenex.ewelinkcamera.MainApplication;
import com.galrenex.ewelinkcamera.R;
import com.galrenex.ewelinkcamera.l.AppSettings;
import com.galrenex.ewelinkcamera.m.DialogCallbacks;
import com.galrenex.ewelinkcamera.m.DialogHelper;

public class EweLinkAccountManagerActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ewelink_account_manager);
    }

    /**
     * Dispatches on the tapped view's id; any id not listed falls through the switch with no
     * effect.
     */
    public void accountEventClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.account_manager_ewelink_log_out_tv: {
                final Dialog dialog = DialogHelper.createDialog(this, getString(R.string.account_manager_ewelink_log_out), getString(R.string.account_manager_ewelink_log_out_text), getString(R.string.cancel_text));
                //注销
                TextView logoutTv = dialog.findViewById(R.id.user_delete_account_bt);
                // findViewById on the dialog returns null when its layout lacks this id, so the
                // dialog built by createDialog must contain user_delete_account_bt; the listener
                // is attached before the dialog is shown.
                logoutTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogHelper.logout(EweLinkAccountManagerActivity.this);
                    }
                });
                dialog.show();
            }
            break;
            case R.id.exit_button_lay: {
                DialogHelper.showConfirmDialog(this, getString(R.string.setting_exit_confirm), getString(R.string.alex_user_account_manager_delete_account_dialog_confirm_text_1), getString(R.string.cancel_text), new DialogCallbacks.Listener() {
                    @Override
                    public void onCancel() {
                        // The work sits in onCancel while onConfirm is empty. The login flag is
                        // cleared and applied before System.exit, so the write is issued while the
                        // process still runs.
                        AppSettings.getInstance().putBoolean("user", "isLogin", false);
                        AppSettings.getInstance().apply();
                        MainApplication.i();
                        MainApplication.e();
                        System.exit(0);
                    }

                    @Override
                    public void onConfirm() {

                    }
                });
            }
            break;
        }


    }
}
