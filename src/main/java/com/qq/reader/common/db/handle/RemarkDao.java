/*
 * Stores reader notes in remarks, each a book id, a start and end position as chapter plus offset,
 * start and end keys, and the note text. insert overwrites a note whose book and keys match or
 * else adds a new row, and query returns all of a book's notes as plain Remark holders in
 * insertion order.
 */
package com.qq.reader.common.db.handle;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Notes of books: a range (chapter + offset, or keys = page offsets) and the note text.
 */
public class RemarkDao {

    private static final RemarkDao INSTANCE = new RemarkDao();

    public static RemarkDao getInstance() {
        return INSTANCE;
    }

    /** Stores a note; returns the rows inserted (0 when the same range is already stored or on failure). */
    public synchronized int insert(long bookId, int startChapter, long startOffset, int endChapter, long endOffset,
                                   String startKey, String endKey, String remarkText) {
        try {
            String[] args = {String.valueOf(bookId), String.valueOf(startKey), String.valueOf(endKey)};
            ContentValues v = new ContentValues();
            v.put("book_id", bookId);
            v.put("start_chapter", startChapter);
            v.put("start_offset", startOffset);
            v.put("end_chapter", endChapter);
            v.put("end_offset", endOffset);
            v.put("start_key", startKey);
            v.put("end_key", endKey);
            v.put("text", remarkText);
            // A note with the same book and keys gets all its columns, text included, overwritten
            // by the new values, and the call reports 0 even though a row changed.
            if (DbHandle.db().update("remarks", v, "book_id=? AND start_key=? AND end_key=?", args) > 0) {
                return 0;
            }
            // insert returns the new row id or -1, mapped here to 1 or 0.
            return DbHandle.db().insert("remarks", null, v) >= 0 ? 1 : 0;
        } catch (Exception e) {
            // Any exception, such as the database failing to open, is swallowed and reported as 0
            // rows.
            return 0;
        }
    }

    /** The notes of a book: {startChapter, startOffset, endChapter, endOffset} with keys and text. */
    public List<Remark> query(long bookId) {
        List<Remark> list = new ArrayList<Remark>();
        // Ordering by the autoincrement _id returns notes in the order they were first inserted;
        // an overwritten note keeps its original place.
        Cursor c = DbHandle.db().query("remarks", null, "book_id=?", new String[]{String.valueOf(bookId)}, null, null, "_id");
        try {
            while (c.moveToNext()) {
                Remark r = new Remark();
                r.startChapter = (int) DbHandle.num(c, "start_chapter");
                r.startOffset = DbHandle.num(c, "start_offset");
                r.endChapter = (int) DbHandle.num(c, "end_chapter");
                r.endOffset = DbHandle.num(c, "end_offset");
                r.startKey = DbHandle.str(c, "start_key");
                r.endKey = DbHandle.str(c, "end_key");
                r.text = DbHandle.str(c, "text");
                list.add(r);
            }
        } finally {
            c.close();
        }
        // A book without notes gives an empty list, never null.
        return list;
    }

    /**
     * Plain holder filled by query; it is not tied to a database row, so changing it changes
     * nothing stored.
     */
    public static class Remark {
        public int startChapter;
        public long startOffset;
        public int endChapter;
        public long endOffset;
        public String startKey;
        public String endKey;
        public String text;
    }
}
