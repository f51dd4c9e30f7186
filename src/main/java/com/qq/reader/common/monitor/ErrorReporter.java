/*
 * Sends throwables with their stack traces to the error log under one tag; the three-argument form
 * puts the caller's tag and location before the message.
 */
package com.qq.reader.common.monitor;

import android.util.Log;

/**
 * Crash/error reports. Stand-in for the report server: the local log.
 */
public class ErrorReporter {

    public static final String TAG = "ErrorReporter";

    public static void report(Throwable t) {
        Log.e(TAG, "caught " + t, t);
    }

    public static void report(String tag, String where, Throwable t) {
        Log.e(TAG, tag + " " + where + ": " + t, t);
    }
}
