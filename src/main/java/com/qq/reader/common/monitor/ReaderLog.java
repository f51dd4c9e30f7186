/*
 * Forwards error, debug and info messages unchanged to the platform log under the caller's tag;
 * the three-argument error form also records the stack trace.
 */
package com.qq.reader.common.monitor;

import android.util.Log;

/**
 * The reader's log (local log only).
 */
public class ReaderLog {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
