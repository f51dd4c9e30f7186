/*
 * Process-wide accumulator for one reading session, guarded by its own lock. start and pause form
 * a stopwatch over SystemClock.elapsedRealtime, which keeps counting through deep sleep and
 * ignores wall-clock changes. readTime sums the closed intervals, and flush only logs the current
 * totals. release closes any open interval, then zeroes every count except bookType.
 */
package com.qq.reader.common.monitor;

import android.os.SystemClock;
import android.util.Log;

/**
 * The reading monitor: counts reading time of the open book and its open successes/failures;
 * flush writes the counts to the local log.
 */
public class MonitorConfig {

    private static final MonitorConfig INSTANCE = new MonitorConfig();

    private int bookType;
    /**
     * 0 means no interval is open; repeated start calls keep the first start time.
     */
    private long startedAt;
    private long readTime;
    private int successes;
    private int failures;

    public static MonitorConfig getInstance() {
        return INSTANCE;
    }

    public synchronized void setBookType(int type) {
        bookType = type;
    }

    public synchronized void start() {
        if (startedAt == 0) {
            startedAt = SystemClock.elapsedRealtime();
        }
    }

    public synchronized void pause() {
        if (startedAt != 0) {
            // Example: start at 1000 ms and pause at 4000 ms adds 3000 ms; a second pause adds
            // nothing.
            readTime += SystemClock.elapsedRealtime() - startedAt;
            startedAt = 0;
        }
    }

    public synchronized void flush() {
        Log.i(EventLogger.TAG, "monitor read bookType=" + bookType + " time=" + readTime + " ok=" + successes + " failed=" + failures);
    }

    public synchronized void release() {
        pause();
        readTime = 0;
        successes = 0;
        failures = 0;
    }

    public synchronized void onReadSuccess() {
        successes++;
    }

    public synchronized void onReadFailed() {
        failures++;
    }

    /**
     * Leaves out an interval that is still open until pause is called.
     */
    public synchronized long getReadTime() {
        return readTime;
    }
}
