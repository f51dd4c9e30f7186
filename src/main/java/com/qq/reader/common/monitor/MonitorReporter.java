/*
 * Logs one info line per shown end page under the shared EventLogger tag, with the book's network
 * id and its finished flag.
 */
package com.qq.reader.common.monitor;

import android.util.Log;

/**
 * Reading statistics reports (local log only).
 */
public class MonitorReporter {

    /** The end page of a book was shown; finished = the book is complete. */
    public static void reportEndPage(long bookNetId, boolean finished) {
        Log.i(EventLogger.TAG, "endpage bid=" + bookNetId + " finished=" + finished);
    }
}
