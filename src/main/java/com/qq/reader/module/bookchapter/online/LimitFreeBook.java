/*
 * Holds a fixed book id together with a type and an end time for its free-reading period; both
 * start at 0 until a setter is called.
 */
package com.qq.reader.module.bookchapter.online;

/** A book readable for free until an end time. */
public class LimitFreeBook {

    private final String bookId;
    private int type;
    private long endTime;

    public LimitFreeBook(String bookId) {
        this.bookId = bookId;
    }

    public String getBookId() {
        return bookId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
