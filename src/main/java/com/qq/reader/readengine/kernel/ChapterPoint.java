/*
 * Holds a reading position as a chapter index plus a char offset, with flags that decide how two
 * positions order. compareWith orders by chapter first when either point is online and by offset
 * alone otherwise, and equals and hashCode rest on it, so points can serve as map keys.
 */
package com.qq.reader.readengine.kernel;

/**
 * A position in a book: chapter index and offset (chars). Local books use the offset in the whole
 * text (the book core puts the page number in the chapter index); online books the chapter id and
 * the offset in that chapter.
 */
public class ChapterPoint {

    private int chapterIndex;
    private long offset;
    private boolean online;
    private boolean loadOnly;

    public int getChapterIndex() {
        return chapterIndex;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public void setPosition(int chapterIndex, long offset) {
        this.chapterIndex = chapterIndex;
        this.offset = offset;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    /** Only this chapter is to be loaded (not the whole book). */
    public boolean isLoadOnly() {
        return loadOnly;
    }

    /** <0 when other lies after this point, >0 before, 0 same. Local points compare offsets only. */
    public int compareWith(ChapterPoint other) {
        // One online side is enough to compare chapters: chapter 3 against chapter 5 gives -1
        // whatever the offsets. Equal chapters, or two local points, fall through to the offsets.
        if ((online || other.online) && chapterIndex != other.chapterIndex) {
            return chapterIndex < other.chapterIndex ? -1 : 1;
        }
        return offset < other.offset ? -1 : (offset == other.offset ? 0 : 1);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChapterPoint && compareWith((ChapterPoint) o) == 0;
    }

    @Override
    public int hashCode() {
        // Only the offset is hashed. Equal points always have equal offsets under compareWith,
        // while local points with different chapter indexes can still be equal.
        return (int) (offset ^ (offset >>> 32));
    }

    @Override
    public String toString() {
        return "ChapterPoint[" + chapterIndex + "," + offset + "]";
    }
}
