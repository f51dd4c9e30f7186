/*
 * Stores and reads one read_type per book id in the "book_data" table.
 */
package com.qq.reader.common.db.handle;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Per-book data: the read type (0 = read from the local/cached file, 1 = online, 2 = cached trial).
 */
public class BookDataHandler {

    private static final BookDataHandler INSTANCE = new BookDataHandler();

    public static BookDataHandler getInstance() {
        return INSTANCE;
    }

    public void updateReadType(String bookId, int type) {
        ContentValues v = new ContentValues();
        v.put("book_id", bookId);
        v.put("read_type", type);
        // CONFLICT_REPLACE deletes a row that clashes on a unique key before inserting, so when
        // book_id is unique a later call overwrites the earlier type.
        DbHandle.db().insertWithOnConflict("book_data", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** -1 when unknown. */
    public int getReadType(String bookId) {
        Cursor c = DbHandle.db().query("book_data", new String[]{"read_type"}, "book_id=?", new String[]{bookId}, null, null, null);
        try {
            // The cursor is closed even when reading the value throws.
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            c.close();
        }
    }
}
