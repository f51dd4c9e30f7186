/*
 * Tracks limit-free books in free_books: the end time of each free period and the chapter reached.
 * add sets or refreshes the end time, update records the chapter, and contains and getChapter read
 * the row back.
 */
package com.qq.reader.common.db.handle;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Limit-free books (free to read until an end time) and the chapter reached in them.
 */
public class FreeBookDbHandler {

    private static final FreeBookDbHandler INSTANCE = new FreeBookDbHandler();

    public static FreeBookDbHandler getInstance() {
        return INSTANCE;
    }

    public void add(String bookId, long endTime) {
        ContentValues v = new ContentValues();
        v.put("book_id", bookId);
        v.put("end_time", endTime);
        // Updating first keeps the chapter already recorded when the free period is renewed; a new
        // row is inserted only when no row matched.
        if (DbHandle.db().update("free_books", v, "book_id=?", new String[]{bookId}) == 0) {
            // Only a brand-new row starts at chapter 0.
            v.put("chapter", 0);
            DbHandle.db().insertWithOnConflict("free_books", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public boolean contains(String bookId) {
        Cursor c = DbHandle.db().query("free_books", new String[]{"book_id"}, "book_id=?", new String[]{bookId}, null, null, null);
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /** Records the chapter reached (when the free period ended). */
    public void update(String bookId, int curChapter) {
        ContentValues v = new ContentValues();
        v.put("chapter", curChapter);
        // With no row for the book nothing is written, so a chapter is only kept after add has
        // run.
        DbHandle.db().update("free_books", v, "book_id=?", new String[]{bookId});
    }

    public int getChapter(String bookId) {
        Cursor c = DbHandle.db().query("free_books", new String[]{"chapter"}, "book_id=?", new String[]{bookId}, null, null, null);
        try {
            // -1 marks a book with no row, which keeps it apart from a stored chapter 0.
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            c.close();
        }
    }
}
