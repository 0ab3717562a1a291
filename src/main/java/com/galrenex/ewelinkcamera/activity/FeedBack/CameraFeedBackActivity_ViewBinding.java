/*
 * Connects CameraFeedBackActivity to its layout. The constructor looks up the six input views and
 * assigns them to the activity's fields, and attaches a debouncing click listener to each of the
 * six clickable views. Every listener forwards to onItemClick. It also loads the six string
 * resources from the source view's context. The clickable views are kept here so that unbind can
 * detach their listeners. unbind also clears the activity's view fields and may succeed only once.
 */
package com.galrenex.ewelinkcamera.Activity.FeedBack;

import android.content.Context;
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
     * Set to null by unbind, which uses it to detect a second call.
     */
    private CameraFeedBackActivity target;

    /**
     * These view references are held only so that unbind can remove their click listeners.
     */
    private View laggyStreamingView;
    private View playbackFailureView;
    private View blurredImageView;
    private View othersView;
    private View backPressView;
    private View submitView;

    public CameraFeedBackActivity_ViewBinding(CameraFeedBackActivity target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the id is missing or the view has a different class.
        // The quoted description names the field in that error.
        target.mLaggyStreamingCb = Utils.findRequiredViewAsType(source,
                R.id.laggy_streaming_cb, "field 'mLaggyStreamingCb'", CheckBox.class);
        target.mPlaybackFailureCb = Utils.findRequiredViewAsType(source,
                R.id.playback_failure_cb, "field 'mPlaybackFailureCb'", CheckBox.class);
        target.mBlurredImageCb = Utils.findRequiredViewAsType(source,
                R.id.blurred_image_cb, "field 'mBlurredImageCb'", CheckBox.class);
        target.mOthersCb = Utils.findRequiredViewAsType(source,
                R.id.others_cb, "field 'mOthersCb'", CheckBox.class);
        target.mAccountEditText = Utils.findRequiredViewAsType(source,
                R.id.account, "field 'mAccountEditText'", EditText.class);
        target.mContentEditText = Utils.findRequiredViewAsType(source,
                R.id.content, "field 'mContentEditText'", EditText.class);

        View view;
        // The same view variable is reused for each clickable id. The matching field keeps each
        // view for unbind.
        view = Utils.findRequiredView(source, R.id.laggy_streaming, "method 'onItemClick'");
        laggyStreamingView = view;
        // DebouncingOnClickListener ignores a click that arrives before clicks are re-enabled on
        // the main thread. A quick double tap on submit therefore starts only one upload.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onItemClick(p0);
            }
        });

        view = Utils.findRequiredView(source, R.id.playback_failure, "method 'onItemClick'");
        playbackFailureView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onItemClick(p0);
            }
        });

        view = Utils.findRequiredView(source, R.id.blurred_image, "method 'onItemClick'");
        blurredImageView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onItemClick(p0);
            }
        });

        view = Utils.findRequiredView(source, R.id.others, "method 'onItemClick'");
        othersView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onItemClick(p0);
            }
        });

        view = Utils.findRequiredView(source, R.id.back_press, "method 'onItemClick'");
        backPressView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onItemClick(p0);
            }
        });

        view = Utils.findRequiredView(source, R.id.submit, "method 'onItemClick'");
        submitView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onItemClick(p0);
            }
        });

        // Strings are resolved through the source view's context, so they follow its current
        // configuration.
        Context context = source.getContext();
        Resources resources = context.getResources();
        target.FEEDBACK_SUCCESS_STRING = resources.getString(R.string.feedback_success);
        target.FEEDBACK_FAIL_STRING = resources.getString(R.string.feedback_fail);
        target.LOADING_STRING = resources.getString(R.string.loading);
        target.FEEDBACK_REQUEST_CONTENT_STRING = resources.getString(R.string.feedback_request_content);
        target.FEEDBACK_REQUEST_CONTACT_STRING = resources.getString(R.string.feedback_request_contact);
        target.EMAIL_FORMAT_ERROR_STRING = resources.getString(R.string.email_format_error);
    }

    @Override
    public void unbind() {
        CameraFeedBackActivity target = this.target;
        // A second unbind throws instead of silently running again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Clearing these fields drops the activity's references to the bound views.
        target.mLaggyStreamingCb = null;
        target.mPlaybackFailureCb = null;
        target.mBlurredImageCb = null;
        target.mOthersCb = null;
        target.mAccountEditText = null;
        target.mContentEditText = null;

        // Listeners are removed before the references are dropped, so the views no longer call
        // into the activity.
        laggyStreamingView.setOnClickListener(null);
        this.laggyStreamingView = null;
        playbackFailureView.setOnClickListener(null);
        this.playbackFailureView = null;
        blurredImageView.setOnClickListener(null);
        this.blurredImageView = null;
        othersView.setOnClickListener(null);
        this.othersView = null;
        backPressView.setOnClickListener(null);
        this.backPressView = null;
        submitView.setOnClickListener(null);
        this.submitView = null;
    }
}
