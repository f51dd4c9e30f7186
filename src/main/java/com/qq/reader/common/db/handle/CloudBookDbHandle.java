/*
 * Keeps one local cloud-progress row per user and book in cloud_books, holding chapter, offset,
 * book type and update time. saveCloudBook writes or overwrites that row and queryCloudBook
 * rebuilds a CloudBook from it, both through the shared DbHandle database.
 */
package com.qq.reader.common.db.handle;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qq.reader.framework.cloud.CloudBook;

/**
 * The local copy of each user's cloud records (position of a book to commit).
 */
public class CloudBookDbHandle {

    private static final CloudBookDbHandle INSTANCE = new CloudBookDbHandle();

    public static CloudBookDbHandle getInstance() {
        return INSTANCE;
    }

    /** null when the user has no record of the book. */
    public CloudBook queryCloudBook(String userKey, long bookNetId) {
        // String.valueOf turns a null user key into the text "null", the same text saveCloudBook
        // stores, so rows saved without a user can still be found.
        Cursor c = DbHandle.db().query("cloud_books", null, "user_key=? AND book_id=?",
                new String[]{String.valueOf(userKey), String.valueOf(bookNetId)}, null, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            // Stored longs are narrowed to int for chapter and offset; the update time stays a
            // long.
            CloudBook b = new CloudBook(bookNetId, (int) DbHandle.num(c, "chapter"), (int) DbHandle.num(c, "pos"),
                    DbHandle.num(c, "update_time"));
            b.setBookType((int) DbHandle.num(c, "book_type"));
            return b;
        } finally {
            c.close();
        }
    }

    public void saveCloudBook(String userKey, CloudBook book) {
        ContentValues v = new ContentValues();
        v.put("user_key", String.valueOf(userKey));
        v.put("book_id", book.getBookId());
        v.put("chapter", book.getChapter());
        v.put("pos", book.getOffset());
        v.put("book_type", book.getBookType());
        v.put("update_time", book.getUpdateTime());
        // CONFLICT_REPLACE on the (user_key, book_id) primary key keeps a single row per user and
        // book, and the latest save wins.
        DbHandle.db().insertWithOnConflict("cloud_books", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
