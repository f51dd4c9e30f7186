/*
 * Synchronized static map from book id to the source it was opened from; getSource turns a missing
 * entry into an empty string.
 */
package com.qq.reader.common.monitor;

import java.util.HashMap;
import java.util.Map;

/**
 * Where a book was opened from (shelf, store page, ...), for the book statistics.
 */
public class BookSourceTracker {

    private static final Map<String, String> SOURCES = new HashMap<String, String>();

    /** "" when unknown. */
    public static synchronized String getSource(String bookId) {
        String s = SOURCES.get(bookId);
        return s == null ? "" : s;
    }
}
