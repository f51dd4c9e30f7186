/*
 * Holds one book's decoded text with its chapter starts and titles, and a reading position clamped
 * to that text. Subclasses load the text through setText and addChapter. setText and release bump
 * a version counter so holders of an old text can tell it was replaced. getChapterAt
 * binary-searches the chapter starts and supplies chapter names and ids to search, which returns
 * each hit with a short one-line snippet around the match.
 */
package com.qq.reader.readengine.fileparse;

import com.qq.reader.readengine.model.IBook;
import com.qq.reader.readengine.search.SearchResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A book input: the decoded text of a book (offsets are char offsets in it), its chapters and the
 * reading position. The book core cuts the text into pages; the position is the single source of
 * where the reader is.
 */
public abstract class BookParser {

    public static final int TYPE_TXT = 1001;
    public static final int TYPE_UMD = 1002;
    public static final int TYPE_EPUB = 1003;
    public static final int TYPE_ONLINE = 1004;

    protected IBook book;
    protected String text = "";
    protected final List<Long> chapterStarts = new ArrayList<Long>();
    protected final List<String> chapterTitles = new ArrayList<String>();
    /**
     * The volatile fields let other threads read position and flags without taking the object's
     * lock.
     */
    protected volatile long position;
    protected volatile boolean forward = true;
    private volatile int version;
    protected volatile boolean ready;
    protected volatile boolean closed;

    public IBook getBook() {
        return book;
    }

    /** Frees the text. */
    public synchronized void release() {
        // Clearing ready as well makes search return nothing and getCurrentPage report 1000 until
        // new text is set.
        text = "";
        chapterStarts.clear();
        chapterTitles.clear();
        ready = false;
        version++;
    }

    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    /** Length of the book file in bytes. */
    public long getFileLength() {
        return book == null || book.getBookPath() == null ? 0 : new File(book.getBookPath()).length();
    }

    /** 1000 = online input (chapter files). */
    public int getInputType() {
        return 0;
    }

    /** TYPE_TXT, TYPE_UMD, TYPE_EPUB or TYPE_ONLINE. */
    public abstract int getBookType();

    /** Text read and ready to be paged. */
    public boolean isReady() {
        return ready;
    }

    public Page getCurrentPage() {
        // Only the ready flag is looked at: 999 when text is ready, 1000 otherwise.
        return new Page(ready ? 999 : 1000);
    }

    public String getText() {
        return text;
    }

    /** Changes whenever the text is replaced. */
    public int getVersion() {
        return version;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long pos) {
        // Clamped to 0..length inclusive, so the end of the text is itself a valid position; 700
        // on a 500-char text becomes 500.
        position = Math.max(0, Math.min(pos, text.length()));
    }

    public int getChapterCount() {
        return chapterStarts.size();
    }

    public long getChapterStart(int i) {
        return chapterStarts.get(i);
    }

    public String getChapterTitle(int i) {
        return chapterTitles.get(i);
    }

    /** Index of the chapter holding the offset, -1 before the first chapter. */
    public int getChapterAt(long offset) {
        // Finds the last chapter whose start is at or before the offset, which needs chapterStarts
        // in ascending order. Starts 0, 100, 250 with offset 120 give 1, and offset 250 gives 2.
        int lo = 0;
        int hi = chapterStarts.size() - 1;
        int found = -1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (chapterStarts.get(mid) <= offset) {
                found = mid;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        return found;
    }

    /** Title of the chapter holding the offset, null when none. */
    public String getChapterName(long offset) {
        int c = getChapterAt(offset);
        return c < 0 ? null : chapterTitles.get(c);
    }

    /** Chapter id reported with a search hit at the offset (1-based chapter). */
    protected int chapterIdAt(long offset) {
        // Shifts the 0-based index so the first chapter is 1 and text before any chapter is 0.
        return getChapterAt(offset) + 1;
    }

    protected synchronized void setText(String t) {
        text = t == null ? "" : t;
        // New text always starts at offset 0 and counts as ready, even when it is empty.
        position = 0;
        version++;
        ready = true;
        if (book != null) {
            // The book's length becomes the char count of the decoded text, not the file size.
            book.setLength(text.length());
        }
    }

    protected void addChapter(long start, String title) {
        chapterStarts.add(start);
        chapterTitles.add(title);
    }

    /** Finds the key in the text (case-insensitive), at most max hits in text order. */
    public List<SearchResult> search(String key, int max) {
        List<SearchResult> list = new ArrayList<SearchResult>();
        if (key == null || key.length() == 0 || !ready) {
            return list;
        }
        // One local reference keeps the loop on the same string if setText replaces the field
        // meanwhile.
        String t = text;
        // Quoting makes the key match literally, so regex characters in it have no special
        // meaning.
        Matcher m = Pattern.compile(Pattern.quote(key), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(t);
        while (list.size() < max && m.find()) {
            int s = m.start();
            // The snippet starts up to 20 chars before the hit, but not before the start of its
            // line: a hit at 50 with a newline at 40 starts at 41.
            int from = Math.max(0, s - 20);
            // For a hit at 0 this searches from -1 and returns -1, which leaves from at 0.
            int nl = t.lastIndexOf('\n', s - 1);
            if (nl >= from) {
                from = nl + 1;
            }
            // The snippet ends up to 40 chars after the hit, cut short at the next newline.
            int to = Math.min(t.length(), m.end() + 40);
            int nl2 = t.indexOf('\n', m.end());
            if (nl2 >= 0 && nl2 < to) {
                to = nl2;
            }
            String title = getChapterName(s);
            // Each hit carries the match offset, the chapter title (or else the book's short
            // name), the trimmed snippet, the chapter id and the key length.
            list.add(new SearchResult(s, title != null ? title : (book != null ? book.getBookShortName() : ""),
                    t.substring(from, to).trim(), chapterIdAt(s), key.length()));
        }
        return list;
    }

    /** The page the input is on: 999 text page, 1000 no text (loading). */
    public static class Page {
        private final int pageType;

        public Page(int pageType) {
            this.pageType = pageType;
        }

        public int getPageType() {
            return pageType;
        }
    }
}
