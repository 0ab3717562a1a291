/*
 * Collects feedback about logging in: the form asks for an account, a contact email and a
 * description. Submitting checks all three and validates the trimmed contact. It then sends one
 * ticket with the fixed type camera_app_login and the level free, without a log upload or a
 * user-info lookup. Region data comes from preferences with empty defaults, and the activity
 * closes only when the ticket is accepted.
 */
package com.galrenex.ewelinkcamera.Activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galrenex.ewelinkcamera.R;
import com.galrenex.ewelinkcamera.network.ApiCallbacks;
import com.galrenex.ewelinkcamera.log.AppLogUtils;
import com.galrenex.ewelinkcamera.utils.AccountValidator;
import com.galrenex.ewelinkcamera.utils.AppInfoUtils;
import com.galrenex.ewelinkcamera.utils.AppPreferences;
import com.galrenex.ewelinkcamera.utils.ToastUtils;
import com.galrenex.ewelinkcamera.widget.LoadingUtils;
import com.galrenex.ewelinkcamera.feedback.FeedbackApi;

import java.util.HashMap;

import org.json.JSONObject;

@SuppressLint("NonConstantResourceId")
public class LoginFeedBackActivity extends AppCompatActivity {
    /**
     * These strings are filled in from resources when the activity binds.
     */
    @BindString(R.string.loading)
    String LOADING_STRING;
    @BindString(R.string.feedback_success)
    String FEEDBACK_SUCCESS_STRING;
    @BindString(R.string.feedback_fail)
    String FEEDBACK_FAIL_STRING;
    @BindString(R.string.feedback_request_account)
    String FEEDBACK_REQUEST_ACCOUNT_STRING;
    @BindString(R.string.feedback_request_content)
    String FEEDBACK_REQUEST_CONTENT_STRING;
    @BindString(R.string.feedback_request_contact)
    String FEEDBACK_REQUEST_CONTACT_STRING;
    @BindString(R.string.email_format_error)
    String EMAIL_FORMAT_ERROR_STRING;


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
        // Must follow setContentView, since the required views are found in the inflated layout.
        ButterKnife.bind(this);
    }

    @OnClick({R.id.back_press,R.id.submit_feedback})
    public void onSubmit(View view) {
        switch (view.getId()) {
            case R.id.back_press:
                finish();
                break;
            case R.id.submit_feedback:
                submitFeedback();
                break;
            // Only the two bound ids reach this method, so the default branch does nothing.
            default:
                break;
        }
    }

    /**
     * Checks run in the order account, contact, content, then contact format; the first failure
     * shows its toast and returns before anything is sent.
     */
    private void submitFeedback(){
        final String _content = mLoginFeedbackContentEd.getText().toString();
        String _account = mLoginFeedbackAccountEd.getText().toString();
        String _contact = mLoginFeedbackContactEd.getText().toString();

        if (_account.equals("")) {
            ToastUtils.show(this, FEEDBACK_REQUEST_ACCOUNT_STRING);
            return;
        }

        if (_contact.equals("")) {
            ToastUtils.show(this, FEEDBACK_REQUEST_CONTACT_STRING);
            return;
        }

        if (_content.equals("")) {
            ToastUtils.show(this, FEEDBACK_REQUEST_CONTENT_STRING);
            return;
        }

        if (!AccountValidator.isValid(_contact.trim(), true)) {
            ToastUtils.show(this, EMAIL_FORMAT_ERROR_STRING);
            return;
        }

        LoadingUtils.show(this, LOADING_STRING, false);

        // The type is fixed, so this form has no type selection.
        String _feedbackType = "camera_app_login";
        String _description = FeedbackApi.getTypeName(this, _feedbackType);
        String _appVersion = AppInfoUtils.getVersionName(this);
        String _regionInfo = AppPreferences.getInstance().getString("UserRegionInfo", "region", "");
        String _countryInfo = AppPreferences.getInstance().getString("UserRegionInfo", "prefix", "");
        // Uses the typed account rather than a stored user; with no region stored, version 1.4.0
        // and account name give Version:1.4.0-,account:name.
        String _logTitle = "Version:" + _appVersion + "-" + _regionInfo + ",account:" + _account;

        HashMap<String, Object> params = new HashMap<>();
        params.put("appname", "ewelink_camera");
        params.put("appVersion", _appVersion);
        params.put("email", _contact);
        params.put("region", _regionInfo);
        params.put("country", _countryInfo);
        params.put("userAccount", _account);
        params.put("logTitle", _logTitle);
        params.put("content", _content);
        params.put("firType", FeedbackApi.getFirstType(this));
        HashMap<String, String> secType = new HashMap<>();
        secType.put("key", _feedbackType);
        secType.put("name", _description);
        params.put("secType", secType);
        // The level is not looked up here; every login ticket is sent as free.
        params.put("accountLevel", "free");
        // On success the dialog closes and the activity finishes; on failure the form stays open
        // for another attempt.
        FeedbackApi.uploadTicket(params, new ApiCallbacks.ApiResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject, String requestTag) {
                LoadingUtils.dismiss();
                ToastUtils.show(LoginFeedBackActivity.this, FEEDBACK_SUCCESS_STRING);
                finish();
            }

            @Override
            public void onFailure(Exception e) {
                AppLogUtils.error("LoginFeedBackActivity", " _upLoadTicket error ", e);
                LoadingUtils.dismiss();
                ToastUtils.show(LoginFeedBackActivity.this, FEEDBACK_FAIL_STRING);
            }
        });
    }

}
