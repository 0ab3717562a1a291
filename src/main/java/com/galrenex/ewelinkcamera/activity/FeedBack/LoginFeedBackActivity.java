/*
 * Sends feedback from the login screen. The user object comes from the launching intent, and the
 * form asks for an account, a contact email and a description. submitFeedback checks these fields
 * in that order and builds the same kind of parameter map as the camera form, with the fixed type
 * "camera_app_login" and level "free". It then posts the ticket. The callback closes the loading
 * dialog and either finishes with a success toast or stays open with a failure toast. No log file
 * is uploaded from this screen.
 */
package com.galrenex.ewelinkcamera.activity.FeedBack;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galrenex.ewelinkcamera.Model.User;
import com.galrenex.ewelinkcamera.R;
import com.galrenex.ewelinkcamera.View.LoadingDialog;
import com.galrenex.ewelinkcamera.Http.BaseResponse;
import com.galrenex.ewelinkcamera.Log.LogUtil;
import com.galrenex.ewelinkcamera.Util.AppInfo;
import com.galrenex.ewelinkcamera.Util.FormatVerifyUtils;
import com.galrenex.ewelinkcamera.Util.ToastUtils;
import com.galrenex.ewelinkcamera.feedback.FeedbackUploader;

import org.json.JSONObject;

import java.util.HashMap;

@SuppressLint("NonConstantResourceId")
public class LoginFeedBackActivity extends AppCompatActivity {

    @BindString(R.string.feedback_success)
    String FEEDBACK_SUCCESS_STRING;
    @BindString(R.string.feedback_fail)
    String FEEDBACK_FAIL_STRING;
    @BindString(R.string.loading)
    String LOADING_STRING;
    @BindString(R.string.feedback_request_content)
    String FEEDBACK_REQUEST_CONTENT_STRING;
    @BindString(R.string.feedback_request_contact)
    String FEEDBACK_REQUEST_CONTACT_STRING;
    @BindString(R.string.feedback_request_account)
    String FEEDBACK_REQUEST_ACCOUNT_STRING;
    @BindString(R.string.email_format_error)
    String EMAIL_FORMAT_ERROR_STRING;

    /**
     * Read from the intent in onCreate. Only its region and country are used.
     */
    User _user;

    @BindView(R.id.login_feedback_content)
    EditText mLoginFeedbackContentEd;
    @BindView(R.id.login_feedback_account)
    EditText mLoginFeedbackAccountEd;
    @BindView(R.id.login_feedback_contact)
    EditText mLoginFeedbackContactEd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_feedback_layout);
        ButterKnife.bind(this);
        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("BundleArgs");
        // The activity cannot start without the "BundleArgs" bundle; the user is then read from it
        // under "ArgsUser".
        if (bundle == null) {
            throw new RuntimeException("Bundle empty");
        }
        _user = (User) bundle.getSerializable("ArgsUser");
         LogUtil.i("LoginFeedBackActivity", "_user:" + _user);
    }

    /**
     * Only two ids reach this method, so there is no default branch.
     */
    @OnClick({R.id.back_press, R.id.submit_feedback})
    public void onSubmit(View view) {
        switch (view.getId()) {
            case R.id.back_press: {
                finish();
                break;
            }
            case R.id.submit_feedback: {
                submitFeedback();
                break;
            }
        }
    }

    /**
     * Each empty field stops submission with its own toast, checked in the order account, contact,
     * content. Only the trimmed contact goes through a format check; the account text is sent as
     * typed.
     */
    private void submitFeedback() {
        final String content = mLoginFeedbackContentEd.getText().toString();
        String account = mLoginFeedbackAccountEd.getText().toString();
        String contact = mLoginFeedbackContactEd.getText().toString();
        if (account.equals("")) {
            ToastUtils.showToast(this, FEEDBACK_REQUEST_ACCOUNT_STRING);
            return;
        }
        if (contact.equals("")) {
            ToastUtils.showToast(this, FEEDBACK_REQUEST_CONTACT_STRING);
            return;
        }
        if (content.equals("")) {
            ToastUtils.showToast(this, FEEDBACK_REQUEST_CONTENT_STRING);
            return;
        }
        if (FormatVerifyUtils.checkAccountValidity(false, contact.trim())){ //check contact format
            LoadingDialog.showLoadingProgress(this, LOADING_STRING,false);
            String tagTitle = FeedbackUploader.getTypeName(this, "camera_app_login");
            String version = AppInfo.getAppVersion(this);
            String region = _user.getRegion();
            String country = _user.getCountry();
            // Unlike the camera form, the typed account appears both in the title and as
            // "userAccount". For example, version "1.2.0", region "eu" and account "x" give
            // "Version:1.2.0-eu,account:x".
            String logTitle = ("Version:" + version) + "-" + region + "," + "account:" + account;
            HashMap<String, Object> params = new HashMap<>();
            params.put("appname", "ewelink_camera");
            params.put("appVersion", version);
            params.put("email", contact);
            params.put("region", region);
            params.put("country", country);
            params.put("userAccount", account);
            params.put("logTitle", logTitle);
            params.put("content", content);
            params.put("firType", FeedbackUploader.getFirstType(this));
            HashMap<String, String> secType = new HashMap<>();
            secType.put("key", "camera_app_login");
            secType.put("name", tagTitle);
            params.put("secType", secType);
            // No level lookup happens here, so the level is always "free".
            params.put("accountLevel", "free");

            // Both callbacks dismiss the dialog shown above. Success finishes the screen; failure
            // keeps the typed text so the user can retry.
            FeedbackUploader.uploadTicket(params, new BaseResponse.CallBack() {
                @Override
                public void onSuccess(JSONObject json, String tag) {
                    LoadingDialog.dismissLoadingProgress();
                    ToastUtils.showToast(LoginFeedBackActivity.this, FEEDBACK_SUCCESS_STRING);
                    finish();
                }

                @Override
                public void onFail(Exception e) {
                     LogUtil.e("LoginFeedBackActivity", " _upLoadTicket error ", e);
                    LoadingDialog.dismissLoadingProgress();
                    ToastUtils.showToast(LoginFeedBackActivity.this, FEEDBACK_FAIL_STRING);
                }
            });
        } else {
            ToastUtils.showToast(this, EMAIL_FORMAT_ERROR_STRING);
        }
    }
}
