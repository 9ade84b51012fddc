/*
 * Writes error-level log messages under one shared, reassignable tag.
 */
package com.fentero.ali.utils;

import android.util.Log;

public class LogUtils {
    public static String TAG = "SRModule";

    public static void e(String str) {
        Log.e(TAG, str);
    }

}
