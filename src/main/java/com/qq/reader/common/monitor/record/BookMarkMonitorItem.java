/*
 * Immutable pair of a book key and its monitor value, handed to BookMonitorKeys.saveRecord. That
 * method skips items with a null key and stores a null value as empty.
 */
package com.qq.reader.common.monitor.record;

/**
 * A monitor record of a book: its key (book id or path) and the monitor value (e.g. its channel).
 */
public class BookMarkMonitorItem {

    private final String bookKey;
    private final String value;

    public BookMarkMonitorItem(String bookKey, String value) {
        this.bookKey = bookKey;
        this.value = value;
    }

    public String getBookKey() {
        return bookKey;
    }

    public String getValue() {
        return value;
    }
}
