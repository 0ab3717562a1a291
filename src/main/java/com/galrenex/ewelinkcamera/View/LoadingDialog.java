/*
 * Tracks one loading dialog in the static field mLoadingProgress. showLoadingProgress builds and
 * shows a new dialog unless the current one is still showing, and dismissLoadingProgress closes it
 * and clears the field. Both calls catch and log any exception instead of passing it to the
 * caller.
 */
package com.galrenex.ewelinkcamera.View;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.galrenex.ewelinkcamera.Log.LogUtil;
import com.galrenex.ewelinkcamera.R;

public class LoadingDialog extends Dialog {
    private static final String TAG = "LoadingDialog";
    /**
     * Holds the last dialog shown. A back-key cancel leaves it set, which is why showing checks
     * isShowing() rather than null.
     */
    private static LoadingDialog mLoadingProgress = null;

    public LoadingDialog(Context context) {
        super(context);
    }

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
    }


    /**
     * show loading
     *
     * @param message    loading message , such as "loading"
     * @param isCanCancel can cancel
     */
    public static void showLoadingProgress(Context context, CharSequence message, boolean isCanCancel) {
        try {
            LogUtil.i(TAG, "showLoadingProgress");
            // A second call while one is visible is ignored, so its message and cancel setting do
            // not replace the first one's.
            if (mLoadingProgress != null && mLoadingProgress.isShowing()) {
                LogUtil.i(TAG, "loading showing , return");
                return;
            }
            mLoadingProgress = new LoadingDialog(context, R.style.loading_dialog);
            mLoadingProgress.setCanceledOnTouchOutside(false);
            mLoadingProgress.setTitle("");
            mLoadingProgress.setContentView(R.layout.loading_dialog_layout);
            mLoadingProgress.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            // A null or empty message hides the text view, leaving the rest of the layout visible.
            if (message == null || TextUtils.isEmpty(message)) {
                mLoadingProgress.findViewById(R.id.loading_tv).setVisibility(View.GONE);
            } else {
                TextView msg = mLoadingProgress.findViewById(R.id.loading_tv);
                msg.setText(message);
            }
            mLoadingProgress.setCancelable(isCanCancel);// can cancel by back
            mLoadingProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (mLoadingProgress != null) {
                        mLoadingProgress.dismiss();
                    }
                }
            });
            mLoadingProgress.show();
        }catch (Exception e){
            e.printStackTrace();
            LogUtil.i(TAG,"showLoadingProgress exception:" + e.getMessage());
        }
    }



    /**
     * dismiss loading
     */
    public static void dismissLoadingProgress() {
        LogUtil.i(TAG, "dismissLoadingProgress");
        try {
            // With nothing shown this does nothing; afterwards the next show always builds a new
            // dialog.
            if (mLoadingProgress != null) {
                mLoadingProgress.dismiss();
                mLoadingProgress = null;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, " dismissLoadingProgress error ", e);
        }
    }

}
