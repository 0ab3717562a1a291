/*
 * Collects a camera feedback report: the user picks one of four categories, enters a contact email
 * and a description, and submits a ticket. On submit the inputs are checked and a parameter map is
 * built from the cached user and the app version. The account level is taken from the cache, or
 * fetched again over the network when its expiry time has passed. uploadFeedback then posts the
 * ticket and, only if that succeeds, uploads the log file. The outcome reaches uiHandler as a
 * message, which closes the loading dialog and shows a toast. user and device are read from the
 * cache in onCreate, and submitFeedback and uploadFeedback both dereference them.
 */
package com.galrenex.ewelinkcamera.Activity.FeedBack;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galrenex.ewelinkcamera.Model.Device;
import com.galrenex.ewelinkcamera.Model.User;
import com.galrenex.ewelinkcamera.R;
import com.galrenex.ewelinkcamera.View.LoadingDialog;
import com.galrenex.ewelinkcamera.feedback.FeedbackUploader;
import com.galrenex.ewelinkcamera.log.AppLogger;
import com.galrenex.ewelinkcamera.net.ApiCallback;
import com.galrenex.ewelinkcamera.net.ApiClient;
import com.galrenex.ewelinkcamera.net.request.UserInfoRequest;
import com.galrenex.ewelinkcamera.util.AccountUtil;
import com.galrenex.ewelinkcamera.util.AppUtil;
import com.galrenex.ewelinkcamera.util.CacheStore;
import com.galrenex.ewelinkcamera.util.ToastUtil;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

@SuppressLint("NonConstantResourceId")
public class CameraFeedBackActivity extends AppCompatActivity {

    /**
     * These strings are filled in by ButterKnife.bind in onCreate, so they hold null until that
     * call.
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
     * Only one of these four boxes is visible and checked at a time, and getFeedbackType turns
     * that box into the category key.
     */
    @BindView(R.id.laggy_streaming_cb)
    CheckBox mLaggyStreamingCb;
    @BindView(R.id.playback_failure_cb)
    CheckBox mPlaybackFailureCb;
    @BindView(R.id.blurred_image_cb)
    CheckBox mBlurredImageCb;
    @BindView(R.id.others_cb)
    CheckBox mOthersCb;

    /**
     * Despite its name, this field holds the contact email: it is checked with isValidEmail and
     * sent as "email". The account name sent comes from the cached user instead.
     */
    @BindView(R.id.account)
    EditText mAccountEditText;
    @BindView(R.id.content)
    EditText mContentEditText;

    /**
     * Supplies the device id and key for both the user-info request and the log upload.
     */
    Device device;
    User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_feedback_layout);
        // Binding must come before resetCheckBoxes, because the checkbox fields are null until
        // ButterKnife assigns them.
        ButterKnife.bind(this);
        resetCheckBoxes();
        this.user = (User) CacheStore.readObject(this, "user.cache");
        this.device = (Device) CacheStore.readObject(this, "device.cache");
    }

    /**
     * Sets the starting state to "others", which matches the fallback in getFeedbackType.
     */
    private void resetCheckBoxes() {
        mLaggyStreamingCb.setVisibility(View.GONE);
        mLaggyStreamingCb.setChecked(false);
        mPlaybackFailureCb.setVisibility(View.GONE);
        mPlaybackFailureCb.setChecked(false);
        mBlurredImageCb.setVisibility(View.GONE);
        mBlurredImageCb.setChecked(false);
        mOthersCb.setVisibility(View.VISIBLE);
        mOthersCb.setChecked(true);
    }

    @OnClick({R.id.back_press, R.id.submit, R.id.blurred_image, R.id.playback_failure, R.id.laggy_streaming, R.id.others})
    public void onItemClick(View view) {
        switch (view.getId()) {
            case R.id.back_press: {
                finish();
                break;
            }
            case R.id.submit: {
                submitFeedback();
                break;
            }
            // Reached by the four category rows, whose ids selectFeedbackType handles.
            default:{
                selectFeedbackType(view.getId());
            }
        }
    }

    /**
     * Checks the boxes in a fixed order and returns the first checked one. When none is checked,
     * the result is "camera_others". Because selectFeedbackType keeps exactly one box checked, the
     * order only matters if that rule is broken.
     */
    public String getFeedbackType() {
        String feedbackType;
        if (mLaggyStreamingCb.isChecked()) {
            feedbackType = "laggy_streaming";
        } else if (mPlaybackFailureCb.isChecked()) {
            feedbackType = "playback_failure";
        } else if (mBlurredImageCb.isChecked()) {
            feedbackType = "blurred_image";
        } else {
            feedbackType = "camera_others";
        }
        return feedbackType;
    }

    // message 1: upload succeeded, message 2: upload failed
    Handler uiHandler = new Handler(Looper.myLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The dialog is dismissed for every message, including values other than 1 and 2.
            LoadingDialog.dismiss();
             AppLogger.debug("PostUpLoadRequest", "UIHandler get message :" + msg.what);
            switch (msg.what) {
                case 1: {
                    ToastUtil.show(CameraFeedBackActivity.this, FEEDBACK_SUCCESS_STRING);
                    // Success closes the screen. On failure the screen stays open with the typed
                    // text, so the user can retry.
                    finish();
                    break;
                }
                case 2: {
                    ToastUtil.show(CameraFeedBackActivity.this, FEEDBACK_FAIL_STRING);
                    break;
                }
            }
        }
    };

    /**
     * Checks that the contact is non-empty, then that the content is non-empty, then that the
     * trimmed contact is a valid email. Each failed check shows its own toast and stops before any
     * network call.
     */
    private void submitFeedback() {
        final String content = mContentEditText.getText().toString();
        String account = mAccountEditText.getText().toString();
        if (account.equals("")) {
            ToastUtil.show(this, FEEDBACK_REQUEST_CONTACT_STRING);
            return;
        }
        if (content.equals("")) {
            ToastUtil.show(this, FEEDBACK_REQUEST_CONTENT_STRING);
            return;
        }
        if (AccountUtil.isValidEmail(account.trim(), true)) {
            // Each branch below ends in uploadFeedback, whose callbacks post the message that
            // dismisses this dialog.
            LoadingDialog.show(this, LOADING_STRING,false);
            String userAccount = user.getAccount();
            final String feedbackType = getFeedbackType();
            String tagTitle = FeedbackUploader.getTypeName(this, feedbackType);
            String version = AppUtil.getVersionName(this);
            String region = user.getRegion();
            String country = user.getCountry();
            // For example, version "1.2.0", region "eu" and account "x" give
            // "Version:1.2.0-eu,account:x".
            String logTitle = ("Version:" + version) + "-" + region + "," + "account:" + userAccount;
            // Declared final because the anonymous listener below adds "accountLevel" to it after
            // the request returns.
            final HashMap<String, Object> params = new HashMap<>();
            params.put("appname", "ewelink_camera");
            params.put("appVersion", version);
            params.put("email", account);
            params.put("region", region);
            params.put("country", country);
            params.put("userAccount", userAccount);
            params.put("logTitle", logTitle);
            params.put("content", content);
            params.put("firType", FeedbackUploader.getFirstType(this));
            // The category is sent as a nested map, with the key from getFeedbackType and its
            // display name.
            HashMap<String, String> secType = new HashMap<>();
            secType.put("key", feedbackType);
            secType.put("name", tagTitle);
            params.put("secType", secType);
            long expiredAt = user.getLevelExpiredAt();
            // the cached account level has expired, so fetch it again before uploading
            if (new Date().getTime() > expiredAt) {
                try {
                    UserInfoRequest request = new UserInfoRequest(user.getRegion(), device.getDeviceId(), device.getDeviceKey());
                    ApiClient.getInstance().sendRequest("GetUserInfo", request, new ApiCallback.ResponseListener() {
                        @Override
                        public void onSuccess(JSONObject json, String tag) {
                            try {
                                // optJSONObject returns null when "data" or "owner" is missing.
                                // The chained call then throws, and the catch below falls back to
                                // "free".
                                int accountLevel = json.optJSONObject("data").optJSONObject("owner").optInt("accountLevel");
                                long levelExpiredAt = json.optJSONObject("data").optJSONObject("owner").optLong("levelExpiredAt");
                                String level;
                                // 10 maps to "free" and 20 to "advanced". Any other value becomes
                                // "professional", including the 0 that optInt returns when the
                                // field is absent.
                                if (accountLevel == 10) {
                                    level = "free";
                                } else if (accountLevel == 20) {
                                    level = "advanced";
                                } else {
                                    level = "professional";
                                }
                                user.setAccountLevel(level);
                                user.setLevelExpiredAt(levelExpiredAt);
                                // Saving the new expiry lets later submissions skip this request
                                // until it passes again.
                                CacheStore.saveObject(CameraFeedBackActivity.this, user, "user.cache");
                                params.put("accountLevel", level);
                            } catch (Exception e1) {
                                params.put("accountLevel", "free");
                            } finally {
                                // Runs after either the parsed level or the "free" fallback has
                                // been stored, so the ticket is sent in both cases.
                                uploadFeedback(params);
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            // A failed lookup does not block the feedback; the ticket is sent with
                            // level "free".
                            params.put("accountLevel", "free");
                            uploadFeedback(params);
                        }
                    });
                } catch (Exception e) {
                    // Covers exceptions thrown while building or sending the request, with the
                    // same "free" fallback.
                    params.put("accountLevel", "free");
                    uploadFeedback(params);
                }
            } else {
                // The cached level is still valid, so no network call is made.
                params.put("accountLevel", user.getAccountLevel());
                uploadFeedback(params);
            }
        } else {
            ToastUtil.show(this, EMAIL_FORMAT_ERROR_STRING);
        }
    }

    /**
     * Chains two uploads: the log file is sent only after the ticket succeeds. The result goes
     * through uiHandler rather than touching views here, so the UI work runs on the handler's
     * looper whatever thread the callbacks use.
     */
    private void uploadFeedback(HashMap<String,Object> params){
        AppLogger.info("PostUpLoadRequest", "upLoadTicket");
        FeedbackUploader.uploadTicket(params, new ApiCallback.ResponseListener() {
            @Override
            public void onSuccess(JSONObject jsonObject, String tag) {
                AppLogger.info("PostUpLoadRequest", "upLoadTicket onSuccess:"+jsonObject);
                File logFile = new File(AppLogger.getLogFilePath());
                // The log is uploaded with the tag "user-feedback". If this step fails, message 2
                // is sent and the user sees the failure toast, even though the ticket call
                // succeeded.
                AppLogger.uploadLog(logFile, user.getRegion(), device.getDeviceId(), device.getDeviceKey(), "user-feedback", new AppLogger.UploadCallback() {
                    @Override
                    public void onSuccess() {
                        AppLogger.info("PostUpLoadRequest", "upLoadSilentLog onSuccess");
                        uiHandler.sendEmptyMessage(1);
                    }

                    @Override
                    public void onFail() {
                        AppLogger.info("PostUpLoadRequest", "upLoadSilentLog onFail");
                        uiHandler.sendEmptyMessage(2);
                    }
                });
            }

            @Override
            public void onError(Exception ex) {
                 AppLogger.error("PostUpLoadRequest", " _upLoadTicket error ", ex);
                // When the ticket fails, the log upload is skipped.
                uiHandler.sendEmptyMessage(2);
            }
        });
    }

    /**
     * Each case makes the chosen box visible and checked, and hides and unchecks the other three.
     * For example, tapping blurred_image leaves only mBlurredImageCb checked, so getFeedbackType
     * returns "blurred_image". Ids not listed change nothing.
     */
    private void selectFeedbackType(int id) {
        switch (id) {
            case R.id.laggy_streaming: {
                mLaggyStreamingCb.setVisibility(View.VISIBLE);
                mLaggyStreamingCb.setChecked(true);
                mPlaybackFailureCb.setVisibility(View.GONE);
                mPlaybackFailureCb.setChecked(false);
                mBlurredImageCb.setVisibility(View.GONE);
                mBlurredImageCb.setChecked(false);
                mOthersCb.setVisibility(View.GONE);
                mOthersCb.setChecked(false);
                break;
            }
            case R.id.playback_failure: {
                mLaggyStreamingCb.setVisibility(View.GONE);
                mLaggyStreamingCb.setChecked(false);
                mPlaybackFailureCb.setVisibility(View.VISIBLE);
                mPlaybackFailureCb.setChecked(true);
                mBlurredImageCb.setVisibility(View.GONE);
                mBlurredImageCb.setChecked(false);
                mOthersCb.setVisibility(View.GONE);
                mOthersCb.setChecked(false);
                break;
            }
            case R.id.blurred_image: {
                mLaggyStreamingCb.setVisibility(View.GONE);
                mLaggyStreamingCb.setChecked(false);
                mPlaybackFailureCb.setVisibility(View.GONE);
                mPlaybackFailureCb.setChecked(false);
                mBlurredImageCb.setVisibility(View.VISIBLE);
                mBlurredImageCb.setChecked(true);
                mOthersCb.setVisibility(View.GONE);
                mOthersCb.setChecked(false);
                break;
            }
            case R.id.others: {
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
}
