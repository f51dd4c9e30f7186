/*
 * Writes one monitor record per book key, taken from a BookMarkMonitorItem, into the
 * "monitor_records" table; items with no key are ignored.
 */
package com.qq.reader.common.db.handle;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.qq.reader.common.monitor.record.BookMarkMonitorItem;

/**
 * Writes monitor records (book key -> monitor value) of shelf books.
 */
public class BookMonitorDbHelper {

    private static final BookMonitorDbHelper INSTANCE = new BookMonitorDbHelper();

    public static BookMonitorDbHelper getInstance() {
        return INSTANCE;
    }

    public void add(BookMarkMonitorItem item) {
        if (item == null || item.getBookKey() == null) {
            return;
        }
        ContentValues v = new ContentValues();
        v.put("book_key", item.getBookKey());
        v.put("value", item.getValue());
        // With CONFLICT_REPLACE, a record that clashes on a unique key replaces the old one
        // instead of failing.
        DbHandle.db().insertWithOnConflict("monitor_records", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
