/*
 * Connects a LoginFeedBackActivity to its layout: the constructor fills the three text fields by
 * id, routes clicks on the submit and back views through debouncing listeners to onSubmit, and
 * loads seven strings from resources. unbind detaches both listeners and clears the references,
 * and throws if called again.
 */
package com.galrenex.ewelinkcamera.Activity;

import android.content.res.Resources;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galrenex.ewelinkcamera.R;

public class LoginFeedBackActivity_ViewBinding implements Unbinder {
    private LoginFeedBackActivity target;
    /**
     * Kept only so unbind can remove the listeners.
     */
    private View submitFeedbackView;
    private View backPressView;

    public LoginFeedBackActivity_ViewBinding(LoginFeedBackActivity target, View source) {
        this.target = target;
        // Each lookup throws if the id is missing or the view is not an EditText.
        target.mLoginFeedbackContentEd = Utils.findRequiredViewAsType(source, R.id.login_feedback_content, "field 'mLoginFeedbackContentEd'", EditText.class);
        target.mLoginFeedbackAccountEd = Utils.findRequiredViewAsType(source, R.id.login_feedback_account, "field 'mLoginFeedbackAccountEd'", EditText.class);
        target.mLoginFeedbackContactEd = Utils.findRequiredViewAsType(source, R.id.login_feedback_contact, "field 'mLoginFeedbackContactEd'", EditText.class);
        View view = Utils.findRequiredView(source, R.id.submit_feedback, "method 'onSubmit'");
        submitFeedbackView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View v) {
                target.onSubmit(v);
            }
        });
        // Back press shares onSubmit, which tells the two views apart by id.
        view = Utils.findRequiredView(source, R.id.back_press, "method 'onSubmit'");
        backPressView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View v) {
                target.onSubmit(v);
            }
        });
        Resources res = source.getContext().getResources();
        target.LOADING_STRING = res.getString(R.string.loading);
        target.FEEDBACK_SUCCESS_STRING = res.getString(R.string.feedback_success);
        target.FEEDBACK_FAIL_STRING = res.getString(R.string.feedback_fail);
        target.FEEDBACK_REQUEST_ACCOUNT_STRING = res.getString(R.string.feedback_request_account);
        target.FEEDBACK_REQUEST_CONTENT_STRING = res.getString(R.string.feedback_request_content);
        target.FEEDBACK_REQUEST_CONTACT_STRING = res.getString(R.string.feedback_request_contact);
        target.EMAIL_FORMAT_ERROR_STRING = res.getString(R.string.email_format_error);
    }

    /**
     * Clearing target first makes a second call throw; the string fields stay set.
     */
    public void unbind() {
        LoginFeedBackActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        target.mLoginFeedbackContentEd = null;
        target.mLoginFeedbackAccountEd = null;
        target.mLoginFeedbackContactEd = null;
        this.submitFeedbackView.setOnClickListener(null);
        this.submitFeedbackView = null;
        this.backPressView.setOnClickListener(null);
        this.backPressView = null;
    }
}
