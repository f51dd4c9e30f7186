/*
 * Reads one chapter file at a time. openChapter resets the chapter lists, reads the bytes, detects
 * the encoding, decodes and normalises line ends, then sets the text and records the first line as
 * the only chapter, at offset 0. chapterId and the book's current index change together, and name,
 * id and file-length lookups answer for that chapter only.
 */
package com.qq.reader.readengine.fileparse;

import com.qq.reader.common.utils.charset.EncodingUtils;
import com.qq.reader.module.bookchapter.online.OnlineChapter;
import com.qq.reader.readengine.model.IBook;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The input of an online book: the text of one downloaded chapter file at a time (first line the
 * chapter title). Offsets are chars in that chapter.
 */
public class OnlineFileParser extends LocalBookParser {

    private int chapterId;
    private long fileLength;

    public OnlineFileParser(IBook book) {
        this.book = book;
        this.chapterId = book.getCurIndex();
    }

    /** Reads a chapter file; a null or empty path leaves an empty placeholder chapter. */
    public void openChapter(String path, int chapterId) throws FileNotFoundException {
        this.chapterId = chapterId;
        this.fileLength = 0;
        // This is set before the file is checked, so a failed open still records the requested
        // chapter.
        book.setCurIndex(chapterId);
        chapterStarts.clear();
        chapterTitles.clear();
        if (path == null || path.length() == 0) {
            setText("");
            // setText marks the text ready, so the flag is cleared after it; an empty placeholder
            // never counts as loaded.
            ready = false;
            return;
        }
        File f = new File(path);
        if (!f.isFile()) {
            // The previous chapter's text stays in memory here, but isReady and isChapterLoaded
            // report false.
            ready = false;
            throw new FileNotFoundException(path);
        }
        String t;
        fileLength = f.length();
        try {
            byte[] data = EncodingUtils.readFile(f);
            // At most the first 64 KiB are used for encoding detection.
            int enc = EncodingUtils.detect(data, Math.min(data.length, 64 * 1024));
            // CRLF is replaced before lone CR, so a Windows line end becomes one newline, not two.
            t = EncodingUtils.decode(data, data.length, enc).replace("\r\n", "\n").replace('\r', '\n');
        } catch (IOException e) {
            setText("");
            ready = false;
            return;
        }
        setText(t);
        int nl = t.indexOf('\n');
        addChapter(0, (nl < 0 ? t : t.substring(0, nl)).trim());
    }

    /** True when that chapter's text is the one in memory. */
    public boolean isChapterLoaded(int chapterIndex) {
        return ready && chapterIndex == chapterId;
    }

    public int getChapterId() {
        return chapterId;
    }

    /** Chapter title: from the chapter list when known, else the first line of the file. */
    @Override
    public String getChapterName(long offset) {
        // A name from the chapter list wins when the multi-file holds an OnlineChapter that has
        // one; otherwise the first-line title is used.
        Object info = book.getMultiFile() != null ? book.getMultiFile().getChapterInfo(chapterId) : null;
        if (info instanceof OnlineChapter && ((OnlineChapter) info).getChapterName() != null) {
            return ((OnlineChapter) info).getChapterName();
        }
        return super.getChapterName(offset);
    }

    @Override
    protected int chapterIdAt(long offset) {
        // Search hits report this chapter's id instead of the 1-based index within the one-chapter
        // text.
        return chapterId;
    }

    @Override
    public long getFileLength() {
        // Bytes of the current chapter file, 0 until a read succeeds.
        return fileLength;
    }

    @Override
    public int getInputType() {
        return 1000;
    }

    @Override
    public int getBookType() {
        return TYPE_ONLINE;
    }
}
