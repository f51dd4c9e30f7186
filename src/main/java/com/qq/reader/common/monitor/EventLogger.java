/*
 * Formats analytics events into single info lines under TAG, which the other monitor classes also
 * log under. The Context arguments and the realTime flag do not change the output.
 */
package com.qq.reader.common.monitor;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Analytics events. Stand-in for the statistics service: every event goes to the local log.
 */
public class EventLogger {

    public static final String TAG = "EventLogger";

    public static void onEvent(String eventId, Map<String, String> params, Context context) {
        // A null params map is left out rather than printed as "null".
        Log.i(TAG, "event " + eventId + (params == null ? "" : " " + params));
    }

    /** An event with its success flag, duration and size (e.g. the daily reader counts). */
    public static void log(String eventId, boolean success, long duration, long size, Map<String, String> params,
                           boolean realTime, boolean daily, Context context) {
        // daily only adds a marker word; realTime is not printed.
        Log.i(TAG, "event " + eventId + " success=" + success + " duration=" + duration + " size=" + size
                + (daily ? " daily" : "") + (params == null ? "" : " " + params));
    }

    public static void onMonitorEvent(String eventId, boolean success, long duration, long size,
                                      Map<String, String> params, Context context) {
        // Prefixed "monitor" instead of "event", so these lines can be told apart in the log.
        Log.i(TAG, "monitor " + eventId + " success=" + success + " duration=" + duration + " size=" + size
                + (params == null ? "" : " " + params));
    }
}
