/*
 * An immutable value for one cloud reading position: the book, the chapter id stored as progress,
 * the offset within that chapter, and the save time, which has no getter.
 */
package com.qq.reader.cservice.cloud;

/**
 * Reading position of a book kept in the cloud: chapter (progress) and offset in it, and when it was saved.
 */
public class CloudReadProgress {

    private final long bookId;
    private final long progress;
    private final int offset;
    private final long time;

    public CloudReadProgress(long bookId, long progress, int offset, long time) {
        this.bookId = bookId;
        this.progress = progress;
        this.offset = offset;
        this.time = time;
    }

    public long getBookId() {
        return bookId;
    }

    /** The chapter id. */
    public long getProgress() {
        return progress;
    }

    public int getOffset() {
        return offset;
    }
}
