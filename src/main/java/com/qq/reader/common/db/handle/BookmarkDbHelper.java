/*
 * Persists shelf state through DbHandle in two tables. "marks" holds one row per book, keyed by
 * id, which is a file path or a net book id. "bookmarks" holds user bookmarks, identified by
 * mark_id plus start_point. Every read of marks goes through query and queryOne, which use read to
 * turn rows into DownloadMark (kind 2) or LocalMark objects. saveMark writes the matching columns,
 * so a column added to one side must be added to the other. The book_id and path columns let a
 * local file's row and its net book's row find each other.
 */
package com.qq.reader.common.db.handle;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qq.reader.framework.mark.DownloadMark;
import com.qq.reader.framework.mark.LocalMark;
import com.qq.reader.framework.mark.Mark;
import com.qq.reader.framework.mark.UserMark;

import java.util.ArrayList;
import java.util.List;

/**
 * Shelf/progress marks of books (table marks, one per book id or path) and user bookmarks (table bookmarks).
 */
public class BookmarkDbHelper {

    private static final BookmarkDbHelper INSTANCE = new BookmarkDbHelper();

    public static BookmarkDbHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The mark stored under this id (path or net book id); null = not on the shelf. With byBookId a numeric id
     * also finds the mark of that net book stored under its path.
     */
    public Mark getMark(String id, boolean byBookId) {
        if (id == null) {
            return null;
        }
        Mark m = queryOne("id=?", id);
        // Fallback for net books: getMark("12345", true), with no row whose id is "12345", returns
        // the row with book_id 12345, for example one stored under a file path. Non-numeric ids
        // and "0" never take this path.
        if (m == null && byBookId && id.matches("\\d+") && !"0".equals(id)) {
            m = queryOne("book_id=?", id);
        }
        return m;
    }

    /** Stores the mark (replacing the one with the same id); asRead makes it the last-read book. */
    public synchronized void saveMark(Mark mark, boolean asRead) {
        if (mark == null || mark.getId() == null) {
            return;
        }
        SQLiteDatabase db = DbHandle.db();
        ContentValues v = new ContentValues();
        v.put("id", mark.getId());
        v.put("book_id", mark.getBookId());
        // read turns kind 2 back into a DownloadMark and anything else into a LocalMark.
        v.put("kind", mark instanceof DownloadMark ? 2 : 1);
        v.put("name", mark.getBookName());
        v.put("author", mark.getAuthor());
        v.put("encoding", mark.getEncoding());
        v.put("type", mark.getType());
        v.put("cover", mark.getImageURI());
        v.put("start_point", mark.getStartPoint());
        v.put("start_str", mark.getStartPointStr());
        v.put("descr", mark.getDescriptionStr());
        v.put("download_url", mark.getDownloadUrl());
        v.put("limit_free", mark.getLimitFreeEndTime());
        v.put("has_new", mark.hasNewContent() ? 1 : 0);
        v.put("finished", mark.getIsFinish());
        v.put("update_time", mark.getLastUpdateTime());
        v.put("update_chapter", mark.getLastUpdateChapter());
        v.put("read_chapter", mark.getLastReadChapterName());
        v.put("syn", mark.getSynBook());
        v.put("operate_time", mark.getOperateTime());
        v.put("page_bytes", mark.getTruePageBytes());
        v.put("page_index", mark.getTruePageCurIndex());
        v.put("page_font", mark.getTruePageFont());
        v.put("length", mark.getFileLength());
        // The stored row, if any, decides between the update and the insert below.
        Mark old = queryOne("id=?", mark.getId());
        // the private flag and a bound path belong to the stored entry, not to the engine's fresh mark
        v.put("private", old != null ? old.getPrivateProperty() : mark.getPrivateProperty());
        // Reading now stamps the current time, which getShelfMarks sorts on, so this book moves to
        // the top of the shelf.
        v.put("read_time", asRead ? System.currentTimeMillis() : mark.getReadTime());
        v.put("last_read", asRead || mark.isLastRead() ? 1 : 0);
        // Clearing every row before writing leaves this book as the only one with last_read 1;
        // done after the write, it would clear this row too.
        if (asRead) {
            ContentValues clear = new ContentValues();
            clear.put("last_read", 0);
            db.update("marks", clear, null, null);
        }
        if (old != null) {
            // The update touches only the columns in v, so path and changed, which updateBookPath
            // and updateBookState set, stay as stored.
            db.update("marks", v, "id=?", new String[]{mark.getId()});
        } else {
            db.insert("marks", null, v);
        }
    }

    /** Every shelf entry, last read first. */
    public Mark[] getShelfMarks() {
        List<Mark> list = query(null, null, "read_time DESC");
        return list.toArray(new Mark[list.size()]);
    }

    public boolean hasMark(UserMark mark) {
        // A bookmark is identified by its mark id and start point together; addMark and deleteMark
        // use the same pair.
        Cursor c = DbHandle.db().query("bookmarks", new String[]{"_id"}, "mark_id=? AND start_point=?",
                new String[]{String.valueOf(mark.getId()), String.valueOf(mark.getStartPoint())}, null, null, null);
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    public void addMark(UserMark mark) {
        // A second bookmark at the same position of the same book is not added.
        if (hasMark(mark)) {
            return;
        }
        ContentValues v = new ContentValues();
        v.put("mark_id", mark.getId());
        v.put("book_id", mark.getBookId());
        v.put("name", mark.getBookName());
        v.put("start_point", mark.getStartPoint());
        v.put("chapter_id", mark.getChapterId());
        v.put("chapter_offset", mark.getChapterOffset());
        v.put("descr", mark.getDescriptionStr());
        v.put("time", System.currentTimeMillis());
        DbHandle.db().insert("bookmarks", null, v);
    }

    public void deleteMark(UserMark mark) {
        DbHandle.db().delete("bookmarks", "mark_id=? AND start_point=?",
                new String[]{String.valueOf(mark.getId()), String.valueOf(mark.getStartPoint())});
    }

    /** The bookmarks of a book (mark id = its path or net id), in reading order. */
    public List<UserMark> getUserMarks(String markId) {
        List<UserMark> list = new ArrayList<UserMark>();
        Cursor c = DbHandle.db().query("bookmarks", null, "mark_id=?", new String[]{markId}, null, null, "start_point");
        try {
            while (c.moveToNext()) {
                UserMark m = new UserMark(markId, DbHandle.str(c, "name"), DbHandle.num(c, "start_point"), DbHandle.str(c, "descr"));
                m.setBookId(DbHandle.num(c, "book_id"));
                // Chapter id and offset are narrowed to int from the long that DbHandle.num
                // returns.
                m.setChapterId((int) DbHandle.num(c, "chapter_id"));
                m.setChapterOffset((int) DbHandle.num(c, "chapter_offset"));
                m.setReadTime(DbHandle.num(c, "time"));
                list.add(m);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** Deletes the bookmarks of a book (their positions no longer fit a changed file). */
    public void deleteMarks(String markId) {
        DbHandle.db().delete("bookmarks", "mark_id=?", new String[]{String.valueOf(markId)});
    }

    public void setPrivateProperty(String bookId, int value) {
        ContentValues v = new ContentValues();
        v.put("private", value);
        // Matching on id or book_id reaches both a row keyed by the value and a row that carries
        // it as book_id.
        DbHandle.db().update("marks", v, "id=? OR book_id=?", new String[]{bookId, bookId});
    }

    /** Binds a local file to a net book id (the mark of the file gets the id, the book's mark gets the path). */
    public void updateBookPath(long bookId, String path) {
        if (path == null) {
            return;
        }
        ContentValues v = new ContentValues();
        v.put("book_id", bookId);
        v.put("path", path);
        // Updates both rows at once: updateBookPath(12345, "/sd/a.txt") sets book_id 12345 and
        // path "/sd/a.txt" on the row with id "/sd/a.txt" and on the row with id "12345". If
        // neither row exists, nothing changes.
        DbHandle.db().update("marks", v, "id=? OR id=?", new String[]{path, String.valueOf(bookId)});
    }

    /** Marks the book file as changed (true) or as matching its marks again (false). */
    public void updateBookState(String markId, boolean changed) {
        ContentValues v = new ContentValues();
        v.put("changed", changed ? 1 : 0);
        // Only the row whose id equals markId changes; a row keyed by a bound net id is left as it
        // is.
        DbHandle.db().update("marks", v, "id=?", new String[]{String.valueOf(markId)});
    }

    /** The mark of a book file: by its id, its bound path or its net id. */
    public Mark getMarkByFileId(String fileId) {
        if (fileId == null) {
            return null;
        }
        // First looks for a row keyed by this id or bound to it as path. Otherwise getMark tries
        // the id again and then, for a numeric id, the book_id column.
        Mark m = queryOne("id=? OR path=?", fileId, fileId);
        return m != null ? m : getMark(fileId, true);
    }

    /** Removes the shelf entry of a file; keepBookmarks false removes its bookmarks too. */
    public void deleteByPath(String path, boolean keepBookmarks) {
        // Only the row keyed by the path is deleted; a net-book row bound to it through path
        // stays.
        DbHandle.db().delete("marks", "id=?", new String[]{path});
        if (!keepBookmarks) {
            deleteMarks(path);
        }
    }

    private Mark queryOne(String where, String... args) {
        // No order is given, so with several matches the row returned is whichever one SQLite
        // yields first.
        List<Mark> list = query(where, args, null);
        return list.isEmpty() ? null : list.get(0);
    }

    private List<Mark> query(String where, String[] args, String order) {
        List<Mark> list = new ArrayList<Mark>();
        Cursor c = DbHandle.db().query("marks", null, where, args, null, null, order);
        try {
            while (c.moveToNext()) {
                list.add(read(c));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Builds either a DownloadMark from book id, name, author and download URL, with the id set
     * afterwards, or a LocalMark from name, id, length, type and the last_read flag. It then sets
     * the shared fields from the same row.
     */
    private static Mark read(Cursor c) {
        String id = DbHandle.str(c, "id");
        long bookId = DbHandle.num(c, "book_id");
        Mark m;
        if (DbHandle.num(c, "kind") == 2) {
            m = new DownloadMark(bookId, DbHandle.str(c, "name"), DbHandle.str(c, "author"), DbHandle.str(c, "download_url"));
            m.setId(id);
        } else {
            m = new LocalMark(DbHandle.str(c, "name"), id, DbHandle.num(c, "length"), (int) DbHandle.num(c, "type"),
                    DbHandle.num(c, "last_read") == 1);
        }
        m.setBookId(bookId);
        m.setAuthor(DbHandle.str(c, "author"));
        m.setEncoding((int) DbHandle.num(c, "encoding"));
        m.setType((int) DbHandle.num(c, "type"));
        m.setCoverUrl(DbHandle.str(c, "cover"));
        m.setStartPoint(DbHandle.num(c, "start_point"));
        m.setStarPointStr(DbHandle.str(c, "start_str"));
        m.setDescriptionStr(DbHandle.str(c, "descr"));
        m.setDownloadUrl(DbHandle.str(c, "download_url"));
        m.setLimitFreeEndTime(DbHandle.num(c, "limit_free"));
        m.setHasNewContent(DbHandle.num(c, "has_new") == 1);
        m.setFinished((int) DbHandle.num(c, "finished"));
        m.setLastUpdateTime(DbHandle.num(c, "update_time"));
        m.setLastUpdateChapter(DbHandle.str(c, "update_chapter"));
        m.setLastReadChapterName(DbHandle.str(c, "read_chapter"));
        m.setPrivateProperty((int) DbHandle.num(c, "private"));
        m.setSynBook((int) DbHandle.num(c, "syn"));
        m.setReadTime(DbHandle.num(c, "read_time"));
        m.setOperateTime(DbHandle.num(c, "operate_time"));
        m.setLastRead(DbHandle.num(c, "last_read") == 1);
        // page_font is read directly as a float, because DbHandle.num yields a long and would drop
        // the fraction.
        m.setTruePage(DbHandle.num(c, "page_bytes"), (int) DbHandle.num(c, "page_index"),
                c.getFloat(c.getColumnIndexOrThrow("page_font")));
        m.setFileLength(DbHandle.num(c, "length"));
        return m;
    }
}
