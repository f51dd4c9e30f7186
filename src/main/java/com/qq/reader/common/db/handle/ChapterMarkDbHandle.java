/*
 * Stores and loads the chapter list of a parsed local book in the chapter_marks table, one row per
 * chapter keyed by book path and position. saveChapterMarks swaps a book's whole list inside one
 * transaction, and queryChapterMarks reads it back ordered by that position, so the array comes
 * out in the order it went in. Both go through the shared database that DbHandle opens.
 */
package com.qq.reader.common.db.handle;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qq.reader.framework.mark.Mark;

import java.util.ArrayList;
import java.util.List;

/**
 * Chapter marks of parsed local txt books (title + start point per chapter), kept per book path.
 */
public class ChapterMarkDbHandle {

    private static final ChapterMarkDbHandle INSTANCE = new ChapterMarkDbHandle();

    public static ChapterMarkDbHandle getInstance() {
        return INSTANCE;
    }

    /** The chapter marks of the book in order; null = not parsed yet. */
    public Mark[] queryChapterMarks(String bookPath) {
        // A null path yields null at once, the same answer a never-parsed book gets.
        if (bookPath == null) {
            return null;
        }
        List<Mark> list = new ArrayList<Mark>();
        // Ordering by idx restores the saved order; only title and start point are stored, so
        // every other field of each rebuilt Mark stays at its default.
        Cursor c = DbHandle.db().query("chapter_marks", null, "path=?", new String[]{bookPath}, null, null, "idx");
        try {
            while (c.moveToNext()) {
                Mark m = new Mark(bookPath, null);
                m.setDescriptionStr(DbHandle.str(c, "title"));
                m.setStartPoint(DbHandle.num(c, "start_point"));
                list.add(m);
            }
        } finally {
            c.close();
        }
        // An empty result maps to null, so a book saved with an empty or null array also reads as
        // not parsed.
        return list.isEmpty() ? null : list.toArray(new Mark[list.size()]);
    }

    /** Replaces the chapter marks of a book (after the chapter parser finished). */
    public void saveChapterMarks(String bookPath, Mark[] marks) {
        SQLiteDatabase db = DbHandle.db();
        db.beginTransaction();
        try {
            // Old rows go first so a shorter re-parse leaves no stale chapters: saving 5 marks and
            // then 3 leaves only idx 0 to 2.
            db.delete("chapter_marks", "path=?", new String[]{bookPath});
            // A null array skips the loop, so the call then only deletes the book's marks.
            for (int i = 0; marks != null && i < marks.length; i++) {
                ContentValues v = new ContentValues();
                v.put("path", bookPath);
                v.put("idx", i);
                v.put("title", marks[i].getDescriptionStr());
                v.put("start_point", marks[i].getStartPoint());
                db.insert("chapter_marks", null, v);
            }
            // Without this call endTransaction rolls back the delete as well, so an exception
            // midway leaves the previous list in place.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
