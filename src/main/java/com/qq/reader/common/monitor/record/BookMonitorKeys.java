/*
 * Static, synchronized table of monitor records keyed by book, kept in memory only for the life of
 * the process. getChannel reads a book's record and falls back to DEFAULT_CHANNEL, so the stored
 * value also serves as the book's channel.
 */
package com.qq.reader.common.monitor.record;

import java.util.HashMap;
import java.util.Map;

/**
 * In-memory monitor records of books (key -> value) and the network channel a book came from.
 */
public class BookMonitorKeys {

    /** Channel of books opened without a known source. */
    public static final String DEFAULT_CHANNEL = "reader_lite";

    private static final Map<String, String> RECORDS = new HashMap<String, String>();

    /** The record of a book, "" when none. */
    public static synchronized String getRecord(String bookKey) {
        String v = bookKey == null ? null : RECORDS.get(bookKey);
        return v == null ? "" : v;
    }

    public static synchronized void saveRecord(BookMarkMonitorItem item) {
        if (item != null && item.getBookKey() != null) {
            RECORDS.put(item.getBookKey(), item.getValue() == null ? "" : item.getValue());
        }
    }

    /** The channel of a book: its record, else the default channel. */
    public static String getChannel(String bookId) {
        String v = getRecord(bookId);
        // An empty record, whether missing or saved from a null value, falls back to
        // DEFAULT_CHANNEL.
        return v.length() > 0 ? v : DEFAULT_CHANNEL;
    }
}
