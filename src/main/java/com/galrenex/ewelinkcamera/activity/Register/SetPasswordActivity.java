/*
 * Runs the screen where a user enters a verification code and a new password twice, either to
 * register or to reset a password. onCreate reads the User and a mode string from the launching
 * intent and starts a 60-second countdown that keeps the resend link disabled. All clicks go
 * through operation, which validates the inputs and then sends a register, reset or resend-code
 * request through HttpUtil. When the server reports success for register or reset, goLoginActivity
 * hands the account and region data back as the activity result and closes the screen. The mode
 * string is checked again in operation and sendVerifyCode, so it must be set before any click.
 */
package com.galrenex.ewelinkcamera.activity.Register;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galrenex.ewelinkcamera.Http.BaseResponse;
import com.galrenex.ewelinkcamera.Http.HttpUtil;
import com.galrenex.ewelinkcamera.Http.request.RegisterRequest;
import com.galrenex.ewelinkcamera.Http.request.ResetPasswordRequest;
import com.galrenex.ewelinkcamera.Http.request.VerificationCodeRequest;
import com.galrenex.ewelinkcamera.Log.LogUtil;
import com.galrenex.ewelinkcamera.Model.User;
import com.galrenex.ewelinkcamera.R;
import com.galrenex.ewelinkcamera.Util.FormatVerifyUtils;
import com.galrenex.ewelinkcamera.Util.NetWorkUtil;
import com.galrenex.ewelinkcamera.Util.ToastUtils;
import com.galrenex.ewelinkcamera.View.LoadingDialog;
import com.galrenex.ewelinkcamera.activity.WebViewActivity;

import org.json.JSONObject;

public class SetPasswordActivity extends AppCompatActivity {

    /**
     * Log tag used by most log calls below; the countdown and onDestroy pass the same text
     * directly.
     */
    private static final String TAG = "SetPasswordActivity";

    public static final String UPDATE_ACCOUNT_TEXT = "AccountText";
    public static final String UPDATE_COUNTRY_TEXT = "CountryText";

    @BindView(R.id.account)
    TextView mAccountTv;
    @BindView(R.id.verify_code)
    EditText mVerifyCodeEd;
    @BindView(R.id.set_password)
    EditText mSetPasswordEd;
    @BindView(R.id.set_password_again)
    EditText mSetPasswordAgainEd;
    @BindView(R.id.resend_verify)
    TextView mResendVerifyCodeTv;
    @BindView(R.id.verify_code_tips)
    LinearLayout mVerifyCodeTipsLL;
    /**
     * Filled from a string resource at bind time and later used, without its 《 》 brackets, as the
     * title of the web page screen.
     */
    @BindString(R.string.user_agreement)
    String USER_AGREEMENT_STRING;
    @BindString(R.string.privacy_policy)
    String PRIVACY_STRING;
    @BindView(R.id.title)
    TextView mTitle;

    /**
     * The value "Register" selects the registration flow; any other value selects password reset.
     * It is compared in onCreate, operation and sendVerifyCode.
     */
    String _title;
    /**
     * Supplies the account, region and prefix for every request, the two link URLs, and the names
     * and country returned as the result.
     */
    User _user;
    /**
     * Non-null only while a countdown is running; startCountDown uses this to avoid a second
     * timer, and onFinish and onDestroy set it back to null.
     */
    CountDownTimer mCountDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.set_password_layout);

        // Must run after setContentView, because binding looks the views up in the layout just
        // set; the bound fields stay null until then.
        ButterKnife.bind(this);

        Intent intent = getIntent();
        // The caller must put a bundle under "BundleArgs" holding "ArgsUser" and "Title"; without
        // them the lines below throw a NullPointerException.
        Bundle bundle = intent.getBundleExtra("BundleArgs");
        _user = (User) bundle.getSerializable("ArgsUser");
        _title = bundle.getString("Title");
        if (_title.equals("Register")) {
            mTitle.setText(getString(R.string.register));
        } else {
            mTitle.setText(getString(R.string.forgot_password));
        }
        mAccountTv.setText(_user.getAccount());

        // Starts the countdown as soon as the screen opens, so the resend link cannot be tapped
        // for the first 60 seconds.
        startCountDown();
    }
    /**
     * Builds and starts a 60-second timer that ticks once a second, but only if none is running.
     * While it runs the resend link is unclickable, shown in the warning colour, and the tips
     * layout is hidden; onFinish reverses all three.
     */
    private void startCountDown() {
        if (mCountDownTimer == null) {
            LogUtil.di("SetPasswordActivity", "CountDownTimer start");
            mCountDownTimer = new CountDownTimer(60 * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Integer division truncates the remaining time, so 59400 ms remaining shows
                    // as 59.
                    String value = String.valueOf((int) (millisUntilFinished / 1000));
                    LogUtil.di("SetPasswordActivity", "value:" + value);
                    mResendVerifyCodeTv.setText(String.format(getString(R.string.resend_count_down), value));
                }

                @Override
                public void onFinish() {
                    mResendVerifyCodeTv.setClickable(true);
                    mVerifyCodeTipsLL.setVisibility(View.VISIBLE);
                    mResendVerifyCodeTv.setText(getString(R.string.send_verify_code));
                    mResendVerifyCodeTv.setTextColor(getResources().getColor(R.color.confirm_dialog_btn_text_color));
                    // Clearing the field lets the next startCountDown call build a fresh timer
                    // instead of returning early.
                    mCountDownTimer.cancel();
                    mCountDownTimer = null;
                }
            };
            // These are set before start so the link is already disabled when the first tick
            // arrives.
            mResendVerifyCodeTv.setClickable(false);
            mVerifyCodeTipsLL.setVisibility(View.GONE);
            mResendVerifyCodeTv.setTextColor(getResources().getColor(R.color.login_warning_text_color));
            mCountDownTimer.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.di("SetPasswordActivity", "onDestroy");
        // Stops the ticks so they no longer update views of a destroyed screen.
        if (mCountDownTimer != null) {
            LogUtil.di("SetPasswordActivity", "CountDownTimer cancel");
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

    @OnClick({R.id.finish,R.id.back_press, R.id.resend_verify, R.id.user_agreement, R.id.privacy})
    public void operation(View view) {

        // Back works without a network; every other button first requires a connection.
        if (view.getId() == R.id.back_press) {
            finish();
        } else {
            if (!NetWorkUtil.isNetConnected(this)) {
                ToastUtils.showToast(this, getString(R.string.network_disable));
                return;
            }
            if (view.getId() == R.id.finish) {
                String verifyCodeStr = mVerifyCodeEd.getText().toString();
                String passwordStr = mSetPasswordEd.getText().toString();
                String passwordAgainStr = mSetPasswordAgainEd.getText().toString();
                // Checks run in a fixed order and the first failure shows its toast and stops:
                // code present, password present, password at least 8 characters, confirmation
                // present, both passwords equal. For example, "abc123" passes the presence check
                // but fails the length check (6 < 8).
                if (verifyCodeStr.equals("")) {
                    ToastUtils.showToast(this, getString(R.string.input_verify_code));
                    return;
                }
                if (passwordStr.equals("")) {
                    ToastUtils.showToast(this, getString(R.string.input_password));
                    return;
                }
                if (passwordStr.length() < 8) {
                    ToastUtils.showToast(this, getString(R.string.password_length_invalid));
                    return;
                }
                if (passwordAgainStr.equals("")) {
                    ToastUtils.showToast(this, getString(R.string.input_password));
                    return;
                }
                if (!passwordStr.equals(passwordAgainStr)) {
                    ToastUtils.showToast(this, getString(R.string.password_unmatch));
                    return;
                }
                try {
                    // The loading dialog is dismissed by the request callbacks; a
                    // NullPointerException thrown while building the request is only logged.
                    LoadingDialog.showLoadingProgress(this, getString(R.string.loading), false);
                    if (_title.equals("Register")) {
                        doRegister(passwordStr, verifyCodeStr);
                    } else {
                        doReset(passwordStr, verifyCodeStr);
                    }
                } catch (NullPointerException e) {
                    LogUtil.i(TAG, "operation exception:" + e);
                }
            } else if (view.getId() == R.id.resend_verify) {
                sendVerifyCode();
            } else if (view.getId() == R.id.user_agreement) {
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("linkUrl", _user.getUserAgreementUrl());
                // Strips the 《 》 brackets from the resource text, so the page title shows only the
                // bare name.
                intent.putExtra("title", USER_AGREEMENT_STRING.replace("《", "").replace("》", ""));
                startActivity(intent);
                LogUtil.di(TAG, "user_agreement");
            }
            else if (view.getId() == R.id.privacy) {
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("linkUrl", _user.getPrivacyUrl());
                intent.putExtra("title", PRIVACY_STRING.replace("《", "").replace("》", ""));
                startActivity(intent);
                LogUtil.di(TAG, "privacy");
            }
        }
    }

    /**
     * Requests a new code for the normalized account, with type 0 in register mode and 1 in reset
     * mode. A success code restarts the countdown, and the rapid-request code shows a toast. A
     * response with no "error" value is only logged, and a failed request is logged after
     * dismissing the dialog.
     */
    private void sendVerifyCode() {
        LogUtil.di(TAG, "sendVerifyCode");

        String account = _user.getAccount();
        String region = _user.getRegion();
        String prefix = _user.getPrefix();
        // The account is normalized with the country prefix before sending; doRegister and doReset
        // do the same.
        account = FormatVerifyUtils.normalizeAccount(account, prefix);

        int type = _title.equals("Register") ? 0 : 1;
        VerificationCodeRequest request = new VerificationCodeRequest(account, region, type);

        HttpUtil.getInstance().sendRequest("GetVerificationCode", request, new BaseResponse.CallBack() {
            @Override
            public void onSuccess(JSONObject result, String tag) {
                LoadingDialog.dismissLoadingProgress();

                // isNull is true when "error" is missing or is JSON null, so such responses are
                // ignored rather than read as code 0.
                if (result.isNull("error")) {
                    LogUtil.i(TAG, "doVerificationCodeRequest error null");
                    return;
                }
                int errorcode = result.optInt("error");
                switch (errorcode) {
                    case HttpUtil.HTTP_RESPONSE_SUCCESS:
                        startCountDown();
                        break;
                    case HttpUtil.LOGIN_RESPONSE_VERIFICATION_REQUEST_RAPID:
                        ToastUtils.showToast(SetPasswordActivity.this, getString(R.string.verify_code_exceed));
                    default:
                        break;
                }
            }

            @Override
            public void onFail(Exception e) {
                LoadingDialog.dismissLoadingProgress();
                LogUtil.di(TAG, "doVerificationCodeRequest onFail e:" + e);
            }
        });
    }

    /**
     * Sends the normalized account, password, region, prefix and code. On success it returns the
     * account as the user entered it, not the normalized form. A wrong-code reply shows a toast,
     * and other codes are ignored.
     */
    private void doRegister(String psw, String verifyCode) throws NullPointerException {
        String account = _user.getAccount();
        String region = _user.getRegion();
        String prefix = _user.getPrefix();
        String normalizedAccount = FormatVerifyUtils.normalizeAccount(account, prefix);

        RegisterRequest request = new RegisterRequest(normalizedAccount, psw, region, prefix, verifyCode);
        HttpUtil.getInstance().sendRequest("AccountRegister", request, new BaseResponse.CallBack() {
            @Override
            public void onSuccess(JSONObject result, String tag) {
                LoadingDialog.dismissLoadingProgress();
                if (result.isNull("error")) {
                    return;
                }
                int errorcode = result.optInt("error");
                switch (errorcode) {
                    case HttpUtil.HTTP_RESPONSE_SUCCESS:
                        // Passes the account exactly as entered, not the normalized value sent to
                        // the server.
                        goLoginActivity(account);
                        break;
                    case HttpUtil.LOGIN_RESPONSE_USER_VERIFICATION_CODE_ERROR:
                        ToastUtils.showToast(SetPasswordActivity.this, getString(R.string.verify_code_error));
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onFail(Exception e) {
                LoadingDialog.dismissLoadingProgress();
            }
        });
    }

    /**
     * Works like doRegister, except that the request carries no prefix.
     */
    private void doReset(String psw, String verifyCode) throws NullPointerException {
        String account = _user.getAccount();
        String region = _user.getRegion();
        String prefix = _user.getPrefix();
        String normalizedAccount = FormatVerifyUtils.normalizeAccount(account, prefix);

        ResetPasswordRequest request = new ResetPasswordRequest(normalizedAccount, psw, region, verifyCode);

        HttpUtil.getInstance().sendRequest("ResetPassword", request, new BaseResponse.CallBack() {
            @Override
            public void onSuccess(JSONObject result, String tag) {
                LoadingDialog.dismissLoadingProgress();
                if (result.isNull("error")) {
                    return;
                }
                int errorcode = result.optInt("error");
                switch (errorcode) {
                    case HttpUtil.HTTP_RESPONSE_SUCCESS:
                        goLoginActivity(account);
                        break;
                    case HttpUtil.LOGIN_RESPONSE_USER_VERIFICATION_CODE_ERROR:
                        ToastUtils.showToast(SetPasswordActivity.this, getString(R.string.verify_code_error));
                    default:
                        break;
                }
            }

            @Override
            public void onFail(Exception e) {
                LoadingDialog.dismissLoadingProgress();
            }
        });
    }

    /**
     * Puts the user's region, country, prefix, three localized names and the given account into
     * the result intent, sets RESULT_OK and finishes. An activity that started this one for a
     * result receives them.
     */
    private void goLoginActivity(String _userAccount) throws NullPointerException {
        try {
            String zh_hansName = _user.getZhHansName();
            String zh_hantName = _user.getZhHantName();
            String enName = _user.getEnName();
            String prefix = _user.getPrefix();
            String region = _user.getRegion();
            String country = _user.getCountry();

            Intent intent = new Intent();
            intent.putExtra("region", region);
            intent.putExtra("country", country);
            intent.putExtra("prefix", prefix);
            intent.putExtra("zh-Hans_name", zh_hansName);
            intent.putExtra("zh-Hant_name", zh_hantName);
            intent.putExtra("en_name", enName);
            intent.putExtra("account", _userAccount);

            setResult(RESULT_OK, intent);
            finish();
        } catch (Exception e) {
            // The stack trace is printed and the exception rethrown, so the calling callback still
            // sees the failure.
            e.printStackTrace();
            throw e;
        }
    }
}
