/*
 * Binds the viewer screen's views and strings into ViewerActivity fields by resource id, and
 * clears the view fields again on unbind. Each binding is created for one activity, looks
 * everything up under one root view, and holds the activity until unbind is called once.
 */
package com.galrenex.ewelinkcamera.activity.viewer;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galrenex.ewelinkcamera.R;

public class ViewerActivity_ViewBinding implements Unbinder {
  private ViewerActivity target;

  @UiThread
  public ViewerActivity_ViewBinding(ViewerActivity target) {
    // With no root given, the activity window's decor view is searched, which holds the whole
    // content.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ViewerActivity_ViewBinding(ViewerActivity target, View source) {
    this.target = target;

    // Each lookup fails with an exception naming the field if the layout lacks the id or the view
    // has another type.
    target.mBackPressImageView = Utils.findRequiredViewAsType(source, R.id.back_press, "field 'mBackPressImageView'", ImageView.class);
    target.mCameraStatusTextView = Utils.findRequiredViewAsType(source, R.id.camera_status_text, "field 'mCameraStatusTextView'", TextView.class);
    target.mRecordingLL = Utils.findRequiredViewAsType(source, R.id.recordingLL, "field 'mRecordingLL'", LinearLayout.class);
    target.mGifRecording = Utils.findRequiredViewAsType(source, R.id.gif_recording, "field 'mGifRecording'", ImageView.class);
    target.mRecordingTv = Utils.findRequiredViewAsType(source, R.id.recording, "field 'mRecordingTv'", TextView.class);

    Context context = source.getContext();
    // The strings are read once, here, from the root view's context.
    target.CANCEL_STRING = context.getResources().getString(R.string.cancel);
    target.CONFIRM_STRING = context.getResources().getString(R.string.confirm);
    target.LOW_POWER_DIALOG_CONTENT_STRING = context.getResources().getString(R.string.low_power_mode_dialog_content);
    target.CAMERA_CONNECT_STRING = context.getResources().getString(R.string.camera_connect);
    target.CAMERA_ON_WAIT_CONNECT_STRING = context.getResources().getString(R.string.camera_on_wait_connect);
    target.MOTION_DETECTION = context.getResources().getString(R.string.motion_detection);
  }

  @Override
  public void unbind() {
    ViewerActivity target = this.target;
    // A second unbind throws, because the first one cleared the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Only the view fields are cleared; the string fields keep their values.
    target.mBackPressImageView = null;
    target.mCameraStatusTextView = null;
    target.mRecordingLL = null;
    target.mGifRecording = null;
    target.mRecordingTv = null;
  }
}
