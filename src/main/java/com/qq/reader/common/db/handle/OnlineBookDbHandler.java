/*
 * Keeps one online_records row per online book, where local 0 marks a record from the server and
 * local 1 a record made while signed out. saveRecord writes server state and next check time,
 * updateRecord writes the chapter reached, and both update first and insert only when no row
 * exists, so one row holds fields from both calls. hasRecord and hasLocalRecord tell the two kinds
 * apart and getRecord reads state and next check time back.
 */
package com.qq.reader.common.db.handle;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qq.reader.module.bookchapter.online.OnlineBookRecord;

/**
 * Reading-permission records of online books: a server record (state + next check time) or a local
 * record of a book read while signed out, each with the chapter reached.
 */
public class OnlineBookDbHandler {

    private static final OnlineBookDbHandler INSTANCE = new OnlineBookDbHandler();

    public static OnlineBookDbHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Both book id and local flag must match, so a book counts for exactly one of hasRecord and
     * hasLocalRecord.
     */
    private boolean exists(String bookId, int local) {
        Cursor c = DbHandle.db().query("online_records", new String[]{"book_id"}, "book_id=? AND local=?",
                new String[]{bookId, String.valueOf(local)}, null, null, null);
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    public boolean hasRecord(String bookId) {
        return exists(bookId, 0);
    }

    public boolean hasLocalRecord(String bookId) {
        return exists(bookId, 1);
    }

    /** Records the chapter reached; 0 resets the record (state and next check time) too. A new record is local. */
    public void updateRecord(String bookId, int chapter) {
        ContentValues v = new ContentValues();
        v.put("chapter", chapter);
        if (chapter == 0) {
            v.put("state", 0);
            v.put("next_check", 0);
        }
        // The update matches on book id alone, so a server record stays server (local 0) and only
        // gains the chapter.
        if (DbHandle.db().update("online_records", v, "book_id=?", new String[]{bookId}) == 0) {
            v.put("book_id", bookId);
            // A row created here is marked local 1; without chapter 0 its state and next check
            // stay unset.
            v.put("local", 1);
            DbHandle.db().insert("online_records", null, v);
        }
    }

    /** null when the book has no record. */
    public OnlineBookRecord getRecord(String netId) {
        Cursor c = DbHandle.db().query("online_records", null, "book_id=?", new String[]{netId}, null, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            // Only state and next check time are read; the local flag and chapter stay in the
            // table.
            OnlineBookRecord r = new OnlineBookRecord(netId);
            r.setState((int) DbHandle.num(c, "state"));
            r.setNextCheckTime(DbHandle.num(c, "next_check"));
            return r;
        } finally {
            c.close();
        }
    }

    public void saveRecord(OnlineBookRecord record) {
        ContentValues v = new ContentValues();
        v.put("book_id", record.getNetId());
        // Writing local 0 turns an existing local record into a server record while its chapter
        // column is left as it was.
        v.put("local", 0);
        v.put("state", record.getState());
        v.put("next_check", record.getNextCheckTime());
        if (DbHandle.db().update("online_records", v, "book_id=?", new String[]{record.getNetId()}) == 0) {
            // A new server row starts at chapter 0; e.g. saveRecord then updateRecord(id, 7)
            // leaves one row with local 0 and chapter 7.
            v.put("chapter", 0);
            DbHandle.db().insertWithOnConflict("online_records", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }
}
