/*
 * Connects SetPasswordActivity's fields and click handler to its layout and later disconnects
 * them. The constructor looks up each required view by id in the source view, casts it, and
 * assigns it to the activity's package-visible fields. Five clickable views get a debouncing
 * listener that forwards to operation, and the two string fields are read from resources. unbind
 * clears the view fields and listeners, and it may run only once.
 */
package com.galrenex.ewelinkcamera.activity.Register;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galrenex.ewelinkcamera.R;

public class SetPasswordActivity_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind; a null value marks the bindings as already cleared.
     */
    private SetPasswordActivity target;

    /**
     * The clickable views are kept so that unbind can remove their listeners.
     */
    private View viewBackPress;
    private View viewUserAgreement;
    private View viewPrivacy;
    private View viewFinish;
    private View viewResendVerify;

    public SetPasswordActivity_ViewBinding(SetPasswordActivity target) {
        // Uses the window's decor view as the source, so any view in the activity's content can be
        // found.
        this(target, target.getWindow().getDecorView());
    }

    public SetPasswordActivity_ViewBinding(final SetPasswordActivity target, View source) {
        this.target = target;

        View view;
        // ButterKnife throws, citing the quoted description, if a required view is missing or has
        // the wrong type.
        target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
        target.mAccountTv = Utils.findRequiredViewAsType(source, R.id.account, "field 'mAccountTv'", TextView.class);
        target.mVerifyCodeEd = Utils.findRequiredViewAsType(source, R.id.verify_code, "field 'mVerifyCodeEd'", EditText.class);
        target.mSetPasswordEd = Utils.findRequiredViewAsType(source, R.id.set_password, "field 'mSetPasswordEd'", EditText.class);
        target.mSetPasswordAgainEd = Utils.findRequiredViewAsType(source, R.id.set_password_again, "field 'mSetPasswordAgainEd'", EditText.class);
        // This view is both a field and a click target, so it is looked up once, then cast for the
        // field and given a listener.
        view = Utils.findRequiredView(source, R.id.resend_verify, "field 'mResendVerifyCodeTv' and method 'operation'");
        target.mResendVerifyCodeTv = Utils.castView(view, R.id.resend_verify, "field 'mResendVerifyCodeTv'", TextView.class);
        viewResendVerify = view;
        // The debouncing listener ignores a second click that arrives before the first has
        // finished being handled.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.operation(p0);
            }
        });
        target.mVerifyCodeTipsLL = Utils.findRequiredViewAsType(source, R.id.verify_code_tips, "field 'mVerifyCodeTipsLL'", LinearLayout.class);
        view = Utils.findRequiredView(source, R.id.finish, "method 'operation'");
        viewFinish = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.operation(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.back_press, "method 'operation'");
        viewBackPress = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.operation(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.privacy, "method 'operation'");
        viewPrivacy = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.operation(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.user_agreement, "method 'operation'");
        viewUserAgreement = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.operation(p0);
            }
        });

        // Strings come from the source view's context, which is the activity itself when the
        // one-argument constructor is used.
        Context context = source.getContext();
        Resources res = context.getResources();
        target.USER_AGREEMENT_STRING = res.getString(R.string.user_agreement);
        target.PRIVACY_STRING = res.getString(R.string.privacy_policy);
    }

    @Override
    public void unbind() {
        SetPasswordActivity target = this.target;
        if (target == null) {
            // A second call to unbind fails here instead of calling methods on views that are
            // already null.
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        // Only view fields are cleared; the two string fields keep their values.
        target.mTitle = null;
        target.mAccountTv = null;
        target.mVerifyCodeEd = null;
        target.mSetPasswordEd = null;
        target.mSetPasswordAgainEd = null;
        target.mResendVerifyCodeTv = null;
        target.mVerifyCodeTipsLL = null;
        // Removing each listener drops its reference to the activity before the stored view is
        // released.
        this.viewResendVerify.setOnClickListener(null);
        this.viewResendVerify = null;
        this.viewFinish.setOnClickListener(null);
        this.viewFinish = null;
        this.viewBackPress.setOnClickListener(null);
        this.viewBackPress = null;
        this.viewPrivacy.setOnClickListener(null);
        this.viewPrivacy = null;
        this.viewUserAgreement.setOnClickListener(null);
        this.viewUserAgreement = null;
    }
}
