/*
 * Looks up one monitor value by book key in monitor_records and wraps it, with the key, in a
 * BookMarkMonitorItem; nothing here writes that table.
 */
package com.qq.reader.common.db.handle;

import android.database.Cursor;

import com.qq.reader.common.monitor.record.BookMarkMonitorItem;

/**
 * Reads the monitor records (book key -> monitor value) that BookMonitorDbHelper writes.
 */
public class MonitorRecordDbHandle {

    private static final MonitorRecordDbHandle INSTANCE = new MonitorRecordDbHandle();

    public static MonitorRecordDbHandle getInstance() {
        return INSTANCE;
    }

    /** null when the book has no record. */
    public BookMarkMonitorItem queryRecord(String bookKey) {
        // A null key returns null without querying, the same answer as a book with no record.
        if (bookKey == null) {
            return null;
        }
        Cursor c = DbHandle.db().query("monitor_records", new String[]{"value"}, "book_key=?", new String[]{bookKey}, null, null, null);
        try {
            // The stored text is handed over as is; its form is left to BookMarkMonitorItem.
            return c.moveToFirst() ? new BookMarkMonitorItem(bookKey, c.getString(0)) : null;
        } finally {
            c.close();
        }
    }
}
