/*
 * Builds and shows the app's modal dialogs from static calls, and each call creates a fresh
 * dialog. Four methods fill a CommonDialog with texts, wrap the caller's listener so the dialog
 * closes before the caller is told, and inflate a layout with the ConfirmDialog style. The other
 * four inflate a layout into a plain Dialog, hook its buttons directly and then stretch a
 * transparent window over the screen. No state is kept between calls, so calling one method twice
 * shows two stacked instances.
 */
package com.galrenex.ewelinkcamera.View;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.galrenex.ewelinkcamera.Log.LogUtil;
import com.galrenex.ewelinkcamera.R;

public class DialogManager {

    /**
     * Log tag used by the plain-Dialog close handlers.
     */
    private static final String TAG = "DialogManager";

    /**
     * Shows a two-button prompt; the content, confirm and cancel texts go in before the
     * warning_selection_dialog layout is built. The listener may be null, and then either button
     * only closes the dialog.
     */
    public static void showWarmingSelectionDialog(Context context, String contentStr, String confirmStr, String cancelStr, final CommonDialog.DialogClickListener listener) {
        final CommonDialog lowPowerModeDialog = new CommonDialog(context);
        lowPowerModeDialog.setCancelBtnText(cancelStr);
        lowPowerModeDialog.setConfirmBtnText(confirmStr);
        lowPowerModeDialog.setContentString(contentStr);
        // The wrapper cancels the dialog before forwarding the same choice, so the caller's
        // callback always runs after the close was requested.
        lowPowerModeDialog.setOnClickListener(new CommonDialog.DialogClickListener() {
            @Override
            public void cancel() {
                lowPowerModeDialog.cancel();
                if (listener != null) listener.cancel();
            }

            @Override
            public void confirm() {
                lowPowerModeDialog.cancel();
                if (listener != null) listener.confirm();
            }
        });
        lowPowerModeDialog.builder(context, R.layout.warning_selection_dialog, R.style.ConfirmDialog).show();
    }

    /**
     * Same flow as showWarmingSelectionDialog, but no cancel text is set and the
     * warning_confirm_dialog layout is used; the wrapper still forwards cancel() if the dialog
     * reports it.
     */
    public static void showWarmingConfirmDialog(Context context, String contentStr, String confirmStr, final CommonDialog.DialogClickListener listener) {
        final CommonDialog lowPowerModeDialog = new CommonDialog(context);
        lowPowerModeDialog.setConfirmBtnText(confirmStr);
        lowPowerModeDialog.setContentString(contentStr);
        lowPowerModeDialog.setOnClickListener(new CommonDialog.DialogClickListener() {
            @Override
            public void cancel() {
                lowPowerModeDialog.cancel();
                if (listener != null) listener.cancel();
            }

            @Override
            public void confirm() {
                lowPowerModeDialog.cancel();
                if (listener != null) listener.confirm();
            }
        });
        lowPowerModeDialog.builder(context, R.layout.warning_confirm_dialog, R.style.ConfirmDialog).show();
    }

    /**
     * Shows a titled message with one confirm text and no caller callback: both listener methods
     * only cancel the dialog, so the caller never learns how it closed.
     */
    public static void showNormalConfirmDialog(Context context, String titleStr, String contentStr, String confirmStr) {
        final CommonDialog appUpgradableDialog = new CommonDialog(context);
        appUpgradableDialog.setTitle(titleStr);
        appUpgradableDialog.setContentString(contentStr);
        appUpgradableDialog.setConfirmBtnText(confirmStr);
        appUpgradableDialog.setOnClickListener(new CommonDialog.DialogClickListener() {
            @Override
            public void cancel() {
                appUpgradableDialog.cancel();
            }

            @Override
            public void confirm() {
                appUpgradableDialog.cancel();
            }
        });
        appUpgradableDialog.builder(context, R.layout.normal_confirm_dialog, R.style.ConfirmDialog).show();
    }

    /**
     * The argument order differs from showWarmingSelectionDialog: confirm and cancel texts come
     * before title and content, so moving a call between the two needs its arguments reordered.
     */
    public static void showNormalSelectionDialog(Context context, String confirmStr, String cancelStr, String titleStr, String contentStr, final CommonDialog.DialogClickListener listener) {
        final CommonDialog normalSelectionDialog = new CommonDialog(context);
        normalSelectionDialog.setCancelBtnText(cancelStr);
        normalSelectionDialog.setConfirmBtnText(confirmStr);
        normalSelectionDialog.setTitle(titleStr);
        normalSelectionDialog.setContentString(contentStr).setOnClickListener(new CommonDialog.DialogClickListener() {
            @Override
            public void cancel() {
                normalSelectionDialog.cancel();
                if (listener != null) listener.cancel();
            }

            @Override
            public void confirm() {
                normalSelectionDialog.cancel();
                if (listener != null) listener.confirm();
            }
        });
        normalSelectionDialog.builder(context, R.layout.normal_selection_dialog, R.style.ConfirmDialog).show();
    }


    /**
     * The layout must contain a Button with id R.id.confirm; otherwise findViewById returns null
     * and setting the click listener throws.
     */
    public static void showAppConflictDialog(Context context) {
        final Dialog appConflictDialog = new Dialog(context);
        appConflictDialog.setContentView(R.layout.app_conflict_dialog);
        Button confirm = appConflictDialog.findViewById(R.id.confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.i(TAG, "appConflictDialog dismiss");
                appConflictDialog.dismiss();
            }
        });
        // After show(), the window background is cleared to transparent and its size set to
        // MATCH_PARENT both ways, so only the inflated layout is drawn, across the whole screen.
        appConflictDialog.show();
        appConflictDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        appConflictDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Same pattern as showAppConflictDialog, but the ImageView R.id.ic_close_dialog closes it, and
     * no callback reaches the caller.
     */
    public static void showDownloadAppDialog(Context context) {
        final Dialog downloadAppDialog = new Dialog(context);
        downloadAppDialog.setContentView(R.layout.download_app_dialog_layout);
        ImageView imageView = downloadAppDialog.findViewById(R.id.ic_close_dialog);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.i(TAG, "download_app_component dismiss");
                downloadAppDialog.dismiss();
            }
        });
        downloadAppDialog.show();
        downloadAppDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        downloadAppDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Same one-button pattern as showAppConflictDialog, with the viewer_help_dialog layout.
     */
    public static void showViewerHelpDialog(Context context) {
        final Dialog viewerHelpDialog = new Dialog(context);
        viewerHelpDialog.setContentView(R.layout.viewer_help_dialog);
        Button confirm = viewerHelpDialog.findViewById(R.id.confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.i(TAG, "download_app_component dismiss");
                viewerHelpDialog.dismiss();
            }
        });
        viewerHelpDialog.show();
        viewerHelpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        viewerHelpDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * This is the only plain Dialog here with a caller callback. R.id.confirm and R.id.cancel each
     * dismiss the dialog, then call the matching listener method if the listener is not null.
     * Closing it any other way, such as with the back key, dismisses it without calling the
     * listener.
     */
    public static void showDeviceLimitedDialog(Context context, final CommonDialog.DialogClickListener listener) {
        final Dialog deviceLimitedDialog = new Dialog(context);
        deviceLimitedDialog.setContentView(R.layout.device_limited_dialog);
        Button confirm = deviceLimitedDialog.findViewById(R.id.confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deviceLimitedDialog.dismiss();
                if(listener!=null)listener.confirm();
            }
        });
        Button cancel = deviceLimitedDialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                deviceLimitedDialog.dismiss();
                if(listener!=null)listener.cancel();
            }
        });
        deviceLimitedDialog.show();
        deviceLimitedDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        deviceLimitedDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

}
