/*
 * Builder-style wrapper that fills a caller-supplied dialog layout with a title, content text and
 * two button labels, then wraps it in a Dialog that cannot be cancelled. The setters only store
 * values and builder reads them, so the setters must be called before builder. show and cancel do
 * nothing until builder has run. The layout needs views with the ids title and content, plus
 * confirm and cancel whenever their labels are set.
 */
package com.galrenex.ewelinkcamera.View;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galrenex.ewelinkcamera.R;

public class CommonDialog {

    private Context mContext;
    private Dialog mDialog;
    private String mTitle, mContentStr,mConfirmText,mCancelText;
    private DialogClickListener mDialogClickListener;


    public CommonDialog(Context context) {
        mContext = context;
    }

    public CommonDialog setTitle(String title) {
        mTitle = title;
        return this;
    }

    public CommonDialog setContentString(String contentStr) {
        mContentStr = contentStr;
        return this;
    }

    public CommonDialog setOnClickListener(DialogClickListener dialogClickListener) {
        mDialogClickListener = dialogClickListener;
        return this;
    }

    public CommonDialog setConfirmBtnText(String confirmBtnText){
        mConfirmText = confirmBtnText;
        return this;
    }

    public CommonDialog setCancelBtnText(String cancelBtnText){
        mCancelText=cancelBtnText;
        return this;
    }
    public CommonDialog builder(Context context, int layoutRes,int dialogStyle) {

        // Inflates with the constructor's context, while the Dialog below uses the context passed
        // to this method.
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(layoutRes, null);

        // A null title or content hides its view instead of leaving it blank.
        if (mTitle != null) {
            ((TextView) layout.findViewById(R.id.title)).setText(mTitle);
        } else {
            layout.findViewById(R.id.title).setVisibility(View.GONE);
        }

        if (mContentStr != null) {
            ((TextView) layout.findViewById(R.id.content)).setText(mContentStr);
        } else {
            layout.findViewById(R.id.content).setVisibility(View.GONE);
        }

        // Without a label, a button keeps the text the layout gives it and gets no click handler.
        if (mConfirmText != null){
            ((Button)layout.findViewById(R.id.confirm)).setText(mConfirmText);
        }

        if (mCancelText !=null) {
            ((Button)layout.findViewById(R.id.cancel)).setText(mCancelText);
        }

        // A button gets a handler only when both a listener and its label are set. The handlers
        // only call the listener and do not close the dialog, so callers close it with cancel.
        if (mDialogClickListener != null && mConfirmText!= null) {
            layout.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialogClickListener.confirm();
                }
            });
        }

        if (mDialogClickListener != null && mCancelText!=null){
            layout.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialogClickListener.cancel();
                }
            });
        }

        mDialog = new Dialog(context, dialogStyle);
        // The back key cannot close it, so cancel() is the way to close it.
        mDialog.setCancelable(false);
        mDialog.setContentView(layout);
        return this;
    }

    public void show() {
        if (mDialog != null) {
            mDialog.show();
        }
    }

    public void cancel() {
        if (mDialog != null) {
            mDialog.cancel();

        }
    }

    public  interface DialogClickListener{
        void confirm();
        void cancel();
    }
}
