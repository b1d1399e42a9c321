// Stand-in for the glasses maker's common library (not available here): logs to android.util.Log.
package com.selvovel.glxss.common.utils;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "Glxss";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, Throwable t) {
        Log.e(tag, String.valueOf(t.getMessage()), t);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w(String tag, Throwable t) {
        Log.w(tag, t);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
