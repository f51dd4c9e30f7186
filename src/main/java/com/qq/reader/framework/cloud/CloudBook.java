/*
 * Holds a book's cloud reading position (book id, chapter, offset, update time), fixed at
 * construction, plus a book type and notes set afterwards. Nothing here talks to the cloud:
 * callers fill the record and read it.
 */
package com.qq.reader.framework.cloud;

import com.qq.reader.readengine.model.ChapterItem;

import java.util.List;

/**
 * Cloud record of a book: reading position (chapter + offset), book type, notes, and when it changed
 * (update time 0 = nothing to commit).
 */
public class CloudBook {

    private final long bookId;
    private final int chapter;
    private final int offset;
    private final long updateTime;
    private int bookType;
    private List<ChapterItem> notes;

    public CloudBook(long bookId, int chapter, int offset, long updateTime) {
        this.bookId = bookId;
        this.chapter = chapter;
        this.offset = offset;
        this.updateTime = updateTime;
    }

    public long getBookId() {
        return bookId;
    }

    public int getChapter() {
        return chapter;
    }

    public int getOffset() {
        return offset;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public int getBookType() {
        return bookType;
    }

    public void setBookType(int bookType) {
        this.bookType = bookType;
    }

    public List<ChapterItem> getNotes() {
        return notes;
    }

    /**
     * The list is stored as passed, not copied, so later changes by the caller show through
     * getNotes().
     */
    public void setNotes(List<ChapterItem> notes) {
        this.notes = notes;
    }
}
