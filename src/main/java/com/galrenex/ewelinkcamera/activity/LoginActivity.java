/*
 * Runs the login screen. It restores a cached user and device, and goes straight to the viewer
 * when the cached user is marked as logged in. Otherwise it asks for permissions, loads the
 * country list and fills the country, account and password fields. A login press looks up the
 * region in a downloaded region map, checks the input, then runs a chain of HTTP requests in
 * onSuccess, each started when the previous tag succeeds: LoginTag, QueryRegisterLimit, WsUrlTag
 * and BindTag. Results collect on the shared _user and _deviceInterface objects, which
 * goViewerScreen writes to the cache files and passes to the viewer. Failures and cancels are
 * posted as codes to mUIHandler, which closes the loading dialog and shows the matching message.
 */
package com.galrenex.ewelinkcamera.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import butterknife.BindDrawable;
import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galrenex.ewelinkcamera.AsyncTask.AsyncTaskCallBack;
import com.galrenex.ewelinkcamera.AsyncTask.CMSRequestAsyncTask;
import com.galrenex.ewelinkcamera.AsyncTask.ParseCountryCodeJsonAsyncTask;
import com.galrenex.ewelinkcamera.Http.BaseResponse;
import com.galrenex.ewelinkcamera.Http.HttpUtil;
import com.galrenex.ewelinkcamera.Http.request.BindRequest;
import com.galrenex.ewelinkcamera.Http.request.DispWsUrlRequest;
import com.galrenex.ewelinkcamera.Http.request.GetRegionMapRequest;
import com.galrenex.ewelinkcamera.Http.request.LoginRequest;
import com.galrenex.ewelinkcamera.Http.request.QueryCameraRegisterLimits;
import com.galrenex.ewelinkcamera.Log.LogUtil;
import com.galrenex.ewelinkcamera.MainApplication;
import com.galrenex.ewelinkcamera.Model.Device;
import com.galrenex.ewelinkcamera.Model.IDevice;
import com.galrenex.ewelinkcamera.Model.User;
import com.galrenex.ewelinkcamera.R;
import com.galrenex.ewelinkcamera.Util.AppInfo;
import com.galrenex.ewelinkcamera.Util.CountryCodeUtil;
import com.galrenex.ewelinkcamera.Util.FileUtils;
import com.galrenex.ewelinkcamera.Util.FormatVerifyUtils;
import com.galrenex.ewelinkcamera.Util.ToastUtils;
import com.galrenex.ewelinkcamera.Util.TransInformation;
import com.galrenex.ewelinkcamera.View.CommonDialog;
import com.galrenex.ewelinkcamera.View.DialogManager;
import com.galrenex.ewelinkcamera.View.LoadingDialog;
import com.galrenex.ewelinkcamera.activity.FeedBack.LoginFeedBackActivity;
import com.galrenex.ewelinkcamera.activity.Register.RegisterOrForgotActivity;
import com.galrenex.ewelinkcamera.activity.viewer.ViewerActivity;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the BaseResponse.CallBack for every request in the login chain, so onSuccess tells the
 * replies apart by the tag string given to sendRequest.
 */
public class LoginActivity extends BaseActivity implements BaseResponse.CallBack {

    /**
     * The views, drawables and strings annotated with Bind are null until ButterKnife.bind runs in
     * onCreate.
     */
    @BindView(R.id.countryEd)
    EditText mCountryEd;
    @BindView(R.id.login)
    Button mLoginBtn;
    @BindView(R.id.accountEd)
    EditText mAccountEd;

    @BindView(R.id.account_clear)
    ImageView mAccountClearIv;

    @BindView(R.id.passwordEd)
    EditText mPasswordEd;

    @BindView(R.id.pwd_visibility)
    ImageView mPwdVisibilityIv;

    /**
     * Device settings restored from device.cache, or a fresh Device. The WsUrlTag and BindTag
     * replies fill it before goViewerScreen caches it again.
     */
    private IDevice _deviceInterface;
    /**
     * Holds location, account, tokens, membership and the login flag. It is restored from
     * user.cache and written back only in goViewerScreen.
     */
    private User _user;
    /**
     * Path of the server region map in the app's files directory. parseCountryJson sets it, and
     * every login press reads it.
     */
    private File regionMapFile;

    /**
     * Country entries from the async parse. It stays null until the parse finishes, so until then
     * the country field click opens nothing.
     */
    private ArrayList mSortedCountryList;

    /**
     * Request codes that onActivityResult uses to tell apart the screens started for a result.
     */
    private static final int APPLY_PERMISSION = 1;

    private static final int SELECT_COUNTRY_CODE = 2;

    private static final int REGISTER_OR_RESET_PASSWORD = 3;

    /**
     * Local outcome codes posted to mUIHandler next to HttpUtil's response codes. They share one
     * switch, so they must not clash with those codes.
     */
    public static final int LOGIN_USER_INPUT_ACCOUNT_EMPTY = 7001;

    public static final int LOGIN_USER_INPUT_PASSWORD_EMPTY = 7002;

    public static final int LOGIN_USER_INPUT_REGION_EMPTY = 7003;

    /**
     * mUIHandler has no case for this code, so posting it only closes the loading dialog.
     */
    public static final int LOGIN_USER_USER_CANCEL = 7004;

    public static final int LOGIN_USER_INPUT_EMAIL_ACCOUNT_ERROR = 7005;

    /**
     * Name of the region map file, saved under getFilesDir and read on login.
     */
    public static final String REGION_FILE_NAME = "RegionMapping.txt";

    private static final String TAG = "LoginActivity";

    @BindDrawable(R.drawable.ic_login_account)
    Drawable IC_ACCOUNT_INPUT_LEFT;

    @BindDrawable(R.drawable.ic_login_account_clear)
    Drawable IC_ACCOUNT_INPUT_RIGHT;

    @BindDrawable(R.drawable.ic_login_password)
    Drawable IC_PASSWORD_INPUT_LEFT;

    @BindDrawable(R.drawable.ic_login_password_visible)
    Drawable IC_PASSWORD_INPUT_RIGHT_VISIBLE;

    @BindDrawable(R.drawable.ic_login_password_invisible)
    Drawable IC_PASSWORD_INPUT_RIGHT_INVISIBLE;

    @BindDrawable(R.drawable.ic_login_country)
    Drawable IC_COUNTRY_INPUT_LEFT;

    @BindDrawable(R.drawable.ic_login_country_arrow)
    Drawable IC_COUNTRY_INPUT_RIGHT;

    @BindString(R.string.guidance)
    String GUIDANCE_STRING;

    @BindString(R.string.login)
    String LOGIN_STRING;

    @BindString(R.string.loading)
    String LOADING_STRING;

    @BindString(R.string.dialog_submit_message)
    String DIALOG_CONFIRM_STRING;

    @BindString(R.string.country_empty)
    String LOGIN_COUNTRY_EMPTY_STRING;

    @BindString(R.string.user_name_or_password_empty)
    String LOGIN_USER_EMPTY_STRING;

    @BindString(R.string.login_fail)
    String LOGIN_FAIL_STRING;

    @BindString(R.string.login_info_error)
    String LOGIN_INFO_ERROR_STRING;

    @BindString(R.string.login_overdue)
    String LOGIN_OVERDUE_STRING;

    @BindString(R.string.device_register_fail)
    String DEVICE_REGISTER_FAIL_STRING;

    @BindString(R.string.country_edit_text_hint)
    String COUNTRY_INPUT_HINT_STRING;

    @BindString(R.string.account_edit_text_hint)
    String ACCOUNT_INPUT_HINT_STRING;

    @BindString(R.string.password_edit_text_hint)
    String PASSWORD_INPUT_HINT_STRING;

    @BindString(R.string.feedback_fail)
    String FEEDBACK_FAIL_STRING;

    @BindString(R.string.feedback_success)
    String FEEDBACK_SUCCESS_STRING;

    @BindString(R.string.email_format_error)
    String EMAIL_FORMAT_ERROR_STRING;

    @BindString(R.string.privacy_policy)
    String PRIVACY_STRING;

    @BindString(R.string.user_agreement)
    String USER_AGREEMENT_STRING;

    @BindString(R.string.user_inexistence)
    String USER_INEXISTENCE_STRING;

    @BindString(R.string.upgrade_app_version)
    String UPGRADE_APP_VERSION_STRING;

    /**
     * Bound to the looper of the thread that creates the activity. The login chain posts every
     * outcome here instead of touching views in the HTTP callbacks.
     */
    Handler mUIHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every message closes the loading dialog first, unless the activity is finishing.
            // Codes with no case, such as LOGIN_USER_USER_CANCEL and LOGIN_PROCESSOR_FINISH,
            // therefore act only as a dismiss.
            if (!isFinishing()) {
                LoadingDialog.dismissLoadingProgress();
            }

            LogUtil.i(TAG, "UIHandler get message :" + msg.what);

            switch (msg.what) {
                case LOGIN_USER_INPUT_REGION_EMPTY:
                    ToastUtils.showToast(LoginActivity.this, LOGIN_COUNTRY_EMPTY_STRING);
                    break;
                // An empty account and an empty password share the same toast.
                case LOGIN_USER_INPUT_ACCOUNT_EMPTY:
                case LOGIN_USER_INPUT_PASSWORD_EMPTY:
                    ToastUtils.showToast(LoginActivity.this, LOGIN_USER_EMPTY_STRING);
                    break;
                case LOGIN_USER_INPUT_EMAIL_ACCOUNT_ERROR:
                    DialogManager.showWarmingConfirmDialog(LoginActivity.this, EMAIL_FORMAT_ERROR_STRING, DIALOG_CONFIRM_STRING, null);
                    break;
                // A bad login reply, a transport failure and a failed WebSocket address lookup all
                // show the same general login failure dialog.
                case HttpUtil.LOGIN_RESPONSE_ERROR:
                case HttpUtil.HTTP_RESPONSE_ERROR:
                case HttpUtil.GET_WS_URL_RESPONSE_FAIL:
                    DialogManager.showWarmingConfirmDialog(LoginActivity.this, LOGIN_FAIL_STRING, DIALOG_CONFIRM_STRING, null);
                    break;
                case HttpUtil.BIND_RESPONSE_FAIL:
                    DialogManager.showWarmingConfirmDialog(LoginActivity.this, DEVICE_REGISTER_FAIL_STRING, DIALOG_CONFIRM_STRING, null);
                    break;
                case HttpUtil.LOGIN_RESPONSE_USER_PWD_INVALID:
                case HttpUtil.LOGIN_RESPONSE_USER_ACCOUNT_OR_PWD_ERROR:
                    DialogManager.showWarmingConfirmDialog(LoginActivity.this, LOGIN_INFO_ERROR_STRING, DIALOG_CONFIRM_STRING, null);
                    break;
                case HttpUtil.LOGIN_RESPONSE_USER_NOT_EXIST:
                    DialogManager.showWarmingConfirmDialog(LoginActivity.this, USER_INEXISTENCE_STRING, DIALOG_CONFIRM_STRING, null);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.di(TAG, "on Create login");
        setContentView(R.layout.login_layout);
        // Must follow setContentView so the annotated views exist. Every later method in this
        // class relies on these bound fields.
        ButterKnife.bind(this);

        // A forceExit extra only adds the overdue-login dialog. Startup then carries on as normal.
        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("forceExit") && getIntent().getExtras().getBoolean("forceExit")) {
                LogUtil.i(TAG, "forceExit");
                DialogManager.showWarmingConfirmDialog(this, LOGIN_OVERDUE_STRING, DIALOG_CONFIRM_STRING, null);
            }
        }

        // When deserialize returns null, a fresh object replaces it. From here on,
        // _deviceInterface and _user are both non-null for the rest of the class.
        _deviceInterface = (IDevice) FileUtils.deserialize(this, "device.cache");
        LogUtil.di(TAG, "_device first:" + _deviceInterface);
        if (_deviceInterface == null) {
            _deviceInterface = new Device();
        }
        _user = (User) FileUtils.deserialize(this, "user.cache");
        LogUtil.di(TAG, "_user:" + _user);
        if (_user == null) {
            _user = new User();
        } else {
            // A cached login flag of 1, set in the BindTag branch before caching, goes straight to
            // the viewer. The return skips permissions, country loading and field setup, but
            // onResume still runs afterwards.
            if (_user.getLogin() == 1) {
                goViewerScreen();
                return;
            }
        }

        String[] permission = {
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
        // PermissionActivity gets the permission list. Its result comes back in onActivityResult,
        // where anything but success finishes this screen.
        startActivityForResult(new Intent(this, PermissionActivity.class)
                .putExtra("key_permission_array", permission), APPLY_PERMISSION);
        // Suppresses the transition animation for the permission screen just started.
        overridePendingTransition(0, 0);
        // These run at once and do not wait for the permission result.
        parseCountryJson();
        initEditText();
        // Adds a fixed suffix to the button text when AppInfo.isTestServer is set.
        mLoginBtn.setText(AppInfo.isTestServer ? LOGIN_STRING + "(测试环境)" : LOGIN_STRING);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new task with the current user and system language starts on every resume. That
        // includes the first resume after onCreate and each return from a child screen.
        new CMSRequestAsyncTask(_user, CountryCodeUtil.getCurrentSysLanguage()).execute();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "onStop");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.i(TAG, "onRestart");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "onStart");
    }

    /**
     * Wires the password toggle and the account clear button, then prefills the fields from the
     * restored _user.
     */
    private void initEditText() {
        LogUtil.di(TAG, "initEditText user:" + _user);
        mPwdVisibilityIv.setOnClickListener(v -> {
            // A stored flag of 1 reveals the password and stores 0. Any other value masks it and
            // stores 1. So each tap flips both the field and the flag on _user.
            boolean pwdVisibility = (_user.getPwdVisible() == 1);
            if (pwdVisibility) {
                mPwdVisibilityIv.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_login_password_visible));
                mPasswordEd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                _user.setPwdVisible(0);
            } else {
                mPwdVisibilityIv.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_login_password_invisible));
                mPasswordEd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                _user.setPwdVisible(1);
            }
            // Puts the cursor after the last character once the transformation has changed.
            mPasswordEd.setSelection(mPasswordEd.getText().toString().length());
        });
        mAccountEd.setTransformationMethod(new TransInformation());
        mAccountClearIv.setOnClickListener(v -> mAccountEd.setText(""));

        // A null cached account leaves the field as the layout defines it.
        String lastLoginAccount = _user.getAccount();
        if (lastLoginAccount != null) {
            mAccountEd.setText(lastLoginAccount);
        }

        String lastLoginPrefix = _user.getPrefix();
        String lastLoginAreaName ;
        // Picks the display name for the system language. The country text is set only when both
        // prefix and name exist, in the form name(prefix), so an English name Canada with prefix
        // +1 shows as Canada(+1).
        if (CountryCodeUtil.getCurrentSysLanguage().equalsIgnoreCase("zh-hans")) {
            lastLoginAreaName = _user.getZhHansName();
        } else {
            lastLoginAreaName = _user.getEnName();
        }
        if (lastLoginPrefix != null && lastLoginAreaName != null) {
            mCountryEd.setText(String.format("%s(%s)", lastLoginAreaName, lastLoginPrefix));
        }
    }

    private void parseCountryJson() {
        // Built from getFilesDir on every call, so the login handler always reads the same path
        // that the download writes.
        regionMapFile = new File(getFilesDir().getPath().concat(File.separator + REGION_FILE_NAME));
        // The task parses LocaleRegionMapping.json, passed to execute, into the country list.
        // onAsyncTaskStart is used only to start the server region map download alongside the
        // parse.
        new ParseCountryCodeJsonAsyncTask(this, new AsyncTaskCallBack() {
            @Override
            public void onAsyncTaskStart() {
                LogUtil.di(TAG, "parseCountryJson onAsyncTaskStart");
                GetRegionMapRequest request = new GetRegionMapRequest();
                HttpUtil.getInstance().sendRequest("GetRegionMap", request, new BaseResponse.CallBack() {
                    @Override
                    public void onSuccess(JSONObject response, String tag) {
                        // Deletes the old file before writing the new reply. A write failure is
                        // only printed. A failed request goes to the empty onFail and leaves the
                        // existing file in place.
                        if (regionMapFile.exists()) {
                            regionMapFile.delete();
                        }
                        try {
                            FileUtils.writeSDFile(regionMapFile.getAbsolutePath(), response.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFail(Exception e) {

                    }
                });
            }

            @Override
            public void onAsyncTaskFinish(ArrayList list) {
                LogUtil.di(TAG, "parseCountryJson onAsyncTaskFinish");
                mSortedCountryList = list;
                // A default is chosen only when the user has neither a region nor a country, so a
                // choice that was cached or made by hand is never overwritten here.
                if (_user.getRegion() == null && _user.getCountry() == null) {
                    String localRegion = CountryCodeUtil.getCountryZipCode(LoginActivity.this).toLowerCase();
                    LogUtil.i(TAG, "localRegion:" + localRegion);
                    // The first entry whose country matches the device country code, ignoring
                    // case, fills every location field and the country text, then the loop stops.
                    // Entries that fail to parse are skipped.
                    for (int i = 0; i < list.size(); i++) {
                        JSONObject jsonObject;
                        try {
                            jsonObject = new JSONObject(list.get(i).toString());
                            if (jsonObject.optString("country").equalsIgnoreCase(localRegion)) {
                                LogUtil.i(TAG, "jsonObject:" + jsonObject);
                                _user.setCountry(jsonObject.optString("country"));
                                _user.setPrefix(jsonObject.optString("prefix"));
                                _user.setZhHansName(jsonObject.optString("zh-Hans_name"));
                                _user.setZhHantName(jsonObject.optString("zh-Hant_name"));
                                _user.setEnName(jsonObject.optString("en_name"));
                                _user.setRegion(jsonObject.optString("region"));
                                String lastLoginAreaName = CountryCodeUtil.getCurrentSysLanguage().equals("zh-hans") ? _user.getZhHansName() : _user.getEnName();
                                mCountryEd.setText(String.format("%s(%s)", lastLoginAreaName, _user.getPrefix()));
                                break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                LogUtil.di(TAG, "onAsyncTaskFinish list:" + mSortedCountryList);
            }
        }).execute("LocaleRegionMapping.json");

    }

    /**
     * Checks the typed input and sends the login request. The login press and the region redirect
     * branch of onSuccess both call it.
     */
    private void doLoginRequest() {
        String prefix = _user.getPrefix();
        String account = mAccountEd.getText().toString().trim();
        String password = mPasswordEd.getText().toString();
        // Checks run in order: country text, then account, then password. The first failure posts
        // its code and returns before the loading dialog appears.
        if (mCountryEd.getText().toString().isEmpty()) {
            mUIHandler.sendEmptyMessage(LOGIN_USER_INPUT_REGION_EMPTY);
            return;
        }
        if (account.isEmpty()) {
            mUIHandler.sendEmptyMessage(LOGIN_USER_INPUT_ACCOUNT_EMPTY);
            return;
        }

        if (password.isEmpty()) {
            mUIHandler.sendEmptyMessage(LOGIN_USER_INPUT_PASSWORD_EMPTY);
            return;
        }

        // The loading dialog opens here, so every later exit from the chain must post a message to
        // mUIHandler to close it.
        LoadingDialog.showLoadingProgress(LoginActivity.this, LOADING_STRING, false);
        // Account and password are stored on _user before the format check, so they persist even
        // when the check fails.
        _user.setAccount(account);
        _user.setPassword(password);
        String resultFormatAccount = FormatVerifyUtils.normalizeAccount(account, prefix);
        // A null from normalizeAccount means the account was rejected. The posted code closes the
        // loading dialog just opened and shows the email format warning.
        if (resultFormatAccount == null) {
            mUIHandler.sendEmptyMessage(LOGIN_USER_INPUT_EMAIL_ACCOUNT_ERROR);
            return;
        }
        // Uses the region currently on _user. The login handler or a redirect may have just
        // replaced it.
        LoginRequest request = new LoginRequest(resultFormatAccount, password, _user.getRegion(), prefix);
        HttpUtil.getInstance().sendRequest("LoginTag", request, this);
    }

    /**
     * Every id listed in the annotation has a case below. Any other id reaching this method
     * throws.
     */
    @OnClick(value = {R.id.login, R.id.create_account, R.id.forgot_password, R.id.countryEd, R.id.guidance, R.id.login_feedback, R.id.user_agreement, R.id.privacy})
    public void onClick(View btn) {
        switch (btn.getId()) {
            case R.id.countryEd:
                // The country picker opens only once the list is loaded and non-empty.
                if (mSortedCountryList != null) {
                    if (mSortedCountryList.size() > 0) {
                        Intent intent = new Intent(this, SelectCountryCodeActivity.class);
                        intent.putStringArrayListExtra("CountryCode", mSortedCountryList);
                        startActivityForResult(intent, SELECT_COUNTRY_CODE);
                    }
                }
                break;
            case R.id.login:
                LogUtil.i(TAG, "on press login");
                try{
                    // The user's prefix, without its plus sign, is looked up under the map's
                    // region object. For a prefix of +852, the key is 852, and the stored region
                    // changes only when that key holds a non-null value.
                    if (regionMapFile.exists()) {
                        JSONObject regionMapJson = new JSONObject(FileUtils.readSDFile(regionMapFile.getAbsolutePath()));
                        String prefix;
                        if (_user.getPrefix().contains("+")) {
                            prefix = _user.getPrefix().replace("+", "");
                        } else {
                            prefix = _user.getPrefix();
                        }
                        if (!regionMapJson.optJSONObject("region").isNull(prefix)) {
                            _user.setRegion(regionMapJson.optJSONObject("region").optString(prefix));
                        }
                    }
                }catch (Exception e){
                    LogUtil.di(TAG, "readSDFile exception" + e);
                }
                // Runs whether or not the region lookup succeeded.
                doLoginRequest();
                break;
            case R.id.guidance:
                // The guide, privacy and agreement pages all open WebViewActivity with a URL taken
                // from _user and a title.
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("linkUrl", _user.getCameraGuideUrl());
                intent.putExtra("title", GUIDANCE_STRING);
                startActivity(intent);
                break;
            case R.id.create_account:
                // Register and Forgot send the same bundle and share one request code. They differ
                // only in the Title value, so onActivityResult handles both the same way.
                intent = new Intent(this, RegisterOrForgotActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("ArgsUser", _user);
                bundle.putString("Title", "Register");
                bundle.putStringArrayList("CountryList", mSortedCountryList);
                intent.putExtra("BundleArgs", bundle);
                startActivityForResult(intent, REGISTER_OR_RESET_PASSWORD);
                LogUtil.di(TAG, "mSortedCountryList:" + mSortedCountryList);
                break;
            case R.id.forgot_password:
                intent = new Intent(this, RegisterOrForgotActivity.class);
                bundle = new Bundle();
                bundle.putSerializable("ArgsUser", _user);
                bundle.putString("Title", "Forgot");
                bundle.putStringArrayList("CountryList", mSortedCountryList);
                intent.putExtra("BundleArgs", bundle);
                startActivityForResult(intent, REGISTER_OR_RESET_PASSWORD);
                break;
            case R.id.login_feedback:
                intent = new Intent(this, LoginFeedBackActivity.class);
                bundle = new Bundle();
                bundle.putSerializable("ArgsUser", _user);
                intent.putExtra("BundleArgs", bundle);
                startActivity(intent);
                break;
            case R.id.privacy:
                intent = new Intent(this,WebViewActivity.class);
                intent.putExtra("linkUrl",_user.getPrivacyUrl());
                // Removes the 《 and 》 brackets from the string before it is used as the page
                // title.
                intent.putExtra("title", PRIVACY_STRING.replace("《","").replace("》",""));
                startActivity(intent);
                break;
            case R.id.user_agreement:
                intent = new Intent(this,WebViewActivity.class);
                intent.putExtra("linkUrl", _user.getUserAgreementUrl());
                intent.putExtra("title",USER_AGREEMENT_STRING.replace("《","").replace("》",""));
                startActivity(intent);
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + btn.getId());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case APPLY_PERMISSION:
                // Any result other than PermissionActivity's success code closes the login screen.
                if (resultCode == PermissionActivity.CALL_BACK_RESULT_CODE_SUCCESS) {
                    LogUtil.i(TAG, "permission grant success");
                } else {
                    LogUtil.i(TAG, "permission grant fail");
                    finish();
                }
                break;
            case SELECT_COUNTRY_CODE:
            case REGISTER_OR_RESET_PASSWORD:
                // A RESULT_OK from the country picker or from the register/forgot screen carries
                // the same location extras. These replace all location fields on _user and the
                // country text. An account extra, when present, also fills the account field.
                // Other results change nothing.
                if (resultCode == RESULT_OK) {
                    _user.setCountry(data.getExtras().getString("country"));
                    _user.setPrefix(data.getExtras().getString("prefix"));
                    _user.setZhHansName(data.getExtras().getString("zh-Hans_name"));
                    _user.setZhHantName(data.getExtras().getString("zh-Hant_name"));
                    _user.setEnName(data.getExtras().getString("en_name"));
                    _user.setRegion(data.getExtras().getString("region"));
                    String lastLoginAreaName = CountryCodeUtil.getCurrentSysLanguage().equals("zh-hans") ? _user.getZhHansName() : _user.getEnName();
                    mCountryEd.setText(String.format("%s(%s)", lastLoginAreaName, _user.getPrefix()));
                    if (data.getExtras().getString("account") != null) {
                        mAccountEd.setText(data.getExtras().getString("account"));
                    }
                }
                break;
        }
    }

    @Override
    public void onSuccess(JSONObject response, String tag) {

        switch (tag) {
            case "LoginTag":
                int error = response.optInt("error");
                switch (error) {
                    case HttpUtil.HTTP_RESPONSE_SUCCESS:
                        try {
                            // saveUserInfo rethrows its errors, so a malformed data object ends in
                            // the catch below and shows the general login failure.
                            saveUserInfo(response.optJSONObject("data"));
                            //查询设备额度
                            QueryCameraRegisterLimits request = new QueryCameraRegisterLimits(AppInfo.getIMEI(this), _user.getRegion(), _user.getAt());
                            if (!response.optJSONObject("data").optJSONObject("user").isNull("appVersion")) {
                                String appVersion = response.optJSONObject("data").optJSONObject("user").optString("appVersion");
                                // A server appVersion lower than 4.13.0 gates the next step behind
                                // an upgrade notice. Confirm continues the chain and cancel sends
                                // 7004, which only closes the loading dialog. A missing appVersion
                                // goes straight on.
                                if (AppInfo.compareVersion(appVersion, "4.13.0") == -1) {
                                    DialogManager.showWarmingConfirmDialog(this, UPGRADE_APP_VERSION_STRING, DIALOG_CONFIRM_STRING, new CommonDialog.DialogClickListener() {
                                        @Override
                                        public void confirm() {
                                            HttpUtil.getInstance().sendRequest("QueryRegisterLimit", request, LoginActivity.this);
                                        }

                                        @Override
                                        public void cancel() {
                                            mUIHandler.sendEmptyMessage(LOGIN_USER_USER_CANCEL);
                                        }
                                    });
                                } else {
                                    HttpUtil.getInstance().sendRequest("QueryRegisterLimit", request, this);
                                }
                            } else {
                                HttpUtil.getInstance().sendRequest("QueryRegisterLimit", request, this);
                            }
                        } catch (Exception e) {
                            LogUtil.i(TAG, "LOGIN TAG ERROR :" + Log.getStackTraceString(e));
                            e.printStackTrace();
                            mUIHandler.sendEmptyMessage(HttpUtil.LOGIN_RESPONSE_ERROR);
                        }
                        break;
                    case HttpUtil.LOGIN_RESPONSE_USER_PWD_INVALID:
                        mUIHandler.sendEmptyMessage(HttpUtil.LOGIN_RESPONSE_USER_PWD_INVALID);
                        break;
                    case HttpUtil.LOGIN_RESPONSE_USER_NOT_EXIST:
                        mUIHandler.sendEmptyMessage(HttpUtil.LOGIN_RESPONSE_USER_NOT_EXIST);
                        break;
                    case HttpUtil.LOGIN_RESPONSE_USER_ACCOUNT_OR_PWD_ERROR:
                        mUIHandler.sendEmptyMessage(HttpUtil.LOGIN_RESPONSE_USER_ACCOUNT_OR_PWD_ERROR);
                        break;
                    // The server named another region. It is stored and the login is sent again,
                    // which reads the fields afresh and reopens the loading dialog.
                    case HttpUtil.LOGIN_RESPONSE_REGION_REDIRECT:
                        String changeRegion = response.optJSONObject("data").optString("region");
                        _user.setRegion(changeRegion);
                        doLoginRequest();
                        break;
                    default:
                        // Any other error code counts as a general login failure.
                        mUIHandler.sendEmptyMessage(HttpUtil.LOGIN_RESPONSE_ERROR);
                        break;
                }
                break;
            case "QueryRegisterLimit":
                // On success the chain goes on to the WebSocket address lookup. Otherwise the
                // device-limited dialog lets the user go on anyway, or cancel with 7004, which
                // only closes the loading dialog.
                if (response.optInt("error") == HttpUtil.HTTP_RESPONSE_SUCCESS) {
                    DispWsUrlRequest dispWsUrlRequest = new DispWsUrlRequest(_user.getRegion());
                    HttpUtil.getInstance().sendRequest("WsUrlTag", dispWsUrlRequest, this);
                } else {
                    DialogManager.showDeviceLimitedDialog(this, new CommonDialog.DialogClickListener() {
                        @Override
                        public void confirm() {
                            DispWsUrlRequest dispWsUrlRequest = new DispWsUrlRequest(_user.getRegion());
                            HttpUtil.getInstance().sendRequest("WsUrlTag", dispWsUrlRequest, LoginActivity.this);
                        }

                        @Override
                        public void cancel() {
                            mUIHandler.sendEmptyMessage(LOGIN_USER_USER_CANCEL);
                        }
                    });
                }
                break;
            case "WsUrlTag":
                try {
                    // getString and getInt throw when a key is missing, which ends in
                    // GET_WS_URL_RESPONSE_FAIL instead of a partial address.
                    String domain = response.getString("domain");
                    int port = response.getInt("port");
                    // The wss scheme, domain, port and /api/ws path are joined, and the result is
                    // stored on the device for the viewer.
                    String wsUrl = "wss://" + domain + ":" + port + "/api/ws";
                    _deviceInterface.setWsUrl(wsUrl);
                    //拿绑定摄像头的at token
                    BindRequest bindRequest = new BindRequest(AppInfo.getIMEI(this),
                            getResources().getString(R.string.app_name),
                            _user.getAt(), _user.getRegion());
                    // The bind request uses the device IMEI, the app name, the at token and the
                    // region, so it must come after saveUserInfo and any region change.
                    HttpUtil.getInstance().sendRequest("BindTag", bindRequest, this);
                } catch (Exception e) {
                    LogUtil.e(TAG, " WS URL TAG ERROR ", e);
                    mUIHandler.sendEmptyMessage(HttpUtil.GET_WS_URL_RESPONSE_FAIL);
                }

                break;
            case "BindTag":
                try {
                    // Only the first entry of thingList is used. A missing data object, list,
                    // itemData or params, or an empty list, throws and is reported as
                    // BIND_RESPONSE_FAIL.
                    JSONObject data = response.optJSONObject("data");
                    JSONArray thingList = data.optJSONArray("thingList");
                    JSONObject device = thingList.getJSONObject(0);
                    JSONObject itemData = device.optJSONObject("itemData");
                    String apikey = itemData.optString("devicekey");
                    _deviceInterface.setApikey(apikey);
                    String deviceid = itemData.optString("deviceid");
                    _deviceInterface.setDeviceid(deviceid);
                    // Overheat protection defaults to 1 when settings or overheatNotify is absent.
                    // Otherwise the server value is used.
                    int protect = 1;
                    if (itemData.isNull("settings") || itemData.optJSONObject("settings").isNull("overheatNotify")) {
                        protect = 1;
                    } else {
                        protect = itemData.optJSONObject("settings").optInt("overheatNotify");
                    }
                    _deviceInterface.setOverheatProtection(protect);

                    // Each missing param gets a default: record 0, direction 1, microphone 1,
                    // sharpness 1, motion_detect 0.
                    JSONObject params = itemData.optJSONObject("params");
                    if (!params.isNull("record")) {
                        _deviceInterface.setRecord(params.optInt("record"));
                    } else {
                        _deviceInterface.setRecord(0);
                    }

                    if (!params.isNull("direction")) {
                        _deviceInterface.setDirection(params.optInt("direction"));
                    } else {
                        _deviceInterface.setDirection(1);
                    }

                    if (!params.isNull("microphone")) {
                        _deviceInterface.setMicrophone(params.optInt("microphone"));
                    } else {
                        _deviceInterface.setMicrophone(1);
                    }

                    if (!params.isNull("sharpness")) {
                        _deviceInterface.setSharpness(params.optInt("sharpness"));
                    } else {
                        _deviceInterface.setSharpness(1);
                    }

                    if (!params.isNull("motion_detect")) {
                        _deviceInterface.setMotionDetect(params.optInt("motion_detect"));
                    } else {
                        _deviceInterface.setMotionDetect(0);
                    }
                    // This code has no case in mUIHandler, so it only closes the loading dialog.
                    mUIHandler.sendEmptyMessage(HttpUtil.LOGIN_PROCESSOR_FINISH);

                    // Set before goViewerScreen caches _user, so the next onCreate finds login
                    // equal to 1 and skips this screen.
                    _user.setLogin(1);
                    goViewerScreen();

                } catch (Exception e) {
                    LogUtil.i(TAG, "BIND TAG ERROR :" + Log.getStackTraceString(e));
                    e.printStackTrace();
                    mUIHandler.sendEmptyMessage(HttpUtil.BIND_RESPONSE_FAIL);
                }
                break;
            default:
                break;
        }

    }


    @Override
    public void onFail(Exception e) {
        mUIHandler.sendEmptyMessage(HttpUtil.HTTP_RESPONSE_ERROR);
    }

    /**
     * Copies tokens, nickname and membership from the login data onto _user. It rethrows every
     * exception so onSuccess can report the login as failed.
     */
    private void saveUserInfo(JSONObject allLoginResultObject) {
        try {
            LogUtil.i(TAG, "saveUserInfo");
            //认证成功后返回的 at token
            String at = allLoginResultObject.optString("at");
            // A missing user object makes the next optString throw, and that is rethrown below.
            JSONObject user = allLoginResultObject.optJSONObject("user");
            //ewelink token
            String apikey = user.optString("apikey");
            //登录的昵称
            String nickname = user.optString("nickname");
            //获取用户等级
            int accountLevel = user.optInt("accountLevel");

            String members;
            // Maps the account level: 10 is free, 20 is advanced, and any other value is
            // professional, including the 0 that optInt returns when the field is missing.
            if (accountLevel == 10) {
                members = "free";
            } else if (accountLevel == 20) {
                members = "advanced";
            } else {
                members = "professional";
            }
            // optLong gives 0 when levelExpiredAt is absent.
            long membersExpired = user.optLong("levelExpiredAt");
            _user.setMembers(members);
            _user.setMembersExpired(membersExpired);
            // An empty nickname is stored as eWeLink.
            _user.setNickname(nickname.equals("") ? "eWeLink" : nickname);
            _user.setApikey(apikey);
            _user.setAt(at);
        } catch (Exception e) {
            e.printStackTrace();
            // Rethrown so the caller's catch posts LOGIN_RESPONSE_ERROR.
            throw e;
        }
    }


    /**
     * Ends a successful login or a cached-login start. It saves both objects and opens the viewer.
     */
    public void goViewerScreen() {
        if (!isFinishing()) {
            LoadingDialog.dismissLoadingProgress();
        }
        // Writes both caches before the viewer starts, so a later onCreate restores the same user
        // and device.
        FileUtils.serialize(this, _user, "user.cache");
        FileUtils.serialize(this, _deviceInterface, "device.cache");

        // The viewer gets both objects in the BundleArgs bundle. This activity is not finished
        // here. After the viewer starts, it is removed from MainApplication's lifecycle callback
        // list.
        Intent intent = new Intent(this, ViewerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("ArgsUser", _user);
        bundle.putSerializable("ArgsDevice", _deviceInterface);
        intent.putExtra("BundleArgs", bundle);
        startActivity(intent);
        ((MainApplication) getApplicationContext()).mainLifeCycleCallback.removeActivity(this);
    }
}
