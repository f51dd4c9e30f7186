/*
 * Holds one in-book search hit as an immutable value that callers read through getters.
 */
package com.qq.reader.readengine.search;

/**
 * One hit of an in-book search: where it is (offset in the text, or in the chapter file for online
 * books), the chapter it is in and the text around it.
 */
public class SearchResult {

    private final long offset;
    private final String title;
    private final String text;
    private final int chapterId;
    private final int length;

    public SearchResult(long offset, String title, String text, int chapterId, int length) {
        // The hit spans offset to offset + length in the searched text. For online books that text
        // is the chapter file of chapterId.
        this.offset = offset;
        this.title = title;
        this.text = text;
        this.chapterId = chapterId;
        this.length = length;
    }

    public long getOffset() {
        return offset;
    }

    /** Chapter title. */
    public String getTitle() {
        return title;
    }

    /** The text around the hit. */
    public String getText() {
        return text;
    }

    public int getChapterId() {
        return chapterId;
    }

    /** Length of the search key in chars. */
    public int getLength() {
        return length;
    }
}
