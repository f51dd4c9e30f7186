/*
 * Builds and holds the chapter list of the open book. parse() bumps a generation counter and
 * starts a thread that makes one Mark per chapter. The result is kept only if no later parse() or
 * stop() changed the generation. It then becomes the current list, is queued by book path for
 * flush(), and the listener hears of it on the main thread. The singleton is touched from the
 * parse thread, the main thread and callers, so the checks and writes that must agree happen under
 * the instance lock.
 */
package com.qq.reader.module.bookchapter;

import android.os.Handler;
import android.os.Looper;

import com.qq.reader.common.db.handle.ChapterMarkDbHandle;
import com.qq.reader.common.readertask.ReaderTaskRunner;
import com.qq.reader.common.readertask.ordinal.ReaderDBTask;
import com.qq.reader.framework.mark.Mark;
import com.qq.reader.readengine.fileparse.BookParser;
import com.qq.reader.readengine.fileparse.TxtBookParser;
import com.qq.reader.readengine.fileparse.UmdBookParser;
import com.qq.reader.readengine.kernel.typeset.TypesetParser;
import com.qq.reader.readengine.model.BookTypeUtils;
import com.qq.reader.readengine.model.BookUmd;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Chapter list of a local book: parse() finds a txt book's heading lines (umd/epub: the file's
 * chapters) on a worker thread, then the listener gets event 300 on the main thread. Parsed lists
 * are written to the chapter-mark table by flush(). Start points are char offsets in the text as
 * the book's parser reads it.
 */
public class ChapterCacheManager {

    public static final int EVENT_PARSE_FINISHED = 300;

    /**
     * A separator (space, tab, ideographic space, colon, full-width colon, period or enumeration
     * comma), then up to 30 more characters on the same line.
     */
    private static final String SEP = "[ \\t\\u3000:：.、][^\\n]{0,30}";
    /**
     * Matches a whole line: optional indentation, then group 1, then optional trailing spaces.
     * Group 1 is a "第…章"-style marker with Arabic, full-width or Chinese numerals, or "chapter"
     * with digits or Roman numerals. That marker may carry a title: SEP, or 1 to 20 characters
     * without sentence punctuation. Group 1 may instead be a preface or epilogue word with an
     * optional SEP title. "第3章 夜行" matches. "第3章说了很多话，然后" does not, because the title stops at "，"
     * and $ is not reached.
     */
    private static final Pattern HEADING = Pattern.compile(
            "^[ \\t\\u3000]*((?:第[0-9０-９零〇一二两三四五六七八九十百千万]+[章节回卷集部篇]|(?i:chapter)\\s*[0-9IVXLC]+)"
                    + "(?:" + SEP + "|[^\\n。，！？；,!?;]{1,20})?"
                    + "|(?:序章|序言|序|楔子|引子|前言|尾声|后记|番外)(?:" + SEP + ")?)[ \\t\\u3000]*$",
            Pattern.MULTILINE);

    public interface Listener {
        void onEvent(int eventCode, Mark param);
    }

    private static ChapterCacheManager instance;

    /**
     * Lists waiting for flush(), keyed by book path. A newer parse of the same path replaces the
     * older list but keeps its place in insertion order.
     */
    private final Map<String, Mark[]> unsaved = new LinkedHashMap<String, Mark[]>();
    private volatile Mark[] chapterMarks;
    private volatile Listener listener;
    /**
     * True from parse() until the matching result arrives or stop() runs. generation tells stale
     * parse threads apart from the current one.
     */
    private volatile boolean parsing;
    private volatile int generation;

    public static synchronized ChapterCacheManager getInstance() {
        if (instance == null) {
            instance = new ChapterCacheManager();
        }
        return instance;
    }

    /** Forgets the open book's chapter list and listener (parsed lists not yet saved stay for flush). */
    public static synchronized void clearAll() {
        // generation is left as it is, so a parse still running stores its result and notifies any
        // listener set by then.
        if (instance != null) {
            instance.chapterMarks = null;
            instance.listener = null;
        }
    }

    /** Finds the heading lines of a text: their offsets and titles, in order. */
    public static void scan(String text, List<Long> starts, List<String> titles) {
        Matcher m = HEADING.matcher(text);
        while (m.find()) {
            // start(1) skips the indentation, so the offset is where the heading text begins. For
            // "abc\n  第1章 风起" the start is 6 and the title "第1章 风起". trim() removes ASCII spaces
            // only.
            starts.add((long) m.start(1));
            titles.add(m.group(1).trim());
        }
    }

    public Mark[] getChapterMarks() {
        return chapterMarks;
    }

    public void setChapterMarks(Mark[] marks) {
        this.chapterMarks = marks;
    }

    public void setListener(Listener l) {
        this.listener = l;
    }

    public boolean isParsing() {
        return parsing;
    }

    /**
     * Parses the chapters of a txt book on a worker thread. The list starts with "首页" at 0 when
     * the text does not open with a heading. A file in the wifi upload folder may have just been
     * replaced, so it is read again rather than taken from the engine cache.
     */
    public void parse(final int encoding, final String path, final String bookName, final boolean isWifiPath) {
        final int gen;
        synchronized (this) {
            // Taken under the lock, so the thread can tell later whether its result is still
            // wanted.
            gen = ++generation;
            parsing = true;
        }
        new Thread("chapter-parse") {
            @Override
            public void run() {
                Mark[] marks = null;
                try {
                    List<Long> starts = new ArrayList<Long>();
                    List<String> titles = new ArrayList<String>();
                    BookParser bp = null;
                    // Only the umd and typeset formats use a parser's own chapters; every other
                    // encoding is read as txt and scanned with HEADING.
                    if (encoding == BookTypeUtils.FORMAT_UMD) {
                        bp = new UmdBookParser(new BookUmd(bookName, path, ""));
                    } else if (encoding == BookTypeUtils.FORMAT_TYPESET) {
                        TypesetParser tp = new TypesetParser(path, 0);
                        // If the typeset file cannot be opened, no chapters come from it and the
                        // list holds only "首页".
                        bp = tp.open(null) ? tp : null;
                    } else {
                        scan(TxtBookParser.loadText(path, encoding, !isWifiPath), starts, titles);
                    }
                    for (int i = 0; bp != null && i < bp.getChapterCount(); i++) {
                        starts.add(bp.getChapterStart(i));
                        titles.add(bp.getChapterTitle(i));
                    }
                    // The rule applies to parser chapters too. Starts 120 and 800 become 0, 120,
                    // 800, and an empty list becomes just 0, so index 0 always has offset 0.
                    if (starts.isEmpty() || starts.get(0) > 0) {
                        starts.add(0, 0L);
                        titles.add(0, "首页");
                    }
                    marks = new Mark[starts.size()];
                    for (int i = 0; i < marks.length; i++) {
                        // All chapter marks of a book share the path as their id and differ only
                        // by start point and title.
                        marks[i] = new Mark(path, bookName);
                        marks[i].setStartPoint(starts.get(i));
                        marks[i].setDescriptionStr(titles.get(i));
                        marks[i].setEncoding(encoding);
                    }
                } catch (Exception e) {
                    // Any failure while loading or parsing leaves the result null. Parsing is then
                    // cleared, but no list is stored and the listener is not called.
                    marks = null;
                }
                final Mark[] result = marks;
                synchronized (ChapterCacheManager.this) {
                    // A later parse() or stop() changed the generation. This result is dropped,
                    // and parsing stays as the newer call set it.
                    if (gen != generation) {
                        return;
                    }
                    parsing = false;
                    if (result == null) {
                        return;
                    }
                    chapterMarks = result;
                    unsaved.put(path, result);
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Listener l = listener;
                        // Checked again on the main thread, because stop() or another parse() may
                        // run between the post and now. The listener gets the offset-0 mark, since
                        // the list always has at least one entry.
                        if (l != null && gen == generation) {
                            l.onEvent(EVENT_PARSE_FINISHED, result.length > 0 ? result[0] : null);
                        }
                    }
                });
            }
        }.start();
    }

    /** Stops a running parse; its result is dropped. */
    public synchronized void stop(boolean clearListener) {
        // The thread is not interrupted. It runs to its end, and its check against generation
        // discards its result.
        generation++;
        parsing = false;
        if (clearListener) {
            listener = null;
        }
    }

    /** Writes the parsed chapter lists not saved yet to the chapter-mark table. */
    public void flush() {
        final Map<String, Mark[]> todo;
        synchronized (this) {
            if (unsaved.isEmpty()) {
                return;
            }
            // Copying and clearing under the lock sends parses that finish meanwhile to a fresh
            // queue. The database writes run later in a DB task, outside the lock.
            todo = new LinkedHashMap<String, Mark[]>(unsaved);
            unsaved.clear();
        }
        ReaderTaskRunner.getInstance().addTask(new ReaderDBTask() {
            @Override
            public void run() {
                for (Map.Entry<String, Mark[]> e : todo.entrySet()) {
                    ChapterMarkDbHandle.getInstance().saveChapterMarks(e.getKey(), e.getValue());
                }
            }
        });
    }
}
