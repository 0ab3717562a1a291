/*
 * Connects a ViewerActivity to its layout. The constructor finds the back-press image and camera
 * status text views inside a source view and loads five string resources into the activity's
 * fields. unbind later clears the two view references and may run only once per binding.
 */
package com.galrenex.ewelinkcamera.Activity;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galrenex.ewelinkcamera.R;

public class ViewerActivity_ViewBinding implements Unbinder {
    private ViewerActivity target;

    public ViewerActivity_ViewBinding(ViewerActivity target, View source) {
        this.target = target;

        // The quoted field name is only used in the error raised when the id is absent or the view
        // has another type.
        target.mBackPressImageView = Utils.findRequiredViewAsType(source, R.id.back_press, "field 'mBackPressImageView'", ImageView.class);
        target.mCameraStatusTextView = Utils.findRequiredViewAsType(source, R.id.camera_status_text, "field 'mCameraStatusTextView'", TextView.class);

        // Strings are resolved through the source view's context, so they match that context's
        // resources.
        Context context = source.getContext();
        Resources res = context.getResources();
        target.CANCEL_STRING = res.getString(R.string.cancel);
        target.CONFIRM_STRING = res.getString(R.string.confirm);
        target.LOW_POWER_DIALOG_CONTENT_STRING = res.getString(R.string.low_power_mode_dialog_content);
        target.CAMERA_CONNECT_STRING = res.getString(R.string.camera_connect);
        target.CAMERA_ON_WAIT_CONNECT_STRING = res.getString(R.string.camera_on_wait_connect);
    }

    @Override
    public void unbind() {
        ViewerActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Nulling the stored target is what makes a second unbind call throw.
        this.target = null;

        // Only the view references are released; the loaded strings remain on the activity.
        target.mBackPressImageView = null;
        target.mCameraStatusTextView = null;

    }
}
