package com.galrenex.ewelinkcamera.Activity.FeedBack;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galrenex.ewelinkcamera.Model.User;
import com.galrenex.ewelinkcamera.R;
import com.galrenex.ewelinkcamera.View.LoadingDialog;
import com.galrenex.ewelinkcamera.feedback.FeedbackUploader;
import com.galrenex.ewelinkcamera.log.AppLogger;
import com.galrenex.ewelinkcamera.net.ApiCallback;
import com.galrenex.ewelinkcamera.util.AccountUtil;
import com.galrenex.ewelinkcamera.util.AppUtil;
import com.galrenex.ewelinkcamera.util.ToastUtil;

import java.util.HashMap;

/**
 * Feedback screen for the login flow. Account, contact email and text are typed in; region and
 * country come from a User passed in the intent.
 */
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

    User _user;

    @BindView(R.id.login_feedback_content)
    EditText mLoginFeedbackContentEd;
    @BindView(R.id.login_feedback_account)
    EditText mLoginFeedbackAccountEd;
    @BindView(R.id.login_feedback_contact)
    EditText mLoginFeedbackContactEd;

    /**
     * A missing "BundleArgs" bundle throws here rather than later. "ArgsUser" can still be absent,
     * and submitFeedback reads _user without a check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_feedback_layout);
        ButterKnife.bind(this);
        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("BundleArgs");
        if (bundle == null) {
            throw new RuntimeException("Bundle empty");
        }
        _user = (User) bundle.getSerializable("ArgsUser");
         AppLogger.info("LoginFeedBackActivity", "_user:" + _user);
    }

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
     * Checks run in order: account, contact, content, then email format. Only the contact is
     * format-checked; the account is sent exactly as typed.
     */
    private void submitFeedback() {
        final String content = mLoginFeedbackContentEd.getText().toString();
        String account = mLoginFeedbackAccountEd.getText().toString();
        String contact = mLoginFeedbackContactEd.getText().toString();
        if (account.equals("")) {
            ToastUtil.show(this, FEEDBACK_REQUEST_ACCOUNT_STRING);
            return;
        }
        if (contact.equals("")) {
            ToastUtil.show(this, FEEDBACK_REQUEST_CONTACT_STRING);
            return;
        }
        if (content.equals("")) {
            ToastUtil.show(this, FEEDBACK_REQUEST_CONTENT_STRING);
            return;
        }
        if (AccountUtil.isValidEmail(contact.trim(), true)){ //check contact format
            LoadingDialog.show(this, LOADING_STRING,false);
            // The category is fixed to "camera_app_login", and the level is always "free" because
            // no account lookup happens here.
            String tagTitle = FeedbackUploader.getTypeName(this, "camera_app_login");
            String version = AppUtil.getVersionName(this);
            String region = _user.getRegion();
            String country = _user.getCountry();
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
            params.put("accountLevel", "free");

            // Only the ticket is uploaded, with no log file. The callbacks dismiss the dialog
            // themselves. Failure keeps the screen and its text for a retry.
            FeedbackUploader.uploadTicket(params, new ApiCallback.ResponseListener() {
                @Override
                public void onSuccess(org.json.b json, String str) {
                    LoadingDialog.dismiss();
                    ToastUtil.show(LoginFeedBackActivity.this, FEEDBACK_SUCCESS_STRING);
                    finish();
                }

                @Override
                public void onError(Exception e) {
                     AppLogger.error("LoginFeedBackActivity", " _upLoadTicket error ", e);
                    LoadingDialog.dismiss();
                    ToastUtil.show(LoginFeedBackActivity.this, FEEDBACK_FAIL_STRING);
                }
            });
        } else {
            ToastUtil.show(this, EMAIL_FORMAT_ERROR_STRING);
        }
    }
}
