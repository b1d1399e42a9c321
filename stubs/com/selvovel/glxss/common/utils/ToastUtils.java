// Stand-in for the glasses maker's common library (not available here).
package com.selvovel.glxss.common.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    public static void showLong(Context context, CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}
