/*
 * Shows the signed-in account and routes taps on the account page through OnClickItem. Two entries
 * open WebViewActivity with a stored link and a title, and one opens
 * EweLinkAccountManagerActivity. Account deletion runs through a confirm dialog that clears user
 * state and returns to LoginActivity. The account name and links are read from the AppSettings
 * groups user and CmsData.
 */
package com.galrenex.ewelinkcamera.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galrenex.ewelinkcamera.MainApplication;
import com.galrenex.ewelinkcamera.R;
import com.galrenex.ewelinkcamera.g.UserManager;
import com.galrenex.ewelinkcamera.l.AppSettings;
import com.galrenex.ewelinkcamera.m.DialogCallbacks;
import com.galrenex.ewelinkcamera.m.DialogHelper;

public class UserAccountManagerActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_manager);
        // Falls back to the literal text default when no account is stored, so the field always
        // gets some text.
        String account = AppSettings.getInstance().getString("user", "account", "default");
        ((TextView) findViewById(R.id.user_account)).setText(account);

    }

    /**
     * Each case is a braced block so that intent can be declared again in the next case; ids not
     * listed do nothing.
     */
    public void OnClickItem(View view) {
        switch (view.getId()) {
            case R.id.user_agreement: {
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("linkUrl", AppSettings.getInstance().getString("CmsData", "UserAgreement", ""));
                // Strips the 《 and 》 book-title brackets, so a string such as 《User Agreement》
                // becomes User Agreement in the page title.
                intent.putExtra("title", getString(R.string.user_account_manager_agreement).replace("《", "").replace("》", ""));
                startActivity(intent);
            }
            break;
            case R.id.privacy_policy: {
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("linkUrl", AppSettings.getInstance().getString("CmsData", "Privacy", ""));
                intent.putExtra("title", getString(R.string.user_account_manager_privacy_plolicy_title).replace("《", "").replace("》", ""));
                startActivity(intent);
            }
            break;
            case R.id.back: {
                finish();
            }
            break;
            case R.id.delete_account: {
                // The arguments are the cancel text, the confirm text, then two suggestion lines;
                // only onConfirm does any work.
                DialogHelper.showAccountDialog(this,
                        getString(R.string.cancel_text), getString(R.string.alex_user_account_manager_delete_account_dialog_confirm_text_1),
                        getString(R.string.alex_user_account_manager_delete_account_dialog_suggest_text_1),
                        getString(R.string.alex_user_account_manager_delete_account_dialog_suggest_text_2),
                        new DialogCallbacks.Listener() {
                            @Override
                            public void onConfirm() {
                                // Clears the user and the cache first, then marks the session
                                // logged out and calls MainApplication.i and e. It then opens the
                                // login screen and finishes this page, so it is not left
                                // underneath.
                                UserManager.getInstance().clearUser();
                                UserManager.getInstance().clearCache();
                                AppSettings.getInstance().putBoolean("user", "isLogin", false);
                                MainApplication.i();
                                MainApplication.e();
                                startActivity(new Intent(UserAccountManagerActivity.this, LoginActivity.class));
                                finish();
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
            }
            break;
            case R.id.ewelink_account_manager: {
                Intent intent = new Intent(UserAccountManagerActivity.this, EweLinkAccountManagerActivity.class);
                startActivity(intent);
            }
            break;
        }
    }
}
