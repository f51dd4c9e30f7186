/*
 * Plain static counters that any code can read and write, such as AppTaskStarter's task. Two
 * methods log online chapter opens and generic id/value monitor pairs under EventLogger's tag.
 */
package com.qq.reader.common.monitor;

import android.util.Log;

/**
 * Monitor counters (local log only).
 */
public class MonitorSender {

    /** Readers finished in this process, and whether a finish was requested. */
    public static int finishCount;
    public static boolean finishRequested;

    /** An online book chapter was opened. */
    public static void send(String bookId, int chapterId) {
        Log.i(EventLogger.TAG, "monitor online_open bid=" + bookId + " chapter=" + chapterId);
    }

    public static void report(int id, int value) {
        Log.i(EventLogger.TAG, "monitor id=" + id + " value=" + value);
    }
}
