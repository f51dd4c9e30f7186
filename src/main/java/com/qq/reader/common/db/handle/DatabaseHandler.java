/*
 * Builds a BookRecord for the book the reader currently holds open, from the id and path that
 * ReadIntentHandler reports for the application context. A positive id gives an online-book record
 * keyed by that id; an id of 0 falls back to the path, taking the book id from the stored mark
 * when one exists.
 */
package com.qq.reader.common.db.handle;

import com.qq.reader.ReaderApplication;
import com.qq.reader.common.utils.ReadIntentHandler;
import com.qq.reader.framework.mark.Mark;
import com.qq.reader.module.bookshelf.BookRecord;

/**
 * The book the reader holds open (paused, not finished), as the shelf sees it.
 */
public class DatabaseHandler {

    private static final DatabaseHandler INSTANCE = new DatabaseHandler();

    public static DatabaseHandler getInstance() {
        return INSTANCE;
    }

    /** null when no book is open. */
    public BookRecord getCurrentBook() {
        android.content.Context ctx = ReaderApplication.getApplicationImp();
        long bookId = ReadIntentHandler.getCurrentBookId(ctx);
        // A negative id means no open book, whatever the path holds.
        if (bookId < 0) {
            return null;
        }
        String path = ReadIntentHandler.getCurrentPath(ctx);
        if (bookId > 0) {
            // An online book is keyed by its id as text, so the path is not consulted.
            return new BookRecord(String.valueOf(bookId), bookId);
        }
        if (path == null) {
            return null;
        }
        // Id 0 with a path is a local file; e.g. path "/sdcard/a.txt" with no mark gives
        // BookRecord("/sdcard/a.txt", 0).
        Mark m = BookmarkDbHelper.getInstance().getMark(path, false);
        return new BookRecord(path, m != null ? m.getBookId() : 0);
    }
}
