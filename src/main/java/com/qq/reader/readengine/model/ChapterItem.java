/*
 * Carries one note or search hit as plain fields. The constructor sets titles, texts, ids and
 * length, and the start and end positions are then filled through setters.
 */
package com.qq.reader.readengine.model;

/**
 * A note or search hit in a book: a range from (start chapter, start offset) to (end chapter, end offset).
 */
public class ChapterItem {

    private String title;
    private String text;
    private long bookId;
    private int chapterId;
    private String title2;
    private int chapterId2;
    private String remarkText;
    private int length;
    private int bookType;
    /**
     * Keys start as 0 and offsets as 0 until the setters run, so an item built only by the
     * constructor points at the start of its chapters.
     */
    private String startKey = "0";
    private String endKey = "0";
    private int startChapter;
    private long startOffset;
    private int endChapter;
    private long endOffset;
    private boolean online;

    public ChapterItem(String title, String text, long bookId, int chapterId, String title2, int chapterId2,
            String text2, int length) {
        this.title = title;
        this.text = text;
        this.bookId = bookId;
        this.chapterId = chapterId;
        this.title2 = title2;
        this.chapterId2 = chapterId2;
        // The constructor's text2 argument is kept as the remark text.
        this.remarkText = text2;
        this.length = length;
        // The range starts in chapterId and ends in chapterId2. Later setStartChapter and
        // setEndChapter calls change only these copies, not the ids read by getChapterIndex.
        this.startChapter = chapterId;
        this.endChapter = chapterId2;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public int getLength() {
        return length;
    }

    public int getBookType() {
        return bookType;
    }

    public void setBookType(int type) {
        this.bookType = type;
    }

    public long getChapterIndex() {
        // Returns the constructor's chapter id widened to long; setStartChapter does not change
        // it.
        return chapterId;
    }

    public String getStartKey() {
        return startKey;
    }

    public void setStartKey(String key) {
        this.startKey = key;
    }

    public String getEndKey() {
        return endKey;
    }

    public void setEndKey(String key) {
        this.endKey = key;
    }

    public int getStartChapter() {
        return startChapter;
    }

    public void setStartChapter(int c) {
        this.startChapter = c;
    }

    public long getStartOffset() {
        return startOffset;
    }

    public void setStartOffset(long o) {
        this.startOffset = o;
    }

    public int getEndChapter() {
        return endChapter;
    }

    public void setEndChapter(int c) {
        this.endChapter = c;
    }

    public long getEndOffset() {
        return endOffset;
    }

    public void setEndOffset(long o) {
        this.endOffset = o;
    }

    public long getBookId() {
        return bookId;
    }

    public void setBookId(long id) {
        this.bookId = id;
    }

    public String getRemarkText() {
        return remarkText;
    }

    public void setRemarkText(String s) {
        this.remarkText = s;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }
}
