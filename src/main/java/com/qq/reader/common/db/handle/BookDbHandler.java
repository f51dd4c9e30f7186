/*
 * Keeps each online book's OnlineTag as JSON in the "online_tags" table, where it can be found by
 * book id or by chapter path, and resolves chapter data through OnlineFileHelper. saveOnlineTag
 * stores the tag's book id, chapter path and a save time. getOnlineTag finds the tag again from
 * either value and resets its position-used flag. loadChapterInfo runs on the reader task queue
 * and reports back through a Handler message.
 */
package com.qq.reader.common.db.handle;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.qq.reader.ReaderApplication;
import com.qq.reader.common.readertask.ReaderTaskRunner;
import com.qq.reader.common.readertask.ordinal.ReaderDBTask;
import com.qq.reader.cservice.onlineread.OnlineFileHelper;
import com.qq.reader.cservice.onlineread.OnlineTag;
import com.qq.reader.module.bookchapter.online.OnlineChapter;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Online books: the stored OnlineTag of each (position, chapter counts, formats) and their chapter files.
 */
public class BookDbHandler {

    private static final BookDbHandler INSTANCE = new BookDbHandler();
    /**
     * Takes the digits after "/online/" when they are followed by '/' or the end:
     * "/sdcard/x/online/12345/7.txt" gives "12345".
     */
    private static final Pattern ONLINE_PATH = Pattern.compile("/online/(\\d+)(/|$)");

    public static BookDbHandler getInstance() {
        return INSTANCE;
    }

    /** The stored tag of a book, found by its book id or by a path of the book; null when none. */
    public OnlineTag getOnlineTag(String bookIdOrPath) {
        if (bookIdOrPath == null) {
            return null;
        }
        String key = bookIdOrPath;
        Matcher m = ONLINE_PATH.matcher(bookIdOrPath);
        if (m.find()) {
            key = m.group(1);
        }
        // The extracted id is matched against book_id and the untouched argument against path;
        // only the first row is read.
        Cursor c = DbHandle.db().query("online_tags", new String[]{"data"}, "book_id=? OR path=?",
                new String[]{key, bookIdOrPath}, null, null, null);
        try {
            OnlineTag t = c.moveToFirst() ? OnlineTag.fromJson(c.getString(0)) : null;
            if (t != null) {
                // the stored read position is still to be applied when the book opens again
                t.setPositionUsed(false);
            }
            return t;
        } finally {
            c.close();
        }
    }

    public void saveOnlineTag(OnlineTag tag) {
        // A tag without a book id cannot be keyed, so it is not stored.
        if (tag == null || tag.getBookId() == null) {
            return;
        }
        ContentValues v = new ContentValues();
        v.put("book_id", tag.getBookId());
        v.put("path", tag.getChapterPath());
        v.put("data", tag.toJson());
        // Because a conflicting row is replaced, a new save of the same book overwrites the
        // previous row when book_id or path is a unique key.
        v.put("time", System.currentTimeMillis());
        DbHandle.db().insertWithOnConflict("online_tags", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The file of the tag's current chapter (the online reader's own path; it may not exist yet). */
    public File getChapterFile(OnlineTag tag) {
        Context ctx = ReaderApplication.getApplicationImp();
        if (tag == null || tag.getBookId() == null || ctx == null) {
            return null;
        }
        return new File(OnlineFileHelper.getChapterFilePath(ctx, tag));
    }

    /**
     * Looks up a chapter in the book's cached chapter list and posts it as message 21016
     * (obj OnlineChapter, arg1 1 when the red-packet state should be applied); nothing when unknown.
     */
    public void loadChapterInfo(final String bookId, final int chapter, final boolean applyRedPacket, final Handler handler) {
        // The chapter scan runs on the task runner, so the result arrives later through handler
        // rather than as a return value.
        ReaderTaskRunner.getInstance().addTask(new ReaderDBTask() {
            @Override
            public void run() {
                for (OnlineChapter ch : OnlineFileHelper.readChapters(ReaderApplication.getApplicationImp(), bookId)) {
                    // Only the first chapter with that id is posted; with no match or no handler,
                    // no message is sent.
                    if (ch.getChapterId() == chapter) {
                        if (handler != null) {
                            handler.obtainMessage(21016, applyRedPacket ? 1 : 0, 0, ch).sendToTarget();
                        }
                        return;
                    }
                }
            }
        });
    }
}
