/*
 * Stores one binary file per book path. It holds the book's length and modification time, two info
 * strings, the chapter start offsets with their titles, and the full text, and it is read back
 * only when both stamps still match. save and load must stay in step field for field, because the
 * format carries no version or tags. load fills the caller's lists and info array and returns the
 * text, or returns null to tell the caller to extract the book again.
 */
package format.epub.common.cache;

import com.qq.reader.ReaderApplication;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Disk cache of the text extracted from EPUB files (chapter starts, titles, text), so a book is
 * unzipped once. An entry is valid while the book file keeps its length and modification time.
 */
public class EpubCacheManager {

    private static File dir() {
        // Falls back to the JVM temp directory when no application instance is available.
        File base = ReaderApplication.getApplicationImp() != null ? ReaderApplication.getApplicationImp().getCacheDir()
                : new File(System.getProperty("java.io.tmpdir"));
        return new File(base, "epub");
    }

    private static File entry(String bookPath) {
        // The hex hash of the full path keeps same-named books in different folders apart, and the
        // file name keeps entries recognisable. For example, a path hashing to 1f2e3d with name
        // a.epub maps to 1f2e3d_a.epub.cache.
        return new File(dir(), Integer.toHexString(bookPath.hashCode()) + "_" + new File(bookPath).getName() + ".cache");
    }

    /** Drops the cached text of a book (its file changed or went away). */
    public static void clearCache(String bookPath) {
        if (bookPath != null) {
            entry(bookPath).delete();
        }
    }

    /** Reads a cached entry into starts/titles and returns the text, or null when there is none valid. */
    public static String load(String bookPath, List<Long> starts, List<String> titles, String[] info) {
        File f = entry(bookPath);
        File book = new File(bookPath);
        if (!f.exists()) {
            return null;
        }
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(f));
            // A different length or modification time means the book changed; the stale entry
            // stays on disk and the caller gets null.
            if (in.readLong() != book.length() || in.readLong() != book.lastModified()) {
                return null;
            }
            // info needs room for two elements, which receive the two strings in the order save
            // wrote them.
            info[0] = in.readUTF();
            info[1] = in.readUTF();
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                starts.add(in.readLong());
                titles.add(in.readUTF());
            }
            // The text is a length-prefixed UTF-8 byte block because writeUTF cannot hold strings
            // whose encoding exceeds 65535 bytes.
            byte[] text = new byte[in.readInt()];
            in.readFully(text);
            return new String(text, "UTF-8");
        } catch (IOException e) {
            // On a truncated or corrupt entry, both lists are cleared entirely, including anything
            // they held before the call, so no partial chapter table reaches the caller.
            starts.clear();
            titles.clear();
            return null;
        } finally {
            close(in);
        }
    }

    public static void save(String bookPath, List<Long> starts, List<String> titles, String[] info, String text) {
        File f = entry(bookPath);
        // Creates the cache directory on first use.
        f.getParentFile().mkdirs();
        DataOutputStream out = null;
        try {
            File book = new File(bookPath);
            out = new DataOutputStream(new FileOutputStream(f));
            out.writeLong(book.length());
            out.writeLong(book.lastModified());
            // Null info strings are written as empty, so load returns them as empty strings rather
            // than null.
            out.writeUTF(info[0] == null ? "" : info[0]);
            out.writeUTF(info[1] == null ? "" : info[1]);
            // titles must hold at least as many elements as starts, because they are written in
            // pairs.
            out.writeInt(starts.size());
            for (int i = 0; i < starts.size(); i++) {
                out.writeLong(starts.get(i));
                out.writeUTF(titles.get(i));
            }
            byte[] b = text.getBytes("UTF-8");
            out.writeInt(b.length);
            out.write(b);
        } catch (IOException e) {
            // A failed write deletes the partial file so a later load cannot read it.
            f.delete();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static void close(DataInputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }
}
