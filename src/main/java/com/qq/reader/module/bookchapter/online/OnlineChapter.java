/*
 * Immutable value for one entry of a chapter list, built in one constructor call and read through
 * getters; the numbers are stored as given, without range checks.
 */
package com.qq.reader.module.bookchapter.online;

/** One chapter of an online book's chapter list. */
public class OnlineChapter {

    private final long bookId;
    private final int chapterId;
    private final String chapterName;
    private final int size;
    private final int price;
    private final int redPacketAmount;

    public OnlineChapter(long bookId, int chapterId, String chapterName, int size, int price, int redPacketAmount) {
        this.bookId = bookId;
        this.chapterId = chapterId;
        // A null name becomes an empty string, so getChapterName never returns null.
        this.chapterName = chapterName == null ? "" : chapterName;
        this.size = size;
        this.price = price;
        this.redPacketAmount = redPacketAmount;
    }

    public long getBookId() {
        return bookId;
    }

    public int getChapterId() {
        return chapterId;
    }

    public String getChapterName() {
        return chapterName;
    }

    /** Length of the chapter text in characters. */
    public int getSize() {
        return size;
    }

    /** 0 = free. */
    public int getPrice() {
        return price;
    }

    /** The red packet attached to the chapter (0 = none). */
    public int getRedPacketAmount() {
        return redPacketAmount;
    }
}
