/*
 * Lays out book text into pages and tracks the reader's place in it. The layout is built lazily:
 * ensureLayout rebuilds the line and page arrays whenever the input, its version, the layout
 * generation, the page size or the paint has changed. Every page query and move calls it first and
 * returns null, false or a default when no ready input exists. The arrays store only text offsets,
 * so the position is the single shared state. A page move writes a page start back into the input,
 * and the current page is recomputed from that position on each call. Bookmark and shelf methods
 * read the current page start and its first words, and savePosition writes them to the database on
 * a task thread.
 */
package com.qq.reader.readengine.kernel;

import android.graphics.Paint;
import android.os.Handler;
import android.text.TextPaint;
import android.util.Log;
import android.view.KeyEvent;

import com.qq.reader.common.db.handle.BookmarkDbHelper;
import com.qq.reader.common.readertask.ReaderTaskRunner;
import com.qq.reader.common.readertask.ordinal.ReaderDBTask;
import com.qq.reader.framework.mark.LocalMark;
import com.qq.reader.framework.mark.Mark;
import com.qq.reader.framework.mark.UserMark;
import com.qq.reader.module.readpage.PageListener;
import com.qq.reader.readengine.fileparse.BookParser;
import com.qq.reader.readengine.helper.EngineHelper;
import com.qq.reader.readengine.kernel.typeset.TypesetParser;
import com.qq.reader.readengine.model.IBook;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The reading engine: cuts the input's text into pages for the page view's text area and paint,
 * and moves through them. The input's position (a char offset) says where the reader is; the
 * current page is the one holding it. Local points carry the page number as chapter index,
 * online points the chapter id. Messages to the reader page: 1127 book opened by loadMark,
 * 1117 read failed, 1206 EPUB load progress (arg1 %), 1210 redraw.
 */
public class BookCore {

    public static final int PAGE_MODE_DOUBLE = 1;
    public static final int PAGE_MODE_SINGLE = 2;

    private static final String TAG = "BookCore";

    /**
     * Receives the reader-page messages through send; while it is null, messages are dropped.
     */
    protected Handler handler;
    /**
     * It is volatile because unsynchronized getters read it; methods copy it into a local before
     * use, so a concurrent setInput cannot null it halfway through.
     */
    protected volatile BookParser input;
    private PageListener pageListener;
    private final KeyHandler keyHandler = new KeyHandler();
    private final ReadInfo readInfo = new ReadInfo();
    /**
     * The mark opened by loadMark. savePosition and updateStartPointStr keep its position and head
     * text current, and setInput clears it when the input changes.
     */
    private Mark boundMark;
    private volatile boolean opened;
    private String startPointStr;

    // text area and paint given by the page view
    private int width = 480;
    private int height = 800;
    private int lineSpacing = 8;
    private TextPaint paint;

    // layout: lines [lineStart, lineEnd) of the text; page k starts at line pageLine[k]
    private int[] lineStart = new int[0];
    /**
     * These arrays grow by doubling and can be longer than the layout; only the first lineCount
     * entries are valid.
     */
    private int[] lineEnd = new int[0];
    private int lineCount;
    /**
     * Only the first pageCount entries are valid. Page k runs from line pageLine[k] up to the next
     * page's first line, or up to lineCount on the last page.
     */
    private int[] pageLine = new int[0];
    private int pageCount;
    /**
     * These record what the current layout was built from; ensureLayout recuts as soon as any of
     * them differs.
     */
    private BookParser laidInput;
    private int laidVersion = -1;
    private int laidGeneration = -1;
    private boolean dirty = true;

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    private void send(int what, int arg1) {
        // The handler is copied first so that a concurrent setHandler(null) cannot cause a null
        // dereference between the check and the send.
        Handler h = handler;
        if (h != null) {
            h.obtainMessage(what, arg1, 0).sendToTarget();
        }
    }

    public synchronized void setPageListener(PageListener l) {
        this.pageListener = l;
    }

    public synchronized PageListener getPageListener() {
        // A listener is created on first use, so callers never get null.
        if (pageListener == null) {
            pageListener = new PageListener();
        }
        return pageListener;
    }

    /** State of the page on top (text, loading, pay ...). */
    public PageListener.PageState getPageInfo() {
        return getPageListener().getPageInfo();
    }

    public synchronized void setInput(BookParser parser) {
        // Only a different parser forces a recut and drops the bound mark. opened is recomputed on
        // every call; an online input (type 1000) counts as opened even before it is ready.
        if (parser != input) {
            input = parser;
            dirty = true;
            boundMark = null;
        }
        opened = parser != null && (parser.isReady() || parser.getInputType() == 1000);
    }

    public BookParser getInput() {
        return input;
    }

    public synchronized void setPageSize(int widthPx, int heightPx, TextPaint p, int lineSpacingPx) {
        // The last test catches a paint object whose text size was changed in place since the last
        // layout, even though the same object was passed again.
        if (widthPx != width || heightPx != height || lineSpacingPx != lineSpacing || p != paint
                || (p != null && paint != null && p.getTextSize() != laidTextSize)) {
            dirty = true;
        }
        // The size is clamped to at least 1 px and the spacing to at least 0, so the page-height
        // arithmetic in layout never divides by zero.
        width = Math.max(1, widthPx);
        height = Math.max(1, heightPx);
        lineSpacing = Math.max(0, lineSpacingPx);
        paint = p;
    }

    /**
     * The text size at the last layout, compared by setPageSize.
     */
    private float laidTextSize;

    private TextPaint paint() {
        // When the page view has given no paint, a 32 px anti-aliased fallback is used, and later
        // layouts keep using it.
        if (paint == null) {
            paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            paint.setTextSize(32);
        }
        return paint;
    }

    /** Cuts the text into pages again when the text, size, paint or typography changed. */
    private synchronized boolean ensureLayout() {
        BookParser in = input;
        if (in == null || !in.isReady()) {
            return false;
        }
        // When this returns true, the line and page arrays match the current input; otherwise
        // callers must not touch them.
        if (dirty || laidInput != in || laidVersion != in.getVersion() || laidGeneration != EngineHelper.getGeneration()) {
            laidInput = in;
            laidVersion = in.getVersion();
            laidGeneration = EngineHelper.getGeneration();
            dirty = false;
            layout(in);
        }
        return true;
    }

    private void layout(BookParser in) {
        String t = in.getText();
        TextPaint p = paint();
        laidTextSize = p.getTextSize();
        Paint.FontMetricsInt fm = p.getFontMetricsInt();
        // Line height is the larger of the font's ascent-to-descent span and the rounded-up text
        // size, and at least 1.
        int lh = Math.max(1, Math.max(fm.descent - fm.ascent, (int) Math.ceil(p.getTextSize())));
        // n lines need n*lh + (n-1)*spacing. With height 800, spacing 8 and lh 40, this gives
        // 808/48 = 16 lines, which use 760 px; a 17th line would need 808 px.
        int perPage = Math.max(1, (height + lineSpacing) / (lh + lineSpacing));
        lineCount = 0;
        pageCount = 0;
        int n = t.length();
        int chapter = 0;
        int chapters = in.getChapterCount();
        int onPage = 0;
        int pos = 0;
        // Each '\n'-separated paragraph is cut into lines by fit. An empty paragraph still runs
        // the do-loop once and becomes one zero-length line.
        while (pos < n) {
            int nl = t.indexOf('\n', pos);
            if (nl < 0) {
                nl = n;
            }
            int s = pos;
            do {
                boolean chapterBreak = false;
                // This skips every chapter that starts at or before s, which assumes the starts
                // are ascending. A chapter starting at offset 0 does not count as a break, so the
                // text has no extra leading page.
                while (chapter < chapters && in.getChapterStart(chapter) <= s) {
                    chapterBreak |= in.getChapterStart(chapter) > 0;
                    chapter++;
                }
                int cnt = s < nl ? fit(p, t, s, nl) : 0;
                // A new page begins when the current one is full, or when a chapter starts and the
                // page already holds lines.
                if (onPage == perPage || (chapterBreak && onPage > 0)) {
                    onPage = 0;
                }
                // A blank line falling at the top of any page but the first is left out of the
                // layout.
                if (s == nl && onPage == 0 && pageCount > 0) {
                    break; // no blank line at the top of a page
                }
                if (onPage == 0) {
                    addPage(lineCount);
                }
                addLine(s, s + cnt);
                onPage++;
                s += cnt;
            } while (s < nl);
            // The '\n' itself belongs to no line, so line ends never include it.
            pos = nl + 1;
        }
        if (pageCount == 0) {
            addPage(0);
        }
    }

    /** How many chars from s fit in the width (at least 1). */
    private int fit(TextPaint p, String t, int s, int nl) {
        // breakText's count is checked against measureText; if that prefix does not fit, or the
        // count is 0, the binary search below finds the longest prefix within the width.
        int cnt = Math.min(nl - s, p.breakText(t, s, nl, true, width, null));
        if (cnt > 0 && p.measureText(t, s, s + cnt) <= width) {
            return cnt;
        }
        // lo starts at 1, so a char wider than the area still takes a line of its own and layout
        // always advances.
        int lo = 1;
        int hi = nl - s;
        while (lo < hi) {
            // Rounding mid up ensures progress when lo = mid; rounding down could repeat the same
            // mid forever once hi = lo + 1.
            int mid = (lo + hi + 1) >>> 1;
            if (p.measureText(t, s, s + mid) <= width) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return lo;
    }

    private void addLine(int s, int e) {
        if (lineCount == lineStart.length) {
            int size = Math.max(256, lineCount * 2);
            lineStart = Arrays.copyOf(lineStart, size);
            lineEnd = Arrays.copyOf(lineEnd, size);
        }
        lineStart[lineCount] = s;
        lineEnd[lineCount] = e;
        lineCount++;
    }

    private void addPage(int line) {
        if (pageCount == pageLine.length) {
            pageLine = Arrays.copyOf(pageLine, Math.max(64, pageCount * 2));
        }
        pageLine[pageCount++] = line;
    }

    private long pageStart(int page) {
        int l = pageLine[page];
        // l reaches lineCount only for the single page of an empty text.
        return l < lineCount ? lineStart[l] : 0;
    }

    /** The page holding the offset. */
    private int pageAt(long offset) {
        int lo = 0;
        int hi = pageCount - 1;
        int found = 0;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (pageStart(mid) <= offset) {
                found = mid;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        return found;
    }

    private int currentPage() {
        // Callers check for an input through ensureLayout before calling this.
        return pageAt(input.getPosition());
    }

    /** Lines of the current page, or of the pages around it (double page: _right = the page after _left). */
    public synchronized List<String> getPageLines(PageIndex index) {
        if (!ensureLayout()) {
            return null;
        }
        // The index's offset is added to the current page number, so a page before the first or
        // after the last returns null.
        int k = currentPage() + index.offset();
        if (k < 0 || k >= pageCount) {
            return null;
        }
        String t = input.getText();
        int end = k + 1 < pageCount ? pageLine[k + 1] : lineCount;
        List<String> lines = new ArrayList<String>(end - pageLine[k]);
        for (int l = pageLine[k]; l < end; l++) {
            lines.add(t.substring(lineStart[l], lineEnd[l]));
        }
        return lines;
    }

    /** Text offsets {start, end} of a line of a page (numbered as in getPageLines), or null. */
    public synchronized long[] getLineRange(PageIndex index, int line) {
        // k becomes -1 when there is no layout or the line is negative, so both cases return null
        // through the range check.
        int k = ensureLayout() && line >= 0 ? currentPage() + index.offset() : -1;
        if (k < 0 || k >= pageCount) {
            return null;
        }
        int l = pageLine[k] + line;
        int end = k + 1 < pageCount ? pageLine[k + 1] : lineCount;
        // A line number past the end of that page gives null.
        return l < end ? new long[]{lineStart[l], lineEnd[l]} : null;
    }

    public synchronized boolean nextPage() {
        if (!ensureLayout()) {
            return false;
        }
        int k = currentPage();
        if (k + 1 >= pageCount) {
            return false;
        }
        // The position snaps to the page start, so after a turn it always lies on a page boundary.
        moveTo(k + 1);
        return true;
    }

    public synchronized boolean prevPage() {
        if (!ensureLayout()) {
            return false;
        }
        int k = currentPage();
        if (k <= 0) {
            return false;
        }
        moveTo(k - 1);
        return true;
    }

    private void moveTo(int page) {
        input.setPosition(pageStart(page));
        // After every page move, the book's 1-based chapter index is kept in step with the new
        // position.
        updateCurIndex();
    }

    public synchronized boolean isLastPage() {
        // With no layout this also reports true, so callers treat an unready book as already at
        // its end.
        return !ensureLayout() || currentPage() >= pageCount - 1;
    }

    /** Title of the chapter on the current page; the book name before the first chapter. */
    public String getChapterName() {
        BookParser in = input;
        if (in == null) {
            return "";
        }
        long off = currentOffset();
        // The parser's chapter name is tried first. If it has none, the last of the book's chapter
        // marks (in array order) starting at or before the offset is used, which is the nearest
        // preceding one when the marks are in ascending order.
        String name = in.getChapterName(off);
        IBook b = in.getBook();
        Mark[] marks = b != null ? b.getChapterMarks() : null;
        if (name == null && marks != null) {
            for (Mark m : marks) {
                if (m.getStartPoint() <= off) {
                    name = m.getDescriptionStr();
                }
            }
        }
        return name != null ? name : getBookName();
    }

    public String getBookName() {
        BookParser in = input;
        IBook b = in != null ? in.getBook() : null;
        return b != null ? b.getBookShortName() : "";
    }

    private synchronized long currentOffset() {
        if (input == null) {
            return 0;
        }
        // It returns the page start when a layout exists, or else the raw position set by
        // gotoPoint or loadMark.
        return ensureLayout() ? pageStart(currentPage()) : input.getPosition();
    }

    private boolean isOnline() {
        BookParser in = input;
        return in != null && in.getInputType() == 1000;
    }

    private void updateCurIndex() {
        BookParser in = input;
        if (in != null && in.getBook() != null && !isOnline()) {
            // Outside any chapter, getChapterAt's result is clamped to 0, so the index is 1.
            // Online inputs are skipped because there curIndex holds the chapter id.
            in.getBook().setCurIndex(Math.max(0, in.getChapterAt(in.getPosition())) + 1);
        }
    }

    // ---- opening and positions ----

    /** Opens the input at the mark's start point (IO thread); then 1127, or 1117 when it cannot be read. */
    public void loadMark(Mark mark) {
        BookParser in = input;
        boolean ok = false;
        try {
            // open runs outside the lock, so a slow parse does not block page queries on other
            // threads.
            if (in instanceof TypesetParser) {
                ((TypesetParser) in).open(handler);
            }
            if (in != null && in.isReady()) {
                long off = mark != null ? mark.getStartPoint() : 0;
                synchronized (this) {
                    // A start point outside the text, or negative, falls back to 0.
                    in.setPosition(off >= 0 && off < in.getText().length() ? off : 0);
                    boundMark = mark;
                    opened = true;
                    dirty = true;
                    updateCurIndex();
                }
                ok = true;
            }
        } catch (Exception e) {
            // Any failure, including one thrown by open, ends in message 1117.
            Log.e(TAG, "loadMark", e);
        }
        send(ok ? 1127 : 1117, 0);
    }

    public boolean isOpened() {
        BookParser in = input;
        // The opened flag counts only while the input is still ready, or is online.
        return opened && in != null && (in.isReady() || in.getInputType() == 1000);
    }

    /** Where the current page starts. */
    public synchronized ChapterPoint getCurrentPoint() {
        ChapterPoint p = new ChapterPoint();
        if (input == null) {
            return p;
        }
        if (isOnline()) {
            // Online, the point carries the loaded chapter's id together with the offset within
            // that chapter.
            p.setPosition(input.getBook().getCurIndex(), currentOffset());
            p.setOnline(true);
        } else {
            // Locally, the page number stands in as the chapter index, as the engine's points use
            // it.
            p.setPosition(ensureLayout() ? currentPage() : 0, currentOffset());
        }
        return p;
    }

    /** The point at a fraction of the book (progress bar): the start of the page there, or a chapter online. */
    public synchronized ChapterPoint getPointAt(double fraction) {
        ChapterPoint p = new ChapterPoint();
        BookParser in = input;
        if (in == null) {
            return p;
        }
        double f = Math.max(0, Math.min(1, fraction));
        if (isOnline()) {
            int count = Math.max(1, in.getBook().getFileCount());
            // The fraction picks a 1-based chapter, capped at the count. With 10 chapters, 0.35
            // gives 1 + 3 = 4, and 1.0 gives 11, which is capped to 10.
            p.setPosition(Math.min(count, 1 + (int) (f * count)), 0);
            p.setOnline(true);
            return p;
        }
        long len = in.getText().length();
        if (ensureLayout()) {
            // A fraction of 1 maps to the last page, because f*len would land on the end of the
            // text. Otherwise, 0.5 of 10000 chars picks the page holding offset 5000.
            int k = f >= 1 ? pageCount - 1 : pageAt((long) (f * len));
            p.setPosition(k, pageStart(k));
        } else {
            // Without a layout, only an offset is given, and the page is found once pages exist.
            p.setOffset((long) (f * len));
        }
        return p;
    }

    /** Length of the text (of the chapter, online). */
    public long getTotalLength() {
        BookParser in = input;
        return in == null ? 0 : in.getText().length();
    }

    /** 0..1; the last page is 1. Online: chapters read of the chapters known. */
    public synchronized double getProgress() {
        BookParser in = input;
        if (in == null || !ensureLayout()) {
            return 0;
        }
        int len = in.getText().length();
        // The last page counts as fully read, although its start lies before the end of the text.
        double inText = isLastPage() || len == 0 ? 1 : (double) currentOffset() / len;
        if (isOnline()) {
            int count = Math.max(1, in.getBook().getFileCount());
            // Chapters already passed plus the fraction of this one, over the count: chapter 4 of
            // 10, half read, gives (3 + 0.5) / 10 = 0.35.
            return Math.min(1, (Math.max(1, in.getBook().getCurIndex()) - 1 + inText) / count);
        }
        return inText;
    }

    /** Moves to the point: the offset in the text, or in the loaded chapter online. */
    public synchronized void gotoPoint(ChapterPoint p, boolean checkDownload, boolean needDownloadWholeBook,
            boolean intoReader) {
        BookParser in = input;
        if (in == null || p == null) {
            return;
        }
        if (isOnline() && p.getChapterIndex() != in.getBook().getCurIndex() && p.isOnline()) {
            return; // another chapter: the reader page loads its file first
        }
        // The raw offset is stored; the page holding it is found on the next page query.
        in.setPosition(p.getOffset());
        opened = opened || in.isReady();
        updateCurIndex();
    }

    /** Cuts the pages again (text or typography changed), keeping the position. */
    public synchronized void refresh() {
        // The pages are only marked stale; the recut happens on the next call that needs the
        // layout.
        dirty = true;
    }

    public int getPageMode() {
        // Double-page mode is never reported.
        return PAGE_MODE_SINGLE;
    }

    /** Back to the start of the text; the pages are cut again. */
    public synchronized void resetPosition() {
        if (input != null) {
            input.setPosition(0);
        }
        dirty = true;
    }

    /** The head page: the first page of the text (of the chapter, online). */
    public synchronized void gotoHeadPage() {
        if (input != null) {
            input.setPosition(0);
            updateCurIndex();
        }
    }

    public synchronized void jumpPrevChapter() {
        BookParser in = input;
        if (in == null || !ensureLayout()) {
            return;
        }
        long off = currentOffset();
        int c = in.getChapterAt(off);
        // This goes to the start of the chapter before the one holding the current page; at or
        // before the first chapter, it goes to offset 0. From chapter 3, it jumps to the start of
        // chapter 2.
        in.setPosition(c <= 0 ? 0 : in.getChapterStart(c - 1));
        updateCurIndex();
    }

    public synchronized void jumpNextChapter() {
        BookParser in = input;
        if (in == null || !ensureLayout()) {
            return;
        }
        int c = in.getChapterAt(currentOffset());
        if (c + 1 < in.getChapterCount()) {
            in.setPosition(in.getChapterStart(c + 1));
        } else if (isOnline()) {
            // Online, past the last chapter, the position moves to the last page; locally it stays
            // where it is.
            in.setPosition(pageStart(pageCount - 1));
        }
        updateCurIndex();
    }

    /** 0 no input, else the book's read type (0 local, 1 online). */
    public int getReadType() {
        BookParser in = input;
        return in == null || in.getBook() == null ? 0 : in.getBook().getReadType();
    }

    public boolean isChapterBook() {
        // True whenever any input is set.
        return input != null;
    }

    /** The page text changed: redraw (1210). */
    public void notifyPageRefresh() {
        refresh();
        send(1210, 0);
    }

    /** The first words of the current page (shown for a mark). */
    private synchronized String pageHead() {
        List<String> lines = getPageLines(PageIndex.current);
        StringBuilder sb = new StringBuilder();
        // Trimmed lines are joined until at least 40 chars are collected, and the result is then
        // cut to exactly 40.
        for (int i = 0; lines != null && i < lines.size() && sb.length() < 40; i++) {
            sb.append(lines.get(i).trim());
        }
        return sb.length() > 40 ? sb.substring(0, 40) : sb.toString();
    }

    public void updateStartPointStr() {
        startPointStr = pageHead();
        if (boundMark != null) {
            boundMark.setStarPointStr(startPointStr);
        }
    }

    /** Stores the current position into the book's shelf entry (when it has one). */
    public void savePosition() {
        // All values are captured on the caller's thread so that the database task does not read
        // engine state later.
        final BookParser in = input;
        if (in == null || in.getBook() == null || !isOpened()) {
            return;
        }
        final long off = currentOffset();
        final String head = pageHead();
        final String chapter = getChapterName();
        startPointStr = head;
        if (boundMark != null) {
            boundMark.setStartPoint(off);
            boundMark.setStarPointStr(head);
        }
        final IBook b = in.getBook();
        final String id = isOnline() ? String.valueOf(b.getBookNetId()) : b.getBookPath();
        ReaderTaskRunner.getInstance().addTask(new ReaderDBTask() {
            @Override
            public void run() {
                // Only an existing shelf entry is updated; a book without one is not saved.
                Mark m = BookmarkDbHelper.getInstance().getMark(id, false);
                if (m != null) {
                    m.setStartPoint(off);
                    m.setStarPointStr(head);
                    m.setDescriptionStr(chapter);
                    BookmarkDbHelper.getInstance().saveMark(m, true);
                }
            }
        });
    }

    /** 1 local progress mark, 4 online shelf mark: the stored entry (or a new one) at the current position. */
    public Mark getMark(int kind) {
        BookParser in = input;
        if (in == null || in.getBook() == null || !isOpened()) {
            return null;
        }
        IBook b = in.getBook();
        long off = currentOffset();
        // Kind 4 forces the online entry even for a local input.
        boolean online = kind == 4 || isOnline();
        String id = online ? String.valueOf(b.getBookNetId()) : b.getBookPath();
        // This reads from the database on the calling thread.
        Mark m = BookmarkDbHelper.getInstance().getMark(id, false);
        if (m == null) {
            // With no stored entry, a new online or local mark is made, but it is not saved here.
            m = online ? new Mark(id, b.getBookName()) : new LocalMark(b.getBookName(), id, b.getLength(), 1, true);
            m.setAuthor(b.getAuthor());
        }
        m.setBookId(b.getBookNetId());
        if (!online) {
            m.setEncoding(b.getEncoding());
            // Only local marks store the encoding and the page as laid out: offset, page number
            // and text size.
            m.setTruePage(off, currentPageIndex(), paint().getTextSize());
        }
        m.setStartPoint(off);
        m.setStarPointStr(pageHead());
        m.setDescriptionStr(getChapterName());
        m.setLastReadChapterName(getChapterName());
        m.setReadTime(System.currentTimeMillis());
        return m;
    }

    private synchronized int currentPageIndex() {
        return ensureLayout() ? currentPage() : 0;
    }

    /** A bookmark at the current page (0 local, 7 online). */
    public UserMark getTopMark(int kind) {
        BookParser in = input;
        if (in == null || in.getBook() == null || !isOpened()) {
            return null;
        }
        IBook b = in.getBook();
        // Kind 7 forces an online bookmark even for a local input.
        boolean online = kind == 7 || isOnline();
        long off = currentOffset();
        UserMark m = new UserMark(online ? String.valueOf(b.getBookNetId()) : b.getBookPath(), b.getBookName(), off,
                pageHead());
        m.setBookId(b.getBookNetId());
        if (online) {
            m.setChapterId(b.getCurIndex());
            // Online, the offset is within the loaded chapter and is narrowed to int.
            m.setChapterOffset((int) off);
        }
        return m;
    }

    public KeyHandler getKeyHandler() {
        return keyHandler;
    }

    public ReadInfo getReadInfo() {
        return readInfo;
    }

    /** Page keys of a keyboard / d-pad turn pages; true = consumed. */
    public class KeyHandler {
        public boolean handleKey(int keyCode, KeyEvent event) {
            boolean moved;
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_PAGE_DOWN:
                    moved = nextPage();
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_PAGE_UP:
                    moved = prevPage();
                    break;
                default:
                    return false;
            }
            // A redraw (1210) is requested only when the page actually turned; at either end of
            // the book the key still goes back as not consumed.
            if (moved) {
                send(1210, 0);
            }
            return moved;
        }
    }

    /** What is being read: the online chapter id (reading statistics, red packets). */
    public static class ReadInfo {
        private int chapterId;

        public int getChapterId() {
            return chapterId;
        }

        public void setChapterId(int id) {
            this.chapterId = id;
        }
    }
}
