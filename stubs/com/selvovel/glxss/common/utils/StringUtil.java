// Stand-in for the glasses maker's common library (not available here).
package com.selvovel.glxss.common.utils;

public class StringUtil {

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }
}
