/*
 * Hands error records to the Android log at error level, through a lazily created single instance.
 */
package com.qq.reader.common.exception;

import android.content.Context;
import android.util.Log;

/**
 * Sends error records. Stand-in for the report server: the local log.
 */
public class ExceptionReporter {

    private static ExceptionReporter instance;

    /**
     * The context is not used; synchronized creation keeps one instance across threads.
     */
    public static synchronized ExceptionReporter getInstance(Context context) {
        if (instance == null) {
            instance = new ExceptionReporter();
        }
        return instance;
    }

    public void report(ExceptionRecord record) {
        Log.e("ExceptionReporter", "report " + record);
    }
}
