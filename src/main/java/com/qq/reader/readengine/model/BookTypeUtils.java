/*
 * Classifies books by file name suffix and by mark id, which is either an all-digit net id or a
 * file path. Names are lower-cased before suffix tests. All checks are pure string tests, except
 * the getBookFormat fallback and isTrialSupported, which touch the file system.
 */
package com.qq.reader.readengine.model;

import com.qq.reader.common.utils.charset.EncodingUtils;

import java.io.File;

/**
 * Book formats by file name, and what a mark id (a file path for local books, the numeric net id
 * for online ones) says about its book.
 */
public class BookTypeUtils {

    public static final int FORMAT_UMD = 100;
    public static final int FORMAT_TYPESET = 101;

    /** 100 UMD, 101 typeset (epub/teb/qteb/trial), else the text encoding detected from the file. */
    public static int getBookFormat(String path) {
        String l = path == null ? "" : path.toLowerCase();
        if (l.endsWith(".umd")) {
            return FORMAT_UMD;
        }
        if (isLayoutFormat(l)) {
            return FORMAT_TYPESET;
        }
        // Anything neither UMD nor typeset is taken as text, and the value returned is the
        // detected encoding code, not a format constant.
        return EncodingUtils.detectFile(path);
    }

    private static boolean isEncrypted(String l) {
        return l.endsWith(".teb") || l.endsWith(".qteb") || l.endsWith(".trial");
    }

    private static String trialPath(String path) {
        int dot = path.lastIndexOf('.');
        // Swaps the last extension, so /sd/a.epub becomes /sd/a.trial. A name whose only dot is
        // its first char just gets .trial appended.
        return (dot > 0 ? path.substring(0, dot) : path) + ".trial";
    }

    /** A store book with a trial copy (.trial) beside it. */
    public static boolean isTrialSupported(String path) {
        String l = path == null ? "" : path.toLowerCase();
        // Besides a typeset suffix, the trial copy must exist on disk next to the book, for
        // example /sd/a.trial for /sd/a.epub.
        return (l.endsWith(".epub") || l.endsWith(".teb") || l.endsWith(".qteb")) && new File(trialPath(path)).exists();
    }

    /** The mark is of a trial copy. */
    public static boolean isTrialRead(String markId) {
        return markId != null && markId.toLowerCase().endsWith(".trial");
    }

    /** Books laid out for landscape pages (fixed-layout .pdf). */
    public static boolean isHorizontalBook(String nameOrId) {
        return nameOrId != null && nameOrId.toLowerCase().endsWith(".pdf");
    }

    /**
     * The id names a copy that reads under another book's mark: a trial copy reads under the full
     * book (toLocalId gives that book's path).
     */
    public static boolean isLocalBookId(String id) {
        return isTrialRead(id);
    }

    public static String toLocalId(String id) {
        int dot = id.lastIndexOf('.');
        // The full book of a trial copy is taken to be an EPUB: /sd/a.trial maps to /sd/a.epub.
        return (dot > 0 ? id.substring(0, dot) : id) + ".epub";
    }

    /** Typeset formats (epub and the store's encrypted ones). */
    public static boolean isLayoutFormat(String name) {
        String l = name == null ? "" : name.toLowerCase();
        return l.endsWith(".epub") || isEncrypted(l);
    }

    /** Store-bought (encrypted) book files. */
    public static boolean isPaidBook(String markId) {
        return markId != null && isEncrypted(markId.toLowerCase());
    }

    private static boolean isNetId(String markId) {
        // Digits only, so an empty string is not a net id.
        return markId != null && markId.matches("\\d+");
    }

    /** A file of the user's own, with nothing on the server (no cloud progress). */
    public static boolean isLocalOnly(String markId) {
        // Local-only means neither a net id nor a typeset file: /sd/a.txt qualifies, but 12345 and
        // /sd/a.epub do not.
        return markId != null && !isNetId(markId) && !isLayoutFormat(markId);
    }

    /** A store book that is downloaded as a whole file. */
    public static boolean isDownloadable(String markId) {
        return isNetId(markId) || isLayoutFormat(markId);
    }

    /** A whole-book (hard cover) store edition. */
    public static boolean isHardCover(String markId) {
        return markId != null && isLayoutFormat(markId);
    }

    /** The mark id is a path of a file on this device. */
    public static boolean isLocalBook(String markId) {
        return markId != null && markId.startsWith("/");
    }

    public static String getLocalPath(String markId) {
        int i = markId.indexOf("/storage/");
        // Cuts any prefix before /storage/, so /mnt/x/storage/emulated/0/a.txt gives
        // /storage/emulated/0/a.txt. A path that already starts with it comes back unchanged.
        return i > 0 ? markId.substring(i) : markId;
    }
}
