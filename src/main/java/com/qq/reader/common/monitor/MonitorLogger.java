/*
 * Writes diagnostic messages as warnings under the caller's tag, optionally with the throwable's
 * stack trace.
 */
package com.qq.reader.common.monitor;

import android.util.Log;

/**
 * Diagnostic log of the reader (local log only).
 */
public class MonitorLogger {

    public static void log(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void log(String tag, String msg, Throwable t) {
        Log.w(tag, msg, t);
    }
}
