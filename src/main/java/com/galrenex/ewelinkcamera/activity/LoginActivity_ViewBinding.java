/*
 * Looks up LoginActivity's views by id under a root view, stores them in the activity's fields,
 * sends clicks on eight views to its single onClick(View), and copies drawables and strings onto
 * it; unbind() undoes the view fields and listeners. Each listener is a DebouncingOnClickListener,
 * so taps arriving before the re-enable posted by the previous one has run are dropped, and the
 * tapped view is passed on so onClick can tell the sources apart by id. Each required lookup
 * throws, naming the field or method, when its id is missing, so the layout and this class must
 * change together.
 */
package com.galrenex.ewelinkcamera.activity;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.core.content.ContextCompat;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galrenex.ewelinkcamera.R;

/**
 * Binds LoginActivity's views, its onClick handler, drawables and strings. ButterKnife.bind(this)
 * in onCreate creates this object after setContentView.
 */
public class LoginActivity_ViewBinding implements Unbinder {
    /**
     * Non-null from construction until unbind, which uses null to mark a released binding.
     */
    private LoginActivity target;

    /**
     * Same view as target.mCountryEd, held here because unbind nulls that field before it detaches
     * the listener.
     */
    private View viewCountryEd;

    private View viewLogin;

    private View viewCreateAccount;

    private View viewForgotPassword;

    private View viewGuidance;

    private View viewLoginFeedback;

    private View viewUserAgreement;

    private View viewPrivacy;

    @UiThread
    public LoginActivity_ViewBinding(LoginActivity target) {
        // Views are looked up from the decor view, so setContentView must already have run.
        this(target, target.getWindow().getDecorView());
    }

    /**
     * source is the root for every lookup and supplies the context for resources; the annotation
     * requires the main thread.
     */
    @UiThread
    public LoginActivity_ViewBinding(final LoginActivity target, View source) {
        this.target = target;

        View view;
        // countryEd and login are both fields and click sources: found once, cast, then wired.
        view = Utils.findRequiredView(source, R.id.countryEd, "field 'mCountryEd' and method 'onClick'");
        // castView throws if the view found is not an EditText.
        target.mCountryEd = Utils.castView(view, R.id.countryEd, "field 'mCountryEd'", EditText.class);
        viewCountryEd = view;
        // The listener calls the final constructor parameter, not this.target, so clearing
        // this.target alone would not stop it; unbind has to remove the listener itself.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        // The login button follows the same find, cast, keep, wire order as countryEd.
        view = Utils.findRequiredView(source, R.id.login, "field 'mLoginBtn' and method 'onClick'");
        target.mLoginBtn = Utils.castView(view, R.id.login, "field 'mLoginBtn'", Button.class);
        viewLogin = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        // These four are fields only: findRequiredViewAsType looks up and casts in one step, and
        // they need no view field since they get no listener.
        target.mAccountEd = Utils.findRequiredViewAsType(source, R.id.accountEd, "field 'mAccountEd'", EditText.class);
        target.mAccountClearIv = Utils.findRequiredViewAsType(source, R.id.account_clear, "field 'mAccountClearIv'", ImageView.class);
        target.mPasswordEd = Utils.findRequiredViewAsType(source, R.id.passwordEd, "field 'mPasswordEd'", EditText.class);
        target.mPwdVisibilityIv = Utils.findRequiredViewAsType(source, R.id.pwd_visibility, "field 'mPwdVisibilityIv'", ImageView.class);
        // The other click ids have no fields; they are kept so unbind() can detach the listeners.
        view = Utils.findRequiredView(source, R.id.create_account, "method 'onClick'");
        viewCreateAccount = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.forgot_password, "method 'onClick'");
        viewForgotPassword = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.guidance, "method 'onClick'");
        viewGuidance = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.login_feedback, "method 'onClick'");
        viewLoginFeedback = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.user_agreement, "method 'onClick'");
        viewUserAgreement = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        // Adding a click source means a view field, a listener here and a matching detach in
        // unbind, or the listener outlives the binding.
        view = Utils.findRequiredView(source, R.id.privacy, "method 'onClick'");
        viewPrivacy = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });

        // Drawables and strings are read once, at bind time, from the source view's context.
        Context context = source.getContext();
        Resources res = context.getResources();
        // ContextCompat.getDrawable uses the loading path suited to the running API level.
        target.IC_ACCOUNT_INPUT_LEFT = ContextCompat.getDrawable(context, R.drawable.ic_login_account);
        target.IC_ACCOUNT_INPUT_RIGHT = ContextCompat.getDrawable(context, R.drawable.ic_login_account_clear);
        target.IC_PASSWORD_INPUT_LEFT = ContextCompat.getDrawable(context, R.drawable.ic_login_password);
        target.IC_PASSWORD_INPUT_RIGHT_VISIBLE = ContextCompat.getDrawable(context, R.drawable.ic_login_password_visible);
        target.IC_PASSWORD_INPUT_RIGHT_INVISIBLE = ContextCompat.getDrawable(context, R.drawable.ic_login_password_invisible);
        target.IC_COUNTRY_INPUT_LEFT = ContextCompat.getDrawable(context, R.drawable.ic_login_country);
        target.IC_COUNTRY_INPUT_RIGHT = ContextCompat.getDrawable(context, R.drawable.ic_login_country_arrow);
        // Strings are resolved for the locale the context has at this moment.
        target.GUIDANCE_STRING = res.getString(R.string.guidance);
        target.LOGIN_STRING = res.getString(R.string.login);
        target.LOADING_STRING = res.getString(R.string.loading);
        target.DIALOG_CONFIRM_STRING = res.getString(R.string.dialog_submit_message);
        target.LOGIN_COUNTRY_EMPTY_STRING = res.getString(R.string.country_empty);
        target.LOGIN_USER_EMPTY_STRING = res.getString(R.string.user_name_or_password_empty);
        target.LOGIN_FAIL_STRING = res.getString(R.string.login_fail);
        target.LOGIN_INFO_ERROR_STRING = res.getString(R.string.login_info_error);
        target.LOGIN_OVERDUE_STRING = res.getString(R.string.login_overdue);
        target.DEVICE_REGISTER_FAIL_STRING = res.getString(R.string.device_register_fail);
        target.COUNTRY_INPUT_HINT_STRING = res.getString(R.string.country_edit_text_hint);
        target.ACCOUNT_INPUT_HINT_STRING = res.getString(R.string.account_edit_text_hint);
        target.PASSWORD_INPUT_HINT_STRING = res.getString(R.string.password_edit_text_hint);
        target.FEEDBACK_FAIL_STRING = res.getString(R.string.feedback_fail);
        target.FEEDBACK_SUCCESS_STRING = res.getString(R.string.feedback_success);
        target.EMAIL_FORMAT_ERROR_STRING = res.getString(R.string.email_format_error);
        target.PRIVACY_STRING = res.getString(R.string.privacy_policy);
        target.USER_AGREEMENT_STRING = res.getString(R.string.user_agreement);
        target.USER_INEXISTENCE_STRING = res.getString(R.string.user_inexistence);
        target.UPGRADE_APP_VERSION_STRING = res.getString(R.string.upgrade_app_version);
    }

    @Override
    @CallSuper
    public void unbind() {
        // Read into a local so the activity's fields can still be cleared after this.target is
        // nulled.
        LoginActivity target = this.target;
        // A second unbind() throws because the first one cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared before anything else, so even if a later step throws, a second call is rejected.
        this.target = null;

        // Only the six view fields are dropped; the drawable and string fields keep their values.
        target.mCountryEd = null;
        target.mLoginBtn = null;
        target.mAccountEd = null;
        target.mAccountClearIv = null;
        target.mPasswordEd = null;
        target.mPwdVisibilityIv = null;

        // Each listener is removed before its reference is cleared; in the other order this line
        // would throw a NullPointerException.
        viewCountryEd.setOnClickListener(null);
        viewCountryEd = null;
        viewLogin.setOnClickListener(null);
        viewLogin = null;
        viewCreateAccount.setOnClickListener(null);
        viewCreateAccount = null;
        viewForgotPassword.setOnClickListener(null);
        viewForgotPassword = null;
        viewGuidance.setOnClickListener(null);
        viewGuidance = null;
        viewLoginFeedback.setOnClickListener(null);
        viewLoginFeedback = null;
        viewUserAgreement.setOnClickListener(null);
        viewUserAgreement = null;
        viewPrivacy.setOnClickListener(null);
        viewPrivacy = null;
    }
}
