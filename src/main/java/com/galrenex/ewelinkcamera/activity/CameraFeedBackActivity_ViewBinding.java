/*
 * Connects a CameraFeedBackActivity to its layout. The constructor looks up two text fields and
 * four checkboxes by id and stores them in the activity's fields. It attaches debouncing click
 * listeners to six views that all forward to onItemClick, and loads six strings from resources. It
 * keeps the clicked views and the target so unbind can detach the listeners and clear the
 * references; unbind may run only once.
 */
package com.galrenex.ewelinkcamera.Activity;

import android.content.res.Resources;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galrenex.ewelinkcamera.R;

public class CameraFeedBackActivity_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind, which marks the binding as cleared.
     */
    private CameraFeedBackActivity target;
    /**
     * These views are held only so unbind can remove their listeners.
     */
    private View laggyStreamingView;
    private View playbackFailureView;
    private View blurredImageView;
    private View othersView;
    private View backPressView;
    private View submitView;

    public CameraFeedBackActivity_ViewBinding(CameraFeedBackActivity target, View source) {
        this.target = target;
        // Each required lookup throws if the id is missing from the layout or the view has another
        // type, so a layout mismatch fails at bind time rather than later.
        target.mLaggyStreamingCb = Utils.findRequiredViewAsType(source, R.id.laggy_streaming_cb, "field 'mLaggyStreamingCb'", CheckBox.class);
        target.mPlaybackFailureCb = Utils.findRequiredViewAsType(source, R.id.playback_failure_cb, "field 'mPlaybackFailureCb'", CheckBox.class);
        target.mBlurredImageCb = Utils.findRequiredViewAsType(source, R.id.blurred_image_cb, "field 'mBlurredImageCb'", CheckBox.class);
        target.mOthersCb = Utils.findRequiredViewAsType(source, R.id.others_cb, "field 'mOthersCb'", CheckBox.class);
        target.mAccountEditText = Utils.findRequiredViewAsType(source, R.id.account, "field 'mAccountEditText'", EditText.class);
        target.mContentEditText = Utils.findRequiredViewAsType(source, R.id.content, "field 'mContentEditText'", EditText.class);
        View view = Utils.findRequiredView(source, R.id.laggy_streaming, "method 'onItemClick'");
        laggyStreamingView = view;
        // The debouncing listener ignores repeated clicks arriving in quick succession before it
        // re-enables itself.
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View v) {
                target.onItemClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.playback_failure, "method 'onItemClick'");
        playbackFailureView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View v) {
                target.onItemClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.blurred_image, "method 'onItemClick'");
        blurredImageView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View v) {
                target.onItemClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.others, "method 'onItemClick'");
        othersView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View v) {
                target.onItemClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.back_press, "method 'onItemClick'");
        backPressView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View v) {
                target.onItemClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.submit, "method 'onItemClick'");
        submitView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View v) {
                target.onItemClick(v);
            }
        });
        // Strings are resolved through the source view's context at bind time, so they match the
        // configuration active then.
        Resources res = source.getContext().getResources();
        target.FEEDBACK_SUCCESS_STRING = res.getString(R.string.feedback_success);
        target.FEEDBACK_FAIL_STRING = res.getString(R.string.feedback_fail);
        target.LOADING_STRING = res.getString(R.string.loading);
        target.FEEDBACK_REQUEST_CONTENT_STRING = res.getString(R.string.feedback_request_content);
        target.FEEDBACK_REQUEST_CONTACT_STRING = res.getString(R.string.feedback_request_contact);
        target.EMAIL_FORMAT_ERROR_STRING = res.getString(R.string.email_format_error);
    }

    /**
     * A second call throws because target is cleared first; the string fields are left set while
     * the views and listeners are released.
     */
    public void unbind() {
        CameraFeedBackActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        target.mLaggyStreamingCb = null;
        target.mPlaybackFailureCb = null;
        target.mBlurredImageCb = null;
        target.mOthersCb = null;
        target.mAccountEditText = null;
        target.mContentEditText = null;
        // Removing the listener drops its reference to the target before the view field is
        // cleared.
        this.laggyStreamingView.setOnClickListener(null);
        this.laggyStreamingView = null;
        this.playbackFailureView.setOnClickListener(null);
        this.playbackFailureView = null;
        this.blurredImageView.setOnClickListener(null);
        this.blurredImageView = null;
        this.othersView.setOnClickListener(null);
        this.othersView = null;
        this.backPressView.setOnClickListener(null);
        this.backPressView = null;
        this.submitView.setOnClickListener(null);
        this.submitView = null;
    }
}
