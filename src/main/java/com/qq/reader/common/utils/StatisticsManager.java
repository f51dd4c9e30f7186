/*
 * Writes statistic events and records to the log under the EventLogger tag. onEvent and
 * reportEvent log single events at once. A record is built with chained put and setType calls on
 * the shared instance and written by commit, which then resets it, so all callers share one
 * pending record until the next commit. BookStat builds a separate per-book record outside that
 * shared state.
 */
package com.qq.reader.common.utils;

import android.util.Log;

import com.qq.reader.common.monitor.EventLogger;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Statistics records. Stand-in for the statistics service: each committed record goes to the local log.
 * put/setType build one record (e.g. type 101 = read time) that commit() writes.
 */
public class StatisticsManager {

    private static final StatisticsManager INSTANCE = new StatisticsManager();

    /**
     * Insertion order is kept, so the logged record lists keys in the order they were put; a
     * repeated key overwrites its value in place.
     */
    private final Map<String, Object> pending = new LinkedHashMap<String, Object>();
    private int type;

    public static StatisticsManager getInstance() {
        return INSTANCE;
    }

    public void onEvent(String event, Map<String, String> params) {
        Log.i(EventLogger.TAG, "stat " + event + (params == null ? "" : " " + params));
    }

    public void reportEvent(String event, Map<String, String> params, boolean realTime) {
        Log.i(EventLogger.TAG, "stat " + event + (realTime ? " realtime" : "") + (params == null ? "" : " " + params));
    }

    /**
     * synchronized keeps concurrent puts from corrupting the map, but puts from different threads
     * still land in the same record.
     */
    public synchronized StatisticsManager put(String key, Object value) {
        pending.put(key, value);
        return this;
    }

    public synchronized StatisticsManager setType(int type) {
        this.type = type;
        return this;
    }

    public synchronized void commit() {
        Log.i(EventLogger.TAG, "stat type=" + type + " " + pending);
        pending.clear();
        // The type goes back to 0, so a record committed without setType logs type=0.
        type = 0;
    }

    public BookStat bookStat(String bookId) {
        return new BookStat(bookId);
    }

    /** A statistic about one book: where it was opened from and what was done with it. */
    public static class BookStat {
        private final String bookId;
        private String origin;
        private int action;

        /**
         * Package-private, so instances are created through bookStat.
         */
        BookStat(String bookId) {
            this.bookId = bookId;
        }

        public BookStat setOrigin(String origin) {
            this.origin = origin;
            return this;
        }

        public BookStat setAction(int action) {
            this.action = action;
            return this;
        }

        public void commit() {
            Log.i(EventLogger.TAG, "stat book bid=" + bookId + " origin=" + origin + " action=" + action);
        }
    }
}
