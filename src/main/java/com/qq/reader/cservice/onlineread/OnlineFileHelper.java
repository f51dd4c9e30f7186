/*
 * Static path and file helpers shared by the loader, the download task and the tag. Every path is
 * derived from the app files dir and the book id, so the same book and chapter always map to the
 * same file. Writes go through writeFile and reads through readFile, and the chapter-list helpers
 * turn the cached JSON into OnlineChapter objects.
 */
package com.qq.reader.cservice.onlineread;

import android.content.Context;

import com.qq.reader.module.bookchapter.online.OnlineChapter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Where online books live on disk: <files dir>/online/<bookId>/<chapterId>.txt holds one chapter's text
 * (UTF-8, first line the chapter title), <files dir>/online/<bookId>/chapters.json the last chapter list
 * the server gave (the answer of ContentUrlBuilder.buildChapterListUrl).
 */
public class OnlineFileHelper {

    public static File getBookDir(Context ctx, String bookId) {
        // String.valueOf makes a null bookId map to a directory named "null" instead of throwing.
        return new File(new File(ctx.getFilesDir(), "online"), String.valueOf(bookId));
    }

    public static String getChapterFilePath(Context ctx, String bookId, int chapterId) {
        // E.g. book 123, chapter 7 gives <files dir>/online/123/7.txt.
        return new File(getBookDir(ctx, bookId), chapterId + ".txt").getAbsolutePath();
    }

    /** The file of the tag's current chapter. */
    public static String getChapterFilePath(Context ctx, OnlineTag tag) {
        return getChapterFilePath(ctx, tag.getBookId(), tag.getCurChapter());
    }

    public static File getChapterListFile(Context ctx, String bookId) {
        return new File(getBookDir(ctx, bookId), "chapters.json");
    }

    /** Writes through a temporary file, so a reader never sees half a file. */
    public static void writeFile(File file, byte[] data) throws IOException {
        File dir = file.getParentFile();
        // mkdirs can return false when another thread created the directory at the same moment,
        // hence the second exists() check before giving up.
        if (dir != null && !dir.exists() && !dir.mkdirs() && !dir.exists()) {
            throw new IOException("cannot create " + dir);
        }
        // The .tmp sibling sits in the same directory, so the rename stays within one file system.
        File tmp = new File(file.getPath() + ".tmp");
        FileOutputStream out = new FileOutputStream(tmp);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        // renameTo may refuse to replace an existing target, so the old file is deleted and the
        // rename tried once more; if that second rename also fails, the .tmp file is left behind.
        if (!tmp.renameTo(file)) {
            file.delete();
            if (!tmp.renameTo(file)) {
                throw new IOException("cannot write " + file);
            }
        }
    }

    public static String readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int n;
            // Loops until end of stream; the whole file is buffered in memory before it is decoded
            // as UTF-8.
            while ((n = in.read(b)) > 0) {
                buf.write(b, 0, n);
            }
            return buf.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The cached chapter list of a book, null when none was loaded yet. */
    public static JSONObject readChapterList(Context ctx, String bookId) {
        File f = getChapterListFile(ctx, bookId);
        if (!f.exists()) {
            return null;
        }
        try {
            return new JSONObject(readFile(f));
        } catch (Exception e) {
            return null;
        }
    }

    /** The chapters of the cached list, in order (empty when none is cached). */
    public static List<OnlineChapter> readChapters(Context ctx, String bookId) {
        List<OnlineChapter> list = new ArrayList<OnlineChapter>();
        JSONObject o = readChapterList(ctx, bookId);
        JSONArray arr = o == null ? null : o.optJSONArray("chapters");
        // The book id is read once from the list object and given to every chapter; a missing bid
        // becomes 0.
        long bid = o == null ? 0 : o.optLong("bid");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject c = arr.optJSONObject(i);
            // Entries that are not objects are skipped, so the list can be shorter than the array.
            if (c != null) {
                list.add(new OnlineChapter(bid, c.optInt("cid"), c.optString("name"), c.optInt("size"),
                        c.optInt("price"), c.optInt("redpacket")));
            }
        }
        return list;
    }
}
