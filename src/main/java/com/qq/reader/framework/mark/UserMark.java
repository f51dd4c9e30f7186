/*
 * Bookmark that adds a chapter id and a chapter offset to the inherited start point and
 * description. Either form of position may be filled, and both chapter fields stay 0 until set.
 */
package com.qq.reader.framework.mark;

/**
 * A user bookmark: a position (start point, or chapter + offset) inside a book whose mark id is getId().
 */
public class UserMark extends Mark {

    private int chapterId;
    private int chapterOffset;

    /**
     * Leaves every field at its default, for callers that fill the mark through setters.
     */
    public UserMark() {
    }

    public UserMark(String id, String bookName, long startPoint, String description) {
        super(id, bookName);
        this.startPoint = startPoint;
        this.description = description;
    }

    public int getChapterId() {
        return chapterId;
    }

    public void setChapterId(int chapterId) {
        this.chapterId = chapterId;
    }

    public int getChapterOffset() {
        return chapterOffset;
    }

    public void setChapterOffset(int chapterOffset) {
        this.chapterOffset = chapterOffset;
    }
}
