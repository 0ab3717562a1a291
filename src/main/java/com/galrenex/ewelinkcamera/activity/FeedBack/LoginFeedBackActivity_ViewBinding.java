/*
 * Wires a login feedback screen to its views and string resources: the constructor looks up three
 * text fields by id, attaches debounced click listeners to the submit and back views, and copies
 * seven localized strings into the activity's fields. The one-argument constructor binds against
 * the activity's window decor view. unbind must run at most once, after binding; it clears the
 * field references and listeners so the activity's views are no longer held through this object.
 */
package com.galrenex.ewelinkcamera.activity.FeedBack;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galrenex.ewelinkcamera.R;

public class LoginFeedBackActivity_ViewBinding implements Unbinder {
  private LoginFeedBackActivity target;

  private View viewSubmitFeedback;

  private View viewBackPress;

  @UiThread
  public LoginFeedBackActivity_ViewBinding(LoginFeedBackActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LoginFeedBackActivity_ViewBinding(final LoginFeedBackActivity target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws with the quoted field description if the id is missing or the
    // view has another type, so the layout must contain all three EditText ids.
    target.mLoginFeedbackContentEd = Utils.findRequiredViewAsType(source, R.id.login_feedback_content, "field 'mLoginFeedbackContentEd'", EditText.class);
    target.mLoginFeedbackAccountEd = Utils.findRequiredViewAsType(source, R.id.login_feedback_account, "field 'mLoginFeedbackAccountEd'", EditText.class);
    target.mLoginFeedbackContactEd = Utils.findRequiredViewAsType(source, R.id.login_feedback_contact, "field 'mLoginFeedbackContactEd'", EditText.class);
    view = Utils.findRequiredView(source, R.id.submit_feedback, "method 'onSubmit'");
    viewSubmitFeedback = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSubmit(p0);
      }
    });
    // The back view is routed to onSubmit as well, so that method receives both clicks and can
    // only tell them apart by the view passed in.
    view = Utils.findRequiredView(source, R.id.back_press, "method 'onSubmit'");
    viewBackPress = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSubmit(p0);
      }
    });

    // Strings are resolved through the source view's context, so they follow that context's locale
    // and configuration.
    Context context = source.getContext();
    Resources res = context.getResources();
    target.LOADING_STRING = res.getString(R.string.loading);
    target.FEEDBACK_SUCCESS_STRING = res.getString(R.string.feedback_success);
    target.FEEDBACK_FAIL_STRING = res.getString(R.string.feedback_fail);
    target.FEEDBACK_REQUEST_ACCOUNT_STRING = res.getString(R.string.feedback_request_account);
    target.FEEDBACK_REQUEST_CONTENT_STRING = res.getString(R.string.feedback_request_content);
    target.FEEDBACK_REQUEST_CONTACT_STRING = res.getString(R.string.feedback_request_contact);
    target.EMAIL_FORMAT_ERROR_STRING = res.getString(R.string.email_format_error);
  }

  @Override
  @CallSuper
  public void unbind() {
    LoginFeedBackActivity target = this.target;
    // A second call finds target already null and throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLoginFeedbackContentEd = null;
    target.mLoginFeedbackAccountEd = null;
    target.mLoginFeedbackContactEd = null;

    viewSubmitFeedback.setOnClickListener(null);
    viewSubmitFeedback = null;
    viewBackPress.setOnClickListener(null);
    viewBackPress = null;
  }
}
