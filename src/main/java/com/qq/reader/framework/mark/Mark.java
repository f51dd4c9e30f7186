/*
 * Plain data holder for every kind of mark. Subclasses only add constructors or extra fields, and
 * all state sits in protected fields behind accessors. Setters store values without checks, so
 * callers keep related values consistent, such as a chapter mark's start point and title.
 */
package com.qq.reader.framework.mark;

/**
 * One entry of a book's marks: the shelf/progress mark of a book (id = local path or net book id),
 * a user bookmark (UserMark) or a chapter mark of a parsed txt book (description = chapter title).
 */
public class Mark {

    /**
     * Key of the mark; getBookShortName() falls back to its last path segment when there is no
     * book name.
     */
    protected String id;
    protected long bookId;
    protected String bookName;
    protected String author;
    protected int encoding;
    protected int type;
    protected String imageUri;
    protected long startPoint;
    protected String startPointStr;
    protected String description;
    protected String downloadUrl;
    protected long limitFreeEndTime;
    protected boolean hasNewContent;
    protected int finished;
    protected long lastUpdateTime;
    protected String lastUpdateChapter;
    protected String lastReadChapterName;
    protected int privateProperty;
    protected int synBook;
    protected long readTime;
    protected long operateTime;
    protected boolean lastRead;
    /**
     * The turePage fields are written only together by setTruePage() and read by the getTruePage
     * methods.
     */
    protected long turePageBytes;
    protected int turePageCurIndex;
    protected float turePageFont;
    protected long fileLength;

    public Mark() {
    }

    public Mark(String id, String bookName) {
        this.id = id;
        this.bookName = bookName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getBookId() {
        return bookId;
    }

    public void setBookId(long bookId) {
        this.bookId = bookId;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    /** The name without extension or bracketed suffix, for titles. */
    public String getBookShortName() {
        String n = bookName;
        if (n == null || n.length() == 0) {
            // The part of id after the last '/' is taken, or the whole id when it has none, or ""
            // when id is null too. Example: name null, id "/sdcard/a.txt" gives "a.txt", which
            // then becomes "a".
            n = id == null ? "" : id.substring(id.lastIndexOf('/') + 1);
        }
        int dot = n.lastIndexOf('.');
        // The tail is cut only when it is at most five characters counting the dot and the dot is
        // not first. "book.epub" gives "book"; "notes.backup" (7 characters from the dot) and
        // ".txt" stay whole. Any short dotted tail is cut, even one that is not an extension:
        // "Vol.12" gives "Vol".
        if (dot > 0 && n.length() - dot <= 5) {
            n = n.substring(0, dot);
        }
        return n;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public int getEncoding() {
        return encoding;
    }

    public void setEncoding(int encoding) {
        this.encoding = encoding;
    }

    /** 4 = the book cannot be opened. */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getImageURI() {
        return imageUri;
    }

    /**
     * Stores the value that getImageURI() returns.
     */
    public void setCoverUrl(String url) {
        this.imageUri = url;
    }

    public long getStartPoint() {
        return startPoint;
    }

    public void setStartPoint(long startPoint) {
        this.startPoint = startPoint;
    }

    public String getStartPointStr() {
        return startPointStr;
    }

    /**
     * Stores the value that getStartPointStr() returns.
     */
    public void setStarPointStr(String s) {
        this.startPointStr = s;
    }

    public long getTruePageBytes() {
        return turePageBytes;
    }

    public int getTruePageCurIndex() {
        return turePageCurIndex;
    }

    public float getTruePageFont() {
        return turePageFont;
    }

    /**
     * The three values are replaced as one set; none of them has a setter of its own.
     */
    public void setTruePage(long bytes, int curIndex, float font) {
        this.turePageBytes = bytes;
        this.turePageCurIndex = curIndex;
        this.turePageFont = font;
    }

    /** 1 = progress synced with the cloud. */
    public int getSynBook() {
        return synBook;
    }

    public void setSynBook(int synBook) {
        this.synBook = synBook;
    }

    /** Chapter title ("首页" for the first page). */
    public String getDescriptionStr() {
        return description;
    }

    public void setDescriptionStr(String description) {
        this.description = description;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public long getLimitFreeEndTime() {
        return limitFreeEndTime;
    }

    public void setLimitFreeEndTime(long time) {
        this.limitFreeEndTime = time;
    }

    public boolean hasNewContent() {
        return hasNewContent;
    }

    public void setHasNewContent(boolean hasNewContent) {
        this.hasNewContent = hasNewContent;
    }

    /**
     * Returns the value that setFinished() stores.
     */
    public int getIsFinish() {
        return finished;
    }

    public void setFinished(int finished) {
        this.finished = finished;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long time) {
        this.lastUpdateTime = time;
    }

    public String getLastUpdateChapter() {
        // Null becomes "", so callers can display or compare it without a null check. An unset
        // chapter and an empty one therefore look the same.
        return lastUpdateChapter == null ? "" : lastUpdateChapter;
    }

    public void setLastUpdateChapter(String chapter) {
        this.lastUpdateChapter = chapter;
    }

    public String getLastReadChapterName() {
        return lastReadChapterName;
    }

    public void setLastReadChapterName(String name) {
        this.lastReadChapterName = name;
    }

    /** 1 = private reading. */
    public int getPrivateProperty() {
        return privateProperty;
    }

    public void setPrivateProperty(int p) {
        this.privateProperty = p;
    }

    public boolean isLastRead() {
        return lastRead;
    }

    public void setLastRead(boolean lastRead) {
        this.lastRead = lastRead;
    }

    /** Time the book was last read (0 = never). */
    public long getReadTime() {
        return readTime;
    }

    public void setReadTime(long readTime) {
        this.readTime = readTime;
    }

    public long getOperateTime() {
        return operateTime;
    }

    public void setOperateTime(long operateTime) {
        this.operateTime = operateTime;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }
}
