/*
 * Records the last chapter read of each online book with the time of the write in read_history,
 * one row per book. updateReadChapter writes straight away when asked, otherwise it queues the
 * write as a database task on ReaderTaskRunner; getReadChapter reads the chapter back.
 */
package com.qq.reader.common.db.handle;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.qq.reader.common.readertask.ReaderTaskRunner;
import com.qq.reader.common.readertask.ordinal.ReaderDBTask;

/**
 * Read history of online books: the last chapter read and when.
 */
public class ReadHistoryHandler {

    private static final ReadHistoryHandler INSTANCE = new ReadHistoryHandler();

    public static ReadHistoryHandler getInstance() {
        return INSTANCE;
    }

    /** Records the chapter read (on the task runner unless now); the handler is not needed for the write. */
    public void updateReadChapter(final String bookId, final int chapter, boolean now, Handler handler) {
        if (now) {
            // Writing now runs on the calling thread, so a caller on the main thread does this
            // database work there.
            write(bookId, chapter);
            return;
        }
        // Queued writes run later, so a getReadChapter right after this call can still see the
        // previous chapter.
        ReaderTaskRunner.getInstance().addTask(new ReaderDBTask() {
            @Override
            public void run() {
                write(bookId, chapter);
            }
        });
    }

    private void write(String bookId, int chapter) {
        ContentValues v = new ContentValues();
        v.put("book_id", bookId);
        v.put("chapter", chapter);
        // The time is taken when the write runs, not when it was requested, so a queued write
        // stamps its own run time.
        v.put("time", System.currentTimeMillis());
        // book_id is the primary key, so REPLACE keeps a single row per book holding the latest
        // chapter.
        DbHandle.db().insertWithOnConflict("read_history", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The last chapter read of a book, 0 = never read. */
    public int getReadChapter(String bookId) {
        Cursor c = DbHandle.db().query("read_history", new String[]{"chapter"}, "book_id=?", new String[]{bookId}, null, null, null);
        try {
            // A book with no row and one stored at chapter 0 both return 0.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }
}
