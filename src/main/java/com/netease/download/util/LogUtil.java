package com.netease.download.util;

import android.util.Log;

/**
 * The download library's log helper.
 */
public class LogUtil {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
