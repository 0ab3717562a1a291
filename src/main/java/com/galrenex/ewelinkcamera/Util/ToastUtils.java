/*
 * Shows a short toast centred on screen, with no offset, for the given context and message.
 */
package com.galrenex.ewelinkcamera.Util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtils {
    public static void showToast(Context context, String string){
        Toast toast = Toast.makeText(context, string, Toast.LENGTH_SHORT);
         // 显示的位置
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setText(string);
        toast.show();
    }
}
