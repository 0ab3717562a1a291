/*
 * Drives a two-step register or forgot-password flow: step 1 shows the selected country, step 2
 * takes a phone number or email and asks the server for a verification code. onCreate reads the
 * country list, a serializable User and the title from the "BundleArgs" bundle, and click then
 * moves between steps or opens the country picker, the login screen or web pages. The shared User
 * is updated by the country picker result, by the local region mapping file and by region
 * redirects from the server, then handed to SetPasswordActivity. A RESULT_OK from that screen is
 * passed back to this activity's caller.
 */
package com.galrenex.ewelinkcamera.activity.Register;

import android.accounts.NetworkErrorException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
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
import com.galrenex.ewelinkcamera.Http.request.VerificationCodeRequest;
import com.galrenex.ewelinkcamera.Log.LogUtil;
import com.galrenex.ewelinkcamera.Model.User;
import com.galrenex.ewelinkcamera.R;
import com.galrenex.ewelinkcamera.Util.CountryCodeUtil;
import com.galrenex.ewelinkcamera.Util.FileUtils;
import com.galrenex.ewelinkcamera.Util.FormatVerifyUtils;
import com.galrenex.ewelinkcamera.Util.NetWorkUtil;
import com.galrenex.ewelinkcamera.Util.ToastUtils;
import com.galrenex.ewelinkcamera.Util.TransInformation;
import com.galrenex.ewelinkcamera.View.LoadingDialog;
import com.galrenex.ewelinkcamera.activity.LoginActivity;
import com.galrenex.ewelinkcamera.activity.SelectCountryCodeActivity;
import com.galrenex.ewelinkcamera.activity.WebViewActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class RegisterOrForgotActivity extends AppCompatActivity {

    //界面显示state : 选择国家、输入账号
    AtomicInteger _step;
    //数据
    ArrayList<String> _countryList;
    /**
     * Carries the country, prefix, localized names, region and account across both steps; it is
     * changed in place and this same object is passed to the next screen.
     */
    User _user;
    //国家列表界面
    private static final int SELECT_COUNTRY_CODE = 1;
    /**
     * Request code for SetPasswordActivity; its OK result also ends this screen in
     * onActivityResult.
     */
    private static final int REGISTER_OR_RESET_PASSWORD = 2;
    private static final String TAG = "RegisterOrForgotActivity";

    private File regionMapFile;

    //注册或忘记密码界面
    public static final String TITLE = "Title";
    /**
     * Compared against the TITLE extra: any other value, not only TITLE_FORGOT, shows the
     * forgot-password title and sends request type 1.
     */
    public static final String TITLE_REGISTER = "Register";
    public static final String TITLE_FORGOT = "Forgot";
    //标题 : 注册、忘记密码
    String _title;
    @BindView(R.id.register_country)
    LinearLayout mCountryPanel;
    @BindView(R.id.register_account)
    LinearLayout mAccountPanel;
    //账号输入框
    @BindView(R.id.accountEd)
    EditText mAccountEd;
    //国家选择框
    @BindView(R.id.countryEd)
    EditText mCountryEd;
    //标题
    @BindView(R.id.title)
    TextView mTitle;

    @BindView(R.id.next)
    Button mNextBtn;

    @BindString(R.string.phone_invalid)
    String PHONE_INVALID_STRING;

    @BindString(R.string.email_invalid)
    String EMAIL_INVALID_STRING;

    @BindString(R.string.register)
    String REGISTER_STRING;

    @BindString(R.string.next_step)
    String NEXT_STRING;

    @BindString(R.string.get_verify_code)
    String GRANT_VERIFY_CODE_STRING;

    @BindString(R.string.forgot_password)
    String FORGOT_PASSWORD_STRING;

    @BindString(R.string.network_disable)
    String NETWORK_DISABLE_STRING;

    @BindString(R.string.please_input_phone_number)
    String PLEASE_INPUT_PHONE_NUMBER;

    @BindString(R.string.please_input_email)
    String PLEASE_INPUT_EMAIL;

    @BindString(R.string.please_input_account)
    String PLEASE_INPUT_ACCOUNT_STRING;

    @BindString(R.string.user_agreement)
    String USER_AGREEMENT_STRING;

    @BindString(R.string.privacy_policy)
    String PRIVACY_STRING;

    @BindString(R.string.loading)
    String LOADING_STRING;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_forgot_layout);
        ButterKnife.bind(this);
        // The launching intent must carry a "BundleArgs" bundle with "ArgsUser" and the title; if
        // args or _user is null, the calls below throw a NullPointerException.
        Bundle args = getIntent().getBundleExtra("BundleArgs");
        _countryList = args.getStringArrayList("CountryList");
        _user = (User) args.getSerializable("ArgsUser");
        _title = args.getString(TITLE);
        mAccountEd.setTransformationMethod(new TransInformation());
        String prefix = _user.getPrefix();
        // The country field shows the simplified-Chinese name when the system language is zh-hans
        // in any case, otherwise the English name; for example name "China" and prefix "+86" give
        // "China(+86)", and the field stays empty if either part is null.
        String  areaName = CountryCodeUtil.getCurrentSysLanguage().equalsIgnoreCase("zh-hans")? _user.getZhHansName(): _user.getEnName();
        if(prefix!=null && areaName !=null)
            mCountryEd.setText(String.format("%s(%s)",areaName,prefix));
        // Step 1 is the country panel and step 2 the account panel; the next and back handlers
        // switch between them.
        _step = new AtomicInteger(1);

        if(_title.equals(TITLE_REGISTER)){
            mTitle.setText(REGISTER_STRING);
        }else {
            mTitle.setText(FORGOT_PASSWORD_STRING);
        }
        //RegionMapping.txt 位于应用私有文件目录
        regionMapFile = new File(getFilesDir().getPath().concat(File.separator+"RegionMapping.txt"));
    }

    @OnClick({R.id.privacy,R.id.user_agreement,R.id.back_press,R.id.countryEd,R.id.next,R.id.login})
    public void click(View view){
        switch (view.getId()){
            //跳转登录界面
            case R.id.login:
                LogUtil.di(TAG,"login");
                Intent loginIntent = new Intent(this, LoginActivity.class);
                startActivity(loginIntent);
                break;
            //基于当前界面，选择国家跳转国家选择界面
            case R.id.countryEd:
                LogUtil.di(TAG,"countryEd");
                // The picker opens only when a non-empty country list came with the intent;
                // otherwise the tap does nothing.
                if(_countryList!=null && _countryList.size()>0) {
                    Intent intent = new Intent(this, SelectCountryCodeActivity.class);
                    intent.putStringArrayListExtra("CountryCode",_countryList);
                    startActivityForResult(intent, SELECT_COUNTRY_CODE);
                }
                break;
            //账号输入发送验证码界面，或者国家选择到账号输入界面
            case R.id.next:
                LogUtil.di(TAG,"next user:"+_user.toString());
                // Moving to step 2 swaps the panels and picks the hint by country code: "cn" in
                // any case asks for a phone number, anything else for an email.
                if(_step.get() ==1) {
                    _step.set(2);
                    mCountryPanel.setVisibility(View.GONE);
                    mAccountPanel.setVisibility(View.VISIBLE);
                    mNextBtn.setText(GRANT_VERIFY_CODE_STRING);
                    if (_user.getCountry().toLowerCase().equals("cn")) {
                        mAccountEd.setHint(PLEASE_INPUT_PHONE_NUMBER);
                    } else
                        mAccountEd.setHint(PLEASE_INPUT_EMAIL);
                }else if(_step.get() ==2){
                    // Before requesting a code, the prefix is looked up in the local region map: a
                    // prefix "+44" becomes the key "44", and if the map's "region" object has a
                    // non-null value for it, that string replaces the user's region. Any failure
                    // reading or parsing the file is only logged, and the request still goes out
                    // with the region already set.
                    try {
                        if(regionMapFile.exists()) {
                            JSONObject regionMapJson = new JSONObject(FileUtils.readSDFile(regionMapFile.getAbsolutePath()));
                            String prefix;
                            if(_user.getPrefix().contains("+")){
                                prefix = _user.getPrefix().replace("+","");
                            }else prefix = _user.getPrefix();

                            if(!regionMapJson.optJSONObject("region").isNull(prefix))
                                _user.setRegion(regionMapJson.optJSONObject("region").optString(prefix));
                        }
                    }catch (Exception e){
                        LogUtil.di(TAG,"readSDFile exception"+e);
                    }

                    doVerificationCodeRequest();
                }
                break;
            //用户协议
            case R.id.user_agreement:
                Intent agreementIntent = new Intent(this, WebViewActivity.class);
                agreementIntent.putExtra("linkUrl",_user.getUserAgreementUrl());
                // The angle-bracket title marks are stripped so the web page title shows only the
                // bare text.
                agreementIntent.putExtra("title", USER_AGREEMENT_STRING.replace("《","").replace("》",""));
                startActivity(agreementIntent);
                LogUtil.di(TAG,"user_agreement");
                break;
            //隐私条款
            case R.id.privacy:
                Intent privacyIntent = new Intent(this, WebViewActivity.class);
                privacyIntent.putExtra("linkUrl",_user.getPrivacyUrl());
                privacyIntent.putExtra("title",PRIVACY_STRING.replace("《","").replace("》",""));
                startActivity(privacyIntent);
                LogUtil.di(TAG,"privacy");
                break;
            //返回按钮
            case R.id.back_press:
                // Back on step 2 returns to the country panel and restores the button text instead
                // of leaving; on step 1 it closes the activity.
                if(_step.get() == 2){
                    mCountryPanel.setVisibility(View.VISIBLE);
                    mAccountPanel.setVisibility(View.GONE);
                    mNextBtn.setText(NEXT_STRING);
                    _step.set(1);
                }else finish();
                break;
        }
    }

    /**
     * Sends the verification code request only after local checks; each failed check shows a toast
     * and returns without a request. No network connection, an empty trimmed account, or an
     * account that fails the phone check (prefix exactly "+86") or the email check (any other
     * prefix) stops here.
     */
    private void doVerificationCodeRequest(){

        if(!NetWorkUtil.isNetConnected(this)){
            ToastUtils.showToast(this,NETWORK_DISABLE_STRING);
        }else {
            String account = mAccountEd.getText().toString().trim();
            if (account.equals("")) {
                ToastUtils.showToast(this, PLEASE_INPUT_ACCOUNT_STRING);
                return;
            }

            if (_user.getPrefix().equals("+86")) {
                if (!FormatVerifyUtils.checkAccountValidity(true, account)) {
                    ToastUtils.showToast(this, PHONE_INVALID_STRING);
                    return;
                }
            } else {
                if (!FormatVerifyUtils.checkAccountValidity(false, account)) {
                    ToastUtils.showToast(this, EMAIL_INVALID_STRING);
                    return;
                }
            }

            // The dialog appears only once every check passes, and both callbacks dismiss it.
            LoadingDialog.showLoadingProgress(this, LOADING_STRING, false);
            // The user keeps the account as typed, while the request carries the form normalized
            // with the prefix.
            _user.setAccount(account);
            String newAccount = FormatVerifyUtils.normalizeAccount(account, _user.getPrefix());
            VerificationCodeRequest request = new VerificationCodeRequest(
                    newAccount,
                    _user.getRegion(),
                    _title.equals(TITLE_REGISTER) ? 0 : 1
            );
            HttpUtil.getInstance().sendRequest("GetVerificationCode", request, new BaseResponse.CallBack() {
                @Override
                public void onSuccess(JSONObject json, String tag) {
                    LoadingDialog.dismissLoadingProgress();
                    // A response with no "error" field is only logged; the dialog is already gone
                    // and the user sees nothing else.
                    if (json.isNull("error")) {
                        LogUtil.i("RegisterOrForgotActivity", "doVerificationCodeRequest error null");
                        return;
                    }
                    int error = json.optInt("error");
                    switch (error) {
                        case HttpUtil.HTTP_RESPONSE_SUCCESS:
                            // On success the updated user and title go to SetPasswordActivity
                            // under the same "BundleArgs" keys this activity reads.
                            Intent intent = new Intent(RegisterOrForgotActivity.this, SetPasswordActivity.class);
                            Bundle args = new Bundle();
                            args.putSerializable("ArgsUser", _user);
                            args.putString(TITLE, _title);
                            intent.putExtra("BundleArgs", args);
                            startActivityForResult(intent, REGISTER_OR_RESET_PASSWORD);
                            break;
                        case HttpUtil.LOGIN_RESPONSE_USER_NOT_EXIST:
                            ToastUtils.showToast(RegisterOrForgotActivity.this,getString(R.string.use_null));
                            break;
                        case HttpUtil.LOGIN_RESPONSE_REGION_REDIRECT:
                            // The server named another region: it is stored on the user and the
                            // whole request, including the checks and the loading dialog, runs
                            // again with it.
                            JSONObject data = json.optJSONObject("data");
                            _user.setRegion(data.optString("region"));
                            doVerificationCodeRequest();
                            break;
                        case HttpUtil.LOGIN_RESPONSE_USER_REGISTERED:
                            ToastUtils.showToast(RegisterOrForgotActivity.this,getString(R.string.user_registered));
                            break;
                        case HttpUtil.LOGIN_RESPONSE_VERIFICATION_REQUEST_RAPID:
                            ToastUtils.showToast(RegisterOrForgotActivity.this,getString(R.string.verify_code_exceed));
                            break;
                        default:
                            LogUtil.i("RegisterOrForgotActivity", "doVerificationCodeRequest error:" + json.toString());
                            ToastUtils.showToast(RegisterOrForgotActivity.this,getString(R.string.send_verify_code_fail));
                            break;
                    }

                }

                @Override
                public void onFail(Exception e) {
                    LoadingDialog.dismissLoadingProgress();
                    // Only a NetworkErrorException shows a toast; any other failure just closes
                    // the dialog.
                    if(e instanceof NetworkErrorException){
                        ToastUtils.showToast(RegisterOrForgotActivity.this,NETWORK_DISABLE_STRING);
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SELECT_COUNTRY_CODE:
                if (resultCode == RESULT_OK) {
                    // Copies the picker's country fields into the shared user, including its
                    // region, which the region map may still override when the code is requested.
                    _user.setCountry(data.getExtras().getString("country"));
                    _user.setPrefix(data.getExtras().getString("prefix"));
                    _user.setZhHansName(data.getExtras().getString("zh-Hans_name"));
                    _user.setZhHantName(data.getExtras().getString("zh-Hant_name"));
                    _user.setEnName(data.getExtras().getString("en_name"));
                    _user.setRegion(data.getExtras().getString("region"));
                    String areaName = CountryCodeUtil.getCurrentSysLanguage().equals("zh-hans")? _user.getZhHansName(): _user.getEnName();
                    mCountryEd.setText(String.format("%s(%s)", areaName, _user.getPrefix()));
                }
                break;
            case REGISTER_OR_RESET_PASSWORD:
                if(resultCode == RESULT_OK){
                    // Forwards the password screen's result intent unchanged to this activity's
                    // caller and closes, so the whole flow ends together.
                    setResult(RESULT_OK,data);
                    finish();
                }
                break;
        }
    }
}
