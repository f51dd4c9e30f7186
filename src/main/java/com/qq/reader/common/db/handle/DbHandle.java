/*
 * Owns the single SQLite file that every class in this package reads and writes, and also stores
 * download tasks in it. getInstance creates the open helper lazily from the application context;
 * the package-private db(), str() and num() are the shared access points the other handles use.
 * Download tasks are saved by saveTask and found again by queryTask or getTask, which prefer the
 * task live in the book download manager over the stored row.
 */
package com.qq.reader.common.db.handle;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.qq.reader.ReaderApplication;
import com.qq.reader.common.download.task.DownloadTaskManager;
import com.qq.reader.cservice.download.book.BookDownloadManager;
import com.qq.reader.cservice.download.book.DownloadBookTask;

/**
 * The book database (one SQLite file for every db.handle class) and its download-task table.
 */
public class DbHandle {

    /**
     * Every statement uses IF NOT EXISTS, so running the list again only adds tables that are
     * missing and leaves existing ones and their rows alone.
     */
    private static final String[] TABLES = {
            // shelf / progress marks; kind 2 = download mark
            "CREATE TABLE IF NOT EXISTS marks (id TEXT PRIMARY KEY, book_id INTEGER, kind INTEGER, name TEXT, author TEXT,"
                    + " encoding INTEGER, type INTEGER, cover TEXT, start_point INTEGER, start_str TEXT, descr TEXT, download_url TEXT,"
                    + " limit_free INTEGER, has_new INTEGER, finished INTEGER, update_time INTEGER, update_chapter TEXT, read_chapter TEXT,"
                    + " private INTEGER, syn INTEGER, read_time INTEGER, operate_time INTEGER, last_read INTEGER, page_bytes INTEGER,"
                    + " page_index INTEGER, page_font REAL, length INTEGER, path TEXT, changed INTEGER)",
            "CREATE TABLE IF NOT EXISTS bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, mark_id TEXT, book_id INTEGER, name TEXT,"
                    + " start_point INTEGER, chapter_id INTEGER, chapter_offset INTEGER, descr TEXT, time INTEGER)",
            "CREATE TABLE IF NOT EXISTS chapter_marks (path TEXT, idx INTEGER, title TEXT, start_point INTEGER)",
            "CREATE TABLE IF NOT EXISTS remarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, book_id INTEGER, start_chapter INTEGER,"
                    + " start_offset INTEGER, end_chapter INTEGER, end_offset INTEGER, start_key TEXT, end_key TEXT, text TEXT)",
            "CREATE TABLE IF NOT EXISTS online_tags (book_id TEXT PRIMARY KEY, path TEXT, data TEXT, time INTEGER)",
            "CREATE TABLE IF NOT EXISTS read_history (book_id TEXT PRIMARY KEY, chapter INTEGER, time INTEGER)",
            "CREATE TABLE IF NOT EXISTS online_records (book_id TEXT PRIMARY KEY, local INTEGER, state INTEGER, chapter INTEGER, next_check INTEGER)",
            "CREATE TABLE IF NOT EXISTS free_books (book_id TEXT PRIMARY KEY, chapter INTEGER, end_time INTEGER)",
            "CREATE TABLE IF NOT EXISTS monitor_records (book_key TEXT PRIMARY KEY, value TEXT)",
            "CREATE TABLE IF NOT EXISTS book_data (book_id TEXT PRIMARY KEY, read_type INTEGER)",
            "CREATE TABLE IF NOT EXISTS cloud_books (user_key TEXT, book_id INTEGER, chapter INTEGER, pos INTEGER, book_type INTEGER,"
                    + " update_time INTEGER, PRIMARY KEY (user_key, book_id))",
            "CREATE TABLE IF NOT EXISTS download_tasks (book_id INTEGER PRIMARY KEY, name TEXT, author TEXT, url TEXT, cover TEXT,"
                    + " chapters INTEGER, format TEXT, encrypt INTEGER, path TEXT)"};

    private static DbHandle instance;
    private final SQLiteOpenHelper helper;

    private DbHandle(Context context) {
        // Database version 1; a higher version number here is what would make onUpgrade run.
        helper = new SQLiteOpenHelper(context, "qqreader_book.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : TABLES) {
                    db.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Re-running the create list on upgrade adds new tables but changes no columns of
                // existing ones.
                onCreate(db);
            }
        };
    }

    /**
     * Synchronized so two threads racing on first use cannot build two helpers over the same file.
     */
    public static synchronized DbHandle getInstance() {
        if (instance == null) {
            instance = new DbHandle(ReaderApplication.getApplicationImp());
        }
        return instance;
    }

    static SQLiteDatabase db() {
        // The helper opens the database on first use and returns the same open database
        // afterwards, so calling this per query does not reopen the file.
        return getInstance().helper.getWritableDatabase();
    }

    /** Drops the open database (tests start each case on a fresh application). */
    public static synchronized void reset() {
        // After closing, instance is cleared so the next getInstance builds a fresh helper from
        // the current application context.
        if (instance != null) {
            instance.helper.close();
            instance = null;
        }
    }

    static String str(Cursor c, String col) {
        // getColumnIndexOrThrow makes a wrong column name fail loudly with
        // IllegalArgumentException rather than read another column.
        return c.getString(c.getColumnIndexOrThrow(col));
    }

    static long num(Cursor c, String col) {
        return c.getLong(c.getColumnIndexOrThrow(col));
    }

    /** Remembers a download task so that it can be found again after a restart. */
    public void saveTask(long bookId, String name, String author, String url, String cover, int chapters,
                         String format, int encrypt, String path) {
        ContentValues v = new ContentValues();
        v.put("book_id", bookId);
        v.put("name", name);
        v.put("author", author);
        v.put("url", url);
        v.put("cover", cover);
        v.put("chapters", chapters);
        v.put("format", format);
        v.put("encrypt", encrypt);
        v.put("path", path);
        // book_id is the primary key, so saving the same book again replaces its earlier task row.
        db().insertWithOnConflict("download_tasks", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The download task of a book: the manager's live one, else the stored one; null = none. */
    public DownloadBookTask queryTask(long bookId) {
        // The manager's in-memory task carries current progress and state, so it is preferred; the
        // stored row is only the fallback after a restart.
        DownloadBookTask task = ((BookDownloadManager) DownloadTaskManager.getManager(1001)).getTask(bookId);
        if (task != null) {
            return task;
        }
        return load("book_id=?", String.valueOf(bookId));
    }

    /** The download task writing the given local file; null = none. */
    public DownloadBookTask getTask(String bookPath) {
        if (bookPath == null) {
            return null;
        }
        // The path column is only used to find the row; the live task is then looked up by the
        // stored book id.
        DownloadBookTask stored = load("path=?", bookPath);
        if (stored == null) {
            return null;
        }
        DownloadBookTask live = ((BookDownloadManager) DownloadTaskManager.getManager(1001)).getTask(stored.getId());
        // For example, a stored row for book 42 whose download is still running returns the
        // manager's task for 42, not a second copy.
        return live != null ? live : stored;
    }

    private DownloadBookTask load(String where, String arg) {
        Cursor c = db().query("download_tasks", null, where, new String[]{arg}, null, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            // The rebuilt task gets its fields from the row in constructor order and -1L as its
            // last argument; the stored path is not passed in.
            return new DownloadBookTask(num(c, "book_id"), str(c, "name"), str(c, "author"), str(c, "url"), str(c, "cover"),
                    (int) num(c, "chapters"), str(c, "format"), (int) num(c, "encrypt"), -1L);
        } finally {
            c.close();
        }
    }
}
