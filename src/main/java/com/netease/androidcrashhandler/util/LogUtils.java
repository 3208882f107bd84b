package com.netease.androidcrashhandler.util;

import android.util.Log;

/**
 * The crash handler's log helper.
 */
public class LogUtils {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
