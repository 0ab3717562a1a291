/*
 * Binds the register or forgot-password screen: the constructor looks up the two panels, the
 * account and country fields, the title and the next button, attaches debounced click listeners
 * from six views that all call the activity's click, and copies thirteen localized strings into
 * its fields. The one-argument constructor binds against the activity's window decor view. unbind
 * runs once after binding and clears the six view fields and all six listeners.
 */
package com.galrenex.ewelinkcamera.activity.Register;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galrenex.ewelinkcamera.R;

public class RegisterOrForgotActivity_ViewBinding implements Unbinder {
  /**
   * Holds the bound activity until unbind; null afterwards marks the binding as cleared.
   */
  private RegisterOrForgotActivity target;

  private View viewCountryEd;

  private View viewBackPress;

  private View viewLogin;

  private View viewNext;

  private View viewUserAgreement;

  private View viewPrivacy;

  @UiThread
  public RegisterOrForgotActivity_ViewBinding(RegisterOrForgotActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public RegisterOrForgotActivity_ViewBinding(final RegisterOrForgotActivity target, View source) {
    this.target = target;

    View view;
    target.mCountryPanel = Utils.findRequiredViewAsType(source, R.id.register_country, "field 'mCountryPanel'", LinearLayout.class);
    target.mAccountPanel = Utils.findRequiredViewAsType(source, R.id.register_account, "field 'mAccountPanel'", LinearLayout.class);
    target.mAccountEd = Utils.findRequiredViewAsType(source, R.id.accountEd, "field 'mAccountEd'", EditText.class);
    // countryEd is both a field and a click source, so the view is found once, cast to EditText
    // for the field and kept for its listener; next is handled the same way as a Button.
    view = Utils.findRequiredView(source, R.id.countryEd, "field 'mCountryEd' and method 'click'");
    target.mCountryEd = Utils.castView(view, R.id.countryEd, "field 'mCountryEd'", EditText.class);
    viewCountryEd = view;
    // The debounced listener lets a quick repeat tap be ignored before it reaches click, where
    // each tap can change the step or start a request.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.click(p0);
      }
    });
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.next, "field 'mNextBtn' and method 'click'");
    target.mNextBtn = Utils.castView(view, R.id.next, "field 'mNextBtn'", Button.class);
    viewNext = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.click(p0);
      }
    });
    // back_press, login, user_agreement and privacy are bound only for clicks, so the activity
    // gets no field for them, only the view kept here for unbinding.
    view = Utils.findRequiredView(source, R.id.back_press, "method 'click'");
    viewBackPress = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.click(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.login, "method 'click'");
    viewLogin = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.click(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.user_agreement, "method 'click'");
    viewUserAgreement = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.click(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.privacy, "method 'click'");
    viewPrivacy = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.click(p0);
      }
    });

    // Strings are resolved through the source view's context, so they follow that context's locale
    // and configuration.
    Context context = source.getContext();
    Resources res = context.getResources();
    target.NETWORK_DISABLE_STRING = res.getString(R.string.network_disable);
    target.PLEASE_INPUT_ACCOUNT_STRING = res.getString(R.string.please_input_account);
    target.EMAIL_INVALID_STRING = res.getString(R.string.email_invalid);
    target.PHONE_INVALID_STRING = res.getString(R.string.phone_invalid);
    target.LOADING_STRING = res.getString(R.string.loading);
    target.PLEASE_INPUT_EMAIL = res.getString(R.string.please_input_email);
    target.PLEASE_INPUT_PHONE_NUMBER = res.getString(R.string.please_input_phone_number);
    target.USER_AGREEMENT_STRING = res.getString(R.string.user_agreement);
    target.PRIVACY_STRING = res.getString(R.string.privacy_policy);
    target.REGISTER_STRING = res.getString(R.string.register);
    target.FORGOT_PASSWORD_STRING = res.getString(R.string.forgot_password);
    target.GRANT_VERIFY_CODE_STRING = res.getString(R.string.get_verify_code);
    target.NEXT_STRING = res.getString(R.string.next_step);
  }

  @Override
  @CallSuper
  public void unbind() {
    RegisterOrForgotActivity target = this.target;
    // Calling unbind a second time throws, because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCountryPanel = null;
    target.mAccountPanel = null;
    target.mAccountEd = null;
    target.mCountryEd = null;
    target.mTitle = null;
    target.mNextBtn = null;

    // Listeners are removed because each one captures the activity, and the views would otherwise
    // keep it reachable.
    viewCountryEd.setOnClickListener(null);
    viewCountryEd = null;
    viewNext.setOnClickListener(null);
    viewNext = null;
    viewBackPress.setOnClickListener(null);
    viewBackPress = null;
    viewLogin.setOnClickListener(null);
    viewLogin = null;
    viewUserAgreement.setOnClickListener(null);
    viewUserAgreement = null;
    viewPrivacy.setOnClickListener(null);
    viewPrivacy = null;
  }
}
