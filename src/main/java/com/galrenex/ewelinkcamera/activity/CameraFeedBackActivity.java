/*
 * Collects camera feedback: the user picks one of four problem types, enters a contact email and a
 * description, and submits. Submitting validates the inputs and builds a ticket map and a
 * log-upload map. It then makes sure the ticket carries an account level and uploads the ticket,
 * and only after that succeeds, the app logs. The account level comes from a cached preference
 * while its expiry lies ahead, otherwise from a fresh user-info request whose result is cached
 * again. A loading dialog stays up from validation until the last upload callback.
 */
package com.galrenex.ewelinkcamera.Activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galrenex.ewelinkcamera.R;
import com.galrenex.ewelinkcamera.network.ApiCallbacks;
import com.galrenex.ewelinkcamera.network.HttpClient;
import com.galrenex.ewelinkcamera.network.RequestQueue;
import com.galrenex.ewelinkcamera.network.request.UploadRequest;
import com.galrenex.ewelinkcamera.network.request.UserInfoRequest;
import com.galrenex.ewelinkcamera.log.AppLogUtils;
import com.galrenex.ewelinkcamera.utils.AccountValidator;
import com.galrenex.ewelinkcamera.utils.AppInfoUtils;
import com.galrenex.ewelinkcamera.utils.AppPreferences;
import com.galrenex.ewelinkcamera.utils.ToastUtils;
import com.galrenex.ewelinkcamera.widget.LoadingUtils;
import com.galrenex.ewelinkcamera.feedback.FeedbackApi;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

@SuppressLint("NonConstantResourceId")
public class CameraFeedBackActivity extends AppCompatActivity {
    /**
     * These resource strings are filled in by the view binding when the activity binds; they are
     * null before that.
     */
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
    @BindString(R.string.email_format_error)
    String EMAIL_FORMAT_ERROR_STRING;

    /**
     * The text fields and the four checkboxes are looked up by id during binding; each checkbox
     * mirrors which type row is selected and is shown only when selected.
     */
    @BindView(R.id.account)
    EditText mAccountEditText;

    @BindView(R.id.content)
    EditText mContentEditText;

    @BindView(R.id.laggy_streaming_cb)
    CheckBox mLaggyStreamingCb;

    @BindView(R.id.playback_failure_cb)
    CheckBox mPlaybackFailureCb;

    @BindView(R.id.blurred_image_cb)
    CheckBox mBlurredImageCb;

    @BindView(R.id.others_cb)
    CheckBox mOthersCb;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_feedback_layout);
        // Binding must come after setContentView because the required views are looked up in the
        // inflated layout, and a missing one makes binding throw.
        ButterKnife.bind(this);
        // Starts with the others type selected, so a submit without picking a row reports
        // camera_others.
        resetCheckBoxes();
    }

    /**
     * Leaves the same state as choosing the others row: only its checkbox is visible and checked.
     */
    private void resetCheckBoxes(){
        mLaggyStreamingCb.setVisibility(View.GONE);
        mLaggyStreamingCb.setChecked(false);
        mPlaybackFailureCb.setVisibility(View.GONE);
        mPlaybackFailureCb.setChecked(false);
        mBlurredImageCb.setVisibility(View.GONE);
        mBlurredImageCb.setChecked(false);
        mOthersCb.setVisibility(View.VISIBLE);
        mOthersCb.setChecked(true);
    }

    @OnClick({R.id.laggy_streaming,R.id.playback_failure,R.id.blurred_image,R.id.others,R.id.back_press,R.id.submit})
    public void onItemClick(View view){
        switch (view.getId()) {
            case R.id.back_press:
                finish();
                break;
            case R.id.submit:
                submitFeedback();
                break;
            // The default branch handles the four type rows; these are the row ids, not the
            // checkbox ids, and selectFeedbackType maps each to its checkbox.
            default:
                selectFeedbackType(view.getId());
                break;
        }
    }

    /**
     * Returns the first checked box in a fixed order; since selectFeedbackType keeps exactly one
     * checked, the order does not change the result. If none is checked the result is
     * camera_others.
     */
    public String getFeedbackType(){
        if(mLaggyStreamingCb.isChecked()){
            return "laggy_streaming";
        } else if (mPlaybackFailureCb.isChecked()){
            return "playback_failure";
        } else if(mBlurredImageCb.isChecked()){
            return "blurred_image";
        } else {
            return "camera_others";
        }

    }

    /**
     * Each failed check shows a toast and returns before the loading dialog appears, so nothing is
     * sent.
     */
    private void submitFeedback() {
        final String _content = mContentEditText.getText().toString();
        String _account = mAccountEditText.getText().toString();

        // The account field holds the contact email; emptiness is checked on the raw text, so
        // whitespace-only input passes here and is left to the validity check on the trimmed text
        // below.
        if (_account.equals("")) {
            ToastUtils.show(this, FEEDBACK_REQUEST_CONTACT_STRING);
            return;
        }

        if (_content.equals("")) {
            ToastUtils.show(this, FEEDBACK_REQUEST_CONTENT_STRING);
            return;
        }

        if (!AccountValidator.isValid(_account.trim(), true)) {
            ToastUtils.show(this, EMAIL_FORMAT_ERROR_STRING);
            return;
        }

        LoadingUtils.show(this, LOADING_STRING, false);

        // Missing preferences fall back to the literal default, which then appears in the ticket
        // and the log title.
        String _username = AppPreferences.getInstance().getString("user", "account", "default");
        String _feedbackType = getFeedbackType();
        String _description = FeedbackApi.getTypeName(this, _feedbackType);
        String _appVersion = AppInfoUtils.getVersionName(this);
        String _regionInfo = AppPreferences.getInstance().getString("UserRegionInfo", "region", "default");
        String _countryInfo = AppPreferences.getInstance().getString("UserRegionInfo", "prefix", "default");
        String _logTitle = "Version:" + _appVersion + "-" + _regionInfo + ",account:" + _username;

        // Shared with the callbacks below, which add accountLevel before the upload; every branch
        // sets it, so the upload always carries it.
        final HashMap<String, Object> params = new HashMap<>();
        params.put("appname", "ewelink_camera");
        params.put("appVersion", _appVersion);
        params.put("email", _account);
        params.put("region", _regionInfo);
        params.put("country", _countryInfo);
        params.put("userAccount", _username);
        params.put("logTitle", _logTitle);
        params.put("content", _content);
        params.put("firType", FeedbackApi.getFirstType(this));
        // The chosen type is sent as a nested map of its key and its localized name.
        HashMap<String, String> secType = new HashMap<>();
        secType.put("key", _feedbackType);
        secType.put("name", _description);
        params.put("secType", secType);

        final HashMap<String, String> logParams = new HashMap<>();
        logParams.put("username", _username);
        logParams.put("title", _logTitle);
        logParams.put("content", _content);
        // Log size is taken now, before either upload starts, and sent as text.
        logParams.put("size", String.valueOf(AppLogUtils.getLogSize()));

        // A default of 0 means no cached expiry, so the first submit always fetches the level.
        long levelExpiredAt = AppPreferences.getInstance().getLong("user", "levelExpiredAt", 0L);
        long currentTimeMills = new Date().getTime();
        // The cached account level has expired: fetch it again before uploading
        if (currentTimeMills > levelExpiredAt) {
            // If creating or sending the request throws synchronously, the catch below falls back
            // to free so the upload still happens.
            try {
                UserInfoRequest info = new UserInfoRequest(this);
                HttpClient.getInstance().sendRequest("UserInfoRequest", info, new ApiCallbacks.ApiResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject, String requestTag) {
                        try {
                            AppLogUtils.debug("CameraFeedBackActivity", "onSuccess :" + jsonObject.toString());
                            // optJSONObject yields null for a missing data or owner object, so the
                            // chained call throws and the catch sets free; a missing accountLevel
                            // reads as 0.
                            int accountLevel = jsonObject.optJSONObject("data")
                                    .optJSONObject("owner")
                                    .optInt("accountLevel");
                            long levelExpiredAt = jsonObject.optJSONObject("data")
                                    .optJSONObject("owner")
                                    .optLong("levelExpiredAt");
                            String _userLevel;
                            // Level codes map as 10 to free, 20 to advanced, and any other value,
                            // including 0, to professional.
                            if (accountLevel == 10) {
                                _userLevel = "free";
                            } else if (accountLevel == 20) {
                                _userLevel = "advanced";
                            } else {
                                _userLevel = "professional";
                            }

                            // The level and the server's expiry are cached so later submits before
                            // that expiry skip the request.
                            AppPreferences.getInstance().putString("user", "userLevel", _userLevel);
                            AppPreferences.getInstance().putLong("user", "levelExpiredAt", levelExpiredAt);
                            AppLogUtils.info("CameraFeedBackActivity", "_userLevel:" + _userLevel);
                            params.put("accountLevel", _userLevel);
                        } catch (Exception e) {
                            params.put("accountLevel", "free");
                        } finally {
                            // finally makes the upload run exactly once on this path, whether
                            // parsing succeeded or not.
                            uploadFeedback(params, logParams);
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        params.put("accountLevel", "free");
                        uploadFeedback(params, logParams);
                    }
                });
            } catch (Exception err) {
                params.put("accountLevel", "free");
                uploadFeedback(params, logParams);
            }
        } else {
            // Within the cached period the stored level is used, or free if none was stored.
            params.put("accountLevel", AppPreferences.getInstance().getString("user", "userLevel", "free"));
            uploadFeedback(params, logParams);
        }
    }

    // Uploads the ticket first, then the app logs
    private void uploadFeedback(HashMap<String, Object> params, final HashMap<String, String> logParams){
        // The log upload is queued only after the ticket succeeds; each of the three end paths
        // dismisses the loading dialog, and the activity closes only when both uploads succeed,
        // otherwise it stays open with the inputs kept.
        FeedbackApi.uploadTicket(params, new ApiCallbacks.ApiResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject, String requestTag) {
                UploadRequest uploadRequest = AppLogUtils.createUploadRequest(logParams, new AppLogUtils.UploadCallback() {
                    @Override
                    public void onSuccess() {
                        LoadingUtils.dismiss();
                        ToastUtils.show(CameraFeedBackActivity.this, FEEDBACK_SUCCESS_STRING);
                        finish();
                    }

                    @Override
                    public void onFailure() {
                        LoadingUtils.dismiss();
                        ToastUtils.show(CameraFeedBackActivity.this, FEEDBACK_FAIL_STRING);
                    }
                });
                // Adding to the queue starts the log upload; its callbacks report back into this
                // activity.
                RequestQueue.getInstance(CameraFeedBackActivity.this).add(uploadRequest);
            }

            @Override
            public void onFailure(Exception e) {
                AppLogUtils.error("CameraFeedBackActivity", " _upLoadTicket error ", e);
                LoadingUtils.dismiss();
                ToastUtils.show(CameraFeedBackActivity.this, FEEDBACK_FAIL_STRING);
            }
        });
    }

    /**
     * Makes the clicked type the only visible, checked box and hides and clears the other three;
     * ids other than the four rows change nothing.
     */
    private void selectFeedbackType(int checkboxId){
        switch(checkboxId){
            case R.id.laggy_streaming:
                mLaggyStreamingCb.setVisibility(View.VISIBLE);
                mLaggyStreamingCb.setChecked(true);
                mPlaybackFailureCb.setVisibility(View.GONE);
                mPlaybackFailureCb.setChecked(false);
                mBlurredImageCb.setVisibility(View.GONE);
                mBlurredImageCb.setChecked(false);
                mOthersCb.setVisibility(View.GONE);
                mOthersCb.setChecked(false);
                break;
            case R.id.playback_failure:
                mLaggyStreamingCb.setVisibility(View.GONE);
                mLaggyStreamingCb.setChecked(false);
                mPlaybackFailureCb.setVisibility(View.VISIBLE);
                mPlaybackFailureCb.setChecked(true);
                mBlurredImageCb.setVisibility(View.GONE);
                mBlurredImageCb.setChecked(false);
                mOthersCb.setVisibility(View.GONE);
                mOthersCb.setChecked(false);
                break;
            case R.id.blurred_image:
                mLaggyStreamingCb.setVisibility(View.GONE);
                mLaggyStreamingCb.setChecked(false);
                mPlaybackFailureCb.setVisibility(View.GONE);
                mPlaybackFailureCb.setChecked(false);
                mBlurredImageCb.setVisibility(View.VISIBLE);
                mBlurredImageCb.setChecked(true);
                mOthersCb.setVisibility(View.GONE);
                mOthersCb.setChecked(false);
                break;
            case R.id.others:
                mLaggyStreamingCb.setVisibility(View.GONE);
                mLaggyStreamingCb.setChecked(false);
                mPlaybackFailureCb.setVisibility(View.GONE);
                mPlaybackFailureCb.setChecked(false);
                mBlurredImageCb.setVisibility(View.GONE);
                mBlurredImageCb.setChecked(false);
                mOthersCb.setVisibility(View.VISIBLE);
                mOthersCb.setChecked(true);
                break;
        }
    }

}
