/*
 * Fills the IBook fields of a plain text book, either from an online tag or from a local file
 * path.
 */
package com.qq.reader.readengine.model;

import com.qq.reader.common.utils.charset.EncodingUtils;
import com.qq.reader.cservice.onlineread.OnlineTag;

/**
 * A plain text book: a local .txt file, or an online book read chapter file by chapter file.
 */
public class BookTxt extends IBook {

    /** Online book; encoding is the code of its chapter files (4 = UTF-8). */
    public BookTxt(OnlineTag tag, int encoding) {
        this.bookName = tag.getBookName();
        this.author = tag.getAuthor();
        // For an online book the path is its id string. The numeric net id is parsed from the same
        // string and falls back to 0 when it is not a number.
        this.bookPath = tag.getBookId();
        this.encoding = encoding;
        this.readType = 1;
        try {
            this.bookNetId = Long.parseLong(tag.getBookId());
        } catch (NumberFormatException e) {
            this.bookNetId = 0;
        }
        // Chapters are 1-based, so a tag reporting 0 or less starts at chapter 1.
        this.curIndex = Math.max(1, tag.getCurChapter());
        this.fileCount = tag.getChapterCount();
    }

    /** Local file; an encoding that is not a text encoding is detected from the file. */
    public BookTxt(String name, String path, String author, int encoding, String unused, long bookId) {
        this.bookName = name;
        this.bookPath = path;
        this.author = author;
        // A passed code that is not a text encoding is replaced by detection on the file, so
        // callers may pass any value.
        this.encoding = EncodingUtils.isTextEncoding(encoding) ? encoding : EncodingUtils.detectFile(path);
        this.bookNetId = bookId;
    }
}
