/*
 * Debug and error logging under the caller's tag; String.valueOf turns a null message into the
 * text "null".
 */
package com.qq.reader.common.monitor.debug;

import android.util.Log;

/**
 * Debug output (local log only).
 */
public class DebugLog {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
